/*
 * Binds an NB-IoT tracker to the signed-in user from a nine-character serial, which is either
 * typed in or read by the barcode scanner, and then opens a subscription screen. Both entry paths
 * check that the uppercased serial starts with C or T and call the bind API. They save the
 * returned device locally and post a DeviceScannState event on EventBus. onRefreshScanBarCode
 * consumes those events: it follows a successful bind with a device-info update, and when that
 * update succeeds it opens the plan-choice or plan-success screen. Stripe payment methods are
 * fetched at creation so the default card id can be passed along, and a BleProfileService binding
 * held between onResume and onPause receives the new device's mac and imei.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.activity.NetSelectProductActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.PermissionsManager;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.stripe.ExampleEphemeralKeyProvider;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stripe.android.model.PaymentMethod;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ephemeral key ProgressListener only to record the last result flag in
 * stripeResult.
 */
public class NBReadyScanActivity extends BaseActivity implements ExampleEphemeralKeyProvider.ProgressListener{
    private static final String TAG = "NBReadyScanActivityA";
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy so other
     * screens can reach it while it exists.
     */
    public static NBReadyScanActivity _instance;
    private InputMethodManager inputManager;
    private EditText etAddress;
    /**
     * Id of the payment method whose JSON contains is_default. It stays null if none does or the
     * fetch fails, and it is forwarded to the next screen as the defaultCardID extra.
     */
    private String defaultCardID;
    private List<PaymentMethod> paymentMethodList;
    private DeviceModelDao deviceModelDao;
    /**
     * Device returned by the latest successful bind, later replaced by the updateDeviceInfo
     * response. The routing in onRefreshScanBarCode reads its mac, imei and subscription.
     */
    private DeviceModel mainDevice;
    private Context mContext;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

    /**
     * These three values travel in DeviceScannState.scannState to step the bind flow through
     * EventBus; they are not activity request codes, and 2345 below is the only one passed to
     * startActivityForResult.
     */
    private static final int REQUEST_EVENT_BIND_SUCCESS=110;
    private static final int REQUEST_EVENT_UPDATE_INFO_SUCCESS=111;
    private static final int REQUEST_EVENT_BIND_FAIL=112;
    private static final int REQUEST_SCAN_CODE=2345;

    /**
     * Non-null only while the service connection is up. Callers check it for null because a bind
     * result can arrive before the connection forms or after onPause has unbound.
     */
    private BleProfileService mService;
    private boolean mBound;


