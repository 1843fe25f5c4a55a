/*
 * Sets a device's pet category (small, medium or large dogs, or cats, stored as reportMode 0 to 3)
 * and, when opened during device binding, lets the user continue. Checking a radio button calls
 * choosePetCategory. That method opens a wait dialog with a 60-second timeout and sends the
 * category to the server; on a 200 reply it stores the returned record and writes the category to
 * the device over the bound BleProfileService. The dialog is closed by a DeviceScannState event
 * with code 1800, posted on server success, server error or timeout, or by a matching
 * NBMessageEvent. The setCategory flag decides whether a success message follows the close.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.belveria.baselibrary.util.DateUtil;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PetCategoryActivity extends BaseActivity implements View.OnClickListener {
    private RadioButton rbSmall;
    private RadioButton rbMedium;
    private RadioButton rbLarge;
    private RadioButton rbCats;

    private RelativeLayout llSmall;
    private RelativeLayout llMedium;
    private RelativeLayout llLarge;
    private RelativeLayout llCats;

    private TextView txtContinue;
    private Handler mHandler;
    private Context mContext;
    private String imei;
    /**
     * initial and deviceBind come from the intent. initial is cleared once the default category
     * has been pushed after the service connects.
     */
    private boolean initial;
    private boolean deviceBind;
    private DeviceModel mainDevice;
    private DeviceModelDao deviceModelDao;
    private String mac;
    private BleProfileService mService;
    /**
     * Posted with a 60-second delay by waitSetDialog, and removed once an event closes the dialog.
     */
    private WaitDialogCancelRunnable cancelDialogRunnable;
    /**
     * Code carried in DeviceScannState.scannState that onRefreshStripe treats as a request to
     * close the wait dialog. The same code is posted on success, on error and on timeout.
     */
    private static final int REQUEST_EVENT_CANCEL_DIALOG = 1800;
    /**
     * True only between a 200 server reply and the close event that follows it, so the success
     * message appears only for a completed update.
     */
    private boolean setCategory = false;
    String TAG = "PetCategoryActivity";
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BleProfileService.LocalBinder) rawBinder).getService();
            // On first setup, push the default medium-sized category to the device
            if (initial) {
                initial = false;
                // The category is 1 in both branches; only the interval differs: hardware
                // "CUBE_GPS_1.0_LB" gets 30 and any other gets 2. This runs here rather than in
                // initData because the BLE write in the success callback needs mService.
                if (!"CUBE_GPS_1.0_LB".equals(mainDevice.hardware)) {
                    choosePetCategory(mac, 1, "Medium-sized dogs", 2);
                } else {
                    choosePetCategory(mac, 1, "Medium-sized dogs", 30);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    /**
     * Closes the wait dialog for any 1800 event, whatever its imei. Removing the pending timeout
     * keeps it from posting a second close later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState deviceScannState) {
        if (deviceScannState.scannState == REQUEST_EVENT_CANCEL_DIALOG) {
            mHandler.removeCallbacks(cancelDialogRunnable);
            cancelWaitDialog();
            if (setCategory) {
                setCategory = false;
                ShowSetSuccessDialog(R.string.device_81);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent event) {
        Log.d("onMessageEvent", "onMessageEvent: " + event.code);
        // A device message only closes the dialog when it names this screen's device. It then
        // shows the success message under the same setCategory rule as onRefreshStripe.
        if (event.code.equals("MESSAGE_DEVICE_TEST_SETTING")) {
            if (mainDevice != null && mainDevice.imei.equals(event.imei)) {
                mHandler.removeCallbacks(cancelDialogRunnable);
                cancelWaitDialog();
                if (setCategory) {
                    setCategory = false;
                    ShowSetSuccessDialog(R.string.device_81);
                }
            }
        }
    }

    /**
     * Static handle so the done button on this or a later screen can finish this activity. It is
     * cleared in onDestroy.
     */
    public static PetCategoryActivity _instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_pet);
        mContext = this;
        _instance = this;
        applyInsets(findViewById(R.id.root));
        initView();
        initData();
        // mHandler and the runnable exist before setupService, so the first choosePetCategory,
        // which may run from onServiceConnected, can post its timeout.
        this.mHandler = new Handler(getMainLooper());
        cancelDialogRunnable = new WaitDialogCancelRunnable();
        setupService();

        // Registered for the lifetime of the activity and unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(cancelDialogRunnable);
        cancelService();
        EventBus.getDefault().unregister(this);
        _instance = null;
    }


    private void initData() {
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        initial = getIntent().getBooleanExtra("initial", false);
        deviceBind = getIntent().getBooleanExtra("deviceBind", false);
        deviceModelDao = new DeviceModelDao(this);
        mainDevice = deviceModelDao.queryByImei(imei);

        // On first setup Medium is preselected to match the default pushed when the service
        // connects. Otherwise the stored reportMode picks the button, and a value outside 0 to 3
        // leaves all four unchecked. The listeners are attached only afterwards, so this sends
        // nothing.
        if (initial) {
            rbMedium.setChecked(true);
        } else {
            if (mainDevice.reportMode == 0) {
                rbSmall.setChecked(true);
            } else if (mainDevice.reportMode == 1) {
                rbMedium.setChecked(true);
            } else if (mainDevice.reportMode == 2) {
                rbLarge.setChecked(true);
            } else if (mainDevice.reportMode == 3) {
                rbCats.setChecked(true);
            }
        }

        // The continue text is shown only when the screen is part of binding a device.
        if (deviceBind) {
            txtContinue.setVisibility(View.VISIBLE);
        } else {
            txtContinue.setVisibility(View.GONE);
        }

        rbSmall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the other three fires their listeners with false, which they ignore,
                // so one tap makes one request. The current reportingInterval of mainDevice is
                // resent unchanged.
                if (isChecked) {
                    rbMedium.setChecked(false);
                    rbLarge.setChecked(false);
                    rbCats.setChecked(false);
                    choosePetCategory(mac, 0, "Small-sized dogs", mainDevice.reportingInterval);
                }
            }
        });
        rbMedium.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbSmall.setChecked(false);
                    rbLarge.setChecked(false);
                    rbCats.setChecked(false);
                    choosePetCategory(mac, 1, "Medium-sized dogs", mainDevice.reportingInterval);
                }
            }
        });
        rbLarge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbSmall.setChecked(false);
                    rbMedium.setChecked(false);
                    rbCats.setChecked(false);
                    choosePetCategory(mac, 2, "Large-sized dogs", mainDevice.reportingInterval);
                }

            }
        });
        rbCats.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbSmall.setChecked(false);
                    rbMedium.setChecked(false);
                    rbLarge.setChecked(false);
                    choosePetCategory(mac, 3, "Cats", mainDevice.reportingInterval);
                }
            }
        });
    }

    private void initView() {
        rbSmall = findViewById(R.id.rb_small);
        rbMedium = findViewById(R.id.rb_middle);
        rbLarge = findViewById(R.id.rb_large);
        rbCats = findViewById(R.id.rb_cats);
        llSmall = findViewById(R.id.nb_pet_small);
        llMedium = findViewById(R.id.nb_pet_middle);
        llLarge = findViewById(R.id.nb_pet_large);
        llCats = findViewById(R.id.nb_pet_cats);

        txtContinue = findViewById(R.id.pet_mode_done);
        ImageButton backButton = findViewById(R.id.nb_pet_backprox_button);
        ImageView backProx = findViewById(R.id.nb_pet_backprox_button_bg);
        backButton.setOnClickListener(this);
        backProx.setOnClickListener(this);
        llSmall.setOnClickListener(this);
        llMedium.setOnClickListener(this);
        llLarge.setOnClickListener(this);
        llCats.setOnClickListener(this);
        txtContinue.setOnClickListener(this);
    }

    /**
     * Sends workingMode "Pet", the interval, imei, the time-zone offset from DateUtil, the petSize
     * text and reportMode to the server. On a 200 reply it saves the returned record and writes 1,
     * the category, 0 and the interval as bytes to the device at mac.
     */
    private void choosePetCategory(final String mac, final int currentPosition, final String petSize, int reportingInterval) {
        waitSetDialog();
        // Cleared so that a flag left by an earlier request cannot make this request's close show
        // the success message.
        setCategory = false;
        final String sharedDeviceUrl = "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance().getToken();
        // Splits the interval into high and low bytes for the log only: 300 gives 1 and 44, and 30
        // gives 0 and 30.
        byte reportingIntervalHi = (byte) (reportingInterval / 256);
        byte reportingIntervalLow = (byte) (reportingInterval % 256);
        LogUtils.i(TAG, "reportingIntervalHi==" + reportingIntervalHi + "reportingIntervalLow==" + reportingIntervalLow + "reportingInterval" + reportingInterval);
        String params = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("workingMode", "Pet");
            jsonObject.put("reportingInterval", reportingInterval);
            jsonObject.put("imei", imei);
            jsonObject.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
            jsonObject.put("petSize", petSize);
            jsonObject.put("reportMode", currentPosition);
            params = jsonObject.toString();
        } catch (JSONException e) {

        }
        Api.updateDeviceInfo(mContext, sharedDeviceUrl, params, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    // Set before the close event is posted so that onRefreshStripe sees it and
                    // shows the success message.
                    setCategory = true;
                    try {
                        String responseData = response.body();
                        JSONObject jsonData = new JSONObject(responseData);
                        DeviceModel deviceModel = new Gson().fromJson(jsonData.toString(), DeviceModel.class);
                        mainDevice = deviceModel;
                        deviceModelDao.add(deviceModel);
                        LogUtils.i(TAG, "setreportingInterval==" + mainDevice.toString());

                        // Posted only if the body parses. Otherwise the dialog stays until the
                        // timeout or a device message closes it.
                        DeviceScannState deviceScannState = new DeviceScannState();
                        deviceScannState.scannState = REQUEST_EVENT_CANCEL_DIALOG;
                        EventBus.getDefault().post(deviceScannState);
                    } catch (JSONException e) {

                    }
                    // Each (byte) cast keeps the low eight bits of its value, so an interval of 30
                    // is sent as 30.
                    if (mService != null) {
                        mService.setNBCategory(mac, (byte) 1, (byte) currentPosition, (byte) 0, (byte) reportingInterval);
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A failed request still closes the dialog, but setCategory is false, so no
                // success message shows.
                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.scannState = REQUEST_EVENT_CANCEL_DIALOG;
                EventBus.getDefault().post(deviceScannState);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nb_pet_backprox_button:
            case R.id.nb_pet_backprox_button_bg:
                finish();
                break;
            case R.id.nb_pet_small:
                rbSmall.setChecked(true);
                break;
            case R.id.nb_pet_middle:
                rbMedium.setChecked(true);
                break;
            case R.id.nb_pet_large:
                rbLarge.setChecked(true);
                break;
            case R.id.nb_pet_cats:
                rbCats.setChecked(true);
                break;
            // Needs mService bound to ask for the BLE link state. With a link, the two PRO_S
            // hardware types end setup by finishing the working-mode, pet and rename screens, and
            // any other hardware moves on to the safe-place list with imei, mac and deviceBind.
            // Without a link, setup ends the same way as for those two types.
            case R.id.pet_mode_done: {
                if (mService.getNBConnectState(mac)) {
                    if (mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32") || mainDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
                        if (DeviceWorkingModeActivity._instance != null) {
                            DeviceWorkingModeActivity._instance.finish();
                        }
                        if (PetCategoryActivity._instance != null) {
                            PetCategoryActivity._instance.finish();
                        }
                        if (NBRenameActivity._instance != null) {
                            NBRenameActivity._instance.finish();
                        }
                        finish();
                    } else {
                        Intent intent = new Intent(activity, DeviceSafePlaceListActivity.class);
                        intent.putExtra("imei", imei);
                        intent.putExtra("mac", mac);
                        intent.putExtra("deviceBind", deviceBind);
                        startActivity(intent);
                    }
                } else {
                    if (DeviceWorkingModeActivity._instance != null) {
                        DeviceWorkingModeActivity._instance.finish();
                    }
                    if (PetCategoryActivity._instance != null) {
                        PetCategoryActivity._instance.finish();
                    }
                    if (NBRenameActivity._instance != null) {
                        NBRenameActivity._instance.finish();
                    }
                    finish();
                }
            }
            break;


        }
    }


    /**
     * Starts BleProfileService through the base-class helper and binds to it. The bound instance
     * arrives in mServiceConnection, which may then push the initial category.
     */
    private void setupService() {
        Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * mService is cleared here because a deliberate unbind does not call onServiceDisconnected.
     */
    private void cancelService() {
        unbindService(mServiceConnection);
        mService = null;
    }

    protected void waitSetDialog() {
        showWaitDialog();
        // Schedules the timeout: 60 * 1000 ms is 60 seconds, after which WaitDialogCancelRunnable
        // posts the close event.
        mHandler.postDelayed(cancelDialogRunnable, 60 * 1000);
    }

    /**
     * Posts the same close event as the server callbacks, so a lost reply still closes the dialog
     * within a minute.
     */
    protected class WaitDialogCancelRunnable implements Runnable {

        @Override
        public void run() {
            DeviceScannState deviceScannState = new DeviceScannState();
            deviceScannState.imei = imei;
            deviceScannState.scannState = REQUEST_EVENT_CANCEL_DIALOG;
            EventBus.getDefault().post(deviceScannState);
        }
    }

    /**
     * Dismisses a previous success dialog that is still showing before building a new one, so only
     * one is ever on screen. The parameter is the string resource shown as the message.
     */
    private void ShowSetSuccessDialog(int renameResult) {
        if (selfNoTitleSingleButtonDialog != null) {
            if (selfNoTitleSingleButtonDialog.isShowing()) {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        }
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(renameResult);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }


}
