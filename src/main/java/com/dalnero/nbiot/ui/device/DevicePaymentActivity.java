/*
 * Shows the customer's saved Stripe cards for the device named by the imei extra, lets the user
 * pick a default card or add one, and then buys an immediate or scheduled plan. getStripePayment
 * rebuilds paymentsBeanslist and defaultCardID on create and on each resume. Adding a card runs
 * fetchSetupIntentClientSecretFromServer, showPaymentSheet, onPaymentResult,
 * extractPaymentMethodId and setDefaultCard, which reloads the list. Buying runs showPlayNow and
 * then createSubscriptionAPI or createScheduleAPI; their delayed handler posts and network
 * callbacks send DeviceScannState codes over EventBus to onRefreshStripe, which re-fetches the
 * device into mainDevice and on success opens NewDeviceStripePlanSuccessActivity. The activity is
 * subscribed only between onResume and onPause, so codes posted while it is paused are not
 * delivered here.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.PaymentAdapter;
import com.dalnero.cube.adapter.widget.ZListView;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.PaymentsBean;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.stripe.ExampleEphemeralKeyProvider;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripePlanSuccessActivity;
import com.belveria.baselibrary.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.ShippingInformation;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ExampleEphemeralKeyProvider.ProgressListener only through an empty onStringResponse;
 * the ephemeral key is fetched directly by getEphemeralKey.
 */
