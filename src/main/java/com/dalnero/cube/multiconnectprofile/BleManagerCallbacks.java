package com.dalnero.cube.multiconnectprofile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * General callbacks to inform of global Bluetooth LE events.
 */
public interface BleManagerCallbacks {

    /**
     * Called when the Bluetooth Adapter is disabling
     */
    void onBluetoothTurningOff(final String connectedMac, final BluetoothDevice device);

    /**
     * Called when a services discovery has been completed.
     *
     * @param secondary should be true if the primary services has not been found on this peer, false otherwise
     */
    void onServicesDiscovered(final String connectedMac, final BluetoothDevice device,
                              final boolean secondary);

    /**
     * Called when a service discovery has been finished.
     */
    void onDeviceReady(final String connectedMac, final BluetoothDevice device);

    /**
     * Called when the Bluetooth Device is connecting
     */
    void onDeviceConnecting(final String connectedMac, final BluetoothDevice device);

    /**
     * Called when the Device has successfully connected.
     */
    void onDeviceConnected(final String connectedMac, final BluetoothDevice device);

    /**
     * Called when the Device is disconnecting
     */
    void onDeviceDisconnecting(final String connectedMac, final BluetoothDevice device);

    /**
     * Callback invoked when the remote device has been disconnected. Check the status code to see the real cause
     * for this event.
     *
     * @param status {@code BluetoothGatt#GATT_SUCCESS} if disconnected by the local device, other statuses
     *               for disconnection initiated by remote device (ex.
     *               {@code BluetoothGatt#GATT_CONN_TIMEOUT}.
     */
    void onDeviceDisconnected(final String connectedMac, final BluetoothDevice device, final int status);

    /**
     * Called when an {@link BluetoothGattCharacteristic#PROPERTY_NOTIFY}  have changed.
     *
     * @param charact The value of the characteristic
     */
    void onCharacteristicChanged(final String connectedMac, final BluetoothGatt gatt, final BluetoothGattCharacteristic charact);

    /**
     * Called then an error occurred during communication with the device.
     *
     * @param message   the error message.
     * @param errorCode the error code.
     */
    void onDeviceError(final String connectedMac, final BluetoothDevice device, final String message, final int errorCode);

    /**
     * Like every callback here, the first argument is the MAC of the connection concerned, so one
     * implementation can tell several devices apart. This one delivers the hardware and firmware
     * version strings.
     */
    void onHWVerify(final String connectedMac, String hardwareVersion, String firmwareVersion);

    /**
     * Called when the Device can be linkloss
     */
    void onDeviceLinklossOccur(final String connectedMac, final BluetoothDevice device, final int address);

    /**
     * Takes the same MAC and device pair as the connection callbacks above.
     */
    void onDeviceNotSupported(final String connectedMac, final BluetoothDevice device);

    /**
     * Called then an operation to read characteristic is completed.
     *
     * @param chr the characteristic
     */
    void onCharacteristicRead(final String connectedMac, final BluetoothGatt gatt, final BluetoothGattCharacteristic chr);

    /**
     * Called then an operation to write characteristic is completed.
     *
     * @param chr the characteristic
     */
    void onCharacteristicWrite(final String connectedMac, final BluetoothGatt gatt, final BluetoothGattCharacteristic chr);

    /**
     * Completion of a descriptor write, the counterpart of onCharacteristicWrite, with the
     * BluetoothGatt of that connection.
     */
    void onDescriptorWrite(final String connectedMac, final BluetoothGatt gatt, BluetoothGattDescriptor descriptor);

    /**
     * Completion of a descriptor read, the counterpart of onCharacteristicRead.
     */
    void onDescriptorRead(final String connectedMac, final BluetoothGatt gatt, BluetoothGattDescriptor descriptor);
    /**
     * Delivers the signal strength read for the connection named by connectedMac.
     */
    void onReadRemoteRssi(final String connectedMac, final BluetoothGatt gatt, final int rssi);
}
