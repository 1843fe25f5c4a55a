/*
 * Binds a tracker to the user's account from a 9-character serial, which is typed into scanBLE_no
 * or scanned through CustomCaptureActivity. It then updates the device's settings and opens either
 * the plan-choice screen or the plan-success screen. Both entry paths check the serial, show a
 * wait dialog and call addDeviceToUserFromBarcode. A good reply is stored in deviceModelDao and
 * mainDevice, and a DeviceScannState event is posted on EventBus. onRefreshScanBarCode, registered
 * only between onStart and onStop, chains that event to updateDeviceInfo and then to navigation.
 * onCreate also fetches the customer's payment methods to find defaultCardID. BleProfileService is
 * started and bound on each onResume and unbound on onPause.
 */
package com.dalnero.nbiot.ui.newDevice;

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
import com.dalnero.cube.newUI.NewDeviceStripeChoosePlanActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.PermissionsManager;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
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

public class GPSProNBReadyScanActivity extends BaseActivity implements ExampleEphemeralKeyProvider.ProgressListener {
    private static final String TAG = "NBReadyScanActivityA";

    /**
     * Set to this screen in onCreate and reset to null in onDestroy.
     */
    public static GPSProNBReadyScanActivity _instance = null;
    private Context mContext;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog ;
    private EditText etAddress;
    private InputMethodManager inputManager;
    private DeviceModelDao deviceModelDao;
    /**
     * Set from the bind reply and later replaced by the updateDeviceInfo reply. Both the update
     * request (imei) and the navigation step read it.
     */
    private DeviceModel mainDevice;
    private List<PaymentMethod> paymentMethodList;
    /**
     * Filled asynchronously by the payment-method request in onCreate. It stays null if that reply
     * has not arrived or no entry matched when the next screen is opened.
     */
    private String defaultCardID;
    /**
     * Written only by onStringResponse.
     */
    private boolean stripeResult = false;


