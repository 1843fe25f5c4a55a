/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.PolygonOptions: the outline
 * points and style of a polygon; every value set stays readable through its getter.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float strokeWidth = 10.0f;
    private int strokeColor = 0xff000000;
    private int fillColor = 0;
    private boolean visible = true;

    public PolygonOptions() {
    }

    @NonNull
    public PolygonOptions add(@NonNull LatLng point) {
        points.add(point);
        return this;
    }

    @NonNull
    public PolygonOptions add(@NonNull LatLng... pts) {
        for (LatLng p : pts) {
            points.add(p);
        }
        return this;
    }

    @NonNull
    public PolygonOptions addAll(@NonNull Iterable<LatLng> pts) {
        for (LatLng p : pts) {
            points.add(p);
        }
        return this;
    }

    @NonNull
    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    @NonNull
    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    @NonNull
    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    @NonNull
    public PolygonOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @NonNull
    public List<LatLng> getPoints() {
        return points;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isVisible() {
        return visible;
    }
}
