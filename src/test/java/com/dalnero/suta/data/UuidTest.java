/*
 * Builds advertisement bytes as length-type-data structures and checks that the parser returns the
 * listed service UUIDs in packet order. 16-bit and 32-bit values are widened onto the Bluetooth
 * base UUID, and 128-bit values are read least significant byte first.
 */
package com.dalnero.suta.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

public class UuidTest {

    @Test
    public void sixteenAndOneHundredTwentyEightBitListsAreReadInPacketOrder() {
        UUID custom = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        byte[] custom128 = new byte[16];
        long msb = custom.getMostSignificantBits();
        long lsb = custom.getLeastSignificantBits();
        // The least significant half fills bytes 0 to 7, lowest byte first, and the most
        // significant half fills bytes 8 to 15.
        for (int i = 0; i < 8; i++) {
            custom128[i] = (byte) (lsb >>> (8 * i));
            custom128[8 + i] = (byte) (msb >>> (8 * i));
        }
        // The structures fill 3 + 6 + 18 = 27 of the 30 bytes, so the last 3 stay zero as padding.
        byte[] adv = new byte[3 + 4 + 2 + 16 + 5];
        int o = 0;
        // flags
        adv[o++] = 2; adv[o++] = 0x01; adv[o++] = 0x06;
        // complete 16-bit list: 0xFEF5, 0x180F (little endian)
        adv[o++] = 5; adv[o++] = 0x03; adv[o++] = (byte) 0xf5; adv[o++] = (byte) 0xfe;
        adv[o++] = 0x0f; adv[o++] = 0x18;
        // incomplete 128-bit list
        adv[o++] = 17; adv[o++] = 0x06;
        System.arraycopy(custom128, 0, adv, o, 16);
        o += 16;
        // trailing zero padding, as scan records have

        List<UUID> uuids = Uuid.parseFromAdvertisementData(adv);

        // The flags and the zero padding add no UUIDs.
        assertEquals(3, uuids.size());
        assertEquals(Statics.SPOTA_SERVICE_UUID_OLD, uuids.get(0));
        assertEquals(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), uuids.get(1));
        assertEquals(custom, uuids.get(2));
    }

    @Test
    public void thirtyTwoBitListAndEmptyInput() {
        // Length 5 is the type byte plus four value bytes; 78 56 34 12, little-endian, is
        // 0x12345678.
        byte[] adv = {5, 0x05, 0x78, 0x56, 0x34, 0x12, 0, 0};
        List<UUID> uuids = Uuid.parseFromAdvertisementData(adv);
        assertEquals(1, uuids.size());
        assertEquals(UUID.fromString("12345678-0000-1000-8000-00805f9b34fb"), uuids.get(0));
        // Both null and empty input give an empty list rather than an error.
        assertTrue(Uuid.parseFromAdvertisementData(null).isEmpty());
        assertTrue(Uuid.parseFromAdvertisementData(new byte[0]).isEmpty());
    }
}
