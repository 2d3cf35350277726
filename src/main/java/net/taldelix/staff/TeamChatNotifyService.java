/*
 * Keeps a foreground service polling the team chat status endpoint every 2.5 seconds and turns
 * what it reports into message notifications and incoming-call alerts. The static helpers can also
 * be called directly: by the poll loop, or by other code to post payment, message or call
 * notifications. The base URL and the last message and call IDs are kept both in fields and in
 * private SharedPreferences, so a service restarted with a null intent can resume without
 * notifying again about items it has already seen. Each poll runs on a fresh worker thread, which
 * schedules the next poll through the main-thread handler only after it finishes.
 */
package net.taldelix.staff;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Servicio en primer plano: consulta el estado del chat de equipo y muestra notificaciones
 * de mensajes y llamadas.
 */
public class TeamChatNotifyService extends Service {

    public static final String ACTION_START = "net.taldelix.staff.TEAM_CHAT_START";
    public static final String ACTION_STOP = "net.taldelix.staff.TEAM_CHAT_STOP";
    /**
     * Also used as the SharedPreferences key under which the normalised base URL is stored.
     */
    public static final String EXTRA_BASE_URL = "baseUrl";

    private static final String PREFS = "taldelix_team_chat_notify";
    private static final String CH_FG = "taldelix_team_fg";
    private static final String CH_MSG = "taldelix_team_messages";
    private static final String CH_CALL = "taldelix_team_calls";
    private static final String CH_PAY = "taldelix_payment_reports";
    /**
     * Notification IDs are fixed, so each kind replaces its own previous notification rather than
     * stacking.
     */
    private static final int FG_ID = 7101;
    private static final int MSG_NOTIF_ID = 7102;
    private static final int CALL_NOTIF_ID = 7103;
    /**
     * The delay is counted from the end of one poll to the start of the next, so a slow request
     * stretches the real interval instead of overlapping polls.
     */
    private static final long POLL_MS = 2500L;

    /**
     * Bound to the main looper: the poll loop is always scheduled here, while the network work
     * itself runs on a background thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String baseUrl = "https://teamchat.example";
    /**
     * Guards against starting a second poll loop when onStartCommand is delivered again, and tells
     * the worker threads to stop scheduling.
     */
    private boolean running;
    /**
     * The last IDs already handled, persisted as "lastMsgId" and "lastCallId" so a restart does
     * not announce them again.
     */
    private String lastMsgId;
    private String lastCallId;

    public static void start(Context context, String baseUrl) {
        if (baseUrl != null && !baseUrl.trim().isEmpty()) {
            context.getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putString(EXTRA_BASE_URL, baseUrl.trim().replaceAll("/+$", ""))
                .apply();
        }
        Intent intent = new Intent(context, TeamChatNotifyService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_BASE_URL, baseUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Sends ACTION_STOP to the service so that a running instance clears its handler and leaves
     * the foreground; if no instance is running, one is created only to stop itself.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, TeamChatNotifyService.class);
        intent.setAction(ACTION_STOP);
        try {
            context.startService(intent);
        } catch (Exception ignored) {
            // Fallback when startService throws: stopService ends the instance without going
            // through the ACTION_STOP branch.
            context.stopService(intent);
        }
    }

