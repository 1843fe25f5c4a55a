package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.dalnero.nbiot.model.MyItem;
import com.dalnero.nbiot.utils.BDToGPS;
import com.dalnero.nbiot.utils.GeoUtil;
import com.dalnero.nbiot.utils.LocationNBHelper;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.skyfishjy.library.RippleBackground;
import java.util.ArrayList;
import java.util.List;

public class NewNBTrackerMapActivity extends BaseFragmentActivity
        implements LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener {

    private Marker lastLocationMark = null;
    private Marker historyMark = null;
    private Marker safePlaceMark = null;
    private Marker alertMark = null;
    private GoogleMap googleMap;
    private Location currentLocation;
    private DeviceModel mainDevice;
    private String imei;
    private String loadDate;
    private Context mContext;


    private ArrayList<LocationHistoryBean> locations = new ArrayList<LocationHistoryBean>();

    private NBDeviceBean.TRACEICON traceicon = NBDeviceBean.TRACEICON.ICON_NULL;

    private RippleBackground mTrackLoadingRipple;
    private String traceModeUpdateTime;
    private TextView txtHistroyBotton;
    double speed = 0.0;

    private void refreshNewHistory() {
        if (mainDevice != null && mainDevice.isInTraceMode && mainDevice.lastLocation != null && mainDevice.lastLocation.updateTime != null) {
            LogUtils.i("NewNBTrackerMapActivity", "refreshNewHistory  getHistory");

            // In trace mode the history is refreshed automatically only while the history panel
            // shows its closed label.
            if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(com.dalnero.cube.R.string.history_closed).trim())) {
                LogUtils.i("NewNBTrackerMapActivity", "refreshNewHistory  getHistory 2");
                LogUtils.i("NewNBTrackerMapActivity", "lastLocation.updateTim " + mainDevice.lastLocation.updateTime);
                LogUtils.i("NewNBTrackerMapActivity", "traceModeUpdateTime " + traceModeUpdateTime);
                // The history is reloaded only when the device reports a new last-location time.
                // Repeated refreshes with the same time do not trigger another request.
                if (!mainDevice.lastLocation.updateTime.equals(traceModeUpdateTime)) {
                    traceModeUpdateTime = mainDevice.lastLocation.updateTime;
                    // The stored update time is in GMT, and the history request uses the
                    // local-time form of it.
                    loadDate = TimeUtil.gmtToLocalTime2(traceModeUpdateTime);
                    LogUtils.i("NewNBTrackerMapActivity", "   getHistory 3 " + traceModeUpdateTime);
                    getDeviceLocationHistory(imei, loadDate, true);

                }
            }
        }

    }

    private void showRippleMargin() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int screenW = point.x;
        int screenH = point.y;

        RelativeLayout.LayoutParams rLayPar = new RelativeLayout.LayoutParams(mTrackLoadingRipple.getLayoutParams());

        // The branches depend on exact pixel sizes, so screens that match none of them log
        // nothing.
        if (screenW == 1440 && screenH > 2560) {
            LogUtils.i("NewNBTrackerMapActivity", "showWid topMargin: " + rLayPar.topMargin);
            LogUtils.i("NewNBTrackerMapActivity", "showWidgetMarginEnd : " + rLayPar.getMarginEnd());
        } else if (screenW == 1440 && screenH > 1920) {
            // nothing is logged for this screen size
        } else if (screenW == 1080 && screenH > 1920) {
            LogUtils.i("NewNBTrackerMapActivity", "showWid topMargin: " + rLayPar.topMargin);
            LogUtils.i("NewNBTrackerMapActivity", "showWidgetMarginEnd : " + rLayPar.getMarginEnd());

        } else if (screenW == 1080 && screenH == 1920) {
            LogUtils.i("NewNBTrackerMapActivity", "showWid topMargin: " + rLayPar.topMargin);
            LogUtils.i("NewNBTrackerMapActivity", "showWidgetMarginEnd : " + rLayPar.getMarginEnd());
        } else if (screenW == 1080 && screenH < 1920) {
            LogUtils.i("NewNBTrackerMapActivity", "showWid topMargin: " + rLayPar.topMargin);
            LogUtils.i("NewNBTrackerMapActivity", "showWidgetMarginEnd : " + rLayPar.getMarginEnd());
        }
    }





    /**
     * dp 值转 px 值
     *
     * @param context 上下文
     * @param dpValue dp 值
     * @return px 值
     */
    private int dip2px(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5 +
        // 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5F);
    }

    /**
     * px 值转 dp 值
     *
     * @param context 上下文
     * @param pxValue px 值
     * @return dp 值
     */
    private int px2dip(Context context, float pxValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // This rounds to the nearest dp in the same way. For example, 28 px at density 2.75 gives
        // 10.18 + 0.5, which truncates to 10 dp.
        return (int) (pxValue / scale + 0.5F);
    }




    private String getAlertMsgID(String alertStr) {
        // This expects alertStr to contain ";ID:" and returns everything after its first
        // occurrence.
        int index = alertStr.indexOf(";ID:", 0);
        return alertStr.substring(index + 4);
    }

    // remove duplicated locations with the same timestamp,
    // remove ones with missing lat/lon values,
    // and keep only GPS locations or ones with an accuracy of at most 100.
    private List<LocationHistoryBean> deleteCELLWiFi(List<LocationHistoryBean> list) {
        List<LocationHistoryBean> newList = new ArrayList<LocationHistoryBean>();

        // First pass: for every timestamp, only the earliest entry in the list survives. Scanning
        // j downward keeps the indexes that are still unvisited valid while items are removed.
        for (int i = 0; i < list.size(); i++) {
            for (int j = (list.size() - 1); j > i; j--) {
                if (list.get(i).getTimestamp().equals(list.get(j).getTimestamp())) {
                    list.remove(j);
                }
            }

        }


        // The index steps back after each removal so the element that shifted into slot i is
        // checked too.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getLng() == null || list.get(i).getLat() == null) {
                list.remove(i);
                i--;
            }
        }

        for (int i = 0; i < list.size(); i++) {
            LocationHistoryBean l = list.get(i);
            if (l != null) {
                // An empty accuracy is treated as "0", which passes the accuracy filter below.
                if (TextUtils.isEmpty(l.getAccuracy())) {
                    l.setAccuracy("0");
                }

                int accuracy = 0;
                // An accuracy that cannot be parsed also counts as 0, so such entries are kept.
                try {
                    accuracy = Integer.parseInt(l.getAccuracy());
                } catch (NumberFormatException e) {
                    // ignore invalid accuracy format
                }
                // GPS points are kept whatever their accuracy, while other sources must report an
                // accuracy of 100 or less.
                if ("GPS".equalsIgnoreCase(l.getSource()) || accuracy <= 100) {
                    newList.add(l);
                }
            }
        }
        return newList;
    }

    /**
     * 导航
     */
    private void startNavigation(Marker marker) {
        LogUtils.i("onNavigation", "onNavigation: " + marker.getPosition().latitude + " " + marker.getPosition().longitude);

        // Navigation needs the phone's own position as the start point, so without a current fix
        // nothing happens.
        if(currentLocation == null){
            return;
        }

        LogUtils.i("onNavigation", "onNavigation: " + marker.getPosition().latitude + " " + marker.getPosition().longitude);

        LatLng s_latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        LatLng e_latLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);


        // LatLng.toString() has the form "lat/lng: (a,b)". Stripping the prefix and the closing
        // parenthesis leaves "a,b", which is the form saddr and daddr take.
        Uri uri = Uri.parse("http://maps.google.com/maps?saddr=" + s_latLng.toString().replace("lat/lng: (", "").replace(")", "") + "&daddr=" + e_latLng.toString().replace("lat/lng: (", "").replace(")", ""));
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // The intent targets the Google Maps activity directly. resolveActivity returns null when
        // that app is not installed, so nothing starts in that case.
        it.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        try {
            if (it.resolveActivity(getPackageManager()) != null) {
                startActivity(it);
            }

        } catch (RuntimeException localRuntimeException) {
        }

    }


    /**
     *  显示历史地图Mark
     */
    private void  showMapHistoryMarkProgress(int progress) {
        LogUtils.i("showwidow", "showMapHistoryMarkProgress");

        // Nothing is drawn while the history panel shows its closed label. The check compares the
        // button text, so it depends on that string resource.
        if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(com.dalnero.cube.R.string.history_closed).trim())) {
            return;
        }

        if (locations == null || locations.size() == 0) {
            return;
        }

        // Progress greater than the list size is ignored, so the index below never drops under -1
        // before clamping.
        if(progress > locations.size()){
            return;
        }

        // Progress counts back from the newest end of the list. With 10 locations, progress 0
        // selects index 9 and progress 3 selects index 6. Progress equal to the size gives -1,
        // which is clamped to 0 below.
        int index = locations.size() -  progress -1;

        if(index < 0){
            index = 0;
        }


        LogUtils.e("NewNBTrackerMapActivity", " seekBarHistory showMapMarkProgress " + index);

        LocationHistoryBean lastHistoryBean = locations.get(index);

        // Stored points are WGS-84, and the map marker is placed at the GCJ-02 converted position.
        double lat = BDToGPS.wgs2GCJ(lastHistoryBean.getLat(), lastHistoryBean.getLng())[0];
        double lon = BDToGPS.wgs2GCJ(lastHistoryBean.getLat(), lastHistoryBean.getLng())[1];

        MarkerOptions markerOption = new MarkerOptions();
        markerOption.anchor(0.5F, 1.0F);
        markerOption.infoWindowAnchor(0.5F, 0.2F);
        markerOption.icon(BitmapDescriptorFactory.fromResource(com.dalnero.cube.R.drawable.icon_map_device));
        markerOption.position(new LatLng(lat, lon));

        // The title carries key:value pairs separated by ';'. The info window for this marker
        // reads its data from here, and live:0 marks it as a history point rather than a live one.
        String snippet = "";
        snippet += "timeStamp:"+ lastHistoryBean.getTimestamp();
        snippet += ";url:"+ mainDevice.deviceImageURL;
        snippet += ";charging:"+ mainDevice.charging;
        snippet += ";battery:"+ mainDevice.battery;
        snippet += ";live:0";


        markerOption.title(snippet);

        // Only one history marker exists at a time, so the previous one is removed before the new
        // one is added.
        removeHistoryMarker();
        historyMark = googleMap.addMarker(markerOption);
        historyMark.showInfoWindow();

        smoothMoveToPosition(index);

    }

    /**
     * 显示历史地图Mark
     */

    private void showMapHistoryMark(MyItem item, double lat, double lon) {

        MarkerOptions markerOption = new MarkerOptions();
        markerOption.anchor(0.5F, 1.0F);
        markerOption.infoWindowAnchor(0.5F, 0.2F);
        markerOption.title(item.getTitle());

        markerOption.icon(BitmapDescriptorFactory.fromResource(com.dalnero.cube.R.drawable.icon_map_device));
        markerOption.position(new LatLng(lat, lon));

        removeHistoryMarker();
        historyMark = googleMap.addMarker(markerOption);
        historyMark.showInfoWindow();
    }

    /**
     * 显示地图Mark
     */

    private void showMapMark(MyItem item, double lat, double lon) {
        LogUtils.i("showwidow", "showMapMark");
        // Only one last-location marker is kept, so the old one is removed before the new one is
        // drawn.
        if (lastLocationMark != null) {
            lastLocationMark.remove();
            lastLocationMark = null;
        }
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.title(item.getTitle());
        markerOption.snippet(item.getSnippet());


        // The entered-state icon is anchored near its centre, while the default pin is anchored at
        // its bottom tip so the point sits on the location.
        if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED) {
            markerOption.anchor(0.5F, 0.35F);
            markerOption.infoWindowAnchor(0.5F, 0.5F);
            markerOption.icon(BitmapDescriptorFactory.fromResource(com.dalnero.cube.R.mipmap.map_green_icon));
        } else {
            markerOption.anchor(0.5F, 1.0F);
            markerOption.infoWindowAnchor(0.5F, 0.2F);
            markerOption.icon(BitmapDescriptorFactory.fromResource(com.dalnero.cube.R.drawable.icon_map_device));
        }

        markerOption.position(new LatLng(lat, lon));
        lastLocationMark = googleMap.addMarker(markerOption);

        lastLocationMark.showInfoWindow();

    }

    private void removeHistoryMarker() {
        if (historyMark != null) {
            // historyMark is set to null only when removal succeeds. If remove() throws, the field
            // keeps its old reference.
            try {
                historyMark.remove();
                historyMark = null;
            } catch (Exception e) {
                LogUtils.e("NewNBTrackerMapActivity", "Remove marker failed: " + e.getMessage());
            }
        }
    }

    private void clearAllMarkers() {
        // clear() removes every marker on the map. Only historyMark is reset here, so the other
        // marker fields still hold their old references.
        if (googleMap != null) {
            googleMap.clear();
        }
        historyMark = null;
    }

    /**
     * 显示安全地点Mark
     */
    private void showSafePlaceMapMark(MyItem item, double lat, double lon) {
        if (safePlaceMark != null) {
            safePlaceMark.remove();
            safePlaceMark = null;
        }
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.anchor(0.5F, 0.625F);
        markerOption.infoWindowAnchor(0.5F, 0.3F);
        markerOption.title(item.getTitle());
        markerOption.snippet(item.getSnippet());
        markerOption.icon(BitmapDescriptorFactory.fromResource(com.dalnero.cube.R.mipmap.ic_map_safe));
        markerOption.position(new LatLng(lat, lon));

        safePlaceMark = googleMap.addMarker(markerOption);
        safePlaceMark.showInfoWindow();
    }

    /**
     * 显示报警地图Mark
     */
    private void showAlertMapMark(MyItem item, double lat, double lon) {
        if (alertMark != null) {
            alertMark.remove();
            alertMark = null;
        }
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.anchor(0.5F, 0.625F);
        markerOption.infoWindowAnchor(0.5F, 0.3F);
        markerOption.title(item.getTitle());
        markerOption.snippet(item.getSnippet());
        markerOption.icon(BitmapDescriptorFactory.fromResource(com.dalnero.cube.R.mipmap.ic_map_bule));
        markerOption.position(new LatLng(lat, lon));

        alertMark = googleMap.addMarker(markerOption);
        alertMark.showInfoWindow();
    }




    /**
     * 位置更新
     */
    private void startLocation() {
        LogUtils.i("NewNBTrackerMapActivity", "MESSAGE_UPDATE_LOCATIONA startLocation  getDeviceLocationA: ");

        LocationNBHelper.getInstance().addLocationUpdates(mContext, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    List<Location> locations = locationResult.getLocations();    //batched lacations

                    // Only the first location of a batched result is read.
                    if (locations.size() > 0) {
                        Location location = locations.get(0);
                    }
                }

            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                LogUtils.i("NewNBTrackerMapActivity", "MESSAGE_UPDATE_LOCATIONA  startLocation isLocationAvailable: "+ locationAvailability.isLocationAvailable());
            }
        });
    }

    private int getSpeed(String speedStr) {
        int speed = 0;

        try {
            // A null or non-numeric speed yields 0.
            speed = Integer.valueOf(speedStr);
        } catch (NumberFormatException e) {
        }


        return speed;
    }


    //计算两个位置的时间差(分钟)
    private float getTimeDif(LocationHistoryBean currentBean, LocationHistoryBean lastBean) {
        // Converts each timestamp to whole seconds, then adds 30 s before dividing by 60 so the
        // minute count is rounded rather than truncated. For example, 150 s apart gives (150 + 30)
        // / 60 = 3.0 minutes, and 0 s apart still gives 0.5.
        float timeDif = (float) ((DateUtil.UTC2DataMS(currentBean.getTimestamp()) / 1000 - DateUtil.UTC2DataMS(lastBean.getTimestamp()) / 1000) + 30) / 60f;

        LogUtils.i("getTimeDif-----", "cuurr==" + TimeUtil.GTMToLocal(currentBean.getTimestamp()) +"last=="+ TimeUtil.GTMToLocal(lastBean.getTimestamp()) +"min=="+ timeDif);
        return timeDif;
    }


    //获取确定位置的最大距离，单位米
    private double getMaxDistance(LocationHistoryBean current, double timeDifMin) {
        // A speed string that is missing or not an integer counts as 0, which selects the
        // "stationary" branch below.
        int lastSpeed = getSpeed(current.getSpeed());
        int reportInterval = current.getReportingInterval();

        double maxDistant = 0;
        LogUtils.i("NewNBTrackerMapActivity", "getMaxDistancespeed:==" + lastSpeed +"reportInterval:=="+reportInterval);

        // Returns the largest distance in metres the device is taken to have moved in timeDifMin
        // minutes. The per-minute allowance depends on the reporting interval and on whether a
        // speed was reported. For example, with interval 2 and 3 minutes the limit is 150 * 3 =
        // 450 m.
        if(reportInterval == 1){
            maxDistant = 90 * timeDifMin;
        }else if(reportInterval == 2){
            maxDistant = 150 * timeDifMin;
        }else if((reportInterval == 3) || reportInterval == 0){
            if(lastSpeed != 0){
                maxDistant = 240 * timeDifMin;
            }else{
                maxDistant = 150 * timeDifMin;
            }
        }else{
            if (lastSpeed == 0) {
                maxDistant = 240 * timeDifMin;
            } else {
                maxDistant = 800 * timeDifMin;
            }
        }

        return  maxDistant;
    }


    // 确定位置
    private int getFistLocationBean() {
        LocationHistoryBean nextLocation;
        LocationHistoryBean secondBean;
        LocationHistoryBean thirdBean;

        // The loop looks at windows of three consecutive history points. It returns the index of
        // the first point accepted as a starting location, or 0 when none qualifies or when fewer
        // than three points exist.
        for (int k = 0; k < locations.size() - 2; k++) {
            nextLocation = locations.get(k);
            secondBean = locations.get(k + 1);
            thirdBean = locations.get(k + 2);

            Log.i("getFistLocationBean","fist:"+nextLocation.getSpeed());
            Log.i("getFistLocationBean","secondBean:"+secondBean.getSpeed());
            Log.i("getFistLocationBean","thirdBean:"+thirdBean.getSpeed());
            if (!"GPS".equals(nextLocation.getSource()) || !"APP".equals(nextLocation.getSource())) {
                return k;
            }
            if (getSpeed(nextLocation.getSpeed()) > 3) {
                return k;
            }
            if (!"GPS".equals(secondBean.getSource()) || !"APP".equals(secondBean.getSource())) {
                return k + 1;
            }
            if (getSpeed(secondBean.getSpeed()) > 3) {
                return k + 1;
            }
            if (!"GPS".equals(thirdBean.getSource()) || !"APP".equals(secondBean.getSource())) {
                return k + 2;
            }
            if (getSpeed(thirdBean.getSpeed()) > 3) {
                return k + 2;
            }
            // A pair of points counts as consistent when they are closer than the distance the
            // later point could have covered since the earlier one. Each distance is measured
            // against the reporting interval and speed of the later bean.
            if (GeoUtil.distanceMeter(nextLocation.getLng(), nextLocation.getLat(), secondBean.getLng(), secondBean.getLat()) < getMaxDistance(secondBean, getTimeDif(nextLocation, secondBean))) {
                return k;
            }
            if (GeoUtil.distanceMeter(thirdBean.getLng(), thirdBean.getLat(), secondBean.getLng(), secondBean.getLat()) < getMaxDistance(thirdBean, getTimeDif(secondBean, thirdBean))) {
                return k + 1;
            }
            LogUtils.i("index","index=0");
        }
        return 0;
    }

    // Logs distance and speed between consecutive history locations
    private void executeHistoryDistance() {
        LogUtils.i("NewNBTrackerMapActivity", "executeHistoryDistance <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        LocationHistoryBean currentLocation;
        LocationHistoryBean lastLocation;
        int speed = 0;
        // Fewer than four points produce no log output.
        if(locations.size() < 4){
            return;
        }


        // Walks from the newest end of the list toward the start, logging each pair of neighbours.
        for (int n = locations.size() - 1; n > 0 ; n--) {
            currentLocation = (LocationHistoryBean)locations.get(n);
            lastLocation = (LocationHistoryBean)locations.get(n-1);

            double distance = GeoUtil.distanceMeter(currentLocation.getLng(), currentLocation.getLat(), lastLocation.getLng(), lastLocation.getLat());
            speed  = getSpeed(lastLocation.getSpeed());

            LogUtils.i("NewNBTrackerMapActivity", "executeHistoryDistance time: " + lastLocation.getTimestamp() +
                    " distance:" + distance + " speed: " + speed  + " report: " + mainDevice.reportingInterval
            );

        }

        LogUtils.i("NewNBTrackerMapActivity", "executeHistoryDistance executeHistoryDistance size: " + locations.size() );
        LogUtils.i("NewNBTrackerMapActivity", "executeHistoryDistance <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

}
