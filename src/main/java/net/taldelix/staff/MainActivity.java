/*
 * The app's start and main screen: one WebView on the staff web app, whose cookies the team chat
 * poll reuses. Starts TeamChatNotifyService and opens the page that each notification points at.
 */
package net.taldelix.staff;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    private WebView webView;
    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra(TeamChatNotifyService.EXTRA_BASE_URL);
        if (url == null || url.trim().isEmpty()) url = getString(R.string.base_url);
        baseUrl = url.trim().replaceAll("/+$", "");

        TeamChatNotifyService.start(this, baseUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        String path = intent.getStringExtra("openPath");
        String action = intent.getStringExtra("teamCallAction");
        if (path != null) {
            webView.loadUrl(baseUrl + path);
        } else if (action != null) {
            webView.loadUrl(Uri.parse(baseUrl + "/team-chat").buildUpon()
                .appendQueryParameter("callAction", action)
                .appendQueryParameter("callId", intent.getStringExtra("teamCallId"))
                .appendQueryParameter("from", intent.getStringExtra("teamCallFrom"))
                .build().toString());
        } else if (intent.getBooleanExtra("openTeamChat", false)) {
            webView.loadUrl(baseUrl + "/team-chat");
        } else {
            webView.loadUrl(baseUrl);
        }
    }
}
