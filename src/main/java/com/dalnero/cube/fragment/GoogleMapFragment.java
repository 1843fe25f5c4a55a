/*
 * Shows a Google map with markers for the host activity's devices and follows the phone's position
 * through fused location updates. The map view gets every lifecycle call from this fragment, and
 * mMap stays null until onMapReady, so each map action checks for it first. The location client
 * connects in onResume and disconnects in onPause, and each fix goes to onLocationChanged, which
 * either rebuilds the markers or moves the camera to the phone. Zoom level, map type and dark-mode
 * flag live in shared preferences, so they carry over between visits. A button cycles the camera
 * between the phone, the main device and both, and tapping a marker's info window opens navigation
 * in the Maps app.
 */
package com.dalnero.cube.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalnero.cube.R;
import com.dalnero.cube.adapter.MapPopupAdapter;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.ui.CustomMap;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.SystemUtils;
import com.dalnero.cube.utility.ToastUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.utils.BDToGPS;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * Registers itself as the map-ready callback, the location listener and both connection callbacks
 * of the location client, so all map and location events arrive through the methods below.
 */
public class GoogleMapFragment extends Fragment implements LocationListener, OnMapReadyCallback,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Intervals are in milliseconds: 60000 between regular updates, 10000 as the fastest accepted
     * rate and 5000 as the longest batching delay.
     */
    protected static final int LOCAL_DELAY = 1 * 60 * 1000;
    /** fastest location update interval */
    protected static final int FAST_LOCAL_DELAY = 10 * 1000;
    /** max wait time of location updates */
    protected static final int WAIT_LOCAL_DELAY = 5 * 1000;


    /**
     * UI
     */
    private CustomMap mapView;
    /**
     * Null until onMapReady runs, and stays null when Play services are unavailable, because
     * getMapAsync is then never called.
     */
    private GoogleMap mMap;
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    private static final String TAG = "GoogleMapFragment";
    /**
     * Host activity cast in onCreate; it supplies the device list, marker options and
     * current-device checks that the marker code depends on.
     */
    private NewDeviceListActivity mActivity;

    /**
     * View
     */
    ImageView main_fl_nb_map_type;
    ImageView main_fl_nb_locate_2;
    private ImageView locationPersonImg;

    /**
     * Latest fix from the fused provider, null until the first update arrives, so the locate and
     * navigation actions do nothing before then.
     */
    private Location location;
    private GoogleApiClient mLocationClient;

    /**
     * Built once per fragment and passed to every requestLocationUpdates call in onConnected.
     */
    private final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(LOCAL_DELAY)
            .setFastestInterval(FAST_LOCAL_DELAY)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxWaitTime(WAIT_LOCAL_DELAY);

    private List<BleConnStateData> list;
    private DeviceModelDao deviceModelDao = new DeviceModelDao(getActivity());
    /**
     * Becomes true the first time the camera starts moving; until then, camera moves use the zoom
     * saved in preferences instead of the map's current zoom.
     */
    private boolean hadCamerLevel = false;
    /**
     * Mode of the locate button: -1 before the first tap, then 0 for the phone, 1 for the main
     * device and 2 for both, wrapping back to 0.
     */
    private int locationPerson = -1;
    /**
     * Device whose last location the locate button targets; modes 1 and 2 do nothing while it or
     * its lastLocation is null.
     */
    private DeviceModel mainDevice;


    /**
     * Inflates the layout, wires both buttons and creates the map view, handing it any nested
     * bundle saved by onSaveInstanceState.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        main_fl_nb_map_type = view.findViewById(R.id.main_fl_nb_map_type);
        locationPersonImg = view.findViewById(R.id.main_map_nb_locate_2);
        // Looks up the same view id as locationPersonImg, so both fields point to one view: the
        // button that cycles camera targets.
        main_fl_nb_locate_2 = view.findViewById(R.id.main_map_nb_locate_2);

        main_fl_nb_map_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMap == null) {
                    return;
                }
                // An unset preference also counts as not "normal", so the first tap always
                // switches to normal; after that, taps alternate between normal and satellite.
                if (!"normal".equals(SharedPreferencesHelper.getInstance().getString("map fragment select"))){
                    //用户下次进入是普通模式
                    SharedPreferencesHelper.getInstance().put("map fragment select", "normal");
                    // mMap is non-null here, because a tap before onMapReady returns at the top of
                    // this click.
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }else {
                    //用户下次进入是卫星模式
                    SharedPreferencesHelper.getInstance().put("map fragment select", "mix");
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            }
        });

        // Each tap moves locationPerson one step, moves the camera for the new mode if its data is
        // present, and then updates the button icon.
        main_fl_nb_locate_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting from -1, the first tap gives 0, and later taps give 1, 2, 0 and so on.
                locationPerson++;
                if (locationPerson>=3){
                    locationPerson = 0;
                }

                if (locationPerson == 0){//表示目前在用户位置
                    if (location!=null){
                        displayMapCameraCenter(location.getLatitude(),location.getLongitude(),16);
                    }
                }else if (locationPerson == 1){//表示目前在设备位置
                    if (mainDevice!=null&&mainDevice.lastLocation!=null){
                        DeviceModel.LocationBean lastLocation = mainDevice.lastLocation;
                        // The device's stored coordinates go through BDToGPS.wgs2GCJ, which
                        // returns an array with latitude at index 0 and longitude at index 1; the
                        // conversion runs once for each value.
                        double lat_bd = BDToGPS.wgs2GCJ(lastLocation.latitude,lastLocation.longitude)[0];
                        double lng_bd = BDToGPS.wgs2GCJ(lastLocation.latitude,lastLocation.longitude)[1];
                        displayMapCameraCenter(lat_bd,lng_bd,16);
                    }
                }else {
                    //两个都显示
                    if (location!=null&&mainDevice!=null&&mainDevice.lastLocation!=null){
                        DeviceModel.LocationBean lastLocation = mainDevice.lastLocation;
                        double lat_bd = BDToGPS.wgs2GCJ(lastLocation.latitude,lastLocation.longitude)[0];
                        double lng_bd = BDToGPS.wgs2GCJ(lastLocation.latitude,lastLocation.longitude)[1];

                        // v1 and v2 are the latitude and longitude distances between the phone and
                        // the device; each extreme point below is pushed out by one more distance.
                        double v1 = Math.abs(location.getLatitude() - lat_bd);
                        double v2 = Math.abs(location.getLongitude() - lng_bd);

                        double longitude;
                        double latitude;
                        double latitude2;
                        double longitude2;
                        double latitude3;
                        double longitude3;
                        double latitude4;
                        double longitude4;
                        // For example, phone at (10, 20) and device at (12, 23) give v1 = 2 and v2
                        // = 3, taking the first branch; the points come out as latitudes 14 and 8
                        // and longitudes 26 and 17, so the box spans three times the gap on each
                        // axis. When a coordinate is equal on both points, the else branches
                        // handle it.
                        if (lat_bd>location.getLatitude()){
                            if (lng_bd>location.getLongitude()){//device 在右上角
                                longitude = lng_bd + v2;
                                latitude = lat_bd + v1;

                                longitude2 = location.getLongitude() - v2;
                                latitude2 = latitude;

                                longitude3 = longitude;
                                latitude3 = location.getLatitude() - v1;

                                longitude4 = location.getLongitude() - v2;
                                latitude4 = location.getLatitude() - v1;
                            }else {//device 在左上角
                                longitude = location.getLongitude() + v2;
                                latitude = lat_bd + v1;

                                longitude2 = lng_bd - v2;
                                latitude2 = latitude;

                                longitude3 = longitude;
                                latitude3 = location.getLatitude() - v1;

                                longitude4 = longitude2;
                                latitude4 = location.getLatitude() - v1;
                            }
                        }else {
                            if (lng_bd>location.getLongitude()){//device 在右下角
                                longitude = lng_bd + v2;
                                latitude = location.getLatitude() + v1;

                                longitude2 = location.getLongitude() - v2;
                                latitude2 = location.getLatitude() + v1;

                                longitude3 = longitude;
                                latitude3 = lat_bd - v1;

                                longitude4 = longitude2;
                                latitude4 = lat_bd - v1;
                            }else {//device 在左下角
                                longitude = location.getLongitude() + v2;
                                latitude = location.getLatitude() + v1;

                                longitude2 = lng_bd - v2;
                                latitude2 = latitude;

                                longitude3 = longitude;
                                latitude3 = lat_bd - v1;

                                longitude4 = lng_bd - v2 ;
                                latitude4 = lat_bd - v1;
                            }
                        }

                        LatLng ne = new LatLng(latitude,longitude);
                        LatLng nw = new LatLng(latitude2,longitude2);
                        LatLng sw = new LatLng(latitude3,longitude3);
                        LatLng se = new LatLng(latitude4,longitude4);


                        // The builder keeps only the smallest and largest latitude and longitude,
                        // so the order of the four points and their variable names do not affect
                        // the bounds.
                        LatLngBounds.Builder include = LatLngBounds.builder().include(ne).include(nw).include(sw).include(se);
                        LatLngBounds build = include.build();
                        // 50 is padding in pixels between the bounds and the edge of the map view.
                        displayMapCameraCenter(build,50);
                    }
                }

                // Runs even when a mode's data was missing and the camera did not move, so the
                // icon always matches the new mode.
                setLocationPersonImg();
            }
        });


        // Restores only the nested bundle that onSaveInstanceState stored under
        // MAPVIEW_BUNDLE_KEY, because that is the state the map view itself wrote.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }

        mapView = view.findViewById(R.id.mapview);
        mapView.onCreate(mapViewBundle);

        // Without Play services the map is never requested, so onMapReady does not run and mMap
        // stays null for the life of the view.
        if (SystemUtils.isGooglePlayServiceAvailable(getActivity())) {
            mapView.getMapAsync(this);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails with ClassCastException if the fragment is hosted by any other activity
        // type.
        mActivity = (NewDeviceListActivity) getActivity();
    }

    /**
     * The map view needs each lifecycle event passed on from its host; this method and the others
     * below forward start, resume, pause, stop and destroy.
     */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Builds the location client on the first resume and reconnects it on each later resume,
        // pairing with the disconnect in onPause.
        setUpLocationClientEnable();

        Configuration config=getContext().getResources().getConfiguration();
        // Masks out the night bits of uiMode; an undefined night mode matches neither case and
        // leaves the saved flag as it was.
        int mode=config.uiMode&Configuration.UI_MODE_NIGHT_MASK;
        switch (mode){
            case Configuration.UI_MODE_NIGHT_YES:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(true);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(false);
                break;
        }


        // Applies the style for the flag just saved, so a theme change made while the fragment was
        // paused shows up on return; a missing style resource is ignored and the current style
        // stays.
        if (mMap!=null){
            //true 表示暗黑模式
            boolean darkMode = SharedPreferencesHelper.getInstance().getDarkModeFlag();
            try {
                // Customise the styling of the base map using a JSON object defined
                // in a raw resource file.
                if (darkMode){
                    // 暗黑模式
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style_dark));
                }else {
                    // 正常模式
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style_normal));
                }
            } catch (Resources.NotFoundException e) {
            }
        }

    }

    /**
     * Saves the zoom before disconnecting location, so onLocationChanged and refreshDeviceMarker
     * can restore it through getMapLevel on the next visit.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        //记录地图的层级 方便之后打开进行对应的回显
        if (null != mMap) {
            float mapLevel = mMap.getCameraPosition().zoom;
            SharedPreferences sp = getContext().getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // apply writes in the background; getMapLevel reads this same file and key, with 16 as
            // the default when nothing was saved.
            edit.putFloat("szeureka_map level", mapLevel);
            edit.apply();
        }
        setUpLocationClientDisable();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Shows a short toast only when given the map-type button; any other view does nothing.
     */
    public void doClick(View view) {
        if (view.getId() == R.id.main_fl_nb_map_type) {
            ToastUtils.showShort(getActivity(), "doClick");
        }
    }

    /**
     * Reuses a bundle already stored under the key or adds a new one, then lets the map view write
     * its state into it for onCreateView to read later.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }

        mapView.onSaveInstanceState(mapViewBundle);
    }

    /**
     * Updates are requested only if fine or coarse location is granted; without either, location
     * stays null and the location-based features do nothing.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtils.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, REQUEST, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Stores the fix first, so startNavigation and the locate button see it even when the map is
     * not ready yet.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;

        // The activity's setCurrentLocation result picks the branch: true rebuilds every marker,
        // false only moves the camera to the phone.
        if (mActivity.setCurrentLocation(location)) {
            if (null == mMap) {
                return;
            }

            refreshDeviceMarker();
        } else {
            if (null == mMap) {
                return;
            }

            // Uses the map's current zoom once the user has moved the camera; before that, it uses
            // the zoom saved in onPause, defaulting to 16.
            LatLng latLng = new LatLng(this.location.getLatitude(), this.location.getLongitude());
            float level = mMap.getCameraPosition().zoom;
            if (!hadCamerLevel) {
                level = getMapLevel();
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, level));
        }
    }

    /**
     * Clears the map and redraws one marker per device in the activity's list, tagging each marker
     * with its data, then centres on the current device; an empty or null list leaves the map as
     * it is.
     */
    private void refreshDeviceMarker(){
        if (null == mMap) {
            return;
        }
        list = mActivity.getDevicesList();
        //多个设备在同一经纬度上，获得的经纬度是一样地，方便的话最好加上偏移量偏移一下
        if (null != list && list.size() > 0) {
            // Clearing first removes the markers from the previous call, so repeated location
            // updates do not pile up copies.
            mMap.clear();
            LatLng nbLatLng = null;
            int nbCount = 0;
            LatLng latLng = null;
            for (BleConnStateData bcsd : list) {
                nbCount++;
                // The checks run in this order, so a null IMEI fails the empty-string test without
                // an exception and is caught by the null test before equals is called on it.
                // Devices with no IMEI, or whose IMEI equals their address, take the Bluetooth
                // path.
                if ("".equals(bcsd.getImei()) || null == bcsd.getImei() || bcsd.getImei().equals(bcsd.getAddress())) {
                    //先判断是否连接了 如果已经连接就用当前设备所在经纬度来置顶位置标
                    LogUtils.i(TAG, TAG + " BLE Tracker Markoption: " + nbCount);

                    // Only state value 4 draws a marker at the phone's own position; any other
                    // state uses the activity's stored options for that address.
                    if (bcsd.getConnState() == 4) {//表示设备已经连接蓝牙
                        if (null != location) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.visible(true);
                            markerOptions.title(bcsd.getName());
                            latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            markerOptions.position(latLng);

                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_device));
                            //设置锚点
                            markerOptions.anchor(0.5f, 0.5f);
                            // Marker tags hold the device data for each marker, and showInfoWindow
                            // opens its popup through the MapPopupAdapter set in onMapReady.
                            Marker marker = mMap.addMarker(markerOptions);
                            marker.setTag(bcsd);
                            marker.showInfoWindow();
                        }
                    } else {
                        MarkerOptions markerOptions = mActivity.deviceMarkOption(bcsd.getAddress());
                        if (null != markerOptions) {
                            latLng = new LatLng(markerOptions.getPosition().latitude, markerOptions.getPosition().longitude);
                            Marker marker = mMap.addMarker(markerOptions);
                            marker.setTag(bcsd);
                            marker.showInfoWindow();
                        }
                    }
                } else {
                    LogUtils.i(TAG, TAG + " NB Markoption: " + nbCount);
                    // Looks up the stored model by MAC address; both branches below read its name,
                    // and the second reads its last location.
                    DeviceModel model = deviceModelDao.queryByMac(bcsd.getAddress());

                    // For the selected device, the marker is drawn at the phone's position, with a
                    // snippet naming the connected phone.
                    if (mActivity.isCurrentNBDevice(bcsd.getAddress())) {//当前指定的设备
                        LogUtils.i(TAG, TAG + " NB Markoption a");
                        if (null != location) {
                            LogUtils.i(TAG, TAG + " NB Markoption b");
                            MarkerOptions markerOptions = new MarkerOptions();

                            markerOptions.visible(true);
                            markerOptions.title(model.name);
                            latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            markerOptions.position(latLng);

                                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_device));

                            //设置锚点
                            markerOptions.anchor(0.5f, 0.2f);
                            // The anchor of (0.5, 0.2) places the map point at the icon's
                            // horizontal centre, one fifth down from the top.
                            markerOptions.snippet(getResources().getString(R.string.connected_with).toLowerCase() + "\n" + model.phoneName);
                            Marker marker = mMap.addMarker(markerOptions);
                            marker.setTag(bcsd);
                            marker.showInfoWindow();
                        }
                    } else {
                        //该设备没有指定 查询出对应的device数据 对设备作出对应的位置标点
                        DeviceModel.LocationBean lastLocation = model.getLastLocation();
                        LogUtils.i(TAG, TAG + " NB Markoption c");
                        // Devices with no stored last location get no marker, and latLng keeps
                        // whatever an earlier device set.
                        if (null != lastLocation) {
                            LogUtils.i(TAG, TAG + " NB Markoption c 0 " + lastLocation.toString());
                            MarkerOptions markerOptions = new MarkerOptions();

                            markerOptions.visible(true);
                            markerOptions.title(model.name);
                            // Fills the chosen format with the local time text, which stays empty
                            // when the update time is empty; a positive safe-place value picks the
                            // safe-place wording instead.
                            String string = "";
                            if (!TextUtils.isEmpty(lastLocation.updateTime)) {
                                string = DateUtil.UTC2LocalTimeHHMinDay(lastLocation.updateTime);
                            }
                            String format = getResources().getString(R.string.last_seen_at_nb);
                            if (bcsd.getIsInSafePlace() > 0) {// 解析安全区域判断返回信息
                                format = getResources().getString(R.string.last_seen_at_nb_safeplace);
                            }
                            markerOptions.snippet(String.format(format, string));
                            latLng = new LatLng(lastLocation.latitude, lastLocation.longitude);
                            markerOptions.position(latLng);
                            if (!getDarkMode() && !getSatellite()) {
                                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_device));
                            } else {
                                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_device));
                            }
                            //设置锚点
                            markerOptions.anchor(0.5f, 0.2f);
                            Marker marker = mMap.addMarker(markerOptions);
                            marker.setTag(bcsd);
                            marker.showInfoWindow();
                            LogUtils.i(TAG, TAG + " NB Markoption d");
                        }
                    }
                }
                // latLng is not reset per device, so this stores the latest position assigned up
                // to this device.
                if (mActivity.isCurrentDevice(bcsd.getAddress())) {
                    nbLatLng = latLng;
                }
            }
            // If no device in the list is the current one, the camera falls back to the last
            // position assigned in the loop.
            if (null == nbLatLng) {
                nbLatLng = latLng;
            }
            // Uses the same zoom rule as onLocationChanged, and skips the camera move when no
            // marker position was set.
            float level = mMap.getCameraPosition().zoom;
            if (!hadCamerLevel) {
                level = getMapLevel();
            }
            if (null != nbLatLng) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nbLatLng, level));
            }
        }
    }

    /**
     * Runs once the map is created; it stores the map, sets the controls, popups, camera listener
     * and style, then moves the my-location button after layout.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (!SystemUtils.isGooglePlayServiceAvailable(getActivity())) {
            return;
        }

        mMap = googleMap;

        // The blue my-location layer is turned on only with a location permission granted.
        if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtils.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);

        //设置信息窗口样式
        mMap.setInfoWindowAdapter(new MapPopupAdapter(mActivity, mActivity.getLayoutInflater()));

        // Any camera move start sets hadCamerLevel, whatever reason code it reports.
        mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
        // Tapping a marker's popup starts navigation from the phone to that marker's position.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                startNavigation(marker);
            }
        });

        //true 表示暗黑模式
        boolean darkMode = SharedPreferencesHelper.getInstance().getDarkModeFlag();
        // Same style choice as onResume, reading the flag from preferences because onResume may
        // already have run before the map was ready.
        try {
        // Customise the styling of the base map using a JSON object defined
        // in a raw resource file.
            if (darkMode){
                // 暗黑模式
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style_dark));
            }else {
                // 正常模式
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style_normal));
            }
        } catch (Resources.NotFoundException e) {

        }


        try {
            // Getting the parent of the my-location button
            ViewGroup parent;
            // Finds the my-location button by the tag the map view gives it; if it is missing, the
            // lookup fails and the outer catch prints the error.
            parent = (ViewGroup)mapView.findViewWithTag("GoogleMapMyLocationButton").getParent();
            final ViewGroup finalParent = parent;
            // Posting waits until the parent has been laid out, because getHeight returns 0 before
            // layout and would give the button a zero size.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        int marginDp = 24;
                        // Converts 24 dp to pixels; for example, a display density of 2.0 gives 48
                        // px.
                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, getResources().getDisplayMetrics());

                        // Moving the MyLocation Button to a different position than its default at bottom right
                        View myLocationButton = finalParent.getChildAt(4);
                        // Instantiate layout parameters for the MyLoctionButton
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                myLocationButton.getHeight(), myLocationButton.getHeight());
                        // Makes a square as tall as the button, pins it to the top left and clears
                        // the right and bottom rules that put it at the bottom right.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        layoutParams.setMargins(margin, margin, margin, margin);

                        // Set the My-Location Button from 'GoogleMap' to the above layout parameters
                        myLocationButton.setLayoutParams(layoutParams);
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Called on show and hide transactions; when the fragment becomes visible again, the markers
     * are rebuilt from the activity's latest device list.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {//显示状态
            refreshDeviceMarker();
        }
    }

    /**
     * 请求定位服务
     */
    private void setUpLocationClientEnable() {
        // Built once and kept, so later resumes call connect on the same client, and onConnected
        // then requests updates again.
        if (null == mLocationClient) {
            mLocationClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        if (null != mLocationClient) {
            mLocationClient.connect();
        }
    }

    /**
     * 停止定位服务
     */
    private void setUpLocationClientDisable() {
        // Pairs with setUpLocationClientEnable; the client object is kept for the next resume.
        if (null != mLocationClient) {
            mLocationClient.disconnect();
        }
    }

    /**
     * Returns the zoom saved by onPause, or 16 when nothing has been saved yet.
     */
    private float getMapLevel() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        return sharedPreferences.getFloat("szeureka_map level", 16);
    }

    /**
     * Held in a field and set as the map's camera-move-started listener in onMapReady.
     */
    GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int i) {
            hadCamerLevel = true;
        }
    };

    /**
     * Opens driving directions from the phone's last fix to the tapped marker; it does nothing
     * until a fix exists.
     */
    private void startNavigation(Marker marker) {
        LogUtils.i("onNavigation", "onNavigation: " + marker.getPosition().latitude + " " + marker.getPosition().longitude);
        if (null == location) {
            return;
        }
        LogUtils.i("onNavigation", "onNavigation: " + marker.getPosition().latitude + " " + marker.getPosition().longitude);
        LatLng local = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng target = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        // The replacements expect LatLng's text form, which is "lat/lng: (" followed by the
        // coordinates and ")"; for example, a point at 1.5, 2.5 becomes "1.5,2.5" for the saddr
        // and daddr parameters.
        Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?saddr=" + local.toString().replace("lat/lng: (", "").replace(")", "")
                + "&daddr=" + target.toString().replace("lat/lng: (", "").replace(")", ""));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Targets the Maps app's activity by name, so the intent resolves only when that app is
        // installed; otherwise nothing starts, and a runtime error from launching is caught.
        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        try {
            if (mapIntent.resolveActivity(mActivity.getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Handles night-mode changes that reach the fragment while it is running, saving the flag and
     * restyling the map at once when it exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration config=newConfig;

        // Only the night bits of the new configuration pick the case, and an undefined night mode
        // changes nothing.
        int mode=config.uiMode&Configuration.UI_MODE_NIGHT_MASK;
        int uiMode = getResources().getConfiguration().uiMode;
        switch (mode){
            case Configuration.UI_MODE_NIGHT_YES:
                LogUtils.i("开启夜间模式", mode + "");
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(true);
                try {
                    // 暗黑模式
                    if (mMap != null) {
                        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mActivity, R.raw.map_style_dark));
                    }
                } catch (Resources.NotFoundException e) {

                }
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                            SharedPreferencesHelper.getInstance().saveDarkModeFlag(false);
                            LogUtils.i("关闭夜间模式", mode + "");
                            try {
                                // 正常模式
                                if (mMap != null) {
                                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mActivity, R.raw.map_style_normal));
                                }
                            } catch (Resources.NotFoundException e) {

                            }
                break;
        }
    }

    /**
     * Matches the icon to the mode; -1 matches no case, so the icon stays as it was.
     */
    private void setLocationPersonImg() {
        switch (locationPerson){
            case 0:
                locationPersonImg.setImageResource(R.drawable.locate_selector);
                break;
            case 1:
                locationPersonImg.setImageResource(R.drawable.subtract_selector);
                break;
            case 2:
                locationPersonImg.setImageResource(R.drawable.location_person_selector);
                break;
            default:
                break;

        }
    }

    /**
     * 判断当前页面是否处于夜间模式
     */
    boolean getDarkMode(){
       // Reads the flag saved by onResume and onConfigurationChanged.
       return SharedPreferencesHelper.getInstance().getDarkModeFlag();
    }

    /**
     * True only when the stored map type is "mix", which the map-type button writes when it
     * switches to satellite.
     */
    boolean getSatellite(){
        if ("mix".equals(SharedPreferencesHelper.getInstance().getString("map fragment select"))){
            return true;
        }
        return false;
    }

    /**
     *  移动camera到指定位置
     * @param latitude
     * @param longitude
     * @param zoomLevel
     */
    private void displayMapCameraCenter(double latitude,double longitude,float zoomLevel){
        // Animates the camera to the point, unlike the moveCamera calls elsewhere, which jump
        // there at once.
        LatLng location_desDevice = new LatLng(latitude, longitude);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location_desDevice,zoomLevel));
    }

    /**
     * Fits the bounds inside the map view with the given padding in pixels.
     */
    private void displayMapCameraCenter(LatLngBounds latLngBounds, int padding){
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,padding));

    }
}
