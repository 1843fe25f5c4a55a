/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsResponse:
 * the success of SettingsClient.checkLocationSettings, with the providers' states read from
 * Android's LocationManager.
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    private final boolean gpsUsable;
    private final boolean networkUsable;

    LocationSettingsResponse(boolean gpsUsable, boolean networkUsable) {
        this.gpsUsable = gpsUsable;
        this.networkUsable = networkUsable;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isNetworkLocationUsable() {
        return networkUsable;
    }
}
