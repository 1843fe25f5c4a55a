package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.dalnero.nbiot.model.MyItem;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.utils.BDToGPS;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.nbiot.utils.StringsubstrUtil;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Map screen for one NB tracker. It keeps the marker, the live-trace polyline and the camera in
 * step with service state and with events from the event bus.
 */
public class NewNBTrackerMapActivity extends BaseFragmentActivity implements  LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener {
    private Context mContext;
    private BleProfileService mService;
    private Location currentLocation;//谷歌地图定位最新位置
    private String lastLocationUpdateTime;
    private GoogleMap googleMap;
    private MyHandler mHandler;
    private DeviceModelDao deviceModelDao;
    private boolean oldNetConnected = false;
    private boolean oldConnected = false;
    private int oldCharging = 0;
    private int charging = 0;
    private String oldBattery = "";
    private boolean hadCamerLevel = false;
    private DeviceModel.LocationBean traceLocationOld, traceLocationNew;
    private DeviceModel mainDevice;
    private Marker historyMark = null;
    private TextView txtHistroyBotton;
    private ArrayList<LocationHistoryBean> locations = new ArrayList<>();
    private boolean isInTraceMode = false;//是否进入追踪模式，默认不是
    private NBDeviceBean.TRACEICON traceicon = NBDeviceBean.TRACEICON.ICON_NULL;
    private String oldMarkState;
    private List<DeviceModel.SafePlaceBean> oldList;
    private int locationPerson = -1;
    private String mac;


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNBDeviceConnSate(NBMessageEvent nbMessageEvent) {
        LogUtils.i("NBMessageEventCode===", nbMessageEvent.code);
        if (nbMessageEvent.code.equals("MESSAGE_DEVICE_NOT_RING")) {
            // mac must be set before ring events arrive, or this equals call throws.
            if (mac.equals(nbMessageEvent.mac)) {
                showFindButtonView(0);
            }

        } else if (nbMessageEvent.code.equals("MESSAGE_DEVICE_RING")) {
            if (mac.equals(nbMessageEvent.mac)) {
                showFindButtonView(2);
            }

        } else if (nbMessageEvent.code.equals("MESSAGE_DEVICE_BLE_BATT_INFO")) {
            // Battery events from other devices are ignored. The updated bean is saved before the
            // marker is redrawn.
            if (mainDevice!=null&&mainDevice.imei.equals(nbMessageEvent.imei)) {
                mainDevice.charging = nbMessageEvent.data2;
                mainDevice.battery = Integer.toString(nbMessageEvent.data3);
                charging = nbMessageEvent.data2;
                deviceModelDao.add(mainDevice);
                Log.i("NewNBTrackerMapActivity", "充电状态" + nbMessageEvent.data2);

                overlayAddItem();
            }
        } else if (nbMessageEvent.code.equals("MESSAGE_DEVICE_LIVE_TRACE_INFO")) {
            if (mainDevice!=null&&mainDevice.imei.equals(nbMessageEvent.imei)) {
                // The two checks below fire only when the live state actually flips. Entering live
                // clears the map at once and redraws after 3000 ms. Leaving live redraws after
                // 1000 ms. removeMessages keeps one pending 1002 message at most.
                if (isInTraceMode != nbMessageEvent.isEnable) {
                    //从无进入live，取消显示信息
                    if (!isInTraceMode) {
                        googleMap.clear();
                        mHandler.removeMessages(1002);
                        mHandler.sendEmptyMessageDelayed(1002, 3000);
                        LogUtils.i("NewNBTrackerMapActivity", "isInTraceMode MESSAGE_DEVICE_LIVE_TRACE_INFO  开始 Trace");
                    }
                }
                if (isInTraceMode != nbMessageEvent.isEnable) {
                    //从live进入无，取消显示信息
                    if (isInTraceMode) {
                        mHandler.removeMessages(1002);
                        mHandler.sendEmptyMessageDelayed(1002, 1000);
                        LogUtils.i("NewNBTrackerMapActivity", "isInTraceMode MESSAGE_DEVICE_LIVE_TRACE_INFO  **停止 Trace**");
                        // The event posted below is the incoming one, changed in place: its code,
                        // mac and imei are overwritten before the repost.
                        new NBMessageEvent();
                        nbMessageEvent.code = "MESSAGE_LIVE_TRACK_OVER";
                        nbMessageEvent.mac = mainDevice.mac;
                        nbMessageEvent.imei = mainDevice.imei;
                        EventBus.getDefault().post(nbMessageEvent);
                    }
                }
                // Store the new state only after both transition checks. They compare against the
                // previous value.
                this.isInTraceMode = nbMessageEvent.isEnable;
                LogUtils.i("NewNBTrackerMapActivity", "isInTraceMode MESSAGE_DEVICE_LIVE_TRACE_INFO  " + isInTraceMode);
            }
        } else if (nbMessageEvent.code.equals("MESSAGE_DEVICE_LIVE_TRACE_SHOW")) {
            showLiveStateIcon();
            showTrackerStateIcon();
            refreshStripeDeviceModel();
            overlayAddItem();
            LogUtils.i("NewNBTrackerMapActivity", "MESSAGE_DEVICE_LIVE_TRACE_SHOW");
        } else if (nbMessageEvent.code.equals("MESSAGE_DEVICE_LIVE_TRACE_OVER_INFO")) {
            // With no map yet there is nothing to clear. The next overlayAddItem call draws from
            // current state.
            if (googleMap == null) {
                return;
            } else {
                googleMap.clear();
                overlayAddItem();
            }
        }
    }

