/*
 * Shows when the device's current plan ends and lets the user cancel it. The screen then waits for
 * the server to confirm the cancellation. Each step reports back by posting a DeviceScannState
 * event, which this same activity receives on the main thread. A confirmed cancel triggers a
 * device refresh, and a successful refresh closes the screen. A failed cancel shows an error
 * dialog. A 10-second timer starts a final refresh whose failure also shows that dialog. On each
 * resume, the other plan screens reachable through static _instance fields are finished.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.activity.NetSelectProductActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.belveria.baselibrary.util.DateUtil;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStripeCancelPlanActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceStripeCurrentPlanActivity";
    private TextView txtCurrentTitle, txtCurrentMsg6;

    private Context mContext;
    /**
     * newPlanCd arrives as a plan code and is replaced by a localized label for the two known
     * codes; any other value is shown unchanged.
     */
    private String imei, mac, newPlanCd, endTimeStamp;
    private DeviceModel mainDevice;

    private DeviceModelDao deviceModelDao;
    /**
     * Main-looper handler that holds the pending cancellation timeout so the success and failure
     * paths can remove it.
     */
    private Handler mHandler;
    private CancelCheckoutRunnable cancelRunnable;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

    /**
     * Event codes carried in DeviceScannState.scannState; the subscriber acts only on these four
     * and ignores every other value.
     */
    private static final int REQUEST_EVENT_CANCEL_STRIPE = 170;
    private static final int REQUEST_EVENT_CANCEL_FAIL = 171;
    private static final int REQUEST_EVENT_CANCEL_CHECK_OUT = 172;
    private static final int REQUEST_EVENT_CANCEL_SUCCESS = 173;

    public DeviceStripeCancelPlanActivity() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState event) {
        LogUtils.e(TAG, "DeviceStripeCancelPlanActivity onDeviceScannState: " + event.scannState);


        if(event.scannState == REQUEST_EVENT_CANCEL_STRIPE){
            // The cancel request was accepted, so the device is refreshed with failure reporting
            // off; the timeout still covers the case where this refresh fails.
            refreshStripeDeviceModel(false);
        }else if (event.scannState == REQUEST_EVENT_CANCEL_CHECK_OUT) {
            // The 10-second timeout fired, so the refresh is retried, and this time its network
            // error reports failure.
            refreshStripeDeviceModel(true);
        } else if (event.scannState == REQUEST_EVENT_CANCEL_FAIL) {
            // The pending timeout is removed so it cannot start another refresh after the failure
            // dialog.
            mHandler.removeCallbacks(cancelRunnable);

            String msg = getString(R.string.stripe_canceplan_fial);
            showBoundFailMsg(msg);

        } else if (event.scannState == REQUEST_EVENT_CANCEL_SUCCESS) {
            cancelWaitDialog();
            // Removing the timeout before finishing stops it from posting events once the screen
            // is gone.
            mHandler.removeCallbacks(cancelRunnable);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_stripe_cancelplan);
        applyInsets(findViewById(R.id.root));
        mContext = DeviceStripeCancelPlanActivity.this;
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        newPlanCd = getIntent().getStringExtra("newPlanCd");
        LogUtils.i("newPlanCd", newPlanCd);

        // Example: "Monthly Plan" is shown as the strpe_monthly string.
        if (newPlanCd.equals("Annual Plan")) {
            newPlanCd = getResources().getString(R.string.strpe_year);
        } else if (newPlanCd.equals("Monthly Plan")) {
            newPlanCd = getResources().getString(R.string.strpe_monthly);
        }
        endTimeStamp = getIntent().getStringExtra("endTimeStamp");
        initView();
        initData();
        // Registration comes after initData so mHandler and cancelRunnable exist before any event
        // can reach the subscriber.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, closing any of the other plan screens that are still open.
        finishOtherActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initData() {
        deviceModelDao = new DeviceModelDao(DeviceStripeCancelPlanActivity.this);
        // The stored device supplies the subscription id that CancelPlanRequest sends.
        mainDevice = deviceModelDao.queryByImei(imei);


        txtCurrentTitle.setText(newPlanCd);

        // Only the literal "%s" token is replaced by the formatted end date; no other format codes
        // in the string are processed.
        String msg = getResources().getString(R.string.stripe_cancelplan_2).
                replace("%s", TimeUtil.dateToMonthDayYear(endTimeStamp));
        txtCurrentMsg6.setText(msg);

        mHandler = new Handler(getMainLooper());
        cancelRunnable = new CancelCheckoutRunnable();

    }

    private void initView() {
        txtCurrentTitle = findViewById(R.id.nb_cancelplan_success_1);
        txtCurrentMsg6 = findViewById(R.id.nb_stripe_cancelplan_2);

        TextView txtBuy = findViewById(R.id.nb_stripe_cancelplan_7);

        ImageButton backbutton = findViewById(R.id.nb_stripe_cancelplan_backprox_button);
        backbutton.setOnClickListener(this);
        ImageView backbutton_bg = findViewById(R.id.nb_stripe_cancelplan_backprox_button_bg);
        backbutton_bg.setOnClickListener(this);

        txtBuy.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.nb_stripe_cancelplan_backprox_button_bg:
            case R.id.nb_stripe_cancelplan_backprox_button:
                finish();
                break;

            case R.id.nb_stripe_cancelplan_7:
                // The request goes out first, and the wait dialog and 10-second timer start right
                // after; all outcomes arrive later as events.
                CancelPlanRequest();
                WaitCancelDialog();

                break;

            default:
                break;
        }
    }

    private final void finishOtherActivity() {
        // Each screen exposes itself through a static _instance field; a null field means there is
        // nothing to close.
        DeviceStripeChoosePlanActivity m1 = DeviceStripeChoosePlanActivity._instance;
        if (m1 != null) {
            m1.finish();
        }

        NetSelectProductActivity m2 = NetSelectProductActivity._instance;
        if (m2 != null) {
            m2.finish();
        }

        DeviceStripeGitLabActivity m3 = DeviceStripeGitLabActivity._instance;
        if (m3 != null) {
            m3.finish();
        }

        DeviceStripeMigratePlanActivity m4 = DeviceStripeMigratePlanActivity._instance;
        if (m4 != null) {
            m4.finish();
        }
    }

    private void CancelPlanRequest() {
        // Any success callback counts as accepted and no status code is checked; the subscription
        // id comes from the device loaded in initData.
        Api.cancelStripeSubscription(mContext, imei, mainDevice.nbCurrentSubscription.id, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                DeviceScannState event = new DeviceScannState();
                event.scannState = REQUEST_EVENT_CANCEL_STRIPE;

                EventBus.getDefault().post(event);

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);

                DeviceScannState event = new DeviceScannState();
                event.scannState = REQUEST_EVENT_CANCEL_FAIL;
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * reponseFailFlag decides whether a network error in this refresh posts the failure event;
     * false leaves recovery to the timeout.
     */
    private void refreshStripeDeviceModel(boolean reponseFailFlag) {
        LogUtils.i(TAG, " shareWith: " + "refreshList");
        String url = "nb/api/device/getDeviceInfoByImei" + "?imei=" + imei + "&tz=" + DateUtil.getCurrentTimeZoneSecOffset();
        String ret = "";
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put("imei", imei);
            wrapper.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
            ret = wrapper.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api.getDeviceInfoByImeiAPI(mContext, url, ret, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG," getDeviceInfoByImeiAPIcode==: "+ response.code());
                String body;
                if (response.code() == 200) {

                    if (response.isSuccessful()) {
                        try {
                            body = response.body();
                            LogUtils.i(TAG," shareWith: "+ response.body());
                            JSONObject obj = new JSONObject(body);
                            // The body is first parsed as a JSONObject, so malformed JSON is
                            // caught below; the object text is then mapped to a DeviceModel.
                            DeviceModel deviceModel = new Gson().fromJson(obj.toString(), DeviceModel.class);


                            mainDevice = deviceModel;
                            // The refreshed model replaces the in-memory device and is written to
                            // the local database before success is announced.
                            deviceModelDao.add(deviceModel);


                            DeviceScannState event = new DeviceScannState();
                            event.scannState = REQUEST_EVENT_CANCEL_SUCCESS;
                            // Success is posted only after the device data has been stored; the
                            // subscriber then closes the screen.
                            EventBus.getDefault().post(event);

                        } catch (JSONException e) {
                        }
                    }
                }

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Example: on the timeout-driven refresh the flag is true, so a second network
                // error shows the failure dialog instead of waiting further.
                if (reponseFailFlag) {
                    DeviceScannState event = new DeviceScannState();
                    event.scannState = REQUEST_EVENT_CANCEL_FAIL;
                    EventBus.getDefault().post(event);
                }
            }
        });


    }

    private void showBoundFailMsg(String message) {

        // The wait dialog is closed before the error dialog is shown, so both are never visible
        // together.
        cancelWaitDialog();

        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(message);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok,
                new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {

                        // The OK button only dismisses the dialog; the user stays on this screen
                        // and can try again.
                        selfNoTitleSingleButtonDialog.dismiss();
                    }
                });
        selfNoTitleSingleButtonDialog.show();
    }

    /**
     * Shows the wait dialog and arms the timeout; a second tap queues another run of the same
     * runnable.
     */
    protected void WaitCancelDialog() {
        showWaitDialog();
        // Time out the cancellation after 10 seconds
        mHandler.postDelayed(cancelRunnable, 10 * 1000);


    }

    /**
     * When the timeout fires, it posts the check-out event with the device's imei, which starts
     * the last refresh attempt.
     */
    protected class CancelCheckoutRunnable implements Runnable {

        @Override
        public void run() {
            DeviceScannState event = new DeviceScannState();
            event.imei = imei;
            event.scannState = REQUEST_EVENT_CANCEL_CHECK_OUT;
            EventBus.getDefault().post(event);
        }
    }

}
