/*
 * Runs the device-list screen's firmware-update (DFU) flow and several background chores, almost
 * all driven by numbered messages posted to one Handler. When a device reports it can update (what
 * 1), its index, address, name, hardware and version are stored in shared fields and what 7 shows
 * the update dialog. What 2 broadcasts readiness, starts a scan and arms a five-minute timeout as
 * what 5; what 5 and what 6 end the session, dismiss dialogs and reset the shared fields to the
 * no-target state. Other codes re-request the device list every three seconds, count service kills
 * in preferences and open prompts. A broadcast receiver refreshes on-screen hints when the
 * Bluetooth adapter turns on or off, and a timer task requests the old device list once login
 * state reads zero.
 */
package com.dalnero.cube.newUI;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.activity.NetRunBackgroundActivity;
import com.dalnero.cube.domain.BleDeviceManager;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.Self_ProgressDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.suta.bluetooth.BluetoothManager;
import com.dalnero.suta.bluetooth.SuotaManager;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class NewDeviceListActivity extends BaseFragmentActivity {

    /**
     * Replaced wholesale by what 8 with a new SuotaManager, which takes over the previous
     * instance's device and refresh-pending flag, so other code must not keep a reference to an
     * older instance.
     */
    public BluetoothManager bluetoothManager;
    private Context mContext;

    /**
     * Holds "" whenever no update target is selected; what 5 and what 6 put it back to "".
     */
    private String dfuDeviceName = "";
    private String dfuDeviceProductType;

    private int dfuDeviceOldVersion;
    /**
     * While true, what 1 ignores every capability report, so no new target can be picked.
     */
    private boolean dfuErrorflag = false;
    private boolean dfuBroadCastflag = false;
    private BluetoothDevice dfuDevice;

    /**
     * Set once what 1 accepts a device; cleared by what 6, or only when the user taps OK on the
     * error dialog after what 5.
     */
    private boolean dfuReadyflag = false;
    /**
     * -1 means no target; what 1 sets it to the service's device index, and what 5 and what 6 pass
     * it to dfuConnectAddr before resetting it to -1.
     */
    private int dfuDeviceIndex = -1;
    private String dfuDeviceAddress;
    /**
     * Hardware string looked up in what 1; the hardware-name checks in what 1, 5 and 6 all compare
     * against this value.
     */
    private String dfuHardware = "";

    private String dfuDeviceHardWare;

    /**
     * Reset to false whenever the adapter turns on, so a Bluetooth tip can be shown again.
     */
    boolean bletipsisshow = false;

    private SelfDoubleButtonDialog selfSingleDialog;

    /**
     * Both dialogs are null when none exists; each session end dismisses and nulls them so the
     * next session builds fresh ones.
     */
    private Self_ProgressDialog progressDialog = null;
    private SelfNoTitleSingleButtonDialog completedDialog = null;

    private BleProfileService mService;

    /**
     * All DFU state changes go through this handler, so they run one at a time on the handler's
     * thread in message order.
     */
    private MyHandler mHandler;

    /**
     * Created without an explicit Looper, so it binds to the looper of the constructing thread.
     * Cases reschedule themselves or each other through sendEmptyMessageDelayed, so the message
     * codes act as the steps of a state machine.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // a device reported it can take a firmware update
                case 1: {
                    // Cleared before the error check, so a report arriving while dfuErrorflag is
                    // set leaves no hardware value behind.
                    dfuHardware = "";
                    if (dfuErrorflag) {
                        return;
                    }

                    if (mService != null) {
                        dfuHardware = mService.getHardware(msg.arg1);

                        // Only these exact hardware names continue; for any other value, no target
                        // is recorded and only the broadcast flag is cleared.
                        if("Dia_001".equals(dfuHardware) || "Dia_002".equals(dfuHardware)
                            || "Dia_003".equals(dfuHardware) || "Dialog Semi".equals(dfuHardware)
                            || "585 cube".equals(dfuHardware)
                            || "Da580 bga".equals(dfuHardware) || "cube pro-531".equals(dfuHardware)
                            || "cube-531".equals(dfuHardware) || "shadow-531".equals(dfuHardware)){

                            BleDeviceManager deviceManager = mService.getDeviceManager(msg.arg1);
                            mService.getBattaryPercent(msg.arg1);

                            // Capability is asked per device index, so only the reporting device
                            // (msg.arg1) can become the target.
                            if (mService.isCandfu(msg.arg1)) {

                                dfuDeviceIndex = msg.arg1;
                                dfuDeviceAddress = deviceManager.getAddress();
                                dfuDeviceName = deviceManager.getName();
                                dfuDeviceHardWare = deviceManager.getHardware();
                                dfuDeviceOldVersion = deviceManager.getVersionInfo();

                                dfuReadyflag = true;
                                // The update dialog is shown 200 ms later through what 7 rather
                                // than directly, so it goes through the already-showing check
                                // there.
                                mHandler.sendEmptyMessageDelayed(7, 200);
                                LogUtils.i("MSG_SHOW_DFU_READY", dfuDeviceName);
                                LogUtils.i("MSG_SHOW_DFU_READY", dfuHardware);
                            }
                        }
                    }
                    // Cleared on every path except the early return taken while dfuErrorflag is
                    // set.
                    dfuBroadCastflag = false;
                }
                    break;

                // DFU confirmed: announce it, scan for the device and arm the timeout
                case 2: {
                    if (mService != null) {
                        // Marks the target index as no longer update-capable in the service, so
                        // later reports for it fail the isCandfu test in what 1.
                        mService.setCandfu(dfuDeviceIndex, false);
                    }
                    Intent service = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_DFU_READY");
                    // The extra carries the int device index, not a device object.
                    service.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", dfuDeviceIndex);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(service);

                    ShowDFUDialog(1);
                    // From Android 12 (API S) scanning needs the runtime BLUETOOTH_SCAN
                    // permission; without it no scan starts, but the timeout below is still armed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_SCAN) ==
                                PackageManager.PERMISSION_GRANTED) {
                            startDeviceScan();
                        }
                    } else {
                        startDeviceScan();
                    }
                    // 300000 ms is five minutes; if what 5 is still queued then, the failure path
                    // below runs as a timeout.
                    mHandler.sendEmptyMessageDelayed(5, 300000);
                }
                    break;
                // Stops scanning with the same API S permission guard used when the scan was
                // started.
                case 4: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_SCAN) ==
                                PackageManager.PERMISSION_GRANTED) {
                            stopDeviceScan(false);
                        }
                    } else {
                        stopDeviceScan(false);
                    }
                }
                break;

                case 9:
                    readyDFU();
                    break;
                case 10:
                    // If the reboot signal has not gone out after exitDFU, readyDFU runs again
                    // 2000 ms later through what 9, and that can repeat each time what 10 arrives.
                    exitDFU();
                    if(!bluetoothManager.isRebootsignalSent()){
                        mHandler.sendEmptyMessageDelayed(9, 2000);
                    }
                    break;

                // DFU finished: leave DFU mode and clear its state
                case 6: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_SCAN) ==
                                PackageManager.PERMISSION_GRANTED) {
                            stopDeviceScan(false);
                        }
                    } else {
                        stopDeviceScan(false);
                    }
                    mHandler.sendEmptyMessageDelayed(11, 3000);

                    if (mService != null) {
                        // Must run before dfuDeviceIndex is reset to -1 below; otherwise the
                        // service would be given -1 instead of the target's index.
                        mService.dfuConnectAddr(dfuDeviceIndex);
                    }


                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (completedDialog != null && completedDialog.isShowing()) {
                        completedDialog.dismiss();
                    }
                    progressDialog = null;
                    completedDialog = null;

                    // Restores the no-target state: empty strings, a null device, index -1 and the
                    // ready flag cleared.
                    dfuHardware = "";
                    dfuDevice = null;
                    dfuDeviceIndex = -1;
                    dfuDeviceAddress = "";
                    dfuDeviceName = "";
                    dfuDeviceHardWare = "";
                    dfuReadyflag = false;

                    if("Dia_001".equals(dfuHardware) || "Dia_002".equals(dfuHardware)
                            || "Dia_003".equals(dfuHardware) || "Dialog Semi".equals(dfuHardware)
                            || "585 cube".equals(dfuHardware)
                            || "Da580 bga".equals(dfuHardware) || "cube pro-531".equals(dfuHardware)
                            || "cube-531".equals(dfuHardware) || "shadow-531".equals(dfuHardware)) {

                        mHandler.removeMessages(8);
                        mHandler.removeMessages(9);
                        mHandler.removeMessages(10);
                        exitDFU();
                    }
                    // Sent on both the success and failure paths, so listeners leave DFU mode
                    // whichever way the session ends.
                    Intent service = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(service);
                }
                break;
                // DFU failed or timed out: leave DFU mode and show the error
                case 5: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_SCAN) ==
                                PackageManager.PERMISSION_GRANTED) {
                            stopDeviceScan(false);
                        }
                    } else {
                        stopDeviceScan(false);
                    }

                    if (mService != null) {
                        // Called while dfuDeviceIndex still holds the target's index, for the same
                        // reason as in the success path.
                        mService.dfuConnectAddr(dfuDeviceIndex);
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (completedDialog != null && completedDialog.isShowing()) {
                        completedDialog.dismiss();
                    }
                    progressDialog = null;
                    completedDialog = null;

                    // dfuHardware still holds the value stored by what 1 here. For listed
                    // hardware, pending what 8, 9 and 10 are dropped so no restart or readyDFU
                    // retry fires after exitDFU.
                    if("Dia_001".equals(dfuHardware) || "Dia_002".equals(dfuHardware)
                            || "Dia_003".equals(dfuHardware) || "Dialog Semi".equals(dfuHardware)
                            || "585 cube".equals(dfuHardware)
                            || "Da580 bga".equals(dfuHardware) || "cube pro-531".equals(dfuHardware)
                            || "cube-531".equals(dfuHardware) || "shadow-531".equals(dfuHardware)) {

                        mHandler.removeMessages(8);
                        mHandler.removeMessages(9);
                        mHandler.removeMessages(10);
                        exitDFU();
                    }
                    // Drops any queued timeout, so a failure raised before the five minutes are up
                    // does not run this path a second time when the timer would have fired.
                    mHandler.removeMessages(5);

                    dfuHardware = "";
                    dfuDevice = null;
                    dfuDeviceIndex = -1;
                    dfuDeviceAddress = "";
                    dfuDeviceName = "";
                    dfuDeviceHardWare = "";

                    // dfuReadyflag stays true until the user taps OK, so the ready state lasts as
                    // long as the error is on screen.
                    completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
                    completedDialog.setMessage(R.string.dfu_status_error_msg);
                    completedDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            dfuReadyflag = false;
                            completedDialog.dismiss();
                            mHandler.sendEmptyMessageDelayed(11, 3000);
                        }
                    });
                    completedDialog.show();

                    Intent service = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(service);
                }
                break;

                case 7:

                    // The update dialog is shown only if it is not already showing, so repeated
                    // what 7 messages never stack dialogs.
                    if (selfSingleDialog!=null && selfSingleDialog.isShowing()){
                    }else {
                        ShowDFUDialog(0);
                    }
                    break;

                // restart the update process on a fresh SuotaManager for the same device
                case 8: {
                    // The device and refresh-pending flag are read from the old manager before it
                    // is replaced, because the new SuotaManager starts without them.
                    BluetoothDevice device = bluetoothManager.getDevice();
                    boolean refreshPending = bluetoothManager.isRefreshPending();
                    bluetoothManager = new SuotaManager(NewDeviceListActivity.this, dfuDeviceHardWare);
                    bluetoothManager.setDevice(device);
                    bluetoothManager.setRefreshPending(refreshPending);
                    // The fresh manager is set up with the hardware, product type and old version
                    // recorded for the current target.
                    bluetoothManager.initParameterSettings(dfuDeviceHardWare, dfuDeviceProductType, dfuDeviceOldVersion);
                    final Intent intent = new Intent();
                    intent.setAction("BluetoothGattUpdate");
                    intent.putExtra("step", 1);
                    // A "BluetoothGattUpdate" intent with step 1 restarts the update sequence from
                    // its first step on the new manager.
                    bluetoothManager.processStep(intent);
                }
                    break;

                case 29:
                    allRecordsDeviceState();
                    break;

                case 30:
                    MessageEvent event30 = new MessageEvent("");
                    event30.setRequest("request get devices list");
                    event30.setType("DeviceListActivity_3");
                    EventBus.getDefault().post(event30);

                    // Reschedules itself, so once started this request is posted every 3000 ms
                    // until code 30 is removed from the queue.
                    mHandler.sendEmptyMessageDelayed(30, 3000);
                    break;

                case 31: {
                    showNBDFUDialog();
                }
                break;

                case 32: {
                    showNBDFUCompleteDialog();
                }
                break;

                case 1005: {
                    openGooglePlay(mContext);
                }
                break;

                // track how often the service was killed since the last check
                case 12: {
                    reportServiceKillCount();
                    SharedPreferences sharedPreferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
                    int count = sharedPreferences.getInt("szeureka_service_kill", 0);
                    int count1 = sharedPreferences.getInt("szeureka_service_kill_pop_new", 0);
                    int countPop = sharedPreferences.getInt("szeureka_service_kill_pop_count", 0);

                    // The stored kill counter is compared with the value seen last time. Example:
                    // kill count 5, last seen 3, pop count 1 gives last seen 5 and pop count 2.
                    // Equal values change nothing.
                    if (count1 != count) {
                        countPop = countPop + 1;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("szeureka_service_kill_pop_new", count);
                        editor.putInt("szeureka_service_kill_pop_count", countPop);
                        editor.apply();

                        if (countPop < 4) {
                            if (count1 > 0) {
                                Intent intent = new Intent(mContext, NetRunBackgroundActivity.class);
                                intent.putExtra("szeureka_blefirst_start", true);
                            }
                        }
                    }
                }
                break;

                case 1007: {
                    // Shows the OTA alert when popOTAAlertDialog allows it; otherwise it falls
                    // back to the safe-place prompt.
                    if (popOTAAlertDialog()) {
                        showAlertOTADialog();
                    } else {
                        popSafePlaceAlertActivity();
                        LogUtils.i("MSG_POP_SAFEPLACE_ACTIVITY", "1111111111111111");

                    }
                }
                break;


                case 1008: {
                    // The reset-info screen opens only when PopResetFlag returns true; otherwise
                    // this message has no effect.
                    if (PopResetFlag()) {
                        Intent intent = new Intent(NewDeviceListActivity.this, DeviceResetInfoActivity.class);
                        startActivity(intent);
                    }
                }
                break;

                case 1003:
                    helpMeDialog();
                    break;

                case 1006: {
                    googlePlayRateDialog();
                }
                break;

                case 1004: {
                    sendHelpEmail();
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Only adapter state changes are handled. A missing EXTRA_STATE reads as 0, which matches
     * neither STATE_ON nor STATE_OFF, so it is ignored.
     */
    public class BluetoothMonitorReceiver extends BroadcastReceiver {// NOSONAR

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action == null)
                return;

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            bletipsisshow = false;
                            showMessageMark();
                            showPermissionMessage();
                            break;
                        // Unlike STATE_ON, turning off leaves bletipsisshow as it is, so a tip
                        // already marked as shown stays marked.
                        case BluetoothAdapter.STATE_OFF:
                            showMessageMark();
                            showPermissionMessage();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    private interface ScannerApi {

        void stopScanning();

        void startScanning();
    }

    public interface OnDeviceListener {
        void onEditeDevice();
    }

    /**
     * As a TimerTask it runs on its timer's background thread, not the handler's thread, so
     * mService is checked for null again after the sync read, since it may have changed in
     * between.
     */
    private class readDevicesListTask extends TimerTask {

        @Override
        public void run() {
            if (mService == null) return;

            boolean result = DateUtil.readCreateEmailIDReadySync(mContext, mService.emailID());
            if (result) {
                if (mService == null) return;
                int isLogin = mService.getEmailLogInState();

                // A login state of 0 stops this timer before anything else, so the old device list
                // is requested once and the ready-sync flag for the account is cleared.
                if (isLogin == 0) {
                    readyReadDevicesListTimerStop();
                    DateUtil.saveCreateEmailIDReadySync(mContext, mService.emailID(), false);
                    MessageEvent event = new MessageEvent("");
                    event.setRequest("request get old devices list");
                    event.setType("DeviceListActivity_1");
                    EventBus.getDefault().post(event);
                }
            }
        }
    }

}