public class DevicePaymentActivity extends BaseActivity implements View.OnClickListener, ExampleEphemeralKeyProvider.ProgressListener {
    private ZListView mListView;
    private PaymentAdapter paymentAdapter;
    private TextView payment_change_crad_tx, nb_stripe_currentsub_paynow;
    private ImageButton payment_backprox_button;
    private Context mContext;
    /**
     * Main-looper handler that runs the delayed polling posts; onDestroy clears everything queued
     * on it.
     */
    private Handler mHandler;
    /**
     * Both deadline runnables are kept as fields so the success and cancel branches can remove
     * them by identity with removeCallbacks.
     */
    private CreateCheckoutRunnable checkoutRunnable;
    private ScheduleCheckoutRunnable scheduleCheckoutRunnable;
    /**
     * customerId is filled by getEphemeralKey and must be non-null, together with ephemeralKey,
     * before showPaymentSheet will present the sheet.
     */
    private String imei, customerId;
    /**
     * Starts as the locally stored row for imei and is replaced by each device-info fetch and by a
     * successful createSubscriptionAPI; the success branches read its subscription fields.
     */
    private DeviceModel mainDevice;
    private DeviceModelDao deviceModelDao;
    String planType;
    /**
     * Read from the "mealType" extra with default 0; 1 and 3 start an immediate subscription, 2 a
     * scheduled one.
     */
    private int subscriptionMode;
    /**
     * Set by fetchSetupIntentClientSecretFromServer and read by extractPaymentMethodId once the
     * sheet completes, so the sheet must come from that fetch.
     */
    String setupIntentId;
    /**
     * Holds the SetupIntent client secret handed to presentWithSetupIntent; stays empty until the
     * server returns one.
     */
    private String paymentIntentClientSecret = "";
    private SelfNoTitleDoubleButtonDialog PlayNowDialog;
    private boolean isStripeInital = false;
    private boolean isFront = false;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog, selfSignleButtonDialog;
    String TAG = "DevicePaymentActivity";
    /**
     * Kept in the same index order as paymentsBeanslist, since both are appended in one loop in
     * getStripePayment.
     */
    private ArrayList<PaymentMethod> carlist;
    ArrayList<PaymentsBean> paymentsBeanslist;
    private String ephemeralKey;
    private int afterposition;
    private boolean isChecked;//是否这次的设置为默认
    private int beforePostion;//上次默认卡
    private ListView playment_list;
    private boolean deviceBind;
    private PaymentSheet paymentSheet;
    String mac;
    /**
     * Null means no default card. It gates the Pay now button and every subscription path, and
     * getStripePayment resets and rebuilds it on each load.
     */
    String defaultCardID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        mContext = this;
        applyInsets(findViewById(R.id.root));
        initView();
        initData();
        // Extras are read after initView and initData; none of those calls depend on them.
        imei = getIntent().getStringExtra("imei");
        deviceBind = getIntent().getBooleanExtra("deviceBind", false);
        mac = getIntent().getStringExtra("mac");
        // initPaymentList later sets beforePostion to 0, so this extra's value does not last past
        // onCreate.
        beforePostion = getIntent().getIntExtra("cardindex",0);
        subscriptionMode = getIntent().getIntExtra("mealType", 0);
        planType = getIntent().getStringExtra("type");
        carlist = new ArrayList<PaymentMethod>();
        paymentsBeanslist = (ArrayList<PaymentsBean>) getIntent().getSerializableExtra("cardata");
        deviceModelDao = new DeviceModelDao(this);
        // PaymentSheet registers for activity results when it is constructed, so it has to be
        // built here during onCreate rather than on first use.
        paymentSheet = new PaymentSheet(this, this::onPaymentResult);
        // Requested early so customerId and ephemeralKey are usually ready when the user taps add
        // card; showPaymentSheet asks again if they are not.
        getEphemeralKey();
        // onResume calls this again, so first launch loads the cards twice. The callback uses
        // paymentAdapter, which is created below, so it relies on the response arriving after
        // onCreate returns.
        getStripePayment();
        mainDevice = deviceModelDao.queryByImei(imei);
        paymentAdapter = new PaymentAdapter(mContext, paymentsBeanslist);
        playment_list.setAdapter(paymentAdapter);
        initPaymentList();
    }

    /**
     * Creates the handler and the two reusable deadline runnables; it must run before any
     * WaitCreateDialog or WaitScheduleDialog call, and onCreate calls it first.
     */
    public void initData() {
        mHandler = new Handler(getMainLooper());
        checkoutRunnable = new CreateCheckoutRunnable();
        scheduleCheckoutRunnable = new ScheduleCheckoutRunnable();
    }

    /**
     * Wires single-choice selection. Tapping a card sends it to the server as the default, and the
     * highlight only moves once the server accepts.
     */
    private void initPaymentList() {
        beforePostion = 0;
        // On the call from onCreate defaultCardID is normally still null, because the card fetch
        // has not answered yet, so the highlight comes from getStripePayment instead.
        if (defaultCardID != null){
            paymentAdapter.setSelectItem(beforePostion);
        }
        playment_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        playment_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                afterposition = position;
                showWaitDialog();
                String paymentMethodId = paymentsBeanslist.get(position).id;
                Api.updateStripeCustomerDefaultPaymentmethod(mContext, paymentMethodId, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        cancelWaitDialog();
                        // Every branch selects the tapped row and stores it in beforePostion; only
                        // isChecked differs. Trace: from 0 with isChecked false, tapping 0 sets it
                        // true, tapping 0 again sets it false, and tapping 2 clears it and moves
                        // beforePostion to 2.
                        if (afterposition == beforePostion) {
                            if (!isChecked) {
                                beforePostion = afterposition;
                                paymentAdapter.setSelectItem(position);
                                isChecked = true;
                            } else {
                                beforePostion = position;
                                paymentAdapter.setSelectItem(position);
                                isChecked = false;
                            }
                        } else {
                            isChecked = false;
                            beforePostion = position;
                            paymentAdapter.setSelectItem(position);
                        }
                        paymentAdapter.notifyDataSetInvalidated();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        cancelWaitDialog();
                    }
                });
            }
        });
    }

    /**
     * Binds the list and the three buttons; all button clicks go to onClick.
     */
    private void initView() {
        playment_list = findViewById(R.id.playment_list);
        payment_change_crad_tx = findViewById(R.id.payment_change_crad_tx);
        nb_stripe_currentsub_paynow = findViewById(R.id.nb_stripe_currentsub_paynow);
        payment_backprox_button = findViewById(R.id.payment_backprox_button);
        payment_change_crad_tx.setOnClickListener(this);
        nb_stripe_currentsub_paynow.setOnClickListener(this);
        payment_backprox_button.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isFront = true;
        // Reloads the cards on every return to the front, so a card added in another screen shows
        // up.
        getStripePayment();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i("resultCode", requestCode + "requestCode" + requestCode);
        // Only a result that carries an Intent triggers a reload; a result with null data leaves
        // the list as it is.
        if (data != null) {
            getStripePayment();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState scannState) {
        LogUtils.i(TAG, "scannstate=" + scannState.scannState);
        // The 10 s poll asks with checkOut false and the 60 s deadline asks with checkOut true;
        // see checkOutCreateStripeDeviceModel for how the two differ.
        if (scannState.scannState == REQUEST_EVENT_CREATE_STRIPE) {
            checkOutCreateStripeDeviceModel(false);
        } else if (scannState.scannState == REQUEST_EVENT_CREATE_STRIPE_CHECK_OUT) {
            checkOutCreateStripeDeviceModel(true);
        } else if (scannState.scannState == REQUEST_EVENT_CREATE_STRIPE_FAIL) {
            showBoundFailMsg("Create subscription is fail.");
        } else if (scannState.scannState == REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED) {
            // The server declined the subscription, so the 60 s deadline is dropped; advHexData
            // carries the server's error text as set in createSubscriptionAPI.
            mHandler.removeCallbacks(checkoutRunnable);
            showBoundFailMsg(scannState.advHexData);
        } else if (scannState.scannState == REQUEST_EVENT_CREATE_SCHEDULE_SUCCESS) {
            // Posted by createScheduleAPI on any successful reply, so only mac, imei and
            // defaultCardID are passed on, with no plan fields.
            Intent intent = new Intent();
            intent.putExtra("mac", mac);
            intent.putExtra("imei", imei);
            intent.putExtra("defaultCardID",defaultCardID);
            intent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(intent);
            finish();
        } else if (scannState.scannState == REQUEST_EVENT_CREATE_STRIPE_SUCCESS) {
            // Both deadlines are cancelled so no late check runs after finish. mainDevice here is
            // the model that checkOutCreateStripeDeviceModel stored just before posting, and
            // endTimeStamp takes the current plan's endDate.
            cancelWaitDialog();
            mHandler.removeCallbacks(checkoutRunnable);
            mHandler.removeCallbacks(scheduleCheckoutRunnable);
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod B other activity");
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod B other activity: " + mainDevice.nbCurrentSubscription.toString());
            Intent intent = new Intent();
            intent.putExtra("mac", mac);
            intent.putExtra("defaultCardID",defaultCardID);
            intent.putExtra("newPlanCd", mainDevice.nbCurrentSubscription.planCd);
            intent.putExtra("endTimeStamp", mainDevice.nbCurrentSubscription.endDate);
            intent.putExtra("imei", imei);
            intent.putExtra("deviceBind", deviceBind);
            intent.putExtra("display_rebate",true);
            intent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(intent);
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod C other startActivity");
            finish();
        } else if (scannState.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_SUCCESS) {
            // The scheduled case reads nbNextSubscription and passes its startDate as
            // endTimeStamp, with no display_rebate extra.
            cancelWaitDialog();
            mHandler.removeCallbacks(checkoutRunnable);
            mHandler.removeCallbacks(scheduleCheckoutRunnable);
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod A other activity");
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod A other activity: " + mainDevice.nbNextSubscription.toString());
            Intent intent = new Intent();
            intent.putExtra("mac", mac);
            intent.putExtra("defaultCardID",defaultCardID);
            intent.putExtra("newPlanCd", mainDevice.nbNextSubscription.planCd);
            intent.putExtra("endTimeStamp", mainDevice.nbNextSubscription.startDate);
            intent.putExtra("imei", imei);
            intent.putExtra("deviceBind", deviceBind);
            intent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
            startActivity(intent);
            LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod D other startActivity");
            finish();
        } else if (scannState.scannState == REQUEST_EVENT_SCHEDULE_STRIPE_FAIL) {
            showBoundFailMsg("Create schedule is fail.");
        } else if (scannState.scannState == REQUEST_EVENT_STRIPE_ADD_CARD){
            // Opens DeviceStripeGitLabActivity with the URL carried in the event's name field; the
            // activity stays open beneath it.
            cancelWaitDialog();
            Intent intent = new Intent();
            intent.putExtra("mac", mac);
            intent.putExtra("imei", imei);
            intent.putExtra("url",scannState.name);
            intent.setClass(mContext, DeviceStripeGitLabActivity.class);
            startActivity(intent);
        }
    }

    private ShippingInformation getDefaultShippingInfo() {
        return new ShippingInformation();
    }

    /**
     * Loads the customer's payment methods and rebuilds carlist, paymentsBeanslist and
     * defaultCardID from scratch, then pushes the chosen default back to the server and refreshes
     * the adapter.
     */
    private void getStripePayment() {
        Api.getStripePaymentMethodsByCustomer(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, " getStripePayment: onResponse: " + imei);
                if (response.isSuccessful()) {
                    // Clearing first keeps a reload from duplicating rows; defaultCardID is reset
                    // so a card removed on the server cannot stay default.
                    carlist.clear();
                    paymentsBeanslist.clear();
                    defaultCardID = null;
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        JSONArray paymentsArray = jsonObject.getJSONArray("payments");
                        for (int i = 0; i < paymentsArray.length(); i++) {
                            JSONObject paymentObject = paymentsArray.getJSONObject(i);
                            PaymentMethod paymentMethod = PaymentMethod.fromJson(paymentObject);
                            LogUtils.i(TAG, " PaymentMethod: " + paymentMethod.card.last4);
                            PaymentsBean paymentsBean = new PaymentsBean();
                            paymentsBean.id = paymentMethod.id;
                            // The bean's customer field is filled with the card's last four
                            // digits, which is what the row shows.
                            paymentsBean.customer = paymentMethod.card.last4;
                            paymentsBeanslist.add(paymentsBean);
                            carlist.add(paymentMethod);
                            // The test is a substring match on the whole object text, so any
                            // object containing is_default counts, whatever its value. If several
                            // match, the last one wins. Example: with three cards and only the
                            // second matching, defaultCardID becomes its id and row 1 is selected.
                            if (paymentObject.toString().contains("is_default")) {
                                defaultCardID = paymentMethod.id;
                                paymentAdapter.setSelectItem(i);
                                Log.i(TAG, "defaultCardID----" + paymentMethod.card.last4);
                            }
                            // A lone card is always made the default, even when the server did not
                            // mark it.
                            if (paymentsArray.length() == 1) {
                                defaultCardID = paymentMethod.id;
                                paymentAdapter.setSelectItem(i);
                                Log.i(TAG, "defaultCardID----" + paymentMethod.card.last4);
                            }
                        }
                        // defaultCardID is reset before the loop, so if no card is marked
                        // default, nothing is sent to the server here.
                        if (defaultCardID != null){
                            Api.updateStripeCustomerDefaultPaymentmethod(mContext, defaultCardID, new StringCallback() {
                                @Override
                                public void onSuccess(Response<String> response) {

                                }
                            });
                        }
                        // If parsing throws, the code jumps past this line, so the lists may be
                        // partly rebuilt and the adapter is not told.
                        paymentAdapter.notifyDataSetChanged();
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
     * First step of adding a card. It fetches a SetupIntent and, when result is true, opens the
     * sheet.
     */
    private void fetchSetupIntentClientSecretFromServer() {
        Api.getStripeClientsecret(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    JSONObject json = new JSONObject(response.body());
                    // The id and client secret are stored before result is checked, so a false
                    // result still overwrites them; a missing Intent object throws and is only
                    // printed.
                    boolean result = json.getBoolean("result");
                    JSONObject Intent = json.getJSONObject("Intent");
                    setupIntentId = Intent.getString("id");
                    paymentIntentClientSecret = Intent.getString("client_secret");
                    if (result) {
                        Log.d("Stripe", "SetupIntent client_secret received");
                        showPaymentSheet();
                    } else {
                        Log.e("Stripe", "Result false");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs after the sheet completes. It looks up the SetupIntent by setupIntentId to learn which
     * payment method was attached, then makes that method the default.
     */
    public void extractPaymentMethodId() {
        Api.getStripePaymentmethod(mContext, setupIntentId, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    JSONObject json = new JSONObject(response.body());
                    JSONObject Intent = json.getJSONObject("Intent");
                    String paymentMethodId = Intent.getString("payment_method");
                    Log.d("Stripe", "payment_method: " + paymentMethodId);
                    if (paymentMethodId != null) {
                        setDefaultCard(paymentMethodId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills ephemeralKey and customerId for the PaymentSheet customer configuration. When result
     * is false, or the call fails, the previous values stay.
     */
    public void getEphemeralKey() {
        Api.createStripeEphemeralKeys(mContext, "2024-06-20", new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    JSONObject json = new JSONObject(response.body());
                    boolean result = json.getBoolean("result");
                    if (result) {
                        JSONObject keysObject = json.getJSONObject("keys");
                        ephemeralKey = keysObject.getString("secret");
                        customerId = json.getString("customerId");
                        Log.d("Stripe", "EphemeralKey received");
                        Log.d("Stripe", "CustomerID: " + customerId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
            }
        });
    }

    /**
     * If either credential is missing, this only starts a new key request and returns, so the user
     * has to tap add card again once it arrives.
     */
    private void showPaymentSheet() {
        if (customerId == null || ephemeralKey == null) {
            getEphemeralKey();
            return;
        }
        PaymentSheet.Configuration configuration = new PaymentSheet.Configuration("Cube",
                new PaymentSheet.CustomerConfiguration(customerId, ephemeralKey));
        paymentSheet.presentWithSetupIntent(paymentIntentClientSecret, configuration);
    }

    /**
     * After the server accepts the new default, the whole card list is reloaded, which also
     * re-marks and re-selects the default row.
     */
    private void setDefaultCard(String paymentMethodId) {
        Api.updateStripeCustomerDefaultPaymentmethod(mContext, paymentMethodId, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i("updateStripeCustomerDefaultPaymentmethod", response.body());
                getStripePayment();
            }
        });
    }

    /**
     * Only Completed continues the flow; Canceled and Failed are logged and leave the list
     * unchanged.
     */
    private void onPaymentResult(PaymentSheetResult paymentSheetResult) {
        LogUtils.i("onPaymentResult", paymentSheetResult.toString());
        if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            LogUtils.i("onPaymentResult", "用户成功添加卡片");
            extractPaymentMethodId();
        } else if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            LogUtils.i("onPaymentResult", "用户取消取消添加");
        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            Log.e(TAG, "添加卡失败", ((PaymentSheetResult.Failed) paymentSheetResult).getError());
        }
    }

    /**
     * Starts an immediate subscription. A true result stores the returned device and starts
     * polling; a false result posts HAD_CANCELED with the server's error; a non-successful reply
     * or a transport error posts FAIL.
     */
    private void createSubscriptionAPI(String strType) {
        showWaitDialog();
        LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod createSubscriptionAPI： " + strType);
        Api.createSubscription(mContext, imei, strType, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        DeviceModel deviceModel = new Gson().fromJson(response.body(), DeviceModel.class);
                        if (deviceModel.result == true) {
                            mainDevice = deviceModel;
                            deviceModelDao.add(mainDevice);
                            WaitCreateDialog();
                        } else {
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE_HAD_CANCELED;
                            deviceScannState.advHexData = deviceModel.error;
                            EventBus.getDefault().post(deviceScannState);
                        }
                    } catch (JsonSyntaxException e) {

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
                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                EventBus.getDefault().post(deviceScannState);
            }
        });
    }

    /**
     * Starts a scheduled subscription. Any successful reply posts CREATE_SCHEDULE_SUCCESS without
     * reading the body, and an error posts SCHEDULE_STRIPE_FAIL.
     */
    private void createScheduleAPI(String strType) {
        LogUtils.i(TAG, "updateStripeCustomerDefaultPaymentmethod createScheduleAPI： " + strType);
        Api.createStripeScheduleSubscription(mContext, imei, strType, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.scannState = REQUEST_EVENT_CREATE_SCHEDULE_SUCCESS;
                EventBus.getDefault().post(deviceScannState);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                EventBus.getDefault().post(deviceScannState);
            }
        });
        // Called right after the request is queued, not from its callback, so the wait dialog and
        // timers start whatever the outcome.
        WaitScheduleDialog();
    }

    private void createScheduleTrail() {
    }

    /**
     * Schedule twin of checkOutCreateStripeDeviceModel. It stores the fetched device, posts
     * SCHEDULE_STRIPE_SUCCESS whenever nbNextSubscription exists, and posts FAIL only when it is
     * absent and checkOut is true or the request fails.
     */
    private void checkOutCreateScheduleStripeDeviceModel(boolean checkOut) {
        // The imei and time-zone offset go both in the URL query and in the JSON body.
        String urlStr = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + DateUtil.getCurrentTimeZoneSecOffset();
        SharedDeviceBean sharedDeviceBean = new SharedDeviceBean();
        sharedDeviceBean.imei = imei;
        sharedDeviceBean.timeZone = DateUtil.getCurrentTimeZoneSecOffset();
        JSONObject jsonObject = new JSONObject();
        String json = "";
        try {
            jsonObject.put("imei", imei);
            jsonObject.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
            json = jsonObject.toString();
        } catch (JSONException e){
        }
        Api.getDeviceInfoByImeiAPI(mContext, urlStr, json, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() != 200) {
                    //---------------------request error----------------------
                    DeviceScannState deviceScannState = new DeviceScannState();
                    deviceScannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                    EventBus.getDefault().post(deviceScannState);
                } else if (response.isSuccessful()) {
                    try {
                        String json = response.body();
                        JSONObject jsonObject = new JSONObject(json);
                        DeviceModel deviceModel = new Gson().fromJson(jsonObject.toString(), DeviceModel.class);
                        mainDevice = deviceModel;
                        deviceModelDao.add(mainDevice);
                        LogUtils.i("setupPaymentSession", "updateStripeCustomerDefaultPaymentmethod success 2:  " + jsonObject.toString());
                        if (mainDevice.nbNextSubscription == null) {
                            if (checkOut) {
                                DeviceScannState deviceScannState = new DeviceScannState();
                                deviceScannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE_FAIL;
                                EventBus.getDefault().post(deviceScannState);
                            }
                        } else {
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.imei = imei;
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
     * Re-fetches the device after a subscription request and stores it. With checkOut false, any
     * 200 reply posts CREATE_STRIPE_SUCCESS without checking the subscription; with checkOut true,
     * it only reports failure when nbCurrentSubscription is null and otherwise posts nothing.
     */
    private void checkOutCreateStripeDeviceModel(boolean checkOut) {
        String urlStr = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + DateUtil.getCurrentTimeZoneSecOffset();
        JSONObject jsonObject = new JSONObject();
        String json = "";
        try {
            jsonObject.put("imei", imei);
            jsonObject.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
            json = jsonObject.toString();
        } catch (JSONException e) {
        }
        Api.getDeviceInfoByImeiAPI(mContext, urlStr, json, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() != 200) {
                    //---------------------request error----------------------
                    DeviceScannState deviceScannState = new DeviceScannState();
                    deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                    EventBus.getDefault().post(deviceScannState);
                } else if (response.isSuccessful()) {
                    try {
                        String json = response.body();
                        JSONObject jsonObject = new JSONObject(json);
                        DeviceModel deviceModel = new Gson().fromJson(jsonObject.toString(), DeviceModel.class);
                        mainDevice = deviceModel;
                        deviceModelDao.add(mainDevice);
                        LogUtils.i("setupPaymentSession", "updateStripeCustomerDefaultPaymentmethod success 2:  " + jsonObject.toString());
                        if (checkOut) {
                            if (mainDevice.nbCurrentSubscription == null) {
                                DeviceScannState deviceScannState = new DeviceScannState();
                                deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                                EventBus.getDefault().post(deviceScannState);
                            }
                        } else {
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

            // When checkOut is false an error posts nothing, so the pending 60 s deadline still
            // gets its own check.
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                if (checkOut) {
                    DeviceScannState deviceScannState = new DeviceScannState();
                    deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE_FAIL;
                    EventBus.getDefault().post(deviceScannState);
                }
            }
        });
    }

    /**
     * Timeline: at 10 s an anonymous post asks for a device check, and at 60 s checkoutRunnable
     * asks again as the final check. Success cancels the 60 s one; the anonymous one can only be
     * removed by onDestroy.
     */
    protected void WaitCreateDialog() {
        showWaitDialog();
        mHandler.postDelayed(checkoutRunnable, 60000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.scannState = REQUEST_EVENT_CREATE_STRIPE;
                EventBus.getDefault().post(deviceScannState);
            }
        }, 10000);
    }

    /**
     * Same pattern for schedules: a SCHEDULE_STRIPE post at 20 s and scheduleCheckoutRunnable at
     * 60 s, with the 20 s runnable removable only through onDestroy.
     */
    protected void WaitScheduleDialog() {
        showWaitDialog();
        mHandler.postDelayed(scheduleCheckoutRunnable, 60000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.scannState = REQUEST_EVENT_SCHEDULE_STRIPE;
                EventBus.getDefault().post(deviceScannState);
            }
        }, 20000);
    }

    /**
     * Builds a new confirmation dialog on each call and stores it in PlayNowDialog so its own
     * buttons can dismiss it.
     */
    private void showPlayNow() {
        PlayNowDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        PlayNowDialog.setMessage(getString(R.string.create_stripe_commpe));
        PlayNowDialog.setYesOnclickListener(R.string.button_continue, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                PlayNowDialog.dismiss();
                // subscriptionMode 1 and 3 start an immediate subscription and 2 starts a scheduled
                // one. Other values do nothing after the dialog closes. Every path needs a default
                // card first.
                if (subscriptionMode == 1) {
                    if (defaultCardID == null) {
                        showAddCardMessage();
                    } else {
                        createSubscriptionAPI(planType);
                    }
                } else if (subscriptionMode == 2) {
                    if (defaultCardID == null) {
                        showAddCardMessage();
                    } else {
                        createScheduleAPI(planType);
                    }
                } else if (subscriptionMode == 3) {
                    if (defaultCardID == null) {
                        showAddCardMessage();
                    } else {
                        createSubscriptionAPI(planType);
                    }
                }
            }
        });
        PlayNowDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                PlayNowDialog.dismiss();
            }
        });
        PlayNowDialog.show();
    }

    /**
     * Dismisses any earlier add-card prompt first, so repeated taps do not stack dialogs.
     */
    private void showAddCardMessage() {
        if (selfSignleButtonDialog != null && selfSignleButtonDialog.isShowing()) {
            selfSignleButtonDialog.dismiss();
        }
        selfSignleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfSignleButtonDialog.setMessage(getString(R.string.add_card));
        selfSignleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSignleButtonDialog.dismiss();
            }
        });
        selfSignleButtonDialog.show();
    }

    @Override
    public void onStringResponse(String string, boolean modelOptional) {

    }

    /**
     * Closes the wait dialog before showing the message, because failure codes end the polling
     * wait.
     */
    private void showBoundFailMsg(String message) {
        cancelWaitDialog();
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(message);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }

    /**
     * Add card starts the SetupIntent flow, and Pay now needs a default card before the plan
     * dialog opens.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.payment_change_crad_tx:
                fetchSetupIntentClientSecretFromServer();
                break;
            case R.id.nb_stripe_currentsub_paynow:
                if (defaultCardID == null) {
                    showAddCardMessage();
                } else {
                    showPlayNow();
                }
                break;
            case R.id.payment_backprox_button:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, including the anonymous 10 s and 20 s posts
        // that were never stored.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The 60 s deadline for an immediate subscription; onRefreshStripe turns its CHECK_OUT code
     * into a final device check with checkOut true.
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
     * The 60 s deadline for a scheduled subscription, posting SCHEDULE_STRIPE_CHECK_OUT with the
     * device imei.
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
     * Codes carried in DeviceScannState.scannState between the posts and onRefreshStripe; they are
     * only compared with ==, so they just need to be distinct.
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
    private static final int REQUEST_EVENT_CREATE_SCHEDULE_SUCCESS = 160;
}
