/*
 * Runs the plan-purchase screen for the device named by the imei extra. When the user picks a
 * monthly or annual plan, the code does one of three things: it opens a checkout page to add a
 * card, starts a new subscription, or schedules a plan behind an active one. Each request goes out
 * through Api, and its outcome is learned by polling the device info after a delay. Every step
 * reports back by posting a DeviceScannState carrying one of the event codes, which
 * onRefreshStripe handles on the main thread. The Handler, the two checkout runnables,
 * defaultCardID and mainDevice are shared between the click handlers, the network callbacks and
 * that event handler.
 */
package com.dalnero.nbiot.ui.newDevice;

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
import com.dalnero.nbiot.ui.device.DeviceStripeGitLabActivity;
import com.dalnero.nbiot.ui.device.DeviceStripeMigratePlanActivity;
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
 * Lets the user choose an annual or monthly Stripe plan for a device.
 */
public class NewDeviceStripeChoosePlanActivity extends BaseActivity implements View.OnClickListener{

    private Context                         mContext;
    private static final String             TAG = "NewStripeChoosePlanActivity";


    private RelativeLayout                  rlAnnualLayout;
    private RelativeLayout                  rlMonthlyLayout;
    private TextView                        txtMigrateOtherDevice;

    private DeviceModelDao deviceModelDao;
    /**
     * Loaded from the local DAO at start, then replaced by each device model the server returns
     * and written back to the DAO. The success branches of onRefreshStripe read its subscription
     * fields to fill the next screen.
     */
    private DeviceModel mainDevice;
    /**
     * Devices that could give up their subscription to this one, as picked by
     * getMoveOutDeviceList; only its size is used here, to decide whether the migrate link shows.
     */
    private List<DeviceModel> moveOutNBList;
    /**
     * Null means no card is known, and then both plan buttons open card checkout instead of
     * charging. It starts from the intent extra and may be overwritten by getStripePayment on
     * every resume.
     */
    private String defaultCardID;
    private String imei;
    private String mac;
    private boolean deviceBind;
    /**
     * Codes for DeviceScannState.scannState, posted and handled within this activity. The create
     * and schedule flows each have a start poll, a final check-out poll, a success code and a
     * failure code; there is also a cancel code for a refused create and a code for the add-card
     * hand-off.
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
    private static final int REQUEST_EVENT_STRIPE_ADD_CARD = 159;


    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    /**
     * Built in initData on the main looper, so the delayed polls run on the UI thread and
     * onDestroy can clear every pending one.
     */
    private Handler mHandler;
    /**
     * The two final 60 s pollers are kept as fields so they can be removed by reference once a
     * result arrives. The earlier 10 s and 20 s polls are anonymous and are only cleared by
     * onDestroy.
     */
    private CreateCheckoutRunnable checkoutRunnable;
    private ScheduleCheckoutRunnable scheduleCheckoutRunnable;


