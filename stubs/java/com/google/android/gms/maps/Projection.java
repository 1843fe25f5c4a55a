/*
 * Stand-in for Google Play services' com.google.android.gms.maps.Projection: converts between
 * LatLng and screen pixels of the map view with Web Mercator arithmetic from the camera's target
 * and zoom (256 dp world at zoom 0, no tilt or bearing).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Mercator y in [0,1], 0 at the north edge. */
    static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        double n = Math.PI * (1 - 2 * mercatorY);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private double worldSize() {
        return 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    @NonNull
    public Point toScreenLocation(@NonNull LatLng location) {
        // Tilt and bearing play no part here or in fromScreenLocation, unlike the library's
        // projection, which accounts for both.
        double world = worldSize();
        double dx = (location.longitude - camera.target.longitude) / 360.0;
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = mercatorY(location.latitude) - mercatorY(camera.target.latitude);
        return new Point((int) Math.round(width / 2.0 + dx * world), (int) Math.round(height / 2.0 + dy * world));
    }

    @NonNull
    public LatLng fromScreenLocation(@NonNull Point point) {
        double world = worldSize();
        double lng = camera.target.longitude + (point.x - width / 2.0) / world * 360.0;
        double y = mercatorY(camera.target.latitude) + (point.y - height / 2.0) / world;
        return new LatLng(latitudeOf(y), lng);
    }
}
