/*
 * Stand-in for the Bluetooth tag and tracker devices: one remote device on Robolectric's Bluetooth
 * shadows (ShadowBluetoothAdapter / ShadowBluetoothLeScanner / ShadowBluetoothDevice /
 * ShadowBluetoothGatt), in place of real hardware for tests and the start command.
 *
 * - tag(mac): a "CUBE" tag with the NORDIC profile. It advertises the plain name "CUBE" (the path
 *   RtrivrClass.checkCubeProductType / fromScanData take by name) with the immediate alert service
 *   in the 16-bit service list. GATT: battery (level byte, read + notify), immediate alert (alert
 *   level write: 2 rings, 0 stops), settings (notify 1 = button pressed), version (notify, one
 *   byte), product type (write), device information (manufacturer, software version text).
 * - tracker(mac): a GPS tracker, found by the service through its MAC from the server's list. Its
 *   advertisement has bytes 8/9 = 0x00/0xF8 and the reversed MAC (RtrivrClass's "GPS Tracker"
 *   branch). GATT (no battery service, so BleManager picks the NB tracker profile): SERVICE_UUID
 *   with CHARACTER_UUID_WRITE and CHARACTER_UUID_NOTIFY, device information, and the info service
 *   (IMSI, ICCID, modem, hardware text). Frames written to CHARACTER_UUID_WRITE
 *   (55 AA len group id payload checksum) are answered on CHARACTER_UUID_NOTIFY with the same
 *   group/id: 40/02 status [battery, charging, category, ringtone, ringtones, charge tone, BLE name
 *   hidden, PDOP, safe place, trace], 10/01 ring (echo), 10/05 firmware text, 10/1A modem text,
 *   10/0A-0C safe-place Wi-Fi add/list/delete, 90/08 flight mode (as last set by 90/07),
 *   10/15 FOTA progress 100, 10/16 and 10/19 FOTA finished 0 (10/16 with 1: then restarts into its
 *   Bluetooth-chip bootloader, see DfuBootloader, or with chipBySuota() only restarts), 60/01 settings ack, FE/04 BLE name
 *   hidden; "LIVE:..." text is answered "LIVE:1" / "LIVE:0"; "FOTA:<url>" text (V2 update) is answered
 *   with 10/15 progress 100 and 10/19 finished 0. 10/0D (tone) and the safe-place switch and PDOP
 *   of 60/01 are kept for the status; 10/0D is not answered. Other frames are only recorded.
 *
 * - dialogTag(mac), proTag(mac), shadowTag(mac): the net tags "CUBE", "CUBE Pro" and "CUBE Shadow", with
 *   the DIALOG profile (serial service RX/TX in place of the battery service) and software version
 *   1.2.0. Their advertisement adds service data 09 16 <net UUID> <reversed MAC> (old net UUID 0xFFC1
 *   for "CUBE" and "CUBE Shadow", new 0xFFC2 for "CUBE Pro"), so RtrivrClass gives Dia_001 / Dia_002 /
 *   Dia_003 with isNetMac 1.
 * - Every device also has the SPOTA (SUOTA) service (Statics.SPOTA_SERVICE_UUID_OLD, 0xFEF5, also in
 *   its advertisement's 16-bit service list), answered as the SUOTA profile works: MEM_DEV with a
 *   memory/bank value starts a new image (SERV_STATUS notifies 0x10 IMG_STARTED), PATCH_LEN sets the
 *   block size, PATCH_DATA chunks are collected and each complete block is answered 0x02 CMP_OK;
 *   MEM_DEV END_SIGNAL (0xFE000000) is answered 0x02, REBOOT_SIGNAL (0xFD000000) drops the link as the
 *   device restarts. getSuotaImage() is what arrived (image and its XOR byte).
 *
 * Every write the app makes is recorded as (uuid, bytes), see getWrites(). Like the devices, the
 * stand-in notifies only after the app enabled notifications (CCCD write), and sends its battery
 * level and version byte right after they are enabled. Connections are answered on the main
 * looper: connectGatt -> onConnectionStateChange(CONNECTED); discoverServices -> the services
 * above; the app's disconnect() is answered later and not after close(), as on a phone.
 * pressButton() and linkLoss() simulate the tag's button and a lost link; outOfRange() /
 * backInRange() a device that leaves (connection attempts stay pending) and comes back. Creating a stand-in
 * turns the phone's (shadow) Bluetooth adapter on.
 *
 * Use: DeviceStandIn tag = DeviceStandIn.tag("C0:11:22:33:44:01").advertise(); then start the
 * service / scan, run the main looper, and look at tag.getWrites(), tag.isRinging(), ...
 */
