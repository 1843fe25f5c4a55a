/*
 * Obtains a fused location fix through a GoogleApiClient and posts it on the default EventBus,
 * tagged with the index given to the constructor. Construction builds and connects the client at
 * once. onConnected checks for fine or coarse location permission and either requests updates with
 * the shared request settings or disconnects. The first location delivered is wrapped in a
 * LocationMessageEvent, after which the client is disconnected.
 */
package com.dalnero.cube.service;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.utility.LocationMessageEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.greenrobot.eventbus.EventBus;

public class GooleLoactionService implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private String TAG = "GooleLoactionService";
    private Context mContext;
    private GoogleApiClient mLocationClient;
    protected static final int FAST_LOCAL_DELAY = 10000;
    protected static final int WAIT_LOCAL_DELAY = 5000;
    protected static final int LOCAL_DELAY = 10000;
    /**
     * Copied into every posted event so subscribers can match a result to the constructor
     * argument.
     */
    private int index = 0;
    /**
     * Updates every 10 seconds, with a fastest interval also of 10 seconds and batching of at most
     * 5 seconds, at balanced power accuracy.
     */
    private final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(LOCAL_DELAY)         // 间隔时间
            .setFastestInterval(FAST_LOCAL_DELAY)    // 最快接收到时间的间隔
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxWaitTime(WAIT_LOCAL_DELAY);

    public GooleLoactionService(Context mContext, int index) {
        this.mContext = mContext;
        this.index = index;
        setUpLocationClientEnable();
    }

    private void setUpLocationClientEnable() {

        // Built once with the application context, not mContext; the callbacks registered here
        // drive onConnected and onConnectionFailed.
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(MyApplication.getContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        if (mLocationClient != null) {
            mLocationClient.connect();
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "locationLongitude==" + location.getLongitude() + "Latitude" + location.getLatitude() + "accuracy" + location.getAccuracy());
        float accuray = location.getAccuracy();
        LocationMessageEvent locationMessage = new LocationMessageEvent();

        locationMessage.setRequest("request location success");
        locationMessage.setLocation(location);
        locationMessage.setIndex(index);
        EventBus.getDefault().post(locationMessage);
        // Disconnecting after the first fix stops further requests from this instance, since
        // nothing here reconnects it.
        setUpLocationClientDisable();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Fine permission is checked first; coarse permission alone also allows the request.
        boolean locationPermissionGranted = false;
        if (PermissionUtils.checkPermission(MyApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationPermissionGranted = true;
        } else if (PermissionUtils.checkPermission(MyApplication.getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationPermissionGranted = true;
        }
        // Without either permission the client is disconnected and no event is posted, so
        // subscribers receive nothing.
        if (locationPermissionGranted)
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, REQUEST, this);
        else
            setUpLocationClientDisable();

    }

    private void setUpLocationClientDisable() {
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }


    }
}
