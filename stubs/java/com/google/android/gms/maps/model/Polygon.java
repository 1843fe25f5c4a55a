/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Polygon: a polygon kept by
 * the stand-in GoogleMap, starting from its PolygonOptions; remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final String id;
    private final MapShapeOwner owner;
    private List<LatLng> points;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private boolean visible;

    public Polygon(@NonNull String id, @NonNull PolygonOptions options, @NonNull MapShapeOwner owner) {
        this.id = id;
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.visible = options.isVisible();
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(@NonNull List<LatLng> points) {
        this.points = new ArrayList<>(points);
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

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.removeShape(this);
    }

    @Override
    public String toString() {
        return "Polygon{" + id + " " + points.size() + " points}";
    }
}
