/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationCallback: receives
 * the locations that Android's LocationManager reports for a request made through
 * FusedLocationProviderClient, and the providers' availability.
 */
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public abstract class LocationCallback {
    public void onLocationResult(@NonNull LocationResult result) {
    }

    public void onLocationAvailability(@NonNull LocationAvailability availability) {
    }
}
