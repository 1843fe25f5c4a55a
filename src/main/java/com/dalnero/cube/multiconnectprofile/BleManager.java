/*
 * Keeps one Bluetooth LE GATT connection per instance, tags every event it reports with the imei
 * given at construction, and leaves device-specific commands to subclasses. connectGattRequest
 * opens an LE connection whose BleManagerGattCallback (from getGattCallback) receives connection
 * changes and starts service discovery after a delay. When discovery ends, the callback picks a
 * profile name from the services found and fills an init queue of Request objects. nextRequest
 * then runs these one at a time: each completion callback posts the next step on the main-thread
 * handler. Requests added later through enqueue wait in a separate task queue until the init queue
 * is empty. disconnect, closeBleGatt and an adapter-state receiver tear the connection down,
 * sharing the GATT handle, flags and state under mLock.
 */
package com.dalnero.cube.multiconnectprofile;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.ParserUtils;
import com.belveria.baselibrary.util.ByteUtils;

import java.lang.reflect.Field;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Abstract base for one device connection; E is the listener type that receives every connection,
 * discovery, read, write and error event, always with the imei as first argument so a single
 * listener can serve several managers.
 */
@SuppressLint("NewApi")
public abstract class BleManager<E extends BleManagerCallbacks> {

    public static final String TAG = "BleManager2";
    private static final String TAG2 = "BleManager2";
    /**
     * Profile name chosen in onServicesDiscovered when Constant.SERVICE_UUID is present; it
     * selects the branch that queues the info reads and the status and reset-counter writes.
     */
    public static final String NORDIC_NBTRACKER_PROFILE = "NORDIC NBTracker";

    /**
     * Live GATT handle: created in connectGattRequest, closed and nulled in closeBleGatt or a
     * failed connect. The internal operations copy it into a local first and return false when it
     * is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * The current connection state. If its value is > 0 than an operation is in progress.
     */
    private int mConnectionState = BluetoothGatt.STATE_DISCONNECTED;
    /**
     * Decides how notifyDeviceDisconnected reports a drop: true closes the handle and reports
     * onDeviceDisconnected, false reports onDeviceLinklossOccur. connectGattRequest sets it to the
     * inverse of shouldAutoConnect (true by default); readyDfu and a connected-with-error state
     * change also set it true; closeBleGatt and both receivers clear it.
     */
    private boolean mUserDisconnected;
    /**
     * Retry counter that only setReSettingsCnt increases; connect, disconnect, close, readyDfu and
     * notifyDeviceDisconnected reset it to zero. For example, after three setReSettingsCnt calls
     * getReSettingsCnt turns false and getReSettings is false from the first call on.
     */
    private int reSettingsCnt;
    /**
     * Device of the current attempt. connectGattRequest sets it; closeBleGatt and the
     * failed-connect paths null it. The adapter-off receiver passes it to
     * notifyDeviceDisconnected.
     */
    protected BluetoothDevice mBluetoothDevice;
    /**
     * Guards the close-then-null of mBluetoothGatt together with the callback and state reset.
     * Other reads of these fields are not synchronized, so they rely on running on the same
     * thread.
     */
    private final Object mLock = new Object();

    /**
     * Must be set through setGattCallbacks before connectGattRequest, which calls
     * onDeviceConnecting on it without a null check.
     */
    protected E mCallbacks;

    /**
     * Bound to the main looper, so delayed discovery and every queue step run on the main thread,
     * whatever thread the GATT callback arrived on.
     */
    private final Handler mHandler;
    /**
     * Passed unchanged as the first argument of every callback and never changed after
     * construction.
     */
    private String imei;


    /**
     * Flag indicating whether the device is connected or not.
     */
    private boolean mConnected;

    /**
     * The adapter-state receiver is registered here and again by connectGattRequest. closeBleGatt and the failed-connect
     * paths unregister it inside try blocks, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    public BleManager(final Context context, final String imei) {
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
        this.imei = imei;
        context.registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    protected Context getContext() {
        return mContext;
    }

    public String getImei() {
        return imei;
    }

    /**
     * Returns NORDIC_PROFILE here. onServicesDiscovered calls setProfileName and then branches on
     * this value, so a subclass must return the stored name for the NB tracker, FRK or DIALOG
     * branches to be reached.
     */
    public String getProfileName() {
        return NORDIC_PROFILE;
    }

