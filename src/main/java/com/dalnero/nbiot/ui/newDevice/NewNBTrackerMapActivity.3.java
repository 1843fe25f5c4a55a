package com.dalnero.nbiot.ui.newDevice;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.adapter.MapPopupOldNBAdapter;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.SystemUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.utils.BDToGPS;
import com.dalnero.nbiot.utils.GeocoderHelper;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class NewNBTrackerMapActivity extends BaseFragmentActivity implements LocationListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener
{
    private boolean hadCamerLevel = false;
    private MapView mMapView;
    private GoogleMap googleMap;
    private GoogleApiClient mLocationClient;
    private Marker alertMark = null;
    private NBDeviceBean.TRACEICON traceicon = NBDeviceBean.TRACEICON.ICON_NULL;
    private Context mContext;

    /**
     * Asks for a fix about every minute, accepts one as often as every 10 seconds, and lets
     * batched fixes wait at most 5 seconds. Balanced power accuracy is used rather than high
     * accuracy.
     */
    private final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(60000) // 1 minute
            .setFastestInterval(10000) // 10 seconds
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxWaitTime(5000); // 5 seconds

    private BleProfileService mService;
    private Location currentLocation;
    private GeocoderHelper geocoderHelper;

    private FrameLayout findLayout;
    private TextView findButton, mCubeName, mCubeAddress, mCubeTimeStamp, mCubeSafeState;

    private DeviceModel mainDevice ;
    private String mac;

    private DeviceModel.LocationBean oldLastLocation;
    private int locationPerson = -1;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;

    /**
     * Fills the device panel from the service's state for this mac. It returns without change
     * until the service is bound, because the connection state and alarm flag both come from it.
     */
    private void showConnectState(){
        if (mService ==null)
            return;

        mCubeName.setText(mainDevice.getName());
        // When connected, the find button and ring state are shown and the timestamp is hidden.
        // When disconnected, a "notify me" button and the last-seen time are shown instead.
        boolean connect = mService.getNBConnectState(mac);
        LogUtils.i("showConnectState", ""+connect);
        if(connect){
            findLayout.setVisibility(View.VISIBLE);
            int falg = mService.getNBAlarmFlag(mac);
            showFindButtonView(falg);

            DeviceModel.LocationBean lastLocation = mainDevice.getLastLocation();
            // The shown location is kept so later updates can be compared against it.
            oldLastLocation = lastLocation;

            // With no last location, nothing below runs, so the address, safe state and timestamp
            // views keep their earlier text.
            if ( lastLocation == null){
                return;
            } else
            if ("CELL".equalsIgnoreCase(lastLocation.source)){
                mCubeAddress.setText(R.string.cell_loacation_2);
                mCubeSafeState.setVisibility(View.VISIBLE);
                mCubeSafeState.setText(R.string.cell_loacation_1);
            }
            else {
                if (lastLocation != null){
                    // A stored address is used as is. Reverse geocoding is only queued when the
                    // address is null or empty, and its result arrives later through the callback.
                    if (lastLocation.address==null || "".equals(lastLocation.address))
                        geocoderHelper.addGeocoderTasks(lastLocation.latitude, lastLocation.longitude, new GeocoderHelper.OnResult() {
                            @Override
                            public void onSucess(String addres) {
                                // An empty geocoder result is shown as "no address" rather than as
                                // a blank line. A failure leaves the previous text in place.
                                if("".equals(addres))
                                    mCubeAddress.setText(R.string.location_no_addr);
                                else
                                    mCubeAddress.setText(addres);
                                // getLanguageEnv always returns 2, so the 14sp size is the one
                                // applied.
                                if (getLanguageEnv()>1){
                                    mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                } else {
                                    mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                }
                            }

                            @Override
                            public void onFailed(String msg) {

                            }
                        });
                    else
                        mCubeAddress.setText(lastLocation.address);
                } else {
                    mCubeAddress.setText(R.string.location_no_addr);
                    if (getLanguageEnv()>1){
                        mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    } else {
                        mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }
                }
            }
            mCubeTimeStamp.setVisibility(View.GONE);
        } else {
            findLayout.setVisibility(View.GONE);

            findButton.setTextColor(getResources().getColor(R.color.prox_black));
            findButton.setBackgroundResource(R.drawable.find_button_shape_red);
            findButton.setText(mContext.getString(R.string.notify_me));

            DeviceModel.LocationBean lastLocation = mainDevice.getLastLocation();
            oldLastLocation = lastLocation;
            // Unlike the connected branch, a null location falls through here to the "no address"
            // text, and a null source is checked before comparing.
            if (lastLocation != null && lastLocation.source != null && "CELL".equalsIgnoreCase(lastLocation.source)){
                mCubeAddress.setText(R.string.cell_loacation_2);
                mCubeSafeState.setVisibility(View.VISIBLE);
                mCubeSafeState.setText(R.string.cell_loacation_1);
            }
            else {
                if (lastLocation != null){
                    if (lastLocation.address==null || "".equals(lastLocation.address))
                        geocoderHelper.addGeocoderTasks(lastLocation.latitude, lastLocation.longitude, new GeocoderHelper.OnResult() {
                            @Override
                            public void onSucess(String addres) {
                                if("".equals(addres))
                                    mCubeAddress.setText(R.string.location_no_addr);
                                else
                                    mCubeAddress.setText(addres);
                                if (getLanguageEnv()>1){
                                    mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                } else {
                                    mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                }
                            }

                            @Override
                            public void onFailed(String msg) {

                            }
                        });
                    else
                        mCubeAddress.setText(lastLocation.address);
                } else {
                    mCubeAddress.setText(R.string.location_no_addr);
                    if (getLanguageEnv()>1){
                        mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    } else {
                        mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }
                }
            }

            String timeStr;
            // The safe-place template's "%s" is replaced with the local last-seen time. When there
            // is no update time, a single space is used so the placeholder never shows.
            String timestap = showSafePlaceString();
            if (lastLocation==null || TextUtils.isEmpty(lastLocation.updateTime)) {
                LogUtils.i("NewNBTrackerMapActivity", " last_seen_at NULL");
                timeStr = timestap.replace("%s", " ");
            } else {
                LogUtils.i("NewNBTrackerMapActivity", " last_seen_at "+ lastLocation.updateTime);
                timeStr = timestap.replace("%s", DateUtil.UTC2LocalTimeHHMinDay(lastLocation.updateTime));
            }

            mCubeTimeStamp.setText(timeStr);
            mCubeTimeStamp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted to the UI thread so it can be called from service callbacks. Any flag above zero
     * means the device is ringing, which shows the looping gif (a loop count of 0 means endless);
     * zero or less stops it.
     */
    private void showFindButtonView(final int flag){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flag>0){
                    findButton.setText(getString(R.string.ringing));
                    findButton.setTextColor(getResources().getColor(R.color.prox_white));
                    findButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                    findButton.clearAnimation();

                    gifImageView.setVisibility(View.VISIBLE);
                    gifDrawable.setLoopCount(0);
                    gifDrawable.start();
                } else {
                    findButton.setText(getString(R.string.ring));
                    findButton.setTextColor(getResources().getColor(R.color.prox_black));
                    findButton.setBackgroundResource(R.drawable.find_button_shape_blue);
                    findButton.clearAnimation();

                    gifImageView.setVisibility(View.INVISIBLE);
                    gifDrawable.stop();
                }
            }
        });
    }

    /*********************************************************
     *
     *      google maps overlay
     */

    @Override
    public void onLocationChanged(final Location location) {
        // The built-in blue dot is switched off once fixes arrive, because a marker is placed for
        // each fix instead.
        googleMap.setMyLocationEnabled(false);
        double x = BDToGPS.wgs2GCJ(location.getLatitude(),location.getLatitude())[0];
        double y = BDToGPS.wgs2GCJ(location.getLongitude(),location.getLongitude())[1];
        LatLng latLng3 = new LatLng(x,y);
        if (location!=null)
        {
            placeMarkerOnMap(latLng3);
            LatLng latLng = new LatLng(x, y);
            if(locationPerson==1){
                // The camera follows the user only when locationPerson is 1. After a zoom level
                // has been chosen, the current zoom is kept; otherwise it zooms to 16.
                if (hadCamerLevel){
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
                } else {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,16f));
                }
            }
        }
        // The raw fix is stored, not the converted coordinates used for the marker.
        currentLocation = location;
        // Each location fix also refreshes the device panel, so the address and state stay current
        // while the screen is open.
        showConnectState();
        new LatLng(location.getLatitude(),location.getLongitude());

        if (mService !=null){

            new Thread(){
                @Override
                public void run() {
                }
            }.start();


            // The trace icon is kept in a field so it reflects the icon returned by the last
            // location update.
            traceicon = mService.getNBTraceIcon(mainDevice.mac);
            // The overlay is added unless the device is both in ENTERED_TRACE mode and showing the
            // ICON_ENTERED icon; either condition alone still adds it.
            if (mService.getNBTraceMode(mainDevice.mac) != NBDeviceBean.TRACEMODE.ENTERED_TRACE
                    || traceicon != NBDeviceBean.TRACEICON.ICON_ENTERED) {
                overlayAddItem();
            }
            Log.i("NetMainActivityA", "traceicon " + traceicon);
        }
    }


    /**
     * The client is built once and then reused; connect is called on every enable.
     */
    private void setUpLocationClientEnable() {
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        if(mLocationClient!=null) {
            mLocationClient.connect();
        }
    }

    private void setUpLocationClientDisable(){
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }

    /**
     * Updates are requested only once the client is connected, and only if fine or coarse location
     * permission is held; without either, no fixes arrive.
     */
    @Override
    public void onConnected(Bundle bundle) {
        //检查权限
        if (PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) ) {

            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, REQUEST, this);
        }
    }


    /**
     * Binding with BIND_AUTO_CREATE starts the service if needed. mService is set from
     * mServiceConnection, so code must check it for null until then.
     */
    private void setupService(){
        Intent intent2 = new Intent();
        intent2.putExtra("buttonType", -1);
        intent2.setClass(mContext, BleProfileService.class);
        bindService(intent2, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * mService is cleared after unbinding so that showConnectState and onLocationChanged stop
     * using it.
     */
    private void cancelService(){
        unbindService(mServiceConnection);
        mService = null;
    }


    /**
     * Without Play services the map is left unset, so googleMap stays null.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        if( !SystemUtils.isGooglePlayServiceAvailable(mContext) ) {
            return;
        }
        googleMap = map;
        //检查权限
        if (PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) ) {
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(this);
        }

        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // The map's own My Location button is hidden, while the listener set above still handles
        // clicks on it.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);

        // If the dark style resource is missing, the map keeps its default style.
        if (getDarkMode()) {
            try {
                // 自定义主题
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark));
            } catch (Resources.NotFoundException e) {
            }
        }
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance();
        // The saved map type choice "mix" selects satellite view; any other value, or no value,
        // gives the normal map.
        if ("mix".equals(sp.getString("map fragment select"))) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        googleMap.setInfoWindowAdapter(new MapPopupOldNBAdapter(mContext, getLayoutInflater()));

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                LogUtils.i("NewNBTrackerMapActivity", " getInfoWindowNBC "+marker.getTitle());

                String msg = marker.getTitle();
                // Only titles holding both "AlertLocation:" and ";ID:" count as alert markers. For
                // those, the extracted ID is stored as true in preferences and the alert marker is
                // removed before navigation starts.
                if (msg.contains("AlertLocation:") && msg.contains(";ID:")){
                    String alertMsgID = getAlertMsgID(msg);
                    SharedPreferencesHelper.getInstance().put(alertMsgID, true);
                    alertMark.remove();
                }

                startNavigation(marker);
            }
        });

        try {
            // The view is looked up by the map's tag string. Any failure here or in the posted
            // task is caught and printed, so the map still works without the moved button.
            View locationButton = ((View) mMapView.findViewWithTag("GoogleMapMyLocationButton"));
            final ViewGroup parent = (ViewGroup) locationButton.getParent();

            // The move is posted so it runs after layout; before that the child views have no
            // measured height to size the new params from.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int pxNew= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

                        // Child index 4 of the My Location button's parent is taken as the view to
                        // move. The button is square, sized from its current height, and pinned to
                        // the top-left corner with margins of 20dp left, 100dp top, 10dp right and
                        // 20dp bottom.
                        View findButton = parent.getChildAt(4);
                        RelativeLayout.LayoutParams rel_btn2 = new RelativeLayout.LayoutParams(findButton.getHeight(), findButton.getHeight());
                        rel_btn2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        rel_btn2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        rel_btn2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
                        rel_btn2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
                        rel_btn2.setMargins( pxNew ,pxNew * 5 , pxNew * 2 / 4, pxNew);
                        findButton.setLayoutParams(rel_btn2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*************************************
     *              tool
     */


    private int getLanguageEnv() {
        Locale language = Locale.getDefault();
        return 2;
    }
    /**
     * Reads the saved zoom level and falls back to 16 when none is stored.
     */
    private float getMapLevel(){
        SharedPreferences sharedPreferences = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        float level = sharedPreferences.getFloat("szeureka_map level",16);
        return level;
    }
    private void updateImage(String imgUrl, int resId, CircleImageView iv1) {

        // Relative upload paths are turned into full URLs on the device host. The given resource
        // serves as placeholder and error image, and is loaded directly when there is no URL.
        if (!TextUtils.isEmpty(imgUrl)){
            if (imgUrl.contains("modules/devices/img/uploads/")){
                imgUrl = "https://net.devices.example/"+ imgUrl;
            }
            LogUtils.i("reportImageCallback","reportImageCallback updateImage: "+imgUrl);
            Glide.with(mContext).load(imgUrl).dontAnimate().error(resId).placeholder(resId).into(iv1);

        } else {
            Glide.with(mContext).load(resId).dontAnimate().error(resId).placeholder(resId).into(iv1);
        }
    }

    private int dp2px(Context mContext, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
