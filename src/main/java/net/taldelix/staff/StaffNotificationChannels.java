/*
 * Creates the staff app's notification channels that are not the team chat's own: payment reports,
 * on which TeamChatNotifyService.showPaymentNotification posts, and work notices.
 */
package net.taldelix.staff;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class StaffNotificationChannels {

    public static final String CH_PAY = "taldelix_payment_reports";
    public static final String CH_WORK = "taldelix_work";

    private StaffNotificationChannels() {}

    public static void ensurePaymentChannel(Context context) {
        create(context, CH_PAY, "Reportes de pago", "Comprobantes de pago por revisar");
    }

    public static void ensureWorkChannel(Context context) {
        create(context, CH_WORK, "Avisos de trabajo", "Avisos del trabajo del equipo");
    }

    private static void create(Context context, String id, String name, String description) {
        // Channels only exist from Android 8, as in TeamChatNotifyService.ensureChannels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        nm.createNotificationChannel(channel);
    }
}
