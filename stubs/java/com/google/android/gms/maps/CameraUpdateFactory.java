/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory. Bounds are
 * fitted with Web Mercator arithmetic (256 dp world at zoom 0) into the map's size less padding.
 */
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    @NonNull
    public static CameraUpdate newLatLngZoom(@NonNull final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int w, int h, float density) {
                return new CameraPosition(latLng, Projection.clampZoom(zoom), current.tilt, current.bearing);
            }
        }, "newLatLngZoom " + latLng + " " + zoom);
    }

    @NonNull
    public static CameraUpdate newLatLngBounds(@NonNull final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int w, int h, float density) {
                double west = bounds.southwest.longitude;
                double east = bounds.northeast.longitude;
                if (east < west) {
                    east += 360.0;
                }
                double lngFraction = (east - west) / 360.0;
                double yNorth = Projection.mercatorY(bounds.northeast.latitude);
                double ySouth = Projection.mercatorY(bounds.southwest.latitude);
                double latFraction = ySouth - yNorth;
                double tile = 256.0 * density;
                // If the map has no size yet, or the padding fills it, the available size is
                // clamped to 1 px and a very low zoom results. The library throws
                // IllegalStateException before layout.
                double availW = Math.max(1, w - 2 * padding);
                double availH = Math.max(1, h - 2 * padding);
                double zoomW = lngFraction > 0 ? log2(availW / (tile * lngFraction)) : Projection.MAX_ZOOM;
                double zoomH = latFraction > 0 ? log2(availH / (tile * latFraction)) : Projection.MAX_ZOOM;
                float zoom = Projection.clampZoom((float) Math.min(zoomW, zoomH));
                LatLng center = new LatLng(Projection.latitudeOf((yNorth + ySouth) / 2.0), (west + east) / 2.0);
                return new CameraPosition(center, zoom, 0f, 0f);
            }
        }, "newLatLngBounds " + bounds + " padding " + padding);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }
}
