/* Stand-in for the Places SDK's FetchPlaceResponse: the place fetched. */
package com.google.android.libraries.places.api.net;

import androidx.annotation.NonNull;

import com.google.android.libraries.places.api.model.Place;

public final class FetchPlaceResponse {
    private final Place place;

    FetchPlaceResponse(Place place) {
        this.place = place;
    }

    @NonNull
    public Place getPlace() {
        return place;
    }
}
