/*
 * Stand-in for Google's Places SDK entry point, com.google.android.libraries.places.api.Places.
 * There is no Places service here: the client answers from Android's own Geocoder (see
 * PlacesClient), so it needs no key. initialize() keeps the application context and key.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static Context appContext;
    private static String apiKey;

    private Places() {
    }

    public static synchronized boolean isInitialized() {
        return appContext != null;
    }

    public static synchronized void initialize(@NonNull Context context, @NonNull String key) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        apiKey = key;
    }

    /** The library requires initialize() first; the Geocoder-backed client needs only a context. */
    @NonNull
    public static synchronized PlacesClient createClient(@NonNull Context context) {
        return PlacesClient.forGeocoder(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
