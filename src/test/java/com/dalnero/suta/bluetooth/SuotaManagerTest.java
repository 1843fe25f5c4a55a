package com.dalnero.suta.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.suta.async.DeviceConnectTask;
import com.dalnero.suta.data.Statics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A SUOTA transfer of the placeholder image to a tag made of Robolectric's GATT shadows: the tag
 * answers the SPOTA writes as the profile says (0x10 after the memory device, 0x02 after each
 * block and after the end signal), and the manager must run every step and report 100%.
 */
@RunWith(RobolectricTestRunner.class)
public class SuotaManagerTest {

    /** The update screen's part: the same calls DeviceListActivity makes. */
    public static class UpdateActivity extends Activity {
        BluetoothManager bluetoothManager;
        BluetoothDevice device;
        final List<Integer> progress = new ArrayList<>();
        int completeBroadcasts = 0;

        final BroadcastReceiver gattReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                bluetoothManager.processStep(intent);
            }
        };
        final BroadcastReceiver progressReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                progress.add(intent.getIntExtra("progess", 0));
                assertEquals(device.getAddress(), intent.getStringExtra("address"));
            }
        };
        final BroadcastReceiver completeReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                completeBroadcasts++;
            }
        };

        void readyDFU(BluetoothDevice device) {
            this.device = device;
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.registerReceiver(gattReceiver, new IntentFilter("BluetoothGattUpdate"));
            lbm.registerReceiver(progressReceiver, new IntentFilter("ProgressUpdate"));
            lbm.registerReceiver(completeReceiver, new IntentFilter("ProgressComplete"));
            bluetoothManager = new SuotaManager(this, "Dialog Semi");
            bluetoothManager.setDevice(device);
            new DeviceConnectTask(this, device).execute();
        }

        public void initMainScreen() {
            for (BluetoothGattService service : BluetoothGattSingleton.getGatt().getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if (c.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
                        bluetoothManager.characteristicsQueue.add(c);
                    } else if (c.getUuid().equals(Statics.SPOTA_MEM_INFO_UUID)) {
                        BluetoothGattSingleton.setSpotaMemInfoCharacteristic(c);
                    }
                }
            }
            bluetoothManager.readNextCharacteristic();
            // as MSG_PROCESSSTEP_1: a fresh manager runs the update from step 1
            BluetoothDevice d = bluetoothManager.getDevice();
            bluetoothManager = new SuotaManager(this, "Dialog Semi");
            bluetoothManager.setDevice(d);
            bluetoothManager.initParameterSettings("Dialog Semi", "cube", 11);
            Intent intent = new Intent("BluetoothGattUpdate");
            intent.putExtra("step", 1);
            bluetoothManager.processStep(intent);
        }
    }

    /** What the tag saw. */
    static class Tag extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic status;
        final List<Integer> memDevWrites = new ArrayList<>();
        final List<Integer> patchLenWrites = new ArrayList<>();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        int gpioMap = -1;
        int patchLen = 0;
        int blockFill = 0;
        boolean notificationsOn = false;

        Tag(BluetoothGattCallback app, BluetoothGatt gatt, BluetoothGattCharacteristic status) {
            this.app = app;
            this.gatt = gatt;
            this.status = status;
        }

        void notifyStatus(int value) {
            assertTrue("status notified before the CCC was written", notificationsOn);
            status.setValue(new byte[]{(byte) value});
            app.onCharacteristicChanged(gatt, status, new byte[]{(byte) value});
        }

        static int u32(byte[] v) {
            return ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int s, int n) {
            app.onConnectionStateChange(g, s, n);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int s) {
            app.onServicesDiscovered(g, s);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            app.onCharacteristicRead(g, c, s);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue());
            notificationsOn = true;
            app.onDescriptorWrite(g, d, s);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            byte[] v = c.getValue();
            app.onCharacteristicWrite(g, c, s);
            if (c.getUuid().equals(Statics.SPOTA_MEM_DEV_UUID)) {
                int value = u32(v);
                memDevWrites.add(value);
                if (value == Statics.END_SIGNAL) {
                    notifyStatus(Statics.SPOTAR_CMP_OK);
                } else if (value == Statics.REBOOT_SIGNAL) {
                    app.onConnectionStateChange(g, 0, BluetoothProfile.STATE_DISCONNECTED);
                } else {
                    notifyStatus(Statics.SPOTAR_IMG_STARTED);
                }
            } else if (c.getUuid().equals(Statics.SPOTA_GPIO_MAP_UUID)) {
                gpioMap = u32(v);
            } else if (c.getUuid().equals(Statics.SPOTA_PATCH_LEN_UUID)) {
                patchLen = (v[0] & 0xff) | ((v[1] & 0xff) << 8);
                patchLenWrites.add(patchLen);
            } else if (c.getUuid().equals(Statics.SPOTA_PATCH_DATA_UUID)) {
                assertTrue(v.length <= 20);
                received.write(v, 0, v.length);
                blockFill += v.length;
                if (blockFill == patchLen) {
                    blockFill = 0;
                    notifyStatus(Statics.SPOTAR_CMP_OK);
                }
            }
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, java.util.UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(c);
        return c;
    }

    @Test
    public void smallImageIsSentBlockByBlockAndTheTagIsRebooted() throws Exception {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("80:EA:CA:00:00:01");

        final int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        final BluetoothGattService spota = new BluetoothGattService(Statics.SPOTA_SERVICE_UUID_OLD,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(spota, Statics.SPOTA_MEM_DEV_UUID, rw);
        characteristic(spota, Statics.SPOTA_GPIO_MAP_UUID, rw);
        characteristic(spota, Statics.SPOTA_MEM_INFO_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(spota, Statics.SPOTA_PATCH_LEN_UUID, rw);
        characteristic(spota, Statics.SPOTA_PATCH_DATA_UUID, rw | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        final BluetoothGattCharacteristic status = characteristic(spota, Statics.SPOTA_SERV_STATUS_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        status.addDescriptor(new BluetoothGattDescriptor(Statics.SPOTA_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        final BluetoothGattService info = new BluetoothGattService(Statics.ORG_BLUETOOTH_SERVICE_DEVICE_INFORMATION,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fw = characteristic(info,
                Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING, BluetoothGattCharacteristic.PROPERTY_READ);
        fw.setValue("v1.0");

        final Tag[] tag = new Tag[1];
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
                shadowGatt.addDiscoverableService(spota);
                shadowGatt.addDiscoverableService(info);
                tag[0] = new Tag(shadowGatt.getGattCallback(), gatt, status);
                shadowGatt.setGattCallback(tag[0]);
                tag[0].onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });

        activity.readyDFU(device);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end
                && (activity.progress.isEmpty() || activity.progress.get(activity.progress.size() - 1) < 100)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("the tag was connected", tag[0]);
        byte[] image = readRaw(activity, R.raw.suota_image);
        byte crc = 0;
        for (byte b : image) {
            crc ^= b;
        }
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(image);
        expected.write(crc);
        assertArrayEquals("the image and its XOR byte arrive in order", expected.toByteArray(), tag[0].received.toByteArray());
        int total = image.length + 1;
        assertEquals((Statics.MEMORY_TYPE_EXTERNAL_SPI << 24) | Statics.IMAGE_BANK_OLDEST, (int) tag[0].memDevWrites.get(0));
        assertEquals(Statics.END_SIGNAL, (int) tag[0].memDevWrites.get(1));
        assertEquals(Statics.REBOOT_SIGNAL, (int) tag[0].memDevWrites.get(2));
        assertEquals(0x05060300, tag[0].gpioMap);
        assertEquals(240, (int) tag[0].patchLenWrites.get(0));
        if (total % 240 != 0) {
            assertEquals(total % 240, (int) tag[0].patchLenWrites.get(tag[0].patchLenWrites.size() - 1));
        }
        assertEquals(100, (int) activity.progress.get(activity.progress.size() - 1));
        assertEquals("no failure was reported", 0, activity.completeBroadcasts);
        assertTrue(activity.bluetoothManager.isRebootsignalSent());
        assertFalse(activity.progress.subList(0, activity.progress.size() - 1).contains(100));
    }

    private static byte[] readRaw(Context context, int id) throws Exception {
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
