/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer. The stand-in
 * maps need no renderer module, so there is nothing to load: it answers success (0).
 */
package com.google.android.gms.maps;

import android.content.Context;

import androidx.annotation.NonNull;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(@NonNull Context context) {
        return 0; // ConnectionResult.SUCCESS
    }
}
