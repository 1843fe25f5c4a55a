/*
 * Asks the user to start or postpone an NCS firmware update for an NB device, identified by the
 * "mac" and "imei" extras. OK reports the target version to BleProfileService when it is bound,
 * stores the time in seconds, and sends updateDeviceInfo; the screen closes right away, without
 * waiting for the reply. On a 200 reply the version is cached and the returned model is stored
 * through DeviceModelDao. Later only stores a reminder time and closes. The service binding and
 * the local receiver are set up in onResume and released in onPause.
 */
package com.dalnero.nbiot.ui.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NCSFOTANBActivity extends BaseActivity {

    private static final String TAG = "DeviceFOTANBActivity";
    private Context mContext;
    private DeviceModelDao deviceModelDao;
    private String mac;
    private String imei;
    private BleProfileService mService;
    private boolean mBound;
    private SelfNoTitleSingleButtonDialog completedDialog;

    private TextView fotaOk;
    private TextView fotaLater;
    private TextView fotaContextTV;

    private DeviceModel deviceModel;
    private boolean isClickOk = false;
    private String dfuName;

    private TextView fotaPercentContext;

    private String contextMsg;

    /**
     * Target firmware version from the "NscVersion" extra. It is used in the status string
     * "NeedFolaVersion-" + version and in the update request.
     */
    String NCSVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_ncs_fota);
        mContext = this;
        mac = getIntent().getStringExtra("mac");
        imei = getIntent().getStringExtra("imei");
        NCSVersion = getIntent().getStringExtra("NscVersion");
        applyInsets(findViewById(R.id.root));
        LogUtils.i(TAG, "NscVersion" + NCSVersion);
        dfuName = getIntent().getStringExtra("dfuName");
        // A missing extra becomes "", because String.replace in initData throws on a null
        // replacement.
        if (TextUtils.isEmpty(dfuName)) {
            dfuName = "";
        }
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
        setupService();
    }

    private void initView() {
        fotaOk = findViewById(R.id.fota_ok);
        fotaLater = findViewById(R.id.fota_later);
        fotaContextTV = findViewById(R.id.fota_context_title);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fota_ok:
                if (mService != null) {
                    mService.reportNBFotaStatus(mac, imei, "NeedFolaVersion-" + NCSVersion);
                }
                // Milliseconds are cut to whole seconds, e.g. 12345678 ms becomes 12345.
                long currentTime = System.currentTimeMillis() / 1000;
                DateUtil.saveDFUErrortime(mContext, mac, currentTime);
                // The token from SharedPreferencesHelper is sent as a query parameter.
                String url = "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance().getToken();
                Api.updateDeviceInfo(mContext, url, imei, NCSVersion, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        JSONObject jSONObject = null;
                        LogUtils.i(TAG, "respones" + response.body());
                        if (response.code() == 200 && response.isSuccessful()) {
                            //抽取ver进行缓存
                            DateUtil.saveDeviceVersion(mContext, mac, deviceModel.ncsVersion);
                            String string = response.body();
                            try {
                                // A reply that does not parse is not stored.
                                jSONObject = new JSONObject(string);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            // The whole reply body is mapped onto DeviceModel; this local variable
                            // shadows the field, so the field is left unchanged.
                            DeviceModel deviceModel = new Gson().fromJson(jSONObject.toString(), DeviceModel.class);
                            deviceModelDao.add(deviceModel);
                        }
                    }
                });
                // Finishes right after the request is sent, so the callback can run after this
                // screen is gone.
                finish();
                break;
            case R.id.fota_later:
                long currentTime_video = System.currentTimeMillis() / 1000;
                // Later stores its timestamp through saveDFUETipstime, which is separate from the
                // error time that OK saves.
                DateUtil.saveDFUETipstime(mContext, mac, currentTime_video);
                finish();
                break;
        }
    }

    private void initData() {
        String context = getResources().getString(R.string.ncs_dfu_desc);
        // A plain text replace of "%s" instead of String.format, so other format specifiers in the
        // string stay as they are.
        String firmwareVersionIndex = context.replace("%s", dfuName);
        fotaContextTV.setText(firmwareVersionIndex);
        deviceModelDao = new DeviceModelDao(mContext);
        deviceModel = deviceModelDao.queryByImei(imei);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

        }
    };

    private void cancelService() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;

    }

    /**
     * No unbind is needed first, because onPause always runs cancelService before the next
     * onResume.
     */
    private void setupService() {
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, service);
        mBound = bindService(service, mServiceConnection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
            mService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    /**
     * The receiver listens for this one action only.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_91_dfu");
        return intentFilter;
    }
}
