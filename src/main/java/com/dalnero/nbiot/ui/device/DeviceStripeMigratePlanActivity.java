/*
 * Lets the user move a subscription from another device onto the device whose imei opened this
 * screen, then waits until the server confirms it. Candidate source devices come from the local
 * database and are shown in a list. Tapping one asks for confirmation and calls the transfer API.
 * Every later step is a DeviceScannState event on the default EventBus, handled in
 * onRefreshStripe, while mHandler schedules a re-read of the device after 10 s and a final one
 * after 60 s. A current subscription opens the success screen; a rejected transfer or a failed
 * final check shows an error dialog.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.StripeDeviceListAdapter;
import com.dalnero.cube.adapter.widget.MyListViewUtils;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.StripeComBean;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripePlanSuccessActivity;
import com.belveria.baselibrary.util.DateUtil;
import com.belveria.baselibrary.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStripeMigratePlanActivity extends BaseActivity implements View.OnClickListener, StripeDeviceListAdapter.onClickListener, MyListViewUtils.LoadListener {

    private MyListViewUtils listView;
    private static final String TAG = "DeviceStripeMigratePlanActivityABC";
    /**
     * Event codes carried in DeviceScannState.scannState. onRefreshStripe checks only this code,
     * not the event's imei, so any event posted on the default bus with one of these values is
     * handled here.
     */
    private static final int REQUEST_EVENT_MIGRATE_STRIPE_READY = 160;
    private static final int REQUEST_EVENT_MIGRATE_STRIPE = 161;
    private static final int REQUEST_EVENT_MIGRATE_CHECK_OUT = 162;
    private static final int REQUEST_EVENT_MIGRATE_FAIL = 163;
    private static final int REQUEST_EVENT_INTENT_ACTIVITY = 164;
    private String imei;
    /**
     * Set in onCreate and cleared in onDestroy, so it holds the live activity or null.
     */
    public static DeviceStripeMigratePlanActivity _instance = null;

    private SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private Handler mHandler;
    /**
     * defaultCardID and deviceBind are read from the launching intent and only forwarded to the
     * success screen.
     */
    private String defaultCardID;
    private boolean deviceBind;
    /**
     * Kept as one instance so removeCallbacks can cancel the pending 60 s check by reference.
     */
    private MigratePlanCheckoutRunnable migrateRunnable;


    /**
     * Runs on the main thread because it shows dialogs and starts activities, even when the event
     * was posted from a network callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState scannState) {
        LogUtils.e(TAG, "DeviceStripeCurrentPlanActivity onDeviceScannState: " + scannState.scannState);
        // READY arrives once the server accepts the transfer; it starts the wait dialog and both
        // delayed checks.
        if (scannState.scannState == REQUEST_EVENT_MIGRATE_STRIPE_READY) {
            WaitMigratePlanDialog();
        } else if (scannState.scannState == REQUEST_EVENT_MIGRATE_STRIPE) {
            // The 10 s check: a missing subscription is not yet a failure, so checkOut is false.
            refreshStripeDeviceModel(false);
        } else if (scannState.scannState == REQUEST_EVENT_MIGRATE_CHECK_OUT) {
            mHandler.removeCallbacks(migrateRunnable);
            // The final check: a device still without a current subscription is reported as
            // failure.
            refreshStripeDeviceModel(true);
        } else if (scannState.scannState == REQUEST_EVENT_MIGRATE_FAIL) {
            // A failure cancels the pending 60 s check so it cannot deliver a second verdict
            // later.
            mHandler.removeCallbacks(migrateRunnable);
            // advHexData holds the server's error text or the HTTP message. The final-check
            // failure sets none, so the fixed fallback text is shown.
            if (scannState.advHexData != null) {
                showBoundFailMsg(scannState.advHexData);
            } else {
                showBoundFailMsg("Migrate is fail.");
            }
        } else if (scannState.scannState == REQUEST_EVENT_INTENT_ACTIVITY) {
            // Closes the wait dialog and the 60 s check before leaving. finish() then leads to
            // onDestroy, which drops any other queued callbacks.
            cancelWaitDialog();
            mHandler.removeCallbacks(migrateRunnable);
            Intent intent = new Intent();
            // mainDevice was just replaced by the fetched model in refreshStripeDeviceModel, so
            // plan code and end date come from the server's current subscription, already checked
            // non-null.
            intent.putExtra("mac", mainDevice.mac);
            intent.putExtra("imei", mainDevice.imei);
            intent.putExtra("defaultCardID", defaultCardID);
            intent.putExtra("newPlanCd", mainDevice.nbCurrentSubscription.planCd);
            intent.putExtra("endTimeStamp", mainDevice.nbCurrentSubscription.endDate);
            intent.putExtra("deviceBind", deviceBind);
            intent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(intent);
            finish();
        }
    }


    // Final check of the migration result; a missing subscription then counts as failure
    protected class MigratePlanCheckoutRunnable implements Runnable {

        /**
         * Run by mHandler 60 s after READY. It only posts the checkout event and leaves the fetch
         * to onRefreshStripe. It also sets imei on the event, which onRefreshStripe does not read.
         */
        @Override
        public void run() {
            DeviceScannState deviceScannState = new DeviceScannState();
            deviceScannState.imei = imei;
            deviceScannState.scannState = REQUEST_EVENT_MIGRATE_CHECK_OUT;
            EventBus.getDefault().post(deviceScannState);
        }
    }

    private StripeDeviceListAdapter stripeDeviceListAdapter;
    private DeviceModelDao deviceModelDao;
    private DeviceModel mainDevice;
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_stripe_migrate_tracker);
        applyInsets(findViewById(R.id.root));
        mContext = this;
        _instance = this;
        // initView must run first, because initData attaches the adapter to the listView it finds.
        initView();
        initData();
        // Bound to the main looper, so both delayed checks post from the UI thread.
        mHandler = new Handler(getMainLooper());
        migrateRunnable = new MigratePlanCheckoutRunnable();
        // Registered after setup, so no event is handled before the views, data and handler exist.
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
        // Drop pending polls and checks so they do not outlive this activity.
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    private void initData() {
        // The target device; the transfer moves a subscription onto it and every refresh fetches
        // it.
        imei = getIntent().getStringExtra("imei");
        defaultCardID = getIntent().getStringExtra("defaultCardID");
        deviceBind = getIntent().getBooleanExtra("deviceBind", false);
        deviceModelDao = new DeviceModelDao(this);
        // Local copy of the target, used until a refresh replaces it.
        mainDevice = deviceModelDao.queryByImei(imei);
        // The list is built once here from the local database; PullLoad and onLoad do not reload
        // it.
        stripeDeviceListAdapter = new StripeDeviceListAdapter(mContext, getMoveOutDeviceList(imei));
        stripeDeviceListAdapter.setOnClickListener(this);
        listView.setAdapter(stripeDeviceListAdapter);
    }


    private void initView() {
        ImageButton back_btn = findViewById(R.id.nb_migrate_plan_backprox_button);
        back_btn.setOnClickListener(this);
        ImageView back_bg = findViewById(R.id.nb_migrate_backprox_button_bg);
        back_bg.setOnClickListener(this);
        listView = findViewById(R.id.stripe_migrate_tracker_listview);
        listView.setInteface(this);
    }


    @Override
    public void onClick(View view) {
        // The back button and its background view both close the screen.
        switch (view.getId()) {
            case R.id.nb_migrate_backprox_button_bg:
            case R.id.nb_migrate_plan_backprox_button:
                finish();
                break;
        }
    }

    @Override
    public void PullLoad() {

    }

    @Override
    public void onLoad() {

    }

    /**
     * Only the tapped source device's imei is used; imei_share is not read.
     */
    @Override
    public void onClickItem(String imei_share, String imei_move) {
        LogUtils.i("getMoveOutDeviceList", " getMoveOutDeviceList onClickItem: " + imei_move);
        showStripeMigratePlan(imei_move);
    }

    /**
     * Excludes the target imei it is given. It keeps devices with no owner whose current
     * subscription is "active" or "trialing" and which have no next subscription queued. For
     * example, a device with status "canceled", an owner set, or a queued next plan is left out.
     */
    private List<DeviceModel> getMoveOutDeviceList(String imei_move) {
        List<DeviceModel> lists = new ArrayList<>();
        List<DeviceModel> devices = deviceModelDao.queryForAll();
        LogUtils.i("getMoveOutDeviceListA", "getMoveOutDeviceListA: size:  " + devices.toString());
        for (DeviceModel model : devices) {
            if (model.owner == null && !imei_move.equals(model.imei)) {
                if (model.nbCurrentSubscription != null) {
                    if ((model.nbCurrentSubscription.status.equals("active")) || (model.nbCurrentSubscription.status.equals("trialing"))) {
                        if (model.nbNextSubscription == null) {
                            LogUtils.i("getMoveOutDeviceListA", "getMoveOutDeviceListA: " + model.toString());
                            lists.add(model);
                        }
                    }
                }
            }
        }
        LogUtils.i("getMoveOutDeviceListA", "getMoveOutDeviceListA: size:  " + lists.size());
        return lists;
    }


    /**
     * Fetches the target from the server, stores it and posts the outcome. With checkOut false
     * (the 10 s check), no subscription means keep waiting. With true (the 60 s check), no
     * subscription or a network error posts FAIL.
     */
    private void refreshStripeDeviceModel(boolean checkOut) {
        LogUtils.i(TAG, " shareWith: refreshList");
        // The imei and time-zone offset go both into the query string and into the JSON body
        // passed alongside. If building the JSON throws, the body stays an empty string.
        String url = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + DateUtil.getCurrentTimeZoneSecOffset();
        String paramJson = "";
        try {
            JSONObject paramObj = new JSONObject();
            paramObj.put("imei", imei);
            paramObj.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
            paramJson = paramObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String finalParamJson = paramJson;
        Api.getDeviceInfoByImeiAPI(mContext, url, finalParamJson, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, " shareWith: " + response.body());
                // A non-200 response or a JSON parse error posts nothing, so after the 10 s check
                // the pending 60 s check remains the fallback.
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        String data = response.body();
                        JSONObject jsonObject = new JSONObject(data);
                        Gson gson = new Gson();
                        DeviceModel deviceModel = gson.fromJson(jsonObject.toString(), DeviceModel.class);
                        // Replaced before posting, because the success handler reads the plan and
                        // end date from mainDevice.
                        mainDevice = deviceModel;
                        // Saved locally whether or not the transfer has landed yet.
                        deviceModelDao.add(deviceModel);
                        if (mainDevice.nbCurrentSubscription != null) {
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.scannState = REQUEST_EVENT_INTENT_ACTIVITY;
                            EventBus.getDefault().post(deviceScannState);
                        } else {
                            if (checkOut) {
                                DeviceScannState deviceScannState = new DeviceScannState();
                                deviceScannState.scannState = REQUEST_EVENT_MIGRATE_FAIL;
                                EventBus.getDefault().post(deviceScannState);
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Only the final check turns a network error into failure. An error on the 10 s
                // check is ignored, and the 60 s check still runs.
                if (checkOut) {
                    DeviceScannState deviceScannState = new DeviceScannState();
                    deviceScannState.scannState = REQUEST_EVENT_MIGRATE_FAIL;
                    EventBus.getDefault().post(deviceScannState);
                }
            }
        });
    }


    /**
     * Closes the wait dialog, then shows the text with a single OK button that only dismisses it.
     * The user stays on the list and can pick another device.
     */
    private void showBoundFailMsg(String advHexData) {
        cancelWaitDialog();
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(advHexData);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }


    /**
     * Starts the waiting phase. For example, READY at t=0 brings a fetch at 10 s and a final fetch
     * at 60 s. The wait dialog stays up until a success or failure event closes it.
     */
    protected void WaitMigratePlanDialog() {
        showWaitDialog();
        // Check once after 10 s; the checkout runnable makes the final check after 60 s
        mHandler.postDelayed(migrateRunnable, 60000);
        // This runnable is anonymous, so removeCallbacks(migrateRunnable) never cancels it. Only
        // onDestroy clears it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.scannState = REQUEST_EVENT_MIGRATE_STRIPE;
                EventBus.getDefault().post(deviceScannState);
            }
        }, 1000 * 10);
    }


    /**
     * Closes any confirmation left from an earlier tap first, so only one is open.
     */
    final void showStripeMigratePlan(String imei_move) {
        if (selfNoTitleDoubleButtonDialog != null && selfNoTitleDoubleButtonDialog.isShowing()) {
            selfNoTitleDoubleButtonDialog.dismiss();
        }
        selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        selfNoTitleDoubleButtonDialog.setMessage(R.string.stripe_migrate_desc);
        selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.answer_yes, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // Covers the transfer request. A 200 reply and the error path both close it before
                // posting, and READY reopens one for the waiting phase.
                showWaitDialog();
                // Moves the subscription from the tapped device imei_move onto this screen's
                // device imei.
                Api.transferStripeSubscription(mContext, imei, imei_move, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        LogUtils.i("MigratejsonData", response.body());
                        if (response.code() == 200 && response.isSuccessful()) {
                            try {
                                cancelWaitDialog();
                                String data = response.body();
                                LogUtils.i("MigratejsonData", data);
                                Gson gson = new Gson();
                                StripeComBean stripeComBean = gson.fromJson(data, StripeComBean.class);
                                LogUtil.i(TAG, "bean.result" + stripeComBean.result);
                                // result true only means the server accepted the request; the
                                // later refreshes confirm that the subscription moved.
                                if (stripeComBean.result) {
                                    DeviceScannState deviceScannState = new DeviceScannState();
                                    deviceScannState.scannState = REQUEST_EVENT_MIGRATE_STRIPE_READY;
                                    EventBus.getDefault().post(deviceScannState);
                                    LogUtils.i("getMoveOutDeviceList", "getMoveOutDeviceList transferStripeSubscription: " + stripeComBean.error);
                                } else {
                                    LogUtils.i("getMoveOutDeviceList", "getMoveOutDeviceList transferStripeSubscription: " + stripeComBean.error);
                                    DeviceScannState deviceScannState = new DeviceScannState();
                                    // The server's error text travels in advHexData to the failure
                                    // dialog.
                                    deviceScannState.scannState = REQUEST_EVENT_MIGRATE_FAIL;
                                    deviceScannState.advHexData = stripeComBean.error;
                                    EventBus.getDefault().post(deviceScannState);
                                }
                            } catch (JsonSyntaxException e) {

                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        cancelWaitDialog();
                        LogUtils.i("MigratejsonDataerrar", "" + response.code());
                        DeviceScannState deviceScannState = new DeviceScannState();
                        deviceScannState.scannState = REQUEST_EVENT_MIGRATE_FAIL;
                        // The HTTP message becomes the failure text.
                        deviceScannState.advHexData = response.message();
                        EventBus.getDefault().post(deviceScannState);
                    }
                });
                // The confirmation closes as soon as the request is sent, without waiting for the
                // reply.
                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        // Cancel only closes the dialog; no request is sent.
        selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        selfNoTitleDoubleButtonDialog.show();
    }
}
