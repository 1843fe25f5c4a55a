/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsRequest:
 * the location requests whose settings SettingsClient checks.
 */
package com.google.android.gms.location;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {
    private final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = Collections.unmodifiableList(new ArrayList<>(requests));
    }

    @NonNull
    public List<LocationRequest> getLocationRequests() {
        return requests;
    }

    /**
     * Offers only addLocationRequest. The library's builder also has addAllLocationRequests,
     * setAlwaysShow and setNeedBle.
     */
    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder() {
        }

        @NonNull
        public Builder addLocationRequest(@NonNull LocationRequest request) {
            requests.add(request);
            return this;
        }

        @NonNull
        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
