/*
 * The full-screen call alert that TeamChatNotifyService.showIncomingCall launches: shows who calls,
 * and answers in MainActivity or declines on the server. The notification's "Rechazar" action opens
 * it with autoDecline, which declines at once.
 */
package net.taldelix.staff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

public class IncomingCallActivity extends Activity {

    private String callId;
    private String fromName;
    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        callId = intent.getStringExtra("callId");
        fromName = intent.getStringExtra("fromName");
        baseUrl = intent.getStringExtra("baseUrl");
        if (intent.getBooleanExtra("autoDecline", false)) {
            decline();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView who = new TextView(this);
        who.setText(fromName);
        who.setTextSize(28);
        root.addView(who);
        TextView what = new TextView(this);
        what.setText("Llamada de equipo entrante");
        root.addView(what);
        Button declineButton = new Button(this);
        declineButton.setText("Rechazar");
        declineButton.setOnClickListener(v -> decline());
        root.addView(declineButton);
        Button answerButton = new Button(this);
        answerButton.setText("Contestar");
        answerButton.setOnClickListener(v -> answer());
        root.addView(answerButton);
        setContentView(root);
    }

    private void answer() {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("teamCallAction", "answer");
        open.putExtra("teamCallId", callId);
        open.putExtra("teamCallFrom", fromName);
        startActivity(open);
        TeamChatNotifyService.cancelCallNotification(this);
        finish();
    }

    private void decline() {
        String url = baseUrl + "/api/team-chat/calls/" + callId + "/decline";
        String cookie = CookieManager.getInstance().getCookie(baseUrl);
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("POST");
                if (cookie != null && !cookie.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookie);
                }
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {}
        }).start();
        TeamChatNotifyService.cancelCallNotification(this);
        finish();
    }
}
