/*
 * Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment: an androidx
 * Fragment whose view is a stand-in MapView (draws no map). getMapAsync posts onMapReady on the
 * main looper with the fragment's GoogleMap; the camera is kept across recreation.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    // 地图先于视图创建；视图创建后才有尺寸
    final GoogleMap map = new GoogleMap(null);

    public SupportMapFragment() {
    }

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        MapView.post(callback, map);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapView.restoreCamera(map, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext());
        map.host = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.host = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        MapView.saveCamera(map, outState);
    }

}
