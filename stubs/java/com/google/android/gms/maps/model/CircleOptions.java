/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.CircleOptions: what a
 * circle is made from; every value set stays readable through its getter.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class CircleOptions {
    private LatLng center;
    private double radius;
    private float strokeWidth = 10.0f;
    private int strokeColor = 0xff000000;
    private int fillColor = 0;

    public CircleOptions() {
    }

    @NonNull
    public CircleOptions center(@NonNull LatLng center) {
        this.center = center;
        return this;
    }

    @NonNull
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    @NonNull
    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    @NonNull
    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    @NonNull
    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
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

}
