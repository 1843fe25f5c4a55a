/*
 * Shows one tracker device on a Google map: its last reported location, safe places, any alert
 * point, one day's location history as a list, slider and route, and a live-trace mode that draws
 * a line between successive reports. The activity binds BleProfileService for connection, ring and
 * trace state, polls the server for a fresh DeviceModel through a Handler, and also reacts to
 * EventBus and local broadcast pushes. Most redraws go through overlayAddItem, whose branch
 * depends on the service's trace icon and on whether the history view is open. The map, service
 * and device model all arrive asynchronously, so drawing code checks each for null first.
 */
package com.dalnero.nbiot.ui.device;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.adapter.HistoryListAdapter;
import com.dalnero.cube.adapter.MapPopupOldNBAdapter;
import com.dalnero.cube.adapter.OnItemClickListener;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfGooglePlayDialog;
import com.dalnero.cube.ui.SelfLiveTraceDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.cube.utility.SystemUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.DeviceHistoryListBean;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.dalnero.nbiot.model.MyItem;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.utils.BDToGPS;
import com.dalnero.nbiot.utils.ComparatorGeocoderBean;
import com.dalnero.nbiot.utils.GeoUtil;
import com.dalnero.cube.utility.GeocoderHelper;
import com.dalnero.nbiot.utils.LocationNBHelper;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.skyfishjy.library.RippleBackground;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Besides the map-ready callback, the activity is its own fused-location listener for the phone's
 * position and its own GoogleApiClient callback target; the connection-failed, suspended and
 * my-location-click callbacks do nothing beyond their default return.
 */
public class NBTrackerMapActivity extends BaseFragmentActivity implements LocationListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener {
    private static final String TAG = "NBTrackerMapActivity";
    /**
     * Millisecond timings for the phone's own location request built into REQUEST: an update
     * roughly every 60 s, never faster than every 10 s, and batched for at most 5 s before
     * delivery.
     */
    protected static final int WAIT_LOCAL_DELAY = 5000;
    protected static final int LOCAL_DELAY = 60000;
    protected static final int FAST_LOCAL_DELAY = 10000;
    private static final int SETTINGS_CHANGE_IMG = 101;
    private TextView mCubeName;
    private TextView mCubeAddress;
    private TextView mCubeTimeStamp;
    private TextView mCubeSafeState;
    private DeviceModelDao deviceModelDao;
    private BleProfileService mService;
    private DeviceModel mainDevice;
    private Context mContext;
    private MapView mMapView;
    private ImageView mBackButton;
    private ImageView mSettingsButton;
    private ImageView mTrackStartImg;
    private ImageView mTrackLoadingImg;
    private ProgressBar mTrackLoadingBar;
    private RippleBackground mTrackLoadingRipple;
    private RippleBackground mTrackStopRipple;
    private RippleBackground mTrackEnteringRipple;
    private ImageView mTrackEnteringImg;
    private ImageView mTrackStopImg;
    private FrameLayout findLayout;
    /**
     * Snapshot of what the last-location marker showed when it was last drawn; overlayAddItem
     * compares the device's current values against these, oldMarkState and oldList, and skips the
     * whole redraw when all of them match.
     */
    private boolean oldNetConnected = false;
    private boolean oldConnected = false;
    private int oldCharging = 0;
    private String oldBattery = "";
    /**
     * Set by the camera-move listener; once true, overlayAddItem keeps the map's current zoom
     * instead of applying the stored map level from getMapLevel.
     */
    private boolean hadCamerLevel = false;
    private boolean hadTraceLevel = false;
    private TextView findButton;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    private CircleImageView circleImageView;
    private GeocoderHelper geocoderHelper;
    private String imei, mac;
    private GoogleMap googleMap;
    private Animation mAnimation;
    private FrameLayout ivLocate;
    private FrameLayout flLiveMode;
    private RotateAnimation rotateAnimation;
    private AlphaAnimation alphaAnimation;
    private ImageView ivLiveMode;
    /**
     * Handler message codes: MSG_REFRESH_DEVICE_INFO and MSG_REFRESH_NEW_HISTORY each reschedule
     * themselves, forming polling chains, while the other three each run one dialog or intent step
     * after a dialog closes.
     */
    private static final int MSG_REFRESH_DEVICE_INFO = 1002;
    private static final int MSG_HELP_DIALOG = 1003;
    private static final int MSG_HELP_EMAIL = 1004;
    private static final int MSG_GOOGLE_REATE = 1005;
    private static final int MSG_REFRESH_NEW_HISTORY = 1006;
    /**
     * Each marker field holds at most one marker of its kind; the matching show*Mark helper
     * removes the previous marker before adding a new one, so calling a helper twice never leaves
     * two markers of that kind.
     */
    private Marker deviceMarker, lastLocationMark = null, historyMark = null, safePlaceMark = null, alertMark = null;
    private final List<Marker> safePlaceMarks = new ArrayList<>();
    private MyItem mSOSMyItem;
    private static final String lastUpdateTime = "2021-02-21T23:00:21.000Z";
    /**
     * Server update time of the device's last location. A change between refreshes triggers a
     * short vibration, and its local day caps the date picker and decides when the next-day button
     * hides.
     */
    private String lastLocationUpdateTime;
    /**
     * Day whose history is shown, in the yyyy-MM-dd form getTime produces. Day stepping, the
     * picker and refreshNewHistory all rewrite it before calling getDeviceLocationHistory, which
     * appends clock times to it.
     */
    private String loadDate;
    private RecyclerView recyclerView;
    private HistoryListAdapter historyListAdapter;
    private TimePickerView pvCustomTime;
    /**
     * History points for loadDate, shared by the list adapter, the slider and the map drawing
     * code; it is cleared and refilled in place so the adapter, seek bar and drawing code all keep
     * seeing the same list object.
     */
    private ArrayList<LocationHistoryBean> locations = new ArrayList<>();
    /**
     * History point the camera centres on when the history view opens; set to the head of the list
     * after each load and to the row the user taps.
     */
    private LocationHistoryBean currentHistoryBean;
    private boolean isFirstMoveCamera = true;
    private int historyPosition = 0;
    private SelfGooglePlayDialog googlePlayDialog;
    private RadioRealButtonGroup rbgMap;
    private RadioRealButton rbgMapNormal;
    private RadioRealButton rbgMapMix;
    /**
     * Update time of the location last drawn by overlayAddItem's live-view branch. Map type
     * changes and history drawing reset it so that the next overlayAddItem call cannot match it
     * and redraws.
     */
    private String oldMarkState;
    private List<DeviceModel.SafePlaceBean> oldList;
    private SelfNoTitleSingleButtonDialog liveDialog;
    private SelfNoTitleDoubleButtonDialog liveTrackerDialog;
    private SelfLiveTraceDialog liveTrackerDialogNew;
    private LinearLayout bottomLayout;
    /**
     * Last report time for which refreshNewHistory reloaded history, so that a poll bringing no
     * new report does not trigger another network load.
     */
    private String traceModeUpdateTime;
    /**
     * Guards for showLiveStateIcon so each live state starts its animation only once instead of
     * restarting it on every poll; each branch sets at most one of them true.
     */
    private boolean isRotateRunning = false;
    private boolean isLivingState = false;
    private boolean isLivedState = false;
    public static NBTrackerMapActivity _instance;

    private LinearLayout llBottomBar;
    private LinearLayout bottomSheet;

    private BottomSheetBehavior mBehavior;
    private SmartRefreshLayout refreshLayout;

    private LinearLayout llHistroyBottom, rlBottom, llNextDay;
    private RelativeLayout rlProgressbar, rlMapLayout2;
    private RelativeLayout rlHistoryRoute, rlMapIcon;
    private TextView tvDate, tvNoData;
    private TextView txtHistroyBotton;
    private SeekBar seekBarHistory;
    private LinearLayout map_bottm_rl;

    /**
     * Phone's own latest fused location. The locate buttons centre on it and startNavigation uses
     * it as the route start; both do nothing while it is still null.
     */
    private Location currentLocation;
    /**
     * Device's last location as last read by showConnectState; showSafeState reuses it to decide
     * whether to show the cell-location notice.
     */
    private DeviceModel.LocationBean oldLastLocation;

