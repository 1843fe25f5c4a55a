package com.dalnero.nbiot.utils;

/**
 * 地理计算
 */
public class GeoUtil {
    // mean earth radius in metres
    private static final double EARTH_RADIUS = 6371000.0;

    /**
     * Great-circle distance between two points in metres (haversine formula).
     */
    public static double distanceMeter(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLat = radLat2 - radLat1;
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
