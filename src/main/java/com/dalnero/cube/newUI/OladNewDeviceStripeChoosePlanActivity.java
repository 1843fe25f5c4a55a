/*
 * Lets the user pick a monthly or annual plan for the device named by the imei extra, then sends
 * them one of three ways. With no known card it opens a hosted checkout page. With no current
 * subscription, or one whose status is not active, it opens the payment screen. With an active
 * subscription it asks the server to schedule the new plan. Network results come back as
 * DeviceScannState events on the default EventBus, and onRefreshStripe handles them on the main
 * thread, but only between onResume and onPause. After a schedule request, handler timers make an
 * early quiet check and a 60-second final check of device info, and mainDevice, defaultCardID and
 * both timers are shared across these steps.
 */
package com.dalnero.cube.newUI;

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
import com.dalnero.nbiot.ui.device.DevicePaymentActivity;
import com.dalnero.nbiot.ui.device.DeviceStripeGitLabActivity;
import com.dalnero.nbiot.ui.device.DeviceStripeMigratePlanActivity;
import com.dalnero.nbiot.ui.device.NBReadyScanActivity;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripePlanSuccessActivity;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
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
 * paly in NB net
 */
public class OladNewDeviceStripeChoosePlanActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Log tag. It differs from the class name, so log filters must use this string.
     */
    private static final String TAG = "DeviceStripeChoosePlanActivity" ;

    private Context                   mContext;
    /**
     * Key for the local database lookup, for the server device-info URL and body, and for every
     * extra passed to the next screens.
     */
    private String                    imei;
    private String                    mac;

    /**
     * Stripe payment method id, where null means no card is known and a purchase goes through
     * addPaymentCard. It starts from the intent extra, then is overwritten by getStripePayment on
     * each resume and by the PaymentSession listener.
     */
    private String                    defaultCardID;
    private DeviceModelDao            deviceModelDao;
    /**
     * Local copy of the device, replaced by every successful device-info check or subscription
     * response. Its subscription fields decide the purchase path and fill the success screen
     * extras, and initData reads its subscription directly, so a record for imei is expected to
     * exist.
     */
    private DeviceModel               mainDevice;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

    /**
     * Set in onCreate and cleared in onDestroy so other screens can finish this one while it is
     * alive.
     */
    public static OladNewDeviceStripeChoosePlanActivity _instance;

    /**
     * Other devices whose plans qualify for migration, and only whether the list is empty is used.
     */
    private List<DeviceModel>    moveOutNBList;

    /**
     * Read from the intent and passed unchanged to the migrate and success screens.
     */
    private boolean              deviceBind;

    private PaymentSession                        paymentSession;

    /**
     * Main-looper handler for the delayed checks. The runnable fields below are kept as single
     * instances so removeCallbacks can cancel the pending 60-second final check.
     */
    private Handler                 mHandler;
    private CreateCheckoutRunnable  checkoutRunnable;

    /**
     * Codes carried in DeviceScannState.scannState: 150 to 154 drive the new-subscription wait,
     * 155 to 158 the schedule wait, and 159 opens the checkout page.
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

    /**
     * Final check for the new-subscription wait, posted 60 seconds after WaitCreateDialog. Its
     * CHECK_OUT code makes onRefreshStripe run the check with checkback true, so a still-missing
     * current subscription now shows a failure dialog instead of being ignored.
     */
    class CreateCheckoutRunnable implements Runnable {

        @Override
        public void run() {
            DeviceScannState checkbackEvent = new DeviceScannState();
            checkbackEvent.imei = imei;
            checkbackEvent.scannState = REQUEST_EVENT_CREATE_STRIPE_CHECK_OUT;

            EventBus.getDefault().post(checkbackEvent);
        }
    }

    private ScheduleCheckoutRunnable scheduleCheckoutRunnable;
    /**
     * Final check for the schedule wait, posted 60 seconds after WaitScheduleDialog. It makes the
     * device-info check report failure when nbNextSubscription is still missing.
     */
    class ScheduleCheckoutRunnable implements Runnable {

        @Override
        public void run() {
            DeviceScannState checkbackEvent = new DeviceScannState();
            checkbackEvent.imei = imei;
            checkbackEvent.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_CHECK_OUT;

            EventBus.getDefault().post(checkbackEvent);
        }
    }

    private RelativeLayout rlAnnualLayout;
    private RelativeLayout rlMonthlyLayout;
    /**
     * 1 selects annual and 0 monthly. initData starts it at 1, and the pay click treats any value
     * other than 0 as annual.
     */
    private int                                   SelectMode;
    private TextView update_card_tx;
    private TextView other_paly_tx;

    /**
     * Because of ThreadMode.MAIN, dialogs and activity starts here run on the main thread even
     * when the event was posted from a network callback or a timer. Plain posts are not sticky, so
     * events posted while the screen is paused and unregistered are not delivered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState event) {
        // The early check passes false, so a device that has no subscription yet does not raise an
        // error and the 60-second check still gets its turn.
        if (event.scannState == REQUEST_EVENT_CREATE_STRIPE ) {
            checkOutCreateStripeDeviceModel(false);
        } else if (event.scannState == REQUEST_EVENT_CREATE_STRIPE_CHECK_OUT) {
            checkOutCreateStripeDeviceModel(true);
        } else if (event.scannState == REQUEST_EVENT_CREATE_STRIPE_FAIL) {
            showBoundFailMsg("Create subscription is fail.");
        } else if (event.scannState == REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED) {
            mHandler.removeCallbacks(checkoutRunnable);
            showBoundFailMsg(event.advHexData);
        } else if (event.scannState == REQUEST_EVENT_SCHEDULE_STRIPE) {
            checkOutCreateScheduleStripeDeviceModel(false);
        } else if (event.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_CHECK_OUT) {
            checkOutCreateScheduleStripeDeviceModel(true);
        } else if (event.scannState == REQUEST_EVENT_CREATE_STRIPE_SUCCESS) {
            cancelWaitDialog();
            mHandler.removeCallbacks(checkoutRunnable);
            mHandler.removeCallbacks(scheduleCheckoutRunnable);
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod B other activity");
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod B other activity: " +mainDevice.nbCurrentSubscription.toString());
            Intent intent = new Intent();
            intent.putExtra("mac", mac);
            intent.putExtra("imei", imei);
            intent.putExtra("defaultCardID", defaultCardID);
            intent.putExtra("newPlanCd", mainDevice.nbCurrentSubscription.planCd);
            intent.putExtra("endTimeStamp", mainDevice.nbCurrentSubscription.endDate);
            intent.putExtra("deviceBind", deviceBind);

            // Only the new-subscription path sets this flag, and the schedule path below leaves it
            // unset.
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
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod A other activity: "+ mainDevice.nbNextSubscription.toString());
            Intent intent = new Intent();
            intent.putExtra("mac", mac);
            intent.putExtra("imei", imei);
            intent.putExtra("defaultCardID", defaultCardID);
            // show next time for update
            intent.putExtra("newPlanCd", mainDevice.nbNextSubscription.planCd);
            // The next subscription's start date travels under the endTimeStamp key.
            intent.putExtra("endTimeStamp", mainDevice.nbNextSubscription.startDate);
            intent.putExtra("deviceBind", deviceBind);
            intent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(intent);

            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod D other startActivity");
            finish();
        } else if (event.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_FAIL) {
            showBoundFailMsg("Create schedule is fail.");
        } else if (event.scannState == REQUEST_EVENT_STRIPE_ADD_CARD) {
            cancelWaitDialog();
            Intent intent = new Intent();
            intent.putExtra("mac", mac);
            intent.putExtra("imei", imei);
            intent.putExtra("url", event.name);
            intent.setClass(mContext, DeviceStripeGitLabActivity.class);
            startActivity(intent);
        }
    }

    private TextView txtMigrateOtherDevice;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.dalnero.cube.R.layout.activity_nb_stripe_choose_plan_new);
        mContext = this;
        applyInsets(findViewById(com.dalnero.cube.R.id.root));

        initView();
        initData();

        paymentSession = new PaymentSession(
                this,
                new PaymentSessionConfig.Builder()
                        .setShippingMethodsRequired(false)
                        .setPrepopulatedShippingInfo(getDefaultShippingInfo())
                        .build()
        );
        setupPaymentSession();
        _instance = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so events are handled only while the screen is in
        // the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume re-reads the customer's payment methods, for example after returning from
        // the checkout page, and closes the product selection screen if it is still open.
        EventBus.getDefault().register(this);
        getStripePayment();
        finishOtherActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        _instance = null;
    }

    /**
     * Reads the intent extras, creates the handler and runnables, loads the device and decides the
     * migrate options. With no current subscription and at least one qualifying device, both
     * migrate views are shown. With no subscription and an empty list, they keep the layout's
     * visibility. With a subscription, they are hidden.
     */
    private void initData(){
        SelectMode=1;
        mHandler = new Handler(getMainLooper());
        checkoutRunnable = new CreateCheckoutRunnable();
        scheduleCheckoutRunnable = new ScheduleCheckoutRunnable();
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        defaultCardID = getIntent().getStringExtra("defaultCardID");
        deviceBind = getIntent().getBooleanExtra("deviceBind", false);
        deviceModelDao = new DeviceModelDao(this);
        mainDevice = deviceModelDao.queryByImei(imei);
        moveOutNBList = getMoveOutDeviceList(imei);
        if(mainDevice.nbCurrentSubscription==null){
           if (moveOutNBList.size()>0){
               txtMigrateOtherDevice.setVisibility(View.VISIBLE);
               other_paly_tx.setVisibility(View.VISIBLE);
           }
        }else {
            txtMigrateOtherDevice.setVisibility(View.GONE);
            other_paly_tx.setVisibility(View.GONE);
        }
    }

    /**
     * The migrate text view is bound to the update_card_tx id, which onClick routes to the migrate
     * screen. Click listeners go to the two back controls, the two plan rows, the pay text and the
     * migrate text.
     */
    private void initView() {
        rlAnnualLayout = findViewById(com.dalnero.cube.R.id.stripe_choose_annual_layout);
        rlMonthlyLayout = findViewById(com.dalnero.cube.R.id.stripe_choose_monthly_layout);
        TextView paymen_tx = findViewById(com.dalnero.cube.R.id.paymen_tx);
        TextView stripe_choose_9 = findViewById(com.dalnero.cube.R.id.stripe_choose_9);
        txtMigrateOtherDevice = findViewById(com.dalnero.cube.R.id.update_card_tx);
        other_paly_tx = findViewById(R.id.other_paly_tx);

        ImageView nb_choose_backprox_button_bg = findViewById(com.dalnero.cube.R.id.nb_choose_backprox_button_bg);
        nb_choose_backprox_button_bg.setOnClickListener(this);

        ImageButton nb_choose_plan_backprox_button = findViewById(com.dalnero.cube.R.id.nb_choose_plan_backprox_button);
        nb_choose_plan_backprox_button.setOnClickListener(this);

        rlAnnualLayout.setOnClickListener(this);
        rlMonthlyLayout.setOnClickListener(this);
        paymen_tx.setOnClickListener(this);
        txtMigrateOtherDevice.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nb_choose_backprox_button_bg:
            case R.id.nb_choose_plan_backprox_button:
                // When the scan screen is still alive, it is closed too, so the back buttons leave
                // both screens.
                if (NBReadyScanActivity._instance != null)
                    NBReadyScanActivity._instance.finish();
                finish();
                break;
            case R.id.stripe_choose_annual_layout:
                // Only the selected row gets the selected background, and SelectMode records the
                // choice for the pay click.
                rlAnnualLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_selected));
                rlMonthlyLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_about));
                SelectMode=1;
                break;
            case R.id.stripe_choose_monthly_layout:
                rlMonthlyLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_selected));
                rlAnnualLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_about));
                SelectMode=0;
                break;
            case R.id.paymen_tx:
                 // Monthly only when SelectMode is exactly 0, otherwise annual.
                 if (SelectMode==0)
                     BuyMonthly();
                 else
                     BuyAnnual();
                break;
            case R.id.update_card_tx:
                // Opens the migrate screen with the same device and card extras, and this screen
                // stays open.
                Intent migrateEvent = new Intent();
                migrateEvent.putExtra("mac", mac);
                migrateEvent.putExtra("imei", imei);
                migrateEvent.putExtra("defaultCardID", defaultCardID);
                migrateEvent.putExtra("deviceBind", deviceBind);
                migrateEvent.setClass(mContext, DeviceStripeMigratePlanActivity.class);
                startActivity(migrateEvent);
                break;
            case R.id.stripe_choose_10:
                Intent migrateIntent = new Intent();
                migrateIntent.putExtra("mac", mac);
                migrateIntent.putExtra("imei", imei);
                migrateIntent.putExtra("defaultCardID", defaultCardID);
                migrateIntent.putExtra("deviceBind", deviceBind);
                migrateIntent.setClass(mContext, DeviceStripeMigratePlanActivity.class);
                startActivity(migrateIntent);
                break;
        }
    }
    /**
     * Decision table for the monthly plan. With no card, addPaymentCard opens checkout. With no
     * current subscription, the payment screen opens and this screen finishes. With an active
     * status, compared without case so "Active" also counts, the plan is scheduled behind the
     * current one. Any other status, such as "canceled", opens the payment screen.
     */
    public void BuyMonthly(){
        if (defaultCardID!=null){
            if (mainDevice.nbCurrentSubscription ==null){
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei", imei);
                intent.putExtra("defaultCardID", defaultCardID);
                intent.putExtra("type","Monthly Plan");
                intent.setClass(mContext, DevicePaymentActivity.class);
                startActivity(intent);
                finish();
            } else {
                if("active".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status)){
                    createScheduleAPI("Monthly Plan");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", imei);
                    intent.putExtra("defaultCardID", defaultCardID);
                    intent.putExtra("type","Monthly Plan");
                    intent.setClass(mContext, DevicePaymentActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }else{
            addPaymentCard( "Monthly Plan");
        }
    }

    /**
     * Same decision table as BuyMonthly with "Annual Plan", except that in the not-active branch
     * this screen stays open under the payment screen.
     */
    public void BuyAnnual(){
        if (defaultCardID!=null) {
            LogUtils.i("111111", String.valueOf(mainDevice.nbCurrentSubscription));
            if (mainDevice.nbCurrentSubscription == null) {
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei", imei);
                intent.putExtra("defaultCardID", defaultCardID);
                intent.putExtra("type","Annual Plan");
                intent.setClass(mContext, DevicePaymentActivity.class);
                startActivity(intent);
                finish();
            } else {
                if (!"active".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status)) {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", imei);
                    intent.putExtra("defaultCardID", defaultCardID);
                    intent.putExtra("type","Annual Plan");
                    intent.setClass(mContext, DevicePaymentActivity.class);
                    startActivity(intent);
                } else if ("active".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status)) {
                    createScheduleAPI("Annual Plan");
                }
            }
        }else{
            addPaymentCard( "Annual Plan");
        }
    }
    /**
     * Returns devices with a null owner, a different imei and a current subscription. A
     * subscription marked canceled qualifies only while the current UTC time lies strictly between
     * its start and end. For example, with start 1000, end 5000 and now 3000 it is kept, while now
     * 5000 or 6000 drops it. A subscription not marked canceled, or with a null flag, qualifies
     * whatever its dates. currentIMEI must not be null, since equals is called on it.
     */
    private List<DeviceModel> getMoveOutDeviceList(String currentIMEI) {

        List<DeviceModel> moveOutDevices = new ArrayList<>();
        List<DeviceModel> allMoveOutDevices = deviceModelDao.queryForAll();
        for(DeviceModel deviceModel: allMoveOutDevices) {

            if((deviceModel.owner == null) && (!currentIMEI.equals(deviceModel.imei))) {
                if(deviceModel.nbCurrentSubscription != null) {
                    long curUTC = TimeUtil.getCurUtcMillis();
                    long startUTC = DateUtil.UTC2DataMS(deviceModel.nbCurrentSubscription.startDate);
                    long endUTC = DateUtil.UTC2DataMS(deviceModel.nbCurrentSubscription.endDate);

                    if((deviceModel.nbCurrentSubscription.isCanceled != null) && deviceModel.nbCurrentSubscription.isCanceled) {
                        if((startUTC < curUTC) && (curUTC < endUTC)) {
                            moveOutDevices.add(deviceModel);
                        }
                    } else {
                        moveOutDevices.add(deviceModel);
                    }
                }
            }
        }

        return moveOutDevices;

    }

    /**
     * The listener keeps defaultCardID in step with the payment method chosen in Stripe's screens.
     * The other callbacks only log or do nothing.
     */
    private void setupPaymentSession() {
        paymentSession.init(new PaymentSession.PaymentSessionListener() {
            @Override
            public void onCommunicatingStateChanged(boolean isCommunicating) {
               LogUtils.i(TAG, "setupPaymentSession: onCommunicatingStateChanged");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }

            @Override
            public void onPaymentSessionDataChanged(PaymentSessionData data) {

                // Remember the newly selected payment method as the default card
                if(data.getPaymentMethod() != null) {
                    PaymentMethod paymentMethod = data.getPaymentMethod();
                    defaultCardID = paymentMethod.id;
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that carry data are forwarded to the PaymentSession, which is what lets
        // onPaymentSessionDataChanged see a newly chosen card.
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null) {
            paymentSession.handlePaymentData(requestCode, resultCode, data);
        }
    }

    /**
     * Empty shipping information used only to prefill the PaymentSession config.
     */
    private ShippingInformation getDefaultShippingInfo() {
        ShippingInformation shippingInformation = new ShippingInformation();
        return shippingInformation;
    }

    /**
     * Fetches device info for imei, with the current time zone offset in both the URL and the JSON
     * body, and stores it as mainDevice and in the database. If nbNextSubscription is present,
     * success is posted. If it is absent, failure is posted only when checkback is true. A network
     * error or a response other than 200 posts failure whatever checkback is. A body that fails to
     * parse posts nothing, so the wait dialog stays until the next check.
     */
    private void checkOutCreateScheduleStripeDeviceModel(final boolean checkback) {
        String url = "nb/api/device/getDeviceInfoByImei?imei=" + imei
                + "&tz=" + com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();
        SharedDeviceBean sharedDeviceBean = new SharedDeviceBean();
        sharedDeviceBean.imei = imei;
        sharedDeviceBean.timeZone = com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();
        String json = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("timeZone", com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset());
            json = jsonObject.toString();
        } catch (JSONException e) {
        }
       Api.getDeviceInfoByImeiAPI(mContext, url, json, new StringCallback() {
           @Override
           public void onError(Response<String> response) {
               super.onError(response);
               DeviceScannState event = new DeviceScannState();
               event.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
               EventBus.getDefault().post(event);
           }

           @Override
           public void onSuccess(Response<String> response) {
               String bodyStr = "";
               // Both tests must pass, so for example a 204 response takes the else branch and
               // posts failure.
               if (response.code() == 200 && response.isSuccessful()) {
                   try {
                       bodyStr = response.body();
                       JSONObject jsonObject = new JSONObject(bodyStr);

                       Gson googleJson = new Gson();
                       DeviceModel controlDeviceModel = googleJson.fromJson(jsonObject.toString(), DeviceModel.class);

                       // mainDevice is replaced before the check below, so the success handler
                       // reads nbNextSubscription from this fresh response.
                       mainDevice = controlDeviceModel;
                       deviceModelDao.add(controlDeviceModel);
                       LogUtils.i("setupPaymentSession", "updateStripeCustomerDefaultPaymentmethod success 2:  " + jsonObject.toString());

                       if (mainDevice.nbNextSubscription==null){
                           if (checkback) {
                               DeviceScannState event = new DeviceScannState();
                               event.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                               EventBus.getDefault().post(event);
                           }
                       }else {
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
       });
    }

    /**
     * The new-subscription twin of the method above, testing nbCurrentSubscription. Unlike the
     * schedule version, a network error posts failure only when checkback is true, so an error on
     * the 10-second check is not reported.
     */
    private void checkOutCreateStripeDeviceModel(final boolean checkback) {
        String url = "nb/api/device/getDeviceInfoByImei?imei=" + imei
                + "&tz=" + com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();
        String json = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("timeZone", com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset());
            json = jsonObject.toString();
        } catch (JSONException e) {
        }
        Api.getDeviceInfoByImeiAPI(mContext, url, json, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                if (checkback) {
                    DeviceScannState event = new DeviceScannState();
                    event.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                String bodyStr = "";
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        bodyStr = response.body();
                        JSONObject jsonObject = new JSONObject(bodyStr);

                        Gson googleJson = new Gson();
                        DeviceModel controlDeviceModel = googleJson.fromJson(jsonObject.toString(), DeviceModel.class);

                        mainDevice = controlDeviceModel;
                        deviceModelDao.add(controlDeviceModel);
                        LogUtils.i("setupPaymentSession", "updateStripeCustomerDefaultPaymentmethod success 2:  " + jsonObject.toString());

                        // On the early check (checkback false), a missing subscription is ignored
                        // and the 60-second timer makes the decisive check.
                        if (mainDevice.nbCurrentSubscription==null){
                            if (checkback) {
                                DeviceScannState event = new DeviceScannState();
                                event.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                                EventBus.getDefault().post(event);
                            }
                        }else {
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
        });

    }

    /**
     * Reads the customer's payment methods and picks defaultCardID. Any entry whose JSON text
     * contains "is_default" sets it, and a later match overwrites an earlier one. A list of
     * exactly one entry selects that entry and stops. For example, with two methods where only the
     * second has the key, the second id wins. An empty list, a network error or a parse error
     * leaves the previous value.
     */
    private void getStripePayment(){
        LogUtils.i(TAG," getStripePayment: getStripePayment: " + imei);
        Api.getStripePaymentMethodsByCustomer(mContext,new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtils.i(TAG," getStripePayment: onFailure: " + imei);
            }

            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG," getStripePayment: onResponse: " + imei);
                if (response.isSuccessful()) {
                    String bodyStr = "";
                    try {
                        bodyStr = response.body();
                        JSONObject jsonObject = new JSONObject(bodyStr);
                        Gson googleJson = new Gson();

                        JSONArray dataJsonArray = jsonObject.getJSONArray("payments");
                        for (int i = 0; i < dataJsonArray.length(); i++) {
                            JSONObject object = dataJsonArray.getJSONObject(i);
                            PaymentMethod paymentMethod = PaymentMethod.fromJson(object);
                            LogUtils.i(TAG," PaymentMethod: " + object.toString());
                            // The test is on the raw JSON text, so the presence of the key
                            // decides, not its value.
                            if (object.toString().contains("is_default")) {
                                defaultCardID = paymentMethod.id;
                            }
                            LogUtils.i("isdefaultcar----", paymentMethod.card.last4);
                            if (dataJsonArray.length() == 1) {
                                defaultCardID = paymentMethod.id;
                                break;
                            }

                        }

                        LogUtils.i(TAG," getStripePayment: onResponse: defaultCardID " + defaultCardID);

                    } catch (JSONException e) {

                    }
                }
            }
        });
    }

    /**
     * Asks the server for a checkout session for the plan and appends the returned sessionId to
     * Api.CUBE_STRIPE_URL. The URL goes out in an ADD_CARD event, and onRefreshStripe opens it in
     * the web screen.
     */
    private void addPaymentCard(final String plan) {
            Api.createStripeCheckoutSession(mContext, imei, plan, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response.isSuccessful()) {
                        String bodyStr = "";
                        try {
                            bodyStr = response.body();
                            Gson googleJson = new Gson();
                            StripeComBean stripeComBean = googleJson.fromJson(bodyStr, StripeComBean.class);
                            if (response.isSuccessful()) {
                                String checkoutUrl = Api.CUBE_STRIPE_URL + stripeComBean.sessionId;
                                DeviceScannState event = new DeviceScannState();
                                event.name = checkoutUrl;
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
     * Starts the wait right after sending the request, without waiting for the response. If result
     * is true, the returned model becomes mainDevice and is stored. If it is false, the server's
     * error text goes out as HAD_CANCELED, which cancels the final check and shows the text.
     * Success itself is detected only by the timed device-info checks.
     */
    private void createSubscriptionAPI(final String plan) {
        LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod createSubscriptionAPI： " + plan);
        Api.createSubscription(mContext, imei, plan, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                    if (response.isSuccessful()) {
                        try {
                            String bodyStr = response.body();
                            Gson gson = new Gson();
                            DeviceModel deviceModel = gson.fromJson(bodyStr, DeviceModel.class);
                            if(deviceModel.result) {
                                mainDevice = deviceModel;
                                deviceModelDao.add(mainDevice);
                            } else {
                                DeviceScannState event = new DeviceScannState();
                                event.scannState = REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED;
                                event.advHexData = deviceModel.error;
                                EventBus.getDefault().post(event);
                            }

                        } catch (JsonSyntaxException e) {
                        }
                    }
            }
        });
        WaitCreateDialog();
    }

    /**
     * The success body is ignored, and whether the schedule was made is learned only from the
     * device-info checks at 20 and 60 seconds. A network error posts SCHEDULE_STRIPE_FAIL, which
     * shows the failure dialog at once.
     */
    private void createScheduleAPI(final String plan) {
        LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod createScheduleAPI： " + plan);
        Api.createStripeScheduleSubscription(mContext, imei, plan, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                DeviceScannState event = new DeviceScannState();
                event.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                EventBus.getDefault().post(event);
            }

            @Override
            public void onSuccess(Response<String> response) {
            }
        });
        WaitScheduleDialog();
    }

    /**
     * The wait dialog is closed first so the message is not hidden behind it. The field holds the
     * newest dialog, which the OK listener dismisses.
     */
    private void showBoundFailMsg(String message) {
        cancelWaitDialog();
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);

        selfNoTitleSingleButtonDialog.setMessage(message);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(com.dalnero.cube.R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }

    /**
     * Called on every resume, so the product selection screen is closed whenever this screen
     * returns to the foreground.
     */
    private final void finishOtherActivity() {
        if(NetSelectProductActivity._instance != null)
            NetSelectProductActivity._instance.finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, false is returned without calling super, which skips the default back
        // handling. The on-screen back buttons are then the way out.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Shows the wait dialog, makes a quiet check at 10 seconds and a final check at 60 seconds.
     * For example, if the subscription appears on the server at 25 seconds, the 10-second check
     * ignores its absence and the 60-second check finds it and opens the success screen. The
     * 10-second runnable is anonymous, so the success handling can remove only the 60-second one.
     */
    protected void WaitCreateDialog() {
        showWaitDialog();

        mHandler.postDelayed(checkoutRunnable, 60 * 1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScannState createEvent = new DeviceScannState();
                createEvent.scannState = REQUEST_EVENT_CREATE_STRIPE;
                EventBus.getDefault().post(createEvent);
            }
        }, 10 * 1000);
    }

    /**
     * The same pattern for a scheduled change, but the quiet check comes at 20 seconds. If
     * nbNextSubscription shows up by then, the success handler removes the 60-second final check.
     */
    protected void WaitScheduleDialog() {
        showWaitDialog();

        mHandler.postDelayed(scheduleCheckoutRunnable, 60 * 1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScannState createEvent = new DeviceScannState();
                createEvent.scannState = REQUEST_EVENT_SCHEDULE_STRIPE;
                EventBus.getDefault().post(createEvent);
            }
        }, 20 * 1000);
    }
    private boolean isCreatedPlan(){
        return true;
    }
}