    /**
     * Created in onCreate on the main thread, so it runs on the main looper and may touch views
     * directly; handleMessage dispatches the polling and dialog steps by message code.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_DEVICE_INFO) {
                refreshStripeDeviceModel();
                traceicon = mService.getNBTraceIcon(mainDevice.mac);
                // The next poll is sooner while tracing is changing or running: 3 s when the icon
                // is entering, entered or exiting, 15 s otherwise. The icon is read right after
                // the refresh request is sent, so it reflects the state before that response
                // arrives.
                if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING ||
                        traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED ||
                        traceicon == NBDeviceBean.TRACEICON.ICON_EXITING) {
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_INFO, 3000);
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_INFO, 15000);
                }
            } else if (msg.what == MSG_HELP_DIALOG) {
                helpMeDialog();
            } else if (msg.what == MSG_HELP_EMAIL) {
                sendHelpEmail();
            } else if (msg.what == MSG_GOOGLE_REATE) {
                openGooglePlay(mContext);
            } else if (msg.what == MSG_REFRESH_NEW_HISTORY) {
                // The history check repeats every 20 s for as long as the chain runs;
                // refreshNewHistory itself decides whether anything new needs loading.
                refreshNewHistory();
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_NEW_HISTORY, 20 * 1000);
            }
        }
    }

    private MyHandler mHandler;

    /**
     * Only these two local broadcast actions reach mCommonBroadcastReceiver; the receiver is
     * registered on LocalBroadcastManager once the service binds and unregistered in onDestroy.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE");
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.google_nbmap);
        setActionBarColor(R.color.toolbar_background_color);
        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        mac = intent.getStringExtra("mac");
        deviceModelDao = new DeviceModelDao(this);
        // The device must already exist in the local database for this IMEI, because every later
        // step dereferences mainDevice without a null check.
        mainDevice = deviceModelDao.queryByImei(imei);
        // loadDate starts at the local day of the last reported location, and falls back to today
        // when there is no last location, no update time, or the time cannot be converted.
        if (mainDevice.lastLocation != null) {
            lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
            if (lastLocationUpdateTime == null || "".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
                loadDate = getTime(Calendar.getInstance().getTime());
            } else {
                loadDate = TimeUtil.gmtToLocalTime2(lastLocationUpdateTime);
            }
        } else {
            loadDate = getTime(Calendar.getInstance().getTime());
        }
        // Order matters: initView must run before initMap so rbgMap and the other views exist by
        // the time onMapReady fires, and initData reads tvDate and llNextDay from initView.
        // mHandler is created only afterwards, so none of these steps may post to it.
        initView();
        initMap(savedInstanceState);
        initData();
        mHandler = new MyHandler();
        LogUtils.i(TAG, "superMenu onCreate");

        // Adjusts the tracker ripple margins for a few exact screen pixel sizes, after initView
        // has found the ripple views.
        showRippleMargin();
    }

    /**
     * Loads the device photo stored under the mac plus "ImagePath" preference key into the round
     * avatar, or the GPS placeholder when nothing is stored; the work is posted to the UI thread
     * because Glide targets a view.
     */
    void showImageBackground() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleConnectedRecordDBManager.getInstance().openDatabase();
                String imagePath = SharedPreferencesHelper.getInstance().getString(mac + "ImagePath");
                updateImage(imagePath, R.drawable.device_gps, circleImageView);
            }
        });
    }

    /**
     * Click handler wired from the layout. Every button, including back, is ignored until the
     * service is bound and mac is known. The history button's text doubles as the history-open
     * flag: text equal to history_closed means the live view is showing and history is hidden.
     */
    public void doClick(View view) {
        if (mService == null || mac == null) {
            return;
        }
        Intent intent;
        switch (view.getId()) {
            case R.id.fl_nb_back:
            case R.id.map_nb_backbutton:
                finish();
                break;
            case R.id.fl_nb_locate:
            case R.id.map_nb_locate:
            case R.id.fl_nb_locate_2:
            case R.id.map_nb_locate_2:
                // Centres on the phone's own position, not on the device's.
                if (currentLocation != null) {
                    displayMapCameraCenter(currentLocation.getLatitude(), currentLocation.getLongitude());
                }
                break;
            case R.id.fl_nb_map_type:
            case R.id.nb_map_type:
                // Shows or hides the normal/hybrid map type chooser; the choice itself is handled
                // by the listener set in onMapReady.
                if (rbgMap.getVisibility() == View.VISIBLE) {
                    rbgMap.setVisibility(View.INVISIBLE);
                } else {
                    rbgMap.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.fl_nb_map_type_2:
            case R.id.nb_map_type_2:
                // Shows or hides the history route panel that holds the route toggle.
                if (rlHistoryRoute.getVisibility() == View.VISIBLE) {
                    rlHistoryRoute.setVisibility(View.INVISIBLE);
                } else {
                    rlHistoryRoute.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.map_nb_history_layout:
            case R.id.map_nb_history_button:
                // Opening history: hide the live controls, draw the day's markers, circles and
                // route, and centre on currentHistoryBean. The progress bar and second icon row
                // appear only while the bottom sheet is collapsed, matching the sheet callback's
                // rule.
                if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                    txtHistroyBotton.setText(R.string.history_6);
                    rlBottom.setVisibility(View.GONE);
                    rlMapIcon.setVisibility(View.GONE);
                    openHe();
                    if (mBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        rlMapLayout2.setVisibility(View.VISIBLE);
                        rlProgressbar.setVisibility(View.VISIBLE);
                    } else {
                        rlMapLayout2.setVisibility(View.GONE);
                        rlProgressbar.setVisibility(View.GONE);
                    }
                    llHistroyBottom.setVisibility(View.VISIBLE);
                    displayPolylineAndCluster(locations);
                    if (currentHistoryBean != null) {
                        double BDlat = currentHistoryBean.getLat();
                        double BDlng = currentHistoryBean.getLng();
                        // The stored history coordinates go through BDToGPS.wgs2GCJ before use,
                        // with index 0 the latitude and index 1 the longitude; the conversion is
                        // run once per component.
                        displayMapCameraCenter(BDToGPS.wgs2GCJ(BDlat, BDlng)[0], BDToGPS.wgs2GCJ(BDlat, BDlng)[1]);
                    }
                } else {
                    // Closing history: clear the map and redraw from the last location.
                    // traceLocationOld is reset so a running live trace starts a fresh line from
                    // the current report instead of joining it to an older point.
                    colosehe();
                    txtHistroyBotton.setText(R.string.history_closed);
                    rlBottom.setVisibility(View.VISIBLE);
                    rlMapIcon.setVisibility(View.VISIBLE);
                    llHistroyBottom.setVisibility(View.GONE);
                    rlMapLayout2.setVisibility(View.GONE);
                    rlProgressbar.setVisibility(View.GONE);
                    googleMap.clear();
                    traceLocationOld = null;
                    traceLocationNew = mainDevice.lastLocation;
                    overlayAddItem();
                }
                break;
            case R.id.fl_nb_live:
                showLiveDialog();
                break;
            case R.id.map_nb_findbutton:
                mService.targetNBAlarm(mac);
                break;
            case R.id.ll_last_day:
                // Steps one day back and reloads; the next-day button always becomes visible
                // because the new day is earlier than the one shown before.
                showWaitDialog();
                loadDate = minusOneDay(loadDate);
                pvCustomTime.setDate(TimeUtil.dateToCalendar(loadDate));
                tvDate.setText(TimeUtil.dateToMonthAndDay(loadDate));
                getDeviceLocationHistory(imei, loadDate, true);
                llNextDay.setVisibility(View.VISIBLE);
                break;
            case R.id.ll_date:
                pvCustomTime.show();
                LogUtils.i("showabc", "initCustomTimePickerA show");
                break;
            case R.id.ll_next_day:
                // Steps one day forward and reloads, then hides the next-day button once the shown
                // day equals the last location's local day, or today when there is no usable last
                // location. Example: last report on day D, moving from D-1 to D hides the button.
                showWaitDialog();
                loadDate = addOneDay(loadDate);
                pvCustomTime.setDate(TimeUtil.dateToCalendar(loadDate));
                tvDate.setText(TimeUtil.dateToMonthAndDay(loadDate));
                getDeviceLocationHistory(imei, loadDate, true);

                if (lastLocationUpdateTime == null || "".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
                    if (loadDate.equals(TimeUtil.getTodayday())) {
                        llNextDay.setVisibility(View.INVISIBLE);
                    } else {
                        llNextDay.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (loadDate.equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
                        llNextDay.setVisibility(View.INVISIBLE);
                    } else {
                        llNextDay.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // Opens the device settings screen with this device's IMEI and mac.
            case R.id.fl_nb_setting:
            case R.id.map_nb_settingsbutton_bg:
                intent = new Intent();
                intent.putExtra("imei", mainDevice.imei);
                intent.putExtra("mac", mac);
                intent.setClass(mContext, com.dalnero.nbiot.ui.newDevice.NewNBTrackerSettingsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onResume() {
        // Location and service setup run on every resume because onPause undoes the location part;
        // traceLocationOld is reset so live tracing redraws from a single point.
        super.onResume();
        mMapView.onResume();
        traceLocationOld = null;
        setupService();
        setUpMapIfNeeded();
        setUpLocationClientEnable();
        showImageBackground();
        // When the device has no working mode, updateDeviceWorkingMode posts defaults and
        // refreshes the model from that response, so the plain refresh is skipped.
        if (!updateDeviceWorkingMode()) {
            refreshStripeDeviceModel();
        }
        // Pending refresh messages are removed first so only one polling chain runs, since each
        // message schedules the next. The history chain has no removal here; onPause removes it.
        mHandler.removeMessages(MSG_REFRESH_DEVICE_INFO);
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_INFO, 15 * 1000);
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_NEW_HISTORY, 20 * 1000);
        LogUtils.i(TAG, "superMenu onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        // Pausing stops the phone's location client and both polling chains, so nothing polls the
        // server while the screen is hidden.
        setUpLocationClientDisable();
        mHandler.removeMessages(MSG_REFRESH_DEVICE_INFO);
        mHandler.removeMessages(MSG_REFRESH_NEW_HISTORY);
        LogUtils.i(TAG, "superMenu onPause");
    }

    @Override
    protected void onDestroy() {
        // The local receiver registered in onServiceConnected is unregistered here and the service
        // unbound, after the MapView receives its destroy call.
        _instance = null;
        super.onDestroy();
        mMapView.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCommonBroadcastReceiver);
        cancelService();
        LogUtils.i(TAG, "superMenu onDestroy");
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
        // EventBus subscriptions are active only between onStart and onStop, so ring, battery and
        // trace pushes that arrive while the screen is stopped are not seen by this activity.
        EventBus.getDefault().register(this);
        LogUtils.i(TAG, "superMenu onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
        EventBus.getDefault().unregister(this);
        LogUtils.i(TAG, "superMenu onStop");
    }

    /**
     * Only the fcm info result for this device's mac refreshes the header; events without a
     * request code, or arriving before the service binds, are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent event) {
        String code = event.getRequest();
        if (code == null) {
            return;
        }
        if (mService == null) {
            return;
        }
        if (code.equals("broad disconnect device lost address")) {
            event.getMacAddress();
        } else if (code.equals("broad connect device current address")) {
            event.getMacAddress();
        } else if (code.equals("result broadcast fcm info")) {
            if (event.getMacAddress().equals(mac)) {
                showConnectState();
            }
        }
    }

    /**
     * Fills the header from mainDevice: name, address text and the safe/cell notice. With a live
     * service connection the ring row shows and the timestamp hides; without one the ring row
     * hides and a last-seen line with the update time shows. A cell-based location always shows a
     * fixed notice instead of an address.
     */
    private void showConnectState() {
        if (mService == null) {
            return;
        }
        mCubeName.setText(mainDevice.getName());
        if (mService.getNBConnectState(mac)) {
            findLayout.setVisibility(View.VISIBLE);
            showFindButtonView(mService.getNBAlarmFlag(mac));

            oldLastLocation = mainDevice.getLastLocation();
            // Cell-based locations are treated as too coarse for an address, so a fixed pair of
            // strings replaces both the address and the safe-state line.
            if (oldLastLocation != null && "CELL".equalsIgnoreCase(oldLastLocation.source)) {
                mCubeAddress.setText(R.string.cell_loacation_2);
                mCubeSafeState.setVisibility(View.VISIBLE);
                mCubeSafeState.setText(R.string.cell_loacation_1);
            } else {
                if (oldLastLocation != null) {
                    if (oldLastLocation.address != null && !"".equals(oldLastLocation.address)) {
                        mCubeAddress.setText(oldLastLocation.address);
                    } else {
                        // The stored location has no address, so a reverse-geocode task is queued;
                        // the callback writes the text later, an empty result shows the no-address
                        // string, and a failure leaves the field as it was.
                        geocoderHelper.addGeocoderTasks(oldLastLocation.latitude, oldLastLocation.longitude, new GeocoderHelper.OnResult() {
                            @Override
                            public void onSuccess(final String address) {
                                if ("".equals(address)) {
                                    mCubeAddress.setText(R.string.location_no_addr);
                                } else {
                                    mCubeAddress.setText(address);
                                }

                                // getLanguageEnv always returns 2, so the 14 sp address size is
                                // the one applied.
                                if (getLanguageEnv() > 1) {
                                    mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                } else {
                                    mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                }
                            }

                            @Override
                            public void onFailed(String address) {

                            }
                        });
                    }
                } else {
                    mCubeAddress.setText(R.string.location_no_addr);
                    if (getLanguageEnv() > 1) {
                        mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    } else {
                        mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }
                }
            }

            mCubeTimeStamp.setVisibility(View.GONE);
        } else {
            // Without a live connection the ring row is hidden and the find button restyled to the
            // notify label.
            findLayout.setVisibility(View.GONE);
            findButton.setTextColor(getResources().getColor(R.color.prox_black));
            findButton.setBackgroundResource(R.drawable.find_button_shape_red);
            findButton.setText(mContext.getString(R.string.notify_me));
            oldLastLocation = mainDevice.getLastLocation();
            if (oldLastLocation != null && oldLastLocation.source != null && "CELL".equalsIgnoreCase(oldLastLocation.source)) {
                mCubeAddress.setText(R.string.cell_loacation_2);
                mCubeSafeState.setVisibility(View.VISIBLE);
                mCubeSafeState.setText(R.string.cell_loacation_1);
            } else {
                if (oldLastLocation != null) {
                    if (oldLastLocation.address != null && !"".equals(oldLastLocation.address)) {
                        mCubeAddress.setText(oldLastLocation.address);
                    } else {
                        geocoderHelper.addGeocoderTasks(oldLastLocation.latitude, oldLastLocation.longitude, new GeocoderHelper.OnResult() {
                            @Override
                            public void onSuccess(final String address) {
                                if ("".equals(address)) {
                                    mCubeAddress.setText(R.string.location_no_addr);
                                } else {
                                    mCubeAddress.setText(address);
                                }

                                if (getLanguageEnv() > 1) {
                                    mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                } else {
                                    mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                }
                            }

                            @Override
                            public void onFailed(String address) {

                            }
                        });
                    }
                } else {
                    mCubeAddress.setText(R.string.location_no_addr);
                    if (getLanguageEnv() > 1) {
                        mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    } else {
                        mCubeAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }
                }
            }

            // showSafePlaceString returns a template containing %s; here the placeholder is
            // swapped for the local update time, or for a blank when the location carries no
            // update time.
            String s = showSafePlaceString();
            if (oldLastLocation == null || TextUtils.isEmpty(oldLastLocation.updateTime)) {
                LogUtils.i(TAG, " last_seen_at NULL");
                s = s.replace("%s", " ");
            } else {
                LogUtils.i(TAG, " last_seen_at " + oldLastLocation.updateTime);
                String data = DateUtil.UTC2LocalTimeHHMinDay(oldLastLocation.updateTime);
                s = s.replace("%s", data);
            }
            mCubeTimeStamp.setText(s);
            mCubeTimeStamp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Paints the ring button: a state above 0 means the device is ringing, with a filled button,
     * the ringing label and the animated GIF running; 0 or below restores the idle ring button and
     * stops the GIF. Posted to the UI thread so service callbacks may call it.
     */
    private void showFindButtonView(int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state > 0) {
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

    /**
     * Phone location from the fused provider. It is stored for the locate button and navigation,
     * handed to the service, and triggers a redraw unless a live trace is in its entered state.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        if (mService != null) {
            mService.setCurrLocation(currentLocation);
            traceicon = mService.getNBTraceIcon(mainDevice.mac);
            if (mService.getNBTraceMode(mainDevice.mac) == NBDeviceBean.TRACEMODE.ENTERED_TRACE &&
                    traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED) {
                // live tracing draws its own markers
            } else {
                overlayAddItem();
            }
        }
    }

    /**
     * The GoogleApiClient is built once and connected on every resume; onConnected then requests
     * updates, and onPause disconnects the client.
     */
    private void setUpLocationClientEnable() {
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        if (mLocationClient != null) {
            mLocationClient.connect();
        }
    }

    private void setUpLocationClientDisable() {
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }

    /**
     * Updates are requested only when fine or coarse location permission is already granted; no
     * permission request is made from here.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, REQUEST, this);
        }
    }

    private GoogleApiClient mLocationClient;
    /**
     * Instance field initialisers run during construction, before onCreate, so REQUEST is ready by
     * the time the client connects.
     */
    private final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(LOCAL_DELAY)
            .setFastestInterval(FAST_LOCAL_DELAY)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxWaitTime(WAIT_LOCAL_DELAY);

    /**
     * Starts the service and binds to it on every resume; mService is only set later in
     * onServiceConnected, which is why every user of it checks for null first.
     */
    private void setupService() {
        Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds and drops the reference, so service-dependent code returns early from here on.
     */
    private void cancelService() {
        unbindService(mServiceConnection);
        mService = null;
    }

    /**
     * Once bound: mark this screen as current in the service, paint the header and ring state,
     * register the local receiver, start the service's timed device-list updates and ask the
     * device for its status.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mService = ((BleProfileService.LocalBinder) service).getService();
            mService.setCurrActivity(true);
            showConnectState();
            showFindButtonView(mService.getNBFindLogoState(mac));
            showImageBackground();
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
            manager.unregisterReceiver(mCommonBroadcastReceiver);
            manager.registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
            mService.startTimedUpdatesDevicesList();
            mService.getNBDeviceStatusCommand(mac);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Undoes the connect-time setup on the service before the reference is dropped.
            mService.setCurrActivity(false);
            mService.stopTimedUpdatesDevicesList();
            mService = null;
        }
    };

    /**
     * The rate-prompt action is handled for any device; every other action is dropped unless its
     * mac extra matches this device, after which the ring state and header are repainted.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE".equals(action)) {
                googlePlayRateDialog();
                return;
            }
            final String deviceAddress = intent.getStringExtra("com.dalnero.cube.EXTRA_DEVICE_MAC");
            // A missing mac extra compares unequal here, so such broadcasts are ignored rather
            // than applied.
            if (!mac.equals(deviceAddress)) {
                return;
            }
            if (mService == null) return;

            showFindButtonView(mService.getNBFindLogoState(mac));
            showConnectState();
        }
    };

    /**
     * Without Play services googleMap stays null, and every drawing method then returns early. The
     * map's own location layer is enabled only with a location permission, and its built-in button
     * is hidden.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (!SystemUtils.isGooglePlayServiceAvailable(mContext)) {
            return;
        }
        this.googleMap = googleMap;
        if (PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setOnMyLocationButtonClickListener(this);
        }
        this.googleMap.getUiSettings().setCompassEnabled(true);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
        // A missing dark style resource leaves the default style in place.
        if (getDarkMode()) {
            try {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark));
            } catch (Resources.NotFoundException e) {

            }
        }
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // Restores the map type from the shared "map fragment select" preference: "mix" means
        // hybrid and any other value normal. The selected radio label is drawn black and the other
        // one blue.
        String type = SharedPreferencesHelper.getInstance().getString("map fragment select");
        if ("mix".equals(type)) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            rbgMap.setPosition(1);
            rbgMapNormal.setTextColor(getResources().getColor(R.color.color_main_blue));
            rbgMapMix.setTextColor(getResources().getColor(R.color.black));
        } else {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            rbgMap.setPosition(0);
            rbgMapNormal.setTextColor(getResources().getColor(R.color.black));
            rbgMapMix.setTextColor(getResources().getColor(R.color.color_main_blue));
        }

        // Saves the chosen type under the same preference key that getSatellite reads, so the
        // circle colours and live icons follow the choice.
        rbgMap.setOnPositionChangedListener(new RadioRealButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(RadioRealButton button, int currentPosition, int lastPosition) {
                switch (currentPosition) {
                    case 0:
                        rbgMapNormal.setTextColor(getResources().getColor(R.color.black));
                        rbgMapMix.setTextColor(getResources().getColor(R.color.color_main_blue));
                        SharedPreferencesHelper.getInstance().put("map fragment select", "normal");
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        // Resetting oldMarkState defeats the unchanged-marker check so
                        // overlayAddItem redraws with circle colours for the new type; in dark
                        // mode the colours do not depend on the type, so no redraw is made.
                        if (!getDarkMode()) {
                            oldMarkState = "";
                            overlayAddItem();
                        }
                        break;
                    case 1:
                        rbgMapNormal.setTextColor(getResources().getColor(R.color.color_main_blue));
                        rbgMapMix.setTextColor(getResources().getColor(R.color.black));
                        SharedPreferencesHelper.getInstance().put("map fragment select", "mix");
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        if (!getDarkMode()) {
                            oldMarkState = "";
                            overlayAddItem();
                        }
                        break;
                }
            }
        });

        // Info windows are rendered by MapPopupOldNBAdapter from each marker's title and snippet.
        this.googleMap.setInfoWindowAdapter(new MapPopupOldNBAdapter(mContext, getLayoutInflater()));
        this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                LogUtils.i(TAG, " getInfoWindowNBC " + marker.getTitle());
                String title = marker.getTitle();
                // Tapping an alert marker's window stores its ID as true in preferences, which
                // overlayAlertLocationAddItem checks, so that alert stays hidden from then on.
                // Safe-place windows do nothing; any other marker starts navigation from the phone
                // to it.
                if (title.contains("AlertLocation:") && title.contains(";ID:")) {
                    String ID = getAlertMsgID(title);
                    SharedPreferencesHelper.getInstance().put(ID, true);
                    alertMark.remove();
                } else if (title.contains("Safe Place")) {
                } else {
                    startNavigation(marker);
                }
            }
        });

        // Moves the map's own my-location button to the top left. It relies on the map's internal
        // view tree, the parent of the view tagged "GoogleMapMyLocationButton" and its child at
        // index 4; any change there throws and is caught, leaving the button where it was.
        try {
            ViewGroup parent = (ViewGroup) mMapView.findViewWithTag("GoogleMapMyLocationButton").getParent();
            parent.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With margin set to 20 dp the button gets 20 dp left, 100 dp top, 10 dp
                        // right and 20 dp bottom; for example at density 3 that is 60, 300, 30 and
                        // 60 px.
                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                        View locationButton = parent.getChildAt(4);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(locationButton.getHeight(),
                                locationButton.getHeight());
                        // position on left top
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        layoutParams.setMargins(margin, margin * 5, margin * 2 / 4, margin);

                        locationButton.setLayoutParams(layoutParams);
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
     * Reads the default locale but always returns 2, so callers comparing it with 1 always take
     * the larger-than-1 branch.
     */
    private int getLanguageEnv() {
        Locale locale = Locale.getDefault();
        return 2;
    }

    /**
     * Zoom level saved under "szeureka_map level" in the "szeureka_bleinstall" preferences, 16
     * when never saved; overlayAddItem uses it only until hadCamerLevel becomes true.
     */
    private float getMapLevel() {
        SharedPreferences prefs = getSharedPreferences("szeureka_bleinstall", 0);
        return prefs.getFloat("szeureka_map level", 16);
    }

    /**
     * Converts through TypedValue and truncates toward zero. Example: 8 dp at density 2.625 gives
     * 21 px, 16 dp gives 42 px.
     */
    private int dp2px(Context context, float dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpVal, context.getResources().getDisplayMetrics());
    }

    /**
     * An empty path loads the placeholder itself. Otherwise relative upload paths get the server
     * host prepended, and Glide shows the placeholder while loading and on error.
     */
    private void updateImage(String imageUrl, int placeholderResID, CircleImageView target) {
        if (TextUtils.isEmpty(imageUrl)) {
            Glide.with(mContext).load(placeholderResID)
                    .dontAnimate()
                    .error(placeholderResID)
                    .placeholder(placeholderResID)
                    .into(target);
        } else {
            if (imageUrl.contains("modules/devices/img/uploads/")) {
                imageUrl = "https://net.vendor.example/" + imageUrl;
            }

            LogUtils.i("reportImageCallback", "reportImageCallback updateImage: " + imageUrl);
            Glide.with(mContext).load(imageUrl)
                    .dontAnimate()
                    .error(placeholderResID)
                    .placeholder(placeholderResID)
                    .into(target);
        }
    }

    /**
     * The reason argument is ignored, so camera moves made by the app's own camera calls count the
     * same as user gestures.
     */
    GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            hadCamerLevel = true;
        }
    };

    /**
     * Returning false lets the map run its default behaviour for the my-location button.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    private void setUpMapIfNeeded() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds and sets up every view the activity uses; onCreate calls it before initMap and
     * initData, which rely on these fields being set.
     */
    void initView() {
        mCubeName = findViewById(R.id.map_nb_cube_name);
        mCubeName.setText(mainDevice.getName());
        mCubeSafeState = findViewById(R.id.map_nb_cube_safe_state);
        mCubeAddress = findViewById(R.id.map_nb_addrss);
        mCubeTimeStamp = findViewById(R.id.map_nb_lost_timestamp);
        findLayout = findViewById(R.id.map_nb_find_layout);
        findButton = findViewById(R.id.map_nb_findbutton);
        circleImageView = findViewById(R.id.iv_nb_dev_image);
        gifImageView = findViewById(R.id.gif_nb_iamge_view);
        // The layout must give this view a GifDrawable as its image, or the cast fails and the
        // screen cannot open.
        gifDrawable = (GifDrawable) gifImageView.getDrawable();
        gifImageView.setVisibility(View.INVISIBLE);
        rlMapIcon = findViewById(R.id.rl_map_icon);
        mBackButton = findViewById(R.id.map_nb_backbutton);
        mSettingsButton = findViewById(R.id.map_nb_settingsbutton);
        ivLocate = findViewById(R.id.fl_nb_locate);
        mBackButton.setImageResource(R.drawable.icon_back_left);
        mSettingsButton.setImageResource(R.drawable.icon_settings);
        mCubeAddress.setText("");
        mCubeTimeStamp.setText("");
        mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setDuration(500);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
        bottomLayout = findViewById(R.id.item_nb_new_layout);
        // Bottom padding of 16 dp and top of 8 dp, converted to pixels with dp2px.
        bottomLayout.setPadding(0, dp2px(mContext, 8.0f), 0, dp2px(mContext, 16.0f));
        showImageBackground();

        rlBottom = findViewById(R.id.ll_nb_bottom);
        llHistroyBottom = findViewById(R.id.nb_history_layout);
        txtHistroyBotton = findViewById(R.id.map_nb_history_button);
        rlHistoryRoute = findViewById(R.id.nb_map_route_layout);
        rlProgressbar = findViewById(R.id.ll_history_progressbar);
        rlMapLayout2 = findViewById(R.id.rl_map_icon_2);
        map_bottm_rl = findViewById(R.id.map_bottm_rl);
        seekBarHistory = findViewById(R.id.history_seekbar);
        // User drags move the history marker. A setProgress from a list tap sets isNoUpdataSeekBar
        // first so that one change does not move the marker again, and the flag is cleared on
        // every call.
        seekBarHistory.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "seekBarHistory progress " + progress + " size " + locations.size() + " max " + seekBarHistory.getMax());
                if (!isNoUpdataSeekBar) {
                    showMapHistoryMarkProgress(progress);
                }

                isNoUpdataSeekBar = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The route toggle is persisted and the history layer redrawn; generatePolylineAndCircle
        // reads the same flag to decide whether to draw lines at all.
        ToggleButton toggleButton = findViewById(R.id.tb_historyroute);
        toggleButton.setChecked(SharedPreferencesHelper.getInstance().getHistoryInfoFlag());
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesHelper.getInstance().saveHistoryInfoFlag(isChecked);
                displayPolylineAndCluster(locations);
            }
        });
        tvDate = findViewById(R.id.tv_date);
        bottomSheet = findViewById(R.id.bottom_sheet);
        llBottomBar = findViewById(R.id.ll_bottom_bar);
        llNextDay = findViewById(R.id.ll_next_day);
        tvNoData = findViewById(R.id.tv_no_data);
        ClassicsHeader classicsHeader = findViewById(R.id.recycler_header);
        classicsHeader.setEnableLastTime(false);
        // The progress bar and second icon row are visible only while the sheet is collapsed;
        // expanding or dragging hides them, and settling or other states leave them as they are.
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        llBottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBehavior.getState();
            }
        });
        mBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    rlMapLayout2.setVisibility(View.GONE);
                    rlProgressbar.setVisibility(View.GONE);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    rlMapLayout2.setVisibility(View.VISIBLE);
                    rlProgressbar.setVisibility(View.VISIBLE);
                } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    rlMapLayout2.setVisibility(View.GONE);
                    rlProgressbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setNestedScrollingEnabled(false);
        // Pull to refresh reloads loadDate from the server; with no IMEI it only empties the list
        // and resets the slider to zero.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.i(TAG, "refreshLayout: onRefresh");
                if (TextUtils.isEmpty(imei)) {
                    refreshlayout.finishRefresh(true);
                    locations.clear();
                    historyListAdapter.notifyData(locations);
                    seekBarHistory.setMax(locations.size());
                    seekBarHistory.setProgress(locations.size());
                } else {
                    getDeviceLocationHistory(imei, loadDate, true);
                }
            }
        });
        // Blink used for the live-mode on icon: full to transparent over 500 ms, reversing
        // forever.
        alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        // Spinner used for a pending live mode: one full turn per second around the view centre,
        // restarting forever.
        rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        flLiveMode = findViewById(R.id.fl_nb_live);
        ivLiveMode = findViewById(R.id.map_nb_live_button);
        mTrackLoadingRipple = findViewById(R.id.tracker_loading_ripple);
        mTrackStartImg = findViewById(R.id.tracker_idle);
        mTrackLoadingImg = findViewById(R.id.tracker_loading_img);
        mTrackLoadingBar = findViewById(R.id.tracker_loading);
        mTrackStopRipple = findViewById(R.id.tracker_stop_ripple);
        mTrackStopImg = findViewById(R.id.tracker_stop);
        mTrackEnteringRipple = findViewById(R.id.tracker_ready_ripple);
        mTrackEnteringImg = findViewById(R.id.tracker_ready);
        // The idle tracker button opens the interval dialog, which sends the start command.
        mTrackStartImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLiveTrackerDialogNew();
            }
        });
        // Stop sends trace command 0 with interval 0 and shows the exiting spinner at once, before
        // the service reports the new icon.
        mTrackStopImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTrackerExitStatIcon();
                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) (0), 0);
            }
        });
        // The picker reads lastLocationUpdateTime, which onCreate has already set before calling
        // initView.
        initCustomTimePicker();
        // rbgMap is assigned here, before initMap requests the map, so onMapReady can rely on it.
        rbgMap = findViewById(R.id.nb_map_selected);
        rbgMapNormal = findViewById(R.id.nb_map_normal);
        rbgMapMix = findViewById(R.id.nb_map_mix);
        rbgMap.setVisibility(View.INVISIBLE);
    }

    /**
     * Set by the list's item click just before it calls setProgress, so the seek bar listener
     * skips that one programmatic change.
     */
    private boolean isNoUpdataSeekBar = false;

    /**
     * scrollToPosition alone only makes the row visible somewhere; scrollToPositionWithOffset with
     * 0 puts it at the top. A position of -1 is ignored.
     */
    void setPositionToTop(int position) {
        if (position != -1) {
            recyclerView.scrollToPosition(position);
            LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            mLayoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * MapView needs its lifecycle forwarded: onCreate and onResume are called here, and the
     * activity's own callbacks forward the rest. getMapAsync leads to onMapReady later on the main
     * thread.
     */
    private void initMap(Bundle savedInstanceState) {
        mMapView = findViewById(R.id.map_nb);

        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMapView.getMapAsync(this);
    }

    /**
     * Sets up the geocoder, the history adapter with its row click, the date label and next-day
     * button, then schedules the first history load.
     */
    private void initData() {
        geocoderHelper = new GeocoderHelper(mContext);
        historyListAdapter = new HistoryListAdapter(locations, mContext);
        // Tapping a row collapses the sheet and makes that row current. With history open it
        // centres on the point; with history closed it only runs the usual last-location redraw.
        // The slider is then set to size minus position. Example: 10 points, row 3 gives progress
        // 7.
        historyListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                historyPosition = position;
                currentHistoryBean = locations.get(position);
                if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                    overlayAddItem();
                } else {
                    if (currentHistoryBean != null) {
                        double BDlat = currentHistoryBean.getLat();
                        double BDlng = currentHistoryBean.getLng();
                        double wgs2gcjlat = BDToGPS.wgs2GCJ(BDlat, BDlng)[0];
                        double wgs2gcjlng = BDToGPS.wgs2GCJ(BDlat, BDlng)[1];
                        displayMapCameraCenter(wgs2gcjlat, wgs2gcjlng);
                    }
                }
                setPositionToTop(position);
                isNoUpdataSeekBar = true;
                seekBarHistory.setProgress(locations.size() - position);
            }
        });

        recyclerView.setAdapter(historyListAdapter);
        tvDate.setText(TimeUtil.dateToMonthAndDay(loadDate));
        // Same next-day rule as the day buttons: hidden once the shown day is the last location's
        // day, or today when there is none.
        if (lastLocationUpdateTime == null || "".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
            if (loadDate.equals(TimeUtil.getTodayday())) {
                llNextDay.setVisibility(View.INVISIBLE);
            } else {
                llNextDay.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadDate.equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
                llNextDay.setVisibility(View.INVISIBLE);
            } else {
                llNextDay.setVisibility(View.VISIBLE);
            }
        }

        // The first history load is posted 500 ms later on the main looper, and skipped when no
        // IMEI was passed in.
        Handler handler2 = new Handler(Looper.getMainLooper());
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(imei)) {
                    return;
                }
                getDeviceLocationHistory(imei, loadDate, true);
            }
        }, 500);
    }

    /**
     * Reloads history only while the device is in trace mode, the history view is closed, and a
     * new report time has appeared; loadDate moves to that report's local day, so the list follows
     * the trace.
     */
    private void refreshNewHistory() {
        if (mainDevice == null || !mainDevice.isInTraceMode || mainDevice.lastLocation == null || mainDevice.lastLocation.updateTime == null) {
            return;
        }
        LogUtils.i(TAG, "refreshNewHistory  getHistory");
        if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
            LogUtils.i(TAG, "refreshNewHistory  getHistory 2");
            if (!mainDevice.lastLocation.updateTime.equals(traceModeUpdateTime)) {
                traceModeUpdateTime = mainDevice.lastLocation.updateTime;

                loadDate = TimeUtil.gmtToLocalTime2(traceModeUpdateTime);
                LogUtils.i(TAG, "refreshNewHistory  getHistory 3 " + traceModeUpdateTime);
                getDeviceLocationHistory(imei, loadDate, true);
            }
        }
    }

    private void getDeviceNewHistory(String deviceImei, String startTimetamp, String endTimetamp, boolean isRefresh) {
        // Requests still running under the same tag are cancelled first, so an older day's
        // response cannot land after a newer request.
        OkGo.getInstance().cancelTag(activity);
        Api.getDeviceLocationHistoryAPI(activity, deviceImei, startTimetamp, endTimetamp, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The wait dialog and refresh or load-more spinner end as soon as any success
                // response arrives, whatever the parse outcome.
                cancelWaitDialog();
                if (isRefresh) {
                    refreshLayout.finishRefresh(true);
                } else {
                    refreshLayout.finishLoadMore(true);
                }

                // The list is emptied before parsing; on a non-200 response it stays empty and the
                // adapter and slider are reset to zero.
                locations.clear();

                String json = loadConfig();
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        // the history list is read from the server response
                        json = response.body();

                        LogUtils.i(TAG, "TAG jsonObject: jsonData --- " + json);
                        JSONObject jsonObject = new JSONObject(json);
                        DeviceHistoryListBean listBean = new Gson().fromJson(jsonObject.toString(), DeviceHistoryListBean.class);

                        LogUtils.i(TAG, " loadConfigA: listBean fromJson " + listBean.toString());

                        // Cell points and coarse WiFi points are removed, the rest sorted with
                        // ComparatorGeocoderBean and reversed; the extra slow-GPS filter runs only
                        // when Constant.isHistoryExecute accepts the stored account email.
                        if (listBean.list != null && listBean.list.size() > 0) {
                            List<LocationHistoryBean> listDel = deleteCELLWiFi(listBean.list);
                            locations.addAll(listDel);
                            Collections.sort(locations, new ComparatorGeocoderBean());
                            Collections.reverse(locations);
                            if (Constant.isHistoryExecute(DateUtil.readEmailID(mContext))) {
                                executeHistoryList();
                            }
                        }

                        // processData adds the day label to the first row of each day before the
                        // adapter shows the list; an empty result shows the no-data text instead.
                        if (locations.size() > 0) {
                            tvNoData.setVisibility(View.GONE);
                            processData(locations);
                        } else {
                            tvNoData.setVisibility(View.VISIBLE);
                        }

                        historyListAdapter.notifyData(locations);

                        // Max and progress both equal the list size, so the slider starts at its
                        // right end, which showMapHistoryMarkProgress maps to index 0.
                        seekBarHistory.setMax(locations.size());
                        seekBarHistory.setProgress(locations.size());
                        // With history open the markers and route are redrawn now; with it closed
                        // only currentHistoryBean is set to the list head, ready for when history
                        // opens.
                        if (!txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                            displayPolylineAndCluster(locations);

                        } else {
                            getLastLocationHistoryBean(locations);
                        }

                    } catch (JsonSyntaxException e) {

                    } catch (JSONException e) {

                    }
                } else {
                    historyListAdapter.notifyData(locations);
                    seekBarHistory.setMax(locations.size());
                    seekBarHistory.setProgress(locations.size());
                }

                // The selected row resets to the top after each load.
                historyPosition = 0;

                // With history open the camera moves to the newly chosen current point.
                if (!txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                    if (currentHistoryBean != null) {
                        double BDlat = currentHistoryBean.getLat();
                        double BDlng = currentHistoryBean.getLng();
                        double wgs2gcjlat = BDToGPS.wgs2GCJ(BDlat, BDlng)[0];
                        double wgs2gcjlng = BDToGPS.wgs2GCJ(BDlat, BDlng)[1];
                        displayMapCameraCenter(wgs2gcjlat, wgs2gcjlng);
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                cancelWaitDialog();
                if (isRefresh) {
                    refreshLayout.finishRefresh(false);
                } else {
                    refreshLayout.finishLoadMore(false);
                }
            }
        });
    }

    /**
     * Turns a local day string into a GMT start and end covering the whole local day, 00:00:00 to
     * 23:59:59, with TimeUtil.localToGMTTime doing the zone shift, then requests that range.
     * Example: a day D in a zone one hour ahead of GMT starts at 23:00:00 on the previous GMT day.
     */
    private void getDeviceLocationHistory(String deviceImei, String loadedTime, boolean isRefresh) {
        String start = loadedTime + " 00:00:00";
        String end = loadedTime + " 23:59:59";
        String startTimetamp = TimeUtil.localToGMTTime(start);
        String endTimetamp = TimeUtil.localToGMTTime(end);
        SharedDeviceBean demoBean = new SharedDeviceBean();
        demoBean.imei = deviceImei;
        demoBean.startTime = startTimetamp;
        demoBean.endTime = endTimetamp;
        getDeviceNewHistory(deviceImei, startTimetamp, endTimetamp, isRefresh);
    }

    /**
     * Labels the first entry of each run of same-day entries with its day number and month name,
     * in list order. Example: entries on days 5, 5 and 4 get labels on the first and third only.
     * Entries without a timestamp are skipped and do not end a run.
     */
    private void processData(ArrayList<LocationHistoryBean> beans) {
        int startDay = 0;
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < beans.size(); i++) {
            LocationHistoryBean locationHistoryBean = beans.get(i);
            if (!TextUtils.isEmpty(locationHistoryBean.getTimestamp())) {
                calendar.setTimeInMillis(TimeUtil.gmtToLocalTimeStamp(beans.get(i).getTimestamp()));
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // startDay begins at 0, which no day of month equals, so the first timestamped
                // entry is always labelled; the month from Calendar is zero-based, hence the plus
                // one.
                if (day != startDay) {
                    startDay = day;
                    int month = calendar.get(Calendar.MONTH) + 1;
                    locationHistoryBean.setMonth(day + " " + com.belveria.baselibrary.util.DateUtil.getMonthChar(month));
                }
            }
        }
    }

    /**
     * Fills the bean's address asynchronously; no adapter notification follows, so the text
     * appears only when the row is next bound.
     */
    private void getAddressInfo(LocationHistoryBean bean) {
        geocoderHelper.addGeocoderTasks(bean.getLat(), bean.getLng(),
                new GeocoderHelper.OnResult() {
                    @Override
                    public void onSuccess(final String address) {
                        bean.setAddress(address);
                    }

                    @Override
                    public void onFailed(String address) {
                    }
                });
    }

    /**
     * Builds the day picker with year, month and day wheels only. Its initial day and upper bound
     * are the last location's local day, or today when there is none, so later days cannot be
     * picked. Picking a day sets loadDate, updates the label and next-day button, and reloads.
     */
    private void initCustomTimePicker() {
        Calendar selectedDate = Calendar.getInstance();
        if (lastLocationUpdateTime == null || "".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
            LogUtils.i("showabc", "initCustomTimePickerA: none ");
        } else {
            String dd = TimeUtil.gmtToLocalTimedd(lastLocationUpdateTime);
            String MM = TimeUtil.gmtToLocalTimeMM(lastLocationUpdateTime);
            String YYYY = TimeUtil.gmtToLocalTimeYYYY(lastLocationUpdateTime);
            LogUtils.i("showabc", "initCustomTimePickerA: year " + YYYY
                    + " month " + MM
                    + " day " + dd);
            // Calendar months are zero-based, hence MM minus one.
            selectedDate.set(Integer.parseInt(YYYY), Integer.parseInt(MM) - 1, Integer.parseInt(dd));
        }
        Calendar startDate = Calendar.getInstance();
        startDate.set(2000, 1, 1);
        //时间选择器
        pvCustomTime = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                tvDate.setText(TimeUtil.dateToMonthAndDay(getTime(date)));
                loadDate = getTime(date);
                if (lastLocationUpdateTime == null || "".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
                    if (loadDate.equals(TimeUtil.getTodayday())) {
                        llNextDay.setVisibility(View.INVISIBLE);
                    } else {
                        llNextDay.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (loadDate.equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
                        llNextDay.setVisibility(View.INVISIBLE);
                    } else {
                        llNextDay.setVisibility(View.VISIBLE);
                    }
                }
                getDeviceLocationHistory(imei, loadDate, true);
            }
        })
                .setDate(selectedDate)
                .setRangDate(startDate, selectedDate)//起始终止年月日设定
                .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        // Finish calls returnData, which fires onTimeSelect, and then closes the
                        // picker; cancel closes it without a selection.
                        final TextView tvFinish = v.findViewById(R.id.tv_finish);
                        ImageView iv_cancel = v.findViewById(R.id.iv_cancel);
                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pvCustomTime.returnData();
                                pvCustomTime.dismiss();
                            }
                        });
                        iv_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pvCustomTime.dismiss();
                            }
                        });
                    }
                })
                .setContentTextSize(18)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("", "", "", "", "", "")
                .setLineSpacingMultiplier(1.2f)
                .setTextXOffset(0, 0, 0, 40, 0, -40)
                .isCenterLabel(false)
                .setDividerColor(0xFF24AD9D)
                .build();
    }

    /**
     * Formats as yyyy-MM-dd in the default locale; this is the loadDate format that
     * getDeviceLocationHistory appends clock times to and that addOneDay and minusOneDay parse.
     */
    private String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Parses the day as local midnight, adds one calendar day, and formats the result back to
     * yyyy-MM-dd.
     */
    private String addOneDay(String inputDate) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        Date date = null;
        long time=0;
        try {
            date = df.parse(inputDate);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        /*设置要加的天数*/
        int day=1;
        /*精确到天*/
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_MONTH, day);
        return df.format(calendar.getTime());
    }

    /**
     * Mirror of addOneDay: subtracts one calendar day from local midnight of the given day and
     * formats it back.
     */
    private String minusOneDay(String inputDate) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        Date date = null;
        long time=0;
        try {
            date = df.parse(inputDate);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        /*设置要减的天数*/
        int day=1;
        /*精确到天*/
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_MONTH, -day);
        return df.format(calendar.getTime());
    }

    /**
     * Logs the metre distance and reported speed for each neighbouring pair, walking from the end
     * of the list to the start; it changes nothing and returns early for fewer than 4 points.
     */
    private void executeHistoryDistance() {
        LogUtils.i(TAG, "executeHistoryDistance <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        if (locations.size() < 4) {
            return;
        }
        for (int i = locations.size() - 1; i > 0; i--) {
            LocationHistoryBean curb = locations.get(i);
            LocationHistoryBean oldb = locations.get(i - 1);
            double distance = GeoUtil.distanceMeter(curb.getLng(), curb.getLat(), oldb.getLng(), oldb.getLat());
            int speed = getSpeed(oldb.getSpeed());
            LogUtils.i(TAG, "executeHistoryDistance time: " + oldb.getTimestamp() + " distance:" + distance + " speed: " + speed+" report: "+mainDevice.reportingInterval);
        }
        LogUtils.i(TAG, "executeHistoryDistance executeHistoryDistance size: " + locations.size());
        LogUtils.i(TAG, "executeHistoryDistance <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    /**
     * Optional filter that thins out slow GPS points that jump too far from the previous kept
     * point. It needs at least 4 points and is skipped for the "Personal belongings" and "Car"
     * working modes.
     */
    private void executeHistoryList() {
        LogUtils.i(TAG, "executeHistoryDistance <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        if (locations.size() < 4) {
            return;
        }
        if(mainDevice.workingMode.equals("Personal belongings")||mainDevice.workingMode.equals("Car")){
            return;
        }

        // The walk starts at the index getFistLocationBean picks among the last three points, and
        // that point is always kept.
        int firstIndex = getFistLocationBean();

        List<LocationHistoryBean> as = new ArrayList<>();
        LocationHistoryBean lastB = locations.get(firstIndex);
        as.add(lastB);
        LogUtils.i(TAG, "executeHistoryDistance firstIndex: " + firstIndex + " size: " + locations.size());
        LocationHistoryBean base = lastB;
        int cnt = 1;
        // Walks toward index 0. A point is kept when its speed is above 3, when its source is not
        // GPS, or when it lies within the reachable distance of the last kept point. Example: a
        // base 10 minutes earlier allows 900 m, so a slow GPS point 1.2 km away is dropped and the
        // next point is measured against the same base.
        for (int i = firstIndex - 1; i >= 0; i--) {
            LocationHistoryBean curb = locations.get(i);
            int speed = getSpeed(curb.getSpeed());
            long timeDif = getTimeDif(curb, base);
            double maxDistance = getMaxDistance(curb, timeDif);
            double distance = GeoUtil.distanceMeter(base.getLng(), base.getLat(), curb.getLng(), curb.getLat());
            double minDistance = GeoUtil.distanceMeter(lastB.getLng(), lastB.getLat(), curb.getLng(), curb.getLat());
            if (speed > 3 || !"GPS".equals(curb.getSource())) {
                as.add(curb);
                cnt = 1;
                base = curb;
            } else {
                // keep a slow GPS fix only if it is reachable from the last kept point
                if (distance < maxDistance) {
                    as.add(curb);
                    base = curb;
                    cnt = 1;
                } else {
                    cnt++;
                }
            }
            LogUtils.i(TAG, "executeHistoryDistance time: " + curb.getTimestamp()
                    + " okDistance:" + distance + " last-curr-Distance" + minDistance + " maxDist: "
                    + maxDistance + " speed: " + speed + " source: " + curb.getSource()
                    +" report: "+mainDevice.reportingInterval
                    + " timeMulti: " + cnt
            );
            // lastB follows every point, kept or not, and feeds only the distance written to the
            // log.
            lastB = curb;
        }
        // Points after firstIndex in the list are never added to as, so they leave the list; the
        // survivors are re-sorted and reversed the same way the loader did.
        locations.clear();
        Collections.sort(as, new ComparatorGeocoderBean());
        Collections.reverse(as);
        locations.addAll(as);
        LogUtils.i(TAG, "executeHistoryDistance executeHistoryList size: " + locations.size());
    }

    /**
     * Filters the server list before display: null entries and cell points are dropped, and WiFi
     * points with accuracy above 100 are dropped. Example: a WiFi point with "150" is dropped, one
     * with "80" kept.
     */
    private List<LocationHistoryBean> deleteCELLWiFi(List<LocationHistoryBean> listBean) {
        List<LocationHistoryBean> aa = new ArrayList<>();
        for (int i = 0; i < listBean.size(); i++) {
            LocationHistoryBean tmp = listBean.get(i);
            if (tmp == null) {
                continue;
            }
            // A blank accuracy is written back to the bean as "0", and a non-numeric one also
            // counts as 0 in the check below, so such WiFi points are kept.
            if (TextUtils.isEmpty(tmp.getAccuracy())) {
                tmp.setAccuracy("0");
            }
            int accuracy = 0;
            try {
                accuracy = Integer.parseInt(tmp.getAccuracy());
            } catch (NumberFormatException e) {
            }
            if ("CELL".equalsIgnoreCase(tmp.getSource())) {
                continue;
            }

            if ("WIFI".equalsIgnoreCase(tmp.getSource()) &&
                    accuracy > 100) {
                continue;
            }
            aa.add(tmp);
        }

        return aa;
    }

    /**
     * Reads the bundled history.json asset fully into a UTF-8 string in 20 KB chunks; it returns
     * null when the asset cannot be opened or read, and closes both streams in every case.
     */
    private String loadConfig() {
        LogUtils.i(TAG, "loadConfigA: ready loadConfigA");
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = getAssets().open("history.json");
            byte[] buffer = new byte[20 * 1024];
            baos = new ByteArrayOutputStream();
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            LogUtils.i(TAG, "loadConfigA: ready open");
            String string = baos.toString("utf-8");
            return string;

        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.i(TAG, "loadConfigA: error");
            return null;
        } finally {
            try {
                if (baos != null)
                    baos.close();
                if (is != null)
                    is.close();
                LogUtils.i(TAG, "loadConfigA: close");
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.i(TAG, "loadConfigA: close error");
            }
        }
    }

    /**
     * Needs at least three points. Among the last three it returns the first, counting from the
     * end, that is not a slow GPS point (speed above 3 or non-GPS source). When all three are slow
     * GPS it returns the last index if the last two are within reach of each other, else the
     * second last if the next pair is, else the third last.
     */
    private int getFistLocationBean() {
        LocationHistoryBean base;
        base = locations.get(locations.size() - 1);
        LocationHistoryBean as1 = locations.get(locations.size() - 1 - 1);
        LocationHistoryBean as2 = locations.get(locations.size() - 1 - 2);
        if (!"GPS".equals(base.getSource())) {
            return locations.size() - 1;
        }
        if (getSpeed(base.getSpeed()) > 3) {
            return locations.size() - 1;
        }
        if (!"GPS".equals(as1.getSource())) {
            return locations.size() - 1 - 1;
        }
        if (getSpeed(as1.getSpeed()) > 3) {
            return locations.size() - 1 - 1;
        }
        if (!"GPS".equals(as2.getSource())) {
            return locations.size() - 1 - 2;
        }
        if (getSpeed(as2.getSpeed()) > 3) {
            return locations.size() - 1 - 2;
        }
        double maxDistance1 = getMaxDistance(as1, getTimeDif(base, as1));
        double distance1 = GeoUtil.distanceMeter(base.getLng(), base.getLat(), as1.getLng(), as1.getLat());
        if (distance1 < maxDistance1) {
            return locations.size() - 1;
        }

        double maxDistance2 = getMaxDistance(as2, getTimeDif(as1, as2));
        double distance2 = GeoUtil.distanceMeter(as1.getLng(), as1.getLat(), as2.getLng(), as2.getLat());
        if (distance2 < maxDistance2) {
            return locations.size() - 1 - 1;
        }
        return locations.size() - 1 - 2;
    }

    /**
     * Minutes from oldb to curb, rounded to the nearest minute by adding 30 s before integer
     * division. Example: 89 s gives 119 / 60 = 1, 90 s gives 2. A negative gap truncates toward
     * zero, so -100 s gives -70 / 60 = -1.
     */
    private long getTimeDif(LocationHistoryBean curb, LocationHistoryBean oldb) {
        long curSec = DateUtil.UTC2DataMS(curb.getTimestamp()) / 1000;
        long oldSec = DateUtil.UTC2DataMS(oldb.getTimestamp()) / 1000;
        long rshSec = curSec - oldSec + 30;
        long rshMin = rshSec / 60;
        return rshMin;
    }

    /**
     * The reachable distance allows 90 m per minute of gap, about 5.4 km/h, whatever speed the
     * point reports. Example: 4 minutes gives 360 m; zero or negative minutes allow nothing, since
     * no distance is below zero.
     */
    private double getMaxDistance(LocationHistoryBean oldb, long timeDif) {
        getSpeed(oldb.getSpeed());
        return timeDif * 90.0;
    }

    /**
     * Parses the speed text as an integer; null, empty or decimal text such as "3.5" counts as 0.
     */
    private int getSpeed(final String data) {
        int sp = 0;
        try {
            sp = Integer.valueOf(data);
        } catch (NumberFormatException e) {
        }
        return sp;
    }

    /**
     * Animates to the point at zoom 16, except while a live trace is entering or entered, where
     * the current zoom is kept so the user's framing of the trace is not reset.
     */
    private void displayMapCameraCenter(double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);
        if (googleMap == null) {
            return;
        }
        if (traceicon != NBDeviceBean.TRACEICON.ICON_ENTERING && traceicon != NBDeviceBean.TRACEICON.ICON_ENTERED) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
        } else {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
        }
    }

    /**
     * The branches reduce to one result: currentHistoryBean becomes the first element of the list,
     * or null for a null or empty list.
     */
    private void getLastLocationHistoryBean(ArrayList<LocationHistoryBean> beans) {
        currentHistoryBean = null;
        if (beans != null && beans.size() > 0) {
            int startIndex = 0;

            for (LocationHistoryBean bean : beans) {
                if (beans.size() >= 2) {
                    if (startIndex == 0) {
                        currentHistoryBean = bean;
                    }
                } else {
                    currentHistoryBean = bean;
                }
                startIndex++;
            }
        }
    }

    /**
     * Redraws the history layer from scratch. Clearing the map removes every marker, line and
     * circle, and oldMarkState is reset so the live-view marker redraws when history closes. Lines
     * come first, then an accuracy circle for every point, and only the first point gets a marker.
     */
    private void displayPolylineAndCluster(ArrayList<LocationHistoryBean> beans) {
        if (googleMap == null) return;
        googleMap.clear();
        oldMarkState = "";
        currentHistoryBean = null;
        if (historyMark != null) {
            historyMark.remove();
        }
        historyMark = null;
        if (beans != null && beans.size() > 0) {
            generatePolylineAndCircle();
            int startIndex = 0;
            for (LocationHistoryBean bean : beans) {
                double BDlat = bean.getLat();
                double BDlng = bean.getLng();
                double wgs2gcjlat = BDToGPS.wgs2GCJ(BDlat, BDlng)[0];
                double wgs2gcjlng = BDToGPS.wgs2GCJ(BDlat, BDlng)[1];
                String timeInHour = TimeUtil.gmtToLocalTimeInHour(bean.getTimestamp());
                MyItem item = new MyItem(wgs2gcjlat, wgs2gcjlng, timeInHour);
                String timeStamp;
                // The title carries key:value fields separated by semicolons, the same layout the
                // live markers use; only the first point's title is shown, on its marker.
                timeStamp = "timeStamp:" + bean.getTimestamp();
                timeStamp += ";url:" + mainDevice.deviceImageURL;
                timeStamp += ";charging:";
                item.setTitle(timeStamp);
                LogUtils.i(TAG, "getInfoWindowA  title " + timeStamp);
                item.setSnippet("");
                // The first point becomes currentHistoryBean; with a single point it is chosen
                // through the else branch.
                if (beans.size() >= 2) {
                    if (startIndex == 0) {
                        item.setStart(0);
                        currentHistoryBean = bean;
                    } else if (startIndex == beans.size() - 1) {
                        item.setStart(1);
                    }
                } else {
                    currentHistoryBean = bean;
                }
                if (startIndex == 0) {
                    showMapHistoryMark(item, wgs2gcjlat, wgs2gcjlng);
                }
                startIndex++;

                LogUtils.i(TAG, "NBTrackerMapActivity " + bean.toString());
                // Points whose accuracy is not an integer get a 20 m circle.
                int accuracy = 20;
                try {
                    accuracy = Integer.parseInt(bean.getAccuracy());
                } catch (NumberFormatException e) {
                }

                showMapCircle(item.getPosition(), accuracy);
            }
        }
    }

    /**
     * Fetches the device by IMEI and, on a parsable 200 response, replaces mainDevice, stores it
     * in the local database and hands it to the service, then repaints the map, live and tracker
     * icons, header and safe state. Errors only log.
     */
    private void refreshStripeDeviceModel() {
        Api.getDeviceInfoByImei(mContext, imei, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        String json = response.body();
                        JSONObject jsonObject = new JSONObject(json);
                        DeviceModel NBDeviceBean = new Gson().fromJson(jsonObject.toString(), DeviceModel.class);
                        mainDevice = NBDeviceBean;
                        isInTraceMode = mainDevice.isInTraceMode;
                        deviceModelDao.add(NBDeviceBean);
                        if (mService != null) {
                            mService.checkNBTraceMode(NBDeviceBean.mac, NBDeviceBean);
                            mService.showNBTrackIcon(NBDeviceBean.mac, NBDeviceBean);
                        }
                        if (mainDevice.lastLocation != null) {
                            // A changed update time means the device reported again, so the phone
                            // gives a short vibration. The first comparison uses the time onCreate
                            // read from the database, so an unchanged report does not vibrate.
                            if (!TextUtils.equals(lastLocationUpdateTime, mainDevice.lastLocation.updateTime)) {
                                openVibrator();
                            }
                            lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
                        }
                        // The previous report moves into traceLocationOld before the new one is
                        // stored, so a live trace draws a segment from the last report to this
                        // one.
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
                super.onError(response);
                LogUtils.i(TAG, " shareWith: onFailure: " + response.message());
            }
        });
    }

    /**
     * Returns true only when it has sent a working-mode update, which happens when the device has
     * no working mode; the response is then handled like a device refresh. Returns false when
     * there is no device or the mode is already set.
     */
    private boolean updateDeviceWorkingMode() {
        if (mainDevice == null) {
            return false;
        }
        if (mainDevice.workingMode == null) {
            String token = SharedPreferencesHelper.getInstance().getToken();
            String url = "nb/api/device/updateDeviceInfo?token=" + token;

            SharedDeviceBean deviceBean = new SharedDeviceBean();
            deviceBean.imei = mainDevice.imei;
            // The defaults sent are workingMode "Car" and reportingInterval 1; the session token
            // travels in the query string, the fields in the JSON body.
            deviceBean.workingMode = "Car";
            deviceBean.reportingInterval = 1;
            String str = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("imei", mainDevice.imei);
                jsonObject.put("workingMode", "Car");
                jsonObject.put("reportingInterval", 1);
                str = jsonObject.toString();
            } catch (JSONException e) {
            }
            Api.updateDeviceInfo(mContext, url, str, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response.code() == 200 && response.isSuccessful()) {
                        try {

                            String json2 = response.body();
                            JSONObject jsonObject = new JSONObject(json2);
                            DeviceModel NBDeviceBean = new Gson().fromJson(jsonObject.toString(), DeviceModel.class);
                            mainDevice = NBDeviceBean;
                            isInTraceMode = mainDevice.isInTraceMode;
                            deviceModelDao.add(NBDeviceBean);
                            if (mService != null) {
                                mService.checkNBTraceMode(NBDeviceBean.mac, NBDeviceBean);
                                mService.showNBTrackIcon(NBDeviceBean.mac, NBDeviceBean);
                            }
                            if (mainDevice.lastLocation != null) {
                                if (!TextUtils.equals(lastLocationUpdateTime, mainDevice.lastLocation.updateTime)) {
                                    openVibrator();
                                }
                                lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
                            }
                            LogUtils.i(TAG, " shareWith: refreshListadb: " + mainDevice.toString());
                            showLiveStateIcon();
                            showTrackerStateIcon();
                            showSafeState();
                        } catch (JsonSyntaxException e) {
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        } else {
            return false;
        }
        return true;
    }

    /**
     * Handles pushes about the device: ring start and stop, battery, live-trace on and off, and
     * trace over. Ring events match on mac, battery and trace events on IMEI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNBDeviceConnSate(NBMessageEvent event) {
        if (event.code.equals("MESSAGE_DEVICE_NOT_RING")) {
            if (mac.equals(event.mac)) {
                showFindButtonView(0);
            }
        } else if (event.code.equals("MESSAGE_DEVICE_RING")) {
            if (mac.equals(event.mac)) {
                showFindButtonView(2);
            }
        } else if (event.code.equals("MESSAGE_DEVICE_BLE_BATT_INFO")) {
            // event.data2 becomes charging and event.data3 the battery text; both are persisted
            // and the marker redrawn, since they are part of its change check.
            if (mainDevice != null && mainDevice.imei.equals(event.imei)) {
                mainDevice.charging = event.data2;
                mainDevice.battery = Integer.toString(event.data3);
                deviceModelDao.add(mainDevice);
                overlayAddItem();
            }
        } else if (event.code.equals("MESSAGE_DEVICE_LIVE_TRACE_INFO")) {
            if (mainDevice != null && mainDevice.imei.equals(event.imei)) {
                // Trace turned on: the map is cleared for the trace line and the device polled
                // again in 3 s.
                if (isInTraceMode != event.isEnable && !isInTraceMode) {
                    googleMap.clear();
                    mHandler.removeMessages(MSG_REFRESH_DEVICE_INFO);
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_INFO, 3000);
                }
                // Trace turned off: poll in 1 s and repost the received event, renamed
                // MESSAGE_LIVE_TRACK_OVER with this device's mac and IMEI, to other subscribers;
                // this class does not handle that code, so it does not come back here.
                if (isInTraceMode != event.isEnable && isInTraceMode) {
                    mHandler.removeMessages(MSG_REFRESH_DEVICE_INFO);
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_INFO, 1000);
                    NBMessageEvent mess = new NBMessageEvent();
                    event.code = "MESSAGE_LIVE_TRACK_OVER";
                    event.mac = mainDevice.mac;
                    event.imei = mainDevice.imei;
                    EventBus.getDefault().post(event);
                }
                // The push's flag becomes the new baseline for detecting the next on or off
                // change.
                isInTraceMode = event.isEnable;
                LogUtils.i(TAG, "isInTraceMode MESSAGE_DEVICE_LIVE_TRACE_INFO  " + isInTraceMode);
            }
        } else if (event.code.equals("MESSAGE_DEVICE_LIVE_TRACE_OVER_INFO")) {
            // Trace over: clear the map and draw the normal view again.
            if (googleMap != null) {
                googleMap.clear();
                overlayAddItem();
            }
        }
    }

    /**
     * Last known trace flag, set from server refreshes and trace pushes; each push is compared
     * against it to detect on and off changes.
     */
    private boolean isInTraceMode = false;
    /**
     * Icon the tracker widgets currently show, so showTrackerStateIcon only changes views when the
     * service reports a different icon.
     */
    private NBDeviceBean.TRACEICON traceIconBack = NBDeviceBean.TRACEICON.ICON_NULL;
    /**
     * Last trace icon read from the service; displayMapCameraCenter uses it to keep the zoom
     * during live tracing.
     */
    private NBDeviceBean.TRACEICON traceicon = NBDeviceBean.TRACEICON.ICON_NULL;
    /**
     * The two most recent device reports during a live trace; a null old report means the next
     * draw starts fresh with a single marker.
     */
    private DeviceModel.LocationBean traceLocationOld;
    private DeviceModel.LocationBean traceLocationNew;

    /**
     * Central redraw, with three cases. In a live trace it draws the device marker and a line from
     * the previous report. While tracing is entering, entered or exiting outside that case it
     * draws nothing. Otherwise, with history closed, it draws the last location, its circle, safe
     * places and any alert, but only when something on the marker changed.
     */
    private void overlayAddItem() {
        if (googleMap == null || mService == null) return;
        traceicon = mService.getNBTraceIcon(mainDevice.mac);
        // && binds tighter than ||, so this is true for an entered trace mode with the entered
        // icon, or for the entering or ENTERINGED icons in any trace mode.
        if (mService.getNBTraceMode(mainDevice.mac) == NBDeviceBean.TRACEMODE.ENTERED_TRACE &&
                traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED ||
                traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING ||
                traceicon == NBDeviceBean.TRACEICON.ICON_ENTERINGED) {
            if (mService == null) {
                return;
            }
            // Nothing to draw until at least one report has been captured.
            if (traceLocationOld == null && traceLocationNew == null) {
                return;
            }
            // First report of a trace: clear the map, draw a single marker and zoom to 16 on it.
            if (traceLocationOld == null) {
                googleMap.clear();
                double wgs2gcjlat = BDToGPS.wgs2GCJ(traceLocationNew.latitude, traceLocationNew.longitude)[0];
                double wgs2gcjlng = BDToGPS.wgs2GCJ(traceLocationNew.latitude, traceLocationNew.longitude)[1];
                MyItem item = new MyItem(wgs2gcjlat, wgs2gcjlng, "");
                String name = "name:" + mainDevice.name;
                name += ";url:" + mainDevice.deviceImageURL;
                name += ";charging:" + mainDevice.charging;
                name += ";battery:" + mainDevice.battery;
                // live:1 or live:0 in the title follows the server's trace flag on mainDevice.
                name += mainDevice.isInTraceMode ? ";live:1" : ";live:0";
                name += ";hardware:" + mainDevice.hardware;
                item.setTitle(name);
                // Snippet order: a BLE connection reported by the service, then the server's
                // isConnected flag, both naming the phone; otherwise the last-seen template filled
                // with the report's hour. With no update time the snippet is left unset.
                if (mService.getNBConnectState(mainDevice.mac)) {
                    item.setSnippet(mContext.getString(R.string.connected_with) + " " + mainDevice.phoneName);
                } else if (mainDevice.isConnected) {
                    item.setSnippet(mContext.getString(R.string.connected_with) + " " + mainDevice.phoneName);
                } else if (mainDevice.lastLocation != null && mainDevice.lastLocation.updateTime != null) {
                    lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
                    item.setSnippet(String.format(showSafePlaceString(), TimeUtil.gmtToLocalTimeInHour(lastLocationUpdateTime)));
                }
                item.setStart(2);
                showMapMark(item, wgs2gcjlat, wgs2gcjlng);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(wgs2gcjlat, wgs2gcjlng), 16f));
            } else {
                // Later reports: one segment is added from the previous report to the new one; the
                // map is not cleared here, so the segments build up into the trace line.
                double latofirst = BDToGPS.wgs2GCJ(traceLocationOld.latitude, traceLocationOld.longitude)[0];
                double lngofirst = BDToGPS.wgs2GCJ(traceLocationOld.latitude, traceLocationOld.longitude)[1];
                LatLng locationFirst = new LatLng(latofirst, lngofirst);
                double latoflast = BDToGPS.wgs2GCJ(traceLocationNew.latitude, traceLocationNew.longitude)[0];
                double lngoflast = BDToGPS.wgs2GCJ(traceLocationNew.latitude, traceLocationNew.longitude)[1];
                LatLng locationLast = new LatLng(latoflast, lngoflast);
                int active = 0;
                // active starts at 0, so the modulo keeps it 0 and every trace segment uses the
                // first colour in Constant.mapLineColor.
                active = active % Constant.mapLineColor.length;
                LogUtils.i(TAG, "NBTrackerMapActivity active.equals " + active);
                PolylineOptions p = generateOption(generateColor(active));
                p.add(locationFirst);
                p.add(locationLast);
                googleMap.addPolyline(p);

                double wgs2gcjlat = BDToGPS.wgs2GCJ(traceLocationNew.latitude, traceLocationNew.longitude)[0];
                double wgs2gcjlng = BDToGPS.wgs2GCJ(traceLocationNew.latitude, traceLocationNew.longitude)[1];
                MyItem item = new MyItem(wgs2gcjlat, wgs2gcjlng, "");
                String name = "name:" + mainDevice.name;
                name += ";url:" + mainDevice.deviceImageURL;
                name += ";charging:" + mainDevice.charging;
                name += ";battery:" + mainDevice.battery;
                name += mainDevice.isInTraceMode ? ";live:1" : ";live:0";
                name += ";hardware:" + mainDevice.hardware;
                item.setTitle(name);
                if (mService.getNBConnectState(mainDevice.mac)) {
                    item.setSnippet(mContext.getString(R.string.connected_with) + " " + mainDevice.phoneName);
                } else if (mainDevice.isConnected) {
                    item.setSnippet(mContext.getString(R.string.connected_with) + " " + mainDevice.phoneName);
                } else if (mainDevice.lastLocation != null && mainDevice.lastLocation.updateTime != null) {
                    lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
                    item.setSnippet(String.format(showSafePlaceString(), TimeUtil.gmtToLocalTimeInHour(lastLocationUpdateTime)));
                }
                item.setStart(2);
                showMapMark(item, wgs2gcjlat, wgs2gcjlng);

                // The current zoom is kept so following the device does not undo the user's zoom.
                float zoom = googleMap.getCameraPosition().zoom;
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(wgs2gcjlat, wgs2gcjlng), zoom));
                LogUtils.i(TAG, "CameraUpdateFactory.newLatLngZoom: " + zoom);
            }
        } else if ((traceicon = mService.getNBTraceIcon(mainDevice.mac)) == NBDeviceBean.TRACEICON.ICON_ENTERING
                || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED || traceicon == NBDeviceBean.TRACEICON.ICON_EXITING) {
            // Tracing is changing state; the map keeps whatever it already shows until the icon
            // settles.
            return;
        } else if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
            DeviceModel.LocationBean lastLoc = mainDevice.getLastLocation();
            if (lastLoc == null) {
                return;
            }
            // redraw only when something shown on the marker has changed
            if (oldMarkState != null &&
                    oldMarkState.equals(lastLoc.updateTime) &&
                    oldNetConnected == mainDevice.isConnected &&
                    oldCharging == mainDevice.charging &&
                    oldBattery.equals(mainDevice.battery) &&
                    oldConnected == mService.getNBConnectState(mainDevice.mac) &&
                    oldList == mainDevice.getSafePlaces()
            ) {
                return;
            }
            double latitude = lastLoc.latitude;
            double longitude = lastLoc.longitude;

            // Records what is about to be drawn so the next call can detect that nothing changed.
            oldMarkState = lastLoc.updateTime;
            oldNetConnected = mainDevice.isConnected;
            oldCharging = mainDevice.charging;
            oldBattery = mainDevice.battery;
            oldConnected = mService.getNBConnectState(mainDevice.mac);

            double BDlat = latitude;
            double BDlng = longitude;
            double wgs2gcjlat = BDToGPS.wgs2GCJ(BDlat, BDlng)[0];
            double wgs2gcjlng = BDToGPS.wgs2GCJ(BDlat, BDlng)[1];
            LatLng lastLocationLatLng = new LatLng(wgs2gcjlat, wgs2gcjlng);
            String timeInHour = TimeUtil.gmtToLocalTimeInHour(lastLoc.updateTime);
            MyItem item = new MyItem(wgs2gcjlat, wgs2gcjlng, timeInHour);
            String timeStamp;
            timeStamp = "name:" + mainDevice.name;
            timeStamp += ";url:" + mainDevice.deviceImageURL;
            timeStamp += ";charging:" + mainDevice.charging;
            timeStamp += ";battery:" + mainDevice.battery;
            // The live-view marker always carries live:0, unlike the trace branch.
            timeStamp += ";live:0";
            timeStamp += ";hardware:" + mainDevice.hardware;
            item.setTitle(timeStamp);
            LogUtils.i(TAG, "getInfoWindowA  title " + timeStamp);
            if (mService.getNBConnectState(mainDevice.mac)) {
                item.setSnippet(mContext.getString(R.string.connected_with) + " " + mainDevice.phoneName);
            } else if (mainDevice.isConnected) {
                item.setSnippet(mContext.getString(R.string.connected_with) + " " + mainDevice.phoneName);
            } else {
                item.setSnippet(String.format(showSafePlaceString(), TimeUtil.gmtToLocalTimeInHour(lastLoc.updateTime)));
            }
            item.setStart(2);
            // The accuracy is read through its string form; anything that is not an integer falls
            // back to a 20 m circle.
            int accuracy = 20;
            try {
                accuracy = Integer.parseInt(String.valueOf(lastLoc.accuracy));
            } catch (NumberFormatException e) {
            }
            showLastLocationMapCircle(item.getPosition(), accuracy);
            showMapMark(item, wgs2gcjlat, wgs2gcjlng);
            overlaySafePlaceAddItem();
            overlayAlertLocationAddItem();
            // The stored map level applies only until the first camera move; after that the
            // current zoom is kept.
            float zoom = googleMap.getCameraPosition().zoom;
            if (!hadCamerLevel) {
                zoom = getMapLevel();
            }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    lastLocationLatLng, zoom));
            LogUtils.i(TAG, "CameraUpdateFactory.newLatLngZoom: " + zoom);
        }
    }

    /**
     * Draws the device's alert point as its own marker unless any of its fields is missing or the
     * user has already dismissed it.
     */
    private void overlayAlertLocationAddItem() {
        if (mainDevice.alertLocation == null ||
                mainDevice.alertLocation.latitude == null ||
                mainDevice.alertLocation.longitude == null ||
                mainDevice.alertLocation.updateTime == null) {
            return;
        }
        // The dismissal key is the IMEI followed by the alert's update time, so a new alert from
        // the same device gets a new key and shows again.
        String ID = mainDevice.imei + mainDevice.alertLocation.updateTime;
        if (SharedPreferencesHelper.getInstance().getBoolean(ID)) {
            return;
        }
        // The alert coordinates are strings and are parsed before conversion.
        double wgs2gcjlat = BDToGPS.wgs2GCJ(Double.parseDouble(mainDevice.alertLocation.latitude),
                Double.parseDouble(mainDevice.alertLocation.longitude))[0];
        double wgs2gcjlng = BDToGPS.wgs2GCJ(Double.parseDouble(mainDevice.alertLocation.latitude),
                Double.parseDouble(mainDevice.alertLocation.longitude))[1];
        MyItem item = new MyItem(wgs2gcjlat, wgs2gcjlng, "");
        String title = "AlertLocation: ";
        title += mainDevice.alertLocation.msg;
        title += ";ID:" + ID;
        item.setTitle(title);
        item.setSafePlace(false);
        item.setAlerterPlace(true);
        mSOSMyItem = item;
        item.setSnippet(DateUtil.UTC2LocalTimeHHMinDay(mainDevice.alertLocation.updateTime));
        showAlertMapMark(item, wgs2gcjlat, wgs2gcjlng);
    }

    /**
     * Draws a marker for each stored safe place when the device's safe-place flag is on.
     */
    private void overlaySafePlaceAddItem() {
        // oldList is stored before any check so overlayAddItem's comparison sees the list last
        // drawn; that comparison is by reference, so a freshly parsed DeviceModel always carries a
        // new list and forces a redraw.
        for (Marker marker : safePlaceMarks) {
            marker.remove();
        }
        safePlaceMarks.clear();
        oldList = mainDevice.getSafePlaces();
        if (oldList == null || oldList.size() <= 0) {
            return;
        }
        MyItem item;
        for (DeviceModel.SafePlaceBean bean : oldList) {
            double wgs2gcjlat = BDToGPS.wgs2GCJ(Double.parseDouble(bean.lat),
                    Double.parseDouble(bean.lng))[0];
            double wgs2gcjlng = BDToGPS.wgs2GCJ(Double.parseDouble(bean.lat),
                    Double.parseDouble(bean.lng))[1];
            // The previous round's markers were removed above, so each enabled place keeps one.
            if (mainDevice.enableSafePlaceFlag) {
                item = new MyItem(wgs2gcjlat, wgs2gcjlng, "");
                item.setTitle("Safe Place: " + bean.wifi_name);
                item.setSafePlace(true);
                item.setAlerterPlace(false);
                item.setSnippet(bean.address);
                showSafePlaceMapMark(item, wgs2gcjlat, wgs2gcjlng);
            }
        }
    }

    /**
     * Accuracy circle for history points, radius in metres. The fill is a faint white on dark or
     * hybrid maps and a faint black otherwise; both fills use alpha 0x19, about 10 percent
     * opacity.
     */
    private void showMapCircle(LatLng latLng, int ranmeter) {
        CircleOptions circleOptions;
        if (getDarkMode() || getSatellite()) {
            circleOptions = new CircleOptions().center(latLng).radius(ranmeter)// 设置半径单位为米
                    .strokeWidth(8f)// 设置边线宽度
                    .strokeColor(Color.TRANSPARENT)// 设置边线颜色
                    .fillColor(Color.parseColor("#19FFFFFF"));// 设置圆形扫描区域填充颜色
            googleMap.addCircle(circleOptions);
        } else {
            circleOptions = new CircleOptions().center(latLng).radius(ranmeter)// 设置半径单位为米
                    .strokeWidth(8f)// 设置边线宽度
                    .strokeColor(Color.TRANSPARENT)// 设置边线颜色
                    .fillColor(Color.parseColor("#19000000"));// 设置圆形扫描区域填充颜色
            googleMap.addCircle(circleOptions);
        }
    }

    /**
     * Accuracy circle for the last location: same fills as the history circle but with a thinner 4
     * px stroke in the white_tran colour, so it stands apart from history circles.
     */
    private void showLastLocationMapCircle(LatLng latLng, int ranmeter) {
        CircleOptions circleOptions;
        if (getDarkMode() || getSatellite()) {
            circleOptions = new CircleOptions().center(latLng).radius(ranmeter)// 设置半径单位为米
                    .strokeWidth(4f)// 设置边线宽度
                    .strokeColor(getResources().getColor(R.color.white_tran))// 设置边线颜色
                    .fillColor(Color.parseColor("#19FFFFFF"));// 设置圆形扫描区域填充颜色
            googleMap.addCircle(circleOptions);
        } else {
            circleOptions = new CircleOptions().center(latLng).radius(ranmeter)// 设置半径单位为米
                    .strokeWidth(4f)// 设置边线宽度
                    .strokeColor(getResources().getColor(R.color.white_tran))// 设置边线颜色
                    .fillColor(Color.parseColor("#19000000"));// 设置圆形扫描区域填充颜色
            googleMap.addCircle(circleOptions);
        }
    }

    /**
     * Safe-state line: inside a safe place it shows only while the phone has no live connection;
     * outside one it shows the cell notice for a cell-based location and hides otherwise.
     */
    private void showSafeState() {
        if (mainDevice.isInSafePlace) {
            if (mService.getNBConnectState(mainDevice.mac)) {
                mCubeSafeState.setVisibility(View.INVISIBLE);
            } else {
                mCubeSafeState.setVisibility(View.VISIBLE);
                mCubeSafeState.setText(R.string.safeplace_state);
            }
        } else {
            if (oldLastLocation != null && "CELL".equalsIgnoreCase(oldLastLocation.source)) {
                mCubeSafeState.setVisibility(View.VISIBLE);
                mCubeSafeState.setText(R.string.cell_loacation_1);
            } else {
                mCubeSafeState.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Last-seen template with a %s placeholder, using the safe-place wording when the device is in
     * a safe place; callers fill the placeholder with a time.
     */
    private String showSafePlaceString() {
        String s = getString(R.string.last_seen_at_nb);
        if (mainDevice.isInSafePlace) {
            s = getResources().getString(R.string.last_seen_at_nb_safeplace);
        }
        return s;
    }

    /**
     * Paints the live-mode button from either the service's live state or the server's liveStatus;
     * it needs the service and a firmware string, and does nothing otherwise.
     */
    private void showLiveStateIcon() {
        if (mService == null) return;
        if (mainDevice == null || mainDevice.firmware == null) {
            return;
        }
        // The firmware text is reduced to digits. Example: "v1.45" becomes "145", so version is
        // 145; text that still fails to parse leaves version at 0, which hides the button.
        String firmVer = mainDevice.firmware;
        firmVer = firmVer.replace("v", "");
        firmVer = firmVer.replace(".", "");
        int version = 0;
        try {
            version = Integer.parseInt(firmVer);
        } catch (NumberFormatException e) {
        }
        // live mode is only offered by firmware older than 1.46
        if (version >= 146 || version == 0) {
            flLiveMode.setVisibility(View.INVISIBLE);
            return;
        }

        // When the server reports no live status, or the phone is connected over BLE, the
        // service's live state drives the icon: 0 hides it, 1 and 2 spin the off icon, 3 blinks
        // the on icon. Otherwise the server's liveStatus drives it and is copied into the service
        // for 2 and 3.
        int state = mService.getNBDeviceLiveState(mac);
        boolean isConnected = mService.getNBConnectState(mac);
        if (mainDevice.liveStatus == 0 || isConnected == true) {
            LogUtils.i(TAG, "sendLiveModeCmd dismiss click");
            if (state == 0) {
                LogUtils.i(TAG, "sendLiveModeCmd dismiss click last dismiss");
                isRotateRunning = false;
                isLivedState = false;
                isLivingState = false;
                flLiveMode.setClickable(true);
                flLiveMode.clearAnimation();
                flLiveMode.setVisibility(View.INVISIBLE);
            } else if (state == 1) {
                isLivedState = false;
                isLivingState = false;
                LogUtils.i(TAG, "sendLiveModeCmd dismiss click last isRotateRunning");
                // The flag makes the spin start once; repeated polls in the same state leave the
                // running animation alone.
                if (!isRotateRunning) {
                    isRotateRunning = true;
                    flLiveMode.setClickable(false);
                    if (getDarkMode() || getSatellite()) {
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_off_white);
                    } else {
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_off);
                    }
                    flLiveMode.setVisibility(View.VISIBLE);
                    flLiveMode.startAnimation(rotateAnimation);
                }
            } else if (state == 2) {
                isLivedState = false;
                isRotateRunning = false;
                LogUtils.i(TAG, "sendLiveModeCmd dismiss click last isLivingState");
                if (!isLivingState) {
                    isLivingState = true;
                    flLiveMode.setClickable(false);
                    if (getDarkMode() || getSatellite()) {
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_off_white);
                    } else {
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_off);
                    }
                    flLiveMode.setVisibility(View.VISIBLE);
                    flLiveMode.startAnimation(rotateAnimation);
                }
            } else if (state == 3) {
                isLivingState = false;
                isRotateRunning = false;
                LogUtils.i(TAG, "sendLiveModeCmd dismiss click last isLivedState");
                if (!isLivedState) {
                    isLivedState = true;
                    flLiveMode.setClickable(true);
                    flLiveMode.clearAnimation();
                    flLiveMode.setAnimation(alphaAnimation);
                    ivLiveMode.setImageResource(R.drawable.icon_live_mode_on);
                    flLiveMode.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Server says live mode is available: with service state 0 the off icon is shown
            // clickable and still; any other service state means a request is pending, so it
            // spins.
            if (mainDevice.liveStatus == 1) {
                LogUtils.i(TAG, "sendLiveModeCmd can click");
                isLivedState = false;
                isLivingState = false;
                if (state == 0) {
                    isRotateRunning = false;
                    flLiveMode.setClickable(true);
                    if (getDarkMode() || getSatellite()) {
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_off_white);
                    } else {
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_off);
                    }
                    flLiveMode.setVisibility(View.VISIBLE);
                    flLiveMode.clearAnimation();
                } else if (!isRotateRunning) {
                    isRotateRunning = true;
                    flLiveMode.setClickable(false);
                    if (getDarkMode() || getSatellite()) {
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_off_white);
                    } else {
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_off);
                    }
                    flLiveMode.setVisibility(View.VISIBLE);
                    flLiveMode.startAnimation(rotateAnimation);
                }
            } else if (mainDevice.liveStatus == 2) {
                isLivedState = false;
                isRotateRunning = false;
                if (!isLivingState) {
                    isLivingState = true;
                    flLiveMode.setClickable(false);
                    mService.setNBDeviceLiveState(mac, 2);
                    if (getDarkMode() || getSatellite()) {
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_off_white);
                    } else {
                        ivLiveMode.setImageResource(R.drawable.icon_live_mode_off);
                    }
                    flLiveMode.setVisibility(View.VISIBLE);
                    flLiveMode.startAnimation(rotateAnimation);
                }
            } else if (mainDevice.liveStatus == 3) {
                isLivingState = false;
                isRotateRunning = false;
                if (!isLivedState) {
                    isLivedState = true;
                    mService.setNBDeviceLiveState(mac, 3);
                    flLiveMode.setClickable(false);
                    flLiveMode.clearAnimation();
                    flLiveMode.setAnimation(alphaAnimation);
                    ivLiveMode.setImageResource(R.drawable.icon_live_mode_on);
                    flLiveMode.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Replaces any open live dialog. Confirming sends the live-mode command to the server; a true
     * result starts the spinner and sets the service's live state to 1, which later polls keep
     * spinning.
     */
    private void showLiveDialog() {
        if (liveDialog != null) {
            liveDialog.dismiss();
            liveDialog = null;
        }
        liveDialog = new SelfNoTitleSingleButtonDialog(mContext);
        liveDialog.setMessage(R.string.map_live_msg);
        liveDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                liveDialog.dismiss();
                LogUtils.i(TAG, "sendLiveModeCmd ready");
                Api.sendLiveModeCmd(mContext, mainDevice.imei, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response.isSuccessful()) {
                            try {
                                String json = response.body();
                                SharedDeviceBean sharedDevice = new Gson().fromJson(json, SharedDeviceBean.class);
                                if (sharedDevice != null && sharedDevice.result == true) {
                                    isRotateRunning = true;
                                    isLivingState = false;
                                    isLivedState = false;
                                    flLiveMode.startAnimation(rotateAnimation);
                                    LogUtils.i(TAG, "sendLiveModeCmd ok");
                                    mService.setNBDeviceLiveState(mac, 1);
                                }
                            } catch (JsonSyntaxException e) {
                            }
                        }
                    }
                });
            }
        });
        liveDialog.show();
    }

    /**
     * Shown at most once at a time. No leads to the help prompt and yes to the store, each 500 ms
     * after the dialog closes, through mHandler. The ringtone count preference is set to 100 and
     * saveDisplayPlayRate is called as soon as the dialog shows.
     */
    private void googlePlayRateDialog() {
        if (googlePlayDialog != null && googlePlayDialog.isShowing()) {
            return;
        }
        googlePlayDialog = new SelfGooglePlayDialog(mContext);
        googlePlayDialog.setMessage(R.string.googleplay_rate_msg);
        googlePlayDialog.setNoOnclickListener(R.string.answer_no_rate, new SelfGooglePlayDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                googlePlayDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(MSG_HELP_DIALOG, 500);
            }
        });
        googlePlayDialog.setYesOnclickListener(R.string.answer_yes_rate, new SelfGooglePlayDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                googlePlayDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(MSG_GOOGLE_REATE, 500);
            }
        });
        googlePlayDialog.show();
        SharedPrefsStrListUtil.saveTargetRingtoneCnt(mContext, "ringtonecnt", 100);
        saveDisplayPlayRate();
    }

    /**
     * Reuses the googlePlayDialog field, closing the rate dialog first if it is still showing;
     * contact leads to sendHelpEmail after 500 ms.
     */
    private void helpMeDialog() {
        if (googlePlayDialog != null && googlePlayDialog.isShowing()) {
            googlePlayDialog.dismiss();
            googlePlayDialog = null;
        }
        googlePlayDialog = new SelfGooglePlayDialog(mContext);
        googlePlayDialog.setMessage(R.string.googleplay_help_me);
        googlePlayDialog.setNoOnclickListener(R.string.googleplay_not_now, new SelfGooglePlayDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                googlePlayDialog.dismiss();
            }
        });
        googlePlayDialog.setYesOnclickListener(R.string.googleplay_contact, new SelfGooglePlayDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                googlePlayDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(MSG_HELP_EMAIL, 500);
            }
        });
        googlePlayDialog.show();
    }

    /**
     * Opens a mail composer to the support address; a signed-in user's stored account email is
     * appended to the subject in angle brackets, while guests get the plain subject.
     */
    private void sendHelpEmail() {
        if (DateUtil.readGuestMode(mContext)) {//guest
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:help@vendor.example"));
            data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp));
            try {
                startActivity(data);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {//email
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:help@vendor.example"));
            data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp) + " <" + DateUtil.readEmailID(mContext) + ">");
            try {
                startActivity(data);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the same loading layout as showTrackerLoadingStatIcon but without touching
     * traceIconBack.
     */
    private void showTrackerDBG() {
        mTrackLoadingRipple.startRippleAnimation();
        mTrackStartImg.setVisibility(View.GONE);
        mTrackLoadingImg.setVisibility(View.VISIBLE);
        mTrackLoadingBar.setVisibility(View.VISIBLE);
        mTrackLoadingRipple.setVisibility(View.VISIBLE);
        mTrackStopRipple.stopRippleAnimation();
        mTrackStopImg.setVisibility(View.GONE);
        mTrackStopRipple.setVisibility(View.GONE);
        mTrackEnteringRipple.stopRippleAnimation();
        mTrackEnteringImg.setVisibility(View.GONE);
        mTrackEnteringRipple.setVisibility(View.GONE);
    }

    /**
     * Maps the service's trace icon to one tracker widget: start button for IDLE, loading spinner
     * for ENTERING and EXITING, ready ripple for ENTERINGED, stop button for ENTERED, none for
     * NULL. Views change only when the icon differs from traceIconBack, which is then updated.
     */
    private void showTrackerStateIcon() {
        if (mService == null) return;
        if (mainDevice == null || mainDevice.firmware == null) {
            return;
        }
        String firmVer = mainDevice.firmware;
        firmVer = firmVer.replace("v", "");
        firmVer = firmVer.replace(".", "");
        int version = 0;
        try {
            version = Integer.parseInt(firmVer);
        } catch (NumberFormatException e) {
        }
        // Firmware below 146, including an unparsable version read as 0, does not get the tracker
        // widgets, so the ripples are hidden and the remembered icon reset.
        if (version < 146) {
            mTrackLoadingRipple.stopRippleAnimation();
            mTrackStopRipple.stopRippleAnimation();
            mTrackLoadingRipple.setVisibility(View.GONE);
            mTrackStopRipple.setVisibility(View.GONE);
            mTrackEnteringRipple.stopRippleAnimation();
            mTrackEnteringImg.setVisibility(View.GONE);
            mTrackEnteringRipple.setVisibility(View.GONE);
            traceIconBack = NBDeviceBean.TRACEICON.ICON_NULL;
            return;
        }
        traceicon = mService.getNBTraceIcon(mainDevice.mac);
        if (traceicon == NBDeviceBean.TRACEICON.ICON_NULL) {
            mTrackLoadingRipple.stopRippleAnimation();
            mTrackStopRipple.stopRippleAnimation();
            mTrackLoadingRipple.setVisibility(View.GONE);
            mTrackStopRipple.setVisibility(View.GONE);
            mTrackEnteringRipple.stopRippleAnimation();
            mTrackEnteringImg.setVisibility(View.GONE);
            mTrackEnteringRipple.setVisibility(View.GONE);
            traceIconBack = NBDeviceBean.TRACEICON.ICON_NULL;
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_IDLE) {
            if (traceIconBack != traceicon) {
                mTrackLoadingRipple.stopRippleAnimation();
                mTrackStopRipple.stopRippleAnimation();
                mTrackStartImg.setVisibility(View.VISIBLE);
                mTrackLoadingImg.setVisibility(View.GONE);
                mTrackLoadingBar.setVisibility(View.GONE);
                mTrackLoadingRipple.setVisibility(View.VISIBLE);
                mTrackStopRipple.stopRippleAnimation();
                mTrackStopImg.setVisibility(View.GONE);
                mTrackStopRipple.setVisibility(View.GONE);
                mTrackEnteringRipple.stopRippleAnimation();
                mTrackEnteringImg.setVisibility(View.GONE);
                mTrackEnteringRipple.setVisibility(View.GONE);
            }
            traceIconBack = traceicon;
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING) {
            if (traceIconBack != traceicon) {
                mTrackLoadingRipple.startRippleAnimation();
                mTrackStartImg.setVisibility(View.GONE);
                mTrackLoadingImg.setVisibility(View.VISIBLE);
                mTrackLoadingBar.setVisibility(View.VISIBLE);
                mTrackLoadingRipple.setVisibility(View.VISIBLE);
                mTrackStopRipple.stopRippleAnimation();
                mTrackStopImg.setVisibility(View.GONE);
                mTrackStopRipple.setVisibility(View.GONE);
                mTrackEnteringRipple.stopRippleAnimation();
                mTrackEnteringImg.setVisibility(View.GONE);
                mTrackEnteringRipple.setVisibility(View.GONE);
            }
            traceIconBack = traceicon;
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERINGED) {
            if (traceIconBack != traceicon) {
                mTrackLoadingRipple.stopRippleAnimation();
                mTrackStopRipple.stopRippleAnimation();
                mTrackStartImg.setVisibility(View.GONE);
                mTrackLoadingImg.setVisibility(View.GONE);
                mTrackLoadingBar.setVisibility(View.GONE);
                mTrackLoadingRipple.setVisibility(View.GONE);
                mTrackStopImg.setVisibility(View.GONE);
                mTrackStopRipple.setVisibility(View.GONE);
                mTrackEnteringRipple.startRippleAnimation();
                mTrackEnteringImg.setVisibility(View.VISIBLE);
                mTrackEnteringRipple.setVisibility(View.VISIBLE);
            }
            traceIconBack = traceicon;
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_EXITING) {
            // Unlike ENTERING, this leaves the entering ripple views as they are.
            if (traceIconBack != traceicon) {
                mTrackLoadingRipple.startRippleAnimation();
                mTrackStartImg.setVisibility(View.GONE);
                mTrackLoadingImg.setVisibility(View.VISIBLE);
                mTrackLoadingBar.setVisibility(View.VISIBLE);
                mTrackLoadingRipple.setVisibility(View.VISIBLE);
                mTrackStopRipple.stopRippleAnimation();
                mTrackStopImg.setVisibility(View.GONE);
                mTrackStopRipple.setVisibility(View.GONE);
            }
            traceIconBack = traceicon;
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED) {
            if (traceIconBack != traceicon) {
                mTrackLoadingRipple.stopRippleAnimation();
                mTrackStopRipple.stopRippleAnimation();
                mTrackStartImg.setVisibility(View.GONE);
                mTrackLoadingImg.setVisibility(View.GONE);
                mTrackLoadingBar.setVisibility(View.GONE);
                mTrackLoadingRipple.setVisibility(View.GONE);
                mTrackStopRipple.startRippleAnimation();
                mTrackStopImg.setVisibility(View.VISIBLE);
                mTrackStopRipple.setVisibility(View.VISIBLE);
                mTrackEnteringRipple.stopRippleAnimation();
                mTrackEnteringImg.setVisibility(View.GONE);
                mTrackEnteringRipple.setVisibility(View.GONE);
            }
            traceIconBack = traceicon;
        }
        return;
    }

    /**
     * Older single-step start dialog: confirming shows the loading spinner, sends trace on with
     * interval 0 and restarts the trace line from the last known location.
     */
    private void showLiveTrackerDialog() {
        if (liveTrackerDialog != null) {
            liveTrackerDialog.dismiss();
            liveTrackerDialog = null;
        }
        liveTrackerDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        liveTrackerDialog.setMessage(R.string.track_dialog);
        liveTrackerDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                showTrackerLoadingStatIcon();
                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) (1), 0);
                liveTrackerDialog.dismiss();
                traceLocationOld = null;
                traceLocationNew = mainDevice.lastLocation;
                overlayAddItem();
            }
        });
        liveTrackerDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                liveTrackerDialog.dismiss();
            }
        });
        liveTrackerDialog.show();
    }

    /**
     * Interval choice for live tracing: the three buttons send trace on with 10, 30 or 60 as the
     * last argument of setNBTraceCommand. Each closes the dialog, shows the loading spinner at
     * once and restarts the trace line from the last known location.
     */
    private void showLiveTrackerDialogNew() {
        if (liveTrackerDialogNew != null) {
            liveTrackerDialogNew.dismiss();
            liveTrackerDialogNew = null;
        }
        liveTrackerDialogNew = new SelfLiveTraceDialog(mContext);
        liveTrackerDialogNew.setOnRingtone1OnclickListener(new SelfLiveTraceDialog.onLiveTrace10OnClickListener() {
            @Override
            public void onLiveTraceClick() {
                liveTrackerDialogNew.dismiss();
                showTrackerLoadingStatIcon();
                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) (1), 10);
                traceLocationOld = null;
                traceLocationNew = mainDevice.lastLocation;
                overlayAddItem();
            }
        });
        liveTrackerDialogNew.setOnRingtone2OnclickListener(new SelfLiveTraceDialog.onLiveTrace30OnClickListener() {
            @Override
            public void onLiveTraceClick() {
                liveTrackerDialogNew.dismiss();
                showTrackerLoadingStatIcon();
                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) (1), 30);
                traceLocationOld = null;
                traceLocationNew = mainDevice.lastLocation;
                overlayAddItem();
            }
        });
        liveTrackerDialogNew.setOnRingtone3OnclickListener(new SelfLiveTraceDialog.onLiveTrace60OnClickListener() {
            @Override
            public void onLiveTraceClick() {
                liveTrackerDialogNew.dismiss();
                showTrackerLoadingStatIcon();
                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) (1), 60);
                traceLocationOld = null;
                traceLocationNew = mainDevice.lastLocation;
                overlayAddItem();
            }
        });

        liveTrackerDialogNew.setNoOnclickListener(new SelfLiveTraceDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {

                liveTrackerDialogNew.dismiss();
            }
        });
        liveTrackerDialogNew.show();
    }

    /**
     * Shows the loading spinner straight after a start command, before the service reports the new
     * icon. traceIconBack is set to ENTERING so showTrackerStateIcon does not redo the layout when
     * that icon arrives.
     */
    private void showTrackerLoadingStatIcon() {
        if (traceIconBack != NBDeviceBean.TRACEICON.ICON_ENTERING) {
            mTrackLoadingRipple.startRippleAnimation();
            mTrackStartImg.setVisibility(View.GONE);
            mTrackLoadingImg.setVisibility(View.VISIBLE);
            mTrackLoadingBar.setVisibility(View.VISIBLE);
            mTrackLoadingRipple.setVisibility(View.VISIBLE);
            mTrackStopRipple.stopRippleAnimation();
            mTrackStopImg.setVisibility(View.GONE);
            mTrackStopRipple.setVisibility(View.GONE);
            mTrackEnteringRipple.stopRippleAnimation();
            mTrackEnteringImg.setVisibility(View.GONE);
            mTrackEnteringRipple.setVisibility(View.GONE);
        }
        traceIconBack = NBDeviceBean.TRACEICON.ICON_ENTERING;
    }

    /**
     * Same as the loading state but recorded as EXITING, shown straight after a stop command.
     */
    private void showTrackerExitStatIcon() {
        if (traceIconBack != NBDeviceBean.TRACEICON.ICON_EXITING) {
            mTrackLoadingRipple.startRippleAnimation();
            mTrackStartImg.setVisibility(View.GONE);
            mTrackLoadingImg.setVisibility(View.VISIBLE);
            mTrackLoadingBar.setVisibility(View.VISIBLE);
            mTrackLoadingRipple.setVisibility(View.VISIBLE);
            mTrackStopRipple.stopRippleAnimation();
            mTrackStopImg.setVisibility(View.GONE);
            mTrackStopRipple.setVisibility(View.GONE);
            mTrackEnteringRipple.stopRippleAnimation();
            mTrackEnteringImg.setVisibility(View.GONE);
            mTrackEnteringRipple.setVisibility(View.GONE);
        }
        traceIconBack = NBDeviceBean.TRACEICON.ICON_EXITING;
    }

    private void openVibrator() {
        long[] pattern = {10, 100}; // wait, vibrate
        Vibrator vibrator = (Vibrator) mContext.getSystemService(VIBRATOR_SERVICE);
        // The -1 repeat index plays the pattern once without repeating.
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Applies fixed negative margins to the three tracker ripples for a few exact pixel sizes, all
     * sharing one LayoutParams copied from the loading ripple. Other widths, and 1440 wide screens
     * up to 1920 high, keep the layout's margins. Example: 1080 by 1920 moves them up by 330 dp
     * and past the end edge by 260 dp.
     */
    private void showRippleMargin() {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        RelativeLayout.LayoutParams laps = new RelativeLayout.LayoutParams(mTrackLoadingRipple.getLayoutParams());

        if (width == 1440 && height > 2560) {
            laps.topMargin = dip2px(mContext, -460);
            laps.setMarginEnd(dip2px(mContext, -260));
            mTrackLoadingRipple.setLayoutParams(laps);
            mTrackStopRipple.setLayoutParams(laps);
            mTrackEnteringRipple.setLayoutParams(laps);
            LogUtils.i(TAG, "showWid topMargin: " + laps.topMargin);
            LogUtils.i(TAG, "showWidgetMarginEnd : " + laps.getMarginEnd());
        } else if (width == 1440 && height > 1920) {
            // layout margins are kept as they are for this size
        } else if (width == 1080 && height > 1920) {
            laps.topMargin = dip2px(mContext, -480);
            laps.setMarginEnd(dip2px(mContext, -290));
            mTrackLoadingRipple.setLayoutParams(laps);
            mTrackStopRipple.setLayoutParams(laps);
            mTrackEnteringRipple.setLayoutParams(laps);
            LogUtils.i(TAG, "showWid topMargin: " + laps.topMargin);
            LogUtils.i(TAG, "showWidgetMarginEnd : " + laps.getMarginEnd());
        } else if (width == 1080 && height == 1920) {
            laps.topMargin = dip2px(mContext, -330);
            laps.setMarginEnd(dip2px(mContext, -260));
            mTrackLoadingRipple.setLayoutParams(laps);
            mTrackStopRipple.setLayoutParams(laps);
            mTrackEnteringRipple.setLayoutParams(laps);
            LogUtils.i(TAG, "showWid topMargin: " + laps.topMargin);
            LogUtils.i(TAG, "showWidgetMarginEnd : " + laps.getMarginEnd());
        } else if (width == 1080 && height < 1920) {
            laps.topMargin = dip2px(mContext, -360);
            laps.setMarginEnd(dip2px(mContext, -280));
            mTrackLoadingRipple.setLayoutParams(laps);
            mTrackStopRipple.setLayoutParams(laps);
            mTrackEnteringRipple.setLayoutParams(laps);
            LogUtils.i(TAG, "showWid topMargin: " + laps.topMargin);
            LogUtils.i(TAG, "showWidgetMarginEnd : " + laps.getMarginEnd());
        }
    }

    /**
     * Adds 0.5 before truncating, which rounds positive values to nearest. Example: 10 dp at
     * density 2.75 gives 27.5 + 0.5 = 28 px. Negative values truncate toward zero, so -330 dp at
     * density 3 gives -989.5, which becomes -989 px.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding. Example: 28 px at density 2.75 gives 10.18 + 0.5,
     * which becomes 10 dp.
     */
    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Returns everything after the four-character ";ID:" marker. Example: a title ending ";ID:X"
     * gives "X". The caller has already checked the marker is present.
     */
    private String getAlertMsgID(String title) {
        String msg = title;
        int start = msg.indexOf(";ID:", 0);
        return msg.substring(start + 4);
    }

    /**
     * Builds a directions request from the phone's location to the marker and hands it to the
     * Google Maps app's activity by class name. Nothing happens when the phone location is
     * unknown, when no activity resolves, or when starting it throws.
     */
    private void startNavigation(final Marker marker) {
        LogUtils.i("onNavigation", "onNavigation: " + marker.getPosition().latitude + " " + marker.getPosition().longitude);
        if (currentLocation == null) {
            return;
        }
        LogUtils.i("onNavigation", "onNavigation: " + marker.getPosition().latitude + " " + marker.getPosition().longitude);
        LatLng lloc = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        LatLng cloc = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        // LatLng.toString gives "lat/lng: (a,b)", which is stripped to "a,b" for the query
        // parameters.
        String sloc = lloc.toString();
        sloc = sloc.replace("lat/lng: (", "");
        sloc = sloc.replace(")", "");
        String dloc = cloc.toString();
        dloc = dloc.replace("lat/lng: (", "");
        dloc = dloc.replace(")", "");
        Uri uri = Uri.parse("http://maps.google.com/maps?saddr=" + sloc + "&daddr=" + dloc);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (RuntimeException e) {

        }
    }

    /**
     * Moves the bottom control row up by setting a 266 px bottom margin when history opens;
     * colosehe sets 246 px when it closes.
     */
    private void openHe() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 266);
        map_bottm_rl.setLayoutParams(lp);
    }

    private void colosehe() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 246);
        map_bottm_rl.setLayoutParams(lp);
    }

    /**
     * Moves the single history marker to the slider's point and scrolls the list to it. Progress p
     * over n points maps to index n - p, clamped at 0. Example: n = 10, p = 10 gives index 0,
     * p = 1 gives 9; p = 0 shows nothing. The old marker is removed first, even when history is
     * closed.
     */
    private void showMapHistoryMarkProgress(int progress) {
        if (historyMark != null) {
            historyMark.remove();
            historyMark = null;
        }
        if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
            return;
        }
        if (locations == null || locations.size() == 0) {
            return;
        }

        if (progress <= locations.size() && progress != 0) {
            int startIndex = locations.size() - progress;
            if (startIndex < 0) {
                startIndex = 0;
            }
            LogUtils.e(TAG, " seekBarHistory showMapMarkProgress " + startIndex);
            LocationHistoryBean bean = locations.get(startIndex);
            double wgs2gcjlat = BDToGPS.wgs2GCJ(bean.getLat(), bean.getLng())[0];
            double wgs2gcjlng = BDToGPS.wgs2GCJ(bean.getLat(), bean.getLng())[1];
            MarkerOptions markerHistory = new MarkerOptions();
            markerHistory.anchor(0.5f, 0.625f);
            markerHistory.infoWindowAnchor(0.5f, 0.625f);
            markerHistory.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_device_blue));
            markerHistory.position(new LatLng(wgs2gcjlat, wgs2gcjlng));
            String timeStamp;
            timeStamp = "timeStamp:" + bean.getTimestamp();
            timeStamp += ";url:" + mainDevice.deviceImageURL;
            timeStamp += ";charging:" + mainDevice.charging;
            timeStamp += ";battery:" + mainDevice.battery;
            timeStamp += ";live:" + 0;
            timeStamp += ";hardware:" + mainDevice.hardware;
            markerHistory.title(timeStamp);
            historyMark = googleMap.addMarker(markerHistory);
            historyMark.showInfoWindow();
            setPositionToTop(startIndex);
        }
    }

    /**
     * Keeps one history marker: the old one is removed, the new one added with the item's title
     * and its info window opened at once.
     */
    private void showMapHistoryMark(MyItem item, double latitude, double longitude) {
        if (historyMark != null) {
            historyMark.remove();
            historyMark = null;
        }

        MarkerOptions markerHistory = new MarkerOptions();
        markerHistory.anchor(0.5f, 0.625f);
        markerHistory.infoWindowAnchor(0.5f, 0.625f);
        markerHistory.title(item.getTitle());
        markerHistory.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_device_blue));
        markerHistory.position(new LatLng(latitude, longitude));
        historyMark = googleMap.addMarker(markerHistory);
        historyMark.showInfoWindow();
    }

    /**
     * Keeps one last-location marker: the old one is removed before adding, and the new marker's
     * info window is opened straight away.
     */
    private void showMapMark(MyItem item, double latitude, double longitude) {
        if (lastLocationMark != null) {
            lastLocationMark.remove();
            lastLocationMark = null;
        }

        MarkerOptions markerSafeplace = new MarkerOptions();
        markerSafeplace.anchor(0.5f, 0.625f);
        markerSafeplace.infoWindowAnchor(0.5f, 0.625f);
        markerSafeplace.title(item.getTitle());
        markerSafeplace.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_device_blue));
        markerSafeplace.position(new LatLng(latitude, longitude));
        lastLocationMark = googleMap.addMarker(markerSafeplace);
        lastLocationMark.showInfoWindow();
    }

    /**
     * Places the safe-place marker, replacing the previous one, with the place's name as title and
     * its address as snippet.
     */
    private void showSafePlaceMapMark(MyItem item, double latitude, double longitude) {
        MarkerOptions markerSafeplace = new MarkerOptions();
        markerSafeplace.anchor(0.5f, 0.625f);
        markerSafeplace.infoWindowAnchor(0.5f, 0.625f);
        markerSafeplace.title(item.getTitle());
        markerSafeplace.snippet(item.getSnippet());
        markerSafeplace.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_device_blue));
        markerSafeplace.position(new LatLng(latitude, longitude));
        safePlaceMark = googleMap.addMarker(markerSafeplace);
        safePlaceMarks.add(safePlaceMark);
        safePlaceMark.showInfoWindow();
    }

    /**
     * Places the alert marker, replacing the previous one; its title carries the ID that the
     * info-window click reads back to dismiss it.
     */
    private void showAlertMapMark(MyItem item, double latitude, double longitude) {
        if (alertMark != null) {
            alertMark.remove();
            alertMark = null;
        }
        MarkerOptions markerSafeplace = new MarkerOptions();
        markerSafeplace.anchor(0.5f, 0.625f);
        markerSafeplace.infoWindowAnchor(0.5f, 0.625f);
        markerSafeplace.title(item.getTitle());
        markerSafeplace.snippet(item.getSnippet());
        markerSafeplace.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_device_blue));
        markerSafeplace.position(new LatLng(latitude, longitude));
        alertMark = googleMap.addMarker(markerSafeplace);
        alertMark.showInfoWindow();
    }


    /**
     * Registers a callback with LocationNBHelper; the first location in each result is read but
     * not stored, and location availability is only logged.
     */
    private void startLocation() {
        LogUtils.i(TAG, "MESSAGE_UPDATE_LOCATIONA startLocation  getDeviceLocationA: ");
        LocationNBHelper locationHelper = LocationNBHelper.getInstance();
        locationHelper.addLocationUpdates(mContext, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                if (locationResult.getLocations().size() > 0) {
                    Location location = locationResult.getLocations().get(0);
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                LogUtils.i(TAG, "MESSAGE_UPDATE_LOCATIONA  startLocation isLocationAvailable: " + locationAvailability.isLocationAvailable());
            }
        });
    }

    /**
     * Base style for route and trace lines: 15 px wide with round caps and round joints, in the
     * given colour.
     */
    private PolylineOptions generateOption(String color) {
        PolylineOptions option = new PolylineOptions();
        option.width(15);
        option.startCap(new RoundCap());
        option.endCap(new RoundCap());
        option.jointType(JointType.ROUND);
        option.color(Color.parseColor(color));
        return option;
    }

    /**
     * Prefixes an opaque alpha to a Constant.mapLineColor entry: 255 becomes "ff", so an entry of
     * six hex digits yields "#ff" plus those digits, which Color.parseColor reads as ARGB. The
     * padding branch is for single-digit hex, which 255 never produces.
     */
    private String generateColor(int index) {
        String color = Integer.toHexString(Math.round(255f));
        if (color.length() < 2) {
            color = "0" + color;
        }

        color = "#" + color + Constant.mapLineColor[index];
        return color;
    }

    /**
     * Draws the history route as separate two-point lines between neighbouring non-cell points,
     * walking from the end of the list to its start. It needs at least two points and the route
     * toggle on.
     */
    private void generatePolylineAndCircle() {
        if (locations.size() == 0) {
            return;
        }
        if (locations.size() < 2) {
            return;
        }
        if (!SharedPreferencesHelper.getInstance().getHistoryInfoFlag()) {
            return;
        }
        List<LocationHistoryBean> listDel = new ArrayList<>();
        for (int i = 0; i < locations.size(); i++) {
            LocationHistoryBean tmp = locations.get(i);
            if (!"CELL".equalsIgnoreCase(tmp.getSource())) {
                listDel.add(tmp);
            }
        }

        int active2 = 0;
        for (int i = listDel.size() - 1; i > 0; i--) {
            LocationHistoryBean curb = listDel.get(i);
            LocationHistoryBean oldb = listDel.get(i - 1);
            double latofirst = BDToGPS.wgs2GCJ(curb.getLat(), curb.getLng())[0];
            double lngofirst = BDToGPS.wgs2GCJ(curb.getLat(), curb.getLng())[1];
            LatLng locationFirst = new LatLng(latofirst, lngofirst);
            double latoflast = BDToGPS.wgs2GCJ(oldb.getLat(), oldb.getLng())[0];
            double lngoflast = BDToGPS.wgs2GCJ(oldb.getLat(), oldb.getLng())[1];
            LatLng locationLast = new LatLng(latoflast, lngoflast);

            // Points flagged active with state 1 advance a counter whose colour index is only
            // written to the log; every segment is drawn with colour index 0.
            if (curb.getS_state() != null && curb.getActiveFlag() != null) {
                String cstate = curb.getS_state().trim();
                String active1 = curb.getActiveFlag().trim();
                if (active1.equals("1") && cstate.equals("1")) {
                    active2++;
                }
            }
            int market = active2 % Constant.mapLineColor.length;
            LogUtils.i(TAG, "NBTrackerMapActivity active.equals " + market);
            PolylineOptions p = generateOption(generateColor(0));
            p.add(locationFirst);
            p.add(locationLast);
            googleMap.addPolyline(p);
        }
    }

    /**
     * Dark-mode flag from shared preferences; with it set, circles and live icons use their light
     * variants whatever the map type.
     */
    boolean getDarkMode() {
        return SharedPreferencesHelper.getInstance().getDarkModeFlag();
    }

    /**
     * True when the saved map type is "mix", meaning the hybrid map set in onMapReady; drawing
     * code treats this like dark mode for colour choices.
     */
    boolean getSatellite() {
        String fragmentFlag = SharedPreferencesHelper.getInstance().getString("map fragment select");
        if ("mix".equals(fragmentFlag)) {
            return true;
        }
        return false;
    }
}
