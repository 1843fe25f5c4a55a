/*
 * Hosts a Stripe payment page for one device in a WebView and turns the page's outcome into app
 * state. Success is detected either from the finished page's address or from page HTML that
 * injected JavaScript passes back through a bridge object. Success posts an EventBus event; its
 * handler refetches the device from the server, stores it locally and posts a second event that
 * opens the success screen. Cancel or failure just closes the screen. Each outcome, and each
 * page's HTML, is reported to a server log endpoint.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripePlanSuccessActivity;
import com.belveria.baselibrary.util.DateUtil;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStripeGitLabActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceStripeGitLabActivityABC";
    private String imei;
    private String mac;
    private String url;
    private boolean deviceBind;
    private Context mContext;
    private DeviceModel mainDevice;
    private DeviceModelDao deviceModelDao;
    /**
     * Stage codes carried in DeviceScannState: 100 asks for a device refresh, and 101 means the
     * refresh is stored and the success screen can open.
     */
    private static final int REQUEST_EVENT_STRIPE = 100;
    private static final int REQUEST_EVENT_INTENT_ACTIVITY = 101;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
     */
    public static DeviceStripeGitLabActivity _instance = null;


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState eventMessage) {

        // Any other stage code is ignored, and events arrive only between onResume and onPause,
        // while this activity is registered.
        if (eventMessage.scannState == REQUEST_EVENT_STRIPE) {
            refreshStripeDeviceModel();
        } else if (eventMessage.scannState == REQUEST_EVENT_INTENT_ACTIVITY) {

            Intent Intent = new Intent();
            Intent.putExtra("mac", mac);
            Intent.putExtra("imei", imei);
            // A queued next subscription takes precedence: its plan and its start date are passed
            // on; otherwise the current plan and its end date are used.
            if (mainDevice.nbNextSubscription != null) {
                Intent.putExtra("newPlanCd", mainDevice.nbNextSubscription.planCd);
                Intent.putExtra("endTimeStamp", mainDevice.nbNextSubscription.startDate);
            } else {
                Intent.putExtra("newPlanCd", mainDevice.nbCurrentSubscription.planCd);
                Intent.putExtra("endTimeStamp", mainDevice.nbCurrentSubscription.endDate);
            }
            Intent.putExtra("deviceBind", deviceBind);
            Intent.putExtra("display_rebate", true);
            Intent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(Intent);
            // Closing here keeps the payment page out of the back stack once the success screen is
            // open.
            finish();

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_stripe_gitlab);
        applyInsets(findViewById(R.id.root));

        mContext = this;
        // Stored before initData and initView run.
        _instance = this;
        initData();
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //解除注册
        EventBus.getDefault().unregister(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
    }


    private void initData() {

        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        url = getIntent().getStringExtra("url");
        deviceBind = getIntent().getBooleanExtra("deviceBind", false);
        deviceModelDao = new DeviceModelDao(this);
        // This cached model is replaced by the server copy in refreshStripeDeviceModel before
        // stage 101 reads it.
        mainDevice = deviceModelDao.queryByImei(imei);

    }

    private void initView() {

        ImageView back = findViewById(R.id.nb_stripe_gitlab_backprox_bg);
        back.setOnClickListener(this);
        ImageButton back2 = findViewById(R.id.nb_stripe_gitlab_backprox_button);
        back2.setOnClickListener(this);


        LogUtils.i("DeviceStripeGitLab", "DeviceStripeGitLab: " + url);
        web = findViewById(R.id.webView);


        // The log request in LoadeWeb is sent as soon as loading starts, not when the page
        // finishes.
        web.loadUrl(url);
        LoadeWeb();

        web.getSettings().setJavaScriptEnabled(true);

        // The bridge name "java_obj" must match the name used by the script injected in
        // onPageFinished.
        web.addJavascriptInterface(new InJavaScriptLocalObj(), "java_obj");

        web.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is taken over and loaded in this same view, except the one
                // fixed address, which is swallowed; returning true stops any other handler from
                // opening it.
                if (!url.equals("https://net-test.devices.example/v2")) {
                    view.loadUrl(url);
                }
                LogUtils.i(TAG, "shouldOverrideUrlLoading" + url);
                return true;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtils.i(TAG, "onReceivedError");

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                LogUtils.i(TAG, "onReceivedError");

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page and sends the whole html element's markup, wrapped
                // in head tags, to getSource below.
                view.loadUrl("javascript:window.java_obj.getSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");


                super.onPageFinished(view, url);
                LogUtils.i(TAG, "onPageFinished javascript:window.java_obj.getSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>'); " + url);

                // Matching is done on the lowercased address, so a path such as
                // "CB/Stripe/Success" also counts as success.
                String redUrl = (url).toLowerCase();
                if (redUrl.contains("cb/stripe/success")) {
                    DeviceScannState deviceStripe = new DeviceScannState();
                    deviceStripe.scannState = REQUEST_EVENT_STRIPE;
                    String finish = redUrl;
                    setResl91Cmd(imei, finish);
                    // The view is destroyed before the event is posted; the refresh runs on the
                    // main thread through onRefreshStripe.
                    web.destroy();
                    EventBus.getDefault().post(deviceStripe);

                } else if (redUrl.contains("cancel") || redUrl.contains("fail")) {
                    String finish = "fail";

                    setResl91Cmd(imei, finish);
                    finish();
                }


            }
        });
    }

    WebView web;

    /**
     * Both back views simply close the screen without reporting any outcome.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nb_stripe_gitlab_backprox_bg:
            case R.id.nb_stripe_gitlab_backprox_button:
                finish();
                break;

        }
    }

    private void refreshStripeDeviceModel() {

        // The imei and the time-zone offset go both in the query string and in the JSON body.
        String url = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + DateUtil.getCurrentTimeZoneSecOffset();
        JSONObject params = new JSONObject();
        String body = "";
        try {
            params.put("imei", imei);
            params.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
            body = params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api.getDeviceInfoByImeiAPI(mContext, url, body, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Both the status code and isSuccessful must pass; otherwise nothing is posted and
                // the screen stays open.
                if (response.code() == 200) {
                    if (response.isSuccessful()) {
                        try {

                            String strJson = response.body();
                            JSONObject jsonObject = new JSONObject(strJson);
                            // The body is first parsed with JSONObject, so malformed JSON throws
                            // JSONException, which is caught and ignored, and the flow stops
                            // there.
                            DeviceModel deviceModel = new Gson().fromJson(jsonObject.toString(), DeviceModel.class);

                            mainDevice = deviceModel;
                            // The refreshed model is written through the DAO before the stage-101
                            // event, so the success screen sees stored data.
                            deviceModelDao.add(deviceModel);

                            LogUtils.i(TAG, "refreshStripeDeviceModel updateStripeCustomerDefaultPaymentmethod success 2:  " + jsonObject.toString());
                            DeviceScannState deviceStripe = new DeviceScannState();
                            deviceStripe.imei = imei;
                            deviceStripe.scannState = REQUEST_EVENT_INTENT_ACTIVITY;


                            EventBus.getDefault().post(deviceStripe);

                        } catch (JSONException e) {
                        }

                    }
                }
            }


            @Override
            public void onError(Response<String> response) {
                super.onError(response);

            }
        });
    }

    /**
     * Reports a state string to the log endpoint and ignores the reply; callers pass "success",
     * "fail", the lowercased success address, or the lowercased page HTML.
     */
    void setResl91Cmd(String imei, String finish) {
        String requestUrl = "api/log/StripstateState?imei=" + imei + "&Stripstate=" + finish;
        Api.updateNBHistoryLog(mContext, requestUrl, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }
        });
    }

    /**
     * Logs to the server that the payment page was opened for this imei; the response is ignored.
     */
    void LoadeWeb() {
        String requestUrl = "api/log/LoadeWeb?imei=" + imei;
        Api.updateNBHistoryLog(mContext, requestUrl, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }
        });
    }

    /**
     * Instances are exposed to page scripts under the name "java_obj"; only methods marked
     * JavascriptInterface can be called from JavaScript.
     */
    final class InJavaScriptLocalObj {


        @JavascriptInterface
        public void getSource(String html) {

            String lowCaseHtml = (html).toLowerCase();
            // The full lowercased HTML is logged on each call, before the outcome is checked.
            setResl91Cmd(imei, lowCaseHtml);

            // This marker test uses the original-case HTML, so "Payment.payResult" would not
            // match, while the success and failure tests below use lowercase text.
            if (html.contains("payment.payResult")) {
                if (lowCaseHtml.contains("success")) {


                    DeviceScannState deviceStripe = new DeviceScannState();
                    // Posting stage 100 starts the same refresh path that a success address starts
                    // in onPageFinished.
                    deviceStripe.scannState = REQUEST_EVENT_STRIPE;

                    EventBus.getDefault().post(deviceStripe);
                    String finish = "success";
                    setResl91Cmd(imei, finish);
                    // getSource runs on the JavaScript bridge thread; the WebView takes calls on the UI thread only.
                    runOnUiThread(web::clearView);

                } else if (lowCaseHtml.contains("cancel") || lowCaseHtml.contains("fail")) {
                    // As with addresses, any occurrence of "cancel" or "fail" in the markup
                    // counts, but only on pages carrying the marker above.
                    String finish = "fail";
                    setResl91Cmd(imei, finish);
                    finish();
                }

            }

        }

    }
}
