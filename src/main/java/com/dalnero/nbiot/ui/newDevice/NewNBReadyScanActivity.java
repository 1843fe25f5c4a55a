/*
 * Screen for adding a tracker to the signed-in user's account, either from a 9-character serial
 * typed by hand or from a barcode read by a separate capture activity. Both paths check the
 * serial, bind the device through the server, store the returned DeviceModel and post a
 * DeviceScannState event. onRefreshScanBarCode handles that event on the main thread: on success
 * it pushes device settings with updateDeviceInfo, which posts a second event that leads to a
 * subscription screen; on failure it shows an error dialog. While created, the activity also
 * fetches the customer's saved payment methods to find a default card. The BLE profile service is
 * bound in onResume and unbound in onPause. The event bus subscription is held only between
 * onStart and onStop.
 */
package com.dalnero.nbiot.ui.newDevice;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.activity.NetSelectProductActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.newUI.NewDeviceStripeChoosePlanActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.PermissionsManager;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.db.UserModel;
import com.dalnero.nbiot.db.UserModelDao;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.stripe.ExampleEphemeralKeyProvider;
import com.dalnero.nbiot.ui.device.NBCameraPermissionActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stripe.android.model.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewNBReadyScanActivity extends BaseActivity implements ExampleEphemeralKeyProvider.ProgressListener {
    private static final String TAG = "NBReadyScanActivityA";
    /**
     * Request code passed to startActivityForResult for the capture activity; onActivityResult
     * acts only on results carrying this code.
     */
    private static final int REQUEST_SCAN_CODE = 2345;
    /**
     * Points at the live instance from onCreate until onDestroy, and is null otherwise.
     */
    public static NewNBReadyScanActivity _instance = null;
    /**
     * The three event codes below are the only scannState values onRefreshScanBarCode reacts to;
     * the bind callbacks and updateDeviceInfo post them through the event bus.
     */
    private static final int REQUEST_EVENT_BIND_SUCCESS = 0x6e;
    private static final int REQUEST_EVENT_UPDATE_INFO_SUCCESS = 0x6f;
    private static final int REQUEST_EVENT_BIND_FAIL = 0x70;
    private ImageView scan_device_img;
    private TextView add_deive_title_tx;
    private TextView desc_tx;
    private EditText etAddress;
    private InputMethodManager inputManager;
    private BleProfileService mService = null;
    private boolean mBound;
    private DeviceModelDao deviceModelDao;
    private UserModel userModel;
    private DeviceModel mainDevice;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private Context mContext;
    /**
     * Set from the progress listener callback onStringResponse.
     */
    private boolean stripeResult = false;
    /**
     * Id of the saved card marked as default; it stays null until the payment-method request
     * succeeds and finds a match, and a null value is still passed on as the defaultCardID extra.
     */
    private String defaultCardID;
    /**
     * Product type from the launching intent; only the exact value "GPS Pro" changes the title,
     * text and barcode image.
     */
    private String DeviceType;
    private UserModelDao userModelDao;
    private List<PaymentMethod> paymentMethodList;
    /**
     * mService is only non-null between onServiceConnected and onServiceDisconnected or
     * cancelService. The bind callbacks skip mService.setNB2Map while it is null.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            final BleProfileService.LocalBinder bleService = (BleProfileService.LocalBinder) service;
            mService = bleService.getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshScanBarCode(DeviceScannState op) {
        LogUtils.e(TAG, "DeviceStripeCurrentPlanActivity onDeviceScannState: " + op.scannState);
        if (op.scannState == REQUEST_EVENT_BIND_SUCCESS) {
            updateDeviceInfo();
        } else if (op.scannState == REQUEST_EVENT_UPDATE_INFO_SUCCESS) {
            // Closes the wait dialog that was opened before the bind request and kept open through
            // the device update.
            cancelWaitDialog();
            Intent deviceInfoActivityPage = new Intent();
            deviceInfoActivityPage.putExtra("mac", mainDevice.mac);
            deviceInfoActivityPage.putExtra("imei", mainDevice.imei);
            deviceInfoActivityPage.putExtra("defaultCardID", defaultCardID);
            deviceInfoActivityPage.putExtra("deviceBind", true);
            // A current subscription whose status is anything but "canceled" goes to the plan
            // success screen with its plan code and end date. For example, status "active" shows
            // the success screen. Status "canceled", or no subscription, falls to the trial check
            // below.
            if (mainDevice.nbCurrentSubscription != null && !"canceled".equals(mainDevice.nbCurrentSubscription.status)) {
                LogUtils.i(TAG, "nbCurrentSubscription : " + mainDevice.nbCurrentSubscription.toString());
                String status = mainDevice.nbCurrentSubscription.status;

                if (mainDevice.nbCurrentSubscription != null) {
                    deviceInfoActivityPage.putExtra("newPlanCd", mainDevice.nbCurrentSubscription.planCd);
                    deviceInfoActivityPage.putExtra("endTimeStamp", mainDevice.nbCurrentSubscription.endDate);
                    deviceInfoActivityPage.putExtra("deviceBind", true);
                    deviceInfoActivityPage.putExtra("defaultCardID", defaultCardID);
                    deviceInfoActivityPage.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
                    startActivity(deviceInfoActivityPage);
                } else if (mainDevice.isHaveTrial && userModel.isHaveTrial) {
                    deviceInfoActivityPage.setClass(mContext, NbSubscriptionActivity.class);
                    startActivity(deviceInfoActivityPage);
                } else {
                    deviceInfoActivityPage.setClass(mContext, NewDeviceStripeChoosePlanActivity.class);
                    startActivity(deviceInfoActivityPage);
                }
            } else {
                // The free-trial screen is chosen only when both the device and the user report a
                // trial; otherwise the plan chooser opens. userModel is the copy loaded in
                // onCreate.
                if (mainDevice.isHaveTrial && userModel.isHaveTrial) {
                    deviceInfoActivityPage.setClass(mContext, NbSubscriptionActivity.class);
                    startActivity(deviceInfoActivityPage);
                } else {
                    deviceInfoActivityPage.setClass(mContext, NewDeviceStripeChoosePlanActivity.class);
                    startActivity(deviceInfoActivityPage);
                }
            }
        } else if (op.scannState == REQUEST_EVENT_BIND_FAIL) {
            // Three exact server error messages are mapped to localized strings; any other text,
            // including a message with different spacing, is shown as the server sent it.
            String error = op.advHexData;
            if ("Input parameter imei or sn  is missing".equals(op.advHexData)) {
                error = getResources().getString(R.string.scancode_error);
            } else if ("Device is already bound on this user".equals(op.advHexData)) {
                error = getResources().getString(R.string.barcode_added_you_account);
            } else if ("Device is bound on other user".equals(op.advHexData)) {
                error = getResources().getString(R.string.barcode_added_other_account);
            }
            showBoundFailMsg(error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_nb_scanble_main_new);
        // The keyboard starts hidden, and the window resizes when it opens instead of covering the
        // form.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
        // Draws behind the system bars, so the bottom padding has to come from the insets
        // listeners below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
//Keyboard Mixin
        View root = findViewById(R.id.root);
// The ScrollView *wraps* your form
        ScrollView scroll = findViewById(R.id.scroll_container);
// Layout that lives OUTSIDE the ScrollView and contains the input field
        View inputArea = findViewById(R.id.input_area);
// Keyboard handling
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int navBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
// When the keyboard is open, ime.bottom > 0, otherwise use the nav bar
            int extraBottom = (imeBottom > 0) ? imeBottom : navBottom;
            inputArea.setPadding(
                    inputArea.getPaddingLeft(),
                    inputArea.getPaddingTop(),
                    inputArea.getPaddingRight(),
                    extraBottom
            );
            return insets;         // keep passing to children
        });
// Autoscroll without introspecting the IME.
// When the layout sizes change (usually because the keyboard appears),
// scroll the form to the very bottom so the field stays visible.
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // For example, with a 2400 px root view and a visible frame ending at 1500 px, 900 px
            // are hidden, which exceeds 480 px, so the form scrolls down.
            android.graphics.Rect frame = new android.graphics.Rect();
            scroll.getWindowVisibleDisplayFrame(frame);      // visible area
            int screenH = scroll.getRootView().getHeight();  // whole screen
            int hiddenH = screenH - frame.bottom;            // height of keyboard/nav
// If more than 20 % of the screen is hidden, assume the IME is up
            if (hiddenH > screenH * 0.20) {
                // Posting lets the current layout pass finish before scrolling, so getBottom
                // reflects the resized view.
                scroll.post(() -> scroll.smoothScrollTo(0, scroll.getBottom()));
            }
        });
// Gesture/nav bar padding; replaces the insets listener set above
        applyInset(root, scroll, inputArea);


        // Set before any network request starts, so other screens can reach this activity while
        // its callbacks are pending.
        _instance = this;
        deviceModelDao = new DeviceModelDao(mContext);
        userModelDao = new UserModelDao(mContext);
        // Loaded once from the stored uid; the trial check in onRefreshScanBarCode reads this
        // copy.
        userModel = userModelDao.queryByUid(SharedPreferencesHelper.getInstance().getUid());
        paymentMethodList = new ArrayList<>();
        // Runs asynchronously, and its reply may arrive after a bind has already started, so
        // defaultCardID can still be null when the next screen opens.
        Api.getStripePaymentMethodsByCustomer(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        JSONArray PaymentsArray = jsonObject.getJSONArray("payments");
                        // Every entry is parsed into a PaymentMethod and kept in
                        // paymentMethodList, whether or not it is the default.
                        for (int i = 0; i < PaymentsArray.length(); i++) {
                            JSONObject payment = PaymentsArray.getJSONObject(i);
                            PaymentMethod paymentMethod = PaymentMethod.fromJson(payment);
                            paymentMethodList.add(paymentMethod);
                            // Matches the text is_default anywhere in the serialized entry; if
                            // several entries match, the last one sets defaultCardID.
                            if (payment.toString().contains("is_default")) {
                                defaultCardID = paymentMethod.id;
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                    LogUtils.i(TAG, "getStripePaymentMethodsByCustomer defaultCardID: " + defaultCardID);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
            }
        });
        Intent intentPageDataIn = getIntent();
        // May be null when the launching intent has no such extra; the isEmpty check below covers
        // that case.
        DeviceType = intentPageDataIn.getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE");
        add_deive_title_tx = findViewById(R.id.add_deive_title_tx);
        scan_device_img = findViewById(R.id.scan_device_img);
        desc_tx = findViewById(R.id.add_text_1);
        if (!TextUtils.isEmpty(DeviceType) && DeviceType.equals("GPS Pro")) {
            desc_tx.setText(getResources().getString(R.string.addcube_gpspro_notification1));
            add_deive_title_tx.setText(getResources().getString(R.string.cube_gps_pro));
            scan_device_img.setImageResource(R.mipmap.gps_pro_barcode);
        }

        etAddress = findViewById(R.id.scanBLE_no);
        // Swaps the hint out while the field has focus: on focus the hint is saved in the view's
        // tag and cleared, and on losing focus it is restored from that tag.
        etAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                LogUtils.i("hasFocus", b + "");
                EditText et = (EditText) view;
                if (!b) {
                    et.setHint((CharSequence) et.getTag());
                    etAddress.clearFocus();
                } else {
                    etAddress.requestFocus();
                    inputManager = (InputMethodManager) etAddress.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The tag must be set here before the focus-loss branch casts it back to a
                    // hint.
                    et.setTag(et.getHint().toString());
                    etAddress.setFocusableInTouchMode(true);
                    et.setHint("");
                }
            }
        });
    }

    /**
     * Pads the whole root by the larger of the system-bar and keyboard bottom insets, keeping the
     * bars' left, top and right insets. For example, with a 48 px nav bar and a 900 px keyboard
     * the root gets 900 px bottom padding, and it returns to 48 px once the keyboard closes.
     */
    private void applyInset(View root, ScrollView scroll, View inputArea) {
        // Apply a single listener; return the original insets object so other
        // interested views (the ScrollView) can also get it if they wish.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());   // gesture bar
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());          // keyboard
            // Use whichever bottom inset is larger  nav area or keyboard height
            int bottom = Math.max(navInsets.bottom, imeInsets.bottom);
            // Apply the same bottom padding to the entire root
            v.setPadding(
                    navInsets.left,     // keep side paddings from system bars
                    navInsets.top,      // keep top padding
                    navInsets.right,
                    bottom              // extra space for nav bar or keyboard
            );
            return insets;   // allow ScrollViews to still get their IME info
        });
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 16 dp at density 2.625 gives 42.0
     * + 0.5 = 42.5, which truncates to 42.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing it stops other code from reaching a destroyed activity through the static
        // field.
        _instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with setupService in onResume, so the service is bound only while this screen is
        // in the foreground.
        cancelService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop; an event posted while the activity is stopped is not
        // delivered to this activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Click handler for the layout's buttons, dispatched by view id; ids not listed here do
     * nothing.
     */
    public void doClick(View items) {
        switch (items.getId()) {
            case R.id.scanBLE_cancel:
                finish();
                break;
            case R.id.scanBLE_cancel_bg:
                finish();
                break;
            case R.id.scanBLE_continue:
                openScanBarCodeCamera();
                break;
            case R.id.scanBLE_next:
                String scanResult_nb = etAddress.getText().toString();
                // Only a 9-character entry is checked further. For example, "c12345678" becomes
                // "C12345678" and passes the letter check, "X12345678" gets the error dialog, and
                // an 8-character entry fails before any network call.
                if (scanResult_nb.length() == 9) {
                    scanResult_nb = scanResult_nb.toUpperCase();
                    String mySNFirstLetter = scanResult_nb.substring(0, 1);
                    // An accepted first letter leaves this branch empty and falls through to the
                    // bind request.
                    if (mySNFirstLetter.equals("C") || mySNFirstLetter.equals("T") || mySNFirstLetter.equals("P")) {
                    } else {
                        showBoundFailMsg(getResources().getString(R.string.please_input_correctsn));
                        return;
                    }
                    // The wait dialog stays up until an error path, showBoundFailMsg or the
                    // UPDATE_INFO_SUCCESS event closes it.
                    WaitBindDeviceDialog();
                    // The fourth argument marks how the serial was entered: "input" here and
                    // "Scan" in onActivityResult; the product type string is the same in both.
                    Api.addDeviceToUserFromBarcode(mContext, "Cube GPS", scanResult_nb, "input", new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            LogUtils.i(TAG, "addDeviceToUserFromBarcode " + response.isSuccessful() + " code " + response.code());
                            if (response.isSuccessful()) {
                                try {
                                    String data = response.body();
                                    // The same reply is both the bind status and the device
                                    // record: result says whether binding worked, and error holds
                                    // the server message when it did not.
                                    DeviceModel deviceModelData = new Gson().fromJson(data, DeviceModel.class);
                                    // A null parse result, a failed HTTP status or malformed JSON
                                    // closes the wait dialog.
                                    if (deviceModelData != null) {
                                        if (deviceModelData.result) {
                                            mainDevice = deviceModelData;
                                            mainDevice.workingMode = "Car";//for the newCube add to user, set workingModel to Car
                                            // The device is stored locally before the event is
                                            // posted, so the device model is already saved when
                                            // updateDeviceInfo runs.
                                            deviceModelDao.add(deviceModelData);
                                            // If the service is unbound at this moment, for
                                            // example because the activity is paused, mService is
                                            // null and this call is skipped.
                                            if (mService != null) mService.setNB2Map(mainDevice.mac, mainDevice.imei);
                                            // The next step runs through the event bus on the main
                                            // thread instead of directly inside this network
                                            // callback.
                                            DeviceScannState state = new DeviceScannState();
                                            state.scannState = REQUEST_EVENT_BIND_SUCCESS;
                                            EventBus.getDefault().post(state);
                                        } else {
                                            // The server's error text travels in advHexData, and
                                            // onRefreshScanBarCode maps it to a localized message.
                                            DeviceScannState state = new DeviceScannState();
                                            state.scannState = REQUEST_EVENT_BIND_FAIL;
                                            state.advHexData = deviceModelData.error;
                                            EventBus.getDefault().post(state);
                                        }
                                    } else {
                                        cancelWaitDialog();
                                    }
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                    cancelWaitDialog();
                                }
                            } else {
                                cancelWaitDialog();
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            cancelWaitDialog();
                        }
                    });
                } else {
                    showBoundFailMsg(getResources().getString(R.string.please_input_correctsn));
                }
                break;
        }
    }

    /**
     * Handles the capture activity's reply; a missing intent or missing extras ends here without a
     * dialog.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        LogUtils.d(TAG, "onActivityResult " + data);
        if ((requestCode == REQUEST_SCAN_CODE) && (data != null)) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            // Only result_type 1 carries a serial to bind; type 2 and any other value are ignored.
            if (bundle.getInt("result_type") == 1) {
                String scanBarcode = bundle.getString("result_string");
                LogUtils.d(TAG, "Scanresult " + scanBarcode);
                if (scanBarcode != null) {
                    String orgBarcode;
                    // Unlike the manual path, the barcode is uppercased before the length check,
                    // and orgBarcode keeps that uppercased value for reporting.
                    scanBarcode = scanBarcode.toUpperCase();
                    orgBarcode = scanBarcode;
                    if (scanBarcode.length() == 9) {
                        String mySNFirstLetter = scanBarcode.substring(0, 1);
                        if (mySNFirstLetter.equals("C") || mySNFirstLetter.equals("T") || mySNFirstLetter.equals("P")) {
                            WaitBindDeviceDialog();
                            // Same bind flow as the manual entry in doClick, tagged "Scan" instead
                            // of "input".
                            Api.addDeviceToUserFromBarcode(mContext, "Cube GPS", scanBarcode, "Scan", new StringCallback() {
                                @Override
                                public void onSuccess(Response<String> response) {
                                    if (response.isSuccessful()) {
                                        try {
                                            String data = response.body();
                                            DeviceModel deviceModelData = new Gson().fromJson(data, DeviceModel.class);
                                            if (deviceModelData != null) {
                                                if (deviceModelData.result) {
                                                    mainDevice = deviceModelData;
                                                    mainDevice.workingMode = "Car";//for the newCube add to user, set workingModel to Car
                                                    deviceModelDao.add(deviceModelData);
                                                    if (mService != null) mService.setNB2Map(mainDevice.mac, mainDevice.imei);
                                                    DeviceScannState state = new DeviceScannState();
                                                    state.scannState = REQUEST_EVENT_BIND_SUCCESS;
                                                    EventBus.getDefault().post(state);
                                                } else {
                                                    DeviceScannState state = new DeviceScannState();
                                                    state.scannState = REQUEST_EVENT_BIND_FAIL;
                                                    state.advHexData = deviceModelData.error;
                                                    EventBus.getDefault().post(state);
                                                }
                                            } else {
                                                cancelWaitDialog();
                                            }
                                        } catch (JsonSyntaxException e) {
                                            e.printStackTrace();
                                            cancelWaitDialog();
                                        }
                                    } else {
                                        cancelWaitDialog();
                                    }
                                }

                                @Override
                                public void onError(Response<String> response) {
                                    super.onError(response);
                                    cancelWaitDialog();
                                }
                            });
                        } else {
                            // A rejected scan is shown to the user and also sent to the server
                            // log; rejected manual input is only shown.
                            showBoundFailMsg(getResources().getString(R.string.please_input_correctsn));
                            reportFailSn(orgBarcode);
                        }
                    } else {
                        showBoundFailMsg(getResources().getString(R.string.please_input_correctsn));
                        reportFailSn(orgBarcode);
                    }
                }
            } else if (bundle.getInt("result_type") == 2) {
            }
        }
    }

    /**
     * Without camera permission it opens the permission screen and scans nothing; the user has to
     * press continue again once permission is granted.
     */
    private void openScanBarCodeCamera() {
        String[] permissions = {Manifest.permission.CAMERA};
        if (!PermissionsManager.hasSelfPermissions(activity, permissions)) {
            startActivity(new Intent(mContext, NBCameraPermissionActivity.class));
        } else {
            // Logs the scan action to the server; the reply is ignored and does not delay the
            // camera.
            Api.updateNBHistoryLog(mContext, "api/AddCubeAction?&AddCubeAction=OpenScanBarCode", new StringCallback() {

                @Override
                public void onSuccess(Response<String> response) {
                }
            });
            startActivityForResult(new Intent(mContext, CustomCaptureActivity.class), REQUEST_SCAN_CODE);
        }
    }

    /**
     * Closes any open wait dialog first, then shows a one-button dialog that dismisses itself on
     * OK. Each call creates a new dialog and overwrites the field.
     */
    private void showBoundFailMsg(String Msg) {
        cancelWaitDialog();
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(Msg);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(com.dalnero.cube.R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }


    @Override
    public void onStringResponse(String resultString, boolean Result) {
        this.stripeResult = Result;
    }

    //Android service fun
    private void cancelService() {
        if (mBound) {
            this.unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }


    private void setupService() {
        // Clearing any earlier binding first keeps one connection per resume, even if onResume
        // runs twice without onPause.
        cancelService();
        final Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, intent);
        // bindService returns whether binding started; mService stays null until
        // onServiceConnected runs later.
        mBound = this.bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
        // Refreshes the stored user record on every resume.
        Command24_CheckEmailVerified();
    }

    /**
     * Finishes the product-selection screen through its static _instance when that is set, then
     * this one.
     */
    private final void finishOtherActivity() {
        if (NetSelectProductActivity._instance != null) {
            NetSelectProductActivity._instance.finish();
        }
        finish();
    }

    protected void WaitBindDeviceDialog() {
        showWaitDialog();
    }

    /**
     * The wait dialog is still showing during this call. It is dismissed when UPDATE_INFO_SUCCESS
     * arrives, or when the request fails or its reply does not parse.
     */
    private void updateDeviceInfo() {
        // The session token goes in the query string, and the JSON body is sent separately.
        String url = "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance().getToken();
        String body = "";
        // Sends the device's imei with the same "Car" working mode set locally after binding, and
        // a reporting interval of 1.
        JSONObject submit = new JSONObject();
        try {
            submit.put("imei", mainDevice.imei);
            submit.put("workingMode", "Car");
            submit.put("reportingInterval", 1);
            body = submit.toString();
        } catch (JSONException e) {
        }
        Api.updateDeviceInfo(mContext, url, body, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, " updateDeviceInfo " + response.isSuccessful() + " code " + response.code());
                if (response.isSuccessful()) {
                    try {
                        String res = response.body();
                        // An empty body parses to null: the wait dialog closes as for a reply
                        // that does not parse.
                        DeviceModel deviceModelData = new Gson().fromJson(res, DeviceModel.class);
                        if (deviceModelData == null) {
                            cancelWaitDialog();
                            return;
                        }
                        // Replaces the bound device with the server's updated copy, so the
                        // navigation in onRefreshScanBarCode reads the subscription and trial data
                        // from this reply.
                        mainDevice = deviceModelData;
                        deviceModelDao.add(deviceModelData);
                        DeviceScannState state = new DeviceScannState();
                        state.scannState = REQUEST_EVENT_UPDATE_INFO_SUCCESS;
                        EventBus.getDefault().post(state);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        cancelWaitDialog();
                    }

                } else {
                    cancelWaitDialog();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                cancelWaitDialog();
            }
        });
    }

    /**
     * Fetches the current user and stores it through userModelDao; only the database is updated,
     * and the userModel field keeps the copy loaded in onCreate.
     */
    private void Command24_CheckEmailVerified() {
        Api.getDeviceInfo(mContext, "api/users/me", new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String deviceBeans = response.body();
                try {
                    JSONObject jsonObject = new JSONObject(deviceBeans);
                    // The body is parsed twice: once by JSONObject to confirm it is a JSON object,
                    // then by Gson from that object's text.
                    UserModel userModelData = new Gson().fromJson(jsonObject.toString(), UserModel.class);
                    userModelDao.add(userModelData);
                } catch (JSONException e) {
                    // A body that is not a JSON object is logged and nothing is stored.
                    LogUtils.i(TAG, e.toString());
                }
            }
        });
    }

    void reportFailSn(String failedSn) {
        // Sends the rejected serial to the server log endpoint; the reply is ignored.
        String endPointStr = "api/log/bindTracker?sn:" + failedSn;
        Api.updateNBHistoryLog(mContext, endPointStr, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }
        });
    }
}