    /**
     * Removes the ongoing call notification, which is not auto-cancelled and would otherwise stay
     * until its 90-second timeout.
     */
    public static void cancelCallNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(CALL_NOTIF_ID);
        }
    }

    /** Notificación al recibir un reporte de pago pendiente. */
    public static void showPaymentNotification(Context context, String title, String body, String path) {
        ensureChannels(context);
        StaffNotificationChannels.ensurePaymentChannel(context);
        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only absolute in-app paths are accepted; anything else, including null, opens the
        // default payment reports screen.
        String notifPath =
            (path != null && path.trim().startsWith("/"))
                ? path.trim()
                : "/finanzas/reporte-pagos";
        open.putExtra("openPath", notifPath);
        // The request code is derived from the path so different paths get separate
        // PendingIntents; Java's % can be negative, so -1234 % 500 = -234 and abs gives 234,
        // giving request code 7434 in the range 7200 to 7699.
        PendingIntent pi = PendingIntent.getActivity(
            context,
            7200 + Math.abs(notifPath.hashCode() % 500),
            open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        if (title == null || title.isEmpty()) title = "Pago pendiente";
        if (body == null || body.isEmpty()) body = "Hay un comprobante por revisar";
        // The ID depends on title, body and path, so identical reports replace each other while
        // different ones stack; the range 7300 to 27299 stays clear of the fixed IDs 7101 to 7103.
        int notifId = 7300 + Math.abs((title + body + notifPath).hashCode() % 20000);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CH_PAY)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setDefaults(NotificationCompat.DEFAULT_ALL);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(notifId, builder.build());
        }
    }

    /** Notificación de mensaje de equipo. */
    public static void showMessageNotification(Context context, String title, String body) {
        ensureChannels(context);
        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("openTeamChat", true);
        // Fixed request code 44 with FLAG_UPDATE_CURRENT: every message notification reuses one
        // PendingIntent that simply opens the team chat.
        PendingIntent pi = PendingIntent.getActivity(
            context,
            44,
            open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        if (title == null || title.isEmpty()) title = "Taldelix";
        if (body == null || body.isEmpty()) body = "Nuevo mensaje";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CH_MSG)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setDefaults(NotificationCompat.DEFAULT_ALL);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(MSG_NOTIF_ID, builder.build());
        }
    }

    /** Muestra la pantalla persistente de llamada + notificación full-screen. */
    public static void showIncomingCall(Context context, String baseUrl, String callId, String fromName) {
        // Channels must exist before notifying on Android 8 and later, so every public entry point
        // creates them first.
        ensureChannels(context);
        String who = fromName != null && !fromName.isEmpty() ? fromName : "Compañero";

        Intent screen = new Intent(context, IncomingCallActivity.class);
        screen.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION
        );
        screen.putExtra("callId", callId);
        screen.putExtra("fromName", who);
        screen.putExtra("baseUrl", baseUrl);
        // Request codes 45, 46 and 47 must stay distinct: the full-screen and decline intents
        // target the same activity and differ only in extras, which PendingIntent matching
        // ignores, so a shared code would make FLAG_UPDATE_CURRENT overwrite one with the other.
        PendingIntent fullScreenPi = PendingIntent.getActivity(
            context,
            45,
            screen,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent answer = new Intent(context, MainActivity.class);
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        answer.putExtra("teamCallAction", "answer");
        answer.putExtra("teamCallId", callId);
        answer.putExtra("teamCallFrom", who);
        PendingIntent answerPi = PendingIntent.getActivity(
            context,
            46,
            answer,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent decline = new Intent(context, IncomingCallActivity.class);
        decline.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        decline.putExtra("callId", callId);
        decline.putExtra("fromName", who);
        decline.putExtra("baseUrl", baseUrl);
        decline.putExtra("autoDecline", true);
        PendingIntent declinePi = PendingIntent.getActivity(
            context,
            47,
            decline,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Ongoing and not auto-cancelled, so it stays until the poll loop sees the call end,
        // cancelCallNotification is called, or the 90-second timeout removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CH_CALL)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(who)
            .setContentText("Llamada de equipo entrante")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fullScreenPi, true)
            .setContentIntent(fullScreenPi)
            .addAction(0, "Rechazar", declinePi)
            .addAction(0, "Contestar", answerPi)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setTimeoutAfter(90_000L);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(CALL_NOTIF_ID, builder.build());
        }

        // Also launches the call screen directly; if the platform refuses the launch, the
        // exception is ignored and the full-screen notification is the only alert.
        try {
            context.startActivity(screen);
        } catch (Exception ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before startForeground because, on Android 8 and later, the foreground notification
        // needs its channel to exist.
        ensureChannels(this);

        // A stop request ends the loop and returns START_NOT_STICKY so the system does not
        // recreate the service on its own.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            running = false;
            handler.removeCallbacksAndMessages(null);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent != null) {
            String url = intent.getStringExtra(EXTRA_BASE_URL);
            if (url != null && !url.trim().isEmpty()) {
                baseUrl = url.trim().replaceAll("/+$", "");
            }
            // Saved even when the intent carries no URL, so the current value survives a restart
            // with a null intent.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(EXTRA_BASE_URL, baseUrl).apply();
        } else {
            // A null intent means a sticky restart by the system; the last saved URL is used,
            // falling back to the current field value.
            baseUrl = getSharedPreferences(PREFS, MODE_PRIVATE).getString(EXTRA_BASE_URL, baseUrl);
        }

        NotificationCompat.Builder fg = new NotificationCompat.Builder(this, CH_FG)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("Taldelix · chat de equipo")
            .setContentText("Escuchando mensajes y llamadas")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true);

        // The three-argument startForeground exists from API 29; if any variant throws, the catch
        // retries with the two-argument form.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(FG_ID, fg.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FG_ID, fg.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE);
            } else {
                startForeground(FG_ID, fg.build());
            }
        } catch (Exception ignored) {
            startForeground(FG_ID, fg.build());
        }

        // Only the first start after creation loads saved IDs and posts the first poll; later
        // starts just refresh the URL and the foreground notification.
        if (!running) {
            running = true;
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            lastMsgId = prefs.getString("lastMsgId", null);
            lastCallId = prefs.getString("lastCallId", null);
            handler.post(pollRunnable);
        }
        // Sticky, so after the process is killed the service is restarted with a null intent and
        // resumes from the stored URL and IDs.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing running as well as the handler matters because a worker thread already in
        // flight checks running before posting the next poll.
        running = false;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs on the main thread but does the network work on a new thread each time; a failing poll
     * is swallowed so the loop keeps going.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            new Thread(() -> {
                try {
                    pollOnce();
                } catch (Exception ignored) {}
                if (running) {
                    // Posting the next poll only after pollOnce returns guarantees at most one
                    // request is in flight at any time.
                    handler.postDelayed(pollRunnable, POLL_MS);
                }
            }).start();
        }
    };

    /**
     * Fetches the status JSON with the WebView's cookies, then compares the reported message and
     * call IDs with the stored ones to decide what to show or cancel.
     */
    private void pollOnce() throws Exception {
        URL url = new URL(baseUrl + "/api/team-chat/status");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");

        // Reuses the session cookie the app's WebView holds for this base URL, so the request is
        // authenticated as the signed-in user.
        String cookie = CookieManager.getInstance().getCookie(baseUrl);
        if (cookie != null && !cookie.isEmpty()) {
            conn.setRequestProperty("Cookie", cookie);
        }

        int code = conn.getResponseCode();
        // The error stream is read for non-2xx codes to drain the response before disconnecting;
        // the body is then discarded below.
        InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) {
            conn.disconnect();
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            reader.close();
            conn.disconnect();
        }

        // Unauthorised, forbidden or other failing responses leave the stored IDs untouched, so
        // nothing is lost until a good response arrives.
        if (code == 401 || code == 403) {
            return;
        }
        if (code < 200 || code >= 300) {
            return;
        }

        JSONObject json = new JSONObject(sb.toString());
        // When chat is not allowed, neither messages nor calls are processed, and a call
        // notification already shown is not cancelled here.
        if (!json.optBoolean("canChat", false)) {
            return;
        }

        // JSON null, the literal text "null" and an empty string are all treated as "no message".
        String lastMessageId = json.isNull("lastMessageId") ? null : json.optString("lastMessageId", null);
        if (lastMessageId != null && (lastMessageId.equals("null") || lastMessageId.isEmpty())) {
            lastMessageId = null;
        }
        String fromName = json.isNull("lastFromName") ? null : json.optString("lastFromName", null);
        String preview = json.isNull("lastPreview") ? null : json.optString("lastPreview", null);
        int unread = json.optInt("unread", 0);

        if (lastMessageId != null && !lastMessageId.equals(lastMsgId)) {
            // On the very first poll with no stored ID, the current latest message is only
            // recorded, so an old message is not announced as new.
            boolean firstPoll = lastMsgId == null;
            lastMsgId = lastMessageId;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("lastMsgId", lastMessageId).apply();
            // Example: stored "41", server reports "42" with unread 1, so a notification appears;
            // the next poll still sees "42" and does nothing.
            if (!firstPoll && unread > 0) {
                String title = fromName != null && !fromName.isEmpty() ? fromName : "Taldelix";
                String body = preview != null && !preview.isEmpty() ? preview : "Nuevo mensaje";
                showMessageNotification(this, title, body);
            }
        }

        String ringingCallId = json.isNull("ringingCallId") ? null : json.optString("ringingCallId", null);
        if (ringingCallId != null && (ringingCallId.equals("null") || ringingCallId.isEmpty())) {
            ringingCallId = null;
        }
        String ringingFrom = json.isNull("ringingFromName") ? null : json.optString("ringingFromName", null);

        // A new ringing ID is alerted once; the same ID on later polls causes nothing, so the
        // ringing screen is not relaunched every 2.5 seconds.
        if (ringingCallId != null) {
            if (!ringingCallId.equals(lastCallId)) {
                lastCallId = ringingCallId;
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("lastCallId", ringingCallId).apply();
                showIncomingCall(this, baseUrl, ringingCallId, ringingFrom);
            }
        } else if (lastCallId != null) {
            // The call stopped ringing on the server, so the stored ID is cleared and the ongoing
            // call notification is removed.
            lastCallId = null;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("lastCallId").apply();
            cancelCallNotification(this);
        }
    }

    private static void ensureChannels(Context context) {
        // Notification channels only exist from Android 8; earlier versions use the builder
        // priorities instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Creating channels on every call is harmless because an existing ID is kept, but its
        // importance and sound then stay as the user or first creation left them.
        NotificationChannel fg = new NotificationChannel(CH_FG, "Chat equipo (servicio)", NotificationManager.IMPORTANCE_MIN);
        fg.setShowBadge(false);
        nm.createNotificationChannel(fg);

        NotificationChannel msg = new NotificationChannel(CH_MSG, "Mensajes del equipo", NotificationManager.IMPORTANCE_HIGH);
        msg.enableVibration(true);
        msg.setDescription("Avisos cuando un compañero escribe en el chat");
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        msg.setSound(
            sound,
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        nm.createNotificationChannel(msg);

        NotificationChannel call = new NotificationChannel(CH_CALL, "Llamadas del equipo", NotificationManager.IMPORTANCE_HIGH);
        call.enableVibration(true);
        call.setDescription("Llamadas entrantes del chat de equipo");
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        call.setSound(
            ring,
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        // The call channel is allowed to sound through Do Not Disturb, unlike the message channel.
        call.setBypassDnd(true);
        nm.createNotificationChannel(call);

        StaffNotificationChannels.ensurePaymentChannel(context);
        StaffNotificationChannels.ensureWorkChannel(context);
    }
}