    /**
     * Set in onCreate and cleared in onDestroy, so other screens can reach this activity while it
     * exists.
     */
    public static NewDeviceStripeChoosePlanActivity _instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_stripe_choose_plan);


        mContext = NewDeviceStripeChoosePlanActivity.this;
        _instance = this;
        applyInsets(findViewById(R.id.root));
        // init view
        initView();
        // init data
        initData();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume. An event posted while this screen is not in
        // front, such as a poll finishing while the checkout page is shown, is not delivered to
        // this activity.
        EventBus.getDefault().unregister(this);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the card list each time the screen comes to the front, so a card added on the
        // checkout page is known before the next plan tap.
        EventBus.getDefault().register(this);
        getStripePayment();

        // Closes the product selection screen, if it still exists, each time this one resumes.
        finishOtherActivity();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState deviceScannState) {
        // The early poll passes false: a missing subscription at that point only means "not yet",
        // so no failure is shown. The 60 s check-out poll passes true, so a still-missing
        // subscription is reported as a failure.
        if (deviceScannState.scannState == REQUEST_EVENT_CREATE_STRIPE){
            checkOutCreateStripeDeviceModel(false);
        }
        else if (deviceScannState.scannState == REQUEST_EVENT_CREATE_STRIPE_CHECK_OUT){
            checkOutCreateStripeDeviceModel(true);
        }
        else if (deviceScannState.scannState == REQUEST_EVENT_CREATE_STRIPE_FAIL){
            showBoundFailMsg("Create subscription is fail.");
        }
        else if (deviceScannState.scannState == REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED){
            // The server answered with result false. The final create poll is dropped, and the
            // server's error text, carried in advHexData, is shown in the dialog.
            mHandler.removeCallbacks(checkoutRunnable);
            showBoundFailMsg(deviceScannState.advHexData);
        }
        else if (deviceScannState.scannState == REQUEST_EVENT_SCHEDULE_STRIPE){
            checkOutCreateScheduleStripeDeviceModel(false);
        }
        else if (deviceScannState.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_CHECK_OUT){
            checkOutCreateScheduleStripeDeviceModel(true);
        }
        else if (deviceScannState.scannState == REQUEST_EVENT_CREATE_STRIPE_SUCCESS){
            // Both pollers are removed so a poll still queued cannot post a second success and
            // open the success screen twice.
            cancelWaitDialog();
            mHandler.removeCallbacks(checkoutRunnable);
            mHandler.removeCallbacks(scheduleCheckoutRunnable);

            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod B" + " other"
                    + " activity");
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod B" + " other"
                    + " activity: " + mainDevice.nbCurrentSubscription.toString());

            Intent intent = new Intent();
            intent.putExtra("mac",mac);
            intent.putExtra("imei",imei);
            intent.putExtra("defaultCardID",defaultCardID);
            // A new subscription passes the current plan's code and end date, and it is the only
            // path that sets display_rebate.
            intent.putExtra("newPlanCd", mainDevice.nbCurrentSubscription.planCd);
            intent.putExtra("endTimeStamp", mainDevice.nbCurrentSubscription.endDate);
            intent.putExtra("deviceBind", deviceBind);
            intent.putExtra("display_rebate", true);
            intent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(intent);

            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod C" + " other"
                    + " startActivity");

            finish();
        }
        else if (deviceScannState.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_SUCCESS){

            cancelWaitDialog();
            mHandler.removeCallbacks(checkoutRunnable);
            mHandler.removeCallbacks(scheduleCheckoutRunnable);

            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod A" + " other"
                    + " activity");
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod A" + " other"
                    + " activity: " + mainDevice.nbNextSubscription.toString());



            Intent intent = new Intent();
            intent.putExtra("mac",mac);
            intent.putExtra("imei",imei);
            intent.putExtra("defaultCardID",defaultCardID);
            intent.putExtra("newPlanCd", mainDevice.nbNextSubscription.planCd);
            // A scheduled change passes the next subscription's plan code and sends its start date
            // under the endTimeStamp key.
            intent.putExtra("endTimeStamp", mainDevice.nbNextSubscription.startDate);
            intent.putExtra("deviceBind", deviceBind);
            intent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(intent);

            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod D" + " other"
                    + " startActivity");
            finish();
        }
        else if (deviceScannState.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_FAIL){
        }
        else if (deviceScannState.scannState == REQUEST_EVENT_STRIPE_ADD_CARD){
            cancelWaitDialog();
            Intent intent = new Intent();
            intent.putExtra("mac",mac);
            intent.putExtra("imei",imei);
            // addPaymentCard puts the checkout page URL in the event's name field.
            intent.putExtra("url", deviceScannState.name);
            intent.setClass(mContext, DeviceStripeGitLabActivity.class);
            startActivity(intent);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
        // Drop the pending 10/20/60 s polls so they do not outlive this activity.
        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * The Init Data
     */
    private void initData() {

        // The runnables are created once here and reused, so the same instances can be removed
        // later in onRefreshStripe.
        mHandler = new Handler(getMainLooper());
        checkoutRunnable = new CreateCheckoutRunnable();
        scheduleCheckoutRunnable = new ScheduleCheckoutRunnable();

        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        defaultCardID = getIntent().getStringExtra("defaultCardID");
        deviceBind = getIntent().getBooleanExtra("deviceBind", false);
        deviceModelDao = new DeviceModelDao(this);
        // mainDevice and moveOutNBList are read from local storage, so the screen opens without a
        // network call.
        mainDevice = deviceModelDao.queryByImei(imei);
        moveOutNBList = getMoveOutDeviceList(imei);

        // Needs initView to have run first, since it uses txtMigrateOtherDevice. The migrate link
        // is shown only when this device has no current subscription and at least one other device
        // qualifies. It is hidden when a subscription exists, and left as the layout sets it when
        // there is neither a subscription nor a candidate.
        if (mainDevice.nbCurrentSubscription == null){
            if (moveOutNBList.size()>0){
                txtMigrateOtherDevice.setVisibility(View.VISIBLE);
            }
        }
        else {
            txtMigrateOtherDevice.setVisibility(View.GONE);
        }

    }

    private boolean isCreatedPlan(){

        return true;
    }


    /**
     * The Init View
     */
    private void initView() {

        rlAnnualLayout = findViewById(R.id.stripe_choose_annual_layout);
        rlMonthlyLayout = findViewById(R.id.stripe_choose_monthly_layout);

        TextView txtStripeChooseOK = findViewById(R.id.stripe_choose_4);
        TextView txtMonthlyOK = findViewById(R.id.stripe_choose_8);

        TextView txtAnnual1 = findViewById(R.id.stripe_choose_9);
         txtMigrateOtherDevice = findViewById(R.id.stripe_choose_10);

        ImageView imgBackBg = findViewById(R.id.nb_choose_backprox_button_bg);
        ImageButton imgBack = findViewById(R.id.nb_choose_plan_backprox_button);
        // The back image and its background share one click case, so either closes the screen.
        imgBackBg.setOnClickListener(this);
        imgBack.setOnClickListener(this);

        rlAnnualLayout.setOnClickListener(this);
        rlMonthlyLayout.setOnClickListener(this);
        txtStripeChooseOK.setOnClickListener(this);
        txtMonthlyOK.setOnClickListener(this);
        txtMigrateOtherDevice.setOnClickListener(this);


    }



    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.nb_choose_plan_backprox_button:
            case R.id.nb_choose_backprox_button_bg:

                // Going back also closes the scan screen, if it still exists, so the user does not
                // land on it again.
                if (NewNBReadyScanActivity._instance != null){
                    NewNBReadyScanActivity._instance.finish();
                }

                finish();

                break;

            case R.id.stripe_choose_monthly_layout:

                // Tapping a plan card only changes which card is highlighted. The plan is decided
                // by which confirm button is pressed, not by this selection.
                rlMonthlyLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_selected));
                rlAnnualLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_about));

                break;

            case R.id.stripe_choose_annual_layout:

                rlAnnualLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_selected));
                rlMonthlyLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_about));

                break;


            // Without a card, checkout opens to add one. With a card, a missing subscription or
            // one whose status is not "active" (compared ignoring case) starts a new subscription;
            // an active one gets the new plan scheduled behind it. For example, status "canceled"
            // leads to createSubscriptionAPI, while "Active" leads to createScheduleAPI.
            case R.id.stripe_choose_8: //monthly

                if (defaultCardID != null){
                    if (mainDevice.nbCurrentSubscription == null){
                        createSubscriptionAPI("Monthly Plan");
                    }
                    else {
                        if (!"active".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status)){
                            createSubscriptionAPI("Monthly Plan");
                        }
                        else {
                            createScheduleAPI("Monthly Plan");
                        }
                    }

                }
                else {
                    addPaymentCard("Monthly Plan");
                }
                break;

            // Same decision as the monthly button, with the plan name "Annual Plan".
            case R.id.stripe_choose_4: // annual
                if (defaultCardID != null){

                    if (mainDevice.nbCurrentSubscription == null){
                        createSubscriptionAPI("Annual Plan");
                    }
                    else {
                        if (!"active".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status)){
                            createSubscriptionAPI("Annual Plan");
                        }
                        else {
                            createScheduleAPI("Annual Plan");
                        }
                    }

                }
                else {
                    addPaymentCard("Annual Plan");
                }

                break;

            case R.id.stripe_choose_10: //Migrate other device
                // Passes the same device and card extras to the migrate screen; this screen stays
                // open underneath.
                Intent intent = new Intent();
                intent.putExtra("mac",mac);
                intent.putExtra("imei",imei);
                intent.putExtra("defaultCardID",defaultCardID);
                intent.putExtra("deviceBind", deviceBind);
                intent.setClass(mContext, DeviceStripeMigratePlanActivity.class);
                startActivity(intent);
                break;

        }
    }




    /**
     * Collects the stored devices other than sharedImei whose owner is null and which have a
     * current subscription. A subscription that is not canceled, or whose isCanceled flag is null,
     * always counts. A canceled one counts only while the current time lies strictly between its
     * start and end. For example, a canceled plan that ended yesterday is left out, while one
     * ending next month is kept.
     */
    private List<DeviceModel> getMoveOutDeviceList(String sharedImei){
       List<DeviceModel> moveOutList = new ArrayList<DeviceModel>();
        List<DeviceModel> allList = deviceModelDao.queryForAll();


        for (DeviceModel deviceModel : allList) {
             if (deviceModel.owner == null && !sharedImei.equals(deviceModel.imei)
                     && deviceModel.nbCurrentSubscription !=null){

                 // All three values are epoch milliseconds, so the comparisons are direct. A time
                 // exactly equal to the start or the end does not count as inside.
                 long currentLong = TimeUtil.getCurUtcMillis();
                 long startTimeLong = DateUtil.UTC2DataMS(deviceModel.nbCurrentSubscription.startDate);
                 long endTimeLong = DateUtil.UTC2DataMS(deviceModel.nbCurrentSubscription.endDate);
                 if (deviceModel.nbCurrentSubscription.isCanceled!=null){
                     if (deviceModel.nbCurrentSubscription.isCanceled){
                         if (startTimeLong < currentLong && currentLong < endTimeLong){
                             moveOutList.add(deviceModel);
                         }
                     }
                     else {
                         moveOutList.add(deviceModel);
                     }
                 }
                 else {
                     moveOutList.add(deviceModel);
                 }


             }
        }
        return moveOutList;
    }


    /**
     * on activity result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    private ShippingInformation getDefaultShippingInfo() {
        ShippingInformation shippingInformation =
                new ShippingInformation();

        return shippingInformation;
    }

    /**
     * Final create poll, scheduled 60 s after the request. It asks for a check with failure
     * reporting, so a subscription still missing then ends in an error dialog.
     */
    class CreateCheckoutRunnable implements Runnable {

        @Override
        public void run() {

            DeviceScannState deviceScannState = new DeviceScannState();
            deviceScannState.imei = imei;
            deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE_CHECK_OUT;
            EventBus.getDefault().post(deviceScannState);

        }
    }

    /**
     * Final schedule poll, scheduled 60 s after the request, which asks for a schedule check with
     * failure reporting.
     */
    class ScheduleCheckoutRunnable implements Runnable {

        @Override
        public void run() {

            DeviceScannState deviceScannState = new DeviceScannState();
            deviceScannState.imei = imei;
            deviceScannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_CHECK_OUT;
            EventBus.getDefault().post(deviceScannState);

        }
    }


    /**
     * Fetches the device from the server and checks nbNextSubscription to learn whether the
     * scheduled plan exists. needFAil controls only whether a still-missing plan is reported as a
     * failure; a bad status or a request error is always reported.
     */
    private void checkOutCreateScheduleStripeDeviceModel(boolean needFAil) {



        // The imei and the time zone offset go both in the query string and in the JSON body.
        String url = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();
        SharedDeviceBean bean = new SharedDeviceBean();
        bean.imei =  imei;
        bean.timeZone = com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();


        String jsonData = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei",  imei);
            jsonObject.put("timeZone", com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset());
            jsonData =  jsonObject.toString();
        } catch (JSONException e) {
        }


        Api.getDeviceInfoByImeiAPI(mContext, url, jsonData, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    String info = response.body();
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(info);
                        DeviceModel resBean = new Gson().fromJson(obj.toString(), DeviceModel.class);
                        mainDevice = resBean;
                        // Each poll stores the fresh device model locally, even when the plan is
                        // not there yet.
                        deviceModelDao.add(mainDevice);

                        LogUtils.i("setupPaymentSession", "updateStripeCustomerDefaultPaymentmethod success 2: " + " "
                                + obj.toString());

                        // For a schedule, the sign of success is the presence of a next
                        // subscription, not a change to the current one.
                        if (mainDevice.nbNextSubscription == null){
                            if (needFAil){
                                DeviceScannState deviceScannState = new DeviceScannState();
                                deviceScannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                                EventBus.getDefault().post(deviceScannState);
                            }
                        }
                        else {
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.imei = NewDeviceStripeChoosePlanActivity.this.imei;
                            deviceScannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_SUCCESS;
                            EventBus.getDefault().post(deviceScannState);
                        }

                    } catch (JSONException e) {
                    }
                } else {
                    DeviceScannState deviceScannState = new DeviceScannState();
                    deviceScannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                    EventBus.getDefault().post(deviceScannState);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                EventBus.getDefault().post(deviceScannState);
            }
        });

    }


    /**
     * Same polling as the schedule check, but success is a non-null nbCurrentSubscription. Here a
     * request error is reported only on the final poll, while a non-200 reply is reported on any
     * poll.
     */
    private void checkOutCreateStripeDeviceModel(boolean needFAil) {
        String url = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();


        String jsonData = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei",  imei);
            jsonObject.put("timeZone", com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset());
            jsonData =  jsonObject.toString();
        } catch (JSONException e) {
        }


        Api.getDeviceInfoByImeiAPI(mContext, url, jsonData, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    String info = response.body();
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(info);
                        DeviceModel resBean = new Gson().fromJson(obj.toString(), DeviceModel.class);
                        mainDevice = resBean;
                        deviceModelDao.add(mainDevice);

                        LogUtils.i("setupPaymentSession", "updateStripeCustomerDefaultPaymentmethod success 2: " + " "
                                + obj.toString());

                        // Before the final poll no event is posted, so the wait dialog stays up
                        // until a later poll.
                        if (mainDevice.nbCurrentSubscription == null){
                            if (needFAil){
                                DeviceScannState deviceScannState = new DeviceScannState();
                                deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                                EventBus.getDefault().post(deviceScannState);
                            }
                        }
                        else {
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.imei = imei;
                            deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE_SUCCESS;
                            EventBus.getDefault().post(deviceScannState);
                        }

                    } catch (JSONException e) {
                    }
                } else {
                    DeviceScannState deviceScannState = new DeviceScannState();
                    deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                    EventBus.getDefault().post(deviceScannState);
                }


            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);

                // An error on the early 10 s poll stays silent and the 60 s poll still runs.
                if (needFAil){
                    DeviceScannState deviceScannState = new DeviceScannState();
                    deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                    EventBus.getDefault().post(deviceScannState);
                }
            }
        });

    }




    /**
     * Reads the customer's saved payment methods and picks defaultCardID from them. When the list
     * is empty or the reply cannot be parsed, the value from the intent or an earlier call is
     * kept.
     */
    private void getStripePayment(){

        LogUtils.i(TAG, " getStripePayment: getStripePayment: " + imei);
        Api.getStripePaymentMethodsByCustomer(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

                LogUtils.i(TAG, " getStripePayment: onResponse: " + imei);
                if (response.isSuccessful()) {
                    String pyamentStr = null;
                    try {
                        pyamentStr = response.body();
                        JSONObject object = new JSONObject(pyamentStr);
                        LogUtils.i("getStripePayment", pyamentStr);

                        JSONArray jsonArray = object.getJSONArray("payments");
                        for (int i=0;i<jsonArray.length();i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            PaymentMethod pm = PaymentMethod.fromJson(jsonObject);

                            String json = jsonObject.toString();
                            // This is a plain text match on the method's JSON, so any method
                            // containing that key qualifies. When several match, the last one in
                            // the array wins.
                            if (json.contains("is_default")){
                                defaultCardID = pm.id;
                            }

                            // A single saved method becomes the default even without the flag.
                            if (jsonArray.length() == 1){
                                defaultCardID = pm.id;
                            }

                        }

                        LogUtils.i(TAG, " getStripePayment: onResponse: " + "defaultCardID " + defaultCardID);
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
     * Starts a Stripe checkout session so the user can add a card for the chosen plan.
     */
    private void addPaymentCard(String plan) {

        // The checkout URL is Api.CUBE_STRIPE_URL followed by the session id from the reply. It is
        // handed to onRefreshStripe through the event bus, which opens the page from the main
        // thread.
        Api.createStripeCheckoutSession(mContext, imei, plan, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {

                    String str = null;
                    try {
                        str = response.body();

                        StripeComBean resBean = new Gson().fromJson(str, StripeComBean.class);

                        if (response.isSuccessful()) {

                            String url = Api.CUBE_STRIPE_URL + resBean.sessionId;

                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.name = url;
                            deviceScannState.scannState = REQUEST_EVENT_STRIPE_ADD_CARD;
                            EventBus.getDefault().post(deviceScannState);

                        }
                    } catch (JsonSyntaxException e) {

                    }
                }
            }

        });

    }



    /**
     * Sends the create request and, without waiting for its reply, starts the wait dialog and the
     * 10 s and 60 s polls. A reply with result true only stores the model; success is still
     * detected by the polls. A reply with result false posts the cancel event carrying the
     * server's error text.
     */
    private void createSubscriptionAPI(String plan){


        LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod createSubscriptionAPI： " + plan);
        Api.createSubscription(mContext, imei, plan, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    String str = null;
                    try {
                        str = response.body();

                        DeviceModel resBean = new Gson().fromJson(str, DeviceModel.class);
                        if (resBean.result) {
                            mainDevice = resBean;
                            deviceModelDao.add(mainDevice);
                        }
                        else {
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED;
                            deviceScannState.advHexData = resBean.error;
                            EventBus.getDefault().post(deviceScannState);
                        }
                    } catch (JsonSyntaxException e) {
                    }
                }
            }
        });
        // Called right after the request is queued, so the polling clock starts at the moment of
        // the tap.
        WaitCreateDialog();
    }

    /**
     * The reply body on success is not read; the scheduled plan is confirmed only by the 20 s and
     * 60 s polls. A request error posts the schedule failure code.
     */
    private void createScheduleAPI(String plan){

        LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod createScheduleAPI： " + plan);
        Api.createStripeScheduleSubscription(mContext, imei, plan, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);

                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                EventBus.getDefault().post(deviceScannState);

            }
        });
        WaitScheduleDialog();

    }


    /**
     * Closes the wait dialog before showing the message, so the two are never on screen together.
     * The OK button only dismisses the message and leaves this screen open for another try.
     */
    private void showBoundFailMsg(String msg){

        cancelWaitDialog();

        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(msg);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {

                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }

    private final void finishOtherActivity() {

        // Closes the product selection screen if its static instance is still set.
        if (NetSelectProductActivity._instance != null) {
            NetSelectProductActivity._instance.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key it returns false without calling the superclass, so the default back
        // handling the superclass would start is skipped and the on-screen back button is the way
        // out.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Timeline for a create: at 0 s the wait dialog shows; at 10 s a quiet poll runs; at 60 s
     * checkoutRunnable runs a poll that reports failure. If the 10 s poll already finds the
     * subscription, the success branch removes checkoutRunnable and the 60 s poll never runs.
     */
    protected void WaitCreateDialog() {

        showWaitDialog();

        mHandler.postDelayed(checkoutRunnable,60 * 1000);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE;
                EventBus.getDefault().post(deviceScannState);
            }
        },10 * 1000);
    }

    /**
     * Same pattern for a schedule, with the quiet poll at 20 s and scheduleCheckoutRunnable at 60
     * s.
     */
    protected void WaitScheduleDialog() {

        showWaitDialog();

        mHandler.postDelayed(scheduleCheckoutRunnable,60 * 1000);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE;
                EventBus.getDefault().post(deviceScannState);
            }
        },20 * 1000);

    }


}
