package com.dalnero.nbiot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalnero.nbiot.model.LocationHistoryBean;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The map screens' coordinate rules: WGS-84 -> GCJ-02 inside China only, the distances between
 * history points, and the newest-first order of the history list (sort, then reverse).
 */
public class GeoConversionTest {

    @Test
    public void wgs2GCJShiftsPointsInChinaOnly() {
        // Tiananmen: WGS-84 39.908720,116.397500 is GCJ-02 39.910124,116.403744
        double[] gcj = BDToGPS.wgs2GCJ(39.908720, 116.397500);
        assertEquals(39.910124, gcj[0], 1e-5);
        assertEquals(116.403744, gcj[1], 1e-5);

        // outside China the point is unchanged
        double[] london = BDToGPS.wgs2GCJ(51.5074, -0.1278);
        assertEquals(51.5074, london[0], 0);
        assertEquals(-0.1278, london[1], 0);
    }

    @Test
    public void distanceMeterOnKnownPoints() {
        // one degree of latitude on the mean earth radius: 111.195 km
        assertEquals(111195, GeoUtil.distanceMeter(0, 0, 1, 0), 1);
        // Paris - London about 343.6 km
        assertEquals(343556, GeoUtil.distanceMeter(48.8566, 2.3522, 51.5074, -0.1278), 10);
        assertEquals(0, GeoUtil.distanceMeter(22.5, 114.0, 22.5, 114.0), 0);
    }

    @Test
    public void historySortedThenReversedIsNewestFirst() {
        List<LocationHistoryBean> list = new ArrayList<>();
        for (String t : Arrays.asList("2024-05-01T08:00:00.000Z", null, "2024-05-01T10:30:00.000Z", "2024-04-30T23:59:59.000Z")) {
            LocationHistoryBean bean = new LocationHistoryBean();
            bean.setTimestamp(t);
            list.add(bean);
        }
        Collections.sort(list, new ComparatorGeocoderBean());
        Collections.reverse(list);
        assertEquals("2024-05-01T10:30:00.000Z", list.get(0).getTimestamp());
        assertEquals("2024-05-01T08:00:00.000Z", list.get(1).getTimestamp());
        assertEquals("2024-04-30T23:59:59.000Z", list.get(2).getTimestamp());
        assertNull(list.get(3).getTimestamp());

        List<LocationHistoryBean> other = new ArrayList<>(list);
        Collections.shuffle(other);
        Collections.sort(other, new ComparatorGeocodertoBan());
        Collections.reverse(other);
        assertEquals(list, other);
    }
}