    //追踪模式覆盖物处理
    private void overlayAddItem() {
        // overlayAddItem runs only when both the map and the service are ready. mainDevice is
        // dereferenced without a check, so it must be set as well.
        if (googleMap == null) {
            return;
        }
        if (mService == null) {
            return;
        }
        traceicon = mService.getNBTraceIcon(mainDevice.mac);
        LogUtils.i("overlayAddItem", "traceicon" + traceicon);
        // && binds tighter than ||, so ICON_ENTERING and ICON_ENTERINGED take the trace branch
        // whatever getNBTraceMode returns. Only ICON_ENTERED also needs the mode to be
        // ENTERED_TRACE.
        if (mService.getNBTraceMode(mainDevice.mac) == NBDeviceBean.TRACEMODE.ENTERED_TRACE && traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERINGED) {
            if (mService == null) {
                return;
            }
            // With no trace point yet there is nothing to draw. The camera centres on the phone's
            // own fix at zoom 15.5, if there is one.
            if (traceLocationOld == null && traceLocationNew == null) {
                LogUtils.i("1111111", "traceLocationOld");
                if (currentLocation != null) {
                    LogUtils.i("CameraUpdateFactory", "FFF");
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 15.5f));
                }
                return;

            } else {
                // First trace point: the map is wiped so no earlier markers or lines remain, and
                // only this point is drawn.
                if (traceLocationOld == null) {
                    googleMap.clear();//进入清除所有覆盖物
                    // Trace coordinates are converted from WGS-84 before plotting. Index 0 is
                    // latitude and index 1 is longitude.
                    double[] ddd = BDToGPS.wgs2GCJ(traceLocationNew.latitude, traceLocationNew.longitude);
                    double latitude = ddd[0];
                    double longitude = ddd[1];
                    MyItem itemA = new MyItem(latitude, longitude, "");
                    // The title packs the marker fields as semicolon-separated key:value pairs,
                    // for example "name:X;url:U;charging:1;battery:80;live:0;hardware:H".
                    String title = "name:" + mainDevice.name;
                    title += ";url:" + mainDevice.deviceImageURL;
                    title += ";charging:" + charging;
                    title += ";battery:" + mainDevice.battery;
                    title += mainDevice.isInTraceMode ? ";live:1" : ";live:0";
                    title += ";hardware:" + mainDevice.hardware;
                    itemA.setTitle(title);
                    if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED) {
                        LogUtils.i("NewNBTrackerMapActivity", "show=0000000");
                        String show = getString(R.string.last_seen_just_now);
                        // Speed is shown only when the newest history entry has a non-empty,
                        // non-zero speed.
                        if (locations != null && locations.size() > 0 && !TextUtils.isEmpty(locations.get(0).getSpeed()) && !locations.get(0).getSpeed().equals("0")) {
                            // km/h to mph
                            int speed = (int) (Integer.parseInt(locations.get(0).getSpeed()) * 0.6213712);
                            if (speed <1) {
                                show = getString(R.string.last_seen_just_now) + "  <1 mph";
                            } else {
                                show = getString(R.string.last_seen_just_now) + "  " + speed + " mph";
                            }
                        }
                        itemA.setSnippet(show);
                    } else if(mService.getNBConnectState(mainDevice.mac)) {
                        LogUtils.i("NewNBTrackerMapActivity", "show=111111");
                        itemA.setSnippet(getString(R.string.last_seen_just_now));
                    } else if (mainDevice.isConnected) {
                        if(mService.getNBConnectState(mainDevice.mac)){
                            itemA.setSnippet(getString(R.string.last_seen_just_now));
                        }else{
                            itemA.setSnippet(mContext.getString(R.string.connected_with) + " " + mainDevice.phoneName);
                        }
                    }else if (mainDevice.lastLocation != null && mainDevice.lastLocation.updateTime != null) {
                        lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
                        itemA.setSnippet(String.format(showSafePlaceString(), TimeUtil.gmtToLocalTimeInHour(lastLocationUpdateTime)));
                    }
                    itemA.setStart(2);
                    // While a history marker is on the map, the live marker is not drawn over it.
                    if (historyMark == null) {
                        showMapMark(itemA, latitude, longitude);
                    }


                    LogUtils.i("NewNBTrackerMapActivity", "hadCamerLevel" + hadCamerLevel);
                    // Before the user has set a zoom, the camera follows the device at zoom 15.5.
                    // This happens only when locationPerson is 0 and the icon is ENTERED or
                    // ENTERING.
                    if (!hadCamerLevel) {
                        if ((traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING) && locationPerson == 0) {
                            LogUtils.i("CameraUpdateFactory", "EEE");
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15.5f));
                        }
                    } else {
                        float cameraLevel = googleMap.getCameraPosition().zoom;
                        if (locationPerson == 0) {
                            LogUtils.i("CameraUpdateFactory", "DDD");
                        }
                    }
                } else {
                    // Later trace points append one segment from the previous point to the new
                    // one. The map is not cleared, so the path builds up segment by segment.
                    double[] oldLatlong = BDToGPS.wgs2GCJ(traceLocationOld.latitude, traceLocationOld.longitude);
                    LatLng oldlocaLatlong = new LatLng(oldLatlong[0], oldLatlong[1]);
                    double[] newLatlong = BDToGPS.wgs2GCJ(traceLocationNew.latitude, traceLocationNew.longitude);
                    LatLng newlocaLatlong = new LatLng(newLatlong[0], newLatlong[1]);
                    // This always evaluates to 0, so the first line colour is always used. It
                    // throws if mapLineColor is empty.
                    int active = 0 % Constant.mapLineColor.length;
                    LogUtils.i("NewNBTrackerMapActivity", "NewNBTrackerMapActivity active.equals " + active);
                    PolylineOptions polylineOption = generateOption(generateColor(active));
                    polylineOption.add(oldlocaLatlong);
                    polylineOption.add(newlocaLatlong);
                    LogUtils.i("loca", "la" + oldlocaLatlong.latitude + "Long=" + oldlocaLatlong.longitude);
                    googleMap.addPolyline(polylineOption);
                    //点位
                    double[] k = BDToGPS.wgs2GCJ(traceLocationNew.latitude, traceLocationNew.longitude);
                    double latitude = k[0];
                    double longitude = k[1];
                    MyItem itemA = new MyItem(latitude, longitude, "");
                    String title = "name:" + mainDevice.name;
                    title += ";url:" + mainDevice.deviceImageURL;
                    title += ";charging:" + charging;
                    title += ";battery:" + mainDevice.battery;
                    title += mainDevice.isInTraceMode ? ";live:1" : ";live:0";
                    title += ";hardware:" + mainDevice.hardware;
                    itemA.setTitle(title);
                    if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED) {
                        String show = getString(R.string.last_seen_just_now);
                        if (locations != null && locations.size() > 0 && !TextUtils.isEmpty(locations.get(0).getSpeed()) && !locations.get(0).getSpeed().equals("0")) {
                            // Here the speed goes through StringsubstrUtil.getSpeed rather than
                            // parseInt. The same conversion and "<1 mph" rule apply.
                            int speed = (int) (StringsubstrUtil.getSpeed(locations.get(0).getSpeed()) * 0.6213712f);
                            if (speed < 1) {
                                show = getString(R.string.last_seen_just_now) + "  <1 mph";
                            } else {
                                show = getString(R.string.last_seen_just_now) + "  " + speed + " mph";
                            }
                        }
                        itemA.setSnippet(show);
                    } else if(mService.getNBConnectState(mainDevice.mac)){
                        itemA.setSnippet(String.format(showSafePlaceString(), TimeUtil.gmtToLocalTimeInHour(lastLocationUpdateTime)));
                    }else if (mainDevice.isConnected) {
                        if(mService.getNBConnectState(mainDevice.mac)){
                            String show = getString(R.string.last_seen_just_now);
                        }else{
                            itemA.setSnippet(mContext.getString(R.string.connected_with) + " " + mainDevice.phoneName);
                        }
                    } else if (mainDevice.lastLocation != null && mainDevice.lastLocation.updateTime != null) {
                        lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
                        itemA.setSnippet(String.format(showSafePlaceString(), TimeUtil.gmtToLocalTimeInHour(lastLocationUpdateTime)));
                    }
                    itemA.setStart(2);
                    if (historyMark == null) {
                        showMapMark(itemA, latitude, longitude);
                    }
                    // When the user has already zoomed, the current zoom is kept while
                    // re-centring. Otherwise ENTERED uses 15.5 and other icons use 16.
                    float firstMapLevel = googleMap.getCameraPosition().zoom;
                    if (hadCamerLevel) {
                        if (locationPerson == 0) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), firstMapLevel));
                            LogUtils.i("CameraUpdateFactory", "AAAAA");
                        }
                    } else {
                        if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED) {
                            if (locationPerson == 0) {
                                LogUtils.i("CameraUpdateFactory", "BBBB");
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15.5f));
                            }
                        } else if (locationPerson == 0) {
                            LogUtils.i("CameraUpdateFactory", "CCC");
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
                        }
                    }
                    LogUtils.i("NewNBTrackerMapActivity", "CameraUpdateFactory.newLatLngZoom11111: " + firstMapLevel);
                }
            }
        } else {
            // Not in trace mode. Drawing stops while a trace is starting, running or stopping, and
            // also unless the history button shows the closed label.
            traceicon = mService.getNBTraceIcon(mainDevice.mac);
            //无追踪状态并连接
            if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED || traceicon == NBDeviceBean.TRACEICON.ICON_EXITING) {
                return;
            }
            if (!txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                return;
            }
            DeviceModel.LocationBean lastLoction = mainDevice.getLastLocation();
            // With no device location, the camera falls back to the phone's own fix. With a zoom
            // already chosen it keeps that zoom; otherwise it uses 16. The method then returns at
            // the next check.
            if (mainDevice.getLastLocation() == null) {
                if (currentLocation != null) {
                    double oldLatitude = currentLocation.getLatitude();
                    double oldLongitude = currentLocation.getLongitude();
                    double[] k = BDToGPS.wgs2GCJ(oldLatitude, oldLongitude);
                    double latitude = k[0];
                    double longitude = k[1];
                    float firstMapLevel = googleMap.getCameraPosition().zoom;
                    if (hadCamerLevel) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), firstMapLevel));
                    } else {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 16));
                    }
                }
            }
            if (lastLoction == null) return;
            // Skips the redraw when nothing shown on the marker has changed since the last draw.
            // oldList is compared by reference, so a new safe-place list object forces a redraw
            // even when its contents are equal.
            if (oldMarkState != null && oldMarkState.equals(lastLoction.updateTime) && oldNetConnected == mainDevice.isConnected && oldCharging == charging && oldBattery.equals(mainDevice.battery) && oldConnected==mService.getNBConnectState(mainDevice.mac)&&oldList == mainDevice.getSafePlaces())
                return;
            double oldLatitude = lastLoction.latitude;
            double oldLongitude = lastLoction.longitude;
            // Record what is about to be drawn so the next call can detect an unchanged state.
            // oldCharging takes the device's charging field, while the comparison above uses the
            // charging field of this activity, so the two can differ.
            oldMarkState = lastLoction.updateTime;
            oldNetConnected = mainDevice.isConnected;
            oldCharging = mainDevice.charging;
            oldBattery = mainDevice.battery;
            oldConnected = mService.getNBConnectState(mainDevice.mac);

            double[] k = BDToGPS.wgs2GCJ(oldLatitude, oldLongitude);
            double latitude = k[0];
            double longitude = k[1];
            LatLng locaLatlong = new LatLng(latitude, longitude);
            String show = TimeUtil.gmtToLocalTimeInHour(lastLoction.updateTime);
            MyItem itemA = new MyItem(latitude, longitude, show);
            String title = "name:" + mainDevice.name;
            title += ";url:" + mainDevice.deviceImageURL;
            title += ";charging:" + charging;
            title += ";battery:" + mainDevice.battery;
            // Outside trace mode the marker always reports live:0.
            title += ";live:" + 0;
            title += ";hardware:" + mainDevice.hardware;
            itemA.setTitle(title);
            LogUtils.i("NewNBTrackerMapActivity", "getInfoWindowA  title " + title);
            if(mService.getNBConnectState(mainDevice.mac)){
                itemA.setSnippet(getString(R.string.last_seen_just_now));
            }else if (mainDevice.isConnected) {
                if(mService.getNBConnectState(mainDevice.mac)){
                    itemA.setSnippet(String.format(showSafePlaceString(), TimeUtil.gmtToLocalTimeInHour(lastLocationUpdateTime)));
                }else{
                    itemA.setSnippet(mContext.getString(R.string.connected_with) + " " + mainDevice.phoneName);
                }
            } else {
                itemA.setSnippet(String.format(showSafePlaceString(), TimeUtil.gmtToLocalTimeInHour(lastLoction.updateTime)));
            }
            itemA.setStart(2);
            // The circle radius defaults to 20 when accuracy does not parse as an integer.
            int accuracy = 20;
            try {
                accuracy = Integer.parseInt(String.valueOf(lastLoction.accuracy));
            } catch (NumberFormatException e) {
            }
            // The accuracy circle is drawn only when the saved preference enables it.
            if (SharedPreferencesHelper.getInstance().getAccuracyFlag()) {
                showLastLocationMapCircle(itemA.getPosition(), accuracy);
            }
            // Safe places, alert points and the marker are added together. All of them are skipped
            // while a history marker is shown.
            if (historyMark == null) {
                //是否显示安全区范围
                overlaySafePlaceAddItem();
                //气泡按钮和地图任务点
                overlayAlertLocationAddItem();
                //mark显示
                showMapMark(itemA, latitude, longitude);
            }
            float firstMapLevel = googleMap.getCameraPosition().zoom;
            // Only the first placement uses zoom 16. After that the user's current zoom is kept.
            // The camera moves only when locationPerson is 0.
            if(!hadCamerLevel){
                firstMapLevel = getMapLevel();
                if (locationPerson == 0) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locaLatlong, 16));
                }
            }else if (locationPerson == 0) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locaLatlong, firstMapLevel));
            }
        }


    }




}
