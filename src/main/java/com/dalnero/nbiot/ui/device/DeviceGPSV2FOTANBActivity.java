/*
 * Drives a firmware update for one tracker, identified by the "mac" and "imei" intent extras,
 * through a service-run network stage and a Bluetooth SUOTA stage. On each resume it binds
 * BleProfileService, reads the device's pending update state and offers OK or Later. OK asks the
 * service to start the update, and progress, finish and force-stop then arrive as NBMessageEvent
 * posts on the main thread. A scan-start MessageEvent begins a BLE scan for the device advertising
 * the SPOTA service. Once the device is found, readyDFU wires broadcast receivers, a
 * GPSSuotaManager and a connect task, while MyHandler sequences retries, step one and timeouts
 * through delayed messages. Bluetooth progress returns through updateProgressBar, and
 * ShowDFUDialog then decides whether a network stage is still pending.
 */
package com.dalnero.nbiot.ui.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.newUI.async.GPSDeviceConnectTask;
import com.dalnero.cube.newUI.async.bluetooth.GPSBluetoothGattReceiver;
import com.dalnero.cube.newUI.async.bluetooth.GPSBluetoothGattSingleton;
import com.dalnero.cube.newUI.async.bluetooth.GPSBluetoothManager;
import com.dalnero.cube.newUI.async.bluetooth.GPSSuotaManager;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.suta.bluetooth.BluetoothGattSingleton;
import com.dalnero.suta.data.Statics;
import com.dalnero.suta.data.Uuid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * readyDFU also publishes this screen through the static getInstance while the Bluetooth stage is
 * being prepared, and stopDialogDFU withdraws it.
 */
public class DeviceGPSV2FOTANBActivity extends BaseActivity{

    private static final String TAG = "DeviceGPSV2FOTANBActivi";

    private Context mContext;
    /**
     * fotaPercentContext shows the stage title plus a percentage. fotaOk acts as either the OK or
     * the try-again button, depending on the text set on it. fotaLater closes the screen, and
     * fotaContextTV holds the tip chosen from the service's update state.
     */
    private TextView fotaPercentContext,
            fotaOk,
            fotaLater,
            fotaContextTV;
    private ProgressBar fotaProgressBar;
    /**
     * Substituted for "%s" in the tip strings. It is forced to "" when the extra is missing,
     * because String.replace throws on a null replacement.
     */
    private String dfuName;
    /**
     * Highest percentage shown so far. It is seeded from the "progressBarValue" extra so a
     * reopened screen resumes at the running percentage. Progress events only raise it, while a
     * finish or force-stop resets it to 0.
     */
    private int progressBarValue;
    /**
     * Stage title placed before the percentage. initData picks it from fotaType, and it later
     * switches to the modem or NCS title when a further stage remains.
     */
    private String contextMsg;
    /**
     * Becomes true once the service accepts a start from OK. It gates the ready_nb_91_dfu restart,
     * and it makes a service reconnect with state 0 show a finished bar instead of hiding it.
     */
    boolean isClickOk = false;
    /**
     * Set by the MESSAGE_N91DFU_STATE event. Once it is true, the ready_nb_91_dfu broadcast no
     * longer restarts the update through the service.
     */
    private boolean is91DfuSatte = false;
    /**
     * Pending update state read from the service. 0 means no stage is left, and values above 1
     * keep a network stage after the Bluetooth one. It is kept in a field so handlers can fall
     * back to the last value while the service is unbound.
     */
    private int needFOTAState;

