package com.dalnero.suta.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.suta.async.DeviceConnectTask;
import com.dalnero.suta.data.Statics;
import com.dalnero.stub.device.DeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A SUOTA transfer of the placeholder image to the device stand-in's tag, which answers the SPOTA
 * writes as the profile says (0x10 after the memory device, 0x02 after each block and after the
 * end signal, restart on the reboot signal); the manager must run every step and report 100%.
 */
@RunWith(RobolectricTestRunner.class)
public class SuotaManagerTest {

    /** The update screen's part: the same calls DeviceListActivity makes. */
    public static class UpdateActivity extends Activity {
        /**
         * initMainScreen replaces this with a fresh manager, and the receivers always use
         * whichever one is current.
         */
        BluetoothManager bluetoothManager;
        BluetoothDevice device;
        /**
         * Every percent from the ProgressUpdate broadcasts, in arrival order; the wait loop
         * watches the last entry.
         */
        final List<Integer> progress = new ArrayList<>();
        /**
         * Counts ProgressComplete broadcasts; the test expects none.
         */
        int completeBroadcasts = 0;

        final BroadcastReceiver gattReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // The base receiver handles the update first, then the manager takes its next step
                // from the same intent.
                bluetoothManager.processStep(intent);
            }
        };
        final BroadcastReceiver progressReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // A missing extra counts as 0, and every progress broadcast must carry the address
                // of the device given to readyDFU.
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

        /**
         * The receivers are registered before the connect task starts, so broadcasts from the
         * connection are not lost.
         */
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

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // the broadcast manager outlives the test: later tests must not reach this screen
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(gattReceiver);
            lbm.unregisterReceiver(progressReceiver);
            lbm.unregisterReceiver(completeReceiver);
        }

        public void initMainScreen() {
            // This needs the shared GATT to already hold the discovered services; every
            // characteristic of every service is matched by UUID.
            for (BluetoothGattService service : BluetoothGattSingleton.getGatt().getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if (c.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
                        bluetoothManager.characteristicsQueue.add(c);
                    } else if (c.getUuid().equals(Statics.SPOTA_MEM_INFO_UUID)) {
                        BluetoothGattSingleton.setSpotaMemInfoCharacteristic(c);
                    }
                }
            }
            // The queued firmware revision is read with the first manager, before that manager is
            // replaced.
            bluetoothManager.readNextCharacteristic();
            // as MSG_PROCESSSTEP_1: a fresh manager runs the update from step 1
            BluetoothDevice d = bluetoothManager.getDevice();
            bluetoothManager = new SuotaManager(this, "Dialog Semi");
            bluetoothManager.setDevice(d);
            bluetoothManager.initParameterSettings("Dialog Semi", "cube", 11);
            Intent intent = new Intent("BluetoothGattUpdate");
            intent.putExtra("step", 1);
            // Step 1 starts the update, and the later steps are driven through gattReceiver as the
            // tag answers.
            bluetoothManager.processStep(intent);
        }
    }

    /** The values the app wrote to one SPOTA characteristic (little-endian, 4 or 2 bytes). */
    private static List<Integer> written(DeviceStandIn tag, java.util.UUID uuid) {
        List<Integer> values = new ArrayList<>();
        for (DeviceStandIn.Write w : tag.getWrites()) {
            if (w.uuid.equals(uuid)) {
                // For example, bytes F0 00 give 240, and bytes 00 00 00 FE give 0xFE000000. Values
                // that are not 2 bytes long are read from their first 4 bytes.
                values.add(w.value.length == 2 ? (w.value[0] & 0xff) | ((w.value[1] & 0xff) << 8)
                        : ByteBuffer.wrap(w.value).order(ByteOrder.LITTLE_ENDIAN).getInt());
            }
        }
        return values;
    }

    private ActivityController<UpdateActivity> controller;

    @After
    public void close() {
        // Destroying the activity runs onDestroy, which unregisters all three receivers.
        controller.destroy();
    }

    @Test
    public void smallImageIsSentBlockByBlockAndTheTagIsRebooted() throws Exception {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        UpdateActivity activity = controller.get();
        DeviceStandIn tag = DeviceStandIn.tag("80:EA:CA:00:00:01");

        activity.readyDFU(tag.getDevice());
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end
                && (activity.progress.isEmpty() || activity.progress.get(activity.progress.size() - 1) < 100)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs work posted after the last progress report, such as the reboot
        // signal's link drop, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        byte[] image = readRaw(activity, R.raw.suota_image);
        // The check byte is the XOR of every image byte; for example, 0x01, 0x02 and 0x04 give
        // 0x07.
        byte crc = 0;
        for (byte b : image) {
            crc ^= b;
        }
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(image);
        expected.write(crc);
        assertArrayEquals("the image and its XOR byte arrive in order", expected.toByteArray(), tag.getSuotaImage());
        // The image plus its XOR byte is the length split into patch blocks.
        int total = image.length + 1;
        List<Integer> memDev = written(tag, Statics.SPOTA_MEM_DEV_UUID);
        // The first MEM_DEV value holds the memory type in its top byte and the image bank below
        // it. The end signal and then the reboot signal follow.
        assertEquals((Statics.MEMORY_TYPE_EXTERNAL_SPI << 24) | Statics.IMAGE_BANK_OLDEST, (int) memDev.get(0));
        assertEquals(Statics.END_SIGNAL, (int) memDev.get(1));
        assertEquals(Statics.REBOOT_SIGNAL, (int) memDev.get(2));
        assertEquals(Arrays.asList(0x05060300), written(tag, Statics.SPOTA_GPIO_MAP_UUID));
        List<Integer> patchLen = written(tag, Statics.SPOTA_PATCH_LEN_UUID);
        // Blocks are 240 bytes and only the last can be shorter. For example, 1001 bytes in all
        // make four full blocks and a last block of 41.
        assertEquals(240, (int) patchLen.get(0));
        // When the total is a multiple of 240 the last block is full, so there is no short length
        // to check.
        if (total % 240 != 0) {
            assertEquals(total % 240, (int) patchLen.get(patchLen.size() - 1));
        }
        assertEquals(100, (int) activity.progress.get(activity.progress.size() - 1));
        assertEquals("no failure was reported", 0, activity.completeBroadcasts);
        assertTrue(activity.bluetoothManager.isRebootsignalSent());
        // 100 must appear only as the final report.
        assertFalse(activity.progress.subList(0, activity.progress.size() - 1).contains(100));
        assertFalse("the tag restarted (link dropped)", tag.isConnected());
    }

    private static byte[] readRaw(Context context, int id) throws Exception {
        // try-with-resources closes the resource stream even when a read fails.
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // The stream returns -1 at its end; the loop also stops on 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
