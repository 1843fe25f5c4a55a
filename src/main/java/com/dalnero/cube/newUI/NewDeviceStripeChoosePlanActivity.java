/*
 * Plan-selection screen for one cellular device, identified by the "imei" extra, where the user
 * picks a monthly or annual subscription and is sent on to the payment, card or success screens.
 * The device record is loaded from the local database and refreshed from the server on each
 * resume, and the customer's saved Stripe payment methods are loaded at the same time.
 * Asynchronous API callbacks and delayed Handler runnables do not act directly; they post
 * DeviceScannState events on EventBus, and onRefreshStripe turns each event code into the next
 * step. The activity only receives these events between onResume and onPause, so an event posted
 * while it is paused is not handled here. Several methods read and replace the shared mainDevice,
 * defaultCardID and payment list, so the intents they build reflect whichever server response
 * arrived last.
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
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.PaymentsBean;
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
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.ShippingInformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceStripeChoosePlanActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceStripeChoosePlanActivity";
    /**
     * Event codes matched against DeviceScannState.scannState in onRefreshStripe; the same code is
     * used where an event is posted and where it is handled, so a changed value must change in
     * both places.
     */
    private static final int REQUEST_EVENT_CREATE_STRIPE = 150;
    private static final int REQUEST_EVENT_CREATE_STRIPE_FAIL = 151;
    private static final int REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED = 152;
    private static final int REQUEST_EVENT_CREATE_STRIPE_SUCCESS = 154;
    private static final int REQUEST_EVENT_CREATE_STRIPE_CHECK_OUT = 153;
    private static final int REQUEST_EVENT_SCHEDULE_STRIPE = 155;
    private static final int REQUEST_EVENT_SCHEDULE_STRIPE_CHECK_OUT = 156;
    private static final int REQUEST_EVENT_SCHEDULE_STRIPE_SUCCESS = 157;
    private static final int REQUEST_EVENT_SCHEDULE_STRIPE_FAIL = 158;
    private static final int REQUEST_EVENT_STRIPE_ADD_CARD = 159;
    private static final int REQUEST_EVENT_CREATE_SCHEDULE_SUCCESS = 160;
    /**
     * The two plan tiles; whichever was tapped last gets the selected background, and SelectMode
     * records which one it is.
     */
    private RelativeLayout rlAnnualLayout, rlMonthlyLayout;
    private TextView txtMigrateOtherDevice, other_paly_tx;
    /**
     * Other devices that could take this plan, built once in initData; a non-empty list shows the
     * migrate link.
     */
    private List<DeviceModel> moveOutNBList;
    private String imei;
    private String mac;
    private DeviceModelDao deviceModelDao;
    private DeviceModel mainDevice;
    private Context mContext;
    private boolean deviceBind;
    /**
     * 0 means monthly and 1 means annual; initData starts it at 1, and the confirm dialog uses it
     * to choose between BuyMonthly and BuyAnnual.
     */
    private int SelectMode;
    /**
     * Bound to the main looper, so the delayed polling runnables post their events from the UI
     * thread.
     */
    private Handler mHandler;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private SelfNoTitleDoubleButtonDialog ContinuePlayNowDialog;
    /**
     * Posted 60 seconds after a request in WaitCreateDialog and WaitScheduleDialog, and removed
     * again in onRefreshStripe once a success or cancel event arrives.
     */
    private CreateCheckoutRunnable checkoutRunnable;
    private ScheduleCheckoutRunnable scheduleCheckoutRunnable;
    /**
     * Stripe payment-method id used as the default card; it starts from the intent extra and
     * getStripePayment may replace it.
     */
    private String defaultCardID;
    /**
     * Position of the default card in paymentMentodBanList; it stays 0 unless a method flagged as
     * default is found.
     */
    private int defaultCardIndex;
    /**
     * Saved cards as id plus last four digits, passed whole to DevicePaymentActivity as the
     * "cardata" extra.
     */
    List<PaymentsBean> paymentMentodBanList;
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy so other
     * screens can reach or close this one.
     */
    public static NewDeviceStripeChoosePlanActivity _instance;
    private TextView update_card_tx;

    /**
     * Views are bound before initData, because initData sets the visibility of the migrate views.
     * The payment list is created here, before onResume runs, because getStripePayment clears and
     * fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_stripe_choose_plan_new);
        mContext = this;
        initView();
        initData();
        applyInsets(findViewById(R.id.root));
        paymentMentodBanList = new ArrayList<>();
        _instance = this;

    }
    /**
     * Runs on the main thread and dispatches on the event code. Create-poll events (150, 153)
     * re-read the device from the server. A cancel (152) stops the check-out poll and shows the
     * server error. Success codes close the wait dialog, stop both polls and open the success
     * screen with plan details. A schedule failure (158) shows a dialog. An add-card event (159)
     * opens the card page with the URL carried in event.name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState event) {
        if (event.scannState == REQUEST_EVENT_CREATE_STRIPE) {
            checkOutCreateStripeDeviceModel(false);
        } else if (event.scannState == REQUEST_EVENT_CREATE_STRIPE_CHECK_OUT) {
            checkOutCreateStripeDeviceModel(true);
        } else if (event.scannState == REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED) {
            // Stops the pending 60-second check-out poll so it cannot refresh the device after the
            // failure is shown; advHexData carries the error text set in createSubscriptionAPI.
            mHandler.removeCallbacks(checkoutRunnable);
            showBoundFailMsg(event.advHexData);
        } else if (event.scannState == REQUEST_EVENT_SCHEDULE_STRIPE || event.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_CHECK_OUT) {
            // schedule polling events need no handling here
        } else if (event.scannState == REQUEST_EVENT_CREATE_SCHEDULE_SUCCESS) {

            // Schedule creation only reports that it finished, so this intent carries no plan code
            // or timestamp, unlike the two success branches below.
            Intent intentnb = new Intent();
            intentnb.putExtra("mac", mac);
            intentnb.putExtra("imei", imei);
            intentnb.putExtra("defaultCardID", defaultCardID);

            intentnb.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(intentnb);
            finish();

        } else if (event.scannState == REQUEST_EVENT_CREATE_STRIPE_SUCCESS) {
            // API Success
            cancelWaitDialog();
            // Both polls are removed so no later check-out event re-fetches the device after this
            // screen closes. The extras that follow read mainDevice.nbCurrentSubscription without
            // a null check, so that subscription must already be set by an earlier refresh.
            mHandler.removeCallbacks(checkoutRunnable);
            mHandler.removeCallbacks(scheduleCheckoutRunnable);

            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod B other activity");
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod B other activity: " + mainDevice.nbCurrentSubscription.toString());

            Intent otherDeviceIntent = new Intent();
            otherDeviceIntent.putExtra("mac", mac);
            otherDeviceIntent.putExtra("imei", imei);
            otherDeviceIntent.putExtra("defaultCardID", defaultCardID);
            // The plan code and end date come from the current subscription, and display_rebate is
            // set only on this path.
            otherDeviceIntent.putExtra("newPlanCd", mainDevice.nbCurrentSubscription.planCd);
            otherDeviceIntent.putExtra("endTimeStamp", mainDevice.nbCurrentSubscription.endDate);
            otherDeviceIntent.putExtra("deviceBind", deviceBind);
            otherDeviceIntent.putExtra("display_rebate", true);
            otherDeviceIntent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(otherDeviceIntent);
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod C other startActivity");
            finish();
        } else if (event.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_SUCCESS) {
            // API Success
            cancelWaitDialog();
            // For a scheduled plan the details come from nbNextSubscription, which must be
            // non-null here. Its startDate is sent as "endTimeStamp".
            mHandler.removeCallbacks(checkoutRunnable);
            mHandler.removeCallbacks(scheduleCheckoutRunnable);

            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod A other activity");
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod A other activity: " + mainDevice.nbNextSubscription.toString());

            Intent otherDeviceIntent = new Intent();
            otherDeviceIntent.putExtra("mac", mac);
            otherDeviceIntent.putExtra("imei", imei);
            otherDeviceIntent.putExtra("defaultCardID", defaultCardID);
            otherDeviceIntent.putExtra("newPlanCd", mainDevice.nbNextSubscription.planCd);
            otherDeviceIntent.putExtra("endTimeStamp", mainDevice.nbNextSubscription.startDate);

            otherDeviceIntent.putExtra("deviceBind", deviceBind);
            otherDeviceIntent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(otherDeviceIntent);
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod D other startActivity");
            finish();
        } else if (event.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_FAIL) {
            showBoundFailMsg("Create schedule is fail.");
        } else if (event.scannState == REQUEST_EVENT_STRIPE_ADD_CARD) {
            cancelWaitDialog();

            Intent carAddintent = new Intent();
            carAddintent.putExtra("mac", mac);
            carAddintent.putExtra("imei", imei);
            carAddintent.putExtra("deviceBind", deviceBind);
            // event.name holds the checkout URL built in addPaymentCard. This screen is not
            // finished, so the user returns here after adding the card.
            carAddintent.putExtra("url", event.name);
            carAddintent.setClass(mContext, DeviceStripeGitLabActivity.class);
            startActivity(carAddintent);

        }
    }

    /**
     * Unregistering here pairs with the register call in onResume; EventBus rejects a second
     * register of the same subscriber, so the two calls must stay balanced.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each resume re-registers for events, reloads the saved cards and refreshes the device from
     * the server, then closes the product-selection screen if it is still open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        getStripePayment();
        checkOutCreateScheduleStripeDeviceModel(true);
        finishOtherActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
    }

    /**
     * Reads the launch extras and loads the device from the local database. The imei extra must be
     * present, because getMoveOutDeviceList calls equals on it. With no "deviceBind" extra,
     * deviceBind is false.
     */
    private void initData() {
        SelectMode = 1;
        mHandler = new Handler(getMainLooper());
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        defaultCardID = getIntent().getStringExtra("defaultCardID");
        deviceBind = getIntent().getBooleanExtra("deviceBind", false);
        deviceModelDao = new DeviceModelDao(this);
        mainDevice = deviceModelDao.queryByImei(imei);
        moveOutNBList = getMoveOutDeviceList(imei);
        LogUtils.i(TAG, "ListSise=" + moveOutNBList.size());
        // For example, with one other active, non-canceled device that has no next plan, the list
        // size is 1, so the migrate link and its caption are shown.
        if (moveOutNBList.size() > 0) {
            txtMigrateOtherDevice.setVisibility(View.VISIBLE);
            other_paly_tx.setVisibility(View.VISIBLE);
        } else {
            txtMigrateOtherDevice.setVisibility(View.GONE);
            other_paly_tx.setVisibility(View.GONE);
        }
    }

    /**
     * Binds views and routes their taps to onClick. tx_tip is looked up but given no listener.
     */
    private void initView() {
        rlAnnualLayout = findViewById(R.id.stripe_choose_annual_layout);
        rlMonthlyLayout = findViewById(R.id.stripe_choose_monthly_layout);
        TextView tx_paymen = findViewById(R.id.paymen_tx);
        TextView tx_tip = findViewById(R.id.stripe_choose_9);
        txtMigrateOtherDevice = findViewById(R.id.update_card_tx);
        other_paly_tx= findViewById(R.id.other_paly_tx);

        ImageButton backprox = findViewById(R.id.nb_choose_plan_backprox_button);
        ImageView nb_choose_backprox_button_bg=findViewById(R.id.nb_choose_backprox_button_bg);
        nb_choose_backprox_button_bg.setOnClickListener(this);
        backprox.setOnClickListener(this);
        rlAnnualLayout.setOnClickListener(this);
        rlMonthlyLayout.setOnClickListener(this);
        tx_paymen.setOnClickListener(this);
        txtMigrateOtherDevice.setOnClickListener(this);
    }

    /**
     * The back controls also close the scan screen if it is open. The payment text opens a confirm
     * dialog worded for the selected plan. Each plan tile switches the highlight and SelectMode.
     * Both migrate ids open DeviceStripeMigratePlanActivity with the same extras.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nb_choose_plan_backprox_button:
            case R.id.nb_choose_backprox_button_bg:
                // also close the scan screen if it is still open
                if (NBReadyScanActivity._instance != null) {
                    NBReadyScanActivity._instance.finish();
                }
                finish();
                break;
            case R.id.paymen_tx:
                String paySucccess = getResources().getString(R.string.stripe_choose_monthly);
                String text = "";
                // The message names the selected plan: monthly when SelectMode is 0 and annual for
                // any other value.
                if (SelectMode == 0) {
                    text = getResources().getString(R.string.stripe_choose_monthly);
                } else {
                    text = getResources().getString(R.string.stripe_choose_annual);
                }
                showContinuePlayNow(text);
                break;
            case R.id.stripe_choose_annual_layout:
                // The highlight is only visual; SelectMode is what the purchase uses.
                rlAnnualLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_selected));
                rlMonthlyLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_about));
                SelectMode = 1;
                break;
            case R.id.stripe_choose_monthly_layout:
                rlMonthlyLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_selected));
                rlAnnualLayout.setBackground(getResources().getDrawable(R.drawable.list_item_back_about));
                SelectMode = 0;
                break;
            case R.id.stripe_choose_10:
                Intent intentCard = new Intent();
                intentCard.putExtra("mac", mac);
                intentCard.putExtra("imei", imei);
                intentCard.putExtra("defaultCardID", defaultCardID);
                intentCard.putExtra("deviceBind", deviceBind);
                intentCard.setClass(mContext, DeviceStripeMigratePlanActivity.class);
                startActivity(intentCard);
                break;
            case R.id.update_card_tx:
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei", imei);
                intent.putExtra("defaultCardID", defaultCardID);
                intent.putExtra("deviceBind", deviceBind);
                intent.setClass(mContext, DeviceStripeMigratePlanActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Opens DevicePaymentActivity for the monthly plan, passing "mealType" 1 for a new purchase
     * and 2 for a subscription that is still active or trialing but marked to cancel. Example:
     * status "Active" with isCanceled true matches equalsIgnoreCase, so mealType is 2.
     * "incomplete_expired" is compared case-sensitively, so "INCOMPLETE_EXPIRED" with isCanceled
     * false matches no branch and nothing opens. Any other status, such as active without a
     * pending cancel, also opens nothing.
     */
    public void BuyMonthly() {
        if (defaultCardID != null) {
            // With a known card, a missing subscription or missing status counts as a fresh
            // purchase.
            if (mainDevice.nbCurrentSubscription != null && mainDevice.nbCurrentSubscription.status != null) {
                String status = mainDevice.nbCurrentSubscription.status;
                if (mainDevice.nbCurrentSubscription.status.equalsIgnoreCase("canceled") || mainDevice.nbCurrentSubscription.status.equals("incomplete_expired")) {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", imei);
                    intent.putExtra("defaultCardID", defaultCardID);
                    intent.putExtra("type", "Monthly Plan");
                    intent.putExtra("cardindex", defaultCardIndex);
                    intent.putExtra("deviceBind", deviceBind);
                    intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                    intent.setClass(mContext, DevicePaymentActivity.class);
                    intent.putExtra("mealType", 1);
                    startActivity(intent);
                } else if ("active".equalsIgnoreCase(status) && mainDevice.nbCurrentSubscription.isCanceled) {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", imei);
                    intent.putExtra("defaultCardID", defaultCardID);
                    intent.putExtra("type", "Monthly Plan");
                    intent.putExtra("cardindex", defaultCardIndex);
                    intent.putExtra("deviceBind", deviceBind);
                    intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                    intent.setClass(mContext, DevicePaymentActivity.class);
                    intent.putExtra("mealType", 2);
                    startActivity(intent);
                } else if ("trialing".equalsIgnoreCase(status) && mainDevice.nbCurrentSubscription.isCanceled) {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", imei);
                    intent.putExtra("defaultCardID", defaultCardID);
                    intent.putExtra("type", "Monthly Plan");
                    intent.putExtra("cardindex", defaultCardIndex);
                    intent.putExtra("deviceBind", deviceBind);
                    intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                    intent.setClass(mContext, DevicePaymentActivity.class);
                    intent.putExtra("mealType", 2);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei", imei);
                intent.putExtra("defaultCardID", defaultCardID);
                intent.putExtra("type", "Monthly Plan");
                intent.putExtra("cardindex", defaultCardIndex);
                intent.putExtra("deviceBind", deviceBind);
                intent.putExtra("mealType", 1);
                intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                intent.setClass(mContext, DevicePaymentActivity.class);
                startActivity(intent);
                // Only the fresh-purchase paths with no subscription status finish this screen;
                // the other monthly paths keep it on the back stack.
                finish();

            }
        } else {
            // With no card yet, a device without any subscription is also sent to payment as a
            // fresh purchase, but this path does not finish the screen.
            if (mainDevice.nbCurrentSubscription == null) {
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei", imei);
                intent.putExtra("defaultCardID", defaultCardID);
                intent.putExtra("type", "Monthly Plan");
                intent.putExtra("cardindex", defaultCardIndex);
                intent.putExtra("deviceBind", deviceBind);
                intent.putExtra("mealType", 1);
                intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                intent.setClass(mContext, DevicePaymentActivity.class);
                startActivity(intent);
            } else {
                if (mainDevice.nbCurrentSubscription != null && mainDevice.nbCurrentSubscription.status != null) {
                    String status = mainDevice.nbCurrentSubscription.status;
                    if (mainDevice.nbCurrentSubscription.status.equalsIgnoreCase("canceled") || mainDevice.nbCurrentSubscription.status.equals("incomplete_expired")) {
                        Intent intent = new Intent();
                        intent.putExtra("mac", mac);
                        intent.putExtra("imei", imei);
                        intent.putExtra("defaultCardID", defaultCardID);
                        intent.putExtra("type", "Monthly Plan");
                        intent.putExtra("cardindex", defaultCardIndex);
                        intent.putExtra("deviceBind", deviceBind);
                        intent.putExtra("mealType", 1);
                        intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                        intent.setClass(mContext, DevicePaymentActivity.class);
                        startActivity(intent);
                    } else if ("active".equalsIgnoreCase(status) && mainDevice.nbCurrentSubscription.isCanceled) {
                        Intent intent = new Intent();
                        intent.putExtra("mac", mac);
                        intent.putExtra("imei", imei);
                        intent.putExtra("defaultCardID", defaultCardID);
                        intent.putExtra("type", "Monthly Plan");
                        intent.putExtra("cardindex", defaultCardIndex);
                        intent.putExtra("deviceBind", deviceBind);
                        intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                        intent.setClass(mContext, DevicePaymentActivity.class);
                        intent.putExtra("mealType", 2);
                        startActivity(intent);
                    } else if ("trialing".equalsIgnoreCase(status) && mainDevice.nbCurrentSubscription.isCanceled) {
                        Intent intent = new Intent();
                        intent.putExtra("mac", mac);
                        intent.putExtra("imei", imei);
                        intent.putExtra("defaultCardID", defaultCardID);
                        intent.putExtra("type", "Monthly Plan");
                        intent.putExtra("cardindex", defaultCardIndex);
                        intent.putExtra("deviceBind", deviceBind);
                        intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                        intent.setClass(mContext, DevicePaymentActivity.class);
                        intent.putExtra("mealType", 2);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", imei);
                    intent.putExtra("defaultCardID", defaultCardID);
                    intent.putExtra("type", "Monthly Plan");
                    intent.putExtra("cardindex", defaultCardIndex);
                    intent.putExtra("deviceBind", deviceBind);
                    intent.putExtra("mealType", 1);
                    intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                    intent.setClass(mContext, DevicePaymentActivity.class);
                    startActivity(intent);
                    // This is the second monthly path that closes the screen: no card and a
                    // subscription whose status is null.
                    finish();
                }
            }
        }
    }

    /**
     * Same status-to-mealType routing as BuyMonthly, with type "Annual Plan". Here no branch calls
     * finish, so this screen stays on the back stack on every path.
     */
    public void BuyAnnual() {
        if (defaultCardID != null) {
            // "canceled" or exactly "incomplete_expired" gives mealType 1, and active or trialing
            // with isCanceled true gives mealType 2. Other statuses open nothing.
            if (mainDevice.nbCurrentSubscription != null && mainDevice.nbCurrentSubscription.status != null) {
                if (mainDevice.nbCurrentSubscription.status.equalsIgnoreCase("canceled") || mainDevice.nbCurrentSubscription.status.equals("incomplete_expired")) {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", imei);
                    intent.putExtra("defaultCardID", defaultCardID);
                    intent.putExtra("type", "Annual Plan");
                    intent.putExtra("cardindex", defaultCardIndex);
                    intent.putExtra("deviceBind", deviceBind);
                    intent.putExtra("mealType", 1);
                    intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                    intent.setClass(mContext, DevicePaymentActivity.class);
                    startActivity(intent);
                } else if ("active".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status) && mainDevice.nbCurrentSubscription.isCanceled) {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", imei);
                    intent.putExtra("defaultCardID", defaultCardID);
                    intent.putExtra("type", "Annual Plan");
                    intent.putExtra("cardindex", defaultCardIndex);
                    intent.putExtra("deviceBind", deviceBind);
                    intent.putExtra("mealType", 2);
                    intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                    intent.setClass(mContext, DevicePaymentActivity.class);
                    startActivity(intent);
                } else if ("trialing".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status) && mainDevice.nbCurrentSubscription.isCanceled) {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", imei);
                    intent.putExtra("defaultCardID", defaultCardID);
                    intent.putExtra("type", "Annual Plan");
                    intent.putExtra("cardindex", defaultCardIndex);
                    intent.putExtra("deviceBind", deviceBind);
                    intent.putExtra("mealType", 2);
                    intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                    intent.setClass(mContext, DevicePaymentActivity.class);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei", imei);
                intent.putExtra("defaultCardID", defaultCardID);
                intent.putExtra("type", "Annual Plan");
                intent.putExtra("cardindex", defaultCardIndex);
                intent.putExtra("deviceBind", deviceBind);
                intent.putExtra("mealType", 1);
                intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                intent.setClass(mContext, DevicePaymentActivity.class);
                startActivity(intent);
            }
        } else {
            if (mainDevice.nbCurrentSubscription == null) {
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei", imei);
                intent.putExtra("defaultCardID", defaultCardID);
                intent.putExtra("type", "Annual Plan");
                intent.putExtra("cardindex", defaultCardIndex);
                intent.putExtra("deviceBind", deviceBind);
                intent.putExtra("mealType", 1);
                intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                intent.setClass(mContext, DevicePaymentActivity.class);
                startActivity(intent);
            } else {
                if (mainDevice.nbCurrentSubscription != null && mainDevice.nbCurrentSubscription.status != null) {
                    if (mainDevice.nbCurrentSubscription.status.equalsIgnoreCase("canceled") || mainDevice.nbCurrentSubscription.status.equals("incomplete_expired")) {
                        Intent intent = new Intent();
                        intent.putExtra("mac", mac);
                        intent.putExtra("imei", imei);
                        intent.putExtra("defaultCardID", defaultCardID);
                        intent.putExtra("type", "Annual Plan");
                        intent.putExtra("cardindex", defaultCardIndex);
                        intent.putExtra("deviceBind", deviceBind);
                        intent.putExtra("mealType", 1);
                        intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                        intent.setClass(mContext, DevicePaymentActivity.class);
                        startActivity(intent);
                    } else if ("active".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status) && mainDevice.nbCurrentSubscription.isCanceled) {
                        Intent intent = new Intent();
                        intent.putExtra("mac", mac);
                        intent.putExtra("imei", imei);
                        intent.putExtra("defaultCardID", defaultCardID);
                        intent.putExtra("type", "Annual Plan");
                        intent.putExtra("cardindex", defaultCardIndex);
                        intent.putExtra("deviceBind", deviceBind);
                        intent.putExtra("mealType", 2);
                        intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                        intent.setClass(mContext, DevicePaymentActivity.class);
                        startActivity(intent);
                    } else if ("trialing".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status) && mainDevice.nbCurrentSubscription.isCanceled) {
                        Intent intent = new Intent();
                        intent.putExtra("mac", mac);
                        intent.putExtra("imei", imei);
                        intent.putExtra("defaultCardID", defaultCardID);
                        intent.putExtra("type", "Annual Plan");
                        intent.putExtra("cardindex", defaultCardIndex);
                        intent.putExtra("deviceBind", deviceBind);
                        intent.putExtra("mealType", 2);
                        intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                        intent.setClass(mContext, DevicePaymentActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", imei);
                    intent.putExtra("defaultCardID", defaultCardID);
                    intent.putExtra("type", "Annual Plan");
                    intent.putExtra("cardindex", defaultCardIndex);
                    intent.putExtra("deviceBind", deviceBind);
                    intent.putExtra("mealType", 1);
                    intent.putExtra("cardata", (Serializable) paymentMentodBanList);
                    intent.setClass(mContext, DevicePaymentActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Returns unowned devices other than filterImei that have a current subscription which is not
     * marked to cancel and no next subscription queued. A null isCanceled counts as not canceled.
     * Example: with devices A (this imei), B (isCanceled true) and C (active, no next plan), only
     * C is returned.
     */
    private List<DeviceModel> getMoveOutDeviceList(String filterImei) {
        List<DeviceModel> deviceModelList = new ArrayList<>();
        List<DeviceModel> deviceModels = deviceModelDao.queryForAll();
        for (DeviceModel deviceModel : deviceModels) {
            if (deviceModel.owner == null && !filterImei.equals(deviceModel.imei) && deviceModel.nbCurrentSubscription != null) {
                TimeUtil.getCurUtcMillis();
                DateUtil.UTC2DataMS(deviceModel.nbCurrentSubscription.startDate);
                DateUtil.UTC2DataMS(deviceModel.nbCurrentSubscription.endDate);
                LogUtils.i("DeviceStripeChoosePlanActivity", "isCanceled==" + deviceModel.nbCurrentSubscription.isCanceled);
                // Comparing against Boolean true with a null guard keeps a missing flag from
                // throwing during unboxing.
                if (deviceModel.nbCurrentSubscription.isCanceled != null && deviceModel.nbCurrentSubscription.isCanceled == true) {
                    continue;
                }
                // A device that already has a plan queued is left out, so the user cannot queue a
                // second one.
                if (deviceModel.nbNextSubscription != null) {
                    continue;
                }
                deviceModelList.add(deviceModel);
            }
        }
        return deviceModelList;
    }

    /**
     * Posts the create check-out event for this imei; onRefreshStripe answers it by re-reading the
     * device from the server.
     */
    class CreateCheckoutRunnable implements Runnable {

        @Override
        public void run() {
            DeviceScannState scannState = new DeviceScannState();
            scannState.imei = imei;
            scannState.scannState = REQUEST_EVENT_CREATE_STRIPE_CHECK_OUT;
            EventBus.getDefault().post(scannState);
        }
    }

    /**
     * Posts the schedule check-out event. onRefreshStripe takes no action on this code, so the
     * poll only keeps a pending callback that success events remove.
     */
    class ScheduleCheckoutRunnable implements Runnable {
        @Override
        public void run() {
            DeviceScannState scannState = new DeviceScannState();
            scannState.imei = imei;
            scannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_CHECK_OUT;
            EventBus.getDefault().post(scannState);
        }
    }


    /**
     * Passes results to the base class only; results from the screens started here are not read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns an empty Stripe ShippingInformation with every field unset.
     */
    private ShippingInformation getDefaultShippingInfo() {
        return new ShippingInformation();
    }

    /**
     * Fetches the device by imei, with the time-zone offset in seconds in both the query string
     * and the JSON body. On HTTP 200 it parses the body with Gson, replaces mainDevice and stores
     * it through the DAO. If parsing throws JSONException, the catch is empty, so mainDevice keeps
     * its old value. A network error leaves it unchanged too, so the buy routing uses whatever
     * device was loaded last.
     */
    private void checkOutCreateScheduleStripeDeviceModel(boolean isFastPollGPS) {
        String urlCheck = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();
        SharedDeviceBean sharedDeviceBean = new SharedDeviceBean();
        sharedDeviceBean.imei = imei;
        sharedDeviceBean.timeZone = com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();
        String sharedJson = "";
        // A JSONException from put is ignored, leaving the body as an empty string.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("timeZone", com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset());
            sharedJson = jsonObject.toString();
        }catch (JSONException e){

        }

        Api.getDeviceInfoByImeiAPI(mContext, urlCheck, sharedJson, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        String responseString = response.body();
                        JSONObject jsonObject = new JSONObject(responseString);
                        DeviceModel deviceModel = new Gson().fromJson(jsonObject.toString(), DeviceModel.class);
                        // mainDevice is replaced as soon as the response arrives, so BuyMonthly
                        // and BuyAnnual see the server's status from then on instead of the copy
                        // read in initData.
                        mainDevice = deviceModel;
                        deviceModelDao.add(deviceModel);
                        LogUtils.i("setupPaymentSession", "updateStripeCustomerDefaultPaymentmethod success 2:  " + jsonObject.toString());
                    } catch (JSONException jsonException) {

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
     * Same device refresh as the schedule version, run when create-stripe poll events arrive at 10
     * and 60 seconds after a subscription request. It supplies the nbCurrentSubscription data that
     * the create success branch reads.
     */
    private void checkOutCreateStripeDeviceModel(boolean isFastPollGPS) {
        String urlCheck = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset();

        String sharedJson = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("timeZone", com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset());
            sharedJson = jsonObject.toString();
        }catch (JSONException e){

        }

        Api.getDeviceInfoByImeiAPI(mContext, urlCheck, sharedJson, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        String responseString = response.body();
                        JSONObject jsonObject = new JSONObject(responseString);
                        DeviceModel deviceModel = new Gson().fromJson(jsonObject.toString(), DeviceModel.class);
                        mainDevice = deviceModel;
                        deviceModelDao.add(deviceModel);
                        LogUtils.i("setupPaymentSession", "updateStripeCustomerDefaultPaymentmethod success 2:  " + jsonObject.toString());
                    } catch (JSONException jsonException) {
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
     * Loads the customer's saved Stripe payment methods into paymentMentodBanList and picks the
     * default card. Each entry is parsed with the Stripe SDK's PaymentMethod.fromJson, and card
     * must be present on every entry because last4 is read from it. On an HTTP error the old list
     * and defaults stay as they were.
     */
    private void getStripePayment() {
        LogUtils.i(TAG, " getStripePayment: getStripePayment: " + imei);
        Api.getStripePaymentMethodsByCustomer(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, " getStripePayment: onResponse: " + imei);
                if (response.isSuccessful()) {
                    try {
                        String responseString = response.body();
                        // The list is cleared before parsing, so a parse error partway through
                        // leaves only the entries read so far.
                        paymentMentodBanList.clear();
                        JSONObject resultJson = new JSONObject(responseString);
                        JSONArray jsonArray = resultJson.getJSONArray("payments");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            PaymentMethod paymentMethod = PaymentMethod.fromJson(jsonObject);
                            PaymentsBean paymentsBean = new PaymentsBean();
                            paymentsBean.id = paymentMethod.id;
                            paymentsBean.customer = paymentMethod.card.last4;
                            paymentMentodBanList.add(paymentsBean);
                            LogUtils.i(TAG, " PaymentMethod: " + jsonObject.toString());
                            String jsonstr = jsonObject.toString();
                            // This tests for the text "is_default" anywhere in the entry's JSON,
                            // not for its value. When several entries contain it, the last one
                            // wins. Example: if only the second of two cards contains it,
                            // defaultCardID becomes that card's id and defaultCardIndex becomes 1.
                            if (jsonstr.contains("is_default")) {
                                defaultCardID = paymentMethod.id;
                                defaultCardIndex = i;
                                LogUtils.i("isdefaultcar----", paymentMethod.card.last4);
                            }
                            // A single saved card always becomes the default id. defaultCardIndex
                            // is not changed, so it stays at its earlier value, 0 the first time.
                            if (jsonArray.length() == 1) {
                                defaultCardID = paymentMethod.id;
                            }
                        }
                    } catch (JSONException jsonException) {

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
     * Asks the server for a Stripe checkout session for this imei and the given payload. It then
     * posts an add-card event whose name is Api.CUBE_STRIPE_URL followed by the session id, and
     * onRefreshStripe opens that URL in the card screen. A body Gson cannot parse is ignored, and
     * no event is posted.
     */
    private void addPaymentCard(String response) {
        Api.createStripeCheckoutSession(mContext, imei, response,
                new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response.isSuccessful()) {
                            try {
                                String resultSucc = response.body();
                                StripeComBean bean = new Gson().fromJson(resultSucc, StripeComBean.class);
                                if (response.isSuccessful()) {
                                    String finalResult = Api.CUBE_STRIPE_URL + bean.sessionId;
                                    DeviceScannState deviceScannState = new DeviceScannState();
                                    deviceScannState.name = finalResult;
                                    deviceScannState.scannState = REQUEST_EVENT_STRIPE_ADD_CARD;
                                    EventBus.getDefault().post(deviceScannState);
                                }
                            } catch (JsonSyntaxException jsonException) {

                            }
                        }
                    }
                });
    }

    /**
     * Starts a subscription request and, right after queuing it, shows the wait dialog and starts
     * the polls from WaitCreateDialog. The callback runs later. A body whose result is true
     * replaces and stores mainDevice. Otherwise a cancel event carries deviceModel.error to the
     * failure dialog. An unparsable body is ignored, leaving the polls running.
     */
    private void createSubscriptionAPI(String paymentAPIJson) {
        LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod createSubscriptionAPI： " + paymentAPIJson);
        Api.createSubscription(mContext, imei, paymentAPIJson, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        String resultSucc = response.body();
                        DeviceModel deviceModel = new Gson().fromJson(resultSucc, DeviceModel.class);
                        if (deviceModel.result) {
                            mainDevice = deviceModel;
                            deviceModelDao.add(mainDevice);
                        } else {
                            DeviceScannState scannState = new DeviceScannState();
                            scannState.scannState = REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED;
                            scannState.advHexData = deviceModel.error;
                            EventBus.getDefault().post(scannState);
                        }
                    } catch (JsonSyntaxException jsonException) {

                    }
                }
            }
        });
        WaitCreateDialog();
    }

    /**
     * Requests a scheduled subscription and starts the schedule wait. Any successful response
     * posts the schedule-created event without reading the body, and onRefreshStripe then opens
     * the success screen. onError posts the failure code, which shows a dialog.
     */
    private void createScheduleAPI(String paymentAPIJson) {
        LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod createScheduleAPI： " + paymentAPIJson);
        Api.createStripeScheduleSubscription(mContext, imei, paymentAPIJson, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                DeviceScannState scannState = new DeviceScannState();
                scannState.scannState = REQUEST_EVENT_CREATE_SCHEDULE_SUCCESS;
                EventBus.getDefault().post(scannState);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);

                DeviceScannState scannState = new DeviceScannState();
                scannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                EventBus.getDefault().post(scannState);
            }
        });
        WaitScheduleDialog();
    }

    /**
     * Closes any wait dialog first, then shows the message in a new one-button dialog that only
     * dismisses itself. The field keeps a reference to the newest dialog so its OK listener can
     * dismiss it.
     */
    private void showBoundFailMsg(String msg) {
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

    /**
     * Closes the product-selection screen through its static instance, if there is one; onResume
     * calls this on every return to this screen.
     */
    private final void finishOtherActivity() {
        if (NetSelectProductActivity._instance != null) {
            NetSelectProductActivity._instance.finish();
        }
    }

    /**
     * Back is reported as not handled and is not passed to the base class, so its default back
     * handling is skipped. The on-screen back controls are the way out of this screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows the wait dialog and schedules two refreshes. A create event at 10 seconds re-reads the
     * device, and the check-out runnable at 60 seconds re-reads it again. Example: a request sent
     * at t=0 triggers refreshes at t=10 s and t=60 s unless a success or cancel removes the
     * 60-second one first. The 10-second runnable is not kept in a field, so removeCallbacks
     * cannot cancel it.
     */
    protected void WaitCreateDialog() {
        showWaitDialog();
        mHandler.postDelayed(checkoutRunnable, 60000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScannState scannState = new DeviceScannState();
                scannState.scannState = REQUEST_EVENT_CREATE_STRIPE;
                EventBus.getDefault().post(scannState);
            }
        }, 10000);

    }

    /**
     * Same pattern for a scheduled plan, with the schedule event at 20 seconds and the check-out
     * runnable at 60 seconds. onRefreshStripe takes no action on either code, so the wait dialog
     * is closed only by the success or failure events.
     */
    protected void WaitScheduleDialog() {
        showWaitDialog();
        mHandler.postDelayed(scheduleCheckoutRunnable, 60000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScannState scannState = new DeviceScannState();
                scannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE;
                EventBus.getDefault().post(scannState);
            }
        }, 20000);

    }

    /**
     * Confirms the selected plan. The button labelled with R.string.change dismisses the dialog
     * and buys according to SelectMode: 0 for monthly, otherwise annual. The button labelled with
     * R.string.button_continue only dismisses it.
     */
    private void showContinuePlayNow(String msg){
        ContinuePlayNowDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        ContinuePlayNowDialog.setMessage(msg);
        ContinuePlayNowDialog.setYesOnclickListener(R.string.change,new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                ContinuePlayNowDialog.dismiss();
                if(SelectMode==0){
                    BuyMonthly();
                }else{
                    BuyAnnual();
                }
            }
        });
        ContinuePlayNowDialog.setNoOnclickListener(R.string.button_continue,new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                ContinuePlayNowDialog.dismiss();
            }
        });
        ContinuePlayNowDialog.show();
    }

    /**
     * Returns true unconditionally and reads no state.
     */
    private boolean isCreatedPlan() {
       return true;
    }

}
