/*
 * Gives the phone's own position through one FusedLocationProviderClient shared by every caller.
 * getInstance builds it lazily on MyApplication.getContext(), the addLocationUpdates variants
 * register a LocationCallback on the main looper, and removeLocationUpdates must get that same
 * callback object to stop it. The Activity variant first asks the settings client whether the
 * request can be met and registers only on success; on a resolvable failure it opens the system
 * dialog instead, and the caller must call again after the result arrives. Both variants return
 * quietly without a location permission.
 */
package com.dalnero.nbiot.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.utility.LogUtils;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * The trackers' twin of cube.utility.LocationHelper: one process-wide client on the application
 * context, one-time or continuous updates of the phone's own position.
 */
public class LocationNBHelper {
    private static final String TAG = "LocationNBHelper";
    /**
     * Process-wide instance; the synchronized getInstance keeps two threads from building two
     * clients.
     */
    private static LocationNBHelper locationHelper;
    private final FusedLocationProviderClient mFusedLocationClient;

    private LocationNBHelper(Context context) {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public static synchronized LocationNBHelper getInstance() {
        if (locationHelper == null) {
            locationHelper = new LocationNBHelper(MyApplication.getContext());
        }
        return locationHelper;
    }

    private static boolean hasLocationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Continuous updates (about every 60 s) on the main looper; nothing happens without a location
     * permission.
     */
    public void addLocationUpdates(Context context, LocationCallback locationCallback) {
        // Without fine or coarse permission the callback is never registered and never called, so
        // callers get no error, only silence.
        if (!hasLocationPermission(context)) {
            LogUtils.i(TAG, "addLocationUpdates: no location permission");
            return;
        }
        LocationRequest mLocationRequest = new LocationRequest();
        // 60 s is the wanted rate, but updates may come as often as every 40 s when positions are
        // available sooner.
        mLocationRequest.setInterval(60000);
        mLocationRequest.setFastestInterval(40000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper());
    }

    /**
     * Checks the location settings first; when they fail the system dialog's result comes back to
     * the activity with requestCode and the caller asks again.
     */
    public void addLocationUpdates(final Activity activity, final LocationCallback locationCallback,
                                   final int requestCode, boolean isOneTimeUpdate) {
        final LocationRequest mLocationRequest = new LocationRequest();
        if (isOneTimeUpdate) {
            // One quick fix: high accuracy, a 300 ms interval, and setNumUpdates(1), so the
            // callback hears at most one location.
            mLocationRequest.setInterval(300);
            mLocationRequest.setFastestInterval(200);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setNumUpdates(1);
        } else {
            mLocationRequest.setInterval(60000);
            mLocationRequest.setFastestInterval(40000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());
        // These listeners are tied to the activity, and the Tasks API drops them when it stops, so
        // an answer arriving after that registers nothing.
        task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                // Permission is checked only here, at the time the settings answer arrives;
                // without it a settings success leads to no request.
                if (!hasLocationPermission(activity)) {
                    LogUtils.i(TAG, "addLocationUpdates: no location permission");
                    return;
                }
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper());
            }
        });
        task.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only a resolvable failure (e.g. location switched off) shows the dialog; any
                // other failure ends with no update and no callback.
                if (e instanceof ResolvableApiException) {
                    try {
                        ((ResolvableApiException) e).startResolutionForResult(activity, requestCode);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // If the dialog cannot be started, the failure is only logged.
                        LogUtils.e(TAG, "startResolutionForResult: " + sendEx.getMessage());
                    }
                }
            }
        });
    }

    public void removeLocationUpdates(LocationCallback locationCallback) {
        // A null callback is ignored, so screens can call this in teardown even when they never
        // registered.
        if (locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }
}