    /**
     * Runs on the main thread whatever thread posted the event, so UI work and startActivity are
     * allowed here. The activity is registered only between onStart and onStop, so events posted
     * while it is stopped don't reach it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshScanBarCode(DeviceScannState state) {
        LogUtils.e(TAG, "DeviceStripeCurrentPlanActivity onDeviceScannState: "+state.scannState);
        // A bind success is not final: it triggers the device-info update, whose own success event
        // comes back here as the next case.
        if(state.scannState==REQUEST_EVENT_BIND_SUCCESS){
            updateDeviceInfo();
        }else if(state.scannState == REQUEST_EVENT_UPDATE_INFO_SUCCESS){
            cancelWaitDialog();
            Intent intent = new Intent();
            intent.putExtra("mac",  mainDevice.mac);
            intent.putExtra("imei",  mainDevice.imei);
            intent.putExtra("defaultCardID", defaultCardID);
            intent.putExtra("deviceBind", true);
            // A null subscription or a status of exactly "canceled" goes to plan choice. Otherwise
            // "active" in any case, e.g. "ACTIVE", opens the success screen with the current plan
            // and end date, and any other status such as "past_due" also goes to plan choice.
            if(mainDevice.nbCurrentSubscription == null || "canceled".equals(mainDevice.nbCurrentSubscription.status)){
                intent.setClass(mContext, DeviceStripeChoosePlanActivity.class);
                startActivity(intent);
            }else {
                LogUtils.i(TAG, "nbCurrentSubscription : "+ mainDevice.nbCurrentSubscription.toString());
                if ("active".equalsIgnoreCase(mainDevice.nbCurrentSubscription.status)) {
                    intent.putExtra("newPlanCd",  mainDevice.nbCurrentSubscription.planCd);
                    intent.putExtra("endTimeStamp",  mainDevice.nbCurrentSubscription.endDate);
                    intent.setClass(mContext, DeviceStripePlanSuccessActivity.class);
                    startActivity(intent);
                } else {
                    intent.setClass(mContext, DeviceStripeChoosePlanActivity.class);
                    startActivity(intent);
                }
            }
        } else if(state.scannState==REQUEST_EVENT_BIND_FAIL) {
            // The server's error text is shown as is unless it exactly matches one of three known
            // messages, in which case a localized string replaces it.
            String failMsg = state.advHexData;
            if("Input parameter imei or sn  is missing".equals(state.advHexData)){
                failMsg =getResources().getString(R.string.scancode_error);
            }else if("Device is already bound on this user".equals(state.advHexData)){
                failMsg =getResources().getString(R.string.barcode_added_you_account);
            }else if("Device is bound on other user".equals(state.advHexData)){
                failMsg =getResources().getString(R.string.barcode_added_other_account);
            }

            showBoundFailMsg(failMsg);
        }
    }

    /**
     * These callbacks only set or clear mService; mBound separately tracks whether the bind call
     * itself succeeded.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext= this;
        setContentView(R.layout.activity_nb_scanble_main);
        applyInsets(findViewById(R.id.root));
        _instance = this;
        deviceModelDao = new DeviceModelDao(mContext);
        paymentMethodList=new ArrayList<>();
        // Fetches the customer's saved Stripe payment methods in the background. The list and
        // defaultCardID fill in only when the response arrives, which may be after the user has
        // already started a bind.
        Api.getStripePaymentMethodsByCustomer(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    // A malformed body stops the loop at the bad entry, keeps the methods parsed
                    // before it, and is otherwise ignored.
                    try {
                        JSONArray jsonArray = new JSONObject(response.body()).getJSONArray("payments");
                        PaymentMethod paymentMethod;
                        JSONObject object;
                        for(int i = 0; i< jsonArray.length(); i++) {
                            object = jsonArray.getJSONObject(i);
                            paymentMethod = PaymentMethod.fromJson(object);
                            paymentMethodList.add(paymentMethod);
                            // Default detection is a substring test on the whole method JSON, so a
                            // method counts whenever its JSON contains the text is_default,
                            // whatever the value; when several match, the last one wins.
                            if (object.toString().contains("is_default")) {
                                defaultCardID = paymentMethod.id;
                            }
                        }


                    } catch (JSONException e) {
                    }
                    LogUtils.i(TAG, "getStripePaymentMethodsByCustomer defaultCardID: " + defaultCardID);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
            }
        });
        etAddress = findViewById(R.id.scanBLE_no);

        // The field starts unfocusable so the soft keyboard doesn't open on its own. The click
        // handler makes it focusable and shows the keyboard on the first tap.
        etAddress.setFocusable(false);
        etAddress.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                etAddress.setFocusable(true);
                etAddress.setFocusableInTouchMode(true);
// 请求获得焦点
                etAddress.requestFocus();
// 调用系统输入法
                etAddress.requestFocusFromTouch();
                inputManager.showSoftInput(etAddress, 0);
            }

        });
        // Assigned after the listener is set, which works because a click can only be handled
        // after onCreate returns.
        inputManager = (InputMethodManager)etAddress.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service is unbound whenever the activity leaves the foreground and is rebound in
        // onResume.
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
        // Registration is paired with the unregister in onStop, so EventBus doesn't keep
        // delivering to a stopped activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.scanBLE_cancel_bg:
            case R.id.scanBLE_cancel:
                finish();
                break;
            case R.id.scanBLE_next:
                String sn = etAddress.getText().toString();
                // On the manual path the raw text must be exactly nine characters; it is then
                // uppercased and must start with C or T. For example, "c12345678" becomes
                // "C12345678" and is sent, while "A12345678" or an eight-character entry shows the
                // error dialog and logs the serial.
                if(sn.length() ==9){
                    sn = sn.toUpperCase();
                    String typeCode = sn.substring(0,1);
                    if(typeCode.equals("C") || typeCode.equals("T")){
                        // Manual entry sends the serial in the third argument and the literal
                        // "input" in the fourth. The scan path fills those two slots with "Scan"
                        // and the scanned code instead.
                        String IMEI = "input";
                        // The wait dialog stays up until a failure path calls cancelWaitDialog or
                        // the final routing step closes it.
                        WaitBindDeviceDialog();
                        Api.addDeviceToUserFromBarcode(mContext, "Cube GPS", sn, IMEI,

                                new StringCallback() {
                                    @Override
                                    public void onSuccess(Response<String> response) {
                                        LogUtils.i(TAG,"addDeviceToUserFromBarcode "+response.isSuccessful()+" code "+response.code());
                                        if(response.isSuccessful()) {
                                            try {
                                                Gson gson =new Gson();
                                                // A body that doesn't parse throws
                                                // JsonSyntaxException. That case and a null result
                                                // only close the wait dialog, with no message to the
                                                // user.
                                                DeviceModel mDeviceMode =   gson.fromJson(response.body(),DeviceModel.class);

                                                if (mDeviceMode != null) {
                                                    if(mDeviceMode.result){
                                                        mainDevice = mDeviceMode;
                                                        // Working mode is set to Car locally before saving,
                                                        // matching the mode sent in updateDeviceInfo.
                                                        mainDevice. workingMode = "Car";
                                                        //------------- 保存到本地---------------
                                                        deviceModelDao.add(mDeviceMode);
                                                        // The BLE service learns the mac and imei pair only
                                                        // if it is connected at this moment.
                                                        if (mService != null) mService.setNB2Map(mainDevice.mac,mainDevice.imei);
                                                        DeviceScannState state2 = new DeviceScannState();
                                                        state2.scannState=REQUEST_EVENT_BIND_SUCCESS;
                                                        // Posting the event instead of calling
                                                        // updateDeviceInfo directly moves the next step onto
                                                        // the main thread through onRefreshScanBarCode.
                                                        EventBus.getDefault().post(state2);

                                                    }else {
                                                        DeviceScannState state2 = new DeviceScannState();
                                                        state2.scannState=REQUEST_EVENT_BIND_FAIL;
                                                        // The server's error field travels in advHexData so
                                                        // the failure branch can show it.
                                                        state2.advHexData=mDeviceMode.error;
                                                        EventBus.getDefault().post(state2);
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
                    }else {
                        showBoundFailMsg(getResources().getString(R.string.please_input_correctsn));
                        reportFailSn(sn);
                    }
                }else {
                    showBoundFailMsg(getResources().getString(R.string.please_input_correctsn));
                    reportFailSn(sn);
                }
                break;
            case R.id.scanBLE_continue:
                openScanBarCodeCamera();

                break;
        }
    }
    @Override
    protected  void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        LogUtils.d(TAG, "onActivityResult "+requestCode +" " + resultCode);
        String string;
        // Only results for the scanner request that come with a data Intent are handled; a result
        // without data is ignored.
        if(requestCode == REQUEST_SCAN_CODE && data != null){
            Bundle extras=data.getExtras();

            if(extras == null){
                return;
            }
            int resultType = extras.getInt("result_type");
            // Only result_type 1 is treated as a scanned code; other values end here without any
            // message.
            if(resultType == 1){
                string =extras.getString("result_string");
                if(string!=null) {
                    // The text is uppercased before the length check here, unlike the manual path;
                    // the same nine-character and C or T rules apply.
                    String sn = string.toUpperCase();
                    if(sn.length() ==9){
                        String typeCode = sn.substring(0,1);
                        if(typeCode.equals("C") || typeCode.equals("T")){
                            WaitBindDeviceDialog();
                            // The rest of this callback repeats the manual path: save the device,
                            // tell the service, then post bind success or failure.
                            Api.addDeviceToUserFromBarcode(mContext, "Cube GPS", "Scan", sn,
                                    new StringCallback() {
                                        @Override
                                        public void onSuccess(Response<String> response) {
                                            if(response.isSuccessful()) {
                                                try {

                                                    Gson gson =new Gson();
                                                    DeviceModel mDeviceMode =   gson.fromJson(response.body(),DeviceModel.class);

                                                    if (mDeviceMode != null) {
                                                        if(mDeviceMode.result){
                                                            mainDevice = mDeviceMode;
                                                            mainDevice. workingMode = "Car";
                                                            //------------- 保存到本地---------------
                                                            deviceModelDao.add(mDeviceMode);
                                                            if (mService != null) mService.setNB2Map(mainDevice.mac,mainDevice.imei);
                                                            DeviceScannState state2 = new DeviceScannState();
                                                            state2.scannState=REQUEST_EVENT_BIND_SUCCESS;
                                                            EventBus.getDefault().post(state2);
                                                        }else {
                                                            DeviceScannState state2 = new DeviceScannState();
                                                            state2.scannState=REQUEST_EVENT_BIND_FAIL;
                                                            state2.advHexData=mDeviceMode.error;
                                                            EventBus.getDefault().post(state2);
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

                        }else{
                            showBoundFailMsg(getResources().getString(R.string.please_input_correctsn));
                            reportFailSn(sn);
                        }
                    }else {
                        showBoundFailMsg(getResources().getString(R.string.please_input_correctsn));
                        reportFailSn(sn);
                    }

                }

            }
        }
    }
    private void openScanBarCodeCamera(){

        // Camera and both storage permissions are required. If any is missing, the permission
        // screen opens instead of the scanner, and the user must tap scan again afterwards.
        String[] perms = {android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!PermissionsManager.hasSelfPermissions(activity,perms)) {
            Intent intent = new Intent(mContext, NBCameraPermissionActivity.class);
            startActivity(intent);
        }else {
            // Logs the scanner-open action to the server, with a callback that does nothing,
            // before launching the scanner.
            Api.updateNBHistoryLog(mContext, "api/AddCubeAction?&AddCubeAction=OpenScanBarCode", new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                }
            });
            Intent intent = new Intent(mContext, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_SCAN_CODE);
        }
    }
    /**
     * Closes any wait dialog first so the message isn't hidden behind it. Each call creates a new
     * dialog, which its OK button dismisses.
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
    private boolean stripeResult=false;
    @Override
    public void onStringResponse(String string,boolean result) {
        stripeResult = result;
    }
    /**
     * Unbinds only if the earlier bind succeeded, then clears mService, because Android doesn't
     * call onServiceDisconnected for a deliberate unbind.
     */
    private void cancelService() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }
    private void setupService() {
        // Dropping any existing binding first keeps repeated resumes from stacking bindings on the
        // same connection.
        cancelService();
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);
        startLocalService(mContext,service);
        // mBound keeps bindService's return value so that cancelService unbinds only when binding
        // actually succeeded.
        mBound = bindService(service, mServiceConnection, BIND_AUTO_CREATE);
    }
    /**
     * Close this activity and NetSelectProductActivity
     */
    private final void finishOtherActivity() {
        // The null check covers the case where that screen has already been destroyed.
        if (NetSelectProductActivity._instance != null) {
            NetSelectProductActivity._instance.finish();
        }
        finish();
    }
    protected void WaitBindDeviceDialog(){
        showWaitDialog();
    }
    private void updateDeviceInfo(){
        // The session token goes in the query string. The body sets the newly bound imei to Car
        // mode with reportingInterval 1.
        String uri = "nb/api/device/updateDeviceInfo?token="+ SharedPreferencesHelper.getInstance().getToken();
        JSONObject jsonObject = null;
        String deviceInfo = "";
        try {
            jsonObject = new JSONObject();
            jsonObject.put("imei",  mainDevice.imei);
            jsonObject.put("workingMode", "Car");
            jsonObject.put("reportingInterval", 1);
            deviceInfo = jsonObject.toString();
        } catch (JSONException e) {
        }
        Api.updateDeviceInfo(mContext,uri, deviceInfo, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, " updateDeviceInfo "+response.isSuccessful()+" code "+response.code());
                if(response.isSuccessful()) {
                    try {
                        Gson gson =new Gson();
                        DeviceModel mDeviceMode =   gson.fromJson(response.body(),DeviceModel.class);
                        // A null parse result ends the flow with only the wait dialog closed.
                        if (mDeviceMode == null) {
                            cancelWaitDialog();
                            return;
                        }

                        // The update response replaces mainDevice entirely, so the routing step
                        // reads the subscription from this response and not from the bind result.
                        mainDevice =mDeviceMode;
                        deviceModelDao.add(mainDevice);

                        DeviceScannState state2 = new DeviceScannState();
                        state2.scannState=REQUEST_EVENT_UPDATE_INFO_SUCCESS;
                        EventBus.getDefault().post(state2);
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

    void reportFailSn(String sn){
        // The serial is appended after "sn:" in the path rather than sent as a query parameter,
        // and the callback ignores the reply. This runs for each serial rejected locally by the
        // length or prefix check.
        String path = "api/log/bindTracker?sn:"+sn;
        Api.updateNBHistoryLog(mContext, path, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }
        });
    }
}
