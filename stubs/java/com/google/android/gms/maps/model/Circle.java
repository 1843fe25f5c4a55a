/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Circle: a circle kept by
 * the stand-in GoogleMap, starting from its CircleOptions; remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class Circle {
    private final String id;
    private final MapShapeOwner owner;
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;

    public Circle(@NonNull String id, @NonNull CircleOptions options, @NonNull MapShapeOwner owner) {
        if (options.getCenter() == null) {
            throw new IllegalArgumentException("no center in circle options");
        }
        this.id = id;
        this.owner = owner;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public LatLng getCenter() {
        return center;
    }

    public void setCenter(@NonNull LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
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

    public void remove() {
        owner.removeShape(this);
    }

    @Override
    public String toString() {
        return "Circle{" + id + " center=" + center + " radius=" + radius + "}";
    }
}
