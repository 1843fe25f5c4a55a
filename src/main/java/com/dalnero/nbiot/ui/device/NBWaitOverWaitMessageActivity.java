/*
 * Shows a message screen whose content is the web page named by the "url" extra, loaded in a
 * WebView. The OK button and its background image both close the screen, so either tap dismisses
 * it.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.utility.LogUtils;

public class NBWaitOverWaitMessageActivity extends BaseActivity {

    private Context mContext;
    private WebView webView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_over_wait_message);
        mContext = this;
        // Read before initView, which loads it into the WebView.
        url = getIntent().getStringExtra("url");
        applyInsets(findViewById(R.id.root));
        initView();
        initData();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void initView() {
        ImageButton buttonMessageOK = findViewById(R.id.nb_message_button);
        ImageView messageOKBg = findViewById(R.id.nb_message_button_bg);

        buttonMessageOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.i("getPhoneIDNotificationB", "getPhoneIDNotificationB setOnClickListener: ");
                finish();
            }
        });

        // The background image closes the screen as well, which widens the tap area around the OK
        // button.
        messageOKBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.i("getPhoneIDNotificationB", "getPhoneIDNotificationB onClick: ");
                finish();
            }
        });

        webView = findViewById(R.id.webView);
        LogUtils.i("DeviceStripeGitLab", "DeviceStripeGitLab: " + url);
        // Loaded once, when the screen is created; a resume does not reload it.
        webView.loadUrl(url);

    }

    private void initData() {
    }
}
