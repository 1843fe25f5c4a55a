package com.dalnero.nbiot.ui.newDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bigkoo.pickerview.view.TimePickerView;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.activity.NetReadyCreateSignInActivity;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.dalnero.nbiot.utils.BDToGPS;
import com.dalnero.nbiot.utils.PushUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;

/*
 * Tracker map screen: click dispatch for the map controls, lifecycle callbacks
 * and handling of incoming network messages.
 */
public class NewNBTrackerMapActivity extends BaseFragmentActivity
        implements LocationListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener {

    private Context mContext;
    private BottomSheetBehavior<LinearLayout> mBehavior;
    private String loadDate;
    private boolean isExpanded = false;
    private LinearLayout rlBottom, llHistroyBottom;
    private RelativeLayout rlMapIcon, rlProgressbar;
    private ImageView nb_sharing_data;
    private LinearLayout rlMapLayout2;
    private LinearLayout rl_map_icon_2;
    private String lastLocationUpdateTime;

    private DeviceModel.LocationBean traceLocationNew;
    private DeviceModel.LocationBean traceLocationOld;
    private String oldMarkState;
    private GoogleMap googleMap;
    private BleProfileService mService;

    private String mac;
    private TextView txtHistroyBotton;

    private DeviceModelDao deviceModelDao;
    private DeviceModel mainDevice;

    private TimePickerView pvCustomTime;
    private String imei;
    private TextView tvDate;
    private MapView mMapView;

    private LinearLayout llNextDay;

    private boolean isFist = false;
    private Marker historyMark = null;
    private LocationHistoryBean currentHistoryBean;
    private ArrayList<LocationHistoryBean> locations = new ArrayList<>();

    private Location currentLocation;
    private MyHandler mHandler;
    private boolean isInTraceMode = false;
    private NBDeviceBean.TRACEICON traceicon = NBDeviceBean.TRACEICON.ICON_NULL;

    private int locationPerson = -1;

    public static NewNBTrackerMapActivity _instance = null;

    public void doClick(View v) {
        // Every control, including back, is ignored until the service is bound and a mac is known.
        if (mService != null && mac != null) {
            switch (v.getId()) {
                case R.id.fl_nb_back:
                case R.id.map_nb_backbutton:
                    finish();
                    break;
                case R.id.map_nb_findbutton:
                    mService.targetNBAlarm(mac);
                    break;
                case R.id.map_nb_history_button:
                case R.id.map_nb_history_layout:
                    // The toggle reads the button's own text: the history_closed label means
                    // history is shut and this tap opens it. Any other text closes it, so the
                    // label has to stay in step with the state.
                    if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                        openHe();
                        nb_sharing_data.setVisibility(View.VISIBLE);
                        refreshStripeDeviceModel();
                        overlayAddItem();
                        txtHistroyBotton.setText(R.string.history_6);
                        rlBottom.setVisibility(View.GONE);
                        rlMapIcon.setVisibility(View.GONE);
                        rlProgressbar.setVisibility(View.VISIBLE);
                        if (mBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            rlMapLayout2.setVisibility(View.VISIBLE);
                        } else {
                            rlMapLayout2.setVisibility(View.VISIBLE);
                        }
                        llHistroyBottom.setVisibility(View.VISIBLE);
                        displayPolylineAndCluster(locations);
                        if (currentHistoryBean != null) {
                            double lat = currentHistoryBean.getLat();
                            double lng = currentHistoryBean.getLng();
                            displayMapCameraCenter(BDToGPS.wgs2GCJ(lat, lng)[0], BDToGPS.wgs2GCJ(lat, lng)[1]);
                        }
                    } else {
                        colosehe();
                        nb_sharing_data.setVisibility(View.GONE);
                        // The history marker is removed and set to null, so a later open never
                        // touches a marker that is already off the map.
                        if (null != historyMark) {
                            historyMark.remove();
                            historyMark = null;
                        }
                        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        refreshStripeDeviceModel();
                        rlProgressbar.setVisibility(View.GONE);
                        txtHistroyBotton.setText(R.string.history_closed);
                        rlBottom.setVisibility(View.VISIBLE);
                        rlMapIcon.setVisibility(View.GONE);
                        llHistroyBottom.setVisibility(View.GONE);
                        rlMapLayout2.setVisibility(View.VISIBLE);
                        // clear removes every overlay on the map, including the device marker.
                        // Resetting the old trace point and re-adding markers here redraws only
                        // the current position.
                        googleMap.clear();
                        traceLocationOld = null;
                        traceLocationNew = mainDevice.lastLocation;
                        overlayAddItem();
                        isExpanded = false;
                    }
                    break;
                case R.id.fl_nb_setting:
                case R.id.map_nb_settingsbutton_bg:
                    Intent intentSet = new Intent();
                    intentSet.putExtra("imei", mainDevice.imei);
                    intentSet.putExtra("mac", mac);
                    intentSet.setClass(mContext, NewNBTrackerSettingsActivity.class);
                    startActivity(intentSet);
                    break;
                case R.id.fl_nb_locate_2:
                case R.id.fl_nb_locate:
                case R.id.map_nb_locate:
                case R.id.map_nb_locate_2:
                    isFist = true;
                    // The locate buttons cycle through three views: 0 centres on the device, 1 on
                    // the phone, 2 frames both. The field starts at -1, so the first tap always
                    // lands on 0.
                    ++locationPerson;
                    if (locationPerson >= 3) {
                        locationPerson = 0;
                    }
                    // Each view does nothing when its position is missing, but the counter has
                    // already moved on, so the next tap goes to the next view.
                    if (locationPerson == 0) {
                        if (mainDevice != null && mainDevice.lastLocation != null) {
                            DeviceModel.LocationBean bean = mainDevice.lastLocation;
                            double lat = bean.latitude;
                            double lon = bean.longitude;
                            displayMapCameraCenter(BDToGPS.wgs2GCJ(lat, lon)[0], BDToGPS.wgs2GCJ(lat, lon)[1], 16);
                            LogUtils.i("NewNBTrackerMapActivity", "locationPerson===" + locationPerson);
                        }
                    } else if (locationPerson == 1) {
                        if (currentLocation != null) {
                            LogUtils.i("NewNBTrackerMapActivity", "locationPerson===" + locationPerson);
                            displayMapCameraCenter(currentLocation.getLatitude(), currentLocation.getLongitude(), 16);
                        }
                    } else {
                        if (currentLocation != null
                                && mainDevice != null && mainDevice.lastLocation != null) {
                            DeviceModel.LocationBean location = mainDevice.lastLocation;
                            // The device position is converted with BDToGPS.wgs2GCJ before it is
                            // compared, while the phone's own Location is used as it is.
                            double lat = BDToGPS.wgs2GCJ(location.latitude, location.longitude)[0];
                            double lng = BDToGPS.wgs2GCJ(location.latitude, location.longitude)[1];
                            double lat1, longitude1, lat2, longitude2, lat3, longitude3, lat4,
                                    longitude4;
                            double subLat = Math.abs(currentLocation.getLatitude() - lat);
                            double subLng = Math.abs(currentLocation.getLongitude() - lng);
                            // Corners of a box holding both the device and the phone, padded by their distance
                            if (lat > currentLocation.getLatitude()) {
                                if (lng > currentLocation.getLongitude()) {
                                    lat1 = lat + subLat;
                                    longitude1 = lng + subLng;
                                    lat2 = lat1;
                                    longitude2 = currentLocation.getLongitude() - subLng;
                                    lat3 = currentLocation.getLatitude() - subLat;
                                    longitude3 = lng + subLng;
                                    lat4 = lat3;
                                    longitude4 = currentLocation.getLongitude() - subLng;
                                } else {
                                    lat1 = lat + subLat;
                                    longitude1 = currentLocation.getLongitude() + subLng;
                                    lat2 = lat1;
                                    longitude2 = lng - subLng;
                                    lat3 = currentLocation.getLatitude() - subLat;
                                    longitude3 = currentLocation.getLongitude() + subLng;
                                    lat4 = lat3;
                                    longitude4 = lng - subLng;
                                }
                            } else {
                                if (lng > currentLocation.getLongitude()) {
                                    lat1 = currentLocation.getLatitude() + subLat;
                                    longitude1 = lng + subLng;
                                    lat2 = currentLocation.getLatitude() + subLat;
                                    longitude2 = currentLocation.getLongitude() - subLng;
                                    lat3 = lat - subLat;
                                    longitude3 = lng + subLng;
                                    lat4 = lat3;
                                    longitude4 = currentLocation.getLongitude() - subLng;
                                } else {
                                    lat1 = currentLocation.getLatitude() + subLat;
                                    longitude1 = currentLocation.getLongitude() + subLng;
                                    lat2 = lat1;
                                    longitude2 = lng - subLng;
                                    lat3 = lat - subLat;
                                    longitude3 = currentLocation.getLongitude() + subLng;
                                    lat4 = lat3;
                                    longitude4 = lng - subLng;
                                }
                            }
                            // Only the builder uses these four points, so their names and order do
                            // not decide the result; the bounds come out as the smallest box
                            // holding all four.
                            LatLng northwestCorner = new LatLng(lat1, longitude1);
                            LatLng southeastCorner = new LatLng(lat2, longitude2);
                            LatLng northwestCornerBD = new LatLng(lat3, longitude3);
                            LatLng southeastCornerBD = new LatLng(lat4, longitude4);
                            LatLngBounds bounds = LatLngBounds.builder()
                                    .include(northwestCorner)
                                    .include(southeastCorner)
                                    .include(northwestCornerBD)
                                    .include(southeastCornerBD)
                                    .build();
                            // The bounds are framed with 50 of padding instead of a fixed zoom, so
                            // both markers fit on screen whatever their distance.
                            displayMapCameraCenter(bounds, 50);
                            LogUtils.i("NewNBTrackerMapActivity", "locationPerson===" + locationPerson);
                        }
                    }
                    setLocationPersonImg();
                    break;
                case R.id.nb_map_route_2:
                    isExpanded = true;
                    openHe();
                    refreshStripeDeviceModel();
                    nb_sharing_data.setVisibility(View.VISIBLE);
                    txtHistroyBotton.setText(R.string.history_6);
                    rlBottom.setVisibility(View.GONE);
                    rlMapIcon.setVisibility(View.GONE);
                    if (mBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        rlMapLayout2.setVisibility(View.VISIBLE);
                    } else {
                        rlMapLayout2.setVisibility(View.VISIBLE);
                    }
                    llHistroyBottom.setVisibility(View.VISIBLE);
                    displayPolylineAndCluster(locations);
                    if (currentHistoryBean != null) {
                        double lat = currentHistoryBean.getLat();
                        double lon = currentHistoryBean.getLng();
                        displayMapCameraCenter(BDToGPS.wgs2GCJ(lat, lon)[0], BDToGPS.wgs2GCJ(lat, lon)[1]);
                    }

                    // This button flips the progress bar each time it is pressed, unlike the
                    // history toggle, which always shows it on open.
                    if (rlProgressbar.getVisibility() == View.VISIBLE) {
                        rlProgressbar.setVisibility(View.GONE);
                    } else {
                        rlProgressbar.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.fl_nb_live:
                    showLiveDialog();
                    break;
                case R.id.ll_last_day:
                    showWaitDialog();
                    loadDate = minusOneDay(loadDate);
                    pvCustomTime.setDate(TimeUtil.dateToCalendar(loadDate));
                    // The date label shows "today" only when loadDate equals the formatted current
                    // date. Any other day shows month and day.
                    if (loadDate.equals(getTime(Calendar.getInstance().getTime()))) {
                        tvDate.setText(getResources().getString(R.string.today));
                    } else {
                        tvDate.setText(TimeUtil.dateToMonthAndDay(loadDate));
                    }
                    getDeviceLocationHistory(imei, loadDate, true);
                    llNextDay.setVisibility(View.VISIBLE);
                    break;
                case R.id.ll_next_day:
                    showWaitDialog();
                    loadDate = addOneDay(loadDate);
                    LogUtils.i("loadDate", loadDate);
                    pvCustomTime.setDate(TimeUtil.dateToCalendar(loadDate));
                    if (loadDate.equals(getTime(Calendar.getInstance().getTime()))) {
                        tvDate.setText(getResources().getString(R.string.today));
                    } else {
                        tvDate.setText(TimeUtil.dateToMonthAndDay(loadDate));
                    }
                    getDeviceLocationHistory(imei, loadDate, true);
                    if (lastLocationUpdateTime != null && !"".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
                        // The next-day arrow is hidden once loadDate reaches today, so the user
                        // can never step into the future.
                        if (loadDate.equals(TimeUtil.getTodayday())) {
                            llNextDay.setVisibility(View.INVISIBLE);
                        } else {
                            llNextDay.setVisibility(View.VISIBLE);
                        }
                    } else if (loadDate.equals(TimeUtil.getTodayday())) {
                        llNextDay.setVisibility(View.INVISIBLE);
                    } else {
                        llNextDay.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.ll_date:
                    pvCustomTime.show();
                    LogUtils.i("showabc", "initCustomTimePickerA show");
                    break;
                case R.id.nb_map_type:
                    // The map type choice is stored under this key and flips between "normal" and
                    // "mix" on each tap. Any missing or unknown value is treated as not normal, so
                    // the first tap selects normal.
                    String fm = SharedPreferencesHelper.getInstance().getString("map fragment select");
                    if (!"normal".equals(fm)) {
                        SharedPreferencesHelper.getInstance().put("map fragment select", "normal");
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        if (!getDarkMode()) {
                            // oldMarkState is cleared before overlayAddItem so the markers are
                            // drawn again for the new map type. This happens only when dark mode
                            // is off.
                            oldMarkState = "";
                            overlayAddItem();
                        }
                    } else {
                        SharedPreferencesHelper.getInstance().put("map fragment select", "mix");
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        if (!getDarkMode()) {
                            oldMarkState = "";
                            overlayAddItem();
                        }
                    }
                    break;
                case R.id.nb_sharing_data:
                    showDownlodLoction();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * This raises the right-side icons to 250 dp above the bottom while the history sheet is open.
     * colosehe drops them back to 180 dp.
     */
    private void openHe() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_icon_2.getLayoutParams();
        // dip2px converts dp to pixels, so the gap looks the same across screen densities.
        params.bottomMargin = dip2px(mContext, 250);
        rl_map_icon_2.setLayoutParams(params);
    }

    private void colosehe() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_icon_2.getLayoutParams();
        params.bottomMargin = dip2px(mContext, 180);
        rl_map_icon_2.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        mContext = this;
        setupService();
        isFist = false;
        traceLocationOld = null;
        setUpMapIfNeeded();
        setUpLocationClientEnable();
        showImageBackground();//界面背景按资源定义来处置

        // The night-mode flag is saved on every resume, so the rest of the app reads the current
        // system setting. Any other uiMode value leaves the stored flag unchanged.
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (mode) {
            case Configuration.UI_MODE_NIGHT_NO:
                // 日间模式
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(false);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                // 夜间模式
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(true);
                break;
        }
        LogUtils.i("updateDeviceWorkingMode", updateDeviceWorkingMode() + "");
        // Message 1002 is removed before it is sent again, so repeated resumes never queue it
        // twice.
        mHandler.removeMessages(1002);
        // The delayed messages are 15000, 20000 and 10000 ms; the handler acts on them only after
        // those times.
        mHandler.sendEmptyMessageDelayed(1002, 15000);
        mHandler.sendEmptyMessageDelayed(1006, 20000);

        mHandler.sendEmptyMessageDelayed(1008, 10000);
        mHandler.sendEmptyMessageDelayed(1009, 10000);

    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        // The trace icon state is read from the service before it is cancelled, while the service
        // is still reachable.
        if (!TextUtils.isEmpty(mainDevice.mac) && mService != null) {
            traceicon = mService.getNBTraceIcon(mainDevice.mac);
        }
        setUpLocationClientDisable();
        // These queued messages are dropped so nothing fires while the screen is paused. onResume
        // queues them again.
        mHandler.removeMessages(1002);
        mHandler.removeMessages(1006);
        mHandler.removeMessages(1007);
        mHandler.removeMessages(1009);
        cancelService();
    }

    @Override
    protected void onDestroy() {
        // The static instance is cleared first, so other code stops reaching this activity while
        // it is being torn down.
        _instance = null;
        super.onDestroy();
        clearAllMarkers();
        mMapView.onDestroy();
        // The receiver is unregistered through the same LocalBroadcastManager it must have been
        // registered with.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCommonBroadcastReceiver);
        LogUtils.i("NewNBTrackerMapActivity", "superMenu onDestroy");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
        // Registration in onStart and removal in onStop keep the pair balanced; registering twice
        // without unregistering would make EventBus throw.
        EventBus.getDefault().register(this);
        LogUtils.i("NewNBTrackerMapActivity", "superMenu onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
        EventBus.getDefault().unregister(this);
        LogUtils.i("NewNBTrackerMapActivity", "superMenu onStop");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent event) {
        String mAction = event.getRequest();
        LogUtils.i("NewNBTrackerMapActivity", "onMessageEvent" + mAction);
        // Events arriving before the service is bound are dropped.
        if (mAction != null && mService != null) {
            if ("broad disconnect device lost address".equals(mAction)) {
                event.getMacAddress();
            } else if ("broad connect device current address".equals(mAction)) {
                event.getMacAddress();
            } else if ("result broadcast fcm info".equals(mAction)) {
                String address = event.getMacAddress();
                // The connection state is refreshed only for events about the device shown on this
                // screen.
                if (address.equals(mac)) {
                    showConnectState();
                }
            } else if ("cookis_errey".equals(mAction)) {
                Intent signInIntent = new Intent(mContext, NetReadyCreateSignInActivity.class);
                startActivity(signInIntent);
                Zendesk.INSTANCE.setIdentity(new JwtIdentity(null));
                PushUtils.unregisterWithZendesk();
            } else if ("requst get devic suess".equals(mAction)) {
                try {
                    String addrerss = event.getMessage();
                    // The message is parsed as JSON first, so text that is not valid JSON lands in
                    // JSONException before Gson builds the model.
                    final JSONObject obj = new JSONObject(addrerss);
                    DeviceModel deviceModel = new Gson().fromJson(obj.toString(), DeviceModel.class);
                    // The incoming model replaces mainDevice and is stored through the DAO, so
                    // later reads and the settings screen see the new data.
                    mainDevice = deviceModel;
                    isInTraceMode = deviceModel.isInTraceMode;
                    LogUtils.i("NewNBTrackerMapActivity", "Updatadevic name" + deviceModel.toString());
                    deviceModelDao.add(deviceModel);
                    if (mService != null) {
                        mService.checkNBTraceMode(deviceModel.mac, deviceModel);
                        LogUtils.i("NewNBTrackerMapActivity", "checkNBTraceMode444==" + deviceModel.isInTraceMode);
                        mService.showNBTrackIcon(deviceModel.mac, deviceModel);
                    }
                    if (mainDevice.lastLocation != null) {
                        // The phone vibrates only when the device reports a location time
                        // different from the last one seen. The newest time is then kept for the
                        // next comparison.
                        if (!lastLocationUpdateTime.equals(mainDevice.lastLocation.updateTime)) {
                            openVibrator();
                        }
                        lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
                    }
                    // The previous point becomes the old trace point before the new one is set, so
                    // overlayAddItem gets both ends of the latest step.
                    traceLocationOld = traceLocationNew;
                    traceLocationNew = mainDevice.lastLocation;
                    overlayAddItem();
                    showLiveStateIcon(); //reflesh
                    showTrackerStateIcon(); //reflesh
                    showConnectState();
                    showSafeState();
                } catch (JsonSyntaxException ex) {

                } catch (JSONException e) {

                }
            }
        }
    }
}
