/*
 * Stand-in for Google Play services' com.google.android.gms.location.SettingsClient. Answers with
 * the real state of Android's location providers (LocationManager.isProviderEnabled): success when
 * the requests can be served (GPS on for a high-accuracy request, else GPS or network on),
 * otherwise a ResolvableApiException whose resolution opens Android's location source settings.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {
    private final Context context;

    SettingsClient(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public Task<LocationSettingsResponse> checkLocationSettings(@NonNull LocationSettingsRequest request) {
        LocationManager lm = LocationBridge.manager(context);
        boolean gps = LocationBridge.providers(lm).contains(LocationManager.GPS_PROVIDER)
                && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = LocationBridge.providers(lm).contains(LocationManager.NETWORK_PROVIDER)
                && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean ok = true;
        for (LocationRequest r : request.getLocationRequests()) {
            if (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                ok &= gps;
            } else if (r.getPriority() != LocationRequest.PRIORITY_NO_POWER) {
                ok &= gps || network;
            }
        }
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        if (ok) {
            source.setResult(new LocationSettingsResponse(gps, network));
        } else {
            Intent fix = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            source.setException(new ResolvableApiException(
                    new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "location settings off", fix)));
        }
        return source.getTask();
    }
}
