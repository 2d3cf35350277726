package net.taldelix.staff;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static String loadedUrl(Activity activity) {
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void startStoresTheUrlAndStartsTheService() {
        TeamChatNotifyService.start(app, " http://127.0.0.1:9// ");
        assertEquals("http://127.0.0.1:9",
            app.getSharedPreferences("taldelix_team_chat_notify", Context.MODE_PRIVATE).getString("baseUrl", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TeamChatNotifyService.class.getName(), started.getComponent().getClassName());
        assertEquals(TeamChatNotifyService.ACTION_START, started.getAction());
        assertEquals(" http://127.0.0.1:9// ", started.getStringExtra(TeamChatNotifyService.EXTRA_BASE_URL));
    }

    @Test
    public void eachIntentOpensItsPageOnCreateAndAsNewIntent() {
        String base = "http://127.0.0.1:9";
        Intent[] intents = {
            new Intent(),
            new Intent().putExtra("openPath", "/finanzas/reporte-pagos"),
            new Intent().putExtra("openTeamChat", true),
            new Intent().putExtra("teamCallAction", "answer").putExtra("teamCallId", "c1").putExtra("teamCallFrom", "Ana Ruiz"),
        };
        String[] urls = {
            base,
            base + "/finanzas/reporte-pagos",
            base + "/team-chat",
            base + "/team-chat?callAction=answer&callId=c1&from=Ana%20Ruiz",
        };
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("https://teamchat.example", loadedUrl(running.get()));
        assertEquals("https://teamchat.example", shadowOf(app).getNextStartedService().getStringExtra("baseUrl"));
        running = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("baseUrl", base + "/")).setup();
        for (int i = 0; i < intents.length; i++) {
            Intent launch = new Intent(intents[i]).setClass(app, MainActivity.class).putExtra("baseUrl", base);
            assertEquals(urls[i], loadedUrl(Robolectric.buildActivity(MainActivity.class, launch).setup().get()));
            running.newIntent(new Intent(intents[i]));
            assertEquals(urls[i], loadedUrl(running.get()));
        }
    }
}
