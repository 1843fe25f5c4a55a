package com.dalnero.cube.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnero.cube.R;
import com.dalnero.cube.utility.LogUtils;

/**
 * Shows the privacy policy (R.string.privacy_web_url, the policy page the sign-up screen links
 * to) in a WebView; the back view closes it. Opened from the about screen and from the device
 * list when location permission is missing.
 */
public class PrivacyWebActivity extends BaseActivity {
    private static final String TAG = "PrivacyWebActivity";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_web);
        applyInsets(findViewById(R.id.root));

        webView = findViewById(R.id.privacy_webview);
        // 链接在本页面内打开, 不跳到外部浏览器
        webView.setWebViewClient(new WebViewClient());
        String url = getResources().getString(R.string.privacy_web_url);
        LogUtils.i(TAG, "loadUrl " + url);
        webView.loadUrl(url);
    }

    public void doClick(View v) {
        if (v.getId() == R.id.privacy_back) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