    /**
     * States arrive in a fixed order: REQUEST_EVENT_BIND_SUCCESS triggers updateDeviceInfo, and
     * that posts REQUEST_EVENT_UPDATE_INFO_SUCCESS, which leaves for the plan screen.
     * REQUEST_EVENT_BIND_FAIL shows the server error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)  // 此注解可以直接在主线程修改UI
    public void onRefreshScanBarCode(DeviceScannState event)
    {
        LogUtils.e(TAG, "DeviceStripeCurrentPlanActivity onDeviceScannState: "+event.scannState);
        if (event.scannState == REQUEST_EVENT_BIND_SUCCESS) {
            // updateDeviceInfo reads mainDevice.imei, which the bind callback set before posting
            // this event.
            updateDeviceInfo();
        } else if (event.scannState == REQUEST_EVENT_UPDATE_INFO_SUCCESS) {
            // REQUEST_EVENT_UPDATE_INFO_SUCCESS is only posted after mainDevice has been set from
            // the update response, so mainDevice is read here without a null check.
            cancelWaitDialog();

            Intent intent = new Intent();
            intent.putExtra("mac", mainDevice.mac);
            intent.putExtra("imei", mainDevice.imei);
            intent.putExtra("defaultCardID", defaultCardID);
            intent.putExtra("deviceBind", true);

            // With no subscription, or a subscription whose status is "canceled", the user goes to
            // choose a plan. Any other status opens the success screen with the plan code and end
            // date.
            if (mainDevice.nbCurrentSubscription == null || "canceled".equals(mainDevice.nbCurrentSubscription.status)) {
                intent.setClass(mContext, NewDeviceStripeChoosePlanActivity.class);
                startActivity(intent);
            } else {
                LogUtils.i(TAG, "nbCurrentSubscription : "+mainDevice.nbCurrentSubscription.toString());
                String status = mainDevice.nbCurrentSubscription.status;
                if (mainDevice.nbCurrentSubscription != null) {
                    intent.putExtra("newPlanCd", mainDevice.nbCurrentSubscription.planCd);
                    intent.putExtra("endTimeStamp", mainDevice.nbCurrentSubscription.endDate);
                    intent.putExtra("deviceBind", true);
                    intent.putExtra("defaultCardID", defaultCardID);
                    intent.setClass(mContext, NewDeviceStripePlanSuccessActivity.class);
                    startActivity(intent);
                } else {
                    intent.setClass(mContext, NewDeviceStripeChoosePlanActivity.class);
                    startActivity(intent);
                }
            }
        } else if (event.scannState == REQUEST_EVENT_BIND_FAIL) {
            String advHexData = event.advHexData;
            // Three exact server texts are swapped for localized strings. For example, "Device is
            // bound on other user" becomes barcode_added_other_account, and any other text is
            // shown unchanged.
            if ("Input parameter imei or sn  is missing".equals(event.advHexData)) {
                advHexData = getResources().getString(R.string.scancode_error);
            } else if ("Device is already bound on this user".equals(event.advHexData)) {
                advHexData = getResources().getString(R.string.barcode_added_you_account);
            } else if ("Device is bound on other user".equals(event.advHexData)) {
                advHexData = getResources().getString(R.string.barcode_added_other_account);
            }
            showBoundFailMsg(advHexData);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_nb_scanble_main_new);
        View root = findViewById(R.id.root);
        applyInsets(root);
        _instance = this;
        deviceModelDao = new DeviceModelDao(mContext);
        paymentMethodList = new ArrayList<>();
        // Reads the "payments" array from the reply and converts each entry with
        // PaymentMethod.fromJson. The last entry whose JSON text contains "is_default" anywhere
        // becomes defaultCardID. A JSONException stops the loop and leaves the list with the
        // entries read so far.
        Api.getStripePaymentMethodsByCustomer(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    String JSONstring = response.body();
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONObject(JSONstring).getJSONArray("payments");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            PaymentMethod paymentMethod = PaymentMethod.fromJson(jsonObject);
                            paymentMethodList.add(paymentMethod);
                            if (jsonObject.toString().contains("is_default")) {
                                defaultCardID = paymentMethod.id;
                            }
                        }
                    } catch (JSONException e) {

                    }
                    LogUtils.i(TAG, "getStripePaymentMethodsByCustomer defaultCardID: "+defaultCardID);
                }
            }
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
            }
        });
        etAddress = findViewById(R.id.scanBLE_no);
        // On focus gain the hint is saved into the view's tag before being cleared, and the soft
        // keyboard is forced open. On focus loss the hint is restored from that tag.
        etAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogUtils.i("hasFocus",hasFocus+"");
                EditText aa = (EditText)v;
                if(!hasFocus) {
                    aa.setHint((CharSequence) aa.getTag());
                    etAddress.clearFocus();
                }else {
                    etAddress.requestFocus();
                    inputManager = (InputMethodManager) etAddress.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(etAddress, InputMethodManager.SHOW_FORCED);
                    aa.setTag(aa.getHint().toString());
                    etAddress.setFocusableInTouchMode(true);
                    aa.setHint("");
                }
            }
        });


    }

    /**
     * Request code matched in onActivityResult for the result of CustomCaptureActivity.
     */
    private final static int REQUEST_SCAN_CODE = 2345;
    /**
     * These three codes are the only scannState values onRefreshScanBarCode reacts to. They must
     * stay distinct from one another.
     */
    private final static int REQUEST_EVENT_BIND_SUCCESS  = 110;
    private final static int REQUEST_EVENT_UPDATE_INFO_SUCCESS = 111;
    private final static int REQUEST_EVENT_BIND_FAIL = 112;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinds the BLE service, so mService is null while the screen is paused and setNB2Map
        // calls are skipped.
        cancelService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setupService first calls cancelService, so repeated resumes never leave two bindings
        // open.
        setupService();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Events posted while this screen is stopped reach no subscriber here, so a bind that
        // finishes in that window does not move on to the update step.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Handles clicks on the cancel views, the scan button and the next button, picking the action
     * by view id.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.scanBLE_cancel:
            case R.id.scanBLE_cancel_bg:
                finish();
                break;
            case R.id.scanBLE_continue:
                openScanBarCodeCamera();
                break;
            case R.id.scanBLE_next:
                String etSNstr = etAddress.getText().toString();
                // The typed serial must have 9 characters and, after uppercasing, start with C, T
                // or P. For example, "c12345678" passes as "C12345678", "X12345678" fails the
                // prefix check and "C1234" fails the length check. Both failures show
                // please_input_correctsn.
                if(etSNstr.length() == 9) {
                    String tempStr = etSNstr.toUpperCase();
                    String head = tempStr.substring(0,1);
                    if (head.equals("C") || head.equals("T") || head.equals("P")){
                        WaitBindDeviceDialog();
                        // The product name is "Cube GPS" and the source label is "input". The scan
                        // path sends the same request with "Scan".
                        Api.addDeviceToUserFromBarcode(mContext, "Cube GPS", tempStr, "input", new StringCallback() {
                            @Override
                            public void onSuccess(Response<String> response) {
                                LogUtils.i(TAG, "addDeviceToUserFromBarcode " + response.isSuccessful() + " code " + response.code());
                                if (response.isSuccessful()) {

                                    try {
                                        DeviceModel mainDevModel = new Gson().fromJson(response.body(), DeviceModel.class);
                                        if (mainDevModel != null) {
                                            if (mainDevModel.result) {
                                                mainDevice = mainDevModel;
                                                // workingMode is set to "Car" before the model is
                                                // saved locally, matching the value that
                                                // updateDeviceInfo later sends to the server.
                                                mainDevice.workingMode = "Car";
                                                deviceModelDao.add(mainDevModel);
                                                // mService is null if the service is not yet
                                                // connected or the screen is paused, and then this
                                                // call is skipped.
                                                if (mService != null) mService.setNB2Map(mainDevice.mac, mainDevice.imei);
                                                DeviceScannState event = new DeviceScannState();
                                                event.scannState = REQUEST_EVENT_BIND_SUCCESS;
                                                EventBus.getDefault().post(event);
                                            } else {
                                                DeviceScannState event = new DeviceScannState();
                                                event.scannState = REQUEST_EVENT_BIND_FAIL;
                                                // The server's error text travels in advHexData for
                                                // REQUEST_EVENT_BIND_FAIL.
                                                event.advHexData = mainDevModel.error;
                                                EventBus.getDefault().post(event);
                                            }
                                        } else {
                                            // A reply that parses to null only closes the wait
                                            // dialog, and the user stays on this screen with no
                                            // message.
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
                                // The wait dialog is also closed on network error.
                                cancelWaitDialog();
                            }
                        });
                    } else{
                        showBoundFailMsg(getResources().getString(R.string.please_input_correctsn));
                    }
                }else{
                    showBoundFailMsg(getResources().getString(R.string.please_input_correctsn));
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        LogUtils.d(TAG, "onActivityResult " + data);

        switch (requestCode) {
            case REQUEST_SCAN_CODE: {
                // A result without data or extras is ignored.
                if(data == null)
                    return;

                Bundle bundle = data.getExtras();
                if(bundle == null)
                    return;

                // result_type 1 is a decoded code from CustomCaptureActivity. result_type 2, a
                // failed scan, does nothing.
                if (bundle.getInt("result_type") == 1) {
                    String tempResult = bundle.getString("result_string");

                    LogUtils.d(TAG, "Scanresult " + tempResult);

                    if (tempResult == null) {
                        return;
                    }
                    // The scanner has already checked the prefix with case sensitivity. This path
                    // also uppercases the text and checks its length, which the scanner does not.
                    String etSNstr = tempResult.toUpperCase();

                    if(etSNstr.length() == 9) {
                        String head = etSNstr.substring(0, 1);
                        if (head.equals("C") || head.equals("T") || head.equals("P")) {
                            WaitBindDeviceDialog();
                            Api.addDeviceToUserFromBarcode(mContext, "Cube GPS", etSNstr, "Scan", new StringCallback() {
                                @Override
                                public void onSuccess(Response<String> response) {
                                    if (response.isSuccessful()) {
                                        try {

                                            DeviceModel mainDevModel = new Gson().fromJson(response.body(), DeviceModel.class);
                                            if (mainDevModel != null) {
                                                if (mainDevModel.result) {
                                                    mainDevice = mainDevModel;
                                                    mainDevice.workingMode = "Car";
                                                    deviceModelDao.add(mainDevModel);
                                                    if (mService != null) mService.setNB2Map(mainDevice.mac, mainDevice.imei);
                                                    DeviceScannState event = new DeviceScannState();
                                                    event.scannState = REQUEST_EVENT_BIND_SUCCESS;
                                                    EventBus.getDefault().post(event);
                                                } else {
                                                    DeviceScannState event = new DeviceScannState();
                                                    event.scannState = REQUEST_EVENT_BIND_FAIL;
                                                    event.advHexData = mainDevModel.error;
                                                    EventBus.getDefault().post(event);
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
                            // Rejected scanned serials are reported to the server. Rejected typed
                            // serials in doClick are not.
                            reportFailSn(etSNstr);
                        }

                    }else{
                        showBoundFailMsg(getResources().getString(R.string.please_input_correctsn));
                        reportFailSn(etSNstr);
                    }
                } else if (bundle.getInt("result_type") == 2) {
                    // scan failed: nothing to do
                }
            }
            break;

            default:
                break;
        }

    }



    private void openScanBarCodeCamera() {
        String[] neededPermissions = {android.Manifest.permission.CAMERA,};
        // Without CAMERA permission, this opens NBCameraPermissionActivity instead, and this
        // method does not open the scanner in that branch.
        if(!PermissionsManager.hasSelfPermissions(activity, neededPermissions)) {
            Intent intent = new Intent(mContext, NBCameraPermissionActivity.class);
            startActivity(intent);
        } else {
            startCamera();
        }
    }

    private void showBoundFailMsg(String showText) {
        // Closing the wait dialog here ends the wait on every failure path that shows a message.
        cancelWaitDialog();
        // A new dialog is built on each call. The field holds the latest one, which its own OK
        // button dismisses.
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(showText);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }

    private void startCamera() {
        // Logs the scan action to the server, and the reply is ignored. The scanner opens at once,
        // without waiting for the log call.
        Api.updateNBHistoryLog(mContext, "api/AddCubeAction?&AddCubeAction=OpenScanBarCode", new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

            }
        });

        Intent intent = new Intent(this, CustomCaptureActivity.class);
        // The result returns to onActivityResult under REQUEST_SCAN_CODE.
        startActivityForResult(intent, REQUEST_SCAN_CODE);
    }


    @Override
    public void onStringResponse(String string, boolean result) {
        // Keeps the latest result reported to this listener.
        stripeResult = result;
    }

    private void cancelService() {
        // Unbinds only when a bind was made, but mService is cleared in every case.
        if(mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
        mService = null;
    }

    private void setupService() {

        cancelService();

        Intent aIntent = new Intent();

        aIntent.putExtra("buttonType", -1);
        aIntent.setClass(mContext, BleProfileService.class);
        // The service is started and then bound with a copy of the same intent, including its
        // buttonType extra.
        startLocalService(mContext, aIntent);

        // bind the service here
        Intent BindService = new Intent(aIntent);
        bindService(BindService, mServiceConnection, BIND_AUTO_CREATE);
        // The flag is set as soon as bindService is called. mService stays null until
        // onServiceConnected delivers it.
        mServiceBound = true;
    }


    /**
     * BLE 扫描所需要使用的服务
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        // Clears only the service reference. mServiceBound stays true, so cancelService still
        // unbinds.
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((BleProfileService.LocalBinder) service).getService();
        }
    };

    private BleProfileService mService;
    private boolean mServiceBound;



    /**
     * 完成收索 设备之后，将所有创建的 Activity 都删除
     */
    private final void finishOtherActivity()
    {
        if (NetSelectProductActivity._instance != null) NetSelectProductActivity._instance.finish();

        finish();
    }




    protected void WaitBindDeviceDialog() {
        // Delegates to the base activity's wait dialog. Every path that opens it ends in
        // cancelWaitDialog, either directly or through showBoundFailMsg or the update-success
        // event.
        showWaitDialog();
    }

    private void updateDeviceInfo(){
        // The session token from SharedPreferencesHelper is sent in the query string.
        String nb_url = "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance().getToken();
        String jsonData = "";
        try {
            // The body carries the imei of the bound device, workingMode "Car" and
            // reportingInterval 1.
            JSONObject object = new JSONObject();
            object.put("imei", mainDevice.imei);
            object.put("workingMode","Car");
            object.put("reportingInterval",1);

            jsonData = object.toString();
        } catch (JSONException e) {

        }
        Api.updateDeviceInfo(mContext, nb_url, jsonData, new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, " updateDeviceInfo " + response.isSuccessful() + " code " + response.code());
                if (response.isSuccessful()) {

                    try {
                        DeviceModel deviceModel = new Gson().fromJson(response.body(), DeviceModel.class);
                        // A reply that parses to null ends the flow with the dialog closed and no
                        // navigation.
                        if (deviceModel == null) {
                            cancelWaitDialog();
                            return;
                        }
                        // mainDevice is replaced by the server response, and
                        // REQUEST_EVENT_UPDATE_INFO_SUCCESS reads its subscription from that
                        // response.
                        mainDevice = deviceModel;
                        deviceModelDao.add(deviceModel);
                        DeviceScannState event = new DeviceScannState();
                        event.scannState = REQUEST_EVENT_UPDATE_INFO_SUCCESS;
                        EventBus.getDefault().post(event);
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

    void reportFailSn(String tempSN) {
        // The rejected serial is appended to the log path after "sn:". For example, "X12345678"
        // gives api/log/bindTracker?sn:X12345678.
        String log_url = "api/log/bindTracker?sn:" + tempSN ;

        Api.updateNBHistoryLog(mContext, log_url, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

            }
        });
    }




}
