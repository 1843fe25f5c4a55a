/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline: a line kept by
 * the stand-in GoogleMap, starting from its PolylineOptions; remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies its PolylineOptions once and has no setters, unlike the Play services Polyline, whose
 * setPoints, setColor and setWidth change the drawn line.
 */
public final class Polyline {
    private final String id;
    private final MapShapeOwner owner;
    private List<LatLng> points;
    private float width;
    private int color;
    private int jointType;
    private Cap startCap;
    private Cap endCap;

    public Polyline(@NonNull String id, @NonNull PolylineOptions options, @NonNull MapShapeOwner owner) {
        this.id = id;
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.jointType = options.getJointType();
        this.startCap = options.getStartCap();
        this.endCap = options.getEndCap();
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public int getJointType() {
        return jointType;
    }

    public Cap getStartCap() {
        return startCap;
    }

    public Cap getEndCap() {
        return endCap;
    }

    public void remove() {
        owner.removeShape(this);
    }

    @Override
    public String toString() {
        return "Polyline{" + id + " " + points.size() + " points}";
    }
}
