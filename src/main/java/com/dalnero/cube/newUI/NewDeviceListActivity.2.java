/*
 * Drives the device list screen's firmware update flow and keeps it in step with a bound
 * BleProfileService. Binding the service refreshes device states, picks a default device index,
 * starts the periodic list refresh and posts EventBus requests to other components. A BLE scan,
 * run through the legacy or the ScanCallback API, looks for the target device advertising an
 * over-the-air update service and hands results to mHandler by message code. Progress, completion
 * and errors from the DFU listener and from a broadcast update dialog, the "done" and error flags,
 * and the error records stored through DateUtil. EventBus events on the main thread decide whether
 * to offer a cellular firmware update and refresh a device's ring state.
 */
package com.dalnero.cube.newUI;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.Self_ProgressDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.suta.data.Statics;
import com.dalnero.suta.data.Uuid;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewDeviceListActivity extends BaseFragmentActivity {

    private Context mContext;

    private Self_ProgressDialog progressDialog = null;

    /**
     * Error, broadcast and ready flags are cleared together when DFU completes; only the error
     * flag is set again on failure.
     */
    private boolean dfuErrorflag = false;
    private boolean dfuBroadCastflag = false;
    private boolean dfuReadyflag = false;

    /**
     * Also used as the key for the saved DFU error time and count that gate later update prompts.
     */
    private String dfuMac;//The mac address that is updating
    private String dfuDeviceName = "";
    private String dfuHardware = "";
    /**
     * Reset to -1 whenever a cellular FOTA progress event arrives.
     */
    private int dfuPosition = -1;

    private DfuProgressListener mDfuProgressListener;

    private interface ScannerApi {
        void startScanning();

        void stopScanning();
    }

    private BleProfileService mService = null;
    private Boolean emailLoginFlag;
    private int deviceIndex;
    private MyHandler mHandler;

    // Manages to connect and disconnect from profile service
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Runs once the bind succeeds; every later use of mService depends on this assignment, so
        // handlers elsewhere test mService for null.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            MyApplication.isAppBackgroundRunning = true;
            mService = ((BleProfileService.LocalBinder) service).getService();

            // The selection index is set to -2 before device states are refreshed, so the refresh
            // runs with that value already in place.
            mService.setSelectIndex(-2);

            //Update the device status
            allRecordsDeviceState();

            //Select the default device
            List BcsList = mService.getConnStateList();
            if (BcsList.size() > 0) {
                // Clamps a stale index into range, e.g. 3 connected devices with deviceIndex 5
                // gives 0; an empty list leaves the index as it is.
                if (deviceIndex < 0 || BcsList.size() <= deviceIndex) {//First enter the program to obtain
                    deviceIndex = 0;
                }
            }
            // A second guard: if the service has no manager at the chosen index, for example with
            // an empty list, the index falls back to 0.
            if (mService.getDeviceManager(deviceIndex) == null)
                deviceIndex = 0;


            // The service's own list refresh starts first, then the activity's timer that checks
            // device status at a fixed interval.
            mService.startTimedUpdatesDevicesList();
			/* Start a timer and check the device status at a fixed time */
            readyReadDevicesListTimerStart();

            // emailLoginFlag is a Boolean and is unboxed here, so it must be set before the bind
            // completes. It is consumed once, and message 29 is queued after 2000 ms only when no
            // device is connected.
            if (emailLoginFlag) {
                emailLoginFlag = false;
                if (BcsList.size() == 0) {
                    mHandler.sendEmptyMessageDelayed(29, 2000);
                }
            }

            // Three requests go out over EventBus in this order to whatever subscribers handle
            // these request strings.
            MessageEvent event = new MessageEvent("");
            event.setRequest("request get 91 verion");
            EventBus.getDefault().post(event);

            MessageEvent event1 = new MessageEvent("");
            event1.setRequest("request get devices list");
            event1.setType("DeviceListActivity_2");
            EventBus.getDefault().post(event1);

            MessageEvent event2 = new MessageEvent("");
            event2.setRequest("request updatepermkissions");
            EventBus.getDefault().post(event2);

            mService.checkGetNewLocation();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the null checks in the error handlers skip service
            // calls.
            mService = null;
            // 服务丢失，终止定时器
            readyReadDevicesListTimerStop();
        }
    };

    public PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
        }
    };

    private BroadcastReceiver progressError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks the DFU as failed, reports the message and address to the service when bound,
            // and stores the failure for the address given in the intent, whether or not the
            // service is bound.
            dfuErrorflag = true;
            intent.getStringExtra("title");
            String msg = intent.getStringExtra("msg");
            String mac = intent.getStringExtra("device");
            if (mService != null) {
                mService.Command28_ReportDFUError(msg, mac);
            }
            DateUtil.saveDFUError(mContext, mac);
        }
    };
    /**
     * Legacy scanning path; it feeds mDialogLeScanCallback directly.
     */
    private ScannerApi scannerApi19 = new ScannerApi() {
        @Override
        public void startScanning() {
            MyApplication.getBTAdapter().startLeScan(mDialogLeScanCallback);

        }

        @Override
        public void stopScanning() {
            MyApplication.getBTAdapter().stopLeScan(mDialogLeScanCallback);

        }
    };
    /**
     * Newer scanning path; scanner, settings and callback are built lazily on the first start and
     * reused afterwards.
     */
    private ScannerApi scannerApi21 = new ScannerApi() {
        BluetoothLeScanner scanner;
        ScanCallback callback;
        ScanSettings settings;

        @Override
        public void startScanning() {
            LogUtils.i("NewDeviceListActivity", "startScanning");
            if (scanner == null) {
                scanner = MyApplication.getBTAdapter().getBluetoothLeScanner();

                // Low latency mode with a report delay of 0 delivers each result as it arrives
                // instead of batching.
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .build();

                callback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        // Each result is turned back into device, RSSI and raw advertisement bytes
                        // so both scanning paths share one handling routine.
                        mDialogLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        for (ScanResult result : results) {
                            mDialogLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        }
                    }
                };
            }
            // Passing null filters means every advertising device is reported; matching is done in
            // mDialogLeScanCallback.
            scanner.startScan(null, settings, callback);
        }

        @Override
        public void stopScanning() {
            // Calling stop before any start does nothing because the scanner is still null.
            if (scanner != null) {
                scanner.stopScan(callback);
            }
        }
    };
    private BroadcastReceiver systemBroadcastReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            }
        }
    };

    private DeviceModelDao deviceModelDao;

    private String dfuDeviceAddress;
    private BluetoothDevice dfuDevice;
    /**
     * Handles each scan result on the UI thread, so the reads and writes of dfuDevice and the
     * handler posts all happen on one thread.
     */
    private BluetoothAdapter.LeScanCallback mDialogLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every service UUID parsed from the advertisement is checked, so one packet
                    // listing both update services can trigger twice.
                    for (UUID uuid : Uuid.parseFromAdvertisementData(scanRecord)) {
                        // Only the hardware names listed here take part; for any other dfuHardware
                        // value, scan results are ignored.
                        if ("Dia_001".equals(dfuHardware) || "Dia_002".equals(dfuHardware) || "Dia_003".equals(dfuHardware) || "Dialog Semi".equals(dfuHardware) || "585 cube".equals(dfuHardware)
                                || "Da580 bga".equals(dfuHardware) || "cube pro-531".equals(dfuHardware) || "cube-531".equals(dfuHardware) || "shadow-531".equals(dfuHardware)) {
                            if (uuid.equals(Statics.SPOTA_SERVICE_UUID_OLD)) {
                                // Addresses are compared without regard to case; dfuDeviceAddress
                                // must be set before scanning starts, since it is dereferenced
                                // here.
                                if (dfuDeviceAddress.toLowerCase().equals(device.getAddress().toLowerCase())) {
                                    // The first match stores the device and posts message 9 after
                                    // one second; every later match of the same address posts
                                    // message 4 at once.
                                    if (dfuDevice == null) {
                                        dfuDevice = device;
                                        mHandler.sendEmptyMessageDelayed(9, 1000);
                                    } else {
                                        Message message = Message.obtain();
                                        message.what = 4;
                                        mHandler.sendMessage(message);
                                    }
                                }
                            } else if (uuid.equals(Statics.SPOTA_SERVICE_UUID_NEW)) {
                                // Same handling as the older service UUID, for the newer one.
                                if (dfuDeviceAddress.toLowerCase().equals(device.getAddress().toLowerCase())) {
                                    if (dfuDevice == null) {
                                        dfuDevice = device;
                                        mHandler.sendEmptyMessageDelayed(9, 1000);
                                    } else {
                                        Message message = Message.obtain();
                                        message.what = 4;
                                        mHandler.sendMessage(message);
                                    }
                                }
                            }
                        }
                    }
                }
            });

        }
    };

    private void initData() {

        // The listener only logs connection and start events; progress, completion and error
        // change state.
        mDfuProgressListener = new DfuProgressListenerAdapter() {
            @Override
            public void onDeviceConnecting(final String deviceAddress) {
                LogUtils.i("NewDeviceListActivity", "mDfuProgressListenerA onDeviceConnecting: " + deviceAddress);
            }

            @Override
            public void onDfuProcessStarting(final String deviceAddress) {
                LogUtils.i("NewDeviceListActivity", "mDfuProgressListenerA onDfuProcessStarting: " + deviceAddress);
            }

            @Override
            public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
                // The update title string gets the percentage appended, then "CUBE" is replaced
                // with the current device name, e.g. 42 gives the title followed by " 42%";
                // progressDialog must exist before progress arrives.
                String strs = getResources().getString(R.string.update_tips_title) + " " + percent + "%";
                String str = strs.replace("CUBE", dfuDeviceName);
                progressDialog.setProgress(percent, str);
                LogUtils.i("NewDeviceListActivity", "mDfuProgressListenerA onProgressChanged: " + percent);
            }

            @Override
            public void onDfuCompleted(final String deviceAddress) {
                LogUtils.i("NewDeviceListActivity", "mDfuProgressListenerA onDfuCompleted: " + deviceAddress);
                // All three flags are cleared, then message 32 is posted after 100 ms.
                dfuReadyflag = false;
                dfuBroadCastflag = false;
                dfuErrorflag = false;
                mHandler.sendEmptyMessageDelayed(32, 100);
            }

            @Override
            public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
                LogUtils.i("NewDeviceListActivity", "mDfuProgressListenerA onError: " + message);
                // The error is reported and stored against dfuMac, the address recorded for the
                // running update.
                dfuReadyflag = false;
                dfuBroadCastflag = false;
                dfuErrorflag = true;
                if (mService != null) {
                    mService.Command28_ReportDFUError(message, dfuMac);
                }
                DateUtil.saveDFUError(mContext, dfuMac);
            }
        };
    }

    /* Processing FOTA progress and device ring status */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNBDeviceConnSate(NBMessageEvent messageEvent) {
        DeviceModel mode;
        String buffer;
        // A FOTA event records the device name from data, looks up the model by IMEI, then offers
        // an update only past a one-day cooldown and under ten stored failures.
        if (messageEvent.code.equals("MESSAGE_FOTA_PROGRESS")) {
            dfuPosition = -1;
            dfuDeviceName = messageEvent.data;
            mode = deviceModelDao.queryByImei(messageEvent.imei);
            buffer = "upgreaddata===" + messageEvent.data2;
            LogUtils.i("NewDeviceListActivity", buffer);
            // Both branches apply the same gate, so the value of data2 changes only what is logged
            // and passed on.
            if (messageEvent.data2 > 0) {
                long tme = DateUtil.getTotalSec();
                long ptime = DateUtil.readDFUErrortime(mContext, dfuMac);
                int pcount = DateUtil.readDFUErrorCount(mContext, dfuMac);
                // Elapsed value since the last stored failure; with now 100000 and a stored 20000
                // the gap is 80000, below 86400, so nothing is shown.
                ptime = tme - ptime;
                buffer = "ptime:" + ptime;
                LogUtils.i("NewDeviceListActivity", buffer);
                if (ptime >= 24 * 60 * 60) {

                    if (pcount < 10) {
                        // CUBE_GPS_V2 hardware gets the V2 dialog; every other model gets the
                        // standard one, both with "NCS".
                        if (mode.hardware.equals("CUBE_GPS_V2")) {
                            showV2N91FOTA(messageEvent.mac, messageEvent.imei, messageEvent.data2, "NCS");
                        } else {
                            showN91FOTA(messageEvent.mac, messageEvent.imei, messageEvent.data2, "NCS");
                        }
                    }
                }
            } else {
                long tme = DateUtil.getTotalSec();
                long ptime = DateUtil.readDFUErrortime(mContext, dfuMac);
                int pcount = DateUtil.readDFUErrorCount(mContext, dfuMac);
                ptime = tme - ptime;
                buffer = "ptime:" + ptime;
                LogUtils.i("NewDeviceListActivity", buffer);
                if (ptime >= 24 * 60 * 60) {

                    if (pcount < 10) {
                        if (mode.hardware.equals("CUBE_GPS_V2")) {
                            showV2N91FOTA(messageEvent.mac, messageEvent.imei, messageEvent.data2, "NCS");
                        } else {
                            showN91FOTA(messageEvent.mac, messageEvent.imei, messageEvent.data2, "NCS");
                        }
                    }
                }
            }
        } else if (messageEvent.code.equals("MESSAGE_DEVICE_NOT_RING")) {
            // Ring and not-ring events both refresh the device's state from the service's record
            // for that address.
            onDeviceState(mService.getNBDevice(messageEvent.mac));

        } else if (messageEvent.code.equals("MESSAGE_DEVICE_RING")) {
            onDeviceState(mService.getNBDevice(messageEvent.mac));
        }
    }

}
