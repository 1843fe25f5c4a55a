/*
 * Part of the device stand-in (DeviceStandIn): the tracker's Bluetooth-chip bootloader, entered
 * when the tracker is told to start its Bluetooth-chip update (frame 10/16 with 1). While it runs,
 * the stand-in offers only the Nordic Secure DFU service (0xFE59: control point 8EC90001, packet
 * 8EC90002) in place of its application services. Control point requests (answered by
 * notification 60 <op> <result> ...): 06 select <type> -> max object size, offset, CRC32 of what
 * was received of that type; 01 create <type> <size>; 02 set PRN <n> (after every n packets:
 * 60 03 01 offset crc); 03 calculate checksum -> offset, crc; 04 execute. Type 1 is the init
 * packet (command object), type 2 the image (data objects). The placeholder init packets carry no
 * image size, so the executed data object shorter than the maximum object size is taken as the
 * image's last: the bootloader then resets to the application (the link drops).
 */
package com.dalnero.stub.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.zip.CRC32;

public class DfuBootloader {

    static final UUID SERVICE = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    static final UUID CONTROL_POINT = UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50");
    static final UUID PACKET = UUID.fromString("8EC90002-F315-4F60-9FB8-838830DAEA50");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int[] MAX_SIZE = {0, 256, 4096};
    private static final int SUCCESS = 0x01, NOT_SUPPORTED = 0x02, INVALID_PARAM = 0x03, INVALID_OBJECT = 0x05;

    private final Map<UUID, BluetoothGattService> services;
    private final Map<UUID, BluetoothGattService> application = new LinkedHashMap<>();
    private final BiConsumer<UUID, byte[]> notify;
    private final Runnable reset;

    /** What was received of each type (1 init packet, 2 image); committed: up to the last executed object. */
    private final ByteArrayOutputStream[] received = {null, new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    private final int[] committed = new int[3];
    private int type, objectEnd, prn, packets;
    private boolean done;

    /**
     * Enters the bootloader: the stand-in's services (its map, changed in place) become the DFU
     * service until the reset; notify sends a notification, reset drops the link (soon after the
     * last answer, as the chip restarts).
     */
    DfuBootloader(Map<UUID, BluetoothGattService> services, BiConsumer<UUID, byte[]> notify, Runnable reset) {
        this.services = services;
        this.notify = notify;
        this.reset = reset;
        application.putAll(services);
        services.clear();
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic cp = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        cp.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(cp);
        s.addCharacteristic(new BluetoothGattCharacteristic(PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        services.put(SERVICE, s);
    }

    /** The init packet and the image as received and executed. */
    public byte[] getInitPacket() {
        return Arrays.copyOf(received[1].toByteArray(), committed[1]);
    }

    public byte[] getImage() {
        return Arrays.copyOf(received[2].toByteArray(), committed[2]);
    }

    /** True once the whole image was executed and the bootloader reset to the application. */
    public boolean isDone() {
        return done;
    }

    void onWritten(UUID uuid, byte[] v) {
        if (uuid.equals(PACKET)) {
            if (type == 0 || received[type].size() + v.length > objectEnd) return;
            received[type].write(v, 0, v.length);
            if (prn > 0 && ++packets % prn == 0) notify.accept(CONTROL_POINT, checksum(0x03));
        } else if (uuid.equals(CONTROL_POINT) && v.length > 0) {
            notify.accept(CONTROL_POINT, request(v));
            if (done) {
                // 最后一个数据对象已执行: 升级完成, 复位回到应用程序
                services.clear();
                services.putAll(application);
                reset.run();
            }
        }
    }

    private byte[] request(byte[] v) {
        int op = v[0] & 0xff;
        int t = v.length > 1 ? v[1] & 0xff : 0;
        switch (op) {
            case 0x06: // select
                if (t != 1 && t != 2) return response(op, INVALID_PARAM);
                type = t;
                return response(op, SUCCESS, MAX_SIZE[t], received[t].size(), crc(t));
            case 0x01: { // create
                if ((t != 1 && t != 2) || v.length < 6) return response(op, INVALID_PARAM);
                int size = le32(v, 2);
                if (size > MAX_SIZE[t]) return response(op, INVALID_PARAM);
                // a new object replaces what was received after the last executed one (the init packet: all of it)
                if (t == 1) committed[1] = 0;
                byte[] keep = Arrays.copyOf(received[t].toByteArray(), committed[t]);
                received[t].reset();
                received[t].write(keep, 0, keep.length);
                type = t;
                objectEnd = committed[t] + size;
                packets = 0;
                return response(op, SUCCESS);
            }
            case 0x02: // set PRN
                prn = v.length > 2 ? (v[1] & 0xff) | (v[2] & 0xff) << 8 : 0;
                return response(op, SUCCESS);
            case 0x03: // calculate checksum
                if (type == 0) return response(op, INVALID_OBJECT);
                return checksum(op);
            case 0x04: { // execute
                if (type == 0 || received[type].size() != objectEnd) return response(op, INVALID_OBJECT);
                int size = objectEnd - committed[type];
                committed[type] = objectEnd;
                done = type == 2 && size < MAX_SIZE[2];
                return response(op, SUCCESS);
            }
            default:
                return response(op, NOT_SUPPORTED);
        }
    }

    private byte[] checksum(int op) {
        return response(op, SUCCESS, received[type].size(), crc(type));
    }

    private long crc(int t) {
        CRC32 c = new CRC32();
        c.update(received[t].toByteArray());
        return c.getValue();
    }

    /** 60 op result, then each value as 4 bytes little-endian. */
    private static byte[] response(int op, int result, long... values) {
        byte[] r = new byte[3 + 4 * values.length];
        r[0] = 0x60;
        r[1] = (byte) op;
        r[2] = (byte) result;
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < 4; b++) r[3 + 4 * i + b] = (byte) (values[i] >> (8 * b));
        }
        return r;
    }

    private static int le32(byte[] v, int at) {
        return (v[at] & 0xff) | (v[at + 1] & 0xff) << 8 | (v[at + 2] & 0xff) << 16 | (v[at + 3] & 0xff) << 24;
    }
}
