/*
 * Part of the stand-in for Google Play services' location API: hands one request on to Android's
 * LocationManager, on the GPS and network providers, so the device's (or Robolectric's shadow)
 * locations reach the app's LocationCallback / LocationListener. Counts numUpdates and stops
 * after them, as the fused provider does.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LocationBridge implements android.location.LocationListener {

    interface Sink {
        void onLocation(Location location);

        void onAvailability(boolean available);
    }

    private final LocationManager lm;
    private final LocationRequest request;
    private final Sink sink;
    private int delivered;
    private boolean stopped;

    private LocationBridge(LocationManager lm, LocationRequest request, Sink sink) {
        this.lm = lm;
        this.request = request;
        this.sink = sink;
    }

    static LocationManager manager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** GPS and network, where the device has them. */
    static List<String> providers(LocationManager lm) {
        List<String> all = lm.getAllProviders();
        List<String> out = new ArrayList<>();
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (all.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    static boolean anyProviderEnabled(LocationManager lm) {
        for (String p : providers(lm)) {
            if (lm.isProviderEnabled(p)) {
                return true;
            }
        }
        return false;
    }

    /** Newest last known location of GPS and network, or null. Needs the location permission. */
    static Location lastLocation(LocationManager lm) {
        Location best = null;
        for (String p : providers(lm)) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()
                    || (l.getElapsedRealtimeNanos() == best.getElapsedRealtimeNanos() && l.getTime() > best.getTime()))) {
                best = l;
            }
        }
        return best;
    }

    /** Registers on every GPS/network provider; throws SecurityException without permission. */
    static LocationBridge start(Context context, LocationRequest request, Looper looper, Sink sink) {
        LocationManager lm = manager(context);
        final LocationBridge bridge = new LocationBridge(lm, request, sink);
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        try {
            for (String p : providers(lm)) {
                // Only the interval is passed on, with a minimum distance of 0. The request's
                // priority, fastest interval and max wait time are ignored, which the fused
                // provider would honour.
                lm.requestLocationUpdates(p, request.getInterval(), 0f, bridge, looper);
            }
        } catch (SecurityException e) {
            lm.removeUpdates(bridge);
            throw e;
        }
        // 与融合定位一样，先报告当前可用状态
        final boolean available = anyProviderEnabled(lm);
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                if (!bridge.stopped) {
                    bridge.sink.onAvailability(available);
                }
            }
        });
        return bridge;
    }

    void stop() {
        stopped = true;
        lm.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        if (stopped) {
            return;
        }
        delivered++;
        // Fixes from GPS and network both count toward numUpdates, which the fused provider merges
        // into one stream. For example, with numUpdates 2, one fix from each provider ends the
        // request.
        if (delivered >= request.getNumUpdates()) {
            stop();
        }
        sink.onLocation(location);
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        if (!stopped) {
            sink.onAvailability(true);
        }
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        if (!stopped) {
            sink.onAvailability(anyProviderEnabled(lm));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    static LocationResult result(Location location) {
        return LocationResult.create(Collections.singletonList(location));
    }
}