package com.dalnero.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dalnero.cube.utility.Constant;
import com.dalnero.suta.data.Statics;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DeviceStandIn {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_WIFI = 5;
    /** The net tags' service-data UUIDs (the app's DIALOG_NETUUID_OLD / _NEW: 09 16 uuid, then the reversed MAC). */
    private static final int NET_UUID_OLD = 0xFFC1, NET_UUID_NEW = 0xFFC2;

    /** One write of the app: characteristic and bytes. */
    public static final class Write {
        public final UUID uuid;
        public final byte[] value;

        Write(UUID uuid, byte[] value) {
            this.uuid = uuid;
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (byte b : value) sb.append(String.format("%02X ", b & 0xff));
            return uuid + " " + sb.toString().trim();
        }
    }

    private final boolean isTag;
    private final String mac;
    private final String name;
    private final BluetoothDevice device;
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final List<Write> writes = new ArrayList<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int battery = 80;
    private int alertLevel = 0;
    private int hideBleName = 0;
    private int ringtone = 1;
    /** last values of the 60/01 settings frame, reported in the 40/02 status */
    private int pdop, safePlace;
    private String firmware;
    private byte[] flightMode = new byte[8];
    private final Map<Integer, String> wifi = new LinkedHashMap<>();
    private int nextWifiId = 1;

    private BluetoothGatt gatt;
    private Link link;
    private boolean inRange = true;
    private final ByteArrayOutputStream suotaImage = new ByteArrayOutputStream();
    private int patchLen;
    private int blockFill;
    private DfuBootloader dfu;
    private String dfuFirmware;
    private boolean chipBySuota;
    private int netUuid;

    /** A "CUBE" tag (NORDIC profile). */
    public static DeviceStandIn tag(String mac) {
        return new DeviceStandIn(true, mac, "CUBE", "1.2.0");
    }

    /** A GPS tracker; its MAC must be one of the server's devices for the service to take it. */
    public static DeviceStandIn tracker(String mac) {
        return new DeviceStandIn(false, mac, "Tracker", "2.1.0");
    }

    /**
     * A net "CUBE" tag with a Dialog chip (DIALOG profile): the serial service (RX write, TX notify)
     * instead of the battery service; its settings frames (ringtone, volume, alarm delay) are
     * written to RX and recorded. It advertises the old net UUID (RtrivrClass: Dia_001, isNetMac 1).
     */
    public static DeviceStandIn dialogTag(String mac) {
        return dialogTag(mac, "CUBE", NET_UUID_OLD);
    }

    /** A "CUBE Pro" net tag (Dialog chip, new net UUID: Dia_002). */
    public static DeviceStandIn proTag(String mac) {
        return dialogTag(mac, "CUBE Pro", NET_UUID_NEW);
    }

    /** A "CUBE Shadow" net tag (Dialog chip, old net UUID: Dia_003). */
    public static DeviceStandIn shadowTag(String mac) {
        return dialogTag(mac, "CUBE Shadow", NET_UUID_OLD);
    }

    private static DeviceStandIn dialogTag(String mac, String name, int netUuid) {
        DeviceStandIn d = new DeviceStandIn(true, mac, name, "1.2.0");
        d.netUuid = netUuid;
        d.services.remove(Constant.BATTERY_SERVICE_UUID);
        d.chr(Constant.RX_SERVICE_UUID, Constant.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[0]);
        d.chr(Constant.RX_SERVICE_UUID, Constant.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]);
        return d;
    }

    private DeviceStandIn(boolean isTag, String mac, String name, String firmware) {
        this.isTag = isTag;
        this.mac = mac.toUpperCase();
        this.name = name;
        this.firmware = firmware;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(this.mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        if (isTag) {
            chr(Constant.BATTERY_SERVICE_UUID, Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{(byte) battery});
            chr(Constant.IMMEIDIATE_ALERT_SERVICE_UUID, Constant.ALERT_LEVEL_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[]{0});
            chr(Constant.RTRIVR_SETTINGS_SERVICE_UUID, Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{0});
            chr(Constant.VERSION_SERVICE_UUID, Constant.VERSION_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{1});
            chr(Constant.PRODUCT_TYPE_SERVICE_UUID, Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[]{0});
        } else {
            chr(Constant.SERVICE_UUID, Constant.CHARACTER_UUID_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[0]);
            chr(Constant.SERVICE_UUID, Constant.CHARACTER_UUID_NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]);
            chr(Constant.V1SERVICE_UUID_INFO, Constant.CHARACTER_UUID_NOTIFY_IMSI,
                    BluetoothGattCharacteristic.PROPERTY_READ, "460001234567890".getBytes());
            chr(Constant.V1SERVICE_UUID_INFO, Constant.CHARACTER_UUID_NOTIFY_ICCID,
                    BluetoothGattCharacteristic.PROPERTY_READ, "89860000000000000001".getBytes());
            chr(Constant.V1SERVICE_UUID_INFO, Constant.CHARACTER_UUID_NOTIFY_MODEL,
                    BluetoothGattCharacteristic.PROPERTY_READ, "MODEM_1.0.0".getBytes());
            chr(Constant.V1SERVICE_UUID_INFO, Constant.CHARACTER_UUID_NOTIFY_HARDWARE,
                    BluetoothGattCharacteristic.PROPERTY_READ, "HW_1.0".getBytes());
        }
        chr(Constant.DEVICE_INFO_SERVICE_UUID, Constant.MANUFACTURER_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, "Stand-in".getBytes());
        chr(Constant.DEVICE_INFO_SERVICE_UUID, Constant.DIALOG_SOFTWAREVERSION_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, firmware.getBytes());
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        chr(Statics.SPOTA_SERVICE_UUID_OLD, Statics.SPOTA_MEM_DEV_UUID, rw, new byte[4]);
        chr(Statics.SPOTA_SERVICE_UUID_OLD, Statics.SPOTA_GPIO_MAP_UUID, rw, new byte[4]);
        chr(Statics.SPOTA_SERVICE_UUID_OLD, Statics.SPOTA_MEM_INFO_UUID, BluetoothGattCharacteristic.PROPERTY_READ, new byte[4]);
        chr(Statics.SPOTA_SERVICE_UUID_OLD, Statics.SPOTA_PATCH_LEN_UUID, rw, new byte[2]);
        chr(Statics.SPOTA_SERVICE_UUID_OLD, Statics.SPOTA_PATCH_DATA_UUID,
                rw | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[0]);
        chr(Statics.SPOTA_SERVICE_UUID_OLD, Statics.SPOTA_SERV_STATUS_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[1]);
    }

    private void chr(UUID serviceUuid, UUID uuid, int properties, byte[] value) {
        BluetoothGattService service = services.get(serviceUuid);
        if (service == null) {
            service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.put(serviceUuid, service);
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(value);
        service.addCharacteristic(c);
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService s : services.values()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) return c;
        }
        return null;
    }

    // ------------------------------------------------------------------ advertising

    /** The advertisement (scan record bytes). */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);                       // flags
        byte[] rev = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) rev[i] = (byte) Integer.parseInt(parts[5 - i], 16);
        if (isTag) {
            int alert = (int) (Constant.IMMEIDIATE_ALERT_SERVICE_UUID.getMostSignificantBits() >>> 32) & 0xFFFF;
            out.write(new byte[]{0x05, 0x03, (byte) alert, (byte) (alert >> 8), (byte) 0xF5, (byte) 0xFE}, 0, 6);
            if (netUuid != 0) {
                out.write(new byte[]{0x09, 0x16, (byte) netUuid, (byte) (netUuid >> 8)}, 0, 4);
                out.write(rev, 0, 6);
            }
        } else {
            // manufacturer data: bytes 8/9 of the record are 0x00 0xF8
            out.write(new byte[]{0x07, (byte) 0xFF, 0x00, 0x00, 0x01, 0x00, (byte) 0xF8, 0x01}, 0, 8);
            out.write(new byte[]{0x09, 0x16, 0x03, 0x00}, 0, 4);              // service data: reversed MAC
            out.write(rev, 0, 6);
            out.write(new byte[]{0x03, 0x03, (byte) 0xF5, (byte) 0xFE}, 0, 4);   // SPOTA service
        }
        byte[] n = name.getBytes();
        out.write(n.length + 1);
        out.write(0x09);                                                       // complete local name
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    /**
     * Makes the device seen by LE scans: the scanner returns it at every startScan, and scans
     * already running get it now.
     */
    public DeviceStandIn advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                SystemClock.elapsedRealtimeNanos());
        android.bluetooth.le.BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback cb : shadowOf(scanner).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return this;
    }

    // ------------------------------------------------------------------ GATT

    private void onNewGatt(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt sg = shadowOf(newGatt);
        for (BluetoothGattService s : services.values()) {
            sg.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) sg.allowCharacteristicNotification(c);
        }
        sg.setRssi(-60);
        final Link l = new Link(sg.getGattCallback(), newGatt);
        sg.setGattCallback(l);
        gatt = newGatt;
        link = l;
        handler.post(() -> {
            // out of range: the phone's connection attempt stays pending
            if (!sg.isClosed() && link == l && inRange) sg.notifyConnection(mac);
        });
    }

    /** Passes every GATT event on to the app's callback; looks at the writes on the way. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final BluetoothGatt g;

        Link(BluetoothGattCallback app, BluetoothGatt g) {
            this.app = app;
            this.g = g;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // the app called disconnect(): as on a phone the answer comes later, and not at
                // all once the app has closed the handle
                markDown(gatt);
                handler.post(() -> {
                    if (!shadowOf(gatt).isClosed()) app.onConnectionStateChange(gatt, status, newState);
                });
                return;
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(gatt, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            final byte[] v = c.getValue() == null ? new byte[0] : c.getValue().clone();
            final UUID uuid = c.getUuid();
            writes.add(new Write(uuid, v));
            app.onCharacteristicWrite(gatt, c, status);
            handler.post(() -> onWritten(uuid, v));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(gatt, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(gatt, d, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // a phone answers later, on its own thread: a caller on another thread (the DFU service) waits for it
                handler.post(() -> onDescriptorWrite(gatt, d, status));
                return;
            }
            byte[] v = d.getValue();
            final UUID uuid = d.getCharacteristic().getUuid();
            if (CCCD.equals(d.getUuid()) && v != null && v.length > 0) {
                if ((v[0] & 0x03) != 0) notifying.add(uuid);
                else notifying.remove(uuid);
            }
            app.onDescriptorWrite(gatt, d, status);
            // 订阅后设备马上报告当前电量 / 版本
            if (notifying.contains(uuid)) {
                if (uuid.equals(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                    handler.post(() -> sendNotification(uuid, new byte[]{(byte) battery}));
                } else if (uuid.equals(Constant.VERSION_CHARACTERISTIC_UUID)) {
                    handler.post(() -> sendNotification(uuid, find(uuid).getValue()));
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }
    }

    /** Marks the shadow disconnected without a callback, so a later disconnect() reports nothing. */
    private void markDown(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        BluetoothGattCallback cb = sg.getGattCallback();
        sg.setGattCallback(null);
        sg.notifyDisconnection(mac);
        sg.setGattCallback(cb);
        notifying.clear();
    }

    /** Sends a notification if the app enabled it; false when not connected or not enabled. */
    private boolean sendNotification(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = find(uuid);
        if (!isConnected() || c == null || !notifying.contains(uuid)) return false;
        c.setValue(value);
        link.app.onCharacteristicChanged(gatt, c, value);
        return true;
    }

    // ------------------------------------------------------------------ device behaviour

    private void onWritten(UUID uuid, byte[] v) {
        if (dfu != null && !dfu.isDone()) {
            dfu.onWritten(uuid, v);
            return;
        }
        if (uuid.equals(Constant.ALERT_LEVEL_CHARACTERISTIC_UUID)) {
            alertLevel = v.length > 0 ? v[0] & 0xff : 0;
        } else if (uuid.equals(Constant.CHARACTER_UUID_WRITE)) {
            onTrackerFrame(v);
        } else {
            onSuotaWrite(uuid, v);
        }
    }

    /** SPOTA 服务 (SUOTA): see the class comment. */
    private void onSuotaWrite(UUID uuid, byte[] v) {
        if (uuid.equals(Statics.SPOTA_MEM_DEV_UUID)) {
            int value = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (value == Statics.REBOOT_SIGNAL) {
                restartUpdated();
            } else if (value == Statics.END_SIGNAL) {
                sendNotification(Statics.SPOTA_SERV_STATUS_UUID, new byte[]{Statics.SPOTAR_CMP_OK});
            } else {
                suotaImage.reset();
                blockFill = 0;
                sendNotification(Statics.SPOTA_SERV_STATUS_UUID, new byte[]{Statics.SPOTAR_IMG_STARTED});
            }
        } else if (uuid.equals(Statics.SPOTA_PATCH_LEN_UUID)) {
            patchLen = (v[0] & 0xff) | ((v[1] & 0xff) << 8);
        } else if (uuid.equals(Statics.SPOTA_PATCH_DATA_UUID)) {
            suotaImage.write(v, 0, v.length);
            blockFill += v.length;
            if (blockFill >= patchLen) {
                blockFill = 0;
                sendNotification(Statics.SPOTA_SERV_STATUS_UUID, new byte[]{Statics.SPOTAR_CMP_OK});
            }
        }
    }

    private void onTrackerFrame(byte[] v) {
        String text = new String(v).trim();
        if (text.startsWith("LIVE:")) {
            sendNotification(Constant.CHARACTER_UUID_NOTIFY, (text.equals("LIVE:0") ? "LIVE:0" : "LIVE:1").getBytes());
            return;
        }
        if (text.startsWith("FOTA:")) {
            // V2 升级: the tracker fetches the image from the given address itself, then reports progress and the end
            sendNotification(Constant.CHARACTER_UUID_NOTIFY, frame(0x10, 0x15, new byte[]{100}));
            sendNotification(Constant.CHARACTER_UUID_NOTIFY, frame(0x10, 0x19, new byte[]{0}));
            return;
        }
        if (v.length < 6 || (v[0] & 0xff) != 0x55 || (v[1] & 0xff) != 0xAA) return;
        int group = v[3] & 0xff;
        int id = v[4] & 0xff;
        byte[] p = Arrays.copyOfRange(v, 5, 5 + Math.min(v[2] & 0xff, v.length - 6));
        byte[] reply = null;
        if (group == 0x40 && id == 0x02) {
            reply = new byte[]{(byte) battery, 0, 0, (byte) ringtone, 5, 1, (byte) hideBleName, (byte) pdop, (byte) safePlace, 0};
        } else if (group == 0x10 && id == 0x01) {
            alertLevel = p.length > 0 ? p[0] & 0xff : 0;
            reply = new byte[]{(byte) alertLevel};
        } else if (group == 0x10 && id == 0x05) {
            reply = firmware.getBytes();
        } else if (group == 0x10 && id == 0x1A) {
            reply = find(Constant.CHARACTER_UUID_NOTIFY_MODEL).getValue();
        } else if (group == 0x10 && id == 0x0A) {
            String w = new String(p, 0, Math.min(12, p.length));
            int state = wifi.containsValue(w) ? 2 : wifi.size() >= MAX_WIFI ? 3 : 0;
            int wid = 0;
            if (state == 0) {
                wid = nextWifiId++;
                wifi.put(wid, w);
            }
            reply = new byte[]{(byte) state, (byte) wid};
        } else if (group == 0x10 && id == 0x0B) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<Integer, String> e : wifi.entrySet()) {
                out.write(e.getKey());
                byte[] m = e.getValue().getBytes();
                out.write(m, 0, m.length);
            }
            reply = out.toByteArray();
        } else if (group == 0x10 && id == 0x0C) {
            boolean removed;
            if (p.length == 1) {
                removed = wifi.remove(p[0] & 0xff) != null;
            } else {
                removed = wifi.values().remove(new String(p));
            }
            reply = new byte[]{(byte) (removed ? 0 : 2)};
        } else if (group == 0x10 && id == 0x0D) {
            // 选择铃声: kept for the status, not answered
            // (the app's frame says length 0 but carries the tone byte)
            if (v.length > 6) ringtone = v[5] & 0xff;
        } else if (group == 0x90 && id == 0x07) {
            if (p.length >= 8) flightMode = Arrays.copyOf(p, 8);
        } else if (group == 0x90 && id == 0x08) {
            reply = flightMode;
        } else if (group == 0x10 && id == 0x15) {
            reply = new byte[]{100};
        } else if (group == 0x10 && (id == 0x16 || id == 0x19)) {
            reply = new byte[]{0};
            // 10/16 with 1 (the frame says length 0): Bluetooth-chip update, the chip restarts into its bootloader
            if (id == 0x16 && v.length > 6 && v[5] == 1) handler.post(chipBySuota ? this::linkLoss : this::enterBootloader);
        } else if (group == 0x60 && id == 0x01) {
            // settings: FF leaves a field as it is; the safe-place switch (payload 7) and PDOP (payload 11) are kept for the status
            if (p.length > 7 && (p[7] & 0xff) != 0xFF) safePlace = p[7] & 0xff;
            if (p.length > 11 && (p[11] & 0xff) != 0xFF) pdop = p[11] & 0xff;
            reply = new byte[0];
        } else if (group == 0xFE && id == 0x04) {
            hideBleName = p.length > 0 ? p[0] & 0xff : 0;
            reply = new byte[]{(byte) hideBleName};
        }
        if (reply != null) sendNotification(Constant.CHARACTER_UUID_NOTIFY, frame(group, id, reply));
    }

    /** 55 AA len group id payload checksum (checksum: 0 minus the bytes from len on). */
    static byte[] frame(int group, int id, byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) payload.length;
        f[3] = (byte) group;
        f[4] = (byte) id;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int sum = 0;
        for (int i = 2; i < f.length - 1; i++) sum -= f[i];
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** The chip restarts into its bootloader (DfuBootloader): the link drops, then only the DFU service is offered. */
    private void enterBootloader() {
        linkLoss();
        dfu = new DfuBootloader(services, this::sendNotification, () -> handler.postDelayed(this::restartUpdated, 200));
    }

    /** The chip restarts after its update: it reports the new build (if one was set) and the link drops. */
    private void restartUpdated() {
        if (dfuFirmware != null) setFirmware(dfuFirmware);
        linkLoss();
    }

    // ------------------------------------------------------------------ for tests / the start

    /** The last Bluetooth-chip update's bootloader (what it received), null before any. */
    public DfuBootloader getDfuBootloader() {
        return dfu;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The SUOTA image received since the last MEM_DEV start (PATCH_DATA bytes in order). */
    public byte[] getSuotaImage() {
        return suotaImage.toByteArray();
    }

    public String getAddress() {
        return mac;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Everything the app wrote, in order. */
    public List<Write> getWrites() {
        return new ArrayList<>(writes);
    }

    /** The tag rings (last alert level 2 / tracker ring command 2). */
    public boolean isRinging() {
        return alertLevel != 0;
    }

    public void setBattery(int percent) {
        battery = percent;
        BluetoothGattCharacteristic c = find(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID);
        if (c != null) {
            c.setValue(new byte[]{(byte) percent});
            sendNotification(c.getUuid(), c.getValue());
        }
    }

    public void setFirmware(String version) {
        firmware = version;
        find(Constant.DIALOG_SOFTWAREVERSION_CHARACTERISTIC_UUID).setValue(version.getBytes());
    }

    /**
     * A tracker whose Bluetooth chip is updated by SUOTA (the V2): told to start its chip update
     * (10/16 with 1), it restarts into its update mode (the link drops) and keeps offering the SPOTA
     * service in place of the DFU bootloader.
     */
    public DeviceStandIn chipBySuota() {
        chipBySuota = true;
        return this;
    }

    /** The version the device reports once a Bluetooth-chip update (DfuBootloader or SUOTA) is done. */
    public void setDfuFirmware(String version) {
        dfuFirmware = version;
    }

    /** The tag's button: notifies 1 on the settings characteristic (find the phone). */
    public boolean pressButton() {
        return sendNotification(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID, new byte[]{1});
    }

    /** The link drops (device out of range): onConnectionStateChange(status 8, DISCONNECTED). */
    public void linkLoss() {
        if (!isConnected()) return;
        markDown(gatt);
        link.app.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The device goes away: the link drops and connection attempts stay pending until backInRange(). */
    public void outOfRange() {
        inRange = false;
        linkLoss();
    }

    /** The device is near again: a pending connection attempt completes. */
    public void backInRange() {
        inRange = true;
        if (gatt != null && link != null && !shadowOf(gatt).isClosed() && !isConnected()) {
            final BluetoothGatt g = gatt;
            handler.post(() -> {
                if (!shadowOf(g).isClosed() && gatt == g) shadowOf(g).notifyConnection(mac);
            });
        }
    }
}
