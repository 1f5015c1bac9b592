package com.la.openvpn;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the privacy policy shipped in the app's assets.
 */
public class WebActivity extends AppCompatActivity {
    private static final String PRIVACY_POLICY_URL = "file:///android_asset/privacy_policy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(PRIVACY_POLICY_URL);
    }

    /**
     * The main screen finished itself when it opened the policy: Back opens it again.
     */
    @Override
    public void onBackPressed() {
        // Finishing after the start takes this page off the back stack, so the main screen is not
        // left on top of a second copy.
        startActivity(new Intent(this, ExpandedMainActivity.class));
        finish();
    }
}
