/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. It draws no map: it
 * keeps what the app puts on it (markers, circles, polylines; package-visible lists for tests), its camera, map type, style and UI settings, and stores the app's listeners. Camera
 * moves made by the app call the camera listeners on the main looper (move started with
 * REASON_DEVELOPER_ANIMATION, then idle), and Marker.showInfoWindow asks the InfoWindowAdapter for
 * the window's view, as the library does.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapShapeOwner;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements MapShapeOwner {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        @Nullable
        View getInfoWindow(@NonNull Marker marker);

        @Nullable
        View getInfoContents(@NonNull Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(@NonNull Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** @deprecated as in the library. */
    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(@NonNull CameraPosition position);
    }

    /** The view the map belongs to (MapView or the fragment's view); gives the projection its size. */
    View host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int nextId;

    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), Projection.MIN_ZOOM, 0f, 0f);
    int mapType = MAP_TYPE_NORMAL;
    MapStyleOptions mapStyle;
    boolean myLocationEnabled;
    final UiSettings uiSettings = new UiSettings();

    InfoWindowAdapter infoWindowAdapter;
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    OnCameraMoveStartedListener onCameraMoveStartedListener;
    OnCameraIdleListener onCameraIdleListener;

    /** The marker whose info window is open, and the view the adapter gave for it. */
    Marker infoWindowMarker;
    View infoWindowView;

    GoogleMap(@Nullable View host) {
        this.host = host;
    }

    // ---- shapes ----

    @NonNull
    public final Marker addMarker(@NonNull MarkerOptions options) {
        Marker m = new Marker("m" + (nextId++), options, this);
        markers.add(m);
        return m;
    }

    @NonNull
    public final Circle addCircle(@NonNull CircleOptions options) {
        Circle c = new Circle("ci" + (nextId++), options, this);
        circles.add(c);
        return c;
    }

    @NonNull
    public final Polyline addPolyline(@NonNull PolylineOptions options) {
        Polyline p = new Polyline("pl" + (nextId++), options, this);
        polylines.add(p);
        return p;
    }

    public final void clear() {
        hideInfoWindow(infoWindowMarker);
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    @Override
    public void removeShape(Object shape) {
        markers.remove(shape);
        circles.remove(shape);
        polylines.remove(shape);
    }

    @Override
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        // With no adapter set, or with both adapter methods returning null, the stored view stays
        // null here; the library then shows its default window with the marker's title and
        // snippet.
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = marker;
        infoWindowView = view;
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker.equals(infoWindowMarker)) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker.equals(infoWindowMarker);
    }

    // ---- camera ----

    @NonNull
    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(@NonNull CameraUpdate update) {
        applyCamera(update);
    }

    /**
     * Here the camera jumps to its final position at once, the same as moveCamera; the library
     * animates over time instead.
     */
    public final void animateCamera(@NonNull CameraUpdate update) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        DisplayMetrics dm = host != null ? host.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        float density = dm.density;
        int w = host != null ? host.getWidth() : 0;
        int h = host != null ? host.getHeight() : 0;
        if (w <= 0 || h <= 0) {
            // 尚未布局时按屏幕大小计算
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        camera = update.move.apply(camera, w, h, density);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveStartedListener != null) {
                    onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    @NonNull
    public final Projection getProjection() {
        float density = host != null ? host.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        int w = host != null ? host.getWidth() : 0;
        int h = host != null ? host.getHeight() : 0;
        return new Projection(camera, w, h, density);
    }

    // ---- appearance ----

    public final void setMapType(int type) {
        mapType = type;
    }

    public final int getMapType() {
        return mapType;
    }

    /** True when the style is valid JSON (an array of style rules), as the library reports. */
    public final boolean setMapStyle(@Nullable MapStyleOptions style) {
        // This only checks that the text parses as a JSON array; the library also returns false
        // for unrecognized feature types, element types or styler keys.
        mapStyle = style;
        if (style == null) {
            return true;
        }
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // Only the flag is kept here; the library throws SecurityException when no location
        // permission has been granted.
        myLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    @NonNull
    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- listeners ----

    public final void setInfoWindowAdapter(@Nullable InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnInfoWindowClickListener(@Nullable OnInfoWindowClickListener listener) {
        // This is only stored: nothing here ever calls it, while the library calls it when the
        // user taps an info window.
        onInfoWindowClickListener = listener;
    }

    public final void setOnMyLocationButtonClickListener(@Nullable OnMyLocationButtonClickListener listener) {
        // This is only stored: nothing here ever calls it, while the library calls it when the
        // user taps the my-location button.
        onMyLocationButtonClickListener = listener;
    }

    public final void setOnCameraMoveStartedListener(@Nullable OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public final void setOnCameraIdleListener(@Nullable OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }
}
