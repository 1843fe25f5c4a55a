/*
 * Requests a single location fix from the platform LocationManager and reports the outcome on the
 * default EventBus. requestLocation registers the inner listener with the network provider,
 * falling back to GPS, and callbacks run on the looper given to the constructor. A usable fix is
 * posted as a LocationMessageEvent. Failures, provider outages and a disabled provider are posted
 * as NetMessageEvent with different request texts.
 */
package com.dalnero.cube.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.dalnero.cube.utility.LocationMessageEvent;
import com.dalnero.cube.utility.NetMessageEvent;

import org.greenrobot.eventbus.EventBus;

public class LocationService {
    private Context mContext;
    private static final String TAG = "LocationService";
    private LocationManager mLocationManager;
    private LocationListener locationListener;
    /**
     * Callbacks for the single-update request are delivered on this looper.
     */
    private Looper looper;

    public LocationService(Context applicationContext, Looper looper) {
        this.mContext = applicationContext;
        this.looper = looper;
        mLocationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener();
    }

    public void requestLocation() {
        if (mLocationManager == null)
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationListener == null)
            locationListener = new LocationListener();
        try {
            // The network provider is tried first; if the request throws, GPS is tried. If both
            // throw, a failure is posted.
            mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, looper);
        } catch (Exception e) {
            try {
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, looper);
            } catch (Exception e1) {
                // Reached only when both providers threw, for example without location permission;
                // the same "request location fail" text is used for a bad fix.
                NetMessageEvent unConnect = new NetMessageEvent();
                unConnect.setRequest("request location fail");
                EventBus.getDefault().post(unConnect);
            }

        }
    }

    private class LocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // A fix at exactly 0,0 latitude and longitude is treated like no fix and reported as a
            // failure.
            if (location == null || (location.getLatitude() == 0D && location.getLongitude() == 0D)) {
                NetMessageEvent unConnect = new NetMessageEvent();
                unConnect.setRequest("request location fail");
                EventBus.getDefault().post(unConnect);
            } else {
                LocationMessageEvent locationMessage = new LocationMessageEvent();
                locationMessage.setRequest("request location success");
                locationMessage.setLocation(location);
                EventBus.getDefault().post(locationMessage);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE post a failure; AVAILABLE is
            // ignored.
            if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                NetMessageEvent unConnect = new NetMessageEvent();
                unConnect.setRequest("request location fail");
                EventBus.getDefault().post(unConnect);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Uses the distinct text "request location disable", letting subscribers tell a
            // turned-off provider from a failed fix.
            NetMessageEvent unConnect = new NetMessageEvent();
            unConnect.setRequest("request location disable");
            EventBus.getDefault().post(unConnect);
        }
    }
}
