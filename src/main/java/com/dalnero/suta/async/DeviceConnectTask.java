/*
 * Opens an LE GATT connection to one device on a background thread and turns every GATT callback
 * into a local broadcast, so the upgrade logic does not run inside the Bluetooth callbacks. The
 * new connection is kept in this task, so cancel can close it, and also in BluetoothGattSingleton,
 * where the step machine reads it. A connect starts service discovery. Write callbacks on the
 * SPOTA characteristics each announce the next step, and SERV_STATUS notifications are decoded
 * into a step or an error code.
 */
package com.dalnero.suta.async;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.utility.LogUtils;
import com.dalnero.suta.bluetooth.BluetoothGattSingleton;
import com.dalnero.suta.bluetooth.BluetoothManager;
import com.dalnero.suta.data.Statics;

/**
 * 连接升级模式下的设备 GATT; 连接和 GATT 回调都转成本地广播
 * ("ConnectionState" 带 "state", "BluetoothGattUpdate" 带 "step"/"error"/"memDevValue"),
 * 由页面交给 BluetoothManager.processStep.
 */
public class DeviceConnectTask extends AsyncTask<Void, BluetoothGatt, Boolean> {
    private static final String TAG = "DeviceConnectTask";

    protected final Context context;
    protected final BluetoothDevice mDevice;
    /**
     * Connection opened by doInBackground. It is guarded by this task's monitor, so cancel and the
     * background thread cannot both miss closing it.
     */
    private BluetoothGatt gatt;

    public DeviceConnectTask(Context context, BluetoothDevice device) {
        // Uses the application context when one exists, so the task holds that rather than the
        // passed context. The broadcasts and connectGatt use this context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.mDevice = device;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mDevice == null) {
            return false;
        }
        LogUtils.i(TAG, "connectGatt " + mDevice.getAddress());
        // autoConnect is false, so this is a direct connection attempt, and the transport is
        // forced to LE. A null result makes the task return false and publishes nothing useful.
        BluetoothGatt newGatt = mDevice.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        // cancel() sets the cancelled flag before taking this same lock. Either this block sees
        // the flag and closes the new connection itself, or it stores the connection first and
        // cancel closes it.
        synchronized (this) {
            if (isCancelled()) {
                if (newGatt != null) {
                    newGatt.close();
                }
                return false;
            }
            gatt = newGatt;
        }
        // onProgressUpdate runs on the main thread and puts the connection in the singleton. The
        // connection and discovery callbacks set it again later.
        publishProgress(newGatt);
        return newGatt != null;
    }

    @Override
    protected void onProgressUpdate(BluetoothGatt... values) {
        if (values != null && values.length > 0 && values[0] != null && !isCancelled()) {
            BluetoothGattSingleton.setGatt(values[0]);
        }
    }

    /**
     * 取消连接任务并关闭它打开的连接.
     */
    public void cancel() {
        // Must come before the lock, because doInBackground checks isCancelled inside the same
        // lock.
        cancel(true);
        synchronized (this) {
            if (gatt != null) {
                try {
                    gatt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared even when close throws, so a second cancel does nothing.
            gatt = null;
        }
    }

    private void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendStep(int step) {
        Intent intent = new Intent(Statics.BLUETOOTH_GATT_UPDATE);
        intent.putExtra("step", step);
        sendBroadcast(intent);
    }

    private void sendError(int error) {
        Intent intent = new Intent(Statics.BLUETOOTH_GATT_UPDATE);
        intent.putExtra("error", error);
        sendBroadcast(intent);
    }

    /**
     * Each callback only logs, records the connection and broadcasts. The work is left to whoever
     * receives the broadcast.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.i(TAG, "onConnectionStateChange status=" + status + " state=" + newState);
            Intent intent = new Intent(Statics.CONNECTION_STATE_UPDATE);
            intent.putExtra("state", newState);
            sendBroadcast(intent);
            // The state is broadcast for every change, including disconnects, but discovery is
            // started only on connect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothGattSingleton.setGatt(gatt);
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.i(TAG, "onServicesDiscovered " + status);
            BluetoothGattSingleton.setGatt(gatt);
            sendStep(Statics.STEP_SERVICES_DISCOVERED);
        }

        // Two overloads cover both callback forms: one where the value is read from the
        // characteristic, and one where the value is passed in. Both go to the same handler.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristicRead(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            characteristicRead(characteristic, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any failed write ends the upgrade through the error path, whichever characteristic
            // failed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtils.i(TAG, "write failed " + characteristic.getUuid() + " status=" + status);
                sendError(BluetoothManager.ERROR_COMMUNICATION);
                return;
            }
            // The characteristic just written decides the next step. A GPIO_MAP write leads to
            // step 4, and a PATCH_LEN write leads to step 5. A PATCH_DATA chunk only asks for the
            // next chunk. MEM_DEV writes broadcast nothing here, because the device answers them
            // through SERV_STATUS.
            if (Statics.SPOTA_GPIO_MAP_UUID.equals(characteristic.getUuid())) {
                sendStep(Statics.STEP_SET_PATCH_LEN);
            } else if (Statics.SPOTA_PATCH_LEN_UUID.equals(characteristic.getUuid())) {
                sendStep(Statics.STEP_SEND_BLOCK);
            } else if (Statics.SPOTA_PATCH_DATA_UUID.equals(characteristic.getUuid())) {
                Intent intent = new Intent(Statics.BLUETOOTH_GATT_UPDATE);
                intent.putExtra("chunkWritten", true);
                sendBroadcast(intent);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the descriptor of SERV_STATUS, which enables its notifications, moves the flow
            // on to step 2.
            if (Statics.SPOTA_SERV_STATUS_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                sendStep(Statics.STEP_SET_MEM_DEV);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            statusChanged(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            statusChanged(characteristic, value);
        }
    };

    private void characteristicRead(BluetoothGattCharacteristic characteristic, byte[] value) {
        Intent intent = new Intent(Statics.BLUETOOTH_GATT_UPDATE);
        intent.putExtra("characteristic", characteristic.getUuid().toString());
        // The value is decoded with the platform default charset, and a null value becomes an
        // empty string.
        intent.putExtra("value", value == null ? "" : new String(value));
        sendBroadcast(intent);
    }

    /**
     * SERV_STATUS 通知: 0x10 镜像开始 -> 第 3 步; 0x02 完成 -> 第 5 步; 其他为错误码.
     */
    private void statusChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!Statics.SPOTA_SERV_STATUS_UUID.equals(characteristic.getUuid()) || value == null || value.length == 0) {
            return;
        }
        // Masked to 0..255, so a byte such as 0x90 is not read as a negative int.
        int status = value[0] & 0xff;
        LogUtils.i(TAG, "SERV_STATUS " + Integer.toHexString(status));
        Intent intent = new Intent(Statics.BLUETOOTH_GATT_UPDATE);
        if (status == Statics.SPOTAR_IMG_STARTED) {
            intent.putExtra("step", Statics.STEP_SET_GPIO_MAP);
            // memDevValue lets step 3 confirm that the device reported image start before the GPIO
            // map is written.
            intent.putExtra("memDevValue", status);
        } else if (status == Statics.SPOTAR_CMP_OK) {
            intent.putExtra("step", Statics.STEP_SEND_BLOCK);
        } else {
            // Every other status code becomes the error extra, which processSuotaStep passes to
            // onError.
            intent.putExtra("error", status);
        }
        sendBroadcast(intent);
    }
}
