/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory:
 * descriptors that keep their source (the resource id).
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    @NonNull
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
