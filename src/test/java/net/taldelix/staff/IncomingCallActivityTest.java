package net.taldelix.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TeamChatServer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private TeamChatServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = new TeamChatServer(0);
        base = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Rings on the server and alerts as the poll loop does; returns the call screen that opens. */
    private Activity ring(boolean fromDeclineAction) {
        String callId = server.ring("Marta");
        TeamChatNotifyService.showIncomingCall(app, base, callId, "Marta");
        Intent screen = shadowOf(app).getNextStartedActivity();
        if (fromDeclineAction) {
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            screen = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        }
        return Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
    }

    private static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private void assertDeclined(Activity screen) throws InterruptedException {
        for (int i = 0; i < 500 && !server.status().contains("\"ringingCallId\":null"); i++) Thread.sleep(10);
        assertTrue(server.status().contains("\"ringingCallId\":null"));
        assertEquals(0, shadowOf(nm).size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answerOpensTheCallInTheMainScreen() {
        Activity screen = ring(false);
        tap(screen, "Contestar");
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("answer", main.getStringExtra("teamCallAction"));
        assertEquals("call-1", main.getStringExtra("teamCallId"));
        assertEquals("Marta", main.getStringExtra("teamCallFrom"));
        assertEquals(0, shadowOf(nm).size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declineReachesTheServerByTapOrAtOnceFromTheNotification() throws Exception {
        Activity screen = ring(false);
        tap(screen, "Rechazar");
        assertDeclined(screen);
        assertDeclined(ring(true));
    }
}
