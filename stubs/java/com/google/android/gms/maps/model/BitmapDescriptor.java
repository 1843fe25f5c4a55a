/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: keeps the
 * source of a marker image (a drawable resource id, a Bitmap, or the default marker hue). Nothing
 * is drawn.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public final class BitmapDescriptor {
    final int resourceId;
    @Nullable
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(int resourceId, @Nullable Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    @Override
    public String toString() {
        if (resourceId != 0) {
            return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
        }
        if (bitmap != null) {
            return "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
        }
        return "BitmapDescriptor{defaultMarker hue=" + hue + "}";
    }
}
