/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a camera move,
 * applied by GoogleMap.moveCamera/animateCamera to the current camera and the map's size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    final Move move;
    private final String description;

    CameraUpdate(Move move, String description) {
        this.move = move;
        this.description = description;
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + description + "}";
    }
}
