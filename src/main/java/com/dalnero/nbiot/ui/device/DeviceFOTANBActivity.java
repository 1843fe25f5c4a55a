/*
 * Runs the firmware update screen for one device, which is identified by the mac and imei intent
 * extras. Progress arrives on two paths: EventBus NBMessageEvent messages from the device side,
 * and the DFU library's progress listener. Both paths update the same progress bar, label and
 * buttons, and share progressBarValue, contextMsg and needFOTAState. The OK button asks the bound
 * BleProfileService to start the update; a later backup event picks a bundled firmware zip by
 * dfuPosition and starts DfuService. The service is bound only between onResume and onPause, so
 * every service call checks for null, while EventBus and the DFU listener stay registered from
 * onCreate to onDestroy.
 */
package com.dalnero.nbiot.ui.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.service.DfuService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.NBMessageEvent;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceFOTANBActivity extends BaseActivity {
    private Context mContext;
    /**
     * Device address from the intent. It must be non-null, because every event handler calls
     * mac.equals on it to ignore events from other devices.
     */
    private String mac;

    /**
     * The what code of the self-reposting handler message. It is removed when a backup event
     * arrives and again in onDestroy.
     */
    private static final int MSG_SEND_DFU_CMD = 1001;
    /**
     * Bound service instance. It is non-null only from onServiceConnected until the unbind in
     * onPause or a disconnect.
     */
    private BleProfileService mService;
    /**
     * Holds the result of bindService, so cancelService unbinds only when binding succeeded.
     */
    private boolean mBound;
    private TextView fotaPercentContext, fotaOk, fotaLater;
    private TextView fotaContextTV;
    private ProgressBar fotaProgressBar;

    private DfuProgressListener mDfuProgressListener;
    /**
     * Upgrade type from the intent, default 0. Only the value 1 makes the Later button leave DFU
     * mode and record an error time.
     */
    private int ugpradetype;
    /**
     * Index from the intent that picks the bundled firmware zip when a backup event arrives. The
     * default -1, and any value without a branch, starts nothing.
     */
    private int dfuPosition;
    private DeviceModelDao deviceModelDao;
    private DeviceModel deviceModel;
    private String imei;
    /**
     * Stage label used as the prefix of the percent text. It is set from fotaType and switched
     * when a later stage begins.
     */
    private String contextMsg;
    /**
     * Bitmask of update stages still pending, read from the service. 0 means none; values above 1
     * mean a further NCS or modem stage follows the Bluetooth-chip stage.
     */
    private int needFOTAState;
    /**
     * Last shown percent, 0 to 100. It starts from the intent so a reopened screen can show an
     * update already under way, and it is reset to 0 between stages.
     */
    private int progressBarValue;
    private String fotaType;
    private static final String TAG = "DeviceFOTANBActivity";

    private SelfNoTitleSingleButtonDialog completedDialog;
    private MyHandler mHandler;
    private String dfuName;
    /**
     * Set once the OK button starts an update. It gates the restart on the ready broadcast and the
     * state re-read on rebinding.
     */
    private boolean isClickOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_fota);
        applyInsets(findViewById(R.id.root));
        mContext = this;
        mac = getIntent().getStringExtra("mac");
        imei = getIntent().getStringExtra("imei");
        dfuName = getIntent().getStringExtra("dfuName");
        // A missing name becomes empty, so the %s replacement in onServiceConnected always
        // receives a non-null string.
        if (TextUtils.isEmpty(dfuName)) {
            dfuName = "";
        }
        progressBarValue = getIntent().getIntExtra("progressBarValue", 0);
        dfuPosition = getIntent().getIntExtra("dfuPosition", -1);
        ugpradetype = getIntent().getIntExtra("ugpradetype", 0);
        fotaType = getIntent().getStringExtra("fotaType");
        mHandler = new MyHandler();
        LogUtils.i(TAG, "NBTrackerA dfuPosition:  " + dfuPosition);
        LogUtils.i(TAG, "NBTrackerA dfuPosition:  " + fotaType);
        // initView must run before initData, which writes to the views. initData must run before
        // the listener registration below, because it creates mDfuProgressListener.
        initView();
        initData();
        // EventBus and the DFU listener stay registered until onDestroy, so events still update
        // the views while the screen is paused; service calls made then are skipped by their null
        // checks.
        EventBus.getDefault().register(this);
        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);

    }

    /**
     * Handles device events on the main thread, routed by code. Each branch ignores events whose
     * mac differs from this screen's, and a code matching none of the four is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNBDeviceConnSate(NBMessageEvent e) {
        if (e.code.equals("MESSAGE_DEVICE_DFU_BACKUP")) {
            // Any backup event, even one for another device, stops the repeating handler message.
            mHandler.removeMessages(MSG_SEND_DFU_CMD);
            if (mac.equals(e.mac)) {
                Log.e(TAG, " NBTrackerA isCandfu entered entered DFU dfuPosition " + dfuPosition);
                // Builds the DFU start request for the event's address. The bond is not kept, and
                // the library's experimental buttonless Secure DFU is enabled.
                final DfuServiceInitiator starter = new DfuServiceInitiator(e.mac).setKeepBond(false);
                starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                // Each listed position starts DfuService with its own bundled zip; positions 20
                // and 21 share one package. A position without a branch starts no transfer.
                if (dfuPosition == 0) {
                    starter.setZip(R.raw.cube_gps_v10_a_cha);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 1) {
                    starter.setZip(R.raw.cube_gps_v10_a_usa);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 2) {
                    starter.setZip(R.raw.cube_gps_v10_b_cha_181);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 3) {
                    starter.setZip(R.raw.cube_gps_v10_b_usa_181);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 5) {
                    starter.setZip(R.raw.cube_gps_v10_lb_usa);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 6) {
                    // Position 6 uses the 531 firmware package.
                    starter.setZip(R.raw.gps_531_v027);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 20) {
                    starter.setZip(R.raw.cube_gps_v10_b_truphone_186);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 21) {
                    starter.setZip(R.raw.cube_gps_v10_b_truphone_186);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 22) {
                    starter.setZip(R.raw.cube_gps_v10_c_truphone_186);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 24) {
                    starter.setZip(R.raw.gps_pro_a0_dual_1023_cube_ts);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 26) {
                    starter.setZip(R.raw.cube_gps_v10_b_cha_186);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 27) {
                    starter.setZip(R.raw.cube_gps_v10_c_cha_t_186);
                    starter.start(mContext, DfuService.class);
                } else if (dfuPosition == 23) {
                    starter.setZip(R.raw.cube_gps_v2_28);
                    starter.start(mContext, DfuService.class);
                }

            }
        } else if (e.code.equals("MESSAGE_FOTA_PROGRESS")) {
            //从机的进度回传;
            if (mac.equals(e.mac)) {
                if (mac.equals(e.mac)) {
                    // Keeps the highest percent seen, so a late lower report cannot move the bar
                    // back. For example, at 40 a report of 35 leaves 40, while a report of 55
                    // moves it to 55.
                    if (progressBarValue < e.data2) {
                        progressBarValue = e.data2;
                    }
                    fotaProgressBar.setProgress(progressBarValue);
                    fotaPercentContext.setText(contextMsg + ":  " + progressBarValue + "%");
                    Log.e(TAG, " NBTrackerA MESSAGE_FOTA_PROGRESS " + needFOTAState);
                    // While a transfer runs, the bar and percent text are shown and both buttons
                    // are hidden.
                    fotaProgressBar.setVisibility(View.VISIBLE);
                    fotaPercentContext.setVisibility(View.VISIBLE);
                    fotaOk.setVisibility(View.INVISIBLE);
                    fotaLater.setVisibility(View.INVISIBLE);
                }
            }
        } else if (e.code.equals("MESSAGE_FOTA_FINISH")) {
            if (mac.equals(e.mac)) {
                // Each finish resets the percent, so a following stage starts from 0.
                progressBarValue = 0;
                // A data2 of 0 means success; any other value is handled as a failure in the else
                // branch.
                if (e.data2 == 0) {
                    //更新结束
                    if (mService != null) {
                        // Re-reads the pending stages. If the service is not bound, the last known
                        // needFOTAState is used instead.
                        needFOTAState = mService.getNBFOTAState(mac);
                    }
                    if (needFOTAState == 0) {
                        // Stores -1 as this device's error time once the whole update has
                        // succeeded.
                        DateUtil.saveDFUErrortime(mContext, mac, -1);
                        //退出dfu模式
                        Intent commonIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_NB_ExitDFUMode");
                        commonIntent.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(commonIntent);
                        fotaPercentContext.setText(R.string.dfu_status_completed);
                        fotaOk.setText(R.string.ok);
                        fotaOk.setVisibility(View.VISIBLE);
                        fotaPercentContext.setVisibility(View.VISIBLE);
                        if (mService != null) {
                            mService.reportNBFotaStatus(mac, imei, e.data);
                        }
                        // Posts a follow-up event carrying this device's imei and mac for other
                        // subscribers.
                        NBMessageEvent nbMessageEvent = new NBMessageEvent();
                        nbMessageEvent.code = "MESSAGE_READ_NBDEVICE_MODEMFW";
                        nbMessageEvent.imei = imei;
                        nbMessageEvent.mac = mac;
                        EventBus.getDefault().post(nbMessageEvent);

                    } else {
                        // Stages remain, so the screen switches to the modem label at 0%, because
                        // progressBarValue was just reset, and reports Modem to the service.
                        contextMsg = getResources().getString(R.string.fota_modem_title);
                        fotaPercentContext.setText(contextMsg + ":  " + progressBarValue + "%");
                        fotaPercentContext.setVisibility(View.VISIBLE);
                        fotaProgressBar.setProgress(0);
                        if (mService != null) {
                            mService.reportNBFotaStatus(mac, imei, "Modem");
                        }
                    }
                } else {
                    //失败
                    Intent commonIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_NB_DFU_FAIL");
                    commonIntent.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(commonIntent);
                    fotaPercentContext.setText(R.string.dfu_status_error_msg);
                    fotaOk.setText(R.string.fota_fail_try_again);
                    fotaOk.setVisibility(View.VISIBLE);
                    fotaLater.setVisibility(View.VISIBLE);
                    fotaPercentContext.setVisibility(View.VISIBLE);
                    if (mService != null) {
                        mService.reportNBFotaStatus(mac, imei, e.data);
                    }
                    // The failure time is stored in whole seconds, and the per-device error count
                    // is raised by one; for example, a stored count of 2 becomes 3.
                    long time = System.currentTimeMillis() / 1000;
                    int dfuErrorCount = DateUtil.readDFUErrorCount(mContext, mac);
                    dfuErrorCount++;
                    DateUtil.saveDFUErrorIndex(mContext, mac, dfuErrorCount);
                    DateUtil.saveDFUErrortime(mContext, mac, time);
                }
            }
        } else if (e.code.equals("MESSAGE_FOTA_FORCE_STOP")) {
            if (mac.equals(e.mac)) {
                // A forced stop resets progress, leaves DFU mode and shows a dialog whose button
                // closes the screen.
                progressBarValue = 0;
                //退出dfu模式
                Intent commonIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_NB_ExitDFUMode");
                commonIntent.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(commonIntent);
                showFOTAResult(R.string.dfu_status_aborted_msg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
        // The receiver is registered in onResume and removed in onPause; removing it here again
        // does no harm.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
        // Drops any pending repeat, so the handler has no queued work for this screen.
        mHandler.removeMessages(MSG_SEND_DFU_CMD);
    }

    /**
     * Listens for the ready action. It asks the service to start the update for this device again,
     * but only while the service is bound and only after OK was tapped.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.shenzhen.android.cube.ready_nb_91_dfu".equals(action)) {
                if (mService != null) {
                    if (isClickOk)
                        mService.setGPSFOTAStart(mac);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver and the service binding are paired with onResume, so neither stays active
        // while the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
        cancelService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before binding. It ignores the broadcast until mService is
        // set.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
        setupService();
    }

    private void initView() {
        fotaPercentContext = findViewById(R.id.fota_percent);
        fotaProgressBar = findViewById(R.id.progressBar);
        fotaOk = findViewById(R.id.fota_ok);
        fotaLater = findViewById(R.id.fota_later);
        fotaContextTV = findViewById(R.id.fota_context_title);
    }

    /**
     * Handles the Later and OK buttons. Neither button does anything while the service is unbound.
     */
    public void onClick(View clickView) {
        switch (clickView.getId()) {
            case R.id.fota_later:
                if (mService != null) {
                    // Only upgrade type 1 leaves DFU mode and stores the current time in seconds
                    // as the error time before closing; other types just close.
                    if (ugpradetype == 1) {
                        //退出dfu模式
                        Intent commonIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_NB_ExitDFUMode");
                        commonIntent.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(commonIntent);
                        long time = System.currentTimeMillis() / 1000;
                        DateUtil.saveDFUErrortime(mContext, mac, time);
                    }
                    finish();
                }
                break;
            case R.id.fota_ok:
                Log.e(TAG, " NBTrackerA setGPSFOTAStartA fota_ok ");
                if (mService != null) {
                    // Either branch starts the update through setGPSFOTAStart. A true result
                    // switches the screen to the progress view; false closes the screen.
                    if (deviceModelDao.queryByImei(imei).hardware.equals("CUBE_GPS_V2")) {
                        if (mService.setGPSFOTAStart(mac)) {
                            isClickOk = true;
                            fotaPercentContext.setVisibility(View.VISIBLE);
                            fotaProgressBar.setVisibility(View.VISIBLE);
                            fotaOk.setVisibility(View.INVISIBLE);
                            fotaLater.setVisibility(View.INVISIBLE);
                        } else {
                            finish();
                        }
                    } else {
                        if (mService.setGPSFOTAStart(mac)) {
                            isClickOk = true;
                            fotaPercentContext.setVisibility(View.VISIBLE);
                            fotaProgressBar.setVisibility(View.VISIBLE);
                            fotaOk.setVisibility(View.INVISIBLE);
                            fotaLater.setVisibility(View.INVISIBLE);
                        } else {
                            finish();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the device record, chooses the stage label from fotaType (N52, Modem or NCS), sets the
     * first view state, then creates the DFU listener that onCreate registers.
     */
    private void initData() {
        deviceModelDao = new DeviceModelDao(mContext);
        deviceModel = deviceModelDao.queryByImei(imei);

        if (fotaType.equals("N52")) {
            contextMsg = getResources().getString(R.string.fota_n52_title);
        } else if (fotaType.equals("Modem")) {
            contextMsg = getResources().getString(R.string.fota_modem_title);
        } else if (fotaType.equals("NCS")) {
            contextMsg = getResources().getString(R.string.fota_ncs_title);
        }

        LogUtils.i(TAG, "fotaProgressBar" + progressBarValue);
        // A positive starting percent means an update is already running, so progress is shown and
        // the buttons are hidden. At 0 the buttons are shown and progress is hidden.
        if (progressBarValue > 0) {
            fotaPercentContext.setText(contextMsg + ":  " + progressBarValue + "%");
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
        // Callbacks from the DFU library for the Bluetooth-chip transfer. They update the same
        // views and shared fields as the event path.
        mDfuProgressListener = new DfuProgressListenerAdapter() {
            @Override
            public void onDeviceConnecting(String deviceAddress) {
                LogUtils.i(TAG, "NBTrackerA mDfuProgressListenerA onDeviceConnecting: " + deviceAddress);
            }

            @Override
            public void onDfuProcessStarting(String deviceAddress) {
                LogUtils.i(TAG, "NBTrackerA mDfuProgressListenerA onDfuProcessStarting: " + deviceAddress);
            }

            @Override
            public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
                fotaProgressBar.setProgress(percent);
                // Takes the library's percent as given, while the event path keeps the maximum
                // seen.
                progressBarValue = percent;
                fotaPercentContext.setText(contextMsg + ":" + progressBarValue + "%");
                fotaProgressBar.setVisibility(View.VISIBLE);
                fotaPercentContext.setVisibility(View.VISIBLE);
                fotaOk.setVisibility(View.INVISIBLE);
                fotaLater.setVisibility(View.INVISIBLE);
                LogUtils.i(TAG, "NBTrackerA mDfuProgressListenerA onProgressChanged: " + percent);
            }

            @Override
            public void onDfuCompleted(String deviceAddress) {
                LogUtils.i(TAG, "NBTrackerA mDfuProgressListenerA onDfuCompleted: " + deviceAddress);
                // Reports that the Bluetooth-chip stage is done and reads the remaining stages
                // from the service when it is bound.
                if (mService != null) {
                    // Tells the service this stage is done, then reads the remaining stages.
                    // Without a bound service the earlier needFOTAState stays in use.
                    mService.setNBFOTAN52(mac);
                    needFOTAState = mService.getNBFOTAState(mac);
                }
                DateUtil.saveDFUErrortime(mContext, mac, -1);
                if (mService != null) {
                    mService.reportNBFotaStatus(mac, imei, "Bluetooth-Complete");
                }

                // A value above 1 means another stage follows. For example, 3 has the 2 bit set
                // and moves to NCS, while 4 does not and moves to Modem. A value of 0 or 1 ends
                // the update here.
                if (needFOTAState > 1) {
                    progressBarValue = 0;
                    // bit 2 set: NCS update follows, otherwise modem update
                    if ((needFOTAState & 2) == 2) {
                        contextMsg = getResources().getString(R.string.fota_ncs_title);
                        LogUtils.i(TAG, "NBTrackerA mDfuProgressListenerA 升级NCS" + "needFOTAState: " + needFOTAState);
                        if (mService != null) {
                            mService.reportNBFotaStatus(mac, imei, "NCS");
                        }
                    } else {
                        contextMsg = getResources().getString(R.string.fota_modem_title);
                        if (mService != null) {
                            mService.reportNBFotaStatus(mac, imei, "Modem");
                        }
                    }
                    fotaPercentContext.setText(contextMsg);
                    fotaProgressBar.setProgress(0);
                } else {
                    //更新结束
                    //退出dfu模式
                    Intent commonIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_NB_ExitDFUMode");
                    commonIntent.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(commonIntent);
                    fotaPercentContext.setText(R.string.dfu_status_completed);
                    fotaOk.setText(R.string.ok);
                    fotaOk.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String deviceAddress, int error, int errorType, String message) {
                LogUtils.i(TAG, "NBTrackerA mDfuProgressListenerA onError: " + message);
                // Leaving DFU mode and reporting the error message need the service, so both are
                // skipped when it is unbound. The error is still saved locally and shown.
                if (mService != null) {
                    //退出dfu模式
                    Intent commonIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_NB_ExitDFUMode");
                    commonIntent.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", mac);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(commonIntent);
                    mService.Command28_ReportDFUError(message, mac);
                }
                DateUtil.saveDFUError(mContext, mac);
                long time = System.currentTimeMillis() / 1000;
                fotaPercentContext.setText(R.string.dfu_status_error_msg);
                fotaOk.setText(R.string.ok);
                fotaOk.setVisibility(View.VISIBLE);
                fotaLater.setVisibility(View.INVISIBLE);
                fotaPercentContext.setVisibility(View.VISIBLE);
            }
        };

    }

    /**
     * Back returns without calling the base class, so its default back handling is skipped; all
     * other keys go to the base class.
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
     * Unbinds only if bindService succeeded. mService is cleared in every case, so guarded calls
     * are skipped while paused.
     */
    private void cancelService() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }

    /**
     * Starts the service through startLocalService and then binds to it, passing buttonType -1 as
     * an extra. The bind result is kept in mBound for cancelService.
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
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Casts to the service's LocalBinder, so the service must run in this process.
            mService = ((BleProfileService.LocalBinder) service).getService();
            // After OK was tapped, the pending stages are read again, so a rebind after a pause
            // shows the current state.
            if (isClickOk) {
                needFOTAState = mService.getNBFOTAState(mac);
            }
            LogUtils.i(TAG, "needFOTAState" + needFOTAState);
            // needFOTAState stays at its default 0 until a finish event or a bind after OK changes it, so on first
            // bind the "new firmware" text is shown.
            if (needFOTAState == 0) {
                final String contextString = getResources().getString(R.string.fota_new_txt).replace("%s", dfuName);
                fotaContextTV.setText(contextString);
                // With nothing pending, an update that was started is shown as complete at 100%.
                // Otherwise the screen offers the update with progress hidden.
                if(isClickOk){
                    fotaProgressBar.setProgress(100);
                    fotaPercentContext.setText(R.string.dfu_status_completed);
                    fotaProgressBar.setVisibility(View.VISIBLE);
                    fotaPercentContext.setVisibility(View.VISIBLE);
                }else{
                    fotaProgressBar.setProgress(0);
                    fotaProgressBar.setVisibility(View.INVISIBLE);
                    fotaPercentContext.setVisibility(View.INVISIBLE);
                }
                fotaOk.setText(R.string.ok);
                fotaOk.setVisibility(View.VISIBLE);
                fotaLater.setVisibility(View.VISIBLE);
            } else if (needFOTAState == 1) {
                final String contextString = getResources().getString(R.string.fota_n52_txt).replace("%s", dfuName);
                fotaContextTV.setText(contextString);
            } else {
                if (deviceModel.hardware.equals("CUBE_GPS_V2")) {
                    final String contextString = getResources().getString(R.string.fota_new_txt).replace("%s", dfuName);
                    fotaContextTV.setText(contextString);
                } else {
                    final String contextString = getResources().getString(R.string.fota_new_txt).replace("%s", dfuName);
                    fotaContextTV.setText(contextString);
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
        }
    };

    private static IntentFilter makeIntentFilter() {
        // The receiver accepts only the ready action.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_91_dfu");
        return intentFilter;
    }

    /**
     * Handler on the looper of the thread that created it in onCreate. While the service is bound,
     * MSG_SEND_DFU_CMD reposts itself every 5000 ms; once mService is null, the chain stops.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_DFU_CMD:
                    if (mService != null) {
                        mHandler.sendEmptyMessageDelayed(MSG_SEND_DFU_CMD, 5000);
                    }
                    break;
            }

        }
    }

    /**
     * Replaces any open result dialog with a new one. Its button dismisses the dialog and closes
     * the screen.
     */
    private void showFOTAResult(int showMsg) {
        if (completedDialog != null && completedDialog.isShowing()) {
            completedDialog.dismiss();
        }
        completedDialog = null;
        completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
        completedDialog.setMessage(showMsg);
        completedDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                completedDialog.dismiss();
                finish();
            }
        });
        completedDialog.show();
    }

}
