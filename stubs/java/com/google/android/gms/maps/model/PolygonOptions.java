/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.PolygonOptions: the outline
 * points of a polygon (the app only carries it as a type in FenceEvent).
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolygonOptions() {
    }

    @NonNull
    public PolygonOptions add(@NonNull LatLng point) {
        points.add(point);
        return this;
    }

    @NonNull
    public List<LatLng> getPoints() {
        return points;
    }
}
