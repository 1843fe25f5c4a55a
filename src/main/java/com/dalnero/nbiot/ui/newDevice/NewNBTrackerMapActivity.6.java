package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.dalnero.nbiot.model.MyItem;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.utils.BDToGPS;
import com.dalnero.nbiot.utils.PushUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.lzy.okgo.model.Response;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NewNBTrackerMapActivity extends BaseFragmentActivity implements LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener {
    private Marker historyMark = null;
    private GoogleMap googleMap;

    /**
     * 最新地点上来的时间
     */
    private String lastLocationUpdateTime;
    private Context mContext;
    private DeviceModelDao deviceModelDao;
    /**
     * 最新位置
     **/
    private LocationHistoryBean currentHistoryBean;
    private String oldMarkState;
    private BleProfileService mService;
    private String mac;
    private DeviceModel.LocationBean traceLocationOld, traceLocationNew;
    private boolean isInTraceMode = false;
    private ArrayList<LocationHistoryBean> locations = new ArrayList<>();
    private DeviceModel mainDevice;
    private String imei;
    private TextView txtHistroyBotton;
    private NBDeviceBean.TRACEICON traceicon = NBDeviceBean.TRACEICON.ICON_NULL;

    private String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Adds exactly 24 hours in milliseconds to midnight of the parsed day. If parsing fails, times
     * stays 0 and the result is the day after the epoch in the default time zone.
     */
    private String addOneDay(String startDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long times = 0;
        try {
            times = sdf.parse(startDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        times += 24 * 60 * 60 * 1000;
        String newTime = sdf.format(times);
        return newTime;
    }

    /**
     * Mirror of addOneDay. The same fixed 24-hour step applies, and an unparseable input yields
     * the day before the epoch.
     */
    private String minusOneDay(String startDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long times = 0;
        try {
            times = sdf.parse(startDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        times -= 24 * 60 * 60 * 1000;
        String newTime = sdf.format(times);
        return newTime;
    }


    private void generatePolylineAndCircle() {
        //读取轨迹点的位置
        int count = 0;
        if (locations.size() == 0) {
            return;
        }
        if (locations.size() < 2) {
            return;
        }
        List<LocationHistoryBean> newLocs = new ArrayList<>();
        for (int j = 0; j < locations.size(); j++) {
            LocationHistoryBean ll = locations.get(j);
            // Points whose source is CELL are left out of the line only; displayPolylineAndCluster
            // still places accuracy circles for every point, CELL included.
            if (!"CELL".equalsIgnoreCase(ll.getSource())) {
                newLocs.add(ll);
            }
        }
        // Walks the non-CELL points from the last back to the first, drawing one two-point
        // polyline per adjacent pair, so n points give n-1 segments and fewer than two give none.
        for (int i = newLocs.size() - 1; i > 0; i--) {
            LocationHistoryBean latLng1 = newLocs.get(i);
            LocationHistoryBean latLng2 = newLocs.get(i - 1);
            // Each point is converted with wgs2GCJ before it reaches the map; the marker and
            // circle code applies the same conversion, which keeps lines, markers and circles on
            // the same coordinates.
            LatLng p1 = new LatLng(BDToGPS.wgs2GCJ(latLng1.getLat(), latLng1.getLng())[0], BDToGPS.wgs2GCJ(latLng1.getLat(), latLng1.getLng())[1]);
            LatLng p2 = new LatLng(BDToGPS.wgs2GCJ(latLng2.getLat(), latLng2.getLng())[0], BDToGPS.wgs2GCJ(latLng2.getLat(), latLng2.getLng())[1]);

            if (latLng1.getS_state() != null && latLng1.getActiveFlag() != null) {
                String safe = latLng1.getS_state().trim();
                String chargingStatus = latLng1.getActiveFlag().trim();
                if (chargingStatus.equals("1") && safe.equals("1")) {
                    count++;
                }
            }
            // The count of segments whose start point has both flags "1" is wrapped into the
            // colour table's range, but the colour actually used comes from generateColor(0), so
            // every segment gets the first colour.
            count = count % Constant.mapLineColor.length;

            LogUtils.i("NewNBTrackerMapActivity", "NewNBTrackerMapActivity active.equals " + count);
            PolylineOptions PolyLineOpt = generateOption(generateColor(0));
            PolyLineOpt.add(p1);
            PolyLineOpt.add(p2);
            googleMap.addPolyline(PolyLineOpt);

        }
    }

    private PolylineOptions generateOption(String color) {
        PolylineOptions PolyLineOpt = new PolylineOptions();
        PolyLineOpt.width(15);
        PolyLineOpt.startCap(new RoundCap());//开始点
        PolyLineOpt.endCap(new RoundCap());
        PolyLineOpt.jointType(JointType.ROUND);
        PolyLineOpt.color(Color.parseColor(color));//线颜色;
        return PolyLineOpt;
    }

    /**
     * The opacity argument is ignored: alpha is always 255, giving "#ff" followed by the first
     * mapLineColor entry. With a six-digit entry this is an #AARRGGBB string that Color.parseColor
     * accepts.
     */
    private String generateColor(int opacity) {
        int max = 255;
        int alpha = Math.round(max * 1.0f);
        String alphaString = Integer.toHexString(alpha);
        // Pads a one-digit hex alpha to two digits. For example, 10 would become "0a"; 255 is
        // already "ff".
        alphaString = (alphaString.length() < 2) ? "0" + alphaString : alphaString;
        return "#" + alphaString + Constant.mapLineColor[0];
    }

    boolean getDarkMode() {


        return SharedPreferencesHelper.getInstance().getDarkModeFlag();
    }

    boolean getSatellite() {
        String select = SharedPreferencesHelper.getInstance().getString("map fragment select");
        if ("mix".equals(select)) {

            return true;
        }


        return false;
    }

    private void displayMapCameraCenter(double latitude, double longitude) {

        LatLng latLng = new LatLng(latitude, longitude);

        if (null != googleMap) {
            // While tracing is entering or entered, the user's current zoom is kept so that
            // refreshes only pan; otherwise the camera snaps to zoom 16.
            if ((traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED)) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }
        }

    }


    /**
     * No null check here, unlike the two-argument overload, so it may only be called once the map
     * is ready.
     */
    private void displayMapCameraCenter(double latitude, double longitude, float zoom) {

        LatLng latLng = new LatLng(latitude, longitude);

        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    private void displayMapCameraCenter(LatLngBounds bounds, int dis) {

        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dis));


    }

    /**
     * With two or more locations, the first element is taken as the latest; with exactly one, that
     * one is used. An empty or null list leaves currentHistoryBean null.
     */
    private void getLastLocationHistoryBean(ArrayList<LocationHistoryBean> locations) {
        currentHistoryBean = null;
        if (locations != null && locations.size() > 0) {
            int count = 0;
            for (LocationHistoryBean l : locations) {
                if (locations.size() >= 2) {
                    if (count == 0) {
                        currentHistoryBean = l;
                    }
                } else {
                    currentHistoryBean = l;
                }
                count++;
            }
        }
    }

    private void displayPolylineAndCluster(ArrayList<LocationHistoryBean> locations) {
        if (null == googleMap) return;
        // Clearing the map removes every polyline, circle and marker, so the whole overlay is
        // rebuilt from the list each time. oldMarkState is reset so the state marker is redrawn.
        googleMap.clear();
        oldMarkState = "";
        currentHistoryBean = null;
        // The history marker is dropped only when the history button's label matches the "closed"
        // string; otherwise it is left to be replaced below.
        if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(com.dalnero.cube.R.string.history_closed).trim())) {
            if (historyMark != null) {
                historyMark.remove();
                historyMark = null;
            }
        }
        if (locations != null && locations.size() > 0) {
            generatePolylineAndCircle();
            int count = 0;
            for (LocationHistoryBean l : locations) {
                double lat = l.getLat();
                double lng = l.getLng();
                double newLat = BDToGPS.wgs2GCJ(lat, lng)[0];
                double newLng = BDToGPS.wgs2GCJ(lat, lng)[1];
                String myTitle = TimeUtil.gmtToLocalTimeInHour(l.getTimestamp());
                MyItem item = new MyItem(newLat, newLng, myTitle);
                // The title packs timestamp, image URL and an empty charging field as "key:value"
                // pairs separated by ";", so a reader splits on those two characters.
                String title = "timeStamp:" + l.getTimestamp();

                title += ";url:" + mainDevice.deviceImageURL;
                title += ";charging:";

                item.setTitle(title);
                LogUtils.i("NewNBTrackerMapActivity", "getInfoWindowA  title " + title);
                item.setSnippet("");
                // Only the first item (the latest point) and the last item are tagged as start 0
                // and 1, and only when there are at least two points; middle items keep their
                // default.
                if (locations.size() >= 2) {
                    if (count == 0) {
                        item.setStart(0);
                        currentHistoryBean = l;
                    } else if (count == locations.size() - 1) {
                        item.setStart(1);
                    }
                } else {
                    currentHistoryBean = l;
                }
                // The history marker is placed on the first item of the list only.
                if (count == 0) {
                    showMapHistoryMark(item, newLat, newLng);
                }

                count += 1;
                LogUtils.i("NewNBTrackerMapActivity", "NewNBTrackerMapActivity " + l.toString());
                // A missing or non-numeric accuracy falls back to 20 for the circle radius.
                int accuracy = 20;
                try {
                    accuracy = Integer.parseInt(l.getAccuracy());
                } catch (NumberFormatException e) {

                }
                if (SharedPreferencesHelper.getInstance().getAccuracyFlag()) {

                    showMapCircle(item.getPosition(), accuracy);
                    Log.e("postion", "postion==" + item.getPosition() + "accuracy===" + accuracy);
                }
            }
        }
    }

    /**
     * Same walk as displayPolylineAndCluster without clearing the map, drawing lines or placing
     * the history marker. It only resets currentHistoryBean and adds accuracy circles.
     */
    private void showLocationaccuracy(ArrayList<LocationHistoryBean> locations) {
        if (locations != null && locations.size() > 0) {
            int count = 0;
            for (LocationHistoryBean l : locations) {
                double lat = l.getLat();
                double lng = l.getLng();
                double newLat = BDToGPS.wgs2GCJ(lat, lng)[0];
                double newLng = BDToGPS.wgs2GCJ(lat, lng)[1];
                String myTitle = TimeUtil.gmtToLocalTimeInHour(l.getTimestamp());
                MyItem item = new MyItem(newLat, newLng, myTitle);
                String title = "timeStamp:" + l.getTimestamp();

                title += ";url:" + mainDevice.deviceImageURL;
                title += ";charging:";

                item.setTitle(title);
                LogUtils.i("NewNBTrackerMapActivity", "getInfoWindowA  title " + title);
                item.setSnippet("");
                if (locations.size() >= 2) {
                    if (count == 0) {
                        item.setStart(0);
                        currentHistoryBean = l;
                    } else if (count == locations.size() - 1) {
                        item.setStart(1);
                    }
                } else {
                    currentHistoryBean = l;
                }

                count += 1;
                LogUtils.i("NewNBTrackerMapActivity", "NewNBTrackerMapActivity " + l.toString());
                int accuracy = 20;
                try {
                    accuracy = Integer.parseInt(l.getAccuracy());
                } catch (NumberFormatException e) {

                }
                if (SharedPreferencesHelper.getInstance().getAccuracyFlag()) {

                    showMapCircle(item.getPosition(), accuracy);
                    Log.e("postion", "postion==" + item.getPosition() + "accuracy===" + accuracy);

                }
            }
        }
    }

    private void refreshStripeDeviceModel() {
        Api.getDeviceInfoByImei(mContext, imei, new com.lzy.okgo.callback.StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // A 403 is treated as a lost session: cookies and saved login data are wiped, push
                // is unregistered, and an event is posted for the app to handle.
                if (response.code() == 403) {
                    NetMessageEvent netMessageEvent = new NetMessageEvent();
                    netMessageEvent.setRequest("cookis_errey");
                    PushUtils.unregisterWithZendesk();
                    SPCookieStore spCookieStore = new SPCookieStore(mContext);
                    spCookieStore.removeAllCookie();
                    DateUtil.saveEmailPassword(mContext, "");
                    DateUtil.saveEmailInfo(mContext, "", "");

                    EventBus.getDefault().post(netMessageEvent);
                }
                // On success the parsed device replaces mainDevice and is stored through the DAO
                // before the service and the UI are updated from it.
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        String str = response.body();
                        JSONObject _json = new JSONObject(str);
                        DeviceModel deviceModel = new Gson().fromJson(_json.toString(), DeviceModel.class);
                        mainDevice = deviceModel;
                        isInTraceMode = mainDevice.isInTraceMode;
                        LogUtils.i("NewNBTrackerMapActivity", "Updatadevic name" + deviceModel.toString());

                        deviceModelDao.add(deviceModel);
                        if (mService != null) {
                            mService.checkNBTraceMode(deviceModel.mac, deviceModel);
                            LogUtils.i("NewNBTrackerMapActivity", "checkNBTraceMode555==" + deviceModel.isInTraceMode);
                            mService.showNBTrackIcon(deviceModel.mac, deviceModel);
                        }
                        if (mainDevice.lastLocation != null) {
                            // Vibrates only when both the previous and the new update times are
                            // non-empty and differ, so the first load after opening never
                            // vibrates.
                            if (!TextUtils.isEmpty(lastLocationUpdateTime) && !TextUtils.isEmpty(mainDevice.lastLocation.updateTime)) {
                                if (!lastLocationUpdateTime.equals(mainDevice.lastLocation.updateTime)) {
                                    openVibrator();
                                }
                            }
                            lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
                        }

                        // Keeps the previous and current last locations as a pair so
                        // overlayAddItem can compare them; the old one becomes null on the first
                        // refresh.
                        traceLocationOld = traceLocationNew;
                        traceLocationNew = mainDevice.lastLocation;
                        overlayAddItem();
                        showLiveStateIcon();
                        showTrackerStateIcon();
                        showConnectState();
                        showSafeState();

                    } catch (JsonSyntaxException e) {
                    } catch (JSONException e) {
                    }
                }

            }

            @Override
            public void onError(Response<String> response) {
                // Failures are only logged, and the map keeps showing the previous data.
                super.onError(response);
                LogUtils.i("NewNBTrackerMapActivity", " shareWith: onFailure: " + response.message());
            }
        });
    }


    /**
     * Sends the Car mode with a reporting interval of 1 only when the device has no working mode
     * yet. Returns true if a request was sent and false otherwise, including when mainDevice is
     * null.
     */
    private boolean updateDeviceWorkingMode() {

        if (mainDevice != null && mainDevice.workingMode == null) {
            // The token goes in the query string, while the request body is the JSON built below;
            // the SharedDeviceBean above is filled but not sent.
            String uri = "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance().getToken();
            SharedDeviceBean bean = new SharedDeviceBean();
            bean.imei = mainDevice.imei;
            bean.workingMode = "Car";
            bean.reportingInterval = 1;

            String json = "";
            try {


                JSONObject reqObject = new JSONObject();
                reqObject.put("imei", mainDevice.imei);
                reqObject.put("workingMode", "Car");
                reqObject.put("reportingInterval", 1);
                json = reqObject.toString();
            } catch (JSONException e) {
            }

            Api.updateDeviceInfo(mContext, uri, json, new com.lzy.okgo.callback.StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response.code() == 403) {
                        NetMessageEvent netMessageEvent = new NetMessageEvent();
                        netMessageEvent.setRequest("cookis_errey");
                        PushUtils.unregisterWithZendesk();
                        SPCookieStore spCookieStore = new SPCookieStore(mContext);
                        spCookieStore.removeAllCookie();
                        DateUtil.saveEmailPassword(mContext, "");
                        DateUtil.saveEmailInfo(mContext, "", "");

                        EventBus.getDefault().post(netMessageEvent);
                    }
                    if (response.code() == 200 && response.isSuccessful()) {

                        try {

                            String str = response.body();
                            LogUtils.i("222222", str);

                            JSONObject _json = new JSONObject(str);
                            DeviceModel deviceModel = new Gson().fromJson(_json.toString(), DeviceModel.class);

                            mainDevice = deviceModel;
                            isInTraceMode = mainDevice.isInTraceMode;


                            deviceModelDao.add(deviceModel);
                            if (mService != null) {
                                mService.checkNBTraceMode(deviceModel.mac, deviceModel);
                                LogUtils.i("NewNBTrackerMapActivity", "checkNBTraceMode666=" + deviceModel.isInTraceMode);
                                mService.showNBTrackIcon(deviceModel.mac, deviceModel);
                            }
                            if (mainDevice.lastLocation != null) {
                                // Unlike refreshStripeDeviceModel, this compares without an
                                // emptiness check, so lastLocationUpdateTime must already be set
                                // before this response arrives.
                                if (!lastLocationUpdateTime.equals(mainDevice.lastLocation.updateTime)) {
                                    openVibrator();
                                }
                                lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
                            }
                            LogUtils.i("NewNBTrackerMapActivity", " shareWith: refreshListadb: " + mainDevice.toString());

                            showLiveStateIcon();
                            showTrackerStateIcon();
                            showSafeState();


                        } catch (JsonSyntaxException e) {
                        } catch (JSONException e) {
                        }
                    }

                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                }


            });

            return true;
        }

        return false;
    }

}
