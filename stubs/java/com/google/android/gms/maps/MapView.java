/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapView: a plain FrameLayout
 * that draws no map. getMapAsync posts onMapReady on the main looper with this view's GoogleMap
 * (see GoogleMap). onSaveInstanceState/onCreate keep the camera across recreation, as the
 * library does; the other lifecycle calls have nothing to do.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String KEY_CAMERA = "com.google.android.gms.maps.MapView.camera";

    final GoogleMap map = new GoogleMap(this);

    public MapView(@NonNull Context context) {
        super(context);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void getMapAsync(@NonNull final OnMapReadyCallback callback) {
        post(callback, map);
    }

    static void post(final OnMapReadyCallback callback, final GoogleMap map) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        restoreCamera(map, savedInstanceState);
    }

    /**
     * This and the other lifecycle methods below do nothing here, while the library's MapView
     * needs them forwarded from its host to run the map.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        saveCamera(map, outState);
    }

    static void saveCamera(GoogleMap map, Bundle outState) {
        CameraPosition c = map.camera;
        outState.putDoubleArray(KEY_CAMERA, new double[]{c.target.latitude, c.target.longitude, c.zoom, c.tilt, c.bearing});
    }

    static void restoreCamera(GoogleMap map, Bundle saved) {
        double[] c = saved != null ? saved.getDoubleArray(KEY_CAMERA) : null;
        if (c != null && c.length == 5) {
            map.camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4]);
        }
    }
}
