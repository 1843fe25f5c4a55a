/*
 * Lets the user choose an annual or monthly plan for the device named by the "imei" extra, then
 * starts one of three paths. It opens a checkout session when no default card is known, creates a
 * subscription when the device has none or its current one is not "active", and otherwise
 * schedules a new one. The outcome is not read from the create call; the screen polls device info
 * by IMEI after a first delay and again at 60 seconds. Every step posts a DeviceScannState event
 * over EventBus, and onRefreshStripe handles it on the main thread. Events reach this activity
 * only between onResume and onPause; mainDevice, defaultCardID and mHandler are shared by the
 * callbacks.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.activity.NetSelectProductActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.model.StripeComBean;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripePlanSuccessActivity;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.ShippingInformation;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Activity for selecting a subscription plan
 */
public class DeviceStripeChoosePlanActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = DeviceStripeChoosePlanActivity.class.getSimpleName();
    /**
     * Codes carried in DeviceScannState.scannState: callbacks and delayed tasks here post them and
     * onRefreshStripe maps each to a reaction, so the values must stay distinct from one another.
     */
    private static final int REQUEST_EVENT_CREATE_STRIPE = 150;
    private static final int REQUEST_EVENT_CREATE_STRIPE_FAIL = 151;
    private static final int REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED = 152;
    private static final int REQUEST_EVENT_CREATE_STRIPE_CHECK_OUT = 153;
    private static final int REQUEST_EVENT_CREATE_STRIPE_SUCCESS = 154;
    private static final int REQUEST_EVENT_SCHEDULE_STRIPE = 155;
    private static final int REQUEST_EVENT_SCHEDULE_STRIPE_CHECK_OUT = 156;
    private static final int REQUEST_EVENT_SCHEDULE_STRIPE_SUCCESS = 157;
    private static final int REQUEST_EVENT_SCHEDULE_STRIPE_FAIL = 158;
    /**
     * The event with this code carries the checkout-session URL in its name field rather than a
     * device.
     */
    private static final int REQUEST_EVENT_STRIPE_ADD_CARD = 159;
    private Context mContext;
    private Handler mHandler;
    /**
     * Kept as fields, not anonymous, so removeCallbacks can withdraw the pending 60-second final
     * check once a result or error arrives.
     */
    private CreateCheckoutRunnable checkoutRunnable;
    private ScheduleCheckoutRunnable scheduleCheckoutRunnable;
    private int SelectMode;
    private RelativeLayout rlMonthlyLayout;
    private RelativeLayout rlAnnualLayout;
    private String imei;
    private String mac;
    /**
     * Taken first from the intent, then overwritten by getStripePayment on every resume; while it
     * is null, a plan tap opens a checkout session instead of charging.
     */
    private String defaultCardID;
    private boolean deviceBind;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    /**
     * Loaded from the local DAO in initData and replaced by every server response below; onClick
     * reads its nbCurrentSubscription to choose between creating and scheduling.
     */
    private DeviceModel mainDevice;
    private TextView txtMigrateOtherDevice;
    /**
     * Other devices that still hold a usable current subscription; a non-empty list is what
     * reveals the migrate link.
     */
    private List<DeviceModel> moveOutNBList;
    private DeviceModelDao deviceModelDao;
    /**
     * Set in onCreate and cleared in onDestroy, so other screens can reach and finish the live
     * instance.
     */
    public static DeviceStripeChoosePlanActivity _instance = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_stripe_choose_plan);
        mContext = this;
        View root = findViewById(R.id.root);
        applyInsets(root);
        // initView must run before initData, because initData changes the visibility of
        // txtMigrateOtherDevice, which is only looked up in initView.
        initView();
        initData();
        _instance = this;
    }


    /**
     * Reacts to each code. The create and schedule codes start a non-final poll, and the two
     * CHECK_OUT codes start the final poll, where a still-missing subscription counts as failure.
     * The FAIL and HAD_CANCELED codes show a dialog. The SUCCESS codes open the success screen,
     * and ADD_CARD opens the checkout page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 0)
    public void onRefreshStripe(DeviceScannState event) {
        if (event.scannState == REQUEST_EVENT_CREATE_STRIPE) {
            checkOutCreateStripeDeviceModel(false);
        } else if (event.scannState == REQUEST_EVENT_CREATE_STRIPE_CHECK_OUT) {
            checkOutCreateStripeDeviceModel(true);
        } else if (event.scannState == REQUEST_EVENT_CREATE_STRIPE_FAIL) {
            showBoundFailMsg("Create subscription is fail.");
        } else if (event.scannState == REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED) {
            // HAD_CANCELED means the create call answered with result false; the final check is
            // withdrawn and the server's error text, carried in advHexData, is shown.
            mHandler.removeCallbacks(checkoutRunnable);
            showBoundFailMsg(event.advHexData);
        } else if (event.scannState == REQUEST_EVENT_SCHEDULE_STRIPE) {
            checkOutCreateScheduleStripeDeviceModel(false);
        } else if (event.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_CHECK_OUT) {
            checkOutCreateScheduleStripeDeviceModel(true);
        } else if (event.scannState == REQUEST_EVENT_CREATE_STRIPE_SUCCESS) {
            // Both final checks are withdrawn before leaving so no later poll reposts an event
            // after this screen finishes.
            cancelWaitDialog();
            mHandler.removeCallbacks(checkoutRunnable);
            mHandler.removeCallbacks(scheduleCheckoutRunnable);
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod B other activity");
            // mainDevice here is the poll response that was just found to have a non-null
            // nbCurrentSubscription, so these dereferences hold on this path.
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod B other activity: " + mainDevice.nbCurrentSubscription.toString());
            Intent intent = new Intent();
            intent.putExtra("mac", mac);
            intent.putExtra("imei", imei);
            intent.putExtra("defaultCardID", defaultCardID);
            intent.putExtra("newPlanCd", mainDevice.nbCurrentSubscription.planCd);
            // For a newly created plan the end date of the current subscription is passed; the
            // schedule branch below passes the next subscription's start date instead.
            intent.putExtra("endTimeStamp", mainDevice.nbCurrentSubscription.endDate);
            intent.putExtra("deviceBind", deviceBind);
            // Only the create path sets display_rebate; the schedule path leaves it out.
            intent.putExtra("display_rebate", true);
            intent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(intent);
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod C other startActivity");
            finish();
        } else if (event.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_SUCCESS) {
            cancelWaitDialog();
            mHandler.removeCallbacks(checkoutRunnable);
            mHandler.removeCallbacks(scheduleCheckoutRunnable);
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod A other activity");
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod A other activity: " + mainDevice.nbNextSubscription.toString());
            Intent intent = new Intent();
            intent.putExtra("mac", mac);
            intent.putExtra("imei", imei);
            intent.putExtra("defaultCardID", defaultCardID);
            intent.putExtra("newPlanCd", mainDevice.nbNextSubscription.planCd);
            intent.putExtra("endTimeStamp", mainDevice.nbNextSubscription.startDate);
            intent.putExtra("deviceBind", deviceBind);
            intent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(intent);
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod D other startActivity");
            finish();
        } else if (event.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_FAIL) {
            showBoundFailMsg("Create schedule is fail.");
        } else if (event.scannState == REQUEST_EVENT_STRIPE_ADD_CARD) {
            // The dialog is closed before opening the checkout page; the screen stays open so that
            // onResume can refresh the default card on return.
            cancelWaitDialog();
            Intent intent = new Intent();
            intent.putExtra("mac", mac);
            intent.putExtra("imei", imei);
            intent.putExtra("url", event.name);
           intent.setClass(mContext, DeviceStripeGitLabActivity.class);
            startActivity(intent);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Registration lives in onPause/onResume, so events posted while another screen is in
        // front, such as a delayed check firing, are not delivered to this activity.
        EventBus.getDefault().unregister(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Fetched again on every resume, so a card added in the checkout page becomes
        // defaultCardID when the user comes back.
        getStripePayment();
        finishOtherActivity();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
    }

    /**
     * Initialize layout data
     */
    private void initData() {
        // Bound to the main looper, so the delayed checks below run on the UI thread.
        mHandler = new Handler(this.getMainLooper());
        checkoutRunnable = new CreateCheckoutRunnable();
        scheduleCheckoutRunnable = new ScheduleCheckoutRunnable();
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        defaultCardID = getIntent().getStringExtra("defaultCardID");
        deviceBind = getIntent().getBooleanExtra("deviceBind", false);
        deviceModelDao = new DeviceModelDao(this);
        // The code that follows reads mainDevice at once, so a row for this IMEI must already
        // exist in the local database.
        mainDevice = deviceModelDao.queryByImei(imei);
        moveOutNBList = getMoveOutDeviceList(imei);
        // The migrate link is shown only when this device has no current subscription and at least
        // one other device qualifies; otherwise it is hidden or keeps its layout default.
        if (mainDevice.nbCurrentSubscription == null) {
            if (moveOutNBList.size() > 0)
                txtMigrateOtherDevice.setVisibility(View.VISIBLE);
        } else {
            txtMigrateOtherDevice.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize layout controls
     */
    private void initView() {
        rlAnnualLayout = findViewById(R.id.stripe_choose_annual_layout);
        rlMonthlyLayout = findViewById(R.id.stripe_choose_monthly_layout);
        TextView txtAnnualPlan = findViewById(R.id.stripe_choose_4);
        TextView txtMonthlyPlan = findViewById(R.id.stripe_choose_8);
        TextView txtNine = findViewById(R.id.stripe_choose_9);
        txtMigrateOtherDevice = findViewById(R.id.stripe_choose_10);
        ImageView imgBackgroud = findViewById(R.id.nb_choose_backprox_button_bg);
        ImageButton imgvBack = findViewById(R.id.nb_choose_plan_backprox_button);
        imgBackgroud.setOnClickListener(this);
        imgvBack.setOnClickListener(this);
        // The two layouts only change the highlight; the plan texts wired next are what start
        // payment.
        rlAnnualLayout.setOnClickListener(this);
        rlMonthlyLayout.setOnClickListener(this);
        txtAnnualPlan.setOnClickListener(this);
        txtMonthlyPlan.setOnClickListener(this);
        txtMigrateOtherDevice.setOnClickListener(this);
    }

    /**
     * Click Action
     *
     * @param view The controls of the onclick event
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nb_choose_backprox_button_bg:
            case R.id.nb_choose_plan_backprox_button:
                // Leaving here also finishes the scan screen if it is still open, so back does not
                // return to it.
                if (NBReadyScanActivity._instance != null)
                    NBReadyScanActivity._instance.finish();
                finish();
                break;
            case R.id.stripe_choose_annual_layout:
                // Only swaps the selected and unselected backgrounds; no plan is recorded by this
                // tap.
                rlAnnualLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_selected));
                rlMonthlyLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_about));
                break;
            case R.id.stripe_choose_monthly_layout:
                rlMonthlyLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_selected));
                rlAnnualLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_about));
                break;
            case R.id.stripe_choose_10:
                //move plan to other device.
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei", imei);
                intent.putExtra("defaultCardID", defaultCardID);
                intent.putExtra("deviceBind", deviceBind);
                intent.setClass(mContext, DeviceStripeMigratePlanActivity.class);
                startActivity(intent);
                break;
            case R.id.stripe_choose_4:
            {
                // A status of "ACTIVE" or "active" takes the schedule path; any other status, or
                // no current subscription, creates a new one; without a card the checkout session
                // is opened for the same plan name.
                if (defaultCardID != null) {
                    if (mainDevice.nbCurrentSubscription == null) {
                        createSubscriptionAPI("Annual Plan");
                    } else {
                        if (!"active".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status)) {
                            createSubscriptionAPI("Annual Plan");
                        } else {
                            createScheduleAPI("Annual Plan");
                        }
                    }
                } else {
                    addPaymentCard("Annual Plan");
                }
            }
            break;
            case R.id.stripe_choose_8:
            {
                if (defaultCardID != null) {
                    if (mainDevice.nbCurrentSubscription == null) {
                        createSubscriptionAPI("Monthly Plan");
                    } else {
                        if (!"active".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status)) {
                            createSubscriptionAPI("Monthly Plan");
                        } else {
                            createScheduleAPI("Monthly Plan");
                        }
                    }
                } else {
                    addPaymentCard("Monthly Plan");
                }
            }
            break;
            default:
                break;
        }
    }
    /**
     * Keeps devices whose owner is null, whose IMEI differs from currentImei and which have a
     * current subscription. A canceled one counts only while now lies strictly between its start
     * and end: start 1000, end 5000 and now 3000 is kept, while now 6000 is dropped. A null
     * isCanceled is treated as not canceled.
     */
    private List<DeviceModel> getMoveOutDeviceList(String currentImei) {
        List<DeviceModel> dbList = deviceModelDao.queryForAll();
        List<DeviceModel> list = new ArrayList<>();
        for (DeviceModel deviceModel : dbList) {
            if (deviceModel.owner == null) {
                // currentImei must be non-null, because equals is called on it.
                if (!currentImei.equals(deviceModel.imei)) {
                    if (deviceModel.nbCurrentSubscription != null) {
                        //condition ActualMoveOut
                        long now = TimeUtil.getCurUtcMillis();
                        long start = DateUtil.UTC2DataMS(deviceModel.nbCurrentSubscription.startDate);
                        long end = DateUtil.UTC2DataMS(deviceModel.nbCurrentSubscription.endDate);
                        if (deviceModel.nbCurrentSubscription.isCanceled != null && deviceModel.nbCurrentSubscription.isCanceled){
                            if (start < now && now < end){
                                list.add(deviceModel);
                            }
                        }else{
                            list.add(deviceModel);
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    private ShippingInformation getDefaultShippingInfo() {
        ShippingInformation defaultInfo = new ShippingInformation();
        return defaultInfo;
    }
    private void checkOutCreateScheduleStripeDeviceModel(boolean isPast) {
        // The IMEI and the time-zone offset in seconds go both in the query string and in the JSON
        // body; if building the JSON throws, the body stays "".
        String url = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();
        SharedDeviceBean device = new SharedDeviceBean();
        device.imei = imei;
        device.timeZone = com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();
        String body = "";
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("imei", imei);
            jSONObject.put("timeZone", com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset());
            body = jSONObject.toString();
        } catch (JSONException e) {
        }
        // A 200 response replaces mainDevice and caches it. A present nbNextSubscription means
        // success. An absent one is silent on the 20-second check, leaving the 60-second check to
        // decide, but is failure on the final one. Any other response code, or any error, reports
        // failure even on the first check.
        Api.getDeviceInfoByImeiAPI(mContext, url, body, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        String rsp = response.body();
                        JSONObject jsonObj = new JSONObject(rsp);
                        Gson gson = new Gson();
                        DeviceModel result = gson.fromJson(jsonObj.toString(), DeviceModel.class);
                        mainDevice = result;
                        // The refreshed device is written back to the local database so other
                        // screens see the new subscription.
                        deviceModelDao.add(mainDevice);
                        LogUtils.i("setupPaymentSession", "updateStripeCustomerDefaultPaymentmethod success 2:  " + jsonObj.toString());
                        if (mainDevice.nbNextSubscription == null) {
                            //retry is failed.
                            if (isPast) {
                                DeviceScannState event = new DeviceScannState();
                                event.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                                EventBus.getDefault().post(event);
                            }
                        } else {
                            DeviceScannState event = new DeviceScannState();
                            event.imei = imei;
                            event.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_SUCCESS;
                            EventBus.getDefault().post(event);
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    DeviceScannState event = new DeviceScannState();
                    event.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                DeviceScannState event = new DeviceScannState();
                event.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Retrieve device information interface
     *
     * @param isPast false first time, true last time
     */
    private void checkOutCreateStripeDeviceModel(boolean isPast) {
        String url = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();
        String body = "";
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("imei", imei);
            jSONObject.put("timeZone", com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset());
            body = jSONObject.toString();
        } catch (JSONException e) {
        }
        // Same polling as the schedule check but judged on nbCurrentSubscription. Unlike the
        // schedule check, a network error here reports failure only when isPast is true, leaving
        // the first check silent.
        Api.getDeviceInfoByImeiAPI(mContext, url, body, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        String rsp = response.body();
                        JSONObject jsonObj = new JSONObject(rsp);
                        Gson gson = new Gson();
                        DeviceModel result = gson.fromJson(jsonObj.toString(), DeviceModel.class);
                        mainDevice = result;
                        deviceModelDao.add(mainDevice);
                        LogUtils.i("setupPaymentSession", "updateStripeCustomerDefaultPaymentmethod success 2:  " + jsonObj.toString());
                        if (mainDevice.nbCurrentSubscription == null) {
                            //retry is failed.
                            if (isPast) {
                                DeviceScannState event = new DeviceScannState();
                                event.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                                EventBus.getDefault().post(event);
                            }
                        } else {
                            DeviceScannState event = new DeviceScannState();
                            event.imei = imei;
                            event.scannState = REQUEST_EVENT_CREATE_STRIPE_SUCCESS;
                            EventBus.getDefault().post(event);
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    DeviceScannState event = new DeviceScannState();
                    event.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                if (isPast) {
                    DeviceScannState event = new DeviceScannState();
                    event.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    /**
     * Retrieve the customer's Stripe payment methods
     * and pick the default card
     */
    private void getStripePayment() {
        LogUtils.i(TAG, " getStripePayment: getStripePayment: " + imei);
        // Scans the customer's saved payment methods. An entry whose JSON text contains
        // "is_default" anywhere becomes the default card. When the list holds exactly one entry,
        // that entry is taken regardless. With several marked entries the last one wins. With
        // several and none marked, defaultCardID keeps its earlier value.
        Api.getStripePaymentMethodsByCustomer(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, " getStripePayment: onResponse: " + imei);
                if (response.isSuccessful()) {
                    try {
                        String rspString = response.body();
                        JSONObject rootObj = new JSONObject(rspString);
                        JSONArray jsonArray = rootObj.getJSONArray("payments");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject subJson = jsonArray.getJSONObject(i);
                            PaymentMethod mPaymentMethod = PaymentMethod.fromJson(subJson);
                            if (subJson.toString().contains("is_default")) {
                                defaultCardID = mPaymentMethod.id;
                            }
                            if (jsonArray.length() == 1) {
                                defaultCardID = mPaymentMethod.id;
                            }
                        }
                        LogUtils.i(TAG, " getStripePayment: onResponse: defaultCardID " + defaultCardID);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtils.i(TAG, " getStripePayment: onFailure: " + imei);
            }
        });
    }

    /**
     * Add a credit card interface
     */
    private void addPaymentCard(String subscriptionType) {
        // Requests a checkout session for this IMEI and plan name, and builds the page URL as
        // Api.CUBE_STRIPE_URL followed by the session id. It is posted as ADD_CARD for
        // onRefreshStripe to open. No wait dialog is shown, and a failed or unparsable response
        // does nothing.
        Api.createStripeCheckoutSession(mContext, imei, subscriptionType, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        String rsp = response.body();
                        Gson gson = new Gson();
                        StripeComBean bean = gson.fromJson(rsp, StripeComBean.class);
                        if (response.isSuccessful()) {
                            String url = Api.CUBE_STRIPE_URL + bean.sessionId;
                            DeviceScannState event = new DeviceScannState();
                            event.name = url;
                            event.scannState = REQUEST_EVENT_STRIPE_ADD_CARD;
                            EventBus.getDefault().post(event);
                        }
                    } catch (JsonSyntaxException e) {
                    }
                }
            }
        });
    }

    /**
     * Create subscription
     *
     * @param planCode Monthly Plan or Annual Plan
     */
    private void createSubscriptionAPI(String planCode) {
        LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod createSubscriptionAPI： " + planCode);
        // A result of true stores the returned device, while the delayed polls still decide
        // success. False posts HAD_CANCELED with the server's error text. An unsuccessful response
        // or bad JSON leaves the outcome to the 60-second final check.
        Api.createSubscription(mContext, imei, planCode, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        String rsp = response.body();
                        Gson gson = new Gson();
                        DeviceModel bean = gson.fromJson(rsp, DeviceModel.class);
                        if (bean.result) {
                            mainDevice = bean;
                            deviceModelDao.add(mainDevice);
                        } else {
                            DeviceScannState event = new DeviceScannState();
                            event.scannState = REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED;
                            event.advHexData = bean.error;
                            EventBus.getDefault().post(event);
                        }
                    } catch (JsonSyntaxException e) {
                    }
                }
            }
        });
        // The dialog and timers start as soon as the request is sent, not when it answers, so the
        // 10-second first check counts from the tap.
        WaitCreateDialog();
    }

    /**
     * Create subscription by scheduling
     *
     * @param planCode Monthly Plan or Annual Plan
     */
    private void createScheduleAPI(String planCode) {
        LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod createScheduleAPI： " + planCode);
        // The success body is ignored; a schedule is confirmed only by the polls started in
        // WaitScheduleDialog, while a transport error fails at once.
        Api.createStripeScheduleSubscription(mContext, imei, planCode, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                DeviceScannState event = new DeviceScannState();
                event.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                EventBus.getDefault().post(event);
            }
        });
        WaitScheduleDialog();
    }

    /**
     * Pop up error message
     *
     * @param showMessage :Error message
     */
    private void showBoundFailMsg(String showMessage) {
        // Any wait dialog is closed first, so the error dialog is not left under a spinner.
        cancelWaitDialog();
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(showMessage);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }

    /**
     * Close NetSelectProductActivity if it is still open
     */
    private final void finishOtherActivity() {
        // Called on each resume so that the product-selection screen cannot be returned to once
        // this one is showing.
        if (NetSelectProductActivity._instance != null)
            NetSelectProductActivity._instance.finish();
    }

    /**
     * Disable the back key inside this activity
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is not passed to super, so the default back handling does not run and the screen
        // can only be left through its own back buttons.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Display loading icon
     * The first check runs after 10 seconds,
     * the final check after 60 seconds
     */
    protected void WaitCreateDialog() {
        // Timeline after a create request: at 10 seconds a non-final poll runs, and at 60 seconds
        // the final poll via checkoutRunnable. If the 10-second poll finds the subscription, the
        // success branch removes the 60-second task.
        showWaitDialog();
        mHandler.postDelayed(checkoutRunnable, 60000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScannState event = new DeviceScannState();
                event.scannState = REQUEST_EVENT_CREATE_STRIPE;
                EventBus.getDefault().post(event);
            }
        }, 10000);
    }

    /**
     * Display loading icon
     * The first check runs after 20 seconds,
     * the final check after 60 seconds
     */
    protected void WaitScheduleDialog() {
        showWaitDialog();
        // The final schedule check also runs at 60 seconds and is removed by either success
        // branch.
        mHandler.postDelayed(scheduleCheckoutRunnable, 60000);
        //first check time is 20 seconds.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScannState event = new DeviceScannState();
                event.scannState = REQUEST_EVENT_SCHEDULE_STRIPE;
                EventBus.getDefault().post(event);
            }
        }, 20000);
    }

    /**
     * Create subscription waiting to execute threading
     */
    class CreateCheckoutRunnable implements Runnable {
        /**
         * Posts the final create check; onRefreshStripe turns it into a poll that reports failure
         * if the subscription is still missing.
         */
        @Override
        public void run() {
            DeviceScannState event = new DeviceScannState();
            event.imei = imei;
            event.scannState = REQUEST_EVENT_CREATE_STRIPE_CHECK_OUT;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Create schedule waiting to execute threading
     */
    class ScheduleCheckoutRunnable implements Runnable {
        @Override
        public void run() {
            // Posts the final schedule check, which makes a still-missing next subscription count
            // as failure.
            DeviceScannState event = new DeviceScannState();
            event.imei = imei;
            event.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_CHECK_OUT;
            EventBus.getDefault().post(event);
        }

    }

    /**
     * Determine whether to create a plan
     *
     * @return always true
     */
    private boolean isCreatedPlan() {
        return true;
    }
}
