package net.taldelix.staff;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start on this machine, run only when named:
 * mvn -q test -Dtest=AppRun -Dteamchat.url=http://127.0.0.1:8080 [-Dteamchat.seconds=60]
 * Robolectric hosts the app; this class does the Android system's part and prints what the phone
 * would show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        String url = System.getProperty("teamchat.url", "http://127.0.0.1:8080");
        long end = System.currentTimeMillis() + 1000 * Long.getLong("teamchat.seconds", 60);
        // What the WebView's sign-in would leave behind.
        CookieManager.getInstance().setCookie(url, "session=staff");
        ActivityController<MainActivity> main =
            Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("baseUrl", url)).setup();
        System.out.println("screen: MainActivity " + MainActivityTest.loadedUrl(main.get()));
        ServiceController<TeamChatNotifyService> service = null;
        Map<Integer, String> shown = new HashMap<>();
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                service = service == null
                    ? Robolectric.buildService(TeamChatNotifyService.class, started).create()
                    : service.withIntent(started);
                service.startCommand(0, 1);
            }
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                String target = started.getComponent() == null ? "" : started.getComponent().getClassName();
                if (target.equals(MainActivity.class.getName())) {
                    main.newIntent(started);
                    System.out.println("screen: MainActivity " + MainActivityTest.loadedUrl(main.get()));
                } else if (target.equals(IncomingCallActivity.class.getName())) {
                    System.out.println("screen: IncomingCallActivity" + callScreen(started));
                } else {
                    // The system's own screens, such as the notification permission dialog.
                    System.out.println("screen: " + started.getAction());
                }
            }
            Map<Integer, String> now = new HashMap<>();
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                Notification n = sbn.getNotification();
                now.put(sbn.getId(), n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            now.forEach((id, text) -> {
                if (!text.equals(shown.get(id))) System.out.println("notification posted: " + text);
            });
            shown.forEach((id, text) -> {
                if (!now.containsKey(id)) System.out.println("notification removed: " + text);
            });
            shown.clear();
            shown.putAll(now);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        if (service != null) service.destroy();
    }

    /** Opens the call screen and returns the texts it shows. */
    private static String callScreen(Intent intent) {
        ViewGroup content = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get()
            .findViewById(android.R.id.content);
        ViewGroup views = (ViewGroup) content.getChildAt(0);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < views.getChildCount(); i++) {
            texts.append(" | ").append(((TextView) views.getChildAt(i)).getText());
        }
        return texts.toString();
    }
}