    /**
     * Calls the stack directly, outside the request queue; results arrive in onServicesDiscovered,
     * which rebuilds the init queue.
     */
    public void discoverServices() {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null) {
            gatt.discoverServices();
        }
    }

    /**
     * Subclasses implement these device commands. Of the abstract members, the base class itself
     * calls only setProfileName, getProductChara and getDialogSoftwareVersionChara (from
     * onServicesDiscovered) plus the support checks in the callback.
     */
    public abstract boolean cmdSettingsMCU(boolean open, boolean short_mode);

    public abstract boolean cmdOpenMCUAlarm();

    public abstract boolean cmdSetAlarmDelay5s(byte delay);

    public abstract boolean cmdCloseMCUAlarm();

    public abstract boolean targetNBTrackerAlarm();

    public abstract boolean cmdSetRingtone(int ringtoneIdx);

    public abstract boolean cmdSetRingtoneVol(int volumeId);

    public abstract boolean cmdReadSettings();

    public abstract boolean cmdReadBattery();

    public abstract void nbHistoryRecordResponse(int count);

    public abstract void cmdGetSoftVersion();

    public abstract boolean sendFRKOTACommand();

    public abstract boolean senPsmModeCommand(byte psm);

    public abstract void senPreciseCommand(byte time);

    public abstract void sendNetworkStatusCommand(byte value);

    public abstract void getN91FOTAReq();

    public abstract void setN91FOTAStart(int fota_age);

    public abstract void setN91FOTAStop();

    public abstract void getDeviceStatusCommand(byte requestPeriodic, byte netCHeck, byte gpsCheck, byte gpsMaxTime, byte abnormalCellUpload, byte moveAlarmTime);

    public abstract void getDeviceStatusCommand();

    public abstract void getN91ModemFW();

    public abstract boolean sendDevCategoryCommand(byte category, byte mode, byte intervalHigh, byte intervalLow);

    public abstract boolean sendDevTraceCommand(byte mode);

    public abstract void sendDevPositionMethodCommand(byte mode);

    public abstract boolean sendDevGPSPDOP(byte pdop);

    public abstract boolean sendV2DevTraceCommand(int mode);

    public abstract void sendDevForceReAttachCommand(byte answer);

    public abstract void sendPhonetypeCMD();

    public abstract void sendV2ListStopCommand();

    public abstract void sendDevSafePlaceWiFi(String safeWiFiID);

    public abstract void getDevSafePlaceWiFi();

    public abstract void deleteDevSafePlaceWiFi(String safeWiFiID);

    public abstract void deleteDevSafePlaceWiFiByID(int id);

    public abstract void sendDevSafePlaceSwitch(byte enabled);

    public abstract void sendDeviceAlarmID(int id);

    public abstract boolean sendDeviceChargeRingtone(boolean enable);

    public abstract void sendFlyModeCommand(String departure, String flightTime, String endTime);

    public abstract void sendDevicePowerOff();
    public abstract void getFlyModeCommand();

    public abstract boolean sendgetFirmeCommand();

    public abstract boolean writeImmediateAlert(final int value);

    public abstract boolean setV2DfuNcsCommd(int fota_age);

    public abstract void setV2N91FotaStart(String fota_url);

    public abstract void setV2N91immediatelyStart(String fota_url);

    public abstract void sendFrkDFURequestCommand();

    public abstract void sendV2DFURequestCommand(String DFUurl);


    /**
     * Not called by the base class; the subclass supplies it for its own use.
     */
    public abstract BluetoothGattCharacteristic getVersionChara();

    /**
     * onServicesDiscovered calls this only after isProductIDServiceSupported returned true, and
     * dereferences the result at once, so it must be non-null whenever that check passes.
     */
    public abstract BluetoothGattCharacteristic getProductChara();

    /**
     * Wrapped in a read request during DIALOG init; a null or unreadable characteristic makes
     * internalReadCharacteristic return false, and nextRequest then moves on to the next request.
     */
    public abstract BluetoothGattCharacteristic getDialogSoftwareVersionChara();

    public abstract boolean setEscalationData(byte time);

    public abstract boolean setHindBleName(byte flag);

    /**
     * onServicesDiscovered may call this up to four times in a fixed order, and the last call
     * wins. For example, a device that exposes both the FRK service and the battery service ends
     * up as NORDIC_PROFILE.
     */
    public abstract void setProfileName(String noryic_profile);

    public abstract void sendDFURequestCommand();

    /**
     * Returns the GATT callback used for the next connection.
     */
    protected abstract BleManager<E>.BleManagerGattCallback getGattCallback();

    /**
     * Returns the device current connection state.
     *
     * @return the connection state, one of: {@link BluetoothGatt#STATE_CONNECTING}, {@link BluetoothGatt#STATE_CONNECTED},
     * {@link BluetoothGatt#STATE_DISCONNECTING} or {@link BluetoothGatt#STATE_DISCONNECTED}
     */
    public int getConnectionState() {
        // CONNECTING is set by connectGattRequest, CONNECTED by onDeviceConnected, DISCONNECTING
        // by disconnect and by a failed connectGattRequest, and DISCONNECTED by
        // notifyDeviceDisconnected and closeBleGatt.
        return mConnectionState;
    }

    /**
     * Retry counter check.
     *
     * @return true while fewer than 3 attempts have been counted
     */
    public boolean getReSettingsCnt() {
        // Counts 0, 1 and 2 give true; 3 or more give false.
        return reSettingsCnt < 3;
    }

    /**
     * Retry counter check.
     *
     * @return true if the counter is zero
     */
    public boolean getReSettings() {
        // True only before the first setReSettingsCnt after a reset.
        return reSettingsCnt == 0;
    }

    public void setReSettingsCnt() {
        reSettingsCnt++;
    }

    public void clearSettingsCnt() {
        reSettingsCnt = 0;
    }

    /**
     * The RSSI value is delivered asynchronously to onReadRemoteRssi, which forwards it only when
     * the status is GATT_SUCCESS.
     */
    public boolean readRssi() {
        if (!mConnected)
            return false;

        // Goes straight to the stack and bypasses the request queue and mOperationInProgress, so
        // it may be issued while a queued operation is still pending.
        return mBluetoothGatt.readRemoteRssi();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Closes any previous GATT connection and starts connecting to the given device over LE transport.
     *
     * @param device the device to connect to
     * @return <code>true</code> if the connection attempt was started
     */
    public boolean connectGattRequest(final BluetoothDevice device) {
        // Only a completed connection blocks a new attempt; a pending attempt still has mConnected
        // false, so its handle is closed below and replaced.
        if (mConnected)
            return false;

        // Closes any previous handle before the null-device check, so even a call with null tears
        // down the old attempt.
        synchronized (mLock) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        if (device == null)
            return false;
        try {
            mContext.unregisterReceiver(mBluetoothStateBroadcastReceiver);
        } catch (Exception e) {
        }
        mContext.registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Per-connection state is reset before any callback fires, so listeners that query the
        // manager during onDeviceConnecting see the new device and CONNECTING state.
        reSettingsCnt = 0;
        // shouldAutoConnect returns false in this class, so the flag starts true.
        mUserDisconnected = !shouldAutoConnect();
        mBluetoothDevice = device;
        mConnectionState = BluetoothGatt.STATE_CONNECTING;
        // Fires before the GATT handle exists; a listener that calls back into readRssi or enqueue
        // here gets false because there is no connection yet.
        mCallbacks.onDeviceConnecting(imei, device);
        // A fresh callback per connection; the previous callback's init and task queues are
        // dropped with it, so queued requests never carry over to a new connection.
        mGattCallback = getGattCallback();
        // Failure path when the subclass supplies no callback. It also unregisters the adapter
        // receiver, and it leaves the state at DISCONNECTING with no device.
        if (mGattCallback == null) {
            synchronized (mLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                mGattCallback = null;
            }
            try {
                mContext.unregisterReceiver(mBluetoothStateBroadcastReceiver);
            } catch (Exception e) {
            }
            // getConnectionState reports DISCONNECTING, not DISCONNECTED, after this failure; the
            // same holds for the failure path below.
            mConnectionState = BluetoothGatt.STATE_DISCONNECTING;
            mBluetoothDevice = null;
            return false;
        }
        // autoConnect false means one direct attempt; TRANSPORT_LE forces LE on dual-mode devices.
        // This four-argument overload needs API 23, which the class-level NewApi suppression
        // covers.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        // Success only means the attempt started; the state stays CONNECTING until
        // onConnectionStateChange reports the outcome.
        if (mBluetoothGatt != null && mGattCallback != null)
            return true;

        // connectGatt returned null. The handle is cleaned up and the receiver is unregistered,
        // the same as the null-callback path above.
        synchronized (mLock) {
            if (mBluetoothGatt != null) {
                try {
                    mBluetoothGatt.close();
                } catch (NullPointerException e) {
                }
                mBluetoothGatt = null;
            }
            mGattCallback = null;
        }
        try {
            mContext.unregisterReceiver(mBluetoothStateBroadcastReceiver);
        } catch (Exception e) {
        }
        mConnectionState = BluetoothGatt.STATE_DISCONNECTING;
        mBluetoothDevice = null;
        return false;
    }


    /**
     * GATT callback handling connection changes, service discovery and the request queue.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {
        private static final int ANTILOST_ID = 1;
        /**
         * These messages go to onDeviceError together with the raw GATT status as the error code.
         */
        private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
        private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
        private static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";
        private static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";
        private static final String ERROR_WRITE_CHARACTERISTIC = "Error on writing characteristic";
        private static final String ERROR_READ_DESCRIPTOR = "Error on reading descriptor";
        private static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";

        /**
         * If true, the services were discovered and a queue of initialization requests were obtained and the queue is being handled.
         */
        private boolean mInitInProgress;
        /**
         * True while a GATT operation is pending.
         */
        private boolean mOperationInProgress;

        /**
         * Holds requests added through enqueue. nextRequest serves it only once mInitQueue is null
         * or empty, so user commands sent during initialization wait until the init sequence has
         * finished.
         */
        private final Queue<Request> mTaskQueue = new LinkedList<>();

        /**
         * A Deque so that onServicesDiscovered can use addFirst to put notification enables and
         * some writes ahead of the requests returned by initGatt. It is null outside
         * initialization.
         */
        private Deque<Request> mInitQueue;

        /**
         * Counts callbacks with status 133 and is reset to zero on a successful connect. The base
         * class only writes it.
         */
        int ConnctionCount = 0;

        /**
         * Common teardown for every disconnect path. It clears the flags and state before the
         * subclass hook and the listener run, so they already see a disconnected manager.
         */
        private void notifyDeviceDisconnected(final BluetoothDevice device, int lastError) {
            mConnected = false;
            reSettingsCnt = 0;
            mConnectionState = BluetoothGatt.STATE_DISCONNECTED;
            onDoDeviceDisconnected();
            // The user-disconnected branch closes the handle before reporting; the other branch
            // reports the drop as link loss.
            if (mUserDisconnected) {
                closeBleGatt("notifyDeviceDisconnected");
                mCallbacks.onDeviceDisconnected(imei, device, lastError);
            } else {
                disconnect("notifyDeviceDisconnected");
                mCallbacks.onDeviceLinklossOccur(imei, device, lastError);
            }
        }

        /**
         * Forwards only; it changes no connection state, and the queue goes on because each caller
         * schedules nextRequest.
         */
        private void onError(final BluetoothDevice device, final String message, final int errorCode) {
            mCallbacks.onDeviceError(imei, device, message, errorCode);
        }

        /**
         * Sends the address by local broadcast before the flags are set, then marks the connection
         * and tells the listener. LocalBroadcastManager delivers asynchronously on the main
         * looper, so receivers run after the flags are set.
         */
        private void onDeviceConnected(BluetoothDevice device) {
            Intent intent = new Intent("com.shenzhen.android.cube.device_connected");
            intent.putExtra("com.shenzhen.android.cube.extra_device_connected", device.getAddress());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            mConnected = true;
            mConnectionState = BluetoothGatt.STATE_CONNECTED;
            mCallbacks.onDeviceConnected(imei, device);
        }

        /**
         * BluetoothGatt callbacks for connection/disconnection.
         */
        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Counts this status whatever the new state is; the branch below tears the connection
            // down for it unless the state is a successful connect.
            if (status == 133) {
                ConnctionCount++;
            }
            // Only success together with STATE_CONNECTED counts as a connection. Service discovery
            // is posted 600 ms later on the main handler, using the gatt passed to this callback
            // rather than the field.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                onDeviceConnected(gatt.getDevice());
                ConnctionCount = 0;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.discoverServices();
                    }
                }, 600);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connected but with a non-success status: no callback fires; it only marks the
                // next disconnect as user-initiated.
                mUserDisconnected = true;
            } else if (status == 133) {
                // Checked before the disconnected-state test, so this status is torn down whatever
                // newState is, as long as it is not connected.
                boolean userDisconnected = mUserDisconnected;
                closeBleGatt("notifyDeviceDisconnected");
                mUserDisconnected = userDisconnected;
                notifyDeviceDisconnected(gatt.getDevice(), status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Plain disconnect. The handle is closed before listeners are told, and other
                // states such as CONNECTING are ignored.
                boolean userDisconnected = mUserDisconnected;
                closeBleGatt("disconnced");
                // closeBleGatt clears the flag; the report below still tells a user disconnect from a drop.
                mUserDisconnected = userDisconnected;
                LogUtils.i(TAG, "BleStates Disconnected");
                notifyDeviceDisconnected(gatt.getDevice(), status);
            }
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

            // Any non-success status skips everything and only reports ERROR_DISCOVERY_SERVICE;
            // the connection stays open and no queue is built.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Issued directly, outside the queue, ahead of the first queued operation (which
                // starts at least 300 ms later); the result only reaches onMtuChanged, which logs
                // it.
                requestMtu(100);
                mCallbacks.onServicesDiscovered(imei, gatt.getDevice(), false);
                for (BluetoothGattService gattService : gatt.getServices()) {
                }
                // Broadcasts the address locally so components outside the listener can react to
                // discovery.
                Intent intent=new Intent("com.shenzhen.android.cube.device_discoveryservices");
                intent.putExtra("com.shenzhen.android.cube.extra_device_discoveryservices", gatt.getDevice().getAddress());
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                // The profile checks run in this order and each match overwrites the previous one,
                // so the battery service beats RX, RX beats FRK and FRK beats the NB tracker
                // service.
                BluetoothGattService stopservice = gatt.getService(Constant.SERVICE_UUID);
                if (stopservice != null) {
                    setProfileName(NORDIC_NBTRACKER_PROFILE);
                }

                BluetoothGattService stopservicefrk = gatt.getService(Constant.FRK_SERVICE_UUID);
                if (stopservicefrk != null) {
                    setProfileName(FRK_PROFILE);
                }
                BluetoothGattService rxService = gatt.getService(Constant.RX_SERVICE_UUID);
                if (rxService != null) {
                    setProfileName(DIALOG_PROFILE);
                }
                BluetoothGattService battery = gatt.getService(Constant.BATTERY_SERVICE_UUID);
                if (battery != null) {
                    setProfileName(NORDIC_PROFILE);
                }

                // NB tracker init. Final queue order: notification enable on CHARACTER_UUID_NOTIFY
                // (put first), then the initGatt items, the device-info reads, the IMSI, ICCID,
                // model and hardware reads, the status write, the reset-counter write and, if
                // supported, the version notifications.
                if (NORDIC_NBTRACKER_PROFILE.equals(getProfileName())) {
                    for (BluetoothGattService gattService : gatt.getServices()) {
                        for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                        }
                    }
                    // The result is not used here; the call is made for whatever the subclass does
                    // inside it.
                    isNBTrackerWriteSupported(gatt);
                    // Let's initialize device
                    synchronized (this) {
                    mInitInProgress = true;
                    // initGatt may return null; an empty list keeps the additions below working.
                    mInitQueue = initGatt(gatt);
                    if (mInitQueue == null)
                        mInitQueue = new LinkedList<>();
                    LogUtils.i(TAG, "getfiname:" + getProfileName());
                    // Each read is queued only when both the service and the characteristic exist,
                    // so missing info characteristics shorten the sequence and leave no failing
                    // request in it.
                    BluetoothGattService nbInfo = gatt.getService(Constant.DEVICE_INFO_SERVICE_UUID);
                    if (nbInfo != null) {
                        BluetoothGattCharacteristic characteristicname = nbInfo.getCharacteristic(Constant.MANUFACTURER_CHARACTERISTIC_UUID);
                        if (characteristicname != null) {
                            mInitQueue.add(Request.newReadRequest(characteristicname));
                        }
                        BluetoothGattCharacteristic versionChara = nbInfo.getCharacteristic(Constant.DIALOG_SOFTWAREVERSION_CHARACTERISTIC_UUID);
                        if (versionChara != null) {
                            LogUtils.e(TAG, "createConnectingNBTracker V2hardwareChar");
                            mInitQueue.add(Request.newReadRequest(versionChara));
                        }
                    }
                    // These reads use the info service; their values arrive through
                    // onCharacteristicRead and are forwarded to the listener.
                    BluetoothGattService mUartService_info = gatt.getService(Constant.V1SERVICE_UUID_INFO);
                    if (mUartService_info != null) {
                        BluetoothGattCharacteristic charateristic_imsi = mUartService_info.getCharacteristic(Constant.CHARACTER_UUID_NOTIFY_IMSI);
                        if (charateristic_imsi != null) {
                            mInitQueue.add(Request.newReadRequest(charateristic_imsi));
                        }
                        BluetoothGattCharacteristic iccid = mUartService_info.getCharacteristic(Constant.CHARACTER_UUID_NOTIFY_ICCID);
                        if (iccid != null) {
                            LogUtils.e(TAG, "createConnectingNBTracker iccidChar");
                            mInitQueue.add(Request.newReadRequest(iccid));
                        }
                        BluetoothGattCharacteristic moduleChar = mUartService_info.getCharacteristic(Constant.CHARACTER_UUID_NOTIFY_MODEL);
                        if (moduleChar != null) {
                            LogUtils.e(TAG, "createConnectingNBTracker modelChar");
                            mInitQueue.add(Request.newReadRequest(moduleChar));
                        }
                        BluetoothGattCharacteristic hardwareChar = mUartService_info.getCharacteristic(Constant.CHARACTER_UUID_NOTIFY_HARDWARE);
                        if (hardwareChar != null) {
                            LogUtils.e(TAG, "createConnectingNBTracker hardwareChar");
                            mInitQueue.add(Request.newReadRequest(hardwareChar));
                        }
                    }
                    // The write, status and notify characteristics are all taken from the same
                    // service used to pick this profile.
                    BluetoothGattService mUartService_read = stopservice;
                    BluetoothGattCharacteristic wchar_device = mUartService_read.getCharacteristic(Constant.CHARACTER_UUID_WRITE);
                    if (wchar_device != null) {
                        LogUtils.e(TAG, "createConnectingNBTracker nb_cmd_read_device_status");
                        wchar_device.setWriteType(wchar_device.getWriteType());
                        // The command is set on the shared characteristic and newWriteRequest
                        // copies it, so the reset-counter setValue below on the same object does
                        // not change this queued write.
                        wchar_device.setValue(Constant.nb_cmd_read_device_status);
                        mInitQueue.add(Request.newWriteRequest(wchar_device, wchar_device.getValue()));
                    }

                    // Same characteristic as the status write; the two requests differ only in
                    // their copied values, and nextRequest sets each value back onto the
                    // characteristic right before writing.
                    BluetoothGattCharacteristic wchar_resetcounter = mUartService_read.getCharacteristic(Constant.CHARACTER_UUID_WRITE);
                    if (wchar_resetcounter != null) {
                        LogUtils.e(TAG, "createConnectingNBTracker writereset_counter");
                        wchar_resetcounter.setWriteType(wchar_resetcounter.getWriteType());
                        wchar_resetcounter.setValue(Constant.nb_cmd_read_device_reset_counter);
                        mInitQueue.add(Request.newWriteRequest(wchar_resetcounter, wchar_resetcounter.getValue()));
                    }

                    // Added at the tail, so it runs after both writes.
                    if (isVersionIDServiceSupported(gatt)) {
                        mInitQueue.add(Request.newEnableVersionNotificationsRequest());
                    }
                    // addFirst puts this enable ahead of everything, so notifications are on
                    // before any command whose reply comes back as a notification.
                    BluetoothGattCharacteristic readchar = mUartService_read.getCharacteristic(Constant.CHARACTER_UUID_NOTIFY);
                    if (readchar != null) {
                        LogUtils.e(TAG, "createConnectingNBTracker readCharacteristic");
                        readchar.setWriteType(mUartService_read.getCharacteristic(Constant.CHARACTER_UUID_NOTIFY).getWriteType());
                        mInitQueue.addFirst(Request.newEnableNotificationsRequest(readchar));
                    }
                    }
                    // Start processing the initialization queue after a short delay.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before the first nextRequest so the queue always starts,
                            // even if a flag from a previous connection's callback path was left
                            // set. The 300 ms delay follows discovery.
                            mOperationInProgress = false;
                            nextRequest();
                        }
                    }, 300);
                } else if (FRK_PROFILE.equals(getProfileName())) {
                    // FRK init. Final order: the notification enable on FRK_CHARCTER_UUID_NOTIFY,
                    // then the initGatt items, the reads of the write, read, notify and two BG
                    // characteristics, and finally the status command written to
                    // FRK_CHARACTER_UUID_WRITE.
                    isFrkTrackerWriteSupported(gatt);
                    synchronized (this) {
                    mInitInProgress = true;
                    mInitQueue = initGatt(gatt);
                    if (mInitQueue == null)
                        mInitQueue = new LinkedList<>();
                    // Logs every characteristic UUID of the FRK service for diagnostics only; it
                    // queues nothing.
                    BluetoothGattService stopservicefrk_info = gatt.getService(Constant.FRK_SERVICE_UUID);
                    for (BluetoothGattCharacteristic readcharcter : stopservicefrk_info.getCharacteristics()) {
                        LogUtils.i(TAG, "CHARACTEuuid=" + readcharcter.getUuid());
                    }
                    // Put at the front for the same reason as in the NB tracker branch: the enable
                    // must come before any command whose answer is notified.
                    BluetoothGattCharacteristic charateristic_frk = stopservicefrk.getCharacteristic(Constant.FRK_CHARCTER_UUID_NOTIFY);
                    if (charateristic_frk != null) {
                        LogUtils.e(TAG, "createConnectingNBTracker readCharacteristic");
                        charateristic_frk.setWriteType(stopservicefrk.getCharacteristic(Constant.FRK_CHARCTER_UUID_NOTIFY).getWriteType());
                        mInitQueue.addFirst(Request.newEnableNotificationsRequest(charateristic_frk));
                    }
                    // The reads are queued in the order written here and run after the initGatt
                    // items.
                    if (stopservicefrk_info != null) {
                        BluetoothGattCharacteristic bleCharacter = stopservicefrk_info.getCharacteristic(Constant.FRK_CHARACTER_UUID_WRITE);
                        if (bleCharacter != null) {
                            LogUtils.e(TAG, "createConnectingNBTracker bleversionChar");
                            mInitQueue.add(Request.newReadRequest(bleCharacter));
                        }
                        BluetoothGattCharacteristic bleCharacter_head = stopservicefrk_info.getCharacteristic(Constant.FRK_CHARACTER_UUID_READ);
                        if (bleCharacter_head != null) {
                            LogUtils.e(TAG, "hardwareChar hardwareChar");
                            mInitQueue.add(Request.newReadRequest(bleCharacter_head));
                        }
                        BluetoothGattCharacteristic bleCharacter_body = stopservicefrk_info.getCharacteristic(Constant.FRK_CHARCTER_UUID_NOTIFY);
                        if (bleCharacter_body != null) {
                            LogUtils.e(TAG, "frkgbblevsion frkgbblevsion");
                            mInitQueue.add(Request.newReadRequest(bleCharacter_body));
                        }
                        BluetoothGattCharacteristic bgHU_body = stopservicefrk_info.getCharacteristic(Constant.FRK_BG_HU_UUID);
                        if (bgHU_body != null) {
                            LogUtils.e(TAG, "BG_chart");
                            mInitQueue.add(Request.newReadRequest(bgHU_body));
                        }
                        BluetoothGattCharacteristic bgV_body = stopservicefrk_info.getCharacteristic(Constant.FRK_RED_BG_UUID);
                        if (bgV_body != null) {
                            LogUtils.e(TAG, "frk_bg_v");
                            mInitQueue.add(Request.newReadRequest(bgV_body));
                        }
                    }
                    // The status command is queued last, after all reads, with its bytes copied
                    // from the characteristic value set just above.
                    BluetoothGattCharacteristic wchar_device = stopservicefrk.getCharacteristic(Constant.FRK_CHARACTER_UUID_WRITE);
                    if (wchar_device != null) {
                        LogUtils.e(TAG, "createConnectingNBTracker nb_cmd_read_device_status");
                        wchar_device.setWriteType(wchar_device.getWriteType());
                        wchar_device.setValue(Constant.nb_cmd_read_device_status);
                        mInitQueue.add(Request.newWriteRequest(wchar_device, wchar_device.getValue()));
                    }
                    }
                    // Starts the FRK sequence 300 ms after discovery, like the other branches.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mOperationInProgress = false;
                            nextRequest();
                        }
                    }, 300);
                } else if (NORDIC_PROFILE.equals(getProfileName())) {
                    // Reports a hardware tag to the listener before support is checked, so it is
                    // sent even when the device turns out to be unsupported.
                    mCallbacks.onHWVerify(imei, gatt.getDevice().getAddress(), "Nor_001");

                    // Without the required services the listener gets onDeviceNotSupported and the
                    // link is dropped; no queue is built.
                    if (isRequiredServiceSupported(gatt)) {
                        // Let's initialize device
                        synchronized (this) {
                        mInitInProgress = true;
                        mInitQueue = initGatt(gatt);
                        if (mInitQueue == null)
                            mInitQueue = new LinkedList<>();
                        if (isVersionIDServiceSupported(gatt)) {
                            mInitQueue.add(Request.newEnableVersionNotificationsRequest());
                        }

                        // The product write goes to the front, so it runs before the initGatt
                        // items; the version notification added above stays at the tail.
                        if (isProductIDServiceSupported(gatt)) {
                            BluetoothGattCharacteristic characteristic = getProductChara();
                            characteristic.setWriteType(characteristic.getWriteType());
                            // Sets the value to the single byte 1 as an unsigned 8-bit integer at
                            // offset 0; newWriteRequest copies that one byte.
                            characteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            mInitQueue.addFirst(Request.newWriteRequest(characteristic, characteristic.getValue()));
                        }

                        // Settings and battery notifications are queued only when their service
                        // exists, so internalSetSettingsNotifications and
                        // internalSetBatteryNotifications do not fail right away.
                        if (gatt.getService(Constant.RTRIVR_SETTINGS_SERVICE_UUID) != null)
                            mInitQueue.add(Request.newEnableSettingsNotificationsRequest());

                        // Uses the battery service looked up during profile detection, which is
                        // also what chose this branch.
                        if (battery != null)
                            mInitQueue.add(Request.newEnableBatteryLevelNotificationsRequest());
                        }

                        // Start processing the initialization queue after a short delay.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mOperationInProgress = false;
                                nextRequest();
                            }
                        }, 300);
                    } else {
                        // disconnect only acts when mConnected is true; onDeviceConnected set it,
                        // so a disconnect is started here.
                        mCallbacks.onDeviceNotSupported(imei, gatt.getDevice());
                        disconnect("onServicesDiscovered + error");
                    }
                } else if (DIALOG_PROFILE.equals(getProfileName())) {
                    // Same hardware report as the NORDIC branch, with a different tag.
                    mCallbacks.onHWVerify(imei, gatt.getDevice().getAddress(), "Dia_001");

                    // DIALOG init is gated on the RX service; without it the device is reported
                    // unsupported and disconnected.
                    if (isRxServiceSupported(gatt)) {
                        synchronized (this) {
                        mInitInProgress = true;
                        mInitQueue = initGatt(gatt);
                        if (mInitQueue == null)
                            mInitQueue = new LinkedList<>();

                        // Resulting order after all the addFirst calls below: TX notification
                        // enable, battery-command write, product write, initGatt items,
                        // manufacturer read, production-time read and the software-version reads.
                        if (isProductIDServiceSupported(gatt)) {
                            BluetoothGattCharacteristic characteristic = getProductChara();
                            characteristic.setWriteType(characteristic.getWriteType());
                            characteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            mInitQueue.addFirst(Request.newWriteRequest(characteristic, characteristic.getValue()));
                        }
                        // Manufacturer and production-time reads come from the device information
                        // service and go at the tail.
                        BluetoothGattService infoService = gatt.getService(Constant.DEVICE_INFO_SERVICE_UUID);
                        if (infoService != null) {
                            final BluetoothGattCharacteristic mcharacter = infoService.getCharacteristic(Constant.MANUFACTURER_CHARACTERISTIC_UUID);
                            if (mcharacter != null) {
                                mInitQueue.add(Request.newReadRequest(mcharacter));
                            }
                        }
                        BluetoothGattService productionService = gatt.getService(Constant.DEVICE_INFO_SERVICE_UUID);
                        if (infoService != null) {
                            final BluetoothGattCharacteristic productioncharacter = productionService.getCharacteristic(Constant.PRODUCTTIME_CHARACTERISTIC_UUID);
                            if (productioncharacter != null) {
                                mInitQueue.add(Request.newReadRequest(productioncharacter));
                            }
                        }

                        if (isDialogVersionIDServiceSupported(gatt)) {
                            BluetoothGattCharacteristic characteristic = getDialogSoftwareVersionChara();
                            mInitQueue.add(Request.newReadRequest(characteristic));
                        }
                        // The battery command goes to the front, but the TX notification enable
                        // below is added in front of it, so the notification is on before the
                        // reply arrives.
                        BluetoothGattCharacteristic wchar = rxService.getCharacteristic(Constant.RX_CHAR_UUID);
                        if (wchar != null) {
                            wchar.setWriteType(wchar.getWriteType());
                            wchar.setValue(Constant.cmd_read_mcubattery);
                            mInitQueue.addFirst(Request.newWriteRequest(wchar, wchar.getValue()));
                        }

                        // Added last with addFirst, so this request becomes the very first one
                        // run.
                        BluetoothGattCharacteristic nchar = rxService.getCharacteristic(Constant.TX_CHAR_UUID);
                        if (nchar != null) {
                            nchar.setWriteType(rxService.getCharacteristic(Constant.TX_CHAR_UUID).getWriteType());
                            mInitQueue.addFirst(Request.newEnableNotificationsRequest(nchar));
                        }

                        if (isDialogVersionIDServiceSupported(gatt)) {
                            BluetoothGattCharacteristic characteristic = getDialogSoftwareVersionChara();
                            mInitQueue.add(Request.newReadRequest(characteristic));
                        }
                        }
                        // Starts the DIALOG sequence 300 ms after discovery.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mOperationInProgress = false;
                                nextRequest();
                            }
                        }, 300);
                    } else {
                        mCallbacks.onDeviceNotSupported(imei, gatt.getDevice());
                        disconnect("DIALOG_PROFILE");
                    }
                }
            } else {
                // Only the listener is told; the link stays up and a later discoverServices call
                // can retry.
                onError(gatt.getDevice(), ERROR_DISCOVERY_SERVICE, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.e("MTU change mtu = ", mtu + ",");
            if (status == BluetoothGatt.GATT_SUCCESS) {

                Log.e("MTU change success = ", mtu + ",");
            }
        }


        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onCharacteristicRead(imei, gatt, characteristic);
                Log.i(TAG, "duquonCharacteristicRead");
            } else if (status == 5) {
                // Status 5 is reported as the bonding error only while the device has a bond; with
                // BOND_NONE it is dropped without any callback.
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
                    onError(gatt.getDevice(), ERROR_AUTH_ERROR_WHILE_BONDED, status);
            } else {
                onError(gatt.getDevice(), ERROR_READ_CHARACTERISTIC, status);
            }
            // Waits NEXT_GATTOPERATION_DELAY (500 ms) before the next operation, then clears the
            // in-progress flag and pulls the next request. With six queued reads, the init
            // sequence therefore takes at least about 2.5 s after the first read.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOperationInProgress = false;
                    nextRequest();
                }
            }, NEXT_GATTOPERATION_DELAY);
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            Log.i(TAG, "onCharacteristicWrite " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onCharacteristicWrite(imei, gatt, characteristic);
            } else if (status == 5) {
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
                    onError(gatt.getDevice(), ERROR_AUTH_ERROR_WHILE_BONDED, status);
            } else {
                onError(gatt.getDevice(), ERROR_WRITE_CHARACTERISTIC, status);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOperationInProgress = false;
                    nextRequest();
                }
            }, NEXT_GATTOPERATION_DELAY);
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onDescriptorRead(imei, gatt, descriptor);
            } else if (status == 5) {
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
                    onError(gatt.getDevice(), ERROR_AUTH_ERROR_WHILE_BONDED, status);
            } else {
                onError(gatt.getDevice(), ERROR_READ_DESCRIPTOR, status);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOperationInProgress = false;
                    nextRequest();
                }
            }, NEXT_GATTOPERATION_DELAY);
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onDescriptorWrite(imei, gatt, descriptor);
            } else if (status == 5) {
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
                    onError(gatt.getDevice(), ERROR_AUTH_ERROR_WHILE_BONDED, status);
            } else {
                onError(gatt.getDevice(), ERROR_WRITE_DESCRIPTOR, status);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOperationInProgress = false;
                    nextRequest();
                }
            }, NEXT_GATTOPERATION_DELAY);
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onCharacteristicChanged(imei, gatt, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i(TAG, "readRssi: " + gatt.getDevice().getAddress() + " status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onReadRemoteRssi(imei, gatt, rssi);
            }
        }

        /**
         * Runs at most one GATT operation at a time. It takes the next request from the init queue
         * while one exists, otherwise from the task queue, and dispatches it by type. When
         * starting the operation fails it clears the flag and calls itself, so a run of failing
         * requests is skipped within one call, one stack frame per failure.
         */
        private synchronized void nextRequest() {
            // Don't do anything if an operation is still in progress
            if (mOperationInProgress) {
                return;
            }

            // Obtain the next request
            Request request = mInitQueue != null ? mInitQueue.poll() : null;
            // An empty or null init queue ends initialization the first time through; after that
            // only the task queue is served.
            if (request == null) {
                if (mInitInProgress) {
                    mInitQueue = null;
                    mInitInProgress = false;
                }
                // Get the next request from the queue
                if (mTaskQueue == null || mTaskQueue.size() == 0) {
                    // Nothing to run; the flag stays false, so the next enqueue starts at once.
                    return;
                }

                // FIFO: task requests run in the order they were enqueued.
                request = mTaskQueue.poll();
                if (request == null) {
                    return;
                }
            }

            // Handle the next request
            mOperationInProgress = true;
            // Set true before dispatch so that a callback delivered during the call cannot start a
            // second operation.
            boolean result = true;
            switch (request.type) {
                // The value and write type are applied to the shared characteristic just before
                // writing, because several queued requests may use the same characteristic object
                // with different values.
                case WRITE: {
                    final BluetoothGattCharacteristic characteristic = request.characteristic;
                    characteristic.setValue(request.value);
                    characteristic.setWriteType(request.writeType);
                    result = internalWriteCharacteristic(characteristic);
                    break;
                }
                case READ: {
                    result = internalReadCharacteristic(request.characteristic);
                    break;
                }
                // Descriptor writes likewise apply their copied value just before writing, since
                // the descriptor object is shared.
                case WRITE_DESCRIPTOR: {
                    final BluetoothGattDescriptor descriptor = request.descriptor;
                    descriptor.setValue(request.value);
                    result = internalWriteDescriptor(descriptor);
                    break;
                }
                case READ_DESCRIPTOR: {
                    result = internalReadDescriptor(request.descriptor);
                    break;
                }
                // Notification and indication enables work through descriptor writes, so their
                // completion comes through onDescriptorWrite.
                case ENABLE_NOTIFICATIONS: {
                    result = internalEnableNotifications(request.characteristic);
                    break;
                }
                case ENABLE_INDICATIONS: {
                    result = internalEnableIndications(request.characteristic);
                    break;
                }
                // The battery and settings requests carry no characteristic; their internal
                // methods look up the service and characteristic on the live GATT at run time.
                case READ_BATTERY_LEVEL: {
                    result = internalReadBatteryLevel();
                    break;
                }
                case ENABLE_BATTERY_LEVEL_NOTIFICATIONS: {
                    result = internalSetBatteryNotifications(true);
                    break;
                }
                case DISABLE_BATTERY_LEVEL_NOTIFICATIONS: {
                    result = internalSetBatteryNotifications(false);
                    break;
                }
                case ENABLE_SETTINGS_INFO_NOTIFICATIONS: {
                    result = internalSetSettingsNotifications(true);
                    break;
                }
                case DISABLE_SETTINGS_INFO_NOTIFICATIONS: {
                    result = internalSetSettingsNotifications(false);
                    break;
                }
                case ENABLE_VERSION_INFO_NOTIFICATIONS: {
                    result = internalSetVersionNotifications(true);
                    break;
                }
                case DISABLE_VERSION_INFO_NOTIFICATIONS: {
                    result = internalSetVersionNotifications(false);
                    break;
                }
                case ENABLE_SERVICE_CHANGED_INDICATIONS: {
                    result = ensureServiceChangedEnabled();
                    break;
                }
                case ENABLE_TX_NOTIFICATIONS: {
                    result = internalSetTXNotifications(true);
                    break;
                }
                case DISABLE_TX_NOTIFICATIONS: {
                    result = internalSetTXNotifications(false);
                    break;
                }
                // Unknown types count as failures and are skipped.
                default:
                    result = false;
                    break;
            }

            // If the operation was not enqueued or enqueuing returned false for any reason
            // the next request need to be called explicitly, as there was no callback that
            // will do it later.
            if (!result) {
                // No GATT callback will come for a request that did not start, so the next request
                // has to be pulled here.
                mOperationInProgress = false;
                nextRequest();
            }
        }

        /**
         * Called when the device has been disconnected.
         */
        protected abstract void onDoDeviceDisconnected();

        /**
         * This method should return <code>true</code> if the service discovered contains the required services.
         *
         * @param gatt the GATT device with services discovered
         * @return <code>true</code> if the device supports all required services.
         */
        protected abstract boolean isRequiredServiceSupported(final BluetoothGatt gatt);

        /**
         * onServicesDiscovered calls this and the FRK variant without using the result.
         */
        protected abstract boolean isNBTrackerWriteSupported(final BluetoothGatt gatt);

        protected abstract boolean isFrkTrackerWriteSupported(final BluetoothGatt gatt);

        /**
         * When true, onServicesDiscovered queues a version-notification enable in the NB tracker
         * and NORDIC branches.
         */
        protected abstract boolean isVersionIDServiceSupported(final BluetoothGatt gatt);

        /**
         * When true, getProductChara must return a writable characteristic, because its result is
         * dereferenced at once.
         */
        protected abstract boolean isProductIDServiceSupported(final BluetoothGatt gatt);

        /**
         * Gate for DIALOG initialization; false leads to onDeviceNotSupported and a disconnect.
         */
        protected abstract boolean isRxServiceSupported(final BluetoothGatt gatt);

        /**
         * When true, getDialogSoftwareVersionChara is wrapped in a read request during DIALOG
         * init.
         */
        protected abstract boolean isDialogVersionIDServiceSupported(final BluetoothGatt gatt);

        /**
         * Called when service discovery has finished and we should obtain references to the
         * required characteristics.
         *
         * @param gatt the GATT device with services discovered
         * @return the initialization queue
         */
        protected abstract Deque<Request> initGatt(final BluetoothGatt gatt);
    }

    /**
     * Returns <code>true</code> if automatic connect feature should be used.
     */
    public boolean shouldAutoConnect() {
        // Returns false here, which makes connectGattRequest start each connection with
        // mUserDisconnected true.
        return false;
    }


    /**
     * Sets up the target device for DFU.
     */
    public abstract void writeReadyDFU();

    /**
     * Reuses the existing handle without resetting flags or state. It returns true whenever a
     * handle exists, whatever connect() itself returns.
     */
    public boolean reconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.connect();
            return true;
        }
        return false;
    }

    /**
     * Disconnects from the device if it is connected.
     * <p>
     * If the device is not connected this method does nothing.
     */
    public boolean disconnect(String log) {
        // The counter is reset even when nothing is connected.
        reSettingsCnt = 0;
        final boolean connected = mConnected;
        // Acts only on a completed connection with a handle; in every other case it returns false
        // and leaves the state alone.
        if (connected) {
            if (mBluetoothGatt != null) {
                mConnectionState = BluetoothGatt.STATE_DISCONNECTING;
                // The listener is told before the stack call; the final disconnect arrives later
                // through onConnectionStateChange, unless closeBleGatt closes the handle first.
                mCallbacks.onDeviceDisconnecting(imei, mBluetoothGatt.getDevice());

                try {
                    // A NullPointerException from the stack is swallowed; true is still returned.
                    mBluetoothGatt.disconnect();
                } catch (NullPointerException e) {
                }
                return true;

            }
        }
        return false;
    }

    /**
     * The context passed at construction; it is used to register and unregister the adapter
     * receiver and for local broadcasts.
     */
    private final Context mContext;

    /**
     * Full teardown: unregister the adapter receiver, request a disconnect, then under the lock
     * close the handle and reset every per-connection field. After close() the platform delivers
     * no more callbacks for that handle, so listeners may get onDeviceDisconnecting with no later
     * disconnect callback.
     */
    public void closeBleGatt(String log) {
        // Wrapped because the receiver may already be unregistered by an earlier close or a failed
        // connect.
        try {
            mContext.unregisterReceiver(mBluetoothStateBroadcastReceiver);
        } catch (Exception e) {
        }

        try {
            disconnect(log + "  closeBleGatt");
        } catch (Exception e) {
        }


        // Clears mUserDisconnected too, so any later disconnect report from the same instance
        // takes the link-loss path unless connectGattRequest or readyDfu sets it again.
        synchronized (mLock) {
            mUserDisconnected = false;
            mConnected = false;
            reSettingsCnt = 0;
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }

            mConnectionState = BluetoothGatt.STATE_DISCONNECTED;
            // With the callback gone, enqueue returns false and any queued requests are discarded.
            mGattCallback = null;
            mBluetoothDevice = null;
        }
    }


    /**
     * Must be called before connectGattRequest; this is the only place the listener is set.
     */
    public void setGattCallbacks(final E callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Returns the device.
     *
     * @return always <code>null</code>
     */
    public BluetoothDevice getDevice() {
        return null;
    }

    /**
     * Ensures that we get an indication when Service Changed will be enabled on the GATT Server.
     *
     * @return <code>false</code> if some preconditions were not met.
     */
    private boolean ensureServiceChangedEnabled() {
        // Only bonded devices qualify, and the device must expose the Generic Attribute service
        // with the Service Changed characteristic; any missing piece returns false.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null)
            return false;
        // Without a bond the request fails here.
        if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED)
            return false;

        final BluetoothGattService genericAttributeService = gatt.getService(GENERIC_ATTRIBUTE_SERVICE);
        if (genericAttributeService == null)
            return false;

        final BluetoothGattCharacteristic serviceChangedCharacteristic = genericAttributeService.getCharacteristic(SERVICE_CHANGED_CHARACTERISTIC);
        if (serviceChangedCharacteristic == null)
            return false;
        return enableIndications(serviceChangedCharacteristic);
    }

    /**
     * Enables notifications on given characteristic.
     *
     * @param characteristic the characteristic to enable notifications/indications
     * @return <code>false</code> if some preconditions were not met.
     */
    protected final boolean enableNotifications(final BluetoothGattCharacteristic characteristic) {
        // Queued: the return value only says that a callback existed; the actual result comes
        // through onDescriptorWrite or onDeviceError.
        return enqueue(Request.newEnableNotificationsRequest(characteristic));
    }

    /**
     * Internal method.
     *
     * @param characteristic the characteristic to enable notifications/indications
     * @return <code>false</code> if some preconditions were not met.
     */
    private boolean internalEnableNotifications(final BluetoothGattCharacteristic characteristic) {
        // Enables locally with setCharacteristicNotification, then writes
        // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor. Example: properties
        // 0x12 (READ 0x02 plus NOTIFY 0x10) gives 0x12 & 0x10 = 0x10 and passes, while 0x02 alone
        // gives 0 and returns false.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null)
            return false;

        // Check characteristic property
        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;

        // The local result is not checked; only the descriptor write decides the return value.
        gatt.setCharacteristicNotification(characteristic, true);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // true means the descriptor write started; the queue then waits for onDescriptorWrite.
            return internalWriteDescriptorWorkaround(descriptor);
        }
        return false;
    }

    /**
     * Enables indications on given characteristic.
     *
     * @param characteristic the characteristic to enable indications
     * @return <code>false</code> if some preconditions were not met.
     */
    protected final boolean enableIndications(final BluetoothGattCharacteristic characteristic) {
        return enqueue(Request.newEnableIndicationsRequest(characteristic));
    }

    /**
     * Internal method.
     *
     * @param characteristic the characteristic to enable indications
     * @return <code>false</code> if some preconditions were not met.
     */
    private boolean internalEnableIndications(final BluetoothGattCharacteristic characteristic) {
        // Same as notifications, except that it requires PROPERTY_INDICATE and writes
        // ENABLE_INDICATION_VALUE.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null)
            return false;

        // Check characteristic property
        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)
            return false;

        gatt.setCharacteristicNotification(characteristic, true);

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            return internalWriteDescriptorWorkaround(descriptor);
        }
        return false;
    }

    /**
     * Reads the characteristic. The result will be received using {@link BluetoothGattCallback#onCharacteristicRead(BluetoothGatt, BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic the characteristic to read.
     * @return <code>false</code> if some preconditions were not met.
     */
    protected final boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Queued; the value arrives through onCharacteristicRead and is forwarded to the listener.
        return enqueue(Request.newReadRequest(characteristic));
    }

    /**
     * Internal method.
     *
     * @param characteristic the characteristic to read.
     * @return <code>false</code> if some preconditions were not met.
     */
    private boolean internalReadCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Returns false without touching the stack when there is no handle, the characteristic is
        // null, or it lacks PROPERTY_READ; nextRequest then skips it.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null)
            return false;

        // Check characteristic property
        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
            return false;

        return gatt.readCharacteristic(characteristic);
    }

    /**
     * Marks the coming disconnect as user-initiated, so notifyDeviceDisconnected closes the handle
     * and reports onDeviceDisconnected.
     */
    protected final void readyDfu() {
        mUserDisconnected = true;
        reSettingsCnt = 0;
    }

    /**
     * Writes to the characteristic. The operation status will be received using {@link BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt, BluetoothGattCharacteristic, int)}
     *
     * @param characteristic the characteristic to write to.
     * @return <code>false</code> if some preconditions were not met.
     */
    protected final boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Copies the characteristic's current value and write type when the request is queued, so
        // later setValue calls on the same object do not change this write.
        return enqueue(Request.newWriteRequest(characteristic, characteristic.getValue()));
    }

    /**
     * Internal method.
     *
     * @param characteristic the characteristic to write to
     * @return <code>false</code> if some preconditions were not met.
     */
    private boolean internalWriteCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Returns false with a log line for a missing handle, characteristic, UUID or write
        // property, or for an exception from the stack; nextRequest then moves on.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null) {
            Log.e(TAG, "gatt or characteristic is null");
            return false;
        }
        // Check characteristic UUID
        if (characteristic.getUuid() == null) {
            Log.e(TAG, "characteristic UUID is null");
            return false;
        }
        // Check characteristic property
        final int properties = characteristic.getProperties();
        // The two property bits are distinct (WRITE 0x08, WRITE_NO_RESPONSE 0x04), so the sum is
        // the mask 0x0C. Example: properties 0x04 & 0x0C = 0x04 passes; properties 0x02 gives 0
        // and fails.
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            Log.e(TAG, "Characteristic does not support write operation");
            return false;
        }
        // Exceptions from the stack are caught so a failing write does not propagate out of
        // nextRequest.
        try {
            final boolean result = gatt.writeCharacteristic(characteristic);
            LogUtils.i(TAG, "gatt.writeCharacteristic == " + result);
            LogUtils.i(TAG, "gatt.writeCharacteristic == " + ParserUtils.parse(characteristic));
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Failed to write characteristic: " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads the descriptor. The operation result will be notified using {@link BluetoothGattCallback#onDescriptorRead(BluetoothGatt, BluetoothGattDescriptor, int)} callback.
     *
     * @param descriptor the descriptor to read.
     * @return <code>false</code> if some preconditions were not met.
     */
    protected final boolean readDescriptor(final BluetoothGattDescriptor descriptor) {
        // Queued; the result comes through onDescriptorRead.
        return enqueue(Request.newReadRequest(descriptor));
    }

    private boolean isDeviceBusy() {
        boolean mDeviceBusy = false;
        try {
            mDeviceBusy = (boolean) readField(mBluetoothGatt, "mDeviceBusy");
            Log.e("potter123", "isDeviceBusy:" + mDeviceBusy);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        }
        return mDeviceBusy;
    }

    /**
     * Reads a field declared directly on the target's runtime class (not inherited ones) by
     * reflection. It throws NoSuchFieldException when the name is absent, and a null target throws
     * NullPointerException.
     */
    public Object readField(Object target, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Class c = target.getClass();
        Field f = c.getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Internal method.
     *
     * @param descriptor the descriptor to read.
     * @return <code>false</code> if some preconditions were not met.
     */
    private boolean internalReadDescriptor(final BluetoothGattDescriptor descriptor) {
        // No property check applies to descriptors; only the handle and descriptor are checked.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || descriptor == null)
            return false;

        return gatt.readDescriptor(descriptor);
    }

    /**
     * Internal method.
     *
     * @param descriptor the descriptor to write.
     * @return <code>false</code> if some preconditions were not met.
     */
    private boolean internalWriteDescriptor(final BluetoothGattDescriptor descriptor) {
        // Descriptor writes go through the write-type workaround so the parent characteristic's
        // write type is not used for them.
        if (mBluetoothGatt == null || descriptor == null)
            return false;

        return internalWriteDescriptorWorkaround(descriptor);
    }

    /**
     * Internal method.
     *
     * @return <code>false</code> if some pre-conditions were not met.
     */
    private boolean internalReadBatteryLevel() {
        // Looks up the battery service and level characteristic on the live GATT. The READ check
        // here is repeated inside internalReadCharacteristic.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null)
            return false;

        final BluetoothGattService batteryService = gatt.getService(Constant.BATTERY_SERVICE_UUID);

        if (batteryService == null)
            return false;

        final BluetoothGattCharacteristic batteryLevelCharacteristic = batteryService.getCharacteristic(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID);
        if (batteryLevelCharacteristic == null)
            return false;

        // Check characteristic property
        final int properties = batteryLevelCharacteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
            return false;

        return internalReadCharacteristic(batteryLevelCharacteristic);
    }

    /**
     * Enables or disables the battery level notifications on the bluetooth device.
     *
     * @param enable true to enable battery level notifications, false to disable them
     * @return <code>false</code> if some pre-conditions were not met.
     */
    public final boolean setBatteryNotifications(final boolean enable) {
        // Both directions go through the queue, so the change takes effect only after earlier
        // requests have finished.
        if (enable)
            return enqueue(Request.newEnableBatteryLevelNotificationsRequest());
        else
            return enqueue(Request.newDisableBatteryLevelNotificationsRequest());
    }

    /**
     * Internal method.
     *
     * @param enable true to enable notifications, false to disable
     * @return <code>false</code> if some pre-conditions were not met.
     */
    private boolean internalSetBatteryNotifications(final boolean enable) {
        // Each missing piece (handle, service, characteristic, NOTIFY property, descriptor)
        // returns false, which nextRequest treats as a skipped request.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null)
            return false;

        final BluetoothGattService batteryService = gatt.getService(Constant.BATTERY_SERVICE_UUID);
        if (batteryService == null)
            return false;

        final BluetoothGattCharacteristic batteryLevelCharacteristic = batteryService.getCharacteristic(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID);
        if (batteryLevelCharacteristic == null)
            return false;

        // Check characteristic property
        final int properties = batteryLevelCharacteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;

        // Local registration follows the same flag as the descriptor value, so disabling stops
        // both the remote device and local delivery.
        gatt.setCharacteristicNotification(batteryLevelCharacteristic, enable);
        final BluetoothGattDescriptor descriptor = batteryLevelCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor != null) {
            if (enable)
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            else
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return internalWriteDescriptorWorkaround(descriptor);
        }
        return false;
    }

    /**
     * Queued like the battery setter; it targets the settings characteristic.
     */
    public final boolean setSettingsNotifications(final boolean enable) {
        if (enable)
            return enqueue(Request.newEnableSettingsNotificationsRequest());
        else
            return enqueue(Request.newDisableSettingsNotificationsRequest());
    }

    /**
     * Internal method.
     *
     * @param enable true to enable notifications, false to disable
     * @return <code>false</code> if some pre-conditions were not met.
     */
    private boolean internalSetSettingsNotifications(final boolean enable) {
        // Same steps as the battery version, applied to the settings service and characteristic.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null)
            return false;

        final BluetoothGattService settingsService = gatt.getService(Constant.RTRIVR_SETTINGS_SERVICE_UUID);
        if (settingsService == null)
            return false;

        final BluetoothGattCharacteristic settingsInfoCharacteristic = settingsService.getCharacteristic(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID);
        if (settingsInfoCharacteristic == null)
            return false;

        // Check characteristic property
        final int properties = settingsInfoCharacteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;

        gatt.setCharacteristicNotification(settingsInfoCharacteristic, enable);
        final BluetoothGattDescriptor descriptor = settingsInfoCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor != null) {
            if (enable)
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            else
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return internalWriteDescriptorWorkaround(descriptor);
        }
        return false;
    }


    /**
     * Queued; it targets the version service characteristic.
     */
    public final boolean setVersionNotifications(final boolean enable) {
        if (enable)
            return enqueue(Request.newEnableVersionNotificationsRequest());
        else
            return enqueue(Request.newDisableVersionNotificationsRequest());
    }

    /**
     * Internal method.
     *
     * @param enable true to enable notifications, false to disable
     * @return <code>false</code> if some pre-conditions were not met.
     */
    private boolean internalSetVersionNotifications(final boolean enable) {
        // Same steps again, for the version service and characteristic.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null)
            return false;

        final BluetoothGattService settingsService = gatt.getService(Constant.VERSION_SERVICE_UUID);
        if (settingsService == null)
            return false;

        final BluetoothGattCharacteristic settingsInfoCharacteristic = settingsService.getCharacteristic(Constant.VERSION_CHARACTERISTIC_UUID);
        if (settingsInfoCharacteristic == null)
            return false;

        // Check characteristic property
        final int properties = settingsInfoCharacteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;

        gatt.setCharacteristicNotification(settingsInfoCharacteristic, enable);
        final BluetoothGattDescriptor descriptor = settingsInfoCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor != null) {
            if (enable)
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            else
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return internalWriteDescriptorWorkaround(descriptor);
        }
        return false;
    }

    /**
     * Unlike the other notification setters, this one bypasses the queue and writes the descriptor
     * at once, without checking mOperationInProgress; the queued route is
     * newEnable/DisableTXNotificationsRequest.
     */
    public final boolean setTXNotifications(final boolean enable) {
        if (enable)
            return internalSetTXNotifications(true);
        else
            return internalSetTXNotifications(false);
    }

    /**
     * Internal method.
     *
     * @param enable true to enable notifications, false to disable
     * @return <code>false</code> if some pre-conditions were not met.
     */
    private boolean internalSetTXNotifications(final boolean enable) {
        // Uses the TX characteristic of the RX service; the DIALOG branch enables this
        // characteristic with a generic notification request instead.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null)
            return false;

        final BluetoothGattService txservice = gatt.getService(Constant.RX_SERVICE_UUID);
        if (txservice == null)
            return false;

        final BluetoothGattCharacteristic txtinfoCharacteristic = txservice.getCharacteristic(Constant.TX_CHAR_UUID);
        if (txtinfoCharacteristic == null)
            return false;

        // Check characteristic property
        final int properties = txtinfoCharacteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;

        gatt.setCharacteristicNotification(txtinfoCharacteristic, enable);
        final BluetoothGattDescriptor descriptor = txtinfoCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor != null) {
            if (enable)
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            else
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return internalWriteDescriptorWorkaround(descriptor);
        }
        return false;
    }

    /**
     * Writes a descriptor while its parent characteristic temporarily carries WRITE_TYPE_DEFAULT,
     * then restores the previous type, so a characteristic set to no-response does not change how
     * its descriptor is written.
     */
    private boolean internalWriteDescriptorWorkaround(final BluetoothGattDescriptor descriptor) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || descriptor == null)
            return false;

        final BluetoothGattCharacteristic parentCharacteristic = descriptor.getCharacteristic();
        // The original type is saved first so later characteristic writes keep their configured
        // mode.
        final int writeType = parentCharacteristic.getWriteType();
        parentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        final boolean result = gatt.writeDescriptor(descriptor);

        // Restored whether or not the write started, before returning the result.
        parentCharacteristic.setWriteType(writeType);
        return result;
    }

    /**
     * Adds the request to the task queue of the current GATT callback and tries to run the next request.
     *
     * @param request The request to be executed
     * @return <code>false</code> if there is no GATT callback.
     */
    private boolean enqueue(final Request request) {
        // Adds to the current callback's task queue and tries to run it at once. true only means a
        // callback existed; while initialization or another operation is pending, the request
        // waits.
        final BleManager<E>.BleManagerGattCallback gattCallback = mGattCallback;
        if (gattCallback == null)
            return false;
        // Task requests run only after the init queue has drained, even when enqueued first.
        // Same lock as nextRequest, which polls this queue.
        synchronized (gattCallback) {
            gattCallback.mTaskQueue.add(request);
        }
        gattCallback.nextRequest();
        return true;
    }

    /**
     * Direct call; the result is only logged and not returned.
     */
    public void requestConnectionPriority(final int connectionPriority) {
        if (mBluetoothGatt != null) {
            boolean accepted = mBluetoothGatt.requestConnectionPriority(connectionPriority);
            Log.w("wsh", " requestConnectionPriority : " + accepted);
        }
    }

    /**
     * Direct call outside the queue; the negotiated value arrives in onMtuChanged.
     */
    public boolean requestMtu(final int mtu) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null) {
            return gatt.requestMtu(mtu);
        }
        return false;
    }

    /**
     * Returns the current {@link BluetoothGatt}.
     */
    public BluetoothGatt getmGattCallback() {
        // Returns the GATT handle itself, or null before connecting and after closeBleGatt.
        return mBluetoothGatt;
    }

    /**
     * Converts the connection state to String value
     *
     * @param state the connection state
     */
    protected String stateToString(final int state) {
        // Unknown values map to DISCONNECTED, the same as STATE_DISCONNECTED.
        switch (state) {
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
            default:
                return "DISCONNECTED";
        }
    }

    /**
     * Converts the write type to String value
     *
     * @param type the write type
     */
    protected String getWriteType(final int type) {
        // Unknown values keep the number, for example "UNKNOWN: 7".
        switch (type) {
            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
                return "WRITE REQUEST";
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
                return "WRITE COMMAND";
            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
                return "WRITE SIGNED";
            default:
                return "UNKNOWN: " + type;
        }
    }

    /**
     * Any other value returns "UNKNOWN".
     */
    protected String bondStateToString(final int state) {
        switch (state) {
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            default:
                return "UNKNOWN";
        }
    }

    private void connectDeviceError() {
    }

    /**
     * Used only by pairingVariantToString to name the variant numbers.
     */
    private static final int PAIRING_VARIANT_PIN = 0;
    private static final int PAIRING_VARIANT_PASSKEY = 1;
    private static final int PAIRING_VARIANT_PASSKEY_CONFIRMATION = 2;
    private static final int PAIRING_VARIANT_CONSENT = 3;

    private static final int PAIRING_VARIANT_DISPLAY_PASSKEY = 4;
    private static final int PAIRING_VARIANT_DISPLAY_PIN = 5;
    private static final int PAIRING_VARIANT_OOB_CONSENT = 6;

    /**
     * Values outside 0 to 6 return "UNKNOWN".
     */
    protected String pairingVariantToString(final int variant) {
        switch (variant) {
            case PAIRING_VARIANT_CONSENT:
                return "PAIRING_VARIANT_CONSENT";
            case PAIRING_VARIANT_DISPLAY_PASSKEY:
                return "PAIRING_VARIANT_DISPLAY_PASSKEY";
            case PAIRING_VARIANT_DISPLAY_PIN:
                return "PAIRING_VARIANT_DISPLAY_PIN";
            case PAIRING_VARIANT_OOB_CONSENT:
                return "PAIRING_VARIANT_OOB_CONSENT";
            case PAIRING_VARIANT_PASSKEY:
                return "PAIRING_VARIANT_PASSKEY";
            case PAIRING_VARIANT_PASSKEY_CONFIRMATION:
                return "PAIRING_VARIANT_PASSKEY_CONFIRMATION";
            case PAIRING_VARIANT_PIN:
                return "PAIRING_VARIANT_PIN";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Registered by the constructor and by connectGattRequest; it reacts only to STATE_TURNING_OFF and STATE_OFF. A
     * disconnect is reported only on the first step away from on, so ON to TURNING_OFF reports
     * once and the following TURNING_OFF to OFF does not report again. closeBleGatt here also
     * unregisters the receiver.
     */
    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Missing extras default to STATE_OFF, which takes the teardown branch.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            final String stateString = "[Broadcast] Action received: " + BluetoothAdapter.ACTION_STATE_CHANGED + ", state changed to " + state2String(state);
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF: {
                    // Notify user about the disconnection.
                    if (mConnected && previousState != BluetoothAdapter.STATE_TURNING_OFF && previousState != BluetoothAdapter.STATE_OFF) {
                        // Clearing the flag first makes notifyDeviceDisconnected report link loss
                        // rather than a user disconnect.
                        mUserDisconnected = false;
                        mGattCallback.notifyDeviceDisconnected(mBluetoothDevice, 0);
                    }
                    // Bluetooth has been turned off or is turning off, close the GATT connection.
                    final BluetoothDevice device;
                    // The device is read before closeBleGatt nulls the handle; it is null when no
                    // handle existed.
                    if (mBluetoothGatt != null) {
                        device = mBluetoothGatt.getDevice();
                    } else {
                        device = null;
                    }
                    // The handle is closed whether or not a connection existed.
                    closeBleGatt("STATE_OFF");
                    // The listener is told even when nothing was connected, with a possibly null
                    // device.
                    mCallbacks.onBluetoothTurningOff(imei, device);
                    break;
                }
            }
        }

        // Formats the adapter state for the local log string; unknown values keep the number.
        private String state2String(final int state) {
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    return "OFF";
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return "TURNING OFF";
                case BluetoothAdapter.STATE_ON:
                    return "ON";
                case BluetoothAdapter.STATE_TURNING_ON:
                    return "TURNING ON";
                default:
                    return "UNKNOWN (" + state + ")";
            }
        }
    };

    private final BroadcastReceiver mAclDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || !device.equals(mBluetoothDevice))
                    return;

                Log.i(TAG, "[" + imei + "] Received ACL_DISCONNECTED broadcast.");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mConnected) {
                            Log.i(TAG, "[" + imei + "] ACL disconnect for connected device. Handling.");
                            mUserDisconnected = false;
                            mGattCallback.notifyDeviceDisconnected(mBluetoothDevice, 0);
                            closeBleGatt("ACL_DISCONNECTED");
                        }
                    }
                });
            }
        }
    };

    /**
     * Request to be executed. Simple wrapper that can hold the read/write request and can be put into a queue.
     */
    protected static final class Request {
        /**
         * Each type maps to one case in nextRequest; types with no characteristic or descriptor
         * look up their target at run time.
         */
        private enum Type {
            WRITE,
            READ,
            WRITE_DESCRIPTOR,
            READ_DESCRIPTOR,
            ENABLE_NOTIFICATIONS,
            ENABLE_INDICATIONS,
            READ_BATTERY_LEVEL,
            ENABLE_BATTERY_LEVEL_NOTIFICATIONS,
            DISABLE_BATTERY_LEVEL_NOTIFICATIONS,
            ENABLE_SETTINGS_INFO_NOTIFICATIONS,
            DISABLE_SETTINGS_INFO_NOTIFICATIONS,
            ENABLE_VERSION_INFO_NOTIFICATIONS,
            DISABLE_VERSION_INFO_NOTIFICATIONS,
            ENABLE_SERVICE_CHANGED_INDICATIONS,
            ENABLE_TX_NOTIFICATIONS,
            DISABLE_TX_NOTIFICATIONS
        }

        /**
         * Applied by nextRequest to the characteristic before a WRITE; other request types keep 0,
         * descriptor writes keep WRITE_TYPE_DEFAULT.
         */
        private final int writeType;
        private final BluetoothGattCharacteristic characteristic;
        private final BluetoothGattDescriptor descriptor;
        /**
         * A private copy made by copy(), so changing the source array after queuing does not
         * change the request.
         */
        private final byte[] value;
        private final Type type;

        /**
         * For the request types that find their characteristic themselves (battery, settings,
         * version, TX, service changed).
         */
        private Request(final Type type) {
            this.type = type;
            this.characteristic = null;
            this.descriptor = null;
            this.value = null;
            this.writeType = 0;
        }

        private Request(final Type type, final BluetoothGattCharacteristic characteristic) {
            this.type = type;
            this.characteristic = characteristic;
            this.descriptor = null;
            this.value = null;
            this.writeType = 0;
        }

        /**
         * Characteristic write: the value is copied from offset for up to length bytes.
         */
        private Request(final Type type, final BluetoothGattCharacteristic characteristic, final int writeType, final byte[] value, final int offset, final int length) {
            this.type = type;
            this.characteristic = characteristic;
            this.descriptor = null;
            this.value = copy(value, offset, length);
            this.writeType = writeType;
        }

        /**
         * For descriptor reads; there is no value or write type.
         */
        private Request(final Type type, final BluetoothGattDescriptor descriptor) {
            this.type = type;
            this.characteristic = null;
            this.descriptor = descriptor;
            this.value = null;
            this.writeType = 0;
        }

        /**
         * Descriptor writes always carry WRITE_TYPE_DEFAULT; internalWriteDescriptorWorkaround
         * handles the parent characteristic separately.
         */
        private Request(final Type type, final BluetoothGattDescriptor descriptor, final byte[] value, final int offset, final int length) {
            this.type = type;
            this.characteristic = null;
            this.descriptor = descriptor;
            this.value = copy(value, offset, length);
            this.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }

        /**
         * Returns null for a null source or an offset past its end, otherwise copies
         * min(src.length - offset, length) bytes. Example: a 10-byte source with offset 4 and
         * length 20 gives 6 bytes; offset 10 gives an empty array; a negative length throws
         * NegativeArraySizeException.
         */
        private static byte[] copy(final byte[] src, final int offset, final int length) {
            if (src == null || offset > src.length)
                return null;
            // Clamping to the source's remaining bytes keeps arraycopy in bounds when length asks
            // for more than is there.
            final int size = Math.min(src.length - offset, length);
            final byte[] dst = new byte[size];
            System.arraycopy(src, offset, dst, 0, size);
            LogUtils.i("copy", ByteUtils.toHexString(src, ""));
            return dst;
        }

        /**
         * The characteristic is not checked here; a null one fails later in
         * internalReadCharacteristic and is skipped.
         */
        public static Request newReadRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic);
        }

        /**
         * Takes the write type from the characteristic now, and copies the whole value; a null
         * characteristic throws at getWriteType.
         */
        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value) {
            if(value!= null && value.length>0)
                LogUtils.i("newWriteRequest", ByteUtils.toHexString(value, ""));
            return new Request(Type.WRITE, characteristic, characteristic.getWriteType(), value, 0, value != null ? value.length : 0);
        }

        /**
         * The explicit writeType replaces the characteristic's own type for this request only.
         */
        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value, final int writeType) {
            return new Request(Type.WRITE, characteristic, writeType, value, 0, value != null ? value.length : 0);
        }

        /**
         * Copies length bytes from offset, clamped by copy().
         */
        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value, final int offset, final int length) {
            return new Request(Type.WRITE, characteristic, characteristic.getWriteType(), value, offset, length);
        }


        /**
         * Combines the offset and length copy with an explicit write type.
         */
        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value, final int offset, final int length, final int writeType) {
            return new Request(Type.WRITE, characteristic, writeType, value, offset, length);
        }

        /**
         * Same factory name as for characteristics; the argument type chooses the descriptor read.
         */
        public static Request newReadRequest(final BluetoothGattDescriptor descriptor) {
            return new Request(Type.READ_DESCRIPTOR, descriptor);
        }

        /**
         * A null value gives length 0 and copy() returns null, so nextRequest writes a null value.
         */
        public static Request newWriteRequest(final BluetoothGattDescriptor descriptor, final byte[] value) {
            return new Request(Type.WRITE_DESCRIPTOR, descriptor, value, 0, value != null ? value.length : 0);
        }

        public static Request newWriteRequest(final BluetoothGattDescriptor descriptor, final byte[] value, final int offset, final int length) {
            return new Request(Type.WRITE_DESCRIPTOR, descriptor, value, offset, length);
        }

        /**
         * The characteristic must have PROPERTY_NOTIFY and a client configuration descriptor,
         * otherwise the request is skipped at run time.
         */
        public static Request newEnableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic);
        }

        /**
         * Needs PROPERTY_INDICATE; otherwise it is skipped the same way.
         */
        public static Request newEnableIndicationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_INDICATIONS, characteristic);
        }

        /**
         * Looks up the battery level characteristic when it runs, not when queued.
         */
        public static Request newReadBatteryLevelRequest() {
            return new Request(Type.READ_BATTERY_LEVEL);
        }

        /**
         * Queued by the NORDIC branch when the battery service exists.
         */
        public static Request newEnableBatteryLevelNotificationsRequest() {
            return new Request(Type.ENABLE_BATTERY_LEVEL_NOTIFICATIONS);
        }

        public static Request newDisableBatteryLevelNotificationsRequest() {
            return new Request(Type.DISABLE_BATTERY_LEVEL_NOTIFICATIONS);
        }

        public static Request newEnableSettingsNotificationsRequest() {
            return new Request(Type.ENABLE_SETTINGS_INFO_NOTIFICATIONS);
        }

        public static Request newDisableSettingsNotificationsRequest() {
            return new Request(Type.DISABLE_SETTINGS_INFO_NOTIFICATIONS);
        }

        /**
         * Queued by the NB tracker and NORDIC branches when the version service is supported.
         */
        public static Request newEnableVersionNotificationsRequest() {
            return new Request(Type.ENABLE_VERSION_INFO_NOTIFICATIONS);
        }

        public static Request newDisableVersionNotificationsRequest() {
            return new Request(Type.DISABLE_VERSION_INFO_NOTIFICATIONS);
        }

        /**
         * The queued counterparts of setTXNotifications, for use when the write must wait its
         * turn.
         */
        public static Request newEnableTXNotificationsRequest() {
            return new Request(Type.ENABLE_TX_NOTIFICATIONS);
        }

        public static Request newDisableTXNotificationsRequest() {
            return new Request(Type.DISABLE_TX_NOTIFICATIONS);
        }

        private static Request newEnableServiceChangedIndicationsRequest() {
            return new Request(Type.ENABLE_SERVICE_CHANGED_INDICATIONS);
        }
    }

    /**
     * Delay in milliseconds before the next queued GATT operation is started after a callback.
     */
    private static int NEXT_GATTOPERATION_DELAY = 500;

    /**
     * The client configuration descriptor that every enable and disable path writes.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Looked up only by ensureServiceChangedEnabled.
     */
    private static final UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE_CHANGED_CHARACTERISTIC = UUID.fromString("00002A05-0000-1000-8000-00805f9b34fb");

    /**
     * Profile name set when the battery service is found, and the value getProfileName returns in
     * this class.
     */
    public static final String NORDIC_PROFILE = "NORDIC";

    public static final String DIALOG_PROFILE = "DIALOG";

    public static final String FRK_PROFILE = "FRK";
    public static final String DEFAULT_PROFILE = NORDIC_PROFILE;

    /**
     * Callback of the current connection: set by connectGattRequest, nulled by closeBleGatt and
     * the failed-connect paths. enqueue and the adapter receiver reach the queues and
     * notifyDeviceDisconnected through it.
     */
    private BleManager<E>.BleManagerGattCallback mGattCallback;

}
