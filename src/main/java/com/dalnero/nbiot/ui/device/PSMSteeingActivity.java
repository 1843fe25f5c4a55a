/*
 * Lets the user switch a device between two modes stored as psmEnable: 0 for the normal row and 1
 * for the live-mode row. The device record is loaded from the local database by the imei extra,
 * and its value preselects a button. Checking a button sends the new value to the server. Once the
 * server answers 200, the same value goes to the device over BLE through the bound
 * BleProfileService, and the returned record replaces the local copy. The service is bound in
 * onCreate and unbound in onDestroy.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PSMSteeingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept mutually exclusive by hand: each button's listener unchecks the other one.
     */
    private RadioButton livemode_rb;
    private RadioButton normal_rb;

    RelativeLayout livemode_rl;
    RelativeLayout normal_rl;

    private Context mContext;
    private String imei;
    private String mac;
    private DeviceModelDao deviceModelDao;
    private BleProfileService mService;
    private DeviceModel mainDevice;
    String mode;
    private boolean restoring;

    /**
     * Fills mService once the bind requested by setupService completes. Until then, and after a
     * disconnect, mService is null, and choosePsm needs it in its success callback.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BleProfileService.LocalBinder) rawBinder).getService();
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_psm_steeing);
        applyInsets(findViewById(R.id.root));
        mContext = this;
        // initView must run before initData, because initData reads and checks the buttons that
        // initView looks up.
        initView();
        initData();
        setupService();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelService();
        EventBus.getDefault().unregister(this);
    }

    private void initData() {
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        deviceModelDao = new DeviceModelDao(this);
        mainDevice = deviceModelDao.queryByImei(imei);
        // The buttons are checked here before their listeners are attached, so opening the screen
        // sends no request. A psmEnable other than 0 or 1 leaves both buttons unchecked.
        if (mainDevice.psmEnable == 0) {
            normal_rb.setChecked(true);
        } else if (mainDevice.psmEnable == 1) {
            livemode_rb.setChecked(true);
        }

        livemode_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checked transition acts. The false callback, caused when the other
                // listener unchecks this button, is ignored, so one tap sends exactly one request.
                if (isChecked && !restoring) {
                    normal_rb.setChecked(false);
                    choosePsm(mac, 1);
                }
            }
        });
        normal_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !restoring) {
                    livemode_rb.setChecked(false);
                    choosePsm(mac, 0);
                }
            }
        });
    }

    private void initView() {
        livemode_rb = findViewById(R.id.live_mode_btn);
        normal_rb = findViewById(R.id.nb_normal_mode_btn);

        livemode_rl = findViewById(R.id.live_mode_rl);
        normal_rl = findViewById(R.id.nb_normal_mode_rl);
        ImageButton backButton = findViewById(R.id.nb_workingmode_backprox_button);
        ImageView backProx = findViewById(R.id.nb_workingmode_backprox_button_bg);
        backButton.setOnClickListener(this);
        backProx.setOnClickListener(this);
        livemode_rl.setOnClickListener(this);
        normal_rl.setOnClickListener(this);
    }

    /**
     * Builds a body holding imei and psmEnable and posts it with the stored token in the query.
     * Only after a 200 success does it send spmtype as one byte to the device at mac. The wait
     * dialog opened here is closed in onError and on a 200 success.
     */
    private void choosePsm(String mac, int spmtype) {
        showWaitDialog();
        SharedDeviceBean deviceBean = new SharedDeviceBean();
        deviceBean.imei = imei;
        JSONObject jsonObject = new JSONObject();
        String params = "";
        try {
            jsonObject.put("imei", deviceBean.imei);
            jsonObject.put("psmEnable", spmtype);
            params = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sharedDeviceUrl = "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance().getToken();
        Api.updateDeviceInfo(mContext, sharedDeviceUrl, params, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The body is parsed as JSON first, then mapped by Gson onto DeviceModel and
                // saved, so the local record and mainDevice both follow the server's copy.
                if (response.code() == 200 && response.isSuccessful()) {
                    cancelWaitDialog();
                    try {
                        if (mService != null) {
                            mService.sendPSM(mac, (byte) spmtype);
                        }
                        String responseData = response.body();
                        JSONObject jsonData = new JSONObject(responseData);
                        DeviceModel deviceModel = new Gson().fromJson(jsonData.toString(), DeviceModel.class);
                        mainDevice = deviceModel;
                        deviceModelDao.add(deviceModel);
                        LogUtils.i("jsonData", responseData);

                    } catch (JSONException e) {

                    }
                } else {
                    // A non-200 reply changed nothing either: same handling as a failure.
                    onError(response);
                }
            }

            @Override
            public void onError(Response<String> response) {
                cancelWaitDialog();
                restoring = true;
                livemode_rb.setChecked(mainDevice.psmEnable == 1);
                normal_rb.setChecked(mainDevice.psmEnable == 0);
                restoring = false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Tapping a row checks its radio button, which runs that button's listener. Tapping a row
        // that is already checked changes nothing, since CompoundButton only notifies on a change,
        // so no request is repeated.
        switch (view.getId()) {
            case R.id.live_mode_rl:
                livemode_rb.setChecked(true);
                break;
            case R.id.nb_normal_mode_rl:
                normal_rb.setChecked(true);
                break;
            case R.id.nb_workingmode_backprox_button:
            case R.id.nb_workingmode_backprox_button_bg:
                finish();
                break;
        }
    }


    /**
     * Starts BleProfileService through the base-class helper and binds to it. The bound instance
     * arrives in mServiceConnection.
     */
    private void setupService() {
        Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Pairs with setupService. mService is cleared here because a deliberate unbind does not call
     * onServiceDisconnected.
     */
    private void cancelService() {
        unbindService(mServiceConnection);
        mService = null;
    }
}
