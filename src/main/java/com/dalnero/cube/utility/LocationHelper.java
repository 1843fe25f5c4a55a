/*
 * Process-wide singleton around one FusedLocationProviderClient that starts and stops location
 * updates for an activity. addLocationUpdates first checks the device location settings, then
 * permissions, and only then requests updates, so the callback receives nothing if either step
 * fails. removeLocationUpdates detaches a callback from the same client. The client is static and
 * built from the context passed to the first getInstance call, so that call must come before any
 * other use, and later contexts are ignored.
 */
package com.dalnero.cube.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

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

public class LocationHelper {
  private static LocationHelper locationHelper;
  private static FusedLocationProviderClient mFusedLocationClient;
  private String[] locationPermissions = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };


  private LocationHelper() {
  }

  /**
   * The outer test skips the lock once the instance exists; the inner test stops two threads from
   * both constructing it.
   */
  public static LocationHelper getInstance(Context context) {
    if (locationHelper == null) {
      synchronized (LocationHelper.class) {
        if (locationHelper == null) {
          locationHelper = new LocationHelper();
          mFusedLocationClient = new FusedLocationProviderClient(context);
        }
      }
    }
    return locationHelper;
  }


  public void addLocationUpdates(final Activity activity, final LocationCallback locationCallback,
                                  final int requestCode, boolean isOneTimeUpdate) {
    final LocationRequest mLocationRequest = new LocationRequest();
    // One-shot mode asks for high accuracy every 300 ms, but setNumUpdates(1) ends the request
    // after the first fix.
    if (isOneTimeUpdate) {
        mLocationRequest.setInterval(300);
        mLocationRequest.setFastestInterval(200);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setNumUpdates(1);
    } else {
        // Continuous mode uses a 60 s interval at balanced power. A maxWaitTime of 90 s lets the
        // provider batch fixes and deliver them together, up to 90 s late.
        mLocationRequest.setInterval(60000);
        mLocationRequest.setFastestInterval(40000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setMaxWaitTime(90000);
    }
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
    final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());
    // Listeners bound to the activity are removed when it stops, so a result that arrives
    // afterwards is dropped.
    task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
      @Override
      public void onSuccess(LocationSettingsResponse response) {
        if (!PermissionsManager.hasSelfPermissions(activity, locationPermissions)) {
          PermissionsManager.requestPermissions(activity, locationPermissions, new ActivityPermissionsListener() {
            @Override
            public void onGranted(Activity object) {
              // Checks again after the grant. Updates start if either fine or coarse location is
              // held, and the method returns silently only when both are missing.
              if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
              }
              // A null looper makes the client deliver callbacks on the calling thread, which is
              // the main thread here.
              mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
            }

            @Override
            public void onDenied(Activity object) {
              // A denial finishes the requesting activity.
              object.finish();
            }
          });
        } else {
          mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
        }
      }
    });
    task.addOnFailureListener(activity, new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {
        // A resolvable failure shows the system dialog for changing settings, and its outcome is
        // reported to the activity under requestCode; this path requests no updates itself. Other
        // failures, and a failure to launch the dialog, are ignored.
        if (e instanceof ResolvableApiException) {
          try {
            ResolvableApiException resolvableApiException = (ResolvableApiException) e;
            resolvableApiException.startResolutionForResult(activity, requestCode);
          } catch (IntentSender.SendIntentException sendEx) {
          }
        }
      }
    });
  }




  public void removeLocationUpdates(LocationCallback locationCallback){
    // A null callback is ignored; the static client must already exist from getInstance.
    if (locationCallback != null){
      mFusedLocationClient.removeLocationUpdates(locationCallback);
    }
  }
}
