/*
 * Runs an over-the-air firmware update of one device from the device list: a prompt dialog, a
 * progress dialog and a completion or error dialog lead the user through it. readyDFU registers
 * four local broadcast receivers, builds a SuotaManager and starts a DeviceConnectTask for
 * dfuDevice; initMainScreen then queues the device's GATT characteristics for the manager to read.
 * Progress, completion and connection broadcasts feed updateProgressBar and
 * connectionStateChanged, which drive the dialogs and post numbered messages to mHandler. The dfu*
 * fields, the static instance and the GATT held in BluetoothGattSingleton are shared by all steps.
 * exitDFU or stopDialogDFU must run afterwards to release the GATT and unregister the receivers.
 */
package com.dalnero.cube.newUI;
import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.Self_ProgressDialog;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.suta.async.DeviceConnectTask;
import com.dalnero.suta.bluetooth.BluetoothGattReceiver;
import com.dalnero.suta.bluetooth.BluetoothGattSingleton;
import com.dalnero.suta.bluetooth.BluetoothManager;
import com.dalnero.suta.bluetooth.SuotaManager;
import com.dalnero.suta.data.Statics;
import java.util.List;


public class NewDeviceListActivity extends BaseFragmentActivity {


    /**
     * Receives the numbered messages that sequence the update; the methods here post, delay and
     * cancel those numbers, so moving a step means keeping its removeMessages and send calls
     * paired.
     */
    private MyHandler mHandler;


    private BleProfileService mService;


    private boolean dfuReadyflag = false;
    private int dfuDeviceIndex = -1;//升级设备的下标
    private int dfuDeviceOldVersion;
    /**
     * An empty string means no update target; stopDeviceScan only posts message 5 when this is
     * non-empty, and the -6 path resets it to empty.
     */
    private String dfuHardware = "";
    private String dfuDeviceName = "";
    private String dfuDeviceAddress;
    private String dfuDeviceHardWare;
    /**
     * Set to null when a scan starts, so a non-null value afterwards means the scan produced a
     * device; readyDFU connects to whatever this holds.
     */
    private BluetoothDevice dfuDevice;
    private ScannerApi scannerApi;
    private boolean isScanning = false;
    /**
     * Posted 30 seconds after a scan starts and removed by stopDeviceScan, so it only runs if the
     * scan is still going at that point.
     */
    private Runnable scanTimer;
    private Context mContext;
    private Self_ProgressDialog progressDialog = null;
    private SelfDoubleButtonDialog readyDfuDialog = null;
    private SelfNoTitleSingleButtonDialog completedDialog = null;
    public BluetoothManager bluetoothManager;
    private BroadcastReceiver connectionStateReceiver;
    private BroadcastReceiver bluetoothGattReceiver;
    private BroadcastReceiver progressUpdateReceiver;
    private BroadcastReceiver progressCompleteReceiver;
    private DeviceConnectTask connectTask;


    /**
     * Set by readyDFU and cleared by exitDFU and stopDialogDFU, so it is non-null only while an
     * update session is set up.
     */
    private static NewDeviceListActivity instance;

