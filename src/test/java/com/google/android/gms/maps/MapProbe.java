package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/** Test-side reader of what the app put on the map stand-in (its package-visible state). */
public final class MapProbe {

    /**
     * Only static methods are offered, so no instance is created.
     */
    private MapProbe() {
    }

    public static GoogleMap map(MapView view) {
        return view.map;
    }

    public static List<Marker> markers(MapView view) {
        return new ArrayList<>(view.map.markers);
    }

    public static List<Circle> circles(MapView view) {
        return new ArrayList<>(view.map.circles);
    }

    public static List<Polyline> polylines(MapView view) {
        return new ArrayList<>(view.map.polylines);
    }

    public static int mapType(MapView view) {
        return view.map.mapType;
    }

    public static MapStyleOptions style(MapView view) {
        return view.map.mapStyle;
    }

    public static CameraPosition camera(MapView view) {
        return view.map.camera;
    }

    public static GoogleMap.OnInfoWindowClickListener infoWindowClick(MapView view) {
        return view.map.onInfoWindowClickListener;
    }
}
