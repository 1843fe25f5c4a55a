package com.dalnero.cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnero.cube.TestEnv;
import com.dalnero.cube.activity.TagFixture;
import com.dalnero.cube.utility.Constant;
import com.dalnero.stub.device.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The branches of ringing (BleProfileService.targetAlarmButton / the tag's button): the phone's
 * own alarm is stopped before anything rings, a tag out of reach is not written to, and a second
 * press of the tag's button silences the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class FindRulesTest {

    @Before
    public void setUp() {
        TestEnv.server();
    }

    @After
    public void tearDown() {
        TagFixture.closeAll();
    }

    private static int alertWrites(DeviceStandIn tag) {
        int n = 0;
        for (DeviceStandIn.Write w : tag.getWrites()) {
            if (Constant.ALERT_LEVEL_CHARACTERISTIC_UUID.equals(w.uuid)) n++;
        }
        return n;
    }

    @Test
    public void findStopsThePhonesAlarmFirstAndNeverWritesToATagOutOfReach() throws Exception {
        TagFixture f = TagFixture.create(true);
        int index = f.svc.getBleDeviceIndex(f.mac);

        // the tag's button rings the phone; a second press silences it
        TestEnv.waitUntil("button pressed", f.tag::pressButton);
        TestEnv.waitUntil("phone rings", () -> f.svc.isLocalAlarmOpen(f.mac));
        assertEquals(2, f.svc.getFindLogoState(index));
        assertTrue(f.tag.pressButton());
        TestEnv.waitUntil("phone silent", () -> !f.svc.isLocalAlarmOpen(f.mac));

        // while the phone rings, find stops the phone and does not ring the tag
        TestEnv.waitUntil("button pressed", f.tag::pressButton);
        TestEnv.waitUntil("phone rings", () -> f.svc.isLocalAlarmOpen(f.mac));
        int writes = alertWrites(f.tag);
        f.svc.targetAlarmButton(f.mac);
        assertFalse(f.svc.isLocalAlarmOpen(f.mac));
        TestEnv.waitUntil("settled", () -> true);
        assertEquals(writes, alertWrites(f.tag));
        assertFalse(f.tag.isRinging());

        // out of reach: nothing is written and no find stays pending
        f.tag.outOfRange();
        TestEnv.waitUntil("tag lost", () -> f.svc.getConnectState(f.mac) != 4);
        f.svc.closeAllLocalAlarm();
        writes = alertWrites(f.tag);
        f.svc.targetAlarmButton(f.mac);
        assertEquals(writes, alertWrites(f.tag));
        assertFalse(f.svc.isRemoteAlarmOpen(f.mac));
        assertEquals(0, f.svc.getFindLogoState(index));
    }
}
