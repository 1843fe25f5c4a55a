/*
 * Shows a fixed billing portal web page inside a WebView and closes when its image button is
 * tapped. The plain WebViewClient keeps link navigation inside this WebView instead of handing it
 * to an external browser.
 */
package com.dalnero.nbiot.ui.device;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;

public class DevicesStripeInvoicesActivity extends BaseActivity {
    private WebView invoices_webview;
    private ImageButton nb_strip_invoices_button;

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_fota);
        applyInsets(findViewById(R.id.root));
        invoices_webview=findViewById(R.id.invoices_webview);
        nb_strip_invoices_button=findViewById(R.id.nb_strip_invoices_button);
        invoices_webview.loadUrl("https://billing.stripe.com/p/login/YOUR_PORTAL_LINK_ID");
        invoices_webview.setWebViewClient(new WebViewClient());
        nb_strip_invoices_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the previous screen with no result set.
                finish();
            }
        });
    }

}
