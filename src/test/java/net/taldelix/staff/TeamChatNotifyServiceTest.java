package net.taldelix.staff;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.TeamChatServer;

@RunWith(RobolectricTestRunner.class)
public class TeamChatNotifyServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("taldelix_team_chat_notify", Context.MODE_PRIVATE);
    private TeamChatServer server;
    private String base;
    private ServiceController<TeamChatNotifyService> service;

    @Before
    public void startServer() throws Exception {
        server = new TeamChatServer(0);
        base = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopAll() {
        if (service != null) service.destroy();
        server.stop();
    }

    private void start() throws InterruptedException {
        Intent intent = new Intent(TeamChatNotifyService.ACTION_START).putExtra("baseUrl", base);
        service = Robolectric.buildService(TeamChatNotifyService.class, intent).create().startCommand(0, 1);
        awaitPoll();
    }

    /** Waits in real time until the worker thread has finished its poll and scheduled the next. */
    static void awaitPoll() throws InterruptedException {
        for (int i = 0; i < 1000 && shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(10);
        }
    }

    private void poll() throws InterruptedException {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        awaitPoll();
    }

    private List<Notification> posted(String channel) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
            .filter(n -> channel.equals(n.getChannelId())).collect(Collectors.toList());
    }

    @Test
    public void pollLoopAnnouncesNewMessagesAndRingingCalls() throws Exception {
        server.message("Ana", "Buenos días");
        CookieManager.getInstance().setCookie(base, "session=abc");
        start();
        assertEquals(1, posted("taldelix_team_fg").size());
        assertEquals(0, posted("taldelix_team_messages").size());
        assertEquals("1", prefs.getString("lastMsgId", null));

        server.message("Luis", "¿Vienes a la reunión?");
        poll();
        List<Notification> messages = posted("taldelix_team_messages");
        assertEquals(1, messages.size());
        assertEquals("Luis", NotificationsTest.text(messages.get(0), Notification.EXTRA_TITLE));
        assertEquals("¿Vienes a la reunión?", NotificationsTest.text(messages.get(0), Notification.EXTRA_TEXT));

        String callId = server.ring("Marta");
        poll();
        assertEquals(1, posted("taldelix_team_calls").size());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(callId, screen.getStringExtra("callId"));
        poll();
        assertNull(shadowOf(app).getNextStartedActivity());

        server.decline(callId);
        poll();
        assertEquals(0, posted("taldelix_team_calls").size());
        assertNull(prefs.getString("lastCallId", null));
    }

    @Test
    public void unauthorisedPollShowsNothingAndKeepsStoredIds() throws Exception {
        prefs.edit().putString("lastMsgId", "1").apply();
        server.message("Ana", "Hola");
        server.message("Luis", "Hola otra vez");
        server.ring("Marta");
        start();
        assertEquals(1, server.statusRequests.get());
        assertEquals(0, posted("taldelix_team_messages").size() + posted("taldelix_team_calls").size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("1", prefs.getString("lastMsgId", null));
    }

    @Test
    public void restartWithNullIntentResumesFromStoredUrlAndIds() throws Exception {
        server.message("Ana", "Hola");
        String callId = server.ring("Marta");
        prefs.edit().putString("baseUrl", base).putString("lastMsgId", "1").putString("lastCallId", callId).apply();
        CookieManager.getInstance().setCookie(base, "session=abc");
        // The controller would hand over a default intent; a sticky restart delivers none.
        service = Robolectric.buildService(TeamChatNotifyService.class).create();
        service.get().onStartCommand(null, 0, 1);
        shadowOf(getMainLooper()).idle();
        awaitPoll();
        assertEquals(1, server.statusRequests.get());
        assertEquals(0, posted("taldelix_team_messages").size() + posted("taldelix_team_calls").size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopEndsThePollLoop() throws Exception {
        start();
        TeamChatNotifyService.stop(app);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        int requests = server.statusRequests.get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(200);
        assertEquals(requests, server.statusRequests.get());
    }
}
