package com.dalnero.cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.dalnero.cube.TestEnv;
import com.dalnero.cube.activity.TagFixture;
import com.dalnero.cube.database.BleSettingsRecordData;
import com.dalnero.cube.model.SmartReminderBean;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The rules the separation alert rests on (BleProfileService.onSeparation / isInSafeZone): the
 * quiet-zone switch and a zone's own switch, safe times that run over midnight, and the tag's
 * master and notification switches.
 */
@RunWith(RobolectricTestRunner.class)
public class SeparationRulesTest {

    private Application app;

    @Before
    public void setUp() {
        TestEnv.server();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TagFixture.closeAll();
    }

    /** The tag leaves and comes back; true when the separation alert was raised meanwhile. */
    private boolean separationAlerts(TagFixture f) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        f.tag.outOfRange();
        TestEnv.waitUntil("tag lost", () -> f.svc.getConnectState(f.mac) != 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        boolean alerted = false;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (f.name.equals(n.extras.getString(Notification.EXTRA_TITLE))) alerted = true;
        }
        f.tag.backInRange();
        TestEnv.waitUntil("tag back", () -> f.svc.getConnectState(f.mac) == 4);
        return alerted;
    }

    private void quietZone(TagFixture f, boolean switchOn, int zoneEnabled) {
        app.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit()
                .putBoolean(f.mac + "SafeZoneState", switchOn).commit();
        SmartReminderBean zone = new SmartReminderBean();
        zone.setIdTimeStamp(DateUtil.getID());
        zone.setDeviceMac(f.mac);
        zone.setLat(52.52);
        zone.setLon(13.405);
        zone.setRadius(150);
        zone.setIsEnable(zoneEnabled);
        List<SmartReminderBean> list = new ArrayList<>();
        list.add(zone);
        SharedPrefsStrListUtil.remove(app, " quiet zone" + f.mac);
        SharedPrefsStrListUtil.setDataList(app, " quiet zone" + f.mac, list);
    }

    private static Location at(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    @Test
    public void quietZoneSilencesOnlyWhenSwitchedOnEnabledAndThePhoneIsInside() throws Exception {
        TagFixture f = TagFixture.create(true);
        f.alertsSwitch(true);
        // the id the place screen gives a zone is read back with Integer.valueOf
        Integer.valueOf(DateUtil.getID());

        f.svc.setCurrLocation(at(52.5205, 13.4052));   // ~60 m from the zone's centre
        quietZone(f, false, 1);
        assertTrue("quiet zones switched off", separationAlerts(f));
        quietZone(f, true, 0);
        assertTrue("the zone itself switched off", separationAlerts(f));
        quietZone(f, true, 1);
        assertFalse("inside an enabled zone", separationAlerts(f));
        f.svc.setCurrLocation(at(52.5230, 13.4050));   // ~330 m away, outside the 150 m radius
        assertTrue("outside the zone", separationAlerts(f));
    }

    @Test
    public void safeTimeOverMidnightAndTheMasterAndNotificationSwitches() throws Exception {
        TagFixture f = TagFixture.create(true);
        // the master switch, off for a new tag: never an alert; on: the rules below decide
        assertFalse("master switch off", separationAlerts(f));
        f.alertsSwitch(true);
        int index = f.svc.getBleDeviceIndex(f.mac);
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        BleSettingsRecordData s = f.device().getSettingsValue();
        s.setAddress(f.mac);

        // a window that starts after it stops runs over midnight: from a minute ago to two minutes ago
        s.setSafetime_enable(1);
        s.setSafetime_start((now + 1439) % 1440);
        s.setSafetime_stop((now + 1438) % 1440);
        f.svc.setSettingsTimeValue(index, s);
        assertFalse("inside a safe time over midnight", separationAlerts(f));

        // a window later today does not cover now
        s.setSafetime_start((now + 60) % 1440);
        s.setSafetime_stop((now + 120) % 1440);
        f.svc.setSettingsTimeValue(index, s);
        assertTrue("outside the safe time", separationAlerts(f));

        // the tag's notification switch off: never an alert
        f.svc.setNotifiEnable(f.mac, false);
        assertFalse(f.device().getSettingsValue().isMobileNotification());
        assertFalse("notifications off", separationAlerts(f));
        assertEquals(0, f.svc.getFindLogoState(index));
    }
}
