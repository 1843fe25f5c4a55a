/*
 * Turns the raw bytes of a Bluetooth LE advertisement into java.util.UUID values through one
 * static method. It walks the packet one length-prefixed structure at a time and decodes only the
 * service UUID list types. 16- and 32-bit entries are widened into the Bluetooth base UUID.
 * 128-bit entries are byte-reversed into a full UUID.
 */
package com.dalnero.suta.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 从广播包 (scan record) 里取出服务 UUID.
 */
public class Uuid {

    /**
     * The short value fills the first eight hex digits; for example, 0x180d gives
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    private static final String BASE_UUID_FORMAT = "%08x-0000-1000-8000-00805f9b34fb";

    /**
     * Reads the AD structures of an advertisement (length, type, data) and returns the service
     * UUIDs of the 16-, 32- and 128-bit lists (complete or incomplete), in packet order.
     */
    public static List<UUID> parseFromAdvertisementData(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();
        if (advertisedData == null) {
            // Null input gives an empty list, never null.
            return uuids;
        }
        int offset = 0;
        // At least two bytes must remain here, a length and a type byte.
        while (offset < advertisedData.length - 1) {
            int len = advertisedData[offset++] & 0xff;
            // A zero length marks the padding that ends the significant part.
            if (len == 0) {
                break;
            }
            int type = advertisedData[offset] & 0xff;
            int dataStart = offset + 1;
            // The offset points at the type byte, so the data ends at offset + len (exclusive);
            // for example, len 3 read at 0 gives type at 1 and data 2..3. The end is clamped so a
            // truncated structure reads only bytes present.
            int dataEnd = Math.min(offset + len, advertisedData.length);
            switch (type) {
                case 0x02: // 16-bit, incomplete
                case 0x03: // 16-bit, complete
                    for (int i = dataStart; i + 1 < dataEnd; i += 2) {
                        // Little-endian: bytes 0x0d 0x18 give 0x180d.
                        int uuid16 = (advertisedData[i] & 0xff) | ((advertisedData[i + 1] & 0xff) << 8);
                        uuids.add(UUID.fromString(String.format(BASE_UUID_FORMAT, uuid16)));
                    }
                    break;
                case 0x04: // 32-bit, incomplete
                case 0x05: // 32-bit, complete
                    for (int i = dataStart; i + 3 < dataEnd; i += 4) {
                        long uuid32 = (advertisedData[i] & 0xffL)
                                | ((advertisedData[i + 1] & 0xffL) << 8)
                                | ((advertisedData[i + 2] & 0xffL) << 16)
                                | ((advertisedData[i + 3] & 0xffL) << 24);
                        uuids.add(UUID.fromString(String.format(BASE_UUID_FORMAT, uuid32)));
                    }
                    break;
                case 0x06: // 128-bit, incomplete
                case 0x07: // 128-bit, complete
                    for (int i = dataStart; i + 15 < dataEnd; i += 16) {
                        // 小端: 先低 64 位
                        long lsb = 0;
                        long msb = 0;
                        // Shifting in bytes i+7 down to i leaves byte i lowest, so the whole 16
                        // bytes end up reversed across lsb and msb.
                        for (int b = 7; b >= 0; b--) {
                            lsb = (lsb << 8) | (advertisedData[i + b] & 0xffL);
                        }
                        for (int b = 15; b >= 8; b--) {
                            msb = (msb << 8) | (advertisedData[i + b] & 0xffL);
                        }
                        uuids.add(new UUID(msb, lsb));
                    }
                    break;
                default:
                    break;
            }
            // Skips the type and data bytes to the next length byte.
            offset += len;
        }
        return uuids;
    }
}
