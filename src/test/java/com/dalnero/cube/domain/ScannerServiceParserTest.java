/*
 * Feeds hand-built advertisement byte arrays to one ScannerServiceParser and checks whether it
 * reports the wanted service. The cases are a 16-bit list containing it, a 16-bit list without it,
 * a 128-bit list containing it, and null data. The same parser is reused, so a false result after
 * a true one shows each decode replaces the previous verdict.
 */
package com.dalnero.cube.domain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

public class ScannerServiceParserTest {

    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    @Test
    public void advertisedServiceListsAreMatchedAgainstTheWantedService() throws Exception {
        ScannerServiceParser parser = new ScannerServiceParser();
        // flags, then a complete list of 16-bit services: 0x180F, 0x180D (little endian)
        byte[] adv16 = {2, 0x01, 0x06, 5, 0x03, 0x0F, 0x18, 0x0D, 0x18, 0, 0};
        parser.decodeDeviceAdvData(adv16, SERVICE);
        assertTrue(parser.isValidSensor());

        parser.decodeDeviceAdvData(new byte[]{3, 0x03, 0x0F, 0x18}, SERVICE);
        assertFalse("only another service is advertised", parser.isValidSensor());

        // a 128-bit list carrying the base UUID with 0x180D in bytes 12-13
        byte[] adv128 = new byte[18];
        // 17 is one type byte plus the 16 UUID bytes. Type 0x07 marks a complete list of 128-bit
        // services.
        adv128[0] = 17;
        adv128[1] = 0x07;
        // The UUID is laid out least significant byte first, which puts 0x180D as 0x0D, 0x18 at
        // offsets 12 and 13.
        byte[] base = {(byte) 0xfb, 0x34, (byte) 0x9b, 0x5f, (byte) 0x80, 0x00, 0x00, (byte) 0x80,
                0x00, 0x10, 0x00, 0x00, 0x0D, 0x18, 0x00, 0x00};
        System.arraycopy(base, 0, adv128, 2, 16);
        parser.decodeDeviceAdvData(adv128, SERVICE);
        assertTrue(parser.isValidSensor());

        parser.decodeDeviceAdvData(null, SERVICE);
        assertFalse(parser.isValidSensor());
    }
}
