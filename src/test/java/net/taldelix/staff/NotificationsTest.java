package net.taldelix.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private Notification only() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    static Intent target(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    @Test
    public void paymentNotificationOpensItsPathOrTheReportsScreen() {
        TeamChatNotifyService.showPaymentNotification(app, "Pago de Ana", "Transferencia 120", " /finanzas/pago/7 ");
        Notification n = only();
        assertEquals("taldelix_payment_reports", n.getChannelId());
        assertEquals("Pago de Ana", text(n, Notification.EXTRA_TITLE));
        assertEquals("Transferencia 120", text(n, Notification.EXTRA_TEXT));
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), target(n.contentIntent).getComponent().getClassName());
        assertEquals("/finanzas/pago/7", target(n.contentIntent).getStringExtra("openPath"));

        nm.cancelAll();
        TeamChatNotifyService.showPaymentNotification(app, "", null, "finanzas/pago/7");
        n = only();
        assertEquals("Pago pendiente", text(n, Notification.EXTRA_TITLE));
        assertEquals("Hay un comprobante por revisar", text(n, Notification.EXTRA_TEXT));
        assertEquals("/finanzas/reporte-pagos", target(n.contentIntent).getStringExtra("openPath"));
    }

    @Test
    public void messageNotificationOpensTheTeamChat() {
        TeamChatNotifyService.showMessageNotification(app, null, "");
        Notification n = only();
        assertEquals("taldelix_team_messages", n.getChannelId());
        assertEquals("Taldelix", text(n, Notification.EXTRA_TITLE));
        assertEquals("Nuevo mensaje", text(n, Notification.EXTRA_TEXT));
        assertTrue(target(n.contentIntent).getBooleanExtra("openTeamChat", false));
    }

    @Test
    public void incomingCallRingsUntilCancelled() {
        TeamChatNotifyService.showIncomingCall(app, "http://127.0.0.1:9", "c1", "Ana");
        Notification n = only();
        assertEquals("taldelix_team_calls", n.getChannelId());
        assertEquals("Ana", text(n, Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(n.fullScreenIntent);
        assertEquals("Rechazar", n.actions[0].title.toString());
        assertTrue(target(n.actions[0].actionIntent).getBooleanExtra("autoDecline", false));
        assertEquals("Contestar", n.actions[1].title.toString());
        assertEquals("answer", target(n.actions[1].actionIntent).getStringExtra("teamCallAction"));

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("c1", screen.getStringExtra("callId"));
        assertEquals("Ana", screen.getStringExtra("fromName"));
        assertEquals("http://127.0.0.1:9", screen.getStringExtra("baseUrl"));

        TeamChatNotifyService.cancelCallNotification(app);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void channelsExist() {
        StaffNotificationChannels.ensurePaymentChannel(app);
        StaffNotificationChannels.ensureWorkChannel(app);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("taldelix_payment_reports").getImportance());
        assertNotNull(nm.getNotificationChannel(StaffNotificationChannels.CH_WORK));
    }
}