    /**
     * Only events whose mac equals this screen's mac are acted on. Progress hides both buttons and
     * shows the bar, finish chooses between completing, moving to the next stage or offering a
     * retry, and force-stop resets progress and asks the device to leave update mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNBDeviceConnSate(NBMessageEvent messageEvent) {

        if (messageEvent.code.equals("MESSAGE_FOTA_PROGRESS")) {
            if (mac.equals(messageEvent.mac)) {
                if (mac.equals(messageEvent.mac)) {
                    // The bar never moves backwards: with 40 shown, a late event carrying 35
                    // leaves 40 on the bar and in the label.
                    if( progressBarValue < messageEvent.data2 ){
                        progressBarValue = messageEvent.data2;
                    }
                    fotaProgressBar.setProgress(progressBarValue);
                    fotaPercentContext.setText(contextMsg + ":  "+progressBarValue + "%");
                    fotaPercentContext.setVisibility(View.VISIBLE);
                    Log.e(TAG, " NBTrackerA MESSAGE_FOTA_PROGRESS " + needFOTAState);
                    fotaProgressBar.setVisibility(View.VISIBLE);
                    fotaPercentContext.setVisibility(View.VISIBLE);
                    fotaOk.setVisibility(View.INVISIBLE);
                    fotaLater.setVisibility(View.INVISIBLE);
                }
            }
        } else if (messageEvent.code.equals("MESSAGE_FOTA_FINISH")) {
            if (mac.equals(messageEvent.mac)) {
                progressBarValue = 0;
                if (messageEvent.data2 == 0) {
                    //成功
                    needFOTAState = mService != null ? mService.getNBFOTAState(mac) : needFOTAState;
                    // State 0 means no stage is left. Listeners are notified by local broadcast
                    // and by an EventBus post, the bar is set to 100 and the completed text is
                    // shown, the service gets the reported data, and the stored failure time and
                    // failure count are reset to -1 and 0.
                    if( needFOTAState == 0){
                        Intent connect = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_DFU_SUSESS");
                        connect.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(connect);
                        NBMessageEvent dfuEvent = new NBMessageEvent();
                        dfuEvent.code = "MESSAGE_NCS_DFU_SUESS";
                        dfuEvent.imei = imei;
                        dfuEvent.mac = mac;
                        EventBus.getDefault().post(dfuEvent);
                        fotaProgressBar.setProgress(100);
                        fotaPercentContext.setText(contextMsg+":  100%");
                        fotaPercentContext.setText(R.string.dfu_status_completed);
                        fotaOk.setText(R.string.ok);
                        fotaOk.setVisibility(View.VISIBLE);
                        fotaPercentContext.setVisibility(View.VISIBLE);
                        if (mService != null) {
                            mService.reportNBFotaStatus(mac, imei, messageEvent.data);
                        }
                        DateUtil.saveDFUErrortime( mContext, mac,-1);
                        DateUtil.saveDFUErrorIndex( mContext, mac,0 );
                    } else {
                        // A stage is still pending, so the title switches to the modem stage and
                        // the bar restarts from 0, matching progressBarValue, which was already
                        // reset above.
                        contextMsg = getResources().getString(R.string.fota_modem_title);
                        fotaPercentContext.setText(contextMsg + ":  " + progressBarValue + "%");
                        fotaPercentContext.setVisibility(View.VISIBLE);
                        fotaProgressBar.setProgress(0);
                    }

                } else {
                    //失败
                    Intent disconnect = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_NB_DFU_FAIL");
                    // On failure the fail broadcast goes out, and OK becomes "try again" shown
                    // beside Later. The service gets the reported data, and the per-device failure
                    // count and time are updated.
                    disconnect.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(disconnect);

                    fotaPercentContext.setText(R.string.dfu_status_error_msg);
                    fotaOk.setText(R.string.fota_fail_try_again);
                    fotaOk.setVisibility(View.VISIBLE);
                    fotaLater.setVisibility(View.VISIBLE);
                    fotaPercentContext.setVisibility(View.VISIBLE);
                    if (mService != null) {
                        mService.reportNBFotaStatus(mac, imei, messageEvent.data);
                    }
                    // The failure time is stored in seconds. The count read back is incremented
                    // before it is saved, so a device with 2 recorded failures is saved with 3.
                    long failedTime = System.currentTimeMillis() / 1000;
                    int index = DateUtil.readDFUErrorCount( mContext, mac );
                    index++;
                    DateUtil.saveDFUErrorIndex( mContext, mac,index );
                    DateUtil.saveDFUErrortime( mContext, mac,failedTime );
                }

            }

        } else if (messageEvent.code.equals("MESSAGE_FOTA_FORCE_STOP")) {

            if (mac.equals(messageEvent.mac)) {
                // Resetting progress lets a later run start its bar from 0. The exit broadcast
                // takes the device out of update mode before showFOTAResult receives the aborted
                // message id.
                progressBarValue = 0;
                Intent disconnect = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_NB_ExitDFUMode");
                disconnect.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(disconnect);

                showFOTAResult(R.string.dfu_status_aborted_msg);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {

        if ("MESSAGE_START_UPGREAD_SCANN".equals(messageEvent.getRequest())) {
            Intent disconnect = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_NB_DFU_READY");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(disconnect);
            LogUtils.i(TAG, "MESSAGE_START_UPGREAD_SCANN");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)) {
                    startDeviceScan();
                }
            }else {
                startDeviceScan();
            }
            mHandler.sendEmptyMessageDelayed( MSG_DFU_TIMEOUT, DFUTIMEOUT_DELAY );
        } else if( "MESSAGE_N91DFU_STATE".equals(messageEvent.getRequest()) ){
            is91DfuSatte = true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before initView and initData because initData looks up the device by
        // imei and branches on fotaType. mHandler must exist before stopDialogDFU, which removes
        // its messages. EventBus registration comes last, after the views the subscribers update
        // have been found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_fota);
        mContext = this;
        applyInsets(findViewById(R.id.root));
        mac = getIntent().getStringExtra("mac");
        imei = getIntent().getStringExtra("imei");
        dfuName =  getIntent().getStringExtra("dfuName");
        if (TextUtils.isEmpty(dfuName)) {
            dfuName = "";
        }
        progressBarValue = getIntent().getIntExtra("progressBarValue", 0);
        // dfuPosition defaults to -1 and ugpradetype to 0 when absent. Only ugpradetype 1 changes
        // what Later does.
        dfuPosition = getIntent().getIntExtra("dfuPosition", -1);
        ugpradetype = getIntent().getIntExtra("ugpradetype", 0);
        fotaType = getIntent().getStringExtra("fotaType");
        LogUtils.i(TAG, "NBTrackerA dfuPosition:  "+dfuPosition);
        LogUtils.i(TAG, "NBTrackerA dfuPosition:  "+fotaType);
        mHandler = new MyHandler(getMainLooper());
        initView();
        initData();

        DialogDfuInital();
        // Run at creation so the screen starts with no scan, no queued step messages, no shared
        // GATT and no published instance.
        stopDialogDFU();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // The common receiver was already removed in onPause. LocalBroadcastManager simply returns
        // for a receiver it no longer holds, so this second call has no effect.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopDialogDFU();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
    }


    @Override
    protected void onPause() {
        // Unbinding leaves mService null until the next resume, so events handled while paused
        // skip every service call and fall back to stored state.
        super.onPause();
        cancelService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a fresh bind, and the resulting onServiceConnected refreshes the tip
        // and button state.
        setupService();
        // Registered on every resume and unregistered in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
    }

    private void initView() {
        fotaPercentContext = findViewById(R.id.fota_percent);
        fotaProgressBar = findViewById(R.id.progressBar);
        fotaOk = findViewById(R.id.fota_ok);
        fotaLater = findViewById(R.id.fota_later);
        fotaContextTV = findViewById(R.id.fota_context_title);
    }

    /**
     * Neither button does anything until the service is bound. For OK, a refused start closes the
     * screen, and an accepted one switches to the progress view. Later with ugpradetype 1 first
     * tells the device to leave update mode and stores the current time in seconds as its failure
     * time.
     */
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.fota_ok:
                if (mService != null) {
                    boolean isFOTA = mService.setGPSV2FOTAStart(mac, imei);
                    if( isFOTA ){
                        Log.e(TAG, " NBTrackerA setGPSFOTAStartA fota_ok ");
                        // A failed run cleared the hardware; "try again" starts from the device's own.
                        dfuDeviceHardWare = deviceModel.hardware;
                        isClickOk = true;
                        fotaPercentContext.setVisibility(View.VISIBLE);
                        fotaProgressBar.setVisibility(View.VISIBLE);
                        fotaOk.setVisibility(View.INVISIBLE);
                        fotaLater.setVisibility(View.INVISIBLE);
                    } else {
                        finish();
                    }

                }
                break;
            case R.id.fota_later:
                if (mService != null) {
                    //稍后  清空dfu升级模式
                    if( ugpradetype == 1 ){
                        Intent disconnect = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_NB_ExitDFUMode");
                        disconnect.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(disconnect);

                        long currentTime = System.currentTimeMillis() / 1000;
                        DateUtil.saveDFUErrortime(mContext,mac,currentTime);
                    }
                    finish();
                }
                break;
        }
    }

    /**
     * "N52"
     * "Modem"
     * "NCS"
     */

    private String fotaType;
    /**
     * Carrier string of the stored device. Step one passes it to the SUOTA manager's parameter
     * setup together with the hardware string.
     */
    private String dfudevicecarriers;
    private void initData() {
        // initData needs a stored DeviceModel for the imei and a non-null fotaType, since both are
        // dereferenced. "N52", "Modem" and "NCS" pick the title, and any other value leaves
        // contextMsg as it was.
        deviceModelDao = new DeviceModelDao(mContext);
        deviceModel = deviceModelDao.queryByImei(imei);
        dfuDeviceHardWare = deviceModel.hardware;
        dfudevicecarriers = deviceModel.carriers;
        LogUtils.i(TAG,"fotaType=="+fotaType);
        if( fotaType.equals("N52") ){
            contextMsg = getResources().getString(R.string.fota_n52_title);
        } else if( fotaType.equals("Modem") ){
            contextMsg = getResources().getString(R.string.fota_modem_title);
        } else if( fotaType.equals("NCS") ){
            contextMsg = getResources().getString(R.string.fota_ncs_title);
        }
        // A positive seeded percentage means an update is already running, so the bar is shown and
        // the buttons hidden. Otherwise the buttons are offered and the bar stays hidden.
        if( progressBarValue > 0 ){
            fotaPercentContext.setText(contextMsg+":  "+progressBarValue + "%");
            fotaProgressBar.setProgress(progressBarValue);
            fotaProgressBar.setVisibility(View.VISIBLE);
            fotaPercentContext.setVisibility(View.VISIBLE);
            fotaOk.setVisibility(View.INVISIBLE);
            fotaLater.setVisibility(View.INVISIBLE);
        } else {
            fotaPercentContext.setText(contextMsg);
            fotaPercentContext.setVisibility(View.INVISIBLE);
            fotaProgressBar.setVisibility(View.INVISIBLE);
            fotaOk.setVisibility(View.VISIBLE);
            fotaLater.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses return false without reaching the superclass, so the default back handling
        // is not started from here. Other keys fall through to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    //**********************************************************************************************
    //控制服务相关功能方法
    //**********************************************************************************************

    MyApplication application;
    private String mac;
    private String imei;
    private DeviceModel deviceModel;
    private DeviceModelDao deviceModelDao;
    private BleProfileService mService;
    /**
     * Holds the result of bindService, so cancelService unbinds only a connection that was
     * actually made.
     */
    private boolean mBound;
    private int ugpradetype;
    private int dfuPosition;


    /**
     * Pairs with setupService, being called on every pause against the bind made on every resume.
     */
    private void cancelService() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }

    private void setupService() {
        // The service is started as well as bound, with a "buttonType" extra of -1.
        // BIND_AUTO_CREATE creates it if it is not already running.
        final Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, intent);
        mBound = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private static IntentFilter makeIntentFilter() {
        // Covers exactly the two actions that mCommonBroadcastReceiver handles.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_91_dfu");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB");
        return intentFilter;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {
            final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
            mService = binder.getService();
            // State 0 shows the new-firmware tip with only OK. State 1 shows the N52 tip, and
            // states 2 and 3 show the new-firmware tip. Any other value leaves the tip text and
            // buttons as initData set them.
            needFOTAState = mService.getNBFOTAState( mac );
            LogUtils.i(TAG, "needFOTAState"+needFOTAState);
            if( needFOTAState == 0){
                String tipMsg = getResources().getString(R.string.fota_new_txt).replace("%s", dfuName);
                fotaContextTV.setText(tipMsg);
                // When OK was already pressed, state 0 on reconnect is drawn as a finished update
                // at 100%. Otherwise the bar is reset and hidden.
                if( isClickOk ){
                    fotaProgressBar.setProgress(100);
                    fotaPercentContext.setText(R.string.dfu_status_completed);
                    fotaProgressBar.setVisibility(View.VISIBLE);
                    fotaPercentContext.setVisibility(View.VISIBLE);
                } else {
                    fotaProgressBar.setProgress(0);
                    fotaProgressBar.setVisibility(View.INVISIBLE);
                    fotaPercentContext.setVisibility(View.INVISIBLE);
                }
                fotaOk.setText(R.string.ok);
                fotaOk.setVisibility(View.VISIBLE);
                fotaLater.setVisibility(View.INVISIBLE);
            } else {
                if( needFOTAState == 1 ){
                    String tipMsg = getResources().getString(R.string.fota_n52_txt).replace("%s", dfuName);
                    fotaContextTV.setText(tipMsg);
                } else if( needFOTAState == 2 || needFOTAState == 3 ){
                    String tipMsg = getResources().getString(R.string.fota_new_txt).replace("%s", dfuName);
                    fotaContextTV.setText(tipMsg);
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing the reference makes every guarded service call below a no-op until the next
            // connection.
            mService = null;
        }
    };

//***************************************************************************************************

    private void showFOTAResult(int result) {
    }

    //***************************************************************************************************

    private static final int MSG_READ_DFUFLAG = 1;
    /**
     * "what" codes for mHandler. stopDialogDFU removes several of them in bulk, and
     * MSG_CLEAR_DFUREADY_FLAG is accepted by the handler without any action.
     */
    private static final int MSG_DFU_START = 2;
    private static final int MSG_DFU_RECONNECT = 3;
    private static final int MSG_STOP_DFUBLESCAN = 4;
    private static final int MSG_DFU_TIMEOUT = 5;
    private static final int MSG_DFU_FAIL = 6;

    private static final int MSG_SHOW_DFU_READY = 7;

    private static final int MSG_PROCESSSTEP_1 = 8;
    private static final int MSG_READY_DFU = 9;
    private static final int MSG_NEXT_DFU = 10;
    private static final int MSG_CLEAR_DFUREADY_FLAG = 11;
    private static final int MSG_SEND_DFU_CMD = 12;
    public int type;
    /**
     * Replaced in readyDFU and again at step one. initMainScreen fills its characteristicsQueue
     * before the first read.
     */
    public GPSBluetoothManager bluetoothManager;
    /**
     * Device chosen for the Bluetooth stage. null means none has been adopted yet, and the scan
     * callback adopts a device only while this is null.
     */
    private BluetoothDevice dfuDevice;

    private GPSDeviceConnectTask connectTask;
    private BroadcastReceiver connectionStateReceiver;
    private BroadcastReceiver bluetoothGattReceiver;
    private BroadcastReceiver progressUpdateReceiver;
    private BroadcastReceiver progressCompleteReceiver;
    /**
     * Hardware string handed to GPSSuotaManager. It is set from the stored device and cleared to
     * "" on failure and on completion.
     */
    private String dfuDeviceHardWare;
    private String dfuDeviceProductType;
    private int dfuDeviceOldVersion;
    /**
     * Built in DialogDfuInital. It stops the scan 30000 ms after startDeviceScan posts it.
     */
    private Runnable scanTimer;
    private ScannerApi scannerApi;
    private boolean isScanning = false;

    private static DeviceGPSV2FOTANBActivity instance;

    /**
     * Bound to the main looper passed from onCreate, so every step, teardown and UI change it
     * makes runs on the UI thread.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_NEXT_DFU:
                    // The current attempt is torn down first. Unless the manager reports that its
                    // reboot signal was sent, readyDFU is retried 2000 ms later with the same
                    // dfuDevice.
                    exitDFU();
                    if(!bluetoothManager.isRebootsignalSent()){
                        mHandler.sendEmptyMessageDelayed(MSG_READY_DFU, 2000);
                    }
                    break;
                case MSG_READY_DFU:
                    readyDFU();
                    break;
                case MSG_PROCESSSTEP_1: {
                    // A fresh GPSSuotaManager replaces the old one but keeps the connected device
                    // and the pending-refresh flag. It is then fed a synthetic
                    // "BluetoothGattUpdate" intent with step 1, the same action the GATT receiver
                    // passes to processStep.
                    BluetoothDevice deviceTemp = bluetoothManager.getDevice();
                    boolean refreshPending = bluetoothManager.isRefreshPending();
                    bluetoothManager = new GPSSuotaManager(DeviceGPSV2FOTANBActivity.this, dfuDeviceHardWare);
                    bluetoothManager.setDevice(deviceTemp);
                    bluetoothManager.setRefreshPending(refreshPending);
                    bluetoothManager.initParameterSettings(dfuDeviceHardWare, dfudevicecarriers, 27);
                    Intent intent = new Intent();
                    intent.setAction("BluetoothGattUpdate");
                    intent.putExtra("step", 1);
                    bluetoothManager.processStep(intent);
                    break;
                }
                case MSG_STOP_DFUBLESCAN:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)) {
                            stopDeviceScan(false);
                        }
                    } else {
                        stopDeviceScan(false);
                    }

                    break;

                case MSG_DFU_TIMEOUT://处理DFU超时或者失败
                    // The overall timeout stops scanning, drops queued retries, tears down the
                    // link and offers try again and Later. Unlike MSG_DFU_FAIL, it sends no
                    // exit-mode broadcast and keeps dfuDevice.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)) {
                            stopDeviceScan(false);
                        }
                    } else {
                        stopDeviceScan(false);
                    }
                    mHandler.removeMessages(MSG_READY_DFU);
                    mHandler.removeMessages(MSG_NEXT_DFU);
                    exitDFU();
                    fotaPercentContext.setText(R.string.dfu_status_error_msg);
                    fotaOk.setText(R.string.fota_fail_try_again);
                    fotaOk.setVisibility(View.VISIBLE);
                    fotaLater.setVisibility(View.VISIBLE);
                    break;
                case MSG_DFU_FAIL: {
                    // Clearing dfuDevice and the hardware string lets the next scan adopt a device
                    // afresh. Queued steps and retries are removed before the device is told to
                    // leave update mode, so none of them runs after the failure screen appears.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)) {
                            stopDeviceScan(false);
                        }
                    } else {
                        stopDeviceScan(false);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG, 3000);
                    dfuDevice = null;
                    dfuDeviceHardWare = "";
                    mHandler.removeMessages(MSG_PROCESSSTEP_1);
                    mHandler.removeMessages(MSG_READY_DFU);
                    mHandler.removeMessages(MSG_NEXT_DFU);
                    Intent intent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_NB_ExitDFUMode");
                    intent.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    exitDFU();
                    fotaPercentContext.setText(R.string.dfu_status_error_msg);
                    fotaOk.setText(R.string.fota_fail_try_again);
                    fotaOk.setVisibility(View.VISIBLE);
                    fotaLater.setVisibility(View.VISIBLE);
                    fotaPercentContext.setVisibility(View.VISIBLE);
                    break;
                }


                case MSG_SEND_DFU_CMD:
                    // Several queued requests collapse into a single MSG_NEXT_DFU 2000 ms later.
                    mHandler.removeMessages(MSG_SEND_DFU_CMD);
                    mHandler.sendEmptyMessageDelayed(MSG_NEXT_DFU, 2000);
                    break;

                case MSG_CLEAR_DFUREADY_FLAG:
                    break;

            }
        }
    }

    private MyHandler mHandler;

    /**
     * The scanner, settings and callback are built on the first start and reused, so stopScanning
     * stops the same callback instance. Low latency with a report delay of 0 delivers each
     * advertisement as it arrives. Both result paths hand the raw scan record bytes to
     * mDialogLeScanCallback.
     */
    private ScannerApi scannerApi21 = new ScannerApi() {
        List<ScanFilter> scanFilter;
        BluetoothLeScanner scanner;
        ScanSettings settings;
        ScanCallback callback;

        public void startScanning() {
            LogUtils.i(TAG,"startScanning21");
            if (scanner == null) {
                scanner = MyApplication.getBTAdapter().getBluetoothLeScanner();
                settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
                scanFilter = new ArrayList<>();
                callback = new ScanCallback() {
                    public void onScanResult(int callbackType, ScanResult result) {
                        mDialogLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }

                    public void onBatchScanResults(List<ScanResult> results) {
                        Iterator<ScanResult> resultIterator = results.iterator();

                        while (resultIterator.hasNext()) {
                            ScanResult result = resultIterator.next();
                            mDialogLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        }

                    }
                };
            }
            // 手机定位开关打开时不使用过滤器
            if (isCanGPSLocation()) {
                scanner.startScan(null, settings, callback);
            } else {
                scanner.startScan(scanFilter, settings, callback);
            }
        }

        public void stopScanning() {
            if (scanner != null) {
                scanner.stopScan(callback);
            }
        }
    };

    /**
     * Uses the adapter's older startLeScan and stopLeScan with mDialogLeScanCallback directly.
     * DialogDfuInital selects scannerApi21 as the active scanner.
     */
    private ScannerApi scannerApi19 = new ScannerApi() {
        public void startScanning() {
            LogUtils.i(TAG,"startScanning19");
            MyApplication.getBTAdapter().startLeScan(mDialogLeScanCallback);
        }

        public void stopScanning() {
            MyApplication.getBTAdapter().stopLeScan(mDialogLeScanCallback);
        }
    };


    private BluetoothAdapter.LeScanCallback mDialogLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Matching runs on the UI thread because dfuDevice and mHandler are shared with the
        // handler. A match needs the old SPOTA service UUID among the advertised UUIDs and the
        // device address equal to mac, ignoring case. The first match becomes dfuDevice and
        // schedules readyDFU 1000 ms later, and later matches do not schedule it again.
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                public void run() {
                    List<UUID> advertisedUuids = Uuid.parseFromAdvertisementData(scanRecord);
                    LogUtils.i(TAG, "UUid==" + advertisedUuids.toString());

                    for (UUID uuid : advertisedUuids) {
                        if ((uuid.equals(Statics.SPOTA_SERVICE_UUID_OLD)) && mac.toLowerCase().equals( device.getAddress().toLowerCase() ) ) {
                            if (dfuDevice == null) {
                                dfuDevice = device;
                                LogUtils.i(TAG, "搜索到设备" + device.getAddress());
                                mHandler.sendEmptyMessageDelayed(MSG_READY_DFU,1000);
                            } else {
                                Message message = Message.obtain();
                                mHandler.sendMessage(message);
                                Log.i(TAG, "mDialogLeScanCallback 2 ");
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * The ready_nb_91_dfu broadcast restarts the update through the service only after OK was
     * accepted and before any MESSAGE_N91DFU_STATE event has arrived.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.shenzhen.android.cube.ready_nb_91_dfu".equals(action)) {
                if (mService != null && isClickOk && !is91DfuSatte) {
                    mService.setGPSV2FOTAStart(mac, imei);
                }
            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB".equals(action)
                    && intent.getStringExtra("com.dalnero.cube.EXTRA_DEVICE_MAC").equals(mac)
                    && mService != null && isClickOk && !mService.getNBConnectState(mac)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN);
            }
        }
    };

    /**
     * Selects scannerApi21 and builds scanTimer. When the timer fires, it stops the scan with flag
     * true, which only logs when no device was found.
     */
    private void DialogDfuInital(){
        scannerApi = scannerApi21;
        application = MyApplication.getInstance();
        isScanning = false;
        scanTimer = new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)) {
                        stopDeviceScan(true);
                    }
                } else {
                    stopDeviceScan(true);
                }

            }
        };
    }

    /**
     * Clearing dfuDevice first lets the first matching advertisement of this scan become the
     * target. The posted scanTimer ends the scan after 30000 ms unless it is stopped sooner.
     */
    private void startDeviceScan() {
        dfuDevice = null;
        isScanning = true;
        scannerApi.startScanning();
        mHandler.postDelayed(scanTimer, 30000);

    }

    /**
     * isScanning makes repeat calls skip the stop, and removing scanTimer keeps the timer from
     * firing for a scan already stopped. flag is true only on the timer path, where a missing
     * device is logged.
     */
    private void stopDeviceScan(boolean flag) {
        if (isScanning) {
            isScanning = false;
            mHandler.removeCallbacks(scanTimer);
            scannerApi.stopScanning();
        }

        if (dfuDevice == null && flag) {
            LogUtils.i("TAG", "MSG_DFU_TIMEOUT111");
        }
    }

    /**
     * Returns true when the GPS provider is enabled, and also when no location service is
     * available.
     */
    private boolean isCanGPSLocation(){//手机定位系统
        LocationManager locationManager;
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return true;
    }

    /**
     * 300000 ms (5 minutes) is the overall limit armed at scan start. DFUTIMEOUT_DELAY2, 120000 ms
     * (2 minutes), is re-armed on every Bluetooth progress update. CLEAR_DFUREADY_FLAG delays the
     * flag-clear message by 3000 ms.
     */
    private static final int DFUTIMEOUT_DELAY = 300000;
    private static final int DFUTIMEOUT_DELAY2 = 120000;
    private static final int CLEAR_DFUREADY_FLAG = 3000;

    private void stopDialogDFU() {
        // Tears down everything the Bluetooth stage can leave behind: the scan, queued step and
        // timeout messages, the connect task, the shared GATT, the four stage receivers and the
        // static instance. The scan stop is skipped on Android 12 and later without
        // BLUETOOTH_SCAN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)) {
                stopDeviceScan(false);
            }
        } else {
            stopDeviceScan(false);
        }

        mHandler.removeMessages(MSG_READ_DFUFLAG);
        mHandler.removeMessages(MSG_DFU_START);
        mHandler.removeMessages(MSG_STOP_DFUBLESCAN);
        mHandler.removeMessages(MSG_DFU_TIMEOUT);
        mHandler.removeMessages(MSG_DFU_FAIL);
        mHandler.removeMessages(MSG_PROCESSSTEP_1);
        mHandler.removeMessages(MSG_READY_DFU);
        mHandler.removeMessages(MSG_NEXT_DFU);

        if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectTask.cancel();
        }

        connectTask = null;
        GPSBluetoothGattSingleton.releaseGatt();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressCompleteReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        instance = null;
        mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG,CLEAR_DFUREADY_FLAG);
    }

    /**
     * Non-null only between a readyDFU call and the next stopDialogDFU, so callers must check for
     * null.
     */
    public static DeviceGPSV2FOTANBActivity getInstance() {
        return instance;
    }

    public void initMainScreen() {
        // When there is no GATT, or it has no services, the attempt is retried through
        // MSG_NEXT_DFU after 2000 ms. Otherwise the wanted characteristics are queued for reading,
        // and the SPOTA memory-info characteristic is stored on the singleton instead of being
        // queued. The first read then starts, and step one is scheduled 1000 ms later. Any pending
        // step one is removed first so only one stays queued.
        if (GPSBluetoothGattSingleton.getGatt() == null) {
            mHandler.removeMessages(MSG_PROCESSSTEP_1);
            mHandler.sendEmptyMessageDelayed(MSG_NEXT_DFU, 2000);
        } else if (GPSBluetoothGattSingleton.getGatt().getServices() == null) {
            GPSBluetoothGattSingleton.releaseGatt();
            mHandler.removeMessages(MSG_PROCESSSTEP_1);
            mHandler.sendEmptyMessageDelayed(MSG_NEXT_DFU, 2000);
        } else {
            Iterator iterator = GPSBluetoothGattSingleton.getGatt().getServices().iterator();

            while (iterator.hasNext()) {
                BluetoothGattService gattService = (BluetoothGattService) iterator.next();
                Iterator characteristicIterator = gattService.getCharacteristics().iterator();

                while (characteristicIterator.hasNext()) {
                    BluetoothGattCharacteristic gattCharacteristic = (BluetoothGattCharacteristic) characteristicIterator.next();
                    LogUtils.i("OTAV11", "UUID" + gattCharacteristic.getUuid());
                    if (gattCharacteristic.getUuid().equals(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
                        bluetoothManager.characteristicsQueue.add(gattCharacteristic);
                    }else  if (gattCharacteristic.getUuid().equals(Constant.ORBIT_CHARACTERISTIC_UUID)) {
                        bluetoothManager.characteristicsQueue.add(gattCharacteristic);
                    } else if (gattCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
                        bluetoothManager.characteristicsQueue.add(gattCharacteristic);
                    } else if (gattCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
                        bluetoothManager.characteristicsQueue.add(gattCharacteristic);
                    } else if (gattCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
                        bluetoothManager.characteristicsQueue.add(gattCharacteristic);
                    } else if (gattCharacteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
                        bluetoothManager.characteristicsQueue.add(gattCharacteristic);
                    } else if (gattCharacteristic.getUuid().equals(Statics.SPOTA_MEM_INFO_UUID)) {
                        GPSBluetoothGattSingleton.setSpotaMemInfoCharacteristic(gattCharacteristic);
                    }
                }
            }
            bluetoothManager.readNextCharacteristic();
            mHandler.removeMessages(MSG_PROCESSSTEP_1);
            mHandler.sendEmptyMessageDelayed(MSG_PROCESSSTEP_1, 1000);
        }
    }

    private void readyDFU() {
        // Publishes this screen through getInstance for the length of the attempt, replacing any
        // earlier value.
        if (instance != null) {
            instance = null;
        }
        instance = this;
        connectionStateReceiver = new GPSBluetoothGattReceiver() {
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                int connectionState = intent.getIntExtra("state", 0);
                // The "state" extra defaults to 0 when missing, which connectionStateChanged
                // treats as a dropped link.
                connectionStateChanged(connectionState);
            }
        };
        bluetoothGattReceiver = new GPSBluetoothGattReceiver() {
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                if (bluetoothManager != null) {
                    // A non -1 "error" extra is reported to the service as "DFU-Failed-msg="
                    // followed by the code, before the intent reaches the manager. Intents that
                    // arrive while no manager exists are dropped.
                    intent.getIntExtra("step", -1);
                    int error = intent.getIntExtra("error", -1);
                    if( error != -1 && mService != null ){
                        mService.reportNBFotaStatus( mac, imei, "DFU-Failed-msg="+error );
                    }
                    intent.getIntExtra("memDevValue", -1);
                    bluetoothManager.processStep(intent);
                }
            }
        };
        progressUpdateReceiver = new GPSBluetoothGattReceiver() {
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // The percentage comes from the "progess" extra, with 0 when absent. 100 or more
                // clears the stored failures and completes with type -6. A value from 1 to 99,
                // such as 42, updates the bar to 42 with total 100. 0 or below still updates the
                // bar, with total 0.
                int progress = intent.getIntExtra("progess", 0);
                if (progress >= 100) {
                    //升级成功
                    DateUtil.clearDFUError( mContext, mac );
                    updateProgressBar(-6, 100, 0, false, false);
                } else if( progress > 0 ){
                    updateProgressBar(0, progress, 100, false, false);
                } else {
                    updateProgressBar(0, progress, 0, false, false);
                }
            }
        };
        progressCompleteReceiver = new GPSBluetoothGattReceiver() {
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // A ProgressComplete broadcast is handled as a failure through type -8.
                updateProgressBar(-8, 0, 0, false, false);
            }
        };
        // The receivers are registered before the connect task starts, so the connection and GATT
        // broadcasts it leads to have listeners.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver, new IntentFilter("ConnectionState"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothGattReceiver, new IntentFilter("BluetoothGattUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressUpdateReceiver, new IntentFilter("ProgressUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressCompleteReceiver, new IntentFilter("ProgressComplete"));
        // The found device is also stored on the application object, which connectionStateChanged
        // later resets through resetToDefaults.
        application.device = dfuDevice;
        bluetoothManager = new GPSSuotaManager(this, dfuDeviceHardWare);
        bluetoothManager.setDevice(application.device);
        if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectTask.cancel();
        }

        connectTask = null;
        connectTask = new GPSDeviceConnectTask(this, application.device) {
            protected void onProgressUpdate(BluetoothGatt... values) {
                super.onProgressUpdate(values);
            }

            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        };
        connectTask.execute();
    }

    private void connectionStateChanged(int connectionState) {
        // State 0 refreshes and closes any shared GATT, resets the application defaults and sends
        // MSG_NEXT_DFU at once, which retries readyDFU 2000 ms later. State 2 cancels the pending
        // overall timeout, and other states are ignored.
        switch (connectionState) {
            case 0:
                if (GPSBluetoothGattSingleton.getGatt() != null) {
                    GPSBluetoothManager.refresh(GPSBluetoothGattSingleton.getGatt());
                    GPSBluetoothGattSingleton.getGatt().close();
                }
                application.resetToDefaults();
                mHandler.sendEmptyMessage(MSG_NEXT_DFU);
                break;
            default:
                break;
            case 2:
                mHandler.removeMessages(MSG_DFU_TIMEOUT);
                LogUtils.i("TAG", "MSG_DFU_TIMEOUT222");
                break;

        }

    }

    private void exitDFU() {
        // Unlike stopDialogDFU, this leaves the scan, the queued messages and the static instance
        // alone and only ends the connection side. An IllegalArgumentException from unregistering
        // is logged rather than propagated.
        LogUtils.i("exitDFU","exitDFU");
        if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectTask.cancel();
        }

        connectTask = null;
        GPSBluetoothGattSingleton.releaseGatt();

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressCompleteReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }


    }

    // messageType: -6 升级完成, -8 升级失败, 其他值为进度更新
    private void updateProgressBar(final int messageType, final int part, final int total, final boolean error, final boolean success) {
        // Every case posts to the UI thread. With error true, the timeout handling runs at once.
        // Otherwise the bar and label show part, for example 42 gives the title followed by
        // ":42%", and the 120000 ms timeout is re-armed. Type -6 draws 100% and calls
        // ShowDFUDialog(2) 5000 ms later.
        switch (messageType) {
            default:
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (error) {
                            mHandler.removeMessages(MSG_DFU_TIMEOUT);
                            mHandler.sendEmptyMessage(MSG_DFU_TIMEOUT);
                            LogUtils.i("TAG", "MSG_DFU_TIMEOUT444");
                        } else {

                            fotaProgressBar.setProgress(part);
                            fotaPercentContext.setText(contextMsg+":"+part + "%");
                            mHandler.removeMessages(MSG_DFU_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_DFU_TIMEOUT, DFUTIMEOUT_DELAY2);
                        }

                    }
                });
                break;
            case -8:
                runOnUiThread(new Runnable() {
                    public void run() {
                        mHandler.removeMessages(MSG_DFU_TIMEOUT);
                        // The overall timeout is cancelled so it cannot run its own teardown after
                        // the failure has been handled.
                        mHandler.sendEmptyMessage(MSG_DFU_FAIL);
                        LogUtils.i("TAG", "MSG_DFU_TIMEOUT333");
                    }
                });
                break;
            case -6:
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Clearing the device and hardware means any later scan adopts a device
                        // afresh rather than reusing this one.
                        dfuDevice = null;
                        dfuDeviceHardWare = "";
                        fotaProgressBar.setProgress(100);
                        fotaPercentContext.setText(contextMsg+":100%");
                        new Handler( getMainLooper() ).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ShowDFUDialog(2);
                                mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG,3000);
                            }
                        },5000);

                    }
                });
                break;
        }
    }

    /**
     * Only needShow 2 is acted on. It cancels the timeout, clears the service's can-update flag,
     * reads the state again, tears down the link, posts MESSAGE_BLE_DFU_SUESS and calls
     * setNBFOTAN52 on the service. It then shows either the next stage or completion.
     */
    protected void ShowDFUDialog(final int needShow) {

        if (needShow == 2) {
            mHandler.removeMessages(MSG_DFU_TIMEOUT);
            if( mService != null && !TextUtils.isEmpty(mac) ){
                mService.setCandfu(mac,false);
            }
            needFOTAState = mService != null ? mService.getNBFOTAState( mac ) : needFOTAState;
            exitDFU();
            NBMessageEvent disEvent = new NBMessageEvent();
            disEvent.mac = mac;
            disEvent.imei = imei;
            disEvent.code = "MESSAGE_BLE_DFU_SUESS";
            EventBus.getDefault().post(disEvent);
            if( mService != null ){
                mService.setNBFOTAN52(mac);
            }
            LogUtils.i(TAG,"needFOTAState=="+ needFOTAState);
            // A state above 1 leaves a network stage. Bit 2 selects the NCS title, so 2, 3 and 6
            // show NCS and 4 or 5 show modem, and the bar restarts at 0 for that stage.
            if(  needFOTAState > 1 ){
                progressBarValue = 0;
                if( ( needFOTAState & 2 )== 2 ){
                    contextMsg = getResources().getString(R.string.fota_ncs_title);
                    LogUtils.i(TAG, "NBTrackerA mDfuProgressListenerA 升级NCSneedFOTAState: " + needFOTAState);
                    if( mService != null ){
                        mService.reportNBFotaStatus(mac, imei, "Bluetooth-Complete-upatate-[1/2]");
                    }
                } else {
                    contextMsg = getResources().getString(R.string.fota_modem_title);
                }
                fotaPercentContext.setText(contextMsg);
                fotaProgressBar.setProgress(0);
            } else {
                // No stage remains. The device is told to leave update mode, the service records
                // "[1/1]", OK is shown with the completed text, and the stored failure time is
                // reset to -1.
                if( mService != null ){
                    mService.setCandfu(mac, false);
                }
                Intent disconnect = new Intent( "com.shenzhen.android.cube.proximity.BROADCAST_NB_ExitDFUMode" );
                disconnect.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(disconnect);
                if( mService != null ){
                    mService.reportNBFotaStatus(mac, imei, "Bluetooth-Complete-upatate-[1/1]");
                }
                LogUtils.i(TAG,"升级成功");
                fotaPercentContext.setText(R.string.dfu_status_completed);
                fotaOk.setText(R.string.ok);
                fotaOk.setVisibility(View.VISIBLE);
                DateUtil.saveDFUErrortime(mContext,mac,-1);
            }
        }
    }

    /**
     * Lets scan start and stop be swapped between the two scanner variants without touching
     * startDeviceScan or stopDeviceScan.
     */
    private interface ScannerApi {
        void startScanning();

        void stopScanning();
    }

}
