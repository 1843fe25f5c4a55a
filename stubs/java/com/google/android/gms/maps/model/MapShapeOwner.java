/*
 * Part of the stand-in for Google Play services' maps (not a library type): the map that holds
 * markers, circles, polylines and polygons. Their remove() and the marker's info window calls go
 * to it. Implemented by GoogleMap.
 */
package com.google.android.gms.maps.model;

public interface MapShapeOwner {
    void removeShape(Object shape);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
