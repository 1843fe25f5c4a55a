/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: keeps the
 * source of a marker image (a drawable resource id). Nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Not in the library: the drawable resource the descriptor was made from. */
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
    }
}
