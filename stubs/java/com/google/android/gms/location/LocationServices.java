/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the entry
 * points of the location stand-in, which hands everything on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Api;

/**
 * Unlike Play services' LocationServices, this stub has no GeofencingApi, SettingsApi or
 * getGeofencingClient entry points.
 */
public final class LocationServices {
    public static final Api<Object> API = new Api<>("LocationServices.API");

    @Deprecated
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi.Impl();

    private LocationServices() {
    }

    @NonNull
    public static FusedLocationProviderClient getFusedLocationProviderClient(@NonNull Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    @NonNull
    public static FusedLocationProviderClient getFusedLocationProviderClient(@NonNull Context context) {
        return new FusedLocationProviderClient(context);
    }

    @NonNull
    public static SettingsClient getSettingsClient(@NonNull Activity activity) {
        return new SettingsClient(activity);
    }

    @NonNull
    public static SettingsClient getSettingsClient(@NonNull Context context) {
        return new SettingsClient(context);
    }
}