    /**
     * Type 0 shows the update prompt, 1 the progress dialog and 2 the completion dialog; any other
     * value shows nothing.
     */
    protected void ShowDFUDialog(int type) {
        switch (type) {
            case 2:
                // The update has finished, so the pending message 5 must not arrive after the
                // completion dialog is shown.
                mHandler.removeMessages(5);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (completedDialog != null && completedDialog.isShowing())
                    completedDialog.dismiss();
                progressDialog = null;
                completedDialog = null;
                completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
                // The completion text is chosen by whether the version recorded before the update
                // equals 11.
                if (dfuDeviceOldVersion != 11) {
                    completedDialog.setMessage(R.string.dfu_status_completed);
                } else {
                    completedDialog.setMessage(R.string.dfu_status_completed_v_11);
                }
                completedDialog.setYesOnclickListener(R.string.update_ok,
                        new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

                            @Override
                            public void onYesClick() {
                                completedDialog.dismiss();
                                // The session is torn down before the flag is cleared, and message
                                // 11 follows three seconds after the tap.
                                exitDFU();
                                dfuReadyflag = false;
                                mHandler.sendEmptyMessageDelayed(11,
                                        3000);
                            }

                        });
                completedDialog.show();
                // The exit broadcast goes out as soon as the dialog appears, not when the user
                // confirms it.
                Intent st = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(st);
                break;
            case 1:

                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = new Self_ProgressDialog(mContext);
                // Joins two strings with a space and replaces every "CUBE" with the device name;
                // for a device named "Keys", each "CUBE" in the joined title becomes "Keys".
                String strupdata0 = (getResources().getString(
                        R.string.update_tips_title)
                        + " " + getResources().getString(
                        R.string.title_activity_dfu))
                        .replace("CUBE", dfuDeviceName);
                progressDialog.setTitle(strupdata0);
                progressDialog.show();
                break;
            case 0:
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (completedDialog != null && completedDialog.isShowing())
                    completedDialog.dismiss();
                // A new prompt is built on every call; an earlier prompt that is still open is not
                // dismissed here.
                readyDfuDialog = new SelfDoubleButtonDialog(mContext);
                readyDfuDialog.setTitle(R.string.dfu_service_title);
                String strupdate = getResources().getString(
                        R.string.update_newversion_msg);
                strupdate = strupdate.replace("CUBE", dfuDeviceName);
                readyDfuDialog.setMessage(strupdate);
                readyDfuDialog.setYesOnclickListener(R.string.update_ok,
                        new SelfDoubleButtonDialog.onYesOnclickListener() {

                            @Override
                            public void onYesClick() {
                                readyDfuDialog.dismiss();
                                // Message 2 is sent only when the service exists, a target index
                                // is set (not -1) and that connection reports state 4; otherwise
                                // the tap just closes the prompt.
                                if (mService != null) {
                                    if (dfuDeviceIndex >= 0) {
                                        if (mService.getConnState(dfuDeviceIndex) == 4) {
                                            mHandler.sendEmptyMessage(2);
                                        }
                                    }
                                }
                            }

                        });
                readyDfuDialog.setNoOnclickListener(R.string.update_later,
                        new SelfDoubleButtonDialog.onNoOnclickListener() {

                            @Override
                            public void onNoClick() {
                                readyDfuDialog.dismiss();
                                // Marks the device at dfuDeviceIndex as not to be updated, so
                                // choosing later does not start anything.
                                if (mService != null)
                                    mService.setCandfu(dfuDeviceIndex, false);
                            }
                        });
                readyDfuDialog.show();
                break;
        }
    }


    /**
     * Clears dfuDevice first so that stopDeviceScan can tell whether this scan found a device;
     * scanTimer is armed for 30 seconds.
     */
    private void startDeviceScan() {
        dfuDevice = null;
        isScanning = true;
        //do scan
        scannerApi.startScanning();
        mHandler.postDelayed(scanTimer, 30000);
    }

    /**
     * The scanning part runs only while a scan is active, so repeated calls are harmless; message
     * 5 is sent only when no device was found, a hardware string is set and readyDFU is true.
     */
    private void stopDeviceScan(boolean readyDFU) {
        if (isScanning) {
            isScanning = false;
            mHandler.removeCallbacks(scanTimer);
            scannerApi.stopScanning();
        }
        if (dfuDevice == null) {
            if (!"".equals(dfuHardware)) {
                if (readyDFU) {
                    mHandler.sendEmptyMessage(5);
                }
            }
        }
    }

    //update progress
    private void updateProgressBar(int message, int progress,
                                   int max, boolean error, boolean smooth) {
        // Progress broadcasts are dropped until ShowDFUDialog(1) has created the progress dialog;
        // -6 means finished, -8 means failed, and any other value is a progress update.
        if (progressDialog == null)
            return;
        switch (message) {
            case -6:
                runOnUiThread(new Runnable() {

                    public void run() {
                        // Clears the whole update target so that later scans or prompts do not
                        // reuse this device.
                        dfuHardware = "";
                        dfuDevice = null;
                        dfuDeviceIndex = -1;
                        dfuDeviceAddress = "";
                        dfuDeviceName = "";
                        dfuDeviceHardWare = "";
                        Intent st = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(st);
                        if (null != mService) {
                            mService.dfuConnectAddr(dfuDeviceIndex);
                        }
                        Handler mainHandler = new Handler(getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                ShowDFUDialog(2);
                                mHandler.sendEmptyMessageDelayed(11,
                                        3000);
                            }
                        };
                        // The completion dialog is shown 200 ms later on the main looper instead
                        // of straight away.
                        mainHandler.postDelayed(myRunnable, 200);
                    }
                });
                break;
            case -8:
                runOnUiThread(new Runnable() {

                    public void run() {
                        // The progress dialog is closed before the error dialog appears so that
                        // the two are not shown together.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
                        completedDialog.setMessage(R.string.dfu_status_error_msg);
                        completedDialog.setYesOnclickListener(R.string.update_ok,
                                new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

                                    @Override
                                    public void onYesClick() {
                                        dfuReadyflag = false;
                                        completedDialog.dismiss();
                                        mHandler.sendEmptyMessageDelayed(11,
                                                3000);
                                        Intent st = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(st);
                                        // On confirmation the pending message 5 is cancelled and
                                        // message 6 is sent at once, while message 11 follows
                                        // after three seconds.
                                        mHandler.removeMessages(5);
                                        mHandler.sendEmptyMessage(6);
                                    }

                                });
                        completedDialog.show();
                    }
                });
                break;
            default:
                runOnUiThread(new Runnable() {
                    public void run() {
                        // An error sends message 5 at once; otherwise the title shows the
                        // percentage, e.g. 42 gives the title text plus " 42%", and message 5 is
                        // pushed back 2 * 60 * 1000 = 120000 ms, so it only arrives after two
                        // minutes without another update.
                        if (error) {
                            mHandler.removeMessages(5);
                            mHandler.sendEmptyMessage(5);
                        } else {
                            String strupdata = (getResources()
                                    .getString(R.string.update_tips_title)
                                    + " " + progress + "%")
                                    .replace("CUBE", dfuDeviceName);
                            progressDialog.setProgress(progress, strupdata);
                            mHandler.removeMessages(5);
                            mHandler.sendEmptyMessageDelayed(5,
                                    2 * 60 * 1000);
                        }
                    }
                });
                break;
        }
    }

    /**
     * dfuDevice and dfuDeviceHardWare must be set before this runs, because they go straight into
     * SuotaManager and DeviceConnectTask.
     */
    private void readyDFU() {
        if (instance != null) {
            instance = null;
        }
        instance = NewDeviceListActivity.this;
        connectionStateReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                super.onReceive(context, intent);
                // A missing extra reads as 0, which equals BluetoothGatt.STATE_DISCONNECTED, so it
                // is handled as a disconnect.
                final int state = intent.getIntExtra("state", 0);
                connectionStateChanged(state);
            }
        };
        bluetoothGattReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                super.onReceive(context, intent);
                // Steps are passed to the manager only after it has been created; without one the
                // broadcast is ignored.
                if (bluetoothManager != null) {
                    final int step = intent.getIntExtra("step", -1);
                    final int error = intent.getIntExtra("error", -1);
                    final int memDevValue = intent.getIntExtra("memDevValue", -1);
                    bluetoothManager.processStep(intent);
                }
            }
        };
        progressUpdateReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                super.onReceive(context, intent);
                // The extra key is read as "progess" and must match the sender's key exactly; 100
                // or more ends the update, 1 to 99 updates the bar, and 0 or a missing value shows
                // 0%.
                final int progress = intent.getIntExtra("progess", 0);
                String currentAddr = intent.getStringExtra("address");
                if (progress >= 100) {
                    DateUtil.clearDFUError(mContext, currentAddr);
                    updateProgressBar(-6, 0, 0, false, false);
                } else if (progress > 0) {
                    updateProgressBar(0, progress, 100, false, false);
                } else {
                    updateProgressBar(0, 0, 0, false, false);
                }
            }
        };
        progressCompleteReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                super.onReceive(context, intent);
                // The stored DFU error for this address is cleared, then the error dialog is shown
                // through the -8 path.
                String addr = intent.getStringExtra("address");
                DateUtil.clearDFUError(mContext, addr);
                updateProgressBar(-8, 0, 0, false, false);
                if (null != mService) {
                    mService.dfuConnectAddr(dfuDeviceIndex);
                }
            }
        };
        //注册监听
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver, new IntentFilter("ConnectionState"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothGattReceiver, new IntentFilter("BluetoothGattUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressUpdateReceiver, new IntentFilter("ProgressUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressCompleteReceiver, new IntentFilter("ProgressComplete"));
        bluetoothManager = new SuotaManager(this, dfuDeviceHardWare);
        bluetoothManager.setDevice(dfuDevice);
        // An unfinished earlier connect task is cancelled so that only one connection attempt runs
        // at a time.
        if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectTask.cancel();
        }
        connectTask = null;
        // The overrides only call super, so the task's own behaviour is used unchanged.
        connectTask = new DeviceConnectTask(this, dfuDevice) {
            @Override
            protected void onProgressUpdate(BluetoothGatt... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean gattConnected) {
                super.onPostExecute(gattConnected);
            }
        };
        connectTask.execute();
    }


    /**
     * With no GATT yet, or no services on it, the GATT is dropped where needed, message 8 is
     * cancelled and message 10 retries after two seconds.
     */
    public void initMainScreen() {
        if (BluetoothGattSingleton.getGatt() == null) {
            mHandler.removeMessages(8);
            mHandler.sendEmptyMessageDelayed(10, 2000);
            return;
        }
        if (BluetoothGattSingleton.getGatt().getServices() == null) {
            BluetoothGattSingleton.releaseGatt();
            mHandler.removeMessages(8);
            mHandler.sendEmptyMessageDelayed(10, 2000);
            return;
        }
        // only the product type and orbit characteristics count as found
        BluetoothGattCharacteristic characteristic = null;

        // Matching characteristics are appended to the manager's queue in discovery order; the
        // SPOTA memory-info characteristic is stored in the singleton instead of being queued.
        for (BluetoothGattService service : BluetoothGattSingleton.getGatt().getServices()) {

            final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic c : characteristics) {
                LogUtils.i("OTA11", "CHARUUID" + c.getUuid());
                if (c.getUuid().equals(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
                    bluetoothManager.characteristicsQueue.add(c);
                    characteristic = c;
                } else if (c.getUuid().equals(Constant.ORBIT_CHARACTERISTIC_UUID)) {
                    bluetoothManager.characteristicsQueue.add(c);
                    characteristic = c;
                } else if (c.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
                    bluetoothManager.characteristicsQueue.add(c);
                } else if (c.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
                    bluetoothManager.characteristicsQueue.add(c);
                } else if (c.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
                    bluetoothManager.characteristicsQueue.add(c);
                } else if (c.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
                    bluetoothManager.characteristicsQueue.add(c);
                } else if (c.getUuid().equals(Statics.SPOTA_MEM_INFO_UUID)) {
                    BluetoothGattSingleton.setSpotaMemInfoCharacteristic(c);
                }
            }
        }
        // When both product type and orbit are present, this holds whichever came last, but only
        // whether it is null matters.
        if (characteristic == null) {
            mHandler.removeMessages(8);
            BluetoothGattSingleton.releaseGatt();
            mHandler.sendEmptyMessageDelayed(10, 2000);
            return;
        }
        LogUtils.i("OTAV11", "productChar==" + characteristic);
        // Reading starts only after the loop has filled the queue, and message 8 is set to follow
        // one second later.
        bluetoothManager.readNextCharacteristic();
        mHandler.removeMessages(8);
        mHandler.sendEmptyMessageDelayed(8, 1000);
    }


    /**
     * Cancels the connect task, then releases the GATT, then unregisters the receivers; all four
     * unregister calls share one try, so a throw from one skips those after it.
     */
    private void exitDFU() {
        if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectTask.cancel();
        }
        connectTask = null;
        BluetoothGattSingleton.releaseGatt();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressCompleteReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        instance = null;
    }

    /**
     * Cancels the update from the dialogs: from Android 12 on the scan is stopped only when
     * BLUETOOTH_SCAN is granted. It cancels messages 1, 2, 4, 5, 6, 8, 9 and 10, leaving message
     * 11 free to arrive three seconds later.
     */
    private void stopDialogDFU() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                stopDeviceScan(false);
            }
        } else {
            stopDeviceScan(false);
        }
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(4);
        mHandler.removeMessages(5);
        mHandler.removeMessages(6);
        mHandler.removeMessages(8);
        mHandler.removeMessages(9);
        mHandler.removeMessages(10);
        if (mService != null) {
            mService.dfuConnectAddr(dfuDeviceIndex);
        }
        if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectTask.cancel();
        }
        connectTask = null;
        BluetoothGattSingleton.releaseGatt();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressCompleteReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Unlike exitDFU, this path also closes the progress dialog and sends the exit broadcast
        // itself.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
        instance = null;
        Intent st = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(st);
        mHandler.sendEmptyMessageDelayed(11,
                3000);
    }

    /**
     * On a disconnect the GATT cache is refreshed and the connection closed before message 10 is
     * sent at once; on connect, message 5 is set to arrive in two minutes. All other states are
     * ignored.
     */
    private void connectionStateChanged(int state) {
        if (state == BluetoothGatt.STATE_DISCONNECTED) {
            if (BluetoothGattSingleton.getGatt() != null) {
                BluetoothManager.refresh(BluetoothGattSingleton.getGatt());
                BluetoothGattSingleton.getGatt().close();
            }
            mHandler.sendEmptyMessage(10);
        } else if (state == BluetoothGatt.STATE_CONNECTED) {
            mHandler.removeMessages(5);
            mHandler.sendEmptyMessageDelayed(5, 2 * 60 * 1000);
        }
    }

}
