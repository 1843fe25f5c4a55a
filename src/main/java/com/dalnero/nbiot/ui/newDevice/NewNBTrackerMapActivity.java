/*
 * Shows one tracker device on a map screen: its last reported position with an info marker, a
 * chosen day's location history as a route with a seek bar and list, live-trace and find/ring
 * controls, and a CSV export of the loaded history. Device state comes from three sources that all
 * end in overlayAddItem and the show*State/show*Icon methods: the bound BleProfileService (through
 * the ServiceConnection and local broadcasts), EventBus messages, and HTTP replies through Api
 * that are parsed into DeviceModel and saved with DeviceModelDao. The fields mainDevice,
 * locations, traceLocationOld/traceLocationNew, traceicon and the old* snapshot are shared state
 * that these paths rewrite, and the drawing code reads them. Lifecycle order matters: onCreate
 * loads the device and builds views and the map, onResume binds the service and starts the delayed
 * MyHandler polling, onPause removes most of those messages and unbinds, and onStart/onStop
 * register and unregister the EventBus subscriber.
 */
package com.dalnero.nbiot.ui.newDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.adapter.HistoryListAdapter;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.SelfGooglePlayDialog;
import com.dalnero.cube.ui.SelfLiveTraceDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.dalnero.nbiot.model.MyItem;
import com.dalnero.cube.utility.GeocoderHelper;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.skyfishjy.library.RippleBackground;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.greenrobot.eventbus.EventBus;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearSmoothScroller;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bumptech.glide.Glide;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.NetReadyCreateSignInActivity;
import com.dalnero.cube.adapter.MapPopupOldNBAdapter;
import com.dalnero.cube.adapter.OnItemClickListener;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.ui.LightTextView;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.cube.utility.SystemUtils;
import com.dalnero.nbiot.model.DeviceHistoryListBean;
import com.dalnero.nbiot.model.SelectTimeLastLocationBean;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.utils.BDToGPS;
import com.dalnero.nbiot.utils.ComparatorGeocoderBean;
import com.dalnero.nbiot.utils.ComparatorGeocodertoBan;
import com.dalnero.nbiot.utils.FileShareUtils;
import com.dalnero.nbiot.utils.GeoUtil;
import com.dalnero.nbiot.utils.LocationNBHelper;
import com.dalnero.nbiot.utils.PushUtils;
import com.dalnero.nbiot.utils.StringsubstrUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;

/**
 * The activity takes the legacy fused LocationListener and the GoogleApiClient callbacks so it can
 * request location updates for the phone itself, and OnMapReadyCallback because MapView hands over
 * the GoogleMap asynchronously, after onCreate has finished.
 */
public class NewNBTrackerMapActivity extends BaseFragmentActivity implements
        LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener {

    private final static String TAG = "NewNBTrackerMapActivity";

    private final static String lastUpdateTime = "2021-02-21T23:00:21.000Z";

    /**
     * Current snapshot of the tracked device. It is loaded from the DAO by IMEI in onCreate and
     * again on service connection, and it is replaced as a whole object whenever a device-info
     * reply or a 'requst get devic suess' event is parsed. Many methods read it without a null
     * check, so a device for the given IMEI must already be stored before the screen opens.
     */
    private DeviceModel mainDevice;

    private DeviceModelDao deviceModelDao;

    private ImageView locationPersonImg_1, locationPersonImg_2, nb_sharing_data, map_nb_locate_2, nb_map_route_2;

    /**
     * Ripple layers for the track button: the loading ripple serves the entering and exiting
     * states, the stop ripple serves the traced state, and the entering ripple serves the
     * ICON_ENTERINGED state. showTrackerStateIcon and the two status helpers switch between them.
     */
    private RippleBackground mTrackLoadingRipple, mTrackStopRipple, mTrackEnteringRipple;

    /**
     * GIF view shown over the find button while the device rings. showFindButtonView makes it
     * visible and starts it, or hides it and stops it.
     */
    private GifImageView gifImageView;

    /**
     * Drawable of gifImageView, taken from the layout in initView. setLoopCount(0) in
     * showFindButtonView makes it loop without end until stop is called.
     */
    private GifDrawable gifDrawable;

    private ProgressBar mTrackLoadingBar;

    private TextView tvNoData;

    // 弹窗
    private SelfDoubleButtonDialog downloadlocationDialog;

    private SelfNoTitleSingleButtonDialog liveDialog, selfNoLocationDialog;

    private SelfNoTitleDoubleButtonDialog liveTrackerDialog;

    private SelfLiveTraceDialog liveTrackerDialogNew;

    private SelfGooglePlayDialog googlePlayDialog;

    private static final int SETTINGS_CHANGE_IMG = 101;

    private CircleImageView circleImageView;

    // CUBE service
    private BleProfileService mService;

    // CUBE contex
    private Context mContext;

    private LinearLayout rlBottom, llBottomBar, llHistroyBottom, llNextDay;

    private RelativeLayout rlHistoryRoute, rlMapIcon, rlProgressbar;

    private LinearLayout rlMapLayout2, rl_map_icon_2;

    private FrameLayout findLayout, flLiveMode;

    RelativeLayout map_main_top_rl;

    private ImageView nb_map_type, mTrackStopImg, mTrackStartImg, mTrackEnteringImg, mTrackLoadingImg,
            ivLiveMode;

    private FrameLayout ivLocate;

    private RecyclerView recyclerView;

    private HistoryListAdapter historyListAdapter;

    /**
     * Null until onMapReady stores it, and it stays null when Play services are missing.
     * overlayAddItem, displayPolylineAndCluster and the two-argument displayMapCameraCenter return
     * early on null, but several other paths, such as the history toggle in doClick, use it
     * directly.
     */
    private GoogleMap googleMap;

    // Map UI components
    private MapView mMapView;

    /**
     * Created in initData. showConnectState queues reverse-geocoding through it when the stored
     * location has no address, and the text view is updated in the callback.
     */
    private GeocoderHelper geocoderHelper;

    /**
     * The single accuracy circle around the device's last location. showLastLocationMapCircle
     * removes the previous circle before adding a new one, so repeated redraws do not stack
     * circles.
     */
    Circle circle;

    private TextView findButton;

    private TextView mCubeAddress;

    private TextView mCubeName;

    private TextView mCubeTimeStamp;

    private TextView mCubeSafeState;

    private ImageView mBackButton;

    private TextView txtHistroyBotton;

    private TextView tvDate;

    private TextView Safeplace_data_tv;

    private ImageView mSettingsButton;

    private BottomSheetBehavior<LinearLayout> mBehavior;

    private SmartRefreshLayout refreshLayout;

    private LinearLayout bottomSheet;

    private SeekBar seekBarHistory;

    /**
     * Built on the first resume and reused afterwards. onResume connects it, onConnected requests
     * updates, and onPause disconnects it.
     */
    private GoogleApiClient mLocationClient;

    /**
     * The preferred interval of 60 s between phone location updates, used by REQUEST below.
     */
    protected static final int LOCAL_DELAY = 60000;

    /**
     * Raw fix of the phone from onLocationChanged. The locate button and startNavigation read it,
     * and startNavigation returns early while it is still null.
     */
    private Location currentLocation;//谷歌地图定位最新位置

    /**
     * MyHandler message codes. Each case in MyHandler.handleMessage matches one of these, apart
     * from MES_START_LOCATION, which has no case, so its delivery does nothing.
     */
    private static final int MSG_REFRESH_DEVICE_INFO = 1002;

    private static final int MSG_HELP_DIALOG = 1003;

    private static final int MSG_HELP_EMAIL = 1004;

    private static final int MSG_GOOGLE_REATE = 1005;

    private static final int MSG_REFRESH_NEW_HISTORY = 1006;

    // 跟踪/直播模式
    private static final int MES_START_LIVE = 1007;

    // 启动定位
    private static final int MES_START_LOCATION = 1008;

    // 刷新设备状态
    private static final int MSG_GET_DEVICES_STATES = 1009;

    /**
     * Static reference to the screen. onDestroy sets it to null before anything else.
     */
    public static NewNBTrackerMapActivity _instance;

    // 上层界面传所有设备信息
    private String mac;
    /**
     * imei and the mac above both come from the launching Intent. imei keys the DAO lookup and
     * every HTTP request, and mac keys every service query and the MAC filter in the broadcast and
     * NB event handlers.
     */
    private String imei;

    LinearLayoutManager mLinearLayoutManager;

    /**
     * Layout manager of the history RecyclerView. smoothMoveToPosition scrolls through it so a
     * selected history row is placed at the top.
     */
    LinearLayoutManager mManager;

    /**
     * Batching limit of 5 s: the fused provider may hold updates for at most this long before
     * delivering them together.
     */
    protected static final int WAIT_LOCAL_DELAY = 5000;

    private LinearLayout bottomLayout;

    /**
     * The fastest accepted update rate, 10 s, so updates requested by other apps cannot reach this
     * activity more often than that.
     */
    protected static final int FAST_LOCAL_DELAY = 1000 * 10;

    private Marker deviceMarker;

    /**
     * Marker for the phone's own position. placeMarkerOnMap replaces it on every location update.
     */
    private Marker mCurrentMarKer;

    /**
     * The day whose history is shown, as yyyy-MM-dd in the default locale (see getTime). The
     * previous/next buttons, the date picker and refreshNewHistory change it, and
     * getDeviceLocationHistory turns it into a request window.
     */
    private String loadDate;

    /**
     * 最新地点上来的时间
     */
    private String lastLocationUpdateTime;

    private int loadindex = 0;

    /**
     * oldNetConnected through oldMarkState form a snapshot of what the normal branch of
     * overlayAddItem last drew. When every value still matches the current device, the marker,
     * circle and safe places are not redrawn.
     */
    private boolean oldNetConnected = false;

    private boolean oldConnected = false;

    private int oldCharging = 0;

    private int charging = 0;

    private String oldBattery = "";

    private List<DeviceModel.SafePlaceBean> oldList;

    /**
     * The alert item most recently built by overlayAlertLocationAddItem.
     */
    private MyItem mSOSMyItem;

    /**
     * updateTime of the last location drawn by overlayAddItem. Setting it to an empty string, as
     * the map-type toggle and displayPolylineAndCluster do, makes the next redraw skip the
     * unchanged-state shortcut.
     */
    private String oldMarkState;

    private boolean isExpanded = false;

    private boolean isFist = false;

    /**
     * True once the map reports that a camera move started. While it is true, redraws keep the
     * current zoom instead of jumping to 15.5 or 16. setLocationPersonImg sets it back to false
     * whenever the locate mode changes.
     */
    private boolean hadCamerLevel = false;

    private boolean hadTraceLevel = false;

    private Marker V2lastLocationMark;

    private Marker lastLocationMark = null;

    /**
     * Marker of the selected history point. While it is non-null, overlayAddItem does not place
     * the device marker, the safe places or the alert, so history browsing is not overdrawn.
     */
    private Marker historyMark = null;

    private Marker safePlaceMark = null;

    /**
     * Every safe-place marker currently on the map, kept so overlaySafePlaceAddItem can remove the
     * whole set before drawing the new one.
     */
    private final List<Marker> safePlaceMarks = new ArrayList<>();

    private Marker alertMark = null;

    /**
     * Handler for the delayed and self-repeating messages. It is created at the end of onCreate,
     * so it exists before onResume first posts to it.
     */
    private MyHandler mHandler;

    /**
     * Previous and latest device location while tracing. With only the new one set, overlayAddItem
     * clears the map and places a single marker. With both set, it adds a segment from old to new.
     * Each device refresh moves new into old.
     */
    private DeviceModel.LocationBean traceLocationOld, traceLocationNew;

    String addess;

    private boolean isNoUpdataSeekBar = false;

    /**
     * Handler bound to the thread that constructs the activity. Message 2 runs
     * updateDeviceWorkingMode and, when that sends nothing, fetches the device from the server.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    // updateDeviceWorkingMode returns true only when it has sent a request because
                    // workingMode is missing. In that case its own reply updates the device, so no
                    // second fetch is made.
                    if (!updateDeviceWorkingMode()) {
                        refreshStripeDeviceModel();
                    }
                    break;

            }
        }
    };

    /**
     * The currently loaded history. It is passed to historyListAdapter at creation and re-sent
     * through notifyData after each change. It is cleared and refilled in place and never
     * replaced. Index 0 is the entry that displayPolylineAndCluster and getLastLocationHistoryBean
     * treat as current.
     */
    private ArrayList<LocationHistoryBean> locations = new ArrayList<>();

    private boolean isFirstMoveCamera = true;

    private int historyPosition = 0;

    /**
     * The location last read by showConnectState. showSafeState uses it to show the cell-location
     * notice when its source is CELL.
     */
    private DeviceModel.LocationBean oldLastLocation;

    /**
     * Together with isLivingState and isLivedState below, these flags keep showLiveStateIcon from
     * restarting an animation on every refresh: isRotateRunning covers the spinning pending state,
     * isLivingState state 2 and isLivedState state 3.
     */
    private boolean isRotateRunning = false;

    // 当前直播模式按钮
    private boolean isLivingState = false;

    // 直播结束状态的按钮
    private boolean isLivedState = false;

    // 是否在跟踪模式下
    private boolean isInTraceMode = false;//是否进入追踪模式，默认不是

    /**
     * Icon state last applied by showTrackerStateIcon or by the loading/exit helpers. When the new
     * state equals it, the view changes are skipped, so ripple animations are not restarted.
     */
    private NBDeviceBean.TRACEICON traceIconBack = NBDeviceBean.TRACEICON.ICON_NULL;

    /**
     * Trace icon most recently read from the service. overlayAddItem, displayMapCameraCenter and
     * showMapMark choose the marker icon, anchor and zoom from it.
     */
    private NBDeviceBean.TRACEICON traceicon = NBDeviceBean.TRACEICON.ICON_NULL;

    //location
    private int locationPerson = -1;

    /**
     * updateTime of the location that last caused refreshNewHistory to reload history, so the same
     * location does not trigger a reload every 20 s.
     */
    private String traceModeUpdateTime;

    /**
     * 最新位置
     **/
    private LocationHistoryBean currentHistoryBean;

    private Animation mAnimation;

    /**
     * Fades from 1 to 0 over 500 ms and reverses without end, giving a blink. showLiveStateIcon
     * attaches it to the live button in state 3.
     */
    private AlphaAnimation alphaAnimation;

    /**
     * Spins the live button about its centre while a live request is pending or running.
     */
    private RotateAnimation rotateAnimation;

    private int locatioindex = 0;

    /**
     * Date picker built once in initCustomTimePicker. Its selectable range ends at the day chosen
     * when it was built.
     */
    private TimePickerView pvCustomTime;

    /**
     * Balanced-power request: updates about every 60 s, never faster than every 10 s, and batched
     * for at most 5 s.
     */
    private final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(LOCAL_DELAY)
            .setFastestInterval(FAST_LOCAL_DELAY)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxWaitTime(WAIT_LOCAL_DELAY);

    /**
     * Local broadcast receiver registered in onServiceConnected. The rate action is handled before
     * any device check. All other actions are handled only for this screen's MAC and only while
     * the service is bound.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE".equals(action)) {
                googlePlayRateDialog();
                return;
            }
            String macAddress = intent
                    .getStringExtra("com.dalnero.cube.EXTRA_DEVICE_MAC");
            // The receiver's field is the receiver of equals, so a broadcast without the MAC extra
            // is ignored, but mac itself must be non-null.
            if (mac.equals(macAddress) && null != mService) {
                showFindButtonView(mService.getNBFindLogoState(mac));
                showConnectState();
                if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE"
                        .equals(action)) {
                    LogUtils.i("NBConnstate", mService.getConnectState(mac) + "");
                    // A service connect state of 2 switches the find button to its ringing look
                    // and calls targetNBAlarm for this MAC.
                    if (2 == mService.getConnectState(mac)) {
                        showFindButtonView(2);
                        mService.targetNBAlarm(mac);
                    }
                } else if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB".equals(action)) {
                    LogUtils.i("CONNECTION_STATE_NB", mService.getConnectState(mac) + "");
                    showConnectState();
                }
            }
        }
    };

    /**
     * The binding to BleProfileService. mService becomes usable only inside onServiceConnected,
     * and onResume rebinds every time, so this callback runs again after each resume.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast to LocalBinder works only for an in-process binding. setCurrActivity(true)
            // tells the service this screen is in front.
            mService = ((BleProfileService.LocalBinder) service).getService();
            mService.setCurrActivity(true);

            // Re-reads the stored device, which the refresh handlers save after each reply, so the
            // card starts from the latest saved copy.
            mainDevice = deviceModelDao.queryByImei(imei);
            // With no stored device location, the showing_phones_location dialog is shown.
            if (mainDevice.lastLocation == null) {
                showwingLocation();
            }

            // Posts a request event on the EventBus carrying this device's MAC and IMEI.
            NetMessageEvent event = new NetMessageEvent();
            event.setRequest("requst get imei device list");
            event.setMacAddress(mac);
            event.setImei(imei);
            EventBus.getDefault().post(event);

            showConnectState();

            showFindButtonView(mService.getNBFindLogoState(mac));

            showImageBackground();

            // Unregistering before registering keeps a single registration, because this callback
            // runs again after every resume while onPause never unregisters the receiver.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCommonBroadcastReceiver);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(
                    mCommonBroadcastReceiver, makeIntentFilter());

            // Starts the service's timed device list updates and asks the device for its status
            // once.
            mService.startTimedUpdatesDevicesList();

            mService.getNBDeviceStatusCommand(mac);
        }

        // The platform calls onServiceDisconnected only when the connection is lost unexpectedly,
        // not after unbindService, so mService is still set here.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService.setCurrActivity(false);
            mService.stopTimedUpdatesDevicesList();
            mService = null;
        }
    };

    /**
     * Registered in onMapReady. Every camera move start marks the camera as user-adjusted for the
     * zoom logic.
     */
    GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int i) {
            hadCamerLevel = true;
            LogUtils.i(TAG, "OnCameraMoveStartedListener");
        }
    };


    GoogleMap.OnCameraChangeListener cameraChangeListener =
            new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {
                    hadCamerLevel = true;
                    LogUtils.i(TAG, "OnCameraChangeListener");
                }
            };

    /**
     * move and mIndex are read by RecyclerViewListener to finish aligning a row after a scroll
     * settles.
     */
    boolean move = false;

    private int mIndex = 0;

    double speed = 0.0;

    /**
     * The three actions handled by mCommonBroadcastReceiver: connection state, NB connection state
     * and the rate prompt.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE");
        return intentFilter;
    }


    /**
     * Order matters in onCreate: loadDate and lastLocationUpdateTime are set before initView
     * builds the date picker, views exist before initMap and initData use them, and mHandler is
     * created before onResume posts to it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(com.dalnero.cube.R.layout.google_nbmap_new);
        setActionBarColor(com.dalnero.cube.R.color.toolbar_background_color);

        applyInsets(findViewById(com.dalnero.cube.R.id.map_main_top_rl));

        final Intent intent = getIntent();
        // Both extras are required: imei feeds the DAO lookup right below, and mac is compared in
        // several handlers.
        imei = intent.getStringExtra("imei");
        mac = intent.getStringExtra("mac");

        deviceModelDao = new DeviceModelDao(this);
        // The result is dereferenced a few lines down, so the IMEI must match a device already
        // saved in the DAO.
        mainDevice = deviceModelDao.queryByImei(imei);

        // A standalone request whose reply body is only logged.
        Api.getGps(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Log.i(TAG, "httpresponse=" + response.body());
            }
        });

        // Every branch sets loadDate to today. A stored location only adds the capture of
        // lastLocationUpdateTime, which initCustomTimePicker then uses as the picker's last day.
        if (mainDevice.lastLocation != null) {
            String updateTime = mainDevice.lastLocation.updateTime;
            lastLocationUpdateTime = updateTime;
            if (updateTime != null && !"".equals(TimeUtil.gmtToLocalTime2(updateTime))) {
                loadDate = getTime(Calendar.getInstance().getTime());
            } else {
                loadDate = getTime(Calendar.getInstance().getTime());
            }
        } else {
            loadDate = getTime(Calendar.getInstance().getTime());
        }

        // initView must run before initMap and initData, since both use the views it binds.
        initView();
        initMap(savedInstanceState);
        initData();
        // Created here and not in onResume, so repeated resumes keep posting to the same handler
        // and removeMessages can reach earlier posts.
        mHandler = new MyHandler();
        LogUtils.i(TAG, "superMenu onCreate");
        showRippleMargin();
    }

    //更改背景图
    void showImageBackground() {
        // Posted through runOnUiThread because Glide and the view update must run on the main
        // thread, and this method is also called from the service callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleConnectedRecordDBManager.getInstance().openDatabase();
                String imagePath = SharedPreferencesHelper.getInstance().getString(mac + "ImagePath");
                int defaultResId;
                // The four CUBE_GPS_PRO hardware names fall back to the PRO icon and every other
                // value to the generic GPS drawable. The fallback is used when no image path is
                // saved under mac + "ImagePath".
                if ("CUBE_GPS_PRO".equals(mainDevice.getHardware())
                        || "CUBE_GPS_PRO_2".equals(mainDevice.getHardware())
                        || "CUBE_GPS_PRO_S_G32".equals(mainDevice.getHardware())
                        || "CUBE_GPS_PRO_S_G32W".equals(mainDevice.getHardware())) {
                    defaultResId = com.dalnero.cube.R.mipmap.icon_gps_pro;
                } else {
                    defaultResId = com.dalnero.cube.R.drawable.device_gps;
                }
                updateImage(imagePath, defaultResId, circleImageView);
            }
        });
    }

/*
 * Tracker map screen: click dispatch for the map controls, lifecycle callbacks
 * and handling of incoming network messages.
 */

    public void doClick(View v) {
        // Every control is ignored until the service is bound and mac is known, so even the back
        // button does nothing before onServiceConnected.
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
                    // The history button's own text serves as the mode flag: when it reads
                    // history_closed the panel is closed, so this branch opens it and changes the
                    // text to history_6.
                    if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                        openHe();
                        nb_sharing_data.setVisibility(View.VISIBLE);
                        refreshStripeDeviceModel();
                        // Runs while the button still reads history_closed, so the normal branch
                        // of overlayAddItem is not skipped for history mode at this point.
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
                        // Redraws the map from the loaded history. This also sets
                        // currentHistoryBean to element 0, which the camera then centres on.
                        displayPolylineAndCluster(locations);
                        if (currentHistoryBean != null) {
                            double lat = currentHistoryBean.getLat();
                            double lng = currentHistoryBean.getLng();
                            // wgs2GCJ returns latitude at index 0 and longitude at index 1. It is
                            // called once for each coordinate of the same point.
                            displayMapCameraCenter(BDToGPS.wgs2GCJ(lat, lng)[0], BDToGPS.wgs2GCJ(lat, lng)[1]);
                        }
                    } else {
                        // Closing history: the history marker is removed, the sheet collapsed and
                        // all overlays cleared, and the trace pair is restarted from the device's
                        // last location so overlayAddItem draws a fresh device marker.
                        colosehe();
                        nb_sharing_data.setVisibility(View.GONE);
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
                        googleMap.clear();
                        // A null old location makes the trace branch of overlayAddItem clear and
                        // draw a single marker instead of a segment.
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
                    // Each press moves the camera mode one step, 0 to 1 to 2 and back to 0: 0
                    // centres on the device, 1 on the phone, 2 fits both. When the needed location
                    // is missing the camera stays put, but the mode and icon still advance.
                    isFist = true;
                    ++locationPerson;
                    if (locationPerson >= 3) {
                        locationPerson = 0;
                    }
                    if (locationPerson == 0) {
                        if (mainDevice != null && mainDevice.lastLocation != null) {
                            DeviceModel.LocationBean bean = mainDevice.lastLocation;
                            double lat = bean.latitude;
                            double lon = bean.longitude;
                            // The device's stored coordinates are converted with wgs2GCJ before
                            // use on the map, and the camera goes to zoom 16.
                            displayMapCameraCenter(BDToGPS.wgs2GCJ(lat, lon)[0], BDToGPS.wgs2GCJ(lat, lon)[1], 16);
                            LogUtils.i("NewNBTrackerMapActivity", "locationPerson===" + locationPerson);
                        }
                    } else if (locationPerson == 1) {
                        if (currentLocation != null) {
                            LogUtils.i("NewNBTrackerMapActivity", "locationPerson===" + locationPerson);
                            // The phone fix is used as stored, at zoom 16.
                            displayMapCameraCenter(currentLocation.getLatitude(), currentLocation.getLongitude(), 16);
                        }
                    } else {
                        if (currentLocation != null
                                && mainDevice != null && mainDevice.lastLocation != null) {
                            DeviceModel.LocationBean location = mainDevice.lastLocation;
                            double lat = BDToGPS.wgs2GCJ(location.latitude, location.longitude)[0];
                            double lng = BDToGPS.wgs2GCJ(location.latitude, location.longitude)[1];
                            double lat1, longitude1, lat2, longitude2, lat3, longitude3, lat4,
                                    longitude4;
                            // subLat and subLng are the absolute gaps between device and phone.
                            // They pad the box so both points sit well inside the view.
                            double subLat = Math.abs(currentLocation.getLatitude() - lat);
                            double subLng = Math.abs(currentLocation.getLongitude() - lng);
                            // Corners of a box holding both the device and the phone, padded by their distance
                            if (lat > currentLocation.getLatitude()) {
                                // Example: device (10.0, 20.0) and phone (9.0, 19.0) give gaps of
                                // 1 and 1, and this first case yields corners (11, 21), (11, 18),
                                // (8, 21) and (8, 18), a box from 8 to 11 in latitude and 18 to 21
                                // in longitude.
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
                            // Padding of 50 px around the bounds. newLatLngBounds needs the map to
                            // be laid out, which holds once the user can tap this button.
                            displayMapCameraCenter(bounds, 50);
                            LogUtils.i("NewNBTrackerMapActivity", "locationPerson===" + locationPerson);
                        }
                    }
                    // Updates the locate icon for the new mode and resets hadCamerLevel so later
                    // redraws may move the camera again.
                    setLocationPersonImg();
                    break;
                // Opens the history panel like the history button, but without reading the button
                // text first, and sets isExpanded.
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

                    // Unlike the history button, this toggles the progress bar on each press
                    // instead of always showing it.
                    if (rlProgressbar.getVisibility() == View.VISIBLE) {
                        rlProgressbar.setVisibility(View.GONE);
                    } else {
                        rlProgressbar.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.fl_nb_live:
                    showLiveDialog();
                    break;
                // Steps loadDate back one day, syncs the picker and label, reloads the day as a
                // refresh, and shows the next-day button so the user can step forward again.
                case R.id.ll_last_day:
                    showWaitDialog();
                    loadDate = minusOneDay(loadDate);
                    pvCustomTime.setDate(TimeUtil.dateToCalendar(loadDate));
                    // "Today" is detected by formatting the current time with the same yyyy-MM-dd
                    // pattern that loadDate uses.
                    if (loadDate.equals(getTime(Calendar.getInstance().getTime()))) {
                        tvDate.setText(getResources().getString(R.string.today));
                    } else {
                        tvDate.setText(TimeUtil.dateToMonthAndDay(loadDate));
                    }
                    getDeviceLocationHistory(imei, loadDate, true);
                    llNextDay.setVisibility(View.VISIBLE);
                    break;
                // Steps loadDate forward one day. The next-day button hides once the new day
                // equals TimeUtil.getTodayday(), so stepping stops at today. Both outer branches
                // below apply that same rule.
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
                // Toggles the map between normal and hybrid and stores the choice under "map
                // fragment select", which onMapReady and getSatellite read.
                case R.id.nb_map_type:
                    String fm = SharedPreferencesHelper.getInstance().getString("map fragment select");
                    if (!"normal".equals(fm)) {
                        SharedPreferencesHelper.getInstance().put("map fragment select", "normal");
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        // Clearing oldMarkState makes the next overlayAddItem skip its
                        // unchanged-state shortcut and redraw the device marker. In dark mode the
                        // redraw is not requested here.
                        if (!getDarkMode()) {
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
     * Lifts the secondary icon column to 250 dp above the bottom while the history panel is open.
     * colosehe puts it back at 180 dp.
     */
    private void openHe() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_icon_2.getLayoutParams();
        params.bottomMargin = dip2px(mContext, 250);
        rl_map_icon_2.setLayoutParams(params);
    }

    private void colosehe() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_icon_2.getLayoutParams();
        params.bottomMargin = dip2px(mContext, 180);
        rl_map_icon_2.setLayoutParams(params);
    }

    /**
     * onPause undoes both the binding and the location client, so onResume reconnects both every
     * time. It then saves the night-mode flag from the current configuration for getDarkMode, and
     * starts staggered polling: device status and MES_START_LOCATION after 10 s, device info after
     * 15 s, history check after 20 s.
     */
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

        // Only "no" and "yes" night modes are stored. An undefined mode leaves the previous flag
        // in place.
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
        // The call is made for its effect: it sends the working-mode update when the device has
        // none. The returned boolean is only logged.
        LogUtils.i("updateDeviceWorkingMode", updateDeviceWorkingMode() + "");
        // MSG_REFRESH_DEVICE_INFO is removed before it is sent again, so repeated resumes never
        // queue it twice.
        mHandler.removeMessages(MSG_REFRESH_DEVICE_INFO);
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_INFO, 15000);
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_NEW_HISTORY, 20000);

        // onPause removes the other polling messages. MES_START_LOCATION is not removed there, but
        // MyHandler has no case for it, so a pending one has no effect.
        mHandler.sendEmptyMessageDelayed(MES_START_LOCATION, 10000);
        mHandler.sendEmptyMessageDelayed(MSG_GET_DEVICES_STATES, 10000);

    }

    /**
     * The trace icon is read while the service is still bound, so traceicon keeps the last state
     * after unbinding. Then phone updates stop, the polling messages are removed and the service
     * is unbound.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        // TextUtils.isEmpty covers both a null and an empty MAC on the stored device.
        if (!TextUtils.isEmpty(mainDevice.mac) && mService != null) {
            traceicon = mService.getNBTraceIcon(mainDevice.mac);
        }
        setUpLocationClientDisable();
        mHandler.removeMessages(MSG_REFRESH_DEVICE_INFO);
        mHandler.removeMessages(MSG_REFRESH_NEW_HISTORY);
        mHandler.removeMessages(MES_START_LIVE);
        mHandler.removeMessages(MSG_GET_DEVICES_STATES);
        cancelService();
    }

    /**
     * _instance is cleared before super.onDestroy. Markers are cleared while the MapView has not
     * yet been destroyed.
     */
    @Override
    protected void onDestroy() {
        _instance = null;
        super.onDestroy();
        // clearAllMarkers also sets historyMark to null, so no stale marker reference survives.
        clearAllMarkers();
        mMapView.onDestroy();
        // Removes the receiver registered in onServiceConnected. LocalBroadcastManager ignores a
        // receiver that is not registered.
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

    /**
     * Handles request strings from NetMessageEvent on the main thread. Any event that arrives
     * while the service is unbound is dropped, including the session-error event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent event) {
        String mAction = event.getRequest();
        LogUtils.i("NewNBTrackerMapActivity", "onMessageEvent" + mAction);
        if (mAction != null && mService != null) {
            if ("broad disconnect device lost address".equals(mAction)) {
                event.getMacAddress();
            } else if ("broad connect device current address".equals(mAction)) {
                event.getMacAddress();
            } else if ("result broadcast fcm info".equals(mAction)) {
                String address = event.getMacAddress();
                if (address.equals(mac)) {
                    showConnectState();
                }
            } else if ("cookis_errey".equals(mAction)) {
                Intent signInIntent = new Intent(mContext, NetReadyCreateSignInActivity.class);
                startActivity(signInIntent);
                Zendesk.INSTANCE.setIdentity(new JwtIdentity(null));
                PushUtils.unregisterWithZendesk();
            } else if ("requst get devic suess".equals(mAction)) {
                // The event message is the JSON of a full device. It replaces mainDevice, is
                // saved, and pushes the trace state to the service before any view is redrawn.
                // Parse failures are swallowed and leave the previous device in place.
                try {
                    String addrerss = event.getMessage();
                    final JSONObject obj = new JSONObject(addrerss);
                    DeviceModel deviceModel = new Gson().fromJson(obj.toString(), DeviceModel.class);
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
                        // A vibration marks a new location time. The first device seen, when
                        // lastLocationUpdateTime is still null, only records the time.
                        if (lastLocationUpdateTime != null && !lastLocationUpdateTime.equals(mainDevice.lastLocation.updateTime)) {
                            openVibrator();
                        }
                        lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
                    }
                    // Moving new into old lets the trace branch of overlayAddItem draw a segment
                    // from the previous position to this one.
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

    /**
     * Fills the bottom card. When connected, the find area is shown, the button reflects the alarm
     * flag, the address is shown and the timestamp hidden. When not connected, the find area is
     * hidden, the button gets the red notify_me look, and a "last seen" line with the local time
     * appears. CELL fixes show a fixed cell-location text instead of an address.
     */
    private void showConnectState(){
        if (mService ==null)
            return;

        mCubeName.setText(mainDevice.getName());
        // The connection answer comes from the service. Without a bound service the method has
        // already returned, and the card keeps its previous content.
        boolean connect = mService.getNBConnectState(mac);
        LogUtils.i("showConnectState", ""+connect);
        if(connect){
            findLayout.setVisibility(View.VISIBLE);
            int falg = mService.getNBAlarmFlag(mac);
            showFindButtonView(falg);

            DeviceModel.LocationBean lastLocation = mainDevice.getLastLocation();
            oldLastLocation = lastLocation;

            // With no location, nothing below runs, so the timestamp line keeps whatever
            // visibility it had.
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
                    // When the stored address is missing or empty, it is reverse-geocoded
                    // asynchronously. An empty result shows location_no_addr, and a failure leaves
                    // the text as it was.
                    if (lastLocation.address==null || "".equals(lastLocation.address))
                        geocoderHelper.addGeocoderTasks(lastLocation.latitude, lastLocation.longitude, new GeocoderHelper.OnResult() {
                            @Override
                            public void onSuccess(String addres) {
                                if("".equals(addres))
                                    mCubeAddress.setText(R.string.location_no_addr);
                                else
                                    mCubeAddress.setText(addres);
                                // getLanguageEnv returns 2 for every locale, so this test always
                                // picks 14 sp.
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
            // Not connected: the find area is hidden and the find button is reset to the red
            // notify_me style.
            findLayout.setVisibility(View.GONE);

            findButton.setTextColor(getResources().getColor(R.color.prox_black));
            findButton.setBackgroundResource(R.drawable.find_button_shape_red);
            findButton.setText(mContext.getString(R.string.notify_me));

            DeviceModel.LocationBean lastLocation = mainDevice.getLastLocation();
            oldLastLocation = lastLocation;
            // A null location is allowed here and reaches the location_no_addr text below.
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
                            public void onSuccess(String addres) {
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
            // The template comes from showSafePlaceString, and its %s is replaced with plain
            // String.replace rather than format. With no time known it becomes a single space.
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
     * A flag above 0 shows the ringing look with an endlessly looping GIF, and 0 or below shows
     * the idle ring button. runOnUiThread runs the change at once on the main thread or posts it
     * there from any other thread.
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
        // Turns off the map's own location layer in favour of the custom marker placed below. The
        // phone fix is converted with wgs2GCJ before drawing.
        googleMap.setMyLocationEnabled(false);
        double x = BDToGPS.wgs2GCJ(location.getLatitude(),location.getLongitude())[0];
        double y = BDToGPS.wgs2GCJ(location.getLatitude(),location.getLongitude())[1];
        LatLng latLng3 = new LatLng(x,y);
        if (location!=null)
        {
            placeMarkerOnMap(latLng3);
            LatLng latLng = new LatLng(x, y);
            // In phone mode the camera follows the phone: at the current zoom once the user has
            // moved the camera, otherwise at zoom 16.
            if(locationPerson==1){
                if (hadCamerLevel){
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
                } else {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,16f));
                }
            }
        }
        // Stores the raw, unconverted fix. The card and, when needed, the device overlay are
        // refreshed after it.
        currentLocation = location;
        showConnectState();
        new LatLng(location.getLatitude(),location.getLongitude());

        if (mService !=null){

            new Thread(){
                @Override
                public void run() {
                }
            }.start();


            // The overlay is redrawn unless the service reports ENTERED_TRACE mode together with
            // ICON_ENTERED.
            traceicon = mService.getNBTraceIcon(mainDevice.mac);
            if (mService.getNBTraceMode(mainDevice.mac) != NBDeviceBean.TRACEMODE.ENTERED_TRACE
                    || traceicon != NBDeviceBean.TRACEICON.ICON_ENTERED) {
                overlayAddItem();
            }
            Log.i("NetMainActivityA", "traceicon " + traceicon);
        }
    }


    /**
     * Builds the client once with the location API and this activity's callbacks, then connects
     * it. onConnected requests the updates.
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

    /**
     * Disconnecting the client also ends the updates requested in onConnected.
     */
    private void setUpLocationClientDisable(){
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }

    /**
     * Updates are requested only when fine or coarse location is granted. Without either, the
     * client stays connected, delivers nothing, and no prompt is shown here.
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
     * BIND_AUTO_CREATE starts the service when needed. The "buttonType" extra of -1 travels with
     * the bind intent.
     */
    private void setupService(){
        Intent intent2 = new Intent();
        intent2.putExtra("buttonType", -1);
        intent2.setClass(mContext, BleProfileService.class);
        bindService(intent2, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound, so onPause
     * relies on onResume having called setupService first.
     */
    private void cancelService(){
        unbindService(mServiceConnection);
        mService = null;
    }


    /**
     * Configures the map once MapView delivers it. Everything here depends on Play services:
     * without them googleMap stays null.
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
            // The built-in location layer is enabled only with permission. Its button is hidden
            // just below, and onLocationChanged turns the layer off again.
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(this);
        }

        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // Gestures still work, but the default my-location button is hidden. Camera moves started
        // by any source set hadCamerLevel through the listener.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);

        // The dark style is applied only when the stored dark-mode flag is set. A missing style
        // resource is ignored.
        if (getDarkMode()) {
            try {
                // 自定义主题
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark));
            } catch (Resources.NotFoundException e) {
            }
        }
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance();
        // The saved map type choice "mix" selects the hybrid view; any other value, or no value,
        // gives the normal map.
        if ("mix".equals(sp.getString("map fragment select"))) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // Info windows are drawn by MapPopupOldNBAdapter, which receives the semicolon-separated
        // "key:value" titles built by the overlay and history code.
        googleMap.setInfoWindowAdapter(new MapPopupOldNBAdapter(mContext, getLayoutInflater()));

        // Any info-window tap starts navigation to that marker. Alert markers are also
        // acknowledged first.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                LogUtils.i("NewNBTrackerMapActivity", " getInfoWindowNBC "+marker.getTitle());

                String msg = marker.getTitle();
                // Alert marker titles contain "AlertLocation:" and ";ID:". The tap stores that ID,
                // the IMEI plus the alert time, as true, so overlayAlertLocationAddItem skips the
                // alert from then on, and the marker is removed.
                if (msg.contains("AlertLocation:") && msg.contains(";ID:")){
                    String alertMsgID = getAlertMsgID(msg);
                    SharedPreferencesHelper.getInstance().put(alertMsgID, true);
                    alertMark.remove();
                }

                startNavigation(marker);
            }
        });

        // Locates the built-in location button by its view tag and moves a sibling view. Any
        // missing view or index only logs the exception.
        try {
            View locationButton = ((View) mMapView.findViewWithTag("GoogleMapMyLocationButton"));
            final ViewGroup parent = (ViewGroup) locationButton.getParent();

            // Posted so the parent is laid out. getHeight would return 0 before layout, which
            // would make the new square parameters zero-sized.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int pxNew= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

                        // The child at index 4 of the location button's parent is the view that
                        // gets moved.
                        View findButton = parent.getChildAt(4);
                        RelativeLayout.LayoutParams rel_btn2 = new RelativeLayout.LayoutParams(findButton.getHeight(), findButton.getHeight());
                        rel_btn2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        rel_btn2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        rel_btn2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
                        rel_btn2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
                        // With pxNew equal to 20 dp, the margins are 20 dp left, 100 dp top, 10 dp
                        // right and 20 dp bottom, pinned to the top-left corner.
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
        // Reads the default locale but returns 2 whatever it is, so every caller's "> 1" test
        // picks 14 sp.
        Locale language = Locale.getDefault();
        return 2;
    }
    /**
     * Zoom level saved in the "szeureka_bleinstall" preferences, or 16 when never stored.
     */
    private float getMapLevel(){
        SharedPreferences sharedPreferences = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        float level = sharedPreferences.getFloat("szeureka_map level",16);
        return level;
    }
    /**
     * Loads the device photo into the circle view, showing resId as placeholder, as error image
     * and when no path exists.
     */
    private void updateImage(String imgUrl, int resId, CircleImageView iv1) {

        if (!TextUtils.isEmpty(imgUrl)){
            // Server-relative upload paths are turned into absolute URLs by prefixing the host.
            // Other paths are loaded as given.
            if (imgUrl.contains("modules/devices/img/uploads/")){
                imgUrl = "https://net.devices.example/"+ imgUrl;
            }
            LogUtils.i("reportImageCallback","reportImageCallback updateImage: "+imgUrl);
            Glide.with(mContext).load(imgUrl).dontAnimate().error(resId).placeholder(resId).into(iv1);

        } else {
            Glide.with(mContext).load(resId).dontAnimate().error(resId).placeholder(resId).into(iv1);
        }
    }

    /**
     * Converts dp to px with applyDimension and truncates: 3 dp at density 2.625 gives 7.875, so 7
     * px. dip2px rounds the same input to 8.
     */
    private int dp2px(Context mContext, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds views and wires their listeners. It reads mainDevice and lastLocationUpdateTime, so
     * onCreate sets both first. It ends by building the date picker and resetting the locate mode
     * to the device.
     */
    void initView(){

        mCubeName = this.findViewById(R.id.map_nb_cube_name);
        mCubeName.setText(mainDevice.getName());
        mCubeSafeState = this.findViewById(R.id.map_nb_cube_safe_state);

        rl_map_icon_2 = findViewById(R.id.rl_map_icon_2);
        map_main_top_rl = findViewById(R.id.map_main_top_rl);
        mCubeAddress = (LightTextView) this.findViewById(R.id.map_nb_addrss);
        mCubeTimeStamp = (LightTextView) this.findViewById(R.id.map_nb_lost_timestamp);
        findLayout = this.findViewById(R.id.map_nb_find_layout);
        findButton = (TextView) this.findViewById(R.id.map_nb_findbutton);

        circleImageView = this.findViewById(R.id.iv_nb_dev_image);
        gifImageView = findViewById(R.id.gif_nb_iamge_view);
        // The drawable comes from the layout's src, and the cast requires it to be a GIF drawable.
        gifDrawable = (GifDrawable)gifImageView.getDrawable();
        gifImageView.setVisibility(View.INVISIBLE);

        map_nb_locate_2 = findViewById(R.id.map_nb_locate_2);
        rlMapIcon = findViewById(R.id.rl_map_icon);
        mBackButton = this.findViewById(R.id.map_nb_backbutton);
        mSettingsButton = this.findViewById(R.id.map_nb_settingsbutton);
        ivLocate = this.findViewById(R.id.fl_nb_locate);

        mCubeAddress.setText("");
        mCubeTimeStamp.setText("");

        mAnimation = new AlphaAnimation(1.0f, 0.0f);
        mAnimation.setDuration(500);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);

        bottomLayout = findViewById(R.id.item_nb_new_layout);
        bottomLayout.setPadding(0, dp2px(mContext,8), 0, dp2px(mContext,16));
        showImageBackground();

        rlBottom = findViewById(R.id.ll_nb_bottom);
        llHistroyBottom = findViewById(R.id.nb_history_layout);
        txtHistroyBotton = findViewById(R.id.map_nb_history_button);
        rlMapLayout2 = findViewById(R.id.rl_map_icon_2);
        rlHistoryRoute = findViewById(R.id.nb_map_route_layout);
        rlProgressbar = findViewById(R.id.ll_history_progressbar);
        Safeplace_data_tv = findViewById(R.id.safeplace_data_tv);
        nb_sharing_data= findViewById(R.id.nb_sharing_data);


        seekBarHistory = findViewById(R.id.history_seekbar);
        // Every progress change, from a drag or from setProgress, moves the history marker.
        // Progress p maps to list index size - 1 - p in showMapHistoryMarkProgress.
        seekBarHistory.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                Log.i("NewNBTrackerMapActivity","seekBarHistory progress "+i+" size "+locations.size()+" max "+seekBarHistory.getMax());

                showMapHistoryMarkProgress(i);
                if(!isNoUpdataSeekBar){
                    isNoUpdataSeekBar = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        tvDate = findViewById(R.id.tv_date);

        bottomSheet = findViewById(R.id.bottom_sheet);
        llBottomBar = findViewById(R.id.ll_bottom_bar);
        llNextDay = findViewById(R.id.ll_next_day);
        tvNoData = findViewById(R.id.tv_no_data);

        ClassicsHeader classicsHeader = findViewById(R.id.recycler_header);
        classicsHeader.setEnableLastTime(false);
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        llBottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBehavior.getState();
            }
        });
        // Expanded or dragging hides the progress bar and the secondary icon column. Collapsed
        // shows the icon column again, while the progress bar stays as it was.
        mBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                LogUtils.i("BottomSheetBehavior",newState+"");
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    rlMapLayout2.setVisibility(View.VISIBLE);
                    rlProgressbar.setVisibility(View.GONE);
                    rl_map_icon_2.setVisibility(View.GONE);
                }else if (newState == BottomSheetBehavior.STATE_COLLAPSED){
                    rlMapLayout2.setVisibility(View.VISIBLE);
                    rl_map_icon_2.setVisibility(View.VISIBLE);
                }else if (newState == BottomSheetBehavior.STATE_DRAGGING){
                    rlMapLayout2.setVisibility(View.VISIBLE);
                    rlProgressbar.setVisibility(View.GONE);
                    rl_map_icon_2.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);

        mManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mManager);
        recyclerView.setNestedScrollingEnabled(false);


        // Pull-to-refresh reloads the day in loadDate as a refresh.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {

                LogUtils.i("NewNBTrackerMapActivity","refreshLayout: onRefresh");

                // Without an IMEI there is nothing to load: the refresh ends at once and the list,
                // seek bar maximum and progress all become empty or 0.
                if (TextUtils.isEmpty(imei)){
                    refreshLayout.finishRefresh(true);
                    locations.clear();
                    historyListAdapter.notifyData(locations);
                    seekBarHistory.setMax(locations.size());
                    seekBarHistory.setProgress(locations.size());
                    return;
                }

                getDeviceLocationHistory(imei,loadDate,true);
            }
        });


        // Blink used for the live-ended icon: fades from 1 to 0 over 500 ms and reverses without
        // end at a constant rate.
        alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);

        // One full turn per second about the view's centre, repeated without end at a constant
        // speed.
        rotateAnimation = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF
                ,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        flLiveMode = findViewById(R.id.fl_nb_live);
        ivLiveMode = this.findViewById(R.id.map_nb_live_button);


        mTrackLoadingRipple = this.findViewById(R.id.tracker_loading_ripple);
        mTrackStartImg = this.findViewById(R.id.tracker_idle);
        mTrackLoadingImg = this.findViewById(R.id.tracker_loading_img);
        mTrackLoadingBar = this.findViewById(R.id.tracker_loading);
        mTrackStopRipple = this.findViewById(R.id.tracker_stop_ripple);
        mTrackStopImg = this.findViewById(R.id.tracker_stop);
        mTrackEnteringRipple = this.findViewById(R.id.tracker_ready_ripple);
        mTrackEnteringImg = this.findViewById(R.id.tracker_ready);
        // The idle track button opens the interval dialog, which sends the trace-on command.
        mTrackStartImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLiveTrackerDialogNew();
                LogUtils.i("mTrackStartImg","onClick");
            }
        });
        // The stop button shows the exiting state at once and then sends trace off, with mode byte
        // 0 and interval 0.
        mTrackStopImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks EXITING in traceIconBack, so a later showTrackerStateIcon with the same
                // icon does not redo the views.
                showTrackerExitStatIcon();
                if(!TextUtils.isEmpty(mainDevice.hardware)) {
                    // The listed hardware names always get the V2 command. Other devices choose by
                    // their firmware string.
                    if (mainDevice.hardware.equals("CUBE_GPS_V2") || mainDevice.hardware.equals("CUBE_GPS_PRO") ||
                            mainDevice.hardware.equals("CUBE_GPS_PRO_2") || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32W") || mainDevice.hardware.equals("CUBE_GPS_V2_S_G32W")) {
                        mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 0, 0);
                    } else {
                        // Firmware digits are the string with "v" and dots removed: "v1.85"
                        // becomes 185. Integer.parseInt throws on anything non-numeric left over,
                        // so firmware must be set and numeric here.
                        String mCubeBTVer = mainDevice.firmware;
                        mCubeBTVer = mCubeBTVer.replace("v", "");
                        mCubeBTVer = mCubeBTVer.replace(".", "");
                        int mCubeBTVer_int;
                        mCubeBTVer_int = Integer.parseInt(mCubeBTVer);
                        LogUtils.i("111111111111", mCubeBTVer_int + "");

                        // The result of Constant.countStrTest on the firmware and "." decides the
                        // branch below.
                        int dotNumber = Constant.countStrTest(mainDevice.firmware, ".");

                        String dotBase = "1.81";
                        dotBase = dotBase.replace("v", "");
                        dotBase = dotBase.replace(".", "");

                        Integer.parseInt(dotBase);
                        // A result of 1 with digits of 185 or more ("1.85" and up) gets the V2
                        // command, and lower versions get the older one.
                        if (dotNumber == 1) {
                            if (mCubeBTVer_int >= 185) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 0, 0);
                            } else {
                                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 0, 0);
                            }
                        }

                        // A result of 2 always sends the older command. Any other result sends
                        // nothing.
                        if (dotNumber == 2) {
                            mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 0, 0);
                        }


                    }
                }
            }
        });

        initCustomTimePicker();

        // The camera mode starts on the device, and the first locate press moves it to the phone.
        locationPerson = 0;
        locationPersonImg_1 = findViewById(R.id.map_nb_locate);
        locationPersonImg_2 = findViewById(R.id.map_nb_locate_2);
    }

    /**
     * Jumps to the row and then aligns it to the top with offset 0. -1 means no position and is
     * ignored.
     */
    void setPositionToTop(int position) {
        if (position != -1) {
            recyclerView.scrollToPosition(position);
            @SuppressWarnings("ConstantConditions") LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Scroller that lines the target row up with the top edge of the list instead of stopping as
     * soon as the row comes into view.
     */
    //滚动时将目标项对齐到顶部的平滑滚动器
    public class TopSmoothScroller extends LinearSmoothScroller {
        /**
         * A new scroller is made for each scroll, since a smooth scroller instance can target only
         * one position.
         */
        TopSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }

        /**
         * -1 is the value of SNAP_TO_START, so rows align to the start on both axes.
         */
        @Override
        protected int getHorizontalSnapPreference() {
            return -1;
        }
    }

    /**
     * Starts a top-aligned smooth scroll to row n and also asks the layout manager to put row n at
     * offset 0 directly.
     */
    private void smoothMoveToPosition(int n) {
        TopSmoothScroller topSmoothScroller = new TopSmoothScroller(mContext);
        topSmoothScroller.setTargetPosition(n);
        mManager.startSmoothScroll(topSmoothScroller);
        mManager.scrollToPositionWithOffset(n,0);
    }



    /**
     * MapView needs its host's lifecycle calls forwarded, so onCreate and onResume are passed on
     * here. The GoogleMap arrives later through onMapReady.
     */
    private void initMap(Bundle savedInstanceState) {
        mMapView = this.findViewById(R.id.map_nb);
        mMapView.onCreate(savedInstanceState);
        // Resumed here and again in the activity's onResume.
        mMapView.onResume();

        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Asynchronous: this activity's onMapReady receives the map on the main thread after
        // layout.
        mMapView.getMapAsync(this);
    }

    /**
     * Runs after initView and after loadDate is set. It wires the history list, sets the date
     * label and next-day button, and schedules the first history load.
     */
    private void initData() {
        geocoderHelper = new GeocoderHelper(mContext);
        historyListAdapter = new HistoryListAdapter(locations, mContext);
        // Tapping a row collapses the sheet, selects that entry, redraws the device overlay when
        // history is closed or recentres on the entry when it is open, and syncs the seek bar.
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
                        //zoom to current location
                        double lat = currentHistoryBean.getLat();
                        double lng = currentHistoryBean.getLng();
                        double mapLatitude =
                                BDToGPS.wgs2GCJ(lat, lng)[0];
                        double mapLongitude =
                                BDToGPS.wgs2GCJ(lat, lng)[1];
                        displayMapCameraCenter(mapLatitude, mapLongitude);
                    }
                }
                isNoUpdataSeekBar = true;
                LogUtils.i("position", position + "");

                // Keeps the seek bar and list in step: with 10 entries, tapping row 3 sets
                // progress 6, which maps back to index 10 - 6 - 1 = 3.
                seekBarHistory.setProgress(locations.size() - 1 - position);
            }
        });
        recyclerView.setAdapter(historyListAdapter);

        if (loadDate.equals(getTime(Calendar.getInstance().getTime()))) {
            tvDate.setText(getResources().getString(R.string.today));
        } else {
            String day = TimeUtil.dateToMonthAndDay(loadDate);
            tvDate.setText(day);
        }

        // Both outer branches hide the next-day button only when today is loaded.
        if (lastLocationUpdateTime != null && !"".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
            if (loadDate.equals(TimeUtil.getTodayday())) {
                llNextDay.setVisibility(View.INVISIBLE);
            } else {
                llNextDay.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadDate.equals(TimeUtil.getTodayday())) {
                llNextDay.setVisibility(View.INVISIBLE);
            } else {
                llNextDay.setVisibility(View.VISIBLE);
            }
        }

        // The first history load is posted to the main looper 500 ms later, and only when an IMEI
        // is present.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(imei)) {
                    getDeviceLocationHistory(imei, loadDate, true);
                }
            }
        }, 500);


    }



    /**
     * Loads one time window of history. The success path clears locations, filters, sorts and
     * de-drifts the reply, marks day changes, then refreshes the list, seek bar and map. A day for
     * which the server returns no entries falls back to the device's last location for that date
     * when that location was in a safe place.
     */
    private void getDeviceNewHistory(String imei, String startTime, String endTime, boolean isRefresh) {
        // Cancels any pending request tagged with activity, so an earlier day's reply cannot
        // arrive after this one and overwrite it.
        OkGo.getInstance().cancelTag(activity);
        Api.getDeviceLocationHistoryAPI(
                activity,
                imei,
                startTime,
                endTime,
                new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        cancelWaitDialog();
                        //执行loadMore完成
                        if (isRefresh) {
                            refreshLayout.finishRefresh(true);
                        } else {
                            refreshLayout.finishLoadMore(true);
                        }
                        // Cleared before parsing, so a non-200 reply or a parse failure leaves an
                        // empty list on screen.
                        locations.clear();

                        if (response.code() == 200 && response.isSuccessful()) {
                            try {
                                String jsonData = response.body();
                                LogUtils.i("NewNBTrackerMapActivity", "TAG jsonObject: jsonData --- " + jsonData);
                                JSONObject jsonObject = new JSONObject(jsonData);
                                DeviceHistoryListBean deviceHistoryListBean = new Gson().fromJson(jsonObject.toString(), DeviceHistoryListBean.class);

                                if (deviceHistoryListBean.list != null && deviceHistoryListBean.list.size() > 0) {
                                    // deleteCELLWiFi drops repeated timestamps, entries without
                                    // coordinates and coarse non-GPS fixes before sorting.
                                    locations.addAll(deleteCELLWiFi(deviceHistoryListBean.list));
                                    // Sorting and then reversing gives the reverse of
                                    // ComparatorGeocodertoBan's order.
                                    Collections.sort(locations, new ComparatorGeocodertoBan());
                                    Collections.reverse(locations);
                                    for (int i = 0; i < locations.size(); i++) {
                                        LogUtils.i("locations-----", "lat:" + locations.get(i).getLat() + "lng:" + locations.get(i).getLng());
                                        LogUtils.i("gettime-----", "刷選后:" + TimeUtil.gmtToLocalTimeInHourMinSec(locations.get(i).getTimestamp()));
                                    }
                                    LogUtils.i("locations-----", locations.toString());
                                    LogUtils.i("NewNBTrackerMapActivity", " isHistoryExecute " + Constant.isHistoryExecute(DateUtil.readEmailID(mContext)));
                                    // May drop drift points and re-sort with
                                    // ComparatorGeocoderBean, depending on size and working mode.
                                    executeHistoryList();
                                }
                                // Non-empty after filtering: the list replaces the no-data text,
                                // and processData adds day labels.
                                if (locations.size() > 0) {
                                    tvNoData.setVisibility(View.GONE);
                                    Safeplace_data_tv.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    processData(locations);
                                } else {
                                    recyclerView.setVisibility(View.GONE);
                                    // The fallback runs only when the server list itself was
                                    // empty. When filtering removed every entry, the list simply
                                    // stays hidden.
                                    if (deviceHistoryListBean.list != null && deviceHistoryListBean.list.size() > 0) {
                                    } else {
                                        // no history for the day: fall back to the last known location
                                        Api.getSelectTimeLastLocation(activity, imei, loadDate, new StringCallback() {
                                            @Override
                                            public void onSuccess(Response<String> response) {
                                                String jsonData = response.body();
                                                LogUtils.i("NewNBTrackerMapActivity", "lastLocatiom11==" + jsonData);

                                                try {
                                                    JSONObject jsonObject = new JSONObject(jsonData);
                                                    SelectTimeLastLocationBean bean = new Gson().fromJson(jsonData, SelectTimeLastLocationBean.class);
                                                    // An empty or missing location list shows "no data".
                                                    // Only a location flagged as in a safe place becomes
                                                    // a single list entry.
                                                    if (bean == null || (bean != null && !(bean.getLocation().size() > 0))) {
                                                        tvNoData.setVisibility(View.VISIBLE);

                                                    } else if (bean != null && bean.getLocation().size() > 0) {
                                                        LogUtils.i("NewNBTrackerMapActivity", "lastLocatiom==" + bean.toString());
                                                        if (bean.getLocation().get(0).isInSafePlace()) {
                                                            tvNoData.setVisibility(View.GONE);
                                                            // Time text in the form "<local time> on <month and
                                                            // day>", inserted into the safe-place "last seen"
                                                            // template.
                                                            String inSafePlacetext = TimeUtil.gmtToLocalTimeInHourMinSecDay(bean.getLocation().get(0).getTimestamp()) + " on " + TimeUtil.dateToMonthAndDay(bean.getLocation().get(0).getTimestamp());

                                                            String lastSeen = getResources().getString(R.string.last_seen_at_nb_safeplace);


                                                            String desc = String.format(lastSeen, inSafePlacetext);
                                                            LocationHistoryBean locationHistoryBean = new LocationHistoryBean();
                                                            locationHistoryBean.setLat(bean.getLocation().get(0).getGps().getLat());
                                                            locationHistoryBean.setLng(bean.getLocation().get(0).getGps().getLng());
                                                            if (!TextUtils.isEmpty(bean.getLocation().get(0).getGps().getAddress())) {
                                                                locationHistoryBean.setAddress(bean.getLocation().get(0).getGps().getAddress());
                                                            }
                                                            // The source field carries the formatted text
                                                            // instead of a location source, so the list shows it
                                                            // for this entry.
                                                            locationHistoryBean.setSource(desc);

                                                            locationHistoryBean.setTimestamp(bean.getLocation().get(0).getTimestamp());
                                                            locations.add(locationHistoryBean);
                                                            recyclerView.setVisibility(View.VISIBLE);
                                                            // This callback runs after the outer code has
                                                            // already notified the adapter, so it notifies again
                                                            // with the added entry.
                                                            historyListAdapter.notifyData(locations);

                                                            if (!txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                                                                displayPolylineAndCluster(locations);
                                                            } else {
                                                                getLastLocationHistoryBean(locations);
                                                            }
                                                        } else {
                                                            Safeplace_data_tv.setVisibility(View.GONE);
                                                            tvNoData.setVisibility(View.VISIBLE);
                                                        }

                                                    } else {
                                                        tvNoData.setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }


                                            }
                                        });
                                    }
                                }

                                // The adapter is re-notified on every parsed reply, empty or not.
                                historyListAdapter.notifyData(locations);
                                // History open: redraw the route and markers. Closed: only pick
                                // currentHistoryBean.
                                if (!txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                                    displayPolylineAndCluster(locations);
                                } else {
                                    getLastLocationHistoryBean(locations);
                                }
                            } catch (JsonSyntaxException | JSONException e) {
                                historyListAdapter.notifyData(locations);

                            }
                        } else {
                            historyListAdapter.notifyData(locations);
                        }
                        // Maximum and progress are both the list size, so the thumb starts at the
                        // end. That maps to index size - size - 1 = -1, which is clamped to 0.
                        historyPosition = 0;
                        seekBarHistory.setMax(locations.size());
                        seekBarHistory.setProgress(locations.size());
                        if (!txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                            if (currentHistoryBean != null) {
                                //zoom to current location
                                double latitude = currentHistoryBean.getLat();
                                double longitude = currentHistoryBean.getLng();
                                double mapLatitude =
                                        BDToGPS.wgs2GCJ(latitude, longitude)[0];
                                double mapLongitude =
                                        BDToGPS.wgs2GCJ(latitude, longitude)[1];
                                displayMapCameraCenter(mapLatitude, mapLongitude);
                            }
                        }
                    }

                    // Failures only end the refresh or load-more with an error flag. The list
                    // keeps its previous content, since it is cleared only on success.
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        Log.e("NewNBTrackerMapActivity", "getDeviceNewHistory" + response.code());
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
     * Removes, in place, every later entry whose timestamp equals an earlier one, and keeps first
     * occurrences. j runs downward, so removals do not shift entries it has yet to check. A null
     * timestamp at position i throws.
     */
    public static List<LocationHistoryBean> removeRepeat(List<LocationHistoryBean> list) {
        for (int i = 0; i < list.size(); i++) {
            String uuidStr = list.get(i).getTimestamp();
            // Example: timestamps A, B, A, C, B become A, B, C.
            for (int j = list.size() - 1; j > i; j--) {
                String uuid =  list.get(j).getTimestamp();
                if (uuidStr.equals(uuid)) {
                    list.remove(j);
                }
            }
        }
        return list;
    }

    /**
     * Removes entries with a repeated timestamp from data and copies the result into locations.
     *
     * @param data history entries
     */
    private void removeDuplicate(List<LocationHistoryBean> data) {
        // Keeps the first entry for each timestamp in the original order, and null timestamps
        // count as one value. The result replaces both data and locations.
        List<String> timestamps = new ArrayList<>(data.size());
        List<LocationHistoryBean> tmpDataList = new ArrayList<>(data.size());
        for (LocationHistoryBean locationHistoryBean : data) {
            if (!timestamps.contains(locationHistoryBean.getTimestamp())) {
                timestamps.add(locationHistoryBean.getTimestamp());
                tmpDataList.add(locationHistoryBean);
            }
        }
        data.clear();
        data.addAll(tmpDataList);
        locations.clear();
        locations.addAll(data);
    }

    /**
     * Builds the bounds "day 00:00:00" and "day 23:59:59" from a yyyy-MM-dd day and converts both
     * with TimeUtil.localToGMTTime before requesting.
     */
    private void getDeviceLocationHistory(String imei, String day, boolean isRefresh) {

        // The day must be yyyy-MM-dd, as produced by getTime, addOneDay and minusOneDay.
        String startDay = day + " 00:00:00";
        String endDay = day + " 23:59:59";
        String starttime = TimeUtil.localToGMTTime(startDay);
        String endTime = TimeUtil.localToGMTTime(endDay);
        LogUtils.i("time222", "starttime" + starttime + "endDay" + endTime);
        SharedDeviceBean shareDeviceBean = new SharedDeviceBean();
        shareDeviceBean.imei = imei;
        shareDeviceBean.startTime = starttime;
        shareDeviceBean.endTime = endTime;
        getDeviceNewHistory(imei, starttime, endTime, isRefresh);

    }

    /**
     * process history: marks the first entry of each day with its day and month
     *
     * @param bean history entries
     */
    private void processData(ArrayList<LocationHistoryBean> bean) {
        // Walks the list in order and labels each entry whose local day of month differs from the
        // previous dated entry with "<day> <month name>". currentDay starts at 0, so the first
        // dated entry is always labelled. Entries without a timestamp are skipped.
        LocationHistoryBean item;
        Calendar calendar = Calendar.getInstance();
        int localDay, currentDay = 0;
        for (int i = 0; i < bean.size(); i++) {
            item = bean.get(i);
            String histroyTime = item.getTimestamp();
            if (!TextUtils.isEmpty(histroyTime)) {
                long historyTimeStamp = TimeUtil.gmtToLocalTimeStamp(histroyTime);
                calendar.setTimeInMillis(historyTimeStamp);
                localDay = calendar.get(Calendar.DAY_OF_MONTH);
                // Example: entries on days 5, 5 and 4 of a month get the labels "5 <month>", none
                // and "4 <month>".
                if (localDay != currentDay) {
                    currentDay = localDay;
                    int month = calendar.get(Calendar.MONTH) + 1;
                    String monthChar = com.belveria.baselibrary.util.DateUtil.getMonthChar(month);
                    bean.get(i).setMonth(currentDay + " " + monthChar);
                }
            }
        }
    }


    /**
     * Queues a reverse-geocoding task for the entry's raw coordinates. Both callbacks are empty,
     * so nothing on screen changes.
     */
    private void getAddressInfo(LocationHistoryBean data) {
        //add to queue
        geocoderHelper.addGeocoderTasks(data.getLat(), data.getLng(), new GeocoderHelper.OnResult() {
            @Override
            public void onFailed(String msg) {
            }

            @Override
            public void onSuccess(String address) {
            }
        });
    }




    private void initCustomTimePicker() {
        // Calendar months run from 0 to 11, so the month passed to Calendar.set is shifted by one
        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        // The picker's selected and last selectable day come from the device's last update time
        // when one exists, and from today otherwise.
        String lastLocationUpdate = lastLocationUpdateTime;

        // TimeUtil returns an empty string for an unusable time, so that case keeps today.
        if (lastLocationUpdate != null && !"".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdate))) {
            String day = TimeUtil.gmtToLocalTimedd(lastLocationUpdate);
            String month = TimeUtil.gmtToLocalTimeMM(lastLocationUpdate);
            String years = TimeUtil.gmtToLocalTimeYYYY(lastLocationUpdate);
            LogUtils.i("showabc", "initCustomTimePickerA: year " + years + " month " + month + " day " + day);
            int year = Integer.parseInt(years);
            int mont = Integer.parseInt(month);
            int dayN = Integer.parseInt(day);
            selectedDate.set(year, mont - 1, dayN);

        }else {
            LogUtils.i("showabc", "initCustomTimePickerA: none " );
        }

        // Earliest selectable day of the picker, set with Calendar month index 1.
        Calendar startDate = Calendar.getInstance();
        startDate.set(2000, 1, 1);

        //时间选择器 ，自定义布局
        pvCustomTime = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                 // A chosen day becomes loadDate in yyyy-MM-dd form. The label, next-day button
                 // and history then follow it.
                 loadDate = getTime(date);
                if (loadDate.equals(getTime(Calendar.getInstance().getTime()))) {
                    tvDate.setText(getResources().getString(R.string.today));

                } else {
                    String day = TimeUtil.dateToMonthAndDay(loadDate);
                    tvDate.setText(day);
                }

                // Here the next-day button hides when the chosen day equals the device's last
                // update day as formatted by gmtToLocalTime2, not when it equals today.
                if (lastLocationUpdateTime != null && !"".equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
                    if (loadDate.equals(TimeUtil.gmtToLocalTime2(lastLocationUpdateTime))) {
                        llNextDay.setVisibility(View.INVISIBLE);
                    } else {
                        llNextDay.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (loadDate.equals(TimeUtil.getTodayday())) {
                        llNextDay.setVisibility(View.INVISIBLE);
                    } else {
                        llNextDay.setVisibility(View.VISIBLE);
                    }
                }

                // Always reloads as a refresh, which also resets the seek bar and list.
                getDeviceLocationHistory(imei, loadDate, true);


            }
        })
                .setDate(selectedDate)
                .setRangDate(startDate, selectedDate)
                .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        TextView tvFinish = v.findViewById(R.id.tv_finish);
                        ImageView ivCancel = v.findViewById(R.id.iv_cancel);
                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // returnData delivers the wheel selection to onTimeSelect. The
                                // dialog is dismissed after that.
                                pvCustomTime.returnData();
                                pvCustomTime.dismiss();
                            }
                        });
                        ivCancel.setOnClickListener(new View.OnClickListener() {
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
                .setLineSpacingMultiplier(1.2F)
                .setTextXOffset(0, 0, 0, 40, 0, -40)
                .isCenterLabel(false)
                .setDividerColor(0xFF24AD9D)
                .build();
    }

    /**
     * Same yyyy-MM-dd pattern and locale as addOneDay and minusOneDay, so their results compare
     * equal to this method's "today".
     */
    private String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Adds one calendar day to midnight of the parsed day. If parsing fails, times stays 0 and the
     * result is the day after the epoch in the default time zone.
     */
    private String addOneDay(String startDate) {
        // Parses with the same pattern the result is formatted with, so the output stays in the
        // format loadDate uses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long times = 0;
        try {
            times = sdf.parse(startDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(times);
        // Calendar.add rolls months and years over: the last day of a month steps to the 1st of
        // the next month.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        String newTime = sdf.format(calendar.getTime());
        return newTime;
    }

    /**
     * Mirror of addOneDay. The same one-calendar-day step applies, and an unparseable input yields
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

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(times);
        // Rolling back from the 1st gives the last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String newTime = sdf.format(calendar.getTime());
        return newTime;
    }


    /**
     * Draws the history route: needs at least two entries, drops CELL-sourced ones, then adds one
     * two-point polyline per consecutive pair, walking from the end of the list back to index 0.
     * Four kept points give three segments: 3-2, 2-1 and 1-0.
     */
    private void generatePolylineAndCircle() {
        //读取轨迹点的位置
        int count = 0;
        if (locations.size() == 0) {
            return;
        }
        if (locations.size() < 2) {
            return;
        }
        // The size checks above count all entries. When CELL removal leaves fewer than two, the
        // loop below adds nothing.
        List<LocationHistoryBean> newLocs = new ArrayList<>();
        for (int j = 0; j < locations.size(); j++) {
            LocationHistoryBean ll = locations.get(j);
            if (!"CELL".equalsIgnoreCase(ll.getSource())) {
                newLocs.add(ll);
            }
        }
        // Both ends of each pair are converted with wgs2GCJ before drawing.
        for (int i = newLocs.size() - 1; i > 0; i--) {
            LocationHistoryBean latLng1 = newLocs.get(i);
            LocationHistoryBean latLng2 = newLocs.get(i - 1);
            LatLng p1 = new LatLng(BDToGPS.wgs2GCJ(latLng1.getLat(), latLng1.getLng())[0], BDToGPS.wgs2GCJ(latLng1.getLat(), latLng1.getLng())[1]);
            LatLng p2 = new LatLng(BDToGPS.wgs2GCJ(latLng2.getLat(), latLng2.getLng())[0], BDToGPS.wgs2GCJ(latLng2.getLat(), latLng2.getLng())[1]);

            // count rises for each entry whose trimmed s_state and activeFlag are both "1", and is
            // kept within the length of Constant.mapLineColor.
            if (latLng1.getS_state() != null && latLng1.getActiveFlag() != null) {
                String safe = latLng1.getS_state().trim();
                String chargingStatus = latLng1.getActiveFlag().trim();
                if (chargingStatus.equals("1") && safe.equals("1")) {
                    count++;
                }
            }
            count = count % Constant.mapLineColor.length;

            LogUtils.i("NewNBTrackerMapActivity", "NewNBTrackerMapActivity active.equals " + count);
            // Every segment uses the colour from generateColor(0).
            PolylineOptions PolyLineOpt = generateOption(generateColor(0));
            PolyLineOpt.add(p1);
            PolyLineOpt.add(p2);
            googleMap.addPolyline(PolyLineOpt);

        }
    }

    /**
     * Shared polyline style: 15 px width with round caps and joints, in the given "#AARRGGBB"
     * colour.
     */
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
     * Alpha is 255 whatever the argument, written as "ff", so the result is "#ff" followed by
     * Constant.mapLineColor[0]. That entry must be six hex digits for Color.parseColor to accept
     * the string.
     */
    private String generateColor(int opacity) {
        int max = 255;
        int alpha = Math.round(max * 1.0f);
        String alphaString = Integer.toHexString(alpha);
        alphaString = (alphaString.length() < 2) ? "0" + alphaString : alphaString;
        return "#" + alphaString + Constant.mapLineColor[0];
    }

    /**
     * The flag saved by onResume and onConfigurationChanged from the current night mode.
     */
    boolean getDarkMode() {


        return SharedPreferencesHelper.getInstance().getDarkModeFlag();
    }

    /**
     * True only for the stored "mix" value, which selects hybrid map type. Light-on-dark icons and
     * circles are then chosen as in dark mode.
     */
    boolean getSatellite() {
        String select = SharedPreferencesHelper.getInstance().getString("map fragment select");
        if ("mix".equals(select)) {

            return true;
        }


        return false;
    }

    /**
     * While the trace icon is entering or entered, the current zoom is kept. Otherwise the camera
     * zooms to 16. Nothing happens before the map is ready.
     */
    private void displayMapCameraCenter(double latitude, double longitude) {

        LatLng latLng = new LatLng(latitude, longitude);

        if (null != googleMap) {
            // Uses traceicon as last read from the service, not a fresh query.
            if ((traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED)) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }
        }

    }


    /**
     * Unlike the two-argument form, there is no null check here, so googleMap must already be set.
     */
    private void displayMapCameraCenter(double latitude, double longitude, float zoom) {

        LatLng latLng = new LatLng(latitude, longitude);

        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    /**
     * The bounds are fitted with dis pixels of padding. This needs the map view to be laid out.
     */
    private void displayMapCameraCenter(LatLngBounds bounds, int dis) {

        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dis));


    }

    /**
     * Makes element 0 the current entry: for two or more entries the loop's count == 0 case picks
     * it, and a single entry is picked directly. A null or empty list leaves currentHistoryBean
     * null.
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

    /**
     * Returns before the map is ready. Otherwise the whole map is cleared, oldMarkState is reset
     * so the device marker redraws later, and the route, the element-0 history marker and optional
     * accuracy circles are drawn.
     */
    private void displayPolylineAndCluster(ArrayList<LocationHistoryBean> locations) {
        if (null == googleMap) return;
        // clear removes every marker, polyline and circle, including the trace and safe-place
        // markers.
        googleMap.clear();
        oldMarkState = "";
        currentHistoryBean = null;
        // With history closed, the history marker is dropped so overlayAddItem is no longer
        // blocked by it.
        if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(com.dalnero.cube.R.string.history_closed).trim())) {
            if (historyMark != null) {
                historyMark.remove();
                historyMark = null;
            }
        }
        // An empty or null list leaves a cleared map and currentHistoryBean null.
        if (locations != null && locations.size() > 0) {
            generatePolylineAndCircle();
            int count = 0;
            for (LocationHistoryBean l : locations) {
                double lat = l.getLat();
                double lng = l.getLng();
                double newLat = BDToGPS.wgs2GCJ(lat, lng)[0];
                double newLng = BDToGPS.wgs2GCJ(lat, lng)[1];
                // The item's own title is the local hour. setTitle then replaces it with a
                // semicolon "key:value" string for the info window, with an empty charging value.
                String myTitle = TimeUtil.gmtToLocalTimeInHour(l.getTimestamp());
                MyItem item = new MyItem(newLat, newLng, myTitle);
                String title = "timeStamp:" + l.getTimestamp();

                title += ";url:" + mainDevice.deviceImageURL;
                title += ";charging:";

                item.setTitle(title);
                LogUtils.i("NewNBTrackerMapActivity", "getInfoWindowA  title " + title);
                item.setSnippet("");
                // With two or more entries, element 0 gets start 0 and becomes current, and the
                // last element gets start 1. A lone entry only becomes current.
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
                // Only element 0 gets the history marker. showMapHistoryMark replaces any earlier
                // one.
                if (count == 0) {
                    showMapHistoryMark(item, newLat, newLng);
                }

                count += 1;
                LogUtils.i("NewNBTrackerMapActivity", "NewNBTrackerMapActivity " + l.toString());
                // An accuracy that does not parse as an integer falls back to a 20 m radius.
                int accuracy = 20;
                try {
                    accuracy = Integer.parseInt(l.getAccuracy());
                } catch (NumberFormatException e) {

                }
                // The accuracy flag is also checked again inside showMapCircle.
                if (SharedPreferencesHelper.getInstance().getAccuracyFlag()) {

                    showMapCircle(item.getPosition(), accuracy);
                    Log.e("postion", "postion==" + item.getPosition() + "accuracy===" + accuracy);
                }
            }
        }
    }

    /**
     * Same walk as displayPolylineAndCluster without clearing, route or history marker: it sets
     * currentHistoryBean and adds an accuracy circle per entry when the flag is on.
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

    /**
     * Fetches the device by IMEI. A 403 clears cookies and stored credentials and posts
     * "cookis_errey", which onMessageEvent turns into the sign-in screen while the service is
     * bound. A 200 replaces and saves mainDevice, informs the service, vibrates on a new location
     * time, moves the trace pair, and redraws the overlay and every status view.
     */
    private void refreshStripeDeviceModel() {
        Api.getDeviceInfoByImei(mContext, imei, new com.lzy.okgo.callback.StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The 403 check is not exclusive with the 200 check below, but a response can
                // match only one of them.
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
                // response.isSuccessful is also required, so redirected or other 2xx codes are
                // ignored.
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
                            // Both times must be non-empty for a vibration, so the first fetch
                            // only records the time.
                            if (!TextUtils.isEmpty(lastLocationUpdateTime) && !TextUtils.isEmpty(mainDevice.lastLocation.updateTime)) {
                                if (!lastLocationUpdateTime.equals(mainDevice.lastLocation.updateTime)) {
                                    openVibrator();
                                }
                            }
                            lastLocationUpdateTime = mainDevice.lastLocation.updateTime;
                        }

                        // The pair moves on every refresh, whether or not the location changed.
                        traceLocationOld = traceLocationNew;
                        traceLocationNew = mainDevice.lastLocation;
                        // Redraw order: overlay, live icon, track icon, connection card,
                        // safe-place text.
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

            // Errors are only logged, and polling through MyHandler continues regardless.
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtils.i("NewNBTrackerMapActivity", " shareWith: onFailure: " + response.message());
            }
        });
    }


    /**
     * Only for a device with no workingMode: sends an update setting "Car" with reportingInterval
     * 1 and returns true at once, before the reply. Otherwise it sends nothing and returns false.
     */
    private boolean updateDeviceWorkingMode() {

        // A null mainDevice also returns false.
        if (mainDevice != null && mainDevice.workingMode == null) {
            String uri = "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance().getToken();
            SharedDeviceBean bean = new SharedDeviceBean();
            bean.imei = mainDevice.imei;
            bean.workingMode = "Car";
            bean.reportingInterval = 1;

            // If building the JSON fails, an empty body is still sent.
            String json = "";
            try {


                JSONObject reqObject = new JSONObject();
                reqObject.put("imei", mainDevice.imei);
                reqObject.put("workingMode", "Car");
                reqObject.put("reportingInterval", 1);
                json = reqObject.toString();
            } catch (JSONException e) {
            }

            // The reply is handled like refreshStripeDeviceModel's, but it redraws only the status
            // icons and safe text, not the map overlay or connection card.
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
                                // Unlike refreshStripeDeviceModel, only a missing previous time
                                // is skipped here; an empty one is still compared.
                                if (lastLocationUpdateTime != null && !lastLocationUpdateTime.equals(mainDevice.lastLocation.updateTime)) {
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

            // True means a request was sent, and its reply handles the refresh.
            return true;
        }

        return false;
    }



    /**
     * Device events from the service, delivered on the main thread while the screen is started.
     * Ring events drive the find button, battery info updates the device, live-trace info tracks
     * on/off flips, and the show/over events redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNBDeviceConnSate(NBMessageEvent nbMessageEvent) {
        LogUtils.i("NBMessageEventCode===", nbMessageEvent.code);
        // code is the receiver of equals, so every event must carry a code.
        if (nbMessageEvent.code.equals("MESSAGE_DEVICE_NOT_RING")) {
            if (mac.equals(nbMessageEvent.mac)) {
                showFindButtonView(0);
            }

        } else if (nbMessageEvent.code.equals("MESSAGE_DEVICE_RING")) {
            if (mac.equals(nbMessageEvent.mac)) {
                showFindButtonView(2);
            }

        } else if (nbMessageEvent.code.equals("MESSAGE_DEVICE_BLE_BATT_INFO")) {
            // Only events for this IMEI are used. data2 becomes charging and data3, as text,
            // becomes battery, and the device is saved.
            if (mainDevice!=null&&mainDevice.imei.equals(nbMessageEvent.imei)) {
                mainDevice.charging = nbMessageEvent.data2;
                mainDevice.battery = Integer.toString(nbMessageEvent.data3);
                charging = nbMessageEvent.data2;
                deviceModelDao.add(mainDevice);
                Log.i("NewNBTrackerMapActivity", "充电状态" + nbMessageEvent.data2);

                // The changed charging and battery values defeat the unchanged-state shortcut, so
                // the marker redraws.
                overlayAddItem();
            }
        } else if (nbMessageEvent.code.equals("MESSAGE_DEVICE_LIVE_TRACE_INFO")) {
            if (mainDevice!=null&&mainDevice.imei.equals(nbMessageEvent.imei)) {
                // The two checks below fire only when the live state actually flips. Entering live
                // clears the map at once and redraws after 3000 ms. Leaving live redraws after
                // 1000 ms. removeMessages keeps one pending MSG_REFRESH_DEVICE_INFO at most.
                if (isInTraceMode != nbMessageEvent.isEnable) {
                    //从无进入live，取消显示信息
                    if (!isInTraceMode) {
                        googleMap.clear();
                        mHandler.removeMessages(MSG_REFRESH_DEVICE_INFO);
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_INFO, 3000);
                        LogUtils.i("NewNBTrackerMapActivity", "isInTraceMode MESSAGE_DEVICE_LIVE_TRACE_INFO  开始 Trace");
                    }
                }
                if (isInTraceMode != nbMessageEvent.isEnable) {
                    //从live进入无，取消显示信息
                    if (isInTraceMode) {
                        mHandler.removeMessages(MSG_REFRESH_DEVICE_INFO);
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_INFO, 1000);
                        LogUtils.i("NewNBTrackerMapActivity", "isInTraceMode MESSAGE_DEVICE_LIVE_TRACE_INFO  **停止 Trace**");
                        new NBMessageEvent();
                        // The received event object itself is relabelled MESSAGE_LIVE_TRACK_OVER
                        // and posted again. EventBus queues the post until this handler returns,
                        // and this subscriber has no branch for that code.
                        nbMessageEvent.code = "MESSAGE_LIVE_TRACK_OVER";
                        nbMessageEvent.mac = mainDevice.mac;
                        nbMessageEvent.imei = mainDevice.imei;
                        EventBus.getDefault().post(nbMessageEvent);
                    }
                }
                // Stored after both checks, so each one compares against the value from before
                // this event.
                this.isInTraceMode = nbMessageEvent.isEnable;
                LogUtils.i("NewNBTrackerMapActivity", "isInTraceMode MESSAGE_DEVICE_LIVE_TRACE_INFO  " + isInTraceMode);
            }
        } else if (nbMessageEvent.code.equals("MESSAGE_DEVICE_LIVE_TRACE_SHOW")) {
            // Redraws the live and track icons from current state, then fetches the device, whose
            // reply redraws again.
            showLiveStateIcon();
            showTrackerStateIcon();
            refreshStripeDeviceModel();
            overlayAddItem();
            LogUtils.i("NewNBTrackerMapActivity", "MESSAGE_DEVICE_LIVE_TRACE_SHOW");
        } else if (nbMessageEvent.code.equals("MESSAGE_DEVICE_LIVE_TRACE_OVER_INFO")) {
            // The live-over event clears everything and redraws the device overlay, once the map
            // exists.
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
        // Draws the device on the map in one of two modes. The trace branch draws a first marker
        // or a segment from old to new position. The normal branch draws marker, accuracy circle,
        // safe places and alert from the last location, skipping work when nothing changed. Both
        // need the map and the service.
        if (googleMap == null) {
            return;
        }
        if (mService == null) {
            return;
        }
        // Refreshes traceicon from the service, so every later check in this call uses the current
        // icon.
        traceicon = mService.getNBTraceIcon(mainDevice.mac);
        LogUtils.i("overlayAddItem", "traceicon" + traceicon);
        // && binds tighter than ||, so the trace branch runs for ENTERED_TRACE mode with
        // ICON_ENTERED, or for ICON_ENTERING, or for ICON_ENTERINGED in any mode.
        if (mService.getNBTraceMode(mainDevice.mac) == NBDeviceBean.TRACEMODE.ENTERED_TRACE && traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERINGED) {
            if (mService == null) {
                return;
            }
            // No trace points yet: centre on the phone's raw position at zoom 15.5 when known, and
            // draw nothing.
            if (traceLocationOld == null && traceLocationNew == null) {
                LogUtils.i("1111111", "traceLocationOld");
                if (currentLocation != null) {
                    LogUtils.i("CameraUpdateFactory", "FFF");
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 15.5f));
                }
                return;

            } else {
                // First trace point: clear all overlays and place a single device marker.
                if (traceLocationOld == null) {
                    googleMap.clear();//进入清除所有覆盖物
                    double[] ddd = BDToGPS.wgs2GCJ(traceLocationNew.latitude, traceLocationNew.longitude);
                    double latitude = ddd[0];
                    double longitude = ddd[1];
                    MyItem itemA = new MyItem(latitude, longitude, "");
                    // Info-window title format read by the adapter: name, url, charging, battery,
                    // live as 1 or 0, and hardware, joined by semicolons.
                    String title = "name:" + mainDevice.name;
                    title += ";url:" + mainDevice.deviceImageURL;
                    title += ";charging:" + charging;
                    title += ";battery:" + mainDevice.battery;
                    title += mainDevice.isInTraceMode ? ";live:1" : ";live:0";
                    title += ";hardware:" + mainDevice.hardware;
                    itemA.setTitle(title);
                    // Snippet order: traced shows "just now" with speed, connected shows "just
                    // now", a device connected through a phone shows that phone's name, and
                    // anything else shows the "last seen" time.
                    if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED) {
                        LogUtils.i("NewNBTrackerMapActivity", "show=0000000");
                        String show = getString(R.string.last_seen_just_now);
                        if (locations != null && locations.size() > 0 && !TextUtils.isEmpty(locations.get(0).getSpeed()) && !locations.get(0).getSpeed().equals("0")) {
                            // km/h to mph
                            int speed = (int) (Integer.parseInt(locations.get(0).getSpeed()) * 0.6213712);
                            // Speed comes from history entry 0. For example, "50" becomes 50 *
                            // 0.6213712 = 31.07, truncated to 31 mph, and anything under 1 shows
                            // "<1 mph".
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
                    // start 2 sets the device marker apart from the history start and end markers.
                    itemA.setStart(2);
                    // No device marker while a history marker is shown.
                    if (historyMark == null) {
                        showMapMark(itemA, latitude, longitude);
                    }


                    LogUtils.i("NewNBTrackerMapActivity", "hadCamerLevel" + hadCamerLevel);
                    // Until the user moves the camera, device mode jumps to the marker at zoom
                    // 15.5 when the icon is entered or entering. After a user move the camera
                    // stays where it is.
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
                    // Segment from the previous to the latest position. The map is not cleared in
                    // this branch, so the segments add up into the live path.
                    double[] oldLatlong = BDToGPS.wgs2GCJ(traceLocationOld.latitude, traceLocationOld.longitude);
                    LatLng oldlocaLatlong = new LatLng(oldLatlong[0], oldLatlong[1]);
                    double[] newLatlong = BDToGPS.wgs2GCJ(traceLocationNew.latitude, traceLocationNew.longitude);
                    LatLng newlocaLatlong = new LatLng(newLatlong[0], newLatlong[1]);
                    int active = 0 % Constant.mapLineColor.length;
                    LogUtils.i("NewNBTrackerMapActivity", "NewNBTrackerMapActivity active.equals " + active);
                    PolylineOptions polylineOption = generateOption(generateColor(active));
                    polylineOption.add(oldlocaLatlong);
                    polylineOption.add(newlocaLatlong);
                    LogUtils.i("loca", "la" + oldlocaLatlong.latitude + "Long=" + oldlocaLatlong.longitude);
                    // Each segment uses generateColor's single colour.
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
                            // Same km/h to mph conversion as above, with the speed string parsed
                            // through StringsubstrUtil.getSpeed.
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
                    // The marker moves to the new position by being replaced in showMapMark.
                    itemA.setStart(2);
                    if (historyMark == null) {
                        showMapMark(itemA, latitude, longitude);
                    }
                    // After a user camera move, device mode follows the marker at the current
                    // zoom. Otherwise it jumps to 15.5 when the icon is entered and to 16 for the
                    // other trace icons.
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
            // Only ENTERED without ENTERED_TRACE mode, or EXITING, can reach the check below,
            // since ENTERING always takes the trace branch. Both return without drawing.
            traceicon = mService.getNBTraceIcon(mainDevice.mac);
            //无追踪状态并连接
            if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED || traceicon == NBDeviceBean.TRACEICON.ICON_EXITING) {
                return;
            }
            // With the history panel open nothing is drawn, so the history route stays on its own.
            if (!txtHistroyBotton.getText().toString().trim().equals(getResources().getString(R.string.history_closed).trim())) {
                return;
            }
            DeviceModel.LocationBean lastLoction = mainDevice.getLastLocation();
            // Without a device location, the camera centres on the phone: at the current zoom
            // after a user move, otherwise at zoom 16.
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
            // Nothing more can be drawn without a device location.
            if (lastLoction == null) return;
            // Skips the redraw when location time, both connection flags, charging, battery and
            // the safe-place list instance all match the last draw. Every parsed device brings a
            // new list instance, so a fresh server reply always passes this check.
            if (oldMarkState != null && oldMarkState.equals(lastLoction.updateTime) && oldNetConnected == mainDevice.isConnected && oldCharging == charging && oldBattery.equals(mainDevice.battery) && oldConnected==mService.getNBConnectState(mainDevice.mac)&&oldList == mainDevice.getSafePlaces())
                return;
            // From here on the snapshot is refreshed and the device is drawn from its last
            // location.
            double oldLatitude = lastLoction.latitude;
            double oldLongitude = lastLoction.longitude;
            // Records what is about to be drawn, for the next shortcut check.
            oldMarkState = lastLoction.updateTime;
            oldNetConnected = mainDevice.isConnected;
            oldCharging = mainDevice.charging;
            oldBattery = mainDevice.battery;
            oldConnected = mService.getNBConnectState(mainDevice.mac);

            double[] k = BDToGPS.wgs2GCJ(oldLatitude, oldLongitude);
            double latitude = k[0];
            double longitude = k[1];
            LatLng locaLatlong = new LatLng(latitude, longitude);
            // The MyItem title is the local hour of the update, and setTitle replaces it with the
            // key:value string below, with live fixed at 0.
            String show = TimeUtil.gmtToLocalTimeInHour(lastLoction.updateTime);
            MyItem itemA = new MyItem(latitude, longitude, show);
            String title = "name:" + mainDevice.name;
            title += ";url:" + mainDevice.deviceImageURL;
            title += ";charging:" + charging;
            title += ";battery:" + mainDevice.battery;
            title += ";live:" + 0;
            title += ";hardware:" + mainDevice.hardware;
            itemA.setTitle(title);
            LogUtils.i("NewNBTrackerMapActivity", "getInfoWindowA  title " + title);
            // Snippet: "just now" when the service reports connected, the phone name when the
            // server says connected through a phone, otherwise the "last seen" time.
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
            // lastLoction.accuracy is turned into a string before parsing. A value that does not
            // parse, including "null", keeps 20 m.
            int accuracy = 20;
            try {
                accuracy = Integer.parseInt(String.valueOf(lastLoction.accuracy));
            } catch (NumberFormatException e) {
            }
            // The tracked single circle is replaced, so redraws do not stack circles.
            if (SharedPreferencesHelper.getInstance().getAccuracyFlag()) {
                showLastLocationMapCircle(itemA.getPosition(), accuracy);
            }
            // Safe places, alert and device marker are drawn only without a history marker. The
            // device marker is added last, so its info window is the one left open, since the map
            // shows one at a time.
            if (historyMark == null) {
                //是否显示安全区范围
                overlaySafePlaceAddItem();
                //气泡按钮和地图任务点
                overlayAlertLocationAddItem();
                //mark显示
                showMapMark(itemA, latitude, longitude);
            }
            // Until the user moves the camera, device mode jumps to zoom 16. After a move it
            // follows the device at the current zoom.
            float firstMapLevel = googleMap.getCameraPosition().zoom;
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

    /**
     * Shows the device's alert position unless it was acknowledged. Coordinates and time must all
     * be present, and the coordinates are strings parsed here, so a malformed value throws
     * NumberFormatException.
     */
    private void overlayAlertLocationAddItem() {
        if (mainDevice.alertLocation != null && mainDevice.alertLocation.latitude != null && mainDevice.alertLocation.longitude != null && mainDevice.alertLocation.updateTime != null) {
            // The acknowledgement key is the IMEI followed by the alert's updateTime, which the
            // info-window click stores as true.
            String dataTime = mainDevice.imei + mainDevice.alertLocation.updateTime;
            // skip alerts that were already handled
            if (SharedPreferencesHelper.getInstance().getBoolean(dataTime)) {
                return;
            }

            // Alert coordinates are parsed and converted like the other device points.
            double wslat = Double.parseDouble(mainDevice.alertLocation.latitude);
            double wslng = Double.parseDouble(mainDevice.alertLocation.longitude);
            // convert WGS-84 coordinates to GCJ-02 for the map
            double lat = BDToGPS.wgs2GCJ(wslat, wslng)[0];
            double lng = BDToGPS.wgs2GCJ(wslat, wslng)[1];
            MyItem offsetItem = new MyItem(lat, lng, "");
            // Title format "AlertLocation: <msg>;ID:<key>", which the info-window click and
            // getAlertMsgID parse.
            String title ="AlertLocation: "+mainDevice.alertLocation.msg+ ";ID:" + dataTime;
            offsetItem.setTitle(title);
            offsetItem.setSafePlace(false);
            offsetItem.setAlerterPlace(true);
            mSOSMyItem = offsetItem;
            String add = DateUtil.UTC2LocalTimeHHMinDay(mainDevice.alertLocation.updateTime);
            offsetItem.setSnippet(add);

            showAlertMapMark(offsetItem, lat, lng);
        }
    }

    /**
     * Removes the previous safe-place markers and records the current list in oldList for
     * overlayAddItem's shortcut. When the device's safe-place flag is on, it adds one marker per
     * place, titled with its Wi-Fi name and with its address as snippet.
     */
    private void overlaySafePlaceAddItem() {
        for (Marker marker : safePlaceMarks) {
            marker.remove();
        }
        safePlaceMarks.clear();
        // Safe places are stored with lat and lng as strings, which are parsed and converted for
        // each place.
        List<DeviceModel.SafePlaceBean> safePlaces = mainDevice.getSafePlaces();
        oldList = safePlaces;
        if (safePlaces != null && safePlaces.size() > 0) {

            for (DeviceModel.SafePlaceBean bean : oldList) {
                double wslat = Double.parseDouble(bean.lat);
                double wslng = Double.parseDouble(bean.lng);
                double lat = BDToGPS.wgs2GCJ(wslat, wslng)[0];
                double lng = BDToGPS.wgs2GCJ(wslat, wslng)[1];


                // With the flag off, the old markers are still removed, but no new ones are added.
                if (mainDevice.enableSafePlaceFlag) {
                    MyItem offsetItem = new MyItem(lat, lng, "");
                    String title = getString(R.string.safeplace_state_1) + bean.wifi_name;
                    offsetItem.setTitle(title);
                    offsetItem.setSafePlace(true);
                    offsetItem.setAlerterPlace(false);
                    offsetItem.setSnippet(bean.address);
                    showSafePlaceMapMark(offsetItem, lat, lng);
                }
            }
        }
    }

    /**
     * Drives the live button. Firmware whose digits are 146 or more, or that does not parse, hides
     * it: "v1.45" becomes 145 and shows, "v1.46" becomes 146 and hides. Below that, either the
     * service's live state or the server's liveStatus chooses the icon.
     */
    private void showLiveStateIcon() {
        LogUtils.i("NewNBTrackerMapActivity", " ");
        if (mService != null && mainDevice != null && mainDevice.firmware != null) {
            int deviceVersion = 0;
            // A parse failure leaves 0, which the check below treats like unsupported firmware.
            try {
                deviceVersion = Integer.parseInt(mainDevice.firmware.replace("v", "")
                        .replace(".", ""));
            }catch (NumberFormatException e) {

            }

            LogUtils.i("deviceVersion", deviceVersion + "");

            // live mode is only offered on firmware below 146
            if (deviceVersion >= 146 || deviceVersion == 0) {
                flLiveMode.setVisibility(View.INVISIBLE);
                return;
            }

            // The service's live state for this MAC is read once and used by every branch below.
            int state = mService.getNBDeviceLiveState(mac);
            boolean isConnecting = mService.getNBConnectState(mac);
            LogUtils.i("liveStatus", state + "");
            // With server liveStatus 0, or while the device is connected, the service state
            // decides: 0 hides the button, 1 and 2 spin it, 3 shows the blinking "on" icon.
            if (mainDevice.liveStatus == 0 || isConnecting) {
                LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd dismiss click");
                // State 0 resets every flag, so the next pending or live state starts its
                // animation afresh.
                if (state == 0) {
                    LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd dismiss click last dismiss");
                    isRotateRunning = false;
                    isLivedState = false;
                    isLivingState = false;
                    flLiveMode.setClickable(true);
                    flLiveMode.clearAnimation();

                    flLiveMode.setVisibility(View.INVISIBLE);
                } else if (state == 1) {
                    isLivedState = false;
                    isLivingState = false;
                    LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd dismiss click last isRotateRunning");
                    // Started only once per pending spell. State 1 clears the other two flags, so
                    // a switch to 2 or 3 applies its own look.
                    if (!isRotateRunning) {
                        isRotateRunning = true;
                        flLiveMode.setClickable(false);
                        if (getDarkMode() || getSatellite()) {
                            ivLiveMode.setImageResource(R.drawable.icon_live_mode_off_white);
                        } else {
                            ivLiveMode.setImageResource(R.drawable.actionsheet_single_pressed);
                        }


                        flLiveMode.setVisibility(View.VISIBLE);
                        flLiveMode.startAnimation(rotateAnimation);
                    }
                } else if (state == 2) {
                    isLivedState = false;
                    isRotateRunning = false;
                    LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd dismiss click last isLivingState");
                    // The rotation starts only on the first state-2 refresh.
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
                    LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd dismiss click last isLivedState");
                    // State 3 attaches the blink and makes the button clickable again.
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

                // Otherwise the server's liveStatus 1, 2 or 3 decides, and 2 and 3 are also pushed
                // into the service's live state.
                if (mainDevice.liveStatus == 1) {
                    LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd can click");

                    isLivedState = false;
                    isLivingState = false;
                    // Service state 0 with server status 1 shows a still, clickable button. Any
                    // other service state starts the spinner once.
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

                    // Server status 2 is stored in the service and spins the button once.
                    isLivedState = false;
                    isRotateRunning = false;

                    if (!isLivingState) {

                        isLivingState = true;
                        flLiveMode.setClickable(false);
                        // Recording 2 in the service makes later refreshes follow the connected
                        // path with state 2 as well.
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
                        // Server status 3 is stored in the service and shows the blinking "on"
                        // icon. Unlike the service-driven state 3, it is not clickable.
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
    }

    /**
     * Adds an accuracy circle of radius metres with a transparent stroke. The circles are not
     * tracked and are removed only by a map clear.
     */
    private void showMapCircle(LatLng latLng, int radius) {
        boolean showCircleFlag = SharedPreferencesHelper.getInstance().getAccuracyFlag();
        if (!showCircleFlag) {
            return;
        }
        // Dark or satellite maps get a translucent white fill, and the normal map a translucent
        // black one.
        if (getDarkMode() || getSatellite()) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(latLng)
                    .radius(radius)
                    .strokeWidth(8)
                    .strokeColor(Color.TRANSPARENT)
                    .fillColor(Color.parseColor("#19FFFFFF"));

            googleMap.addCircle(circleOptions);

        } else {
            CircleOptions circleOptions = new CircleOptions()
                    .center(latLng)
                    .radius(radius)
                    .strokeWidth(8)
                    .strokeColor(Color.TRANSPARENT)
                    .fillColor(Color.parseColor("#19000000"));

            googleMap.addCircle(circleOptions);
        }


    }

    /**
     * Single tracked circle around the last location, with a white_tran stroke. The previous
     * circle is removed first.
     */
    private void showLastLocationMapCircle(LatLng latLng, int radius) {
        if (circle != null) {
            circle.remove();
            circle = null;
        }
        if (getDarkMode() || getSatellite()) {
            circle = googleMap.addCircle(
                    new CircleOptions()
                            .center(latLng)
                            .radius(radius)
                            .strokeWidth(4)
                            .strokeColor(getResources().getColor(R.color.white_tran))
                            .fillColor(Color.parseColor("#19FFFFFF")));

        } else {
            circle = googleMap.addCircle(
                    new CircleOptions()
                            .center(latLng)
                            .radius(radius)
                            .strokeWidth(4)
                            .strokeColor(getResources().getColor(R.color.white_tran))
                            .fillColor(Color.parseColor("#19000000")));
        }
    }

    /**
     * Confirmation dialog for live mode, replacing any earlier one. On OK the live command goes to
     * the server.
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
                LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd ready");
                // A reply with result true starts the spinner and records state 1 in the service,
                // which showLiveStateIcon then keeps spinning. Other replies change nothing.
                Api.sendLiveModeCmd(mContext, mainDevice.imei, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response.isSuccessful()) {
                            SharedDeviceBean sharedDeviceBean;
                            try {
                                sharedDeviceBean = new Gson().fromJson(response.body(), SharedDeviceBean.class);
                                if (sharedDeviceBean != null) {
                                    if (sharedDeviceBean.result) {
                                        isRotateRunning = true;
                                        isLivingState = false;
                                        isLivedState = false;
                                        flLiveMode.startAnimation(rotateAnimation);
                                        LogUtils.i("NewNBTrackerMapActivity", "sendLiveModeCmd ok");
                                        mService.setNBDeviceLiveState(mac, 1);
                                    }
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
     * Rating prompt shown from the rate broadcast, never twice at once. "No" leads to the help
     * dialog after 500 ms, and "yes" posts MSG_GOOGLE_REATE, which calls openGooglePlay. The
     * ringtone count and saveDisplayPlayRate are written as soon as it shows.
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
                // Delayed, so this dialog is dismissed before helpMeDialog reuses the same field.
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
        // The "ringtonecnt" value of 100 is saved each time the prompt is shown.
        SharedPrefsStrListUtil.saveTargetRingtoneCnt(mContext, "ringtonecnt", 100);
        saveDisplayPlayRate();
    }

    /**
     * Reuses googlePlayDialog for a help prompt. "Contact" posts MSG_HELP_EMAIL after 500 ms,
     * which calls sendHelpEmail.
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
     * Opens a mail app with ACTION_SENDTO and the help subject. Signed-in users get their stored
     * email appended to the subject and guests do not. Without a mail app the exception is only
     * logged.
     */
    private void sendHelpEmail() {
        if (DateUtil.readGuestMode(mContext)) {
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:support@company.example"));
            data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp));
            try {
                startActivity(data);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:support@company.example"));
            // Subject format: "<help text> <<email>>".
            data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp) + " <" + DateUtil.readEmailID(mContext) + ">");
            try {
                startActivity(data);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The safe-place text shows only while in a safe place and not connected. Otherwise a CELL
     * location from the last showConnectState shows the cell notice, and anything else hides the
     * line.
     */
    private void showSafeState() {
        if (mService == null) {
            return;
        }
        if (mainDevice != null) {
            if (mainDevice.isInSafePlace) {
                if (!mService.getNBConnectState(mainDevice.mac)) {
                    mCubeSafeState.setVisibility(View.VISIBLE);
                    mCubeSafeState.setText(R.string.safeplace_state);
                } else {
                    mCubeSafeState.setVisibility(View.INVISIBLE);
                }
            } else if (oldLastLocation != null && "CELL".equalsIgnoreCase(oldLastLocation.source)) {
                mCubeSafeState.setVisibility(View.VISIBLE);
                mCubeSafeState.setText(R.string.cell_loacation_1);
            } else {
                mCubeSafeState.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Template with one %s for the time. The safe-place wording is used when the device is in a
     * safe place.
     */
    private String showSafePlaceString() {
        String safePlaceString = getString(R.string.last_seen_at_nb);
        if (mainDevice.isInSafePlace) {
            safePlaceString = getResources().getString(R.string.last_seen_at_nb_safeplace);
        }
        return safePlaceString;
    }


    /**
     * Switches to the loading ripple unless ENTERING is already recorded. Recording ENTERING means
     * a later showTrackerStateIcon with the same icon leaves the views alone.
     */
    private void showTrackerLoadingStatIcon() {
        if (traceIconBack == NBDeviceBean.TRACEICON.ICON_ENTERING) return;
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
        traceIconBack = NBDeviceBean.TRACEICON.ICON_ENTERING;
    }

    /**
     * Same views as the loading state, recorded as EXITING.
     */
    private void showTrackerExitStatIcon() {
        if (traceIconBack == NBDeviceBean.TRACEICON.ICON_EXITING) return;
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
        traceIconBack = NBDeviceBean.TRACEICON.ICON_EXITING;
    }


    //show the loading state of the track icon
    private void showTrackerDBG() {
        // Same view switch as the loading helper, without checking or recording traceIconBack.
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
     * Updates the track button from the service's trace icon. Each icon has one layout, applied
     * only when it differs from traceIconBack.
     */
    private void showTrackerStateIcon() {
        if (mService == null || mainDevice == null || mainDevice.firmware == null) {
            return;
        }
        int firmwareNumber = 0;
        try {
            firmwareNumber = Integer.parseInt(mainDevice.firmware.replace("v", "").replace(".", ""));
        } catch (NumberFormatException e) {
        }
        LogUtils.i("showTrackerStateIcontraceicon", "deviceVersion:" + firmwareNumber);
        // Firmware below 146, including an unparsable one that stays 0, hides the track ripples
        // unless StringsubstrUtil.isVersoion accepts the hardware.
        if (firmwareNumber < 146 && !StringsubstrUtil.isVersoion(mainDevice.hardware)) {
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
        // Read fresh here, which also refreshes the field used by the overlay code.
        traceicon = mService.getNBTraceIcon(mainDevice.mac);
        LogUtils.i("showTrackerStateIcontraceicon", traceicon + "");
        if (traceicon == NBDeviceBean.TRACEICON.ICON_NULL) {
            mTrackStartImg.setVisibility(View.GONE);
            mTrackLoadingRipple.setVisibility(View.GONE);
            mTrackLoadingRipple.stopRippleAnimation();
            mTrackStopRipple.stopRippleAnimation();
            mTrackStopRipple.setVisibility(View.GONE);

            mTrackEnteringRipple.stopRippleAnimation();
            mTrackEnteringImg.setVisibility(View.GONE);
            mTrackEnteringRipple.setVisibility(View.GONE);
            traceIconBack = NBDeviceBean.TRACEICON.ICON_NULL;
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_IDLE) {//stop
            // IDLE shows the start button over a still loading ripple.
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
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING) {//entering track
            // ENTERING shows the animated loading ripple with spinner.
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
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERINGED) {//in track
            // ICON_ENTERINGED shows the entering ripple on its own.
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
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_EXITING) {//exiting track
            // EXITING shows the loading ripple. The entering views are left as they were.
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
        } else if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED) {//track
            LogUtils.i("NewNBTrackerMapActivity", "traceIconBack" + traceIconBack + "traceicon" + traceicon);
            // ENTERED shows the animated stop button, which sends trace off when tapped.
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

    }

    /**
     * Older confirm dialog: OK shows the loading state, sends trace on with mode byte 1 and
     * interval 0, and restarts trace drawing from the device's last location.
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
                // Needs a bound service, since mService is called without a check.
                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 0);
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
     * Interval dialog with 10, 30 and 60 options. Each sends trace on with that value, shows the
     * loading state and restarts trace drawing. The listed hardware always uses the V2 command,
     * and other firmware chooses by version.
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
                LogUtils.i("onLiveTraceClick", "onLiveTraceClick");
                showTrackerLoadingStatIcon();
                // With empty hardware no command is sent, though the trace drawing below still
                // restarts for the 10 and 30 options.
                if (!TextUtils.isEmpty(mainDevice.hardware)) {
                    if (mainDevice.hardware.equals("CUBE_GPS_V2") || mainDevice.hardware.equals("CUBE_GPS_PRO") || mainDevice.hardware.equals("CUBE_GPS_PRO_2")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32") || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32W") || mainDevice.hardware.equals("CUBE_GPS_V2_S_G32W")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
                        mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 10);
                    } else {
                        String firmware = mainDevice.firmware;
                        String firmwareDigits = firmware.replace("v", "").replace(".", "");
                        // Firmware digits without "v" and dots. Integer.parseInt throws when
                        // anything else remains.
                        int firmwareNumber = Integer.parseInt(firmwareDigits);
                        LogUtils.i("111111111111", firmwareNumber + "");

                        int countStr = Constant.countStrTest(firmware, ".");
                        // firmware 1.85 and newer takes the V2 trace command
                        if (countStr == 1) {
                            if (firmwareNumber >= 185) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 10);
                            } else {
                                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 10);
                            }
                        }
                        // For the 10 option only, a countStrTest result of 2 also allows V2:
                        // "1.85.100" becomes 185100, which reaches 185000, while "v2.0.0" becomes
                        // 200 and gets the older command.
                        if (countStr == 2) {
                            if (firmwareNumber >= 185000) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 10);
                            } else {
                                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 10);
                            }
                        }
                    }
                }
                // A null old location makes overlayAddItem clear and place the first trace marker.
                traceLocationOld = null;
                traceLocationNew = mainDevice.lastLocation;
                overlayAddItem();
            }
        });
        // Same as the 10 option, but a countStrTest result of 2 always sends the older command.
        liveTrackerDialogNew.setOnRingtone2OnclickListener(new SelfLiveTraceDialog.onLiveTrace30OnClickListener() {
            @Override
            public void onLiveTraceClick() {
                liveTrackerDialogNew.dismiss();
                showTrackerLoadingStatIcon();
                if (!TextUtils.isEmpty(mainDevice.hardware)) {
                    if (mainDevice.hardware.equals("CUBE_GPS_V2") || mainDevice.hardware.equals("CUBE_GPS_PRO") || mainDevice.hardware.equals("CUBE_GPS_PRO_2")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32") || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32W") || mainDevice.hardware.equals("CUBE_GPS_V2_S_G32W")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
                        mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 30);
                    } else {
                        String firmware = mainDevice.firmware;
                        String firmwareDigits = firmware.replace("v", "").replace(".", "");
                        int firmwareNumber = Integer.parseInt(firmwareDigits);
                        LogUtils.i("111111111111", firmwareNumber + "");
                        int countStr = Constant.countStrTest(firmware, ".");
                        // firmware 1.85 and newer in x.yz form takes the V2 trace command
                        if (countStr == 1) {
                            if (firmwareNumber >= 185) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 30);
                            } else {
                                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 30);
                            }
                        }
                        // The older command with interval 30.
                        if (countStr == 2) {
                            mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 30);
                        }
                    }
                }
                traceLocationOld = null;
                traceLocationNew = mainDevice.lastLocation;
                overlayAddItem();
            }
        });
        // Same as the 30 option with interval 60. Here the trace reset and redraw sit inside the
        // hardware check.
        liveTrackerDialogNew.setOnRingtone3OnclickListener(new SelfLiveTraceDialog.onLiveTrace60OnClickListener() {
            @Override
            public void onLiveTraceClick() {
                liveTrackerDialogNew.dismiss();
                showTrackerLoadingStatIcon();
                if (!TextUtils.isEmpty(mainDevice.hardware)) {
                    if (mainDevice.hardware.equals("CUBE_GPS_V2") || mainDevice.hardware.equals("CUBE_GPS_PRO") || mainDevice.hardware.equals("CUBE_GPS_PRO_2")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32") || mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32W") || mainDevice.hardware.equals("CUBE_GPS_V2_S_G32W")
                            || mainDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
                        mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 60);
                    } else {
                        String firmware = mainDevice.firmware;
                        String firmwareDigits = firmware.replace("v", "").replace(".", "");
                        int firmwareNumber = Integer.parseInt(firmwareDigits);
                        LogUtils.i("111111111111", firmwareNumber + "");

                        int countStr = Constant.countStrTest(firmware, ".");
                        // firmware 1.85 and newer in x.yz form takes the V2 trace command
                        if (countStr == 1) {
                            if (firmwareNumber >= 185) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 1, 60);
                            } else {
                                mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 60);
                            }
                        }
                        if (countStr == 2) {
                            mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 1, 60);
                        }
                    }
                    traceLocationOld = null;
                    traceLocationNew = mainDevice.lastLocation;
                    overlayAddItem();
                }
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
     * Waits 10 ms, vibrates 100 ms, and does not repeat.
     */
    private void openVibrator() {
        long[] pattern = {10, 100}; // OFF/ON/OFF/ON...
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // The -1 repeat index plays the pattern once.
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Only while the device is in trace mode and the history panel is closed: when the last
     * location's time differs from the one last used, loadDate jumps to that location's day and
     * the day reloads. MSG_REFRESH_NEW_HISTORY calls this every 20 s.
     */
    private void refreshNewHistory() {
        if (mainDevice != null && mainDevice.isInTraceMode && mainDevice.lastLocation != null && mainDevice.lastLocation.updateTime != null) {
            LogUtils.i("NewNBTrackerMapActivity", "refreshNewHistory  getHistory");

            if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(com.dalnero.cube.R.string.history_closed).trim())) {
                LogUtils.i("NewNBTrackerMapActivity", "refreshNewHistory  getHistory 2");
                LogUtils.i("NewNBTrackerMapActivity", "lastLocation.updateTim " + mainDevice.lastLocation.updateTime);
                LogUtils.i("NewNBTrackerMapActivity", "traceModeUpdateTime " + traceModeUpdateTime);
                // Comparing with traceModeUpdateTime avoids reloading the same day for the same
                // location.
                if (!mainDevice.lastLocation.updateTime.equals(traceModeUpdateTime)) {
                    traceModeUpdateTime = mainDevice.lastLocation.updateTime;
                    // This can move loadDate away from a day the user picked earlier.
                    loadDate = TimeUtil.gmtToLocalTime2(traceModeUpdateTime);
                    LogUtils.i("NewNBTrackerMapActivity", "   getHistory 3 " + traceModeUpdateTime);
                    getDeviceLocationHistory(imei, loadDate, true);

                }
            }
        }

    }

    /**
     * Reads the screen size and the loading ripple's layout parameters and logs the margins for a
     * few resolutions. No layout is changed.
     */
    private void showRippleMargin() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int screenW = point.x;
        int screenH = point.y;

        RelativeLayout.LayoutParams rLayPar = new RelativeLayout.LayoutParams(mTrackLoadingRipple.getLayoutParams());

        // Width and height are in pixels from Display.getSize.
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
        // Rounds to the nearest pixel: 3 dp at density 2.625 is 7.875, plus 0.5 is 8.375, giving 8
        // px where dp2px gives 7.
        final float scale = context.getResources().getDisplayMetrics().density;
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
        // Inverse with the same rounding: 8 px at density 2.625 is about 3.05, plus 0.5, giving 3
        // dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5F);
    }




    /**
     * Returns everything after the first ";ID:": "AlertLocation: x;ID:abc" gives "abc". The caller
     * checks the tag first, since a missing tag makes indexOf return -1 and the substring start at
     * 3.
     */
    private String getAlertMsgID(String alertStr) {
        int index = alertStr.indexOf(";ID:", 0);
        return alertStr.substring(index + 4);
    }

    // remove duplicated locations with the same timestamp,
    // remove ones with missing lat/lon values,
    // and keep only GPS locations or ones with an accuracy of at most 100.
    private List<LocationHistoryBean> deleteCELLWiFi(List<LocationHistoryBean> list) {
        // Mutates the caller's list while building a new one. Empty accuracy is set to "0", and an
        // accuracy that does not parse counts as 0, so such entries are kept.
        List<LocationHistoryBean> newList = new ArrayList<LocationHistoryBean>();

        for (int i = 0; i < list.size(); i++) {
            // j runs downward from the end, so removals do not shift positions still to be
            // checked.
            for (int j = (list.size() - 1); j > i; j--) {
                if (list.get(i).getTimestamp().equals(list.get(j).getTimestamp())) {
                    list.remove(j);
                }
            }

        }


        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getLng() == null || list.get(i).getLat() == null) {
                list.remove(i);
                // Steps back so the element shifted into slot i is checked too.
                i--;
            }
        }

        for (int i = 0; i < list.size(); i++) {
            LocationHistoryBean l = list.get(i);
            if (l != null) {
                if (TextUtils.isEmpty(l.getAccuracy())) {
                    l.setAccuracy("0");
                }

                int accuracy = 0;
                try {
                    accuracy = Integer.parseInt(l.getAccuracy());
                } catch (NumberFormatException e) {
                    // ignore invalid accuracy format
                }
                // Example: a non-GPS fix with accuracy 150 is dropped, one with 80 is kept, and a
                // GPS fix is kept at any accuracy.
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
        // Opens directions from the phone to the tapped marker. Nothing happens until a phone fix
        // exists.
        LogUtils.i("onNavigation", "onNavigation: " + marker.getPosition().latitude + " " + marker.getPosition().longitude);

        if(currentLocation == null){
            return;
        }

        LogUtils.i("onNavigation", "onNavigation: " + marker.getPosition().latitude + " " + marker.getPosition().longitude);

        LatLng s_latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        LatLng e_latLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);


        // LatLng.toString gives "lat/lng: (1.5,2.5)". Stripping the prefix and ")" leaves
        // "1.5,2.5" for the saddr and daddr parameters.
        Uri uri = Uri.parse("http://maps.google.com/maps?saddr=" + s_latLng.toString().replace("lat/lng: (", "").replace(")", "") + "&daddr=" + e_latLng.toString().replace("lat/lng: (", "").replace(")", ""));
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // Targets the maps app's activity class directly.
        it.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        try {
            // Started only when that activity resolves, so without the app nothing opens.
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
        // Shows the history entry chosen on the seek bar: progress p maps to index size - 1 - p.
        // With 5 entries, p = 5 gives 0, p = 3 gives 1 and p = 0 gives 4.
        LogUtils.i("showwidow", "showMapHistoryMarkProgress");

        if (txtHistroyBotton.getText().toString().trim().equals(getResources().getString(com.dalnero.cube.R.string.history_closed).trim())) {
            return;
        }

        if (locations == null || locations.size() == 0) {
            return;
        }

        // Progress above the list size is ignored, and exactly the size maps to -1, which is
        // clamped to 0.
        if(progress > locations.size()){
            return;
        }

        int index = locations.size() -  progress -1;

        if(index < 0){
            index = 0;
        }


        LogUtils.e("NewNBTrackerMapActivity", " seekBarHistory showMapMarkProgress " + index);

        LocationHistoryBean lastHistoryBean = locations.get(index);

        double lat = BDToGPS.wgs2GCJ(lastHistoryBean.getLat(), lastHistoryBean.getLng())[0];
        double lon = BDToGPS.wgs2GCJ(lastHistoryBean.getLat(), lastHistoryBean.getLng())[1];

        MarkerOptions markerOption = new MarkerOptions();
        markerOption.anchor(0.5F, 1.0F);
        markerOption.infoWindowAnchor(0.5F, 0.2F);
        markerOption.icon(BitmapDescriptorFactory.fromResource(com.dalnero.cube.R.drawable.icon_map_device));
        markerOption.position(new LatLng(lat, lon));

        String snippet = "";
        snippet += "timeStamp:"+ lastHistoryBean.getTimestamp();
        snippet += ";url:"+ mainDevice.deviceImageURL;
        snippet += ";charging:"+ mainDevice.charging;
        snippet += ";battery:"+ mainDevice.battery;
        snippet += ";live:0";


        // The title, not the snippet, carries the key:value string the info window adapter reads.
        markerOption.title(snippet);

        // Only one history marker exists at a time.
        removeHistoryMarker();
        historyMark = googleMap.addMarker(markerOption);
        historyMark.showInfoWindow();

        // Scrolls the list so the selected row sits at the top.
        smoothMoveToPosition(index);

    }

    /**
     * 显示历史地图Mark
     */

    private void showMapHistoryMark(MyItem item, double lat, double lon) {

        // Places the history marker from a prepared item, replacing any earlier one, and opens its
        // info window.
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.anchor(0.5F, 1.0F);
        markerOption.infoWindowAnchor(0.5F, 0.2F);
        markerOption.title(item.getTitle());

        markerOption.icon(BitmapDescriptorFactory.fromResource(com.dalnero.cube.R.drawable.icon_map_device));
        markerOption.position(new LatLng(lat, lon));

        // The previous history marker is removed before the new one is added.
        removeHistoryMarker();
        historyMark = googleMap.addMarker(markerOption);
        historyMark.showInfoWindow();
    }

    /**
     * 显示地图Mark
     */

    private void showMapMark(MyItem item, double lat, double lon) {
        // Replaces the device marker and opens its info window.
        LogUtils.i("showwidow", "showMapMark");
        if (lastLocationMark != null) {
            lastLocationMark.remove();
            lastLocationMark = null;
        }
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.title(item.getTitle());
        markerOption.snippet(item.getSnippet());


        // The traced icon is anchored near its centre (0.35 of its height). The default pin is
        // anchored at its bottom tip, with the info window near its top.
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
        // Kept in lastLocationMark so the next call can remove it.
        lastLocationMark = googleMap.addMarker(markerOption);

        // Showing this info window closes any other open one, since the map shows one at a time.
        lastLocationMark.showInfoWindow();

    }

    /**
     * If removal throws, the error is logged and the field is kept.
     */
    private void removeHistoryMarker() {
        if (historyMark != null) {
            try {
                historyMark.remove();
                historyMark = null;
            } catch (Exception e) {
                LogUtils.e("NewNBTrackerMapActivity", "Remove marker failed: " + e.getMessage());
            }
        }
    }

    /**
     * Clears every overlay and drops the history marker reference. Other marker fields keep their
     * references.
     */
    private void clearAllMarkers() {
        if (googleMap != null) {
            googleMap.clear();
        }
        historyMark = null;
    }

    /**
     * 显示安全地点Mark
     */
    private void showSafePlaceMapMark(MyItem item, double lat, double lon) {
        // Each call adds one marker to safePlaceMarks and opens its info window, so the last one
        // added stays open unless a later marker opens its own.
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.anchor(0.5F, 0.625F);
        markerOption.infoWindowAnchor(0.5F, 0.3F);
        markerOption.title(item.getTitle());
        markerOption.snippet(item.getSnippet());
        markerOption.icon(BitmapDescriptorFactory.fromResource(com.dalnero.cube.R.mipmap.ic_map_safe));
        markerOption.position(new LatLng(lat, lon));

        // Every marker is collected, so overlaySafePlaceAddItem can remove the whole set next
        // time.
        safePlaceMark = googleMap.addMarker(markerOption);
        safePlaceMarks.add(safePlaceMark);
        safePlaceMark.showInfoWindow();
    }

    /**
     * 显示报警地图Mark
     */
    private void showAlertMapMark(MyItem item, double lat, double lon) {
        // Only one alert marker exists at a time, and the previous one is removed first.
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
        // Registers a callback with LocationNBHelper. The first location of each batch is read
        // into a local variable, and availability changes are logged.
        LogUtils.i("NewNBTrackerMapActivity", "MESSAGE_UPDATE_LOCATIONA startLocation  getDeviceLocationA: ");

        LocationNBHelper.getInstance().addLocationUpdates(mContext, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    List<Location> locations = locationResult.getLocations();    //batched lacations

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

    /**
     * Parses a whole number: "12" gives 12, while "12.5", an empty string or null give 0.
     */
    private int getSpeed(String speedStr) {
        int speed = 0;

        try {
            speed = Integer.valueOf(speedStr);
        } catch (NumberFormatException e) {
        }


        return speed;
    }


    //计算两个位置的时间差(分钟)
    private float getTimeDif(LocationHistoryBean currentBean, LocationHistoryBean lastBean) {
        // Minutes from the last timestamp to the current one, with 30 s added before dividing by
        // 60: two points 90 s apart give (90 + 30) / 60 = 2.0. The result is negative when current
        // is the earlier point.
        float timeDif = (float) ((DateUtil.UTC2DataMS(currentBean.getTimestamp()) / 1000 - DateUtil.UTC2DataMS(lastBean.getTimestamp()) / 1000) + 30) / 60f;

        LogUtils.i("getTimeDif-----", "cuurr==" + TimeUtil.GTMToLocal(currentBean.getTimestamp()) +"last=="+ TimeUtil.GTMToLocal(lastBean.getTimestamp()) +"min=="+ timeDif);
        return timeDif;
    }


    //获取确定位置的最大距离，单位米
    private double getMaxDistance(LocationHistoryBean current, double timeDifMin) {
        // The allowed travel in metres for a time gap. Interval 1 allows 90 m/min and interval 2
        // allows 150. Interval 3 or 0 allows 240 when moving and 150 when still. Any other
        // interval allows 800 when moving and 240 when still. Example: interval 2 over 4 min gives
        // 600 m.
        int lastSpeed = getSpeed(current.getSpeed());
        int reportInterval = current.getReportingInterval();

        double maxDistant = 0;
        LogUtils.i("NewNBTrackerMapActivity", "getMaxDistancespeed:==" + lastSpeed +"reportInterval:=="+reportInterval);

        // The interval comes from the entry's reportingInterval and speed from getSpeed.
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
        // Finds the first index to start filtering from, using a sliding window of three entries.
        // An entry whose source is neither GPS nor APP, or whose speed exceeds 3, is returned as
        // is. Otherwise the first of a pair closer than the allowed distance is returned. Fewer
        // than three entries, or no match, gives 0.
        LocationHistoryBean nextLocation;
        LocationHistoryBean secondBean;
        LocationHistoryBean thirdBean;

        // The loop stops two before the end, so k + 2 is always a valid index.
        for (int k = 0; k < locations.size() - 2; k++) {
            nextLocation = locations.get(k);
            secondBean = locations.get(k + 1);
            thirdBean = locations.get(k + 2);

            Log.i("getFistLocationBean","fist:"+nextLocation.getSpeed());
            Log.i("getFistLocationBean","secondBean:"+secondBean.getSpeed());
            Log.i("getFistLocationBean","thirdBean:"+thirdBean.getSpeed());
            // Source comparison is exact and case-sensitive here, unlike the equalsIgnoreCase
            // checks elsewhere.
            if (!"GPS".equals(nextLocation.getSource()) && !"APP".equals(nextLocation.getSource())) {
                return k;
            }
            if (getSpeed(nextLocation.getSpeed()) > 3) {
                return k;
            }
            if (!"GPS".equals(secondBean.getSource()) && !"APP".equals(secondBean.getSource())) {
                return k + 1;
            }
            if (getSpeed(secondBean.getSpeed()) > 3) {
                return k + 1;
            }
            if (!"GPS".equals(thirdBean.getSource()) && !"APP".equals(thirdBean.getSource())) {
                return k + 2;
            }
            if (getSpeed(thirdBean.getSpeed()) > 3) {
                return k + 2;
            }
            // A first and second point within the distance allowed for their time gap make the
            // first point the start.
            if (GeoUtil.distanceMeter(nextLocation.getLng(), nextLocation.getLat(), secondBean.getLng(), secondBean.getLat()) < getMaxDistance(secondBean, getTimeDif(nextLocation, secondBean))) {
                return k;
            }
            // Otherwise, a close second and third point make the second point the start.
            if (GeoUtil.distanceMeter(thirdBean.getLng(), thirdBean.getLat(), secondBean.getLng(), secondBean.getLat()) < getMaxDistance(thirdBean, getTimeDif(secondBean, thirdBean))) {
                return k + 1;
            }
            LogUtils.i("index","index=0");
        }
        return 0;
    }

    // Logs distance and speed between consecutive history locations
    private void executeHistoryDistance() {
        // Logs the distance and speed between consecutive entries, from the end of the list back
        // to the start, for four or more entries.
        LogUtils.i("NewNBTrackerMapActivity", "executeHistoryDistance <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        LocationHistoryBean currentLocation;
        LocationHistoryBean lastLocation;
        int speed = 0;
        if(locations.size() < 4){
            return;
        }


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
    /**
     * Chunk size for reading the history asset in loadConfig.
     */
    private static final int BUFFER_SIZE = 20 * 1024; // 20KB

    /**
     * Drift filter for history, applied with four or more entries and a working mode other than
     * "Personal belongings" or "Car". Starting at getFistLocationBean's index, each entry is
     * compared with the last kept entry (pre0), the one kept before it (pre1) and the next two.
     * Entries that look like spikes are dropped, and the kept entries replace locations.
     */
    private void executeHistoryList() {
        LogUtils.i(TAG, "executeHistoryDistance <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        // Short lists are only re-sorted, with ComparatorGeocoderBean reversed.
        if (locations.size() < 4) {
            Collections.sort(locations, new ComparatorGeocoderBean());
            Collections.reverse(locations);
            return;
        }
        // An empty working mode returns without re-sorting or filtering.
        if (TextUtils.isEmpty(mainDevice.workingMode)) {
            return;
        }
        // These two modes are only re-sorted and not filtered.
        if (mainDevice.workingMode.equals("Personal belongings") || mainDevice.workingMode.equals("Car")) {
            Collections.sort(locations, new ComparatorGeocoderBean());
            Collections.reverse(locations);
            return;
        }

        ArrayList<LocationHistoryBean> filterHistoryList = new ArrayList<>();
        // Entries before the start index are left out of the result.
        int firstIndex = getFistLocationBean();
        LocationHistoryBean firstBean = locations.get(firstIndex);
        filterHistoryList.add(firstBean);

        LocationHistoryBean nextBean, next2Bean, currentBean;
        // The window starts with both previous points at the start entry.
        LocationHistoryBean pre0Bean = firstBean, pre1Bean = firstBean;

        int seepd;

        double maxDist;
        float dist0_1;
        float dist1_2;
        float dist0_2;
        float dist0_3;
        float dist1_3;
        float dist1_m1;
        float dist2_m1;

        float dif0_1;
        // j counts consecutive dropped entries, resets to 1 on each kept one, and is only logged.
        int j = 1;
        LogUtils.i(TAG, "executeHistoryDistance firstIndex: " + firstIndex + " 过滤前: " + locations.size());
        // The loop begins at the start entry itself, so its first pass compares that entry with
        // itself.
        for (int i = firstIndex; i < locations.size(); i++) {
            // Near the end, next and next2 fall back to the current entry, so their distances
            // become 0.
            nextBean = locations.get(i + 1 >= locations.size() ? i : i + 1);
            next2Bean = locations.get(i + 2 >= locations.size() ? i : i + 2);
            currentBean = locations.get(i);

            Log.i("nextBean", nextBean.toString());
            Log.i("next2Bean", next2Bean.toString());

            seepd = getSpeed(currentBean.getSpeed());
            // The time gap to the last kept point sets the allowed distance for this entry.
            dif0_1 = getTimeDif(currentBean, pre0Bean);
            maxDist = getMaxDistance(currentBean, dif0_1);
            dist0_1 = (float) GeoUtil.distanceMeter(currentBean.getLng(), currentBean.getLat(), pre0Bean.getLng(), pre0Bean.getLat());
            dist1_2 = (float) GeoUtil.distanceMeter(currentBean.getLng(), currentBean.getLat(), nextBean.getLng(), nextBean.getLat());
            dist0_2 = (float) GeoUtil.distanceMeter(pre0Bean.getLng(), pre0Bean.getLat(), nextBean.getLng(), nextBean.getLat());
            dist1_3 = (float) GeoUtil.distanceMeter(currentBean.getLng(), currentBean.getLat(), next2Bean.getLng(), next2Bean.getLat());
            dist0_3 = (float) GeoUtil.distanceMeter(pre0Bean.getLng(), pre0Bean.getLat(), next2Bean.getLng(), next2Bean.getLat());
            dist1_m1 = (float) GeoUtil.distanceMeter(currentBean.getLng(), currentBean.getLat(), pre1Bean.getLng(), pre1Bean.getLat());
            dist2_m1 = (float) GeoUtil.distanceMeter(nextBean.getLng(), nextBean.getLat(), pre1Bean.getLng(), pre1Bean.getLat());

            // The limit, every distance and the time gap are lowered by 0.01 before the tests. The
            // 35 m thresholds compare against these lowered values.
            maxDist -= 0.01;
            dist0_1 -= 0.01f;
            dist1_2 -= 0.01f;
            dist0_2 -= 0.01f;
            dist1_3 -= 0.01f;
            dist0_3 -= 0.01f;
            dist1_m1 -= 0.01f;
            dist2_m1 -= 0.01f;
            dif0_1 -= 0.01f;
            LogUtils.i("currentSource", currentBean.getSource());
            LogUtils.i("currentSource", "seepd" + seepd);

            // A point judged as drift leaves this block without being kept
            filter:
            {
                // Slow GPS fix: it must lie within the allowed distance of the last kept point.
                // Then three spike tests drop it when some neighbour pair is closer to each other
                // than the current point is to them: pre0 and next, pre0 and next2, next and pre1.
                if (seepd <= 3 && "GPS".equals(currentBean.getSource())) {
                    LogUtils.i("GPS data", currentBean.getSource());
                    // A slow GPS fix beyond the allowed distance is dropped.
                    if (dist0_1 < maxDist) {
                        // Example: pre0 and next 20 m apart with the current point 300 m from both
                        // gives 300 > 20 twice and 20 < 35, so the point is dropped as a spike.
                        if (dist0_1 > dist0_2 && dist1_2 > dist0_2) {
                            if (dist0_2 < 35) {
                                // break filter leaves the labelled block, so the entry is not
                                // added and the window does not advance.
                                j++;
                                break filter;
                            } else if (dist0_3 >= 35 && (dist0_2 * 2 < dist0_1 || dist0_2 * 2 < dist1_2)) {
                                j++;
                                break filter;
                            }
                        }
                        // A pair at least 35 m apart still drops the point when the pair distance
                        // doubled is shorter than either leg.
                        if (dist0_1 > dist0_3 && dist1_3 > dist0_3) {
                            if (dist0_3 < 35) {
                                j++;
                                break filter;
                            } else if (dist0_3 >= 35 && (dist0_3 * 2 < dist0_1 || dist0_3 * 2 < dist1_3)) {
                                j++;
                                break filter;
                            }
                        }
                        // Third test: next and pre1 are compared with the current point's
                        // distances to pre0 and pre1.
                        if (dist0_1 > dist2_m1 && dist1_m1 > dist2_m1) {
                            if (dist2_m1 < 35) {
                                j++;
                                break filter;
                            } else if (dist2_m1 >= 35 && (dist2_m1 * 2 < dist0_1 || dist2_m1 * 2 < dist1_m1)) {
                                j++;
                                break filter;
                            }
                        }
                        // Kept: the window slides, pre1 becomes pre0, and pre0 becomes the current
                        // entry.
                        pre1Bean = pre0Bean;
                        pre0Bean = currentBean;
                        j = 1;

                        filterHistoryList.add(currentBean);
                    } else {
                        // Counts the drop for the log.
                        j++;
                    }
                } else if ("APP".equals(currentBean.getSource())) {
                    // APP fixes run the same three spike tests without the distance limit.
                    if (dist0_1 > dist0_2 && dist1_2 > dist0_2) {
                        if (dist0_2 < 35) {
                            j++;
                            break filter;
                        } else if (dist0_3 >= 35 && (dist0_2 * 2 < dist0_1 || dist0_2 * 2 < dist1_2)) {
                            j++;
                            break filter;
                        }
                    }
                    if (dist0_1 > dist0_3 && dist1_3 > dist0_3) {
                        if (dist0_3 < 35) {
                            j++;
                            break filter;
                        } else if (dist0_3 >= 35 && (dist0_3 * 2 < dist0_1 || dist0_3 * 2 < dist1_3)) {
                            j++;
                            break filter;
                        }
                    }
                    if (dist0_1 > dist2_m1 && dist1_m1 > dist2_m1) {
                        if (dist2_m1 < 35) {
                            j++;
                            break filter;
                        } else if (dist2_m1 >= 35 && (dist2_m1 * 2 < dist0_1 || dist2_m1 * 2 < dist1_m1)) {
                            j++;
                            break filter;
                        }
                    }
                    pre1Bean = pre0Bean;
                    pre0Bean = currentBean;
                    j = 1;

                    filterHistoryList.add(currentBean);
                } else {
                    // GPS fixes faster than 3, and every other source, run the spike tests only
                    // when speed exceeds 3. Slower ones are kept without tests.
                    if (seepd > 3) {
                        if (dist0_1 > dist0_2 && dist1_2 > dist0_2) {
                            if (dist0_2 < 35) {
                                j++;
                                break filter;
                            } else if (dist0_3 >= 35 && (dist0_2 * 2 < dist0_1 || dist0_2 * 2 < dist1_2)) {
                                j++;
                                break filter;
                            }
                        }
                        if (dist0_1 > dist0_3 && dist1_3 > dist0_3) {
                            if (dist0_3 < 35) {
                                j++;
                                break filter;
                            } else if (dist0_3 >= 35 && (dist0_3 * 2 < dist0_1 || dist0_3 * 2 < dist1_3)) {
                                j++;
                                break filter;
                            }
                        }
                        if (dist0_1 > dist2_m1 && dist1_m1 > dist2_m1) {
                            if (dist2_m1 < 35) {
                                j++;
                                break filter;
                            } else if (dist2_m1 >= 35 && (dist2_m1 * 2 < dist0_1 || dist2_m1 * 2 < dist1_m1)) {
                                j++;
                                break filter;
                            }
                        }
                    }
                    // Kept entries of any source slide the window the same way.
                    pre1Bean = pre0Bean;
                    pre0Bean = currentBean;
                    j = 1;

                    filterHistoryList.add(currentBean);
                }
            }
            LogUtils.i(TAG, "disssss: " + TimeUtil.gmtToLocalTimeInHourMinSec(currentBean.getTimestamp()) + "dist0_1" +
                    ":" + dist0_1 + "dist0_2:" + dist0_2 + "dist1_2:" + dist1_2 + "dist0_3:" + dist0_3);
            LogUtils.i(TAG, "executeHistoryDistance time: " + TimeUtil.gmtToLocalTimeInHourMinSec(currentBean.getTimestamp()) + "dist2_m1==:" + dist2_m1 + "dist1_m1:"
                    + dist1_m1 + "dist0_1:==" + dist0_1 + "dist1_2==:" + dist1_2 + "dist0_3==:" + dist0_3 + "dist1_3:" + dist1_3 + " dist0_2" + dist0_2
                    + " maxDist==: " + maxDist + " speed: " + seepd + " source: " + currentBean.getSource() + " report: "
                    + mainDevice.reportingInterval + " timeMulti: " + j + "difmin==" + dif0_1);
        }
        // Replaces the list contents, so the adapter's data stays the same list.
        locations.clear();

        // The result is sorted with ComparatorGeocoderBean and reversed, the order used for the
        // short-list and mode cases too.
        Collections.sort(filterHistoryList, new ComparatorGeocoderBean());
        Collections.reverse(filterHistoryList);
        locations.addAll(filterHistoryList);

        LogUtils.i(TAG, "executeHistoryDistance firstIndex: " + firstIndex + " 过滤后: " + locations.size());


    }

    /**
     * Reads the "history.json" asset fully into memory in 20 KB chunks and decodes it as UTF-8. It
     * returns null when reading fails. Both streams are closed in finally.
     */
    private String loadConfig() {
        LogUtils.i(TAG, "loadConfigA: ready loadConfigA");
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            // getAssets().open throws IOException when the asset is missing, which leads to the
            // null return.
            inputStream = getAssets().open("history.json");
            outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            LogUtils.i(TAG, "loadConfigA: ready open");
            // The return value is computed before finally closes the streams.
            return outputStream.toString("utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.i(TAG, "loadConfigA: error");
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
                LogUtils.i(TAG, "loadConfigA: close");
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.i(TAG, "loadConfigA: close error");
            }
        }
        return null;
    }

    /**
     * Runs only for configuration changes the activity declares it handles. For other changes the
     * activity is recreated, and onResume and onMapReady apply the night mode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Night mode "no" stores false and loads the normal style, while "yes" stores true and
        // loads the dark style. The style is applied only once the map is ready. A missing style
        // resource is ignored and leaves the current style in place.
        int flag = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // check is read but does not affect the result.
        int check = this.getResources().getConfiguration().uiMode;
        switch (flag) {
            case Configuration.UI_MODE_NIGHT_NO:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(false);
                try {
                    // Customise the styling of the base map
                    if (googleMap != null) googleMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                    mContext, R.raw.map_style_normal));

                } catch (Resources.NotFoundException e) {

                }
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(true);
                try {
                    // Customise the styling of the base map
                    if (googleMap != null) googleMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                    mContext, R.raw.map_style_dark));

                } catch (Resources.NotFoundException e) {

                }
                break;

        }
    }

    /**
     * Sends a device-info update with this IMEI and the values 2 and 1. A 200 reply replaces and
     * saves the device, then a full refresh follows.
     */
    public void StartLive() {
        String user_token = SharedPreferencesHelper.getInstance().getToken();
        String url = "nb/api/device/updateDeviceInfo?token=" +
                user_token;
        // The URL carries the stored token as a query parameter.
        Api.updateDeviceInfo(mContext, url, imei, 2, 1, new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    String responseString;
                    responseString = response.body();
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        DeviceModel deviceModel = new Gson().fromJson(jsonObject.toString(), DeviceModel.class);
                        mainDevice = deviceModel;
                        LogUtils.i("StartLive", deviceModel.toString());
                        deviceModelDao.add(deviceModel);

                        // The full refresh redraws overlays and icons, which this reply alone does
                        // not.
                        refreshStripeDeviceModel();
                    } catch (JSONException exception) {

                    }
                }
            }
        });
    }

    /**
     * Moves a marker linearly from its current position to the target over 500 ms, about every 16
     * ms. At half time (t = 0.5) the marker sits at the midpoint. At the end it is hidden or shown
     * according to hideMarker.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = googleMap.getProjection();
        // The start position goes through screen coordinates and back, so it is the marker's
        // position as currently projected.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t is elapsed time over duration: 250 ms of 500 gives 0.5.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // Runs once, when t reaches 1 or more.
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Replaces the phone marker at the given map position with the custom location icon.
     */
    private void placeMarkerOnMap(LatLng location) {

        if (mCurrentMarKer != null) {
            mCurrentMarKer.remove();
            mCurrentMarKer = null;
        }
        if (mCurrentMarKer == null) {

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(location.latitude, location.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.goolg_map_location_icon));
            mCurrentMarKer = googleMap.addMarker(markerOptions);
            mCurrentMarKer.setPosition(location);
        }
    }

    /**
     * Export file name "Locations(SN-<serial>)<short date>.csv", saved under the "LocationInfo"
     * folder.
     */
    private static final String CSV_FILE_PREFIX = "Locations(SN-";
    private static final String CSV_FOLDER = "LocationInfo";

    /**
     * Time format of the Time column in writeCsvData.
     */
    private static final String OUTPUT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Exports the loaded history and opens a share sheet. It needs a non-empty list and a device
     * serial number. On API 34 and above the file is created and filled through MediaStore. Below
     * that, a new file is created in app storage. writeCsvData then writes the file and
     * shareCsvFile offers it.
     */
    private void writeCsv() {
        if (locations == null || locations.isEmpty()) return;

        if (mainDevice == null || TextUtils.isEmpty(mainDevice.sn)) {
            LogUtils.e(TAG, "Invalid device info");
            return;
        }

        File outputFile;
        // The loaded day, formatted by getYearMonthDayStr, becomes part of the file name.
        String shortDate = com.belveria.baselibrary.util.DateUtil.getYearMonthDayStr(loadDate);

        // 生成基础文件名（不含路径）
        String baseFileName = CSV_FILE_PREFIX + mainDevice.sn + ")" + shortDate + ".csv";

        // A file that cannot be created ends the export without a message.
        try {
            // API 34及以上使用MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                outputFile = createFileUsingMediaStore(baseFileName);
            } else {
                // 确保有可用的存储目录
                outputFile = createSafeOutputFile(baseFileName);
            }
        } catch (IOException e) {
            // 无法创建文件时放弃导出
            return;
        }

        // A write failure deletes the partial file through handleWriteError. Any other failure is
        // ignored.
        try {
            writeCsvData(outputFile);
            shareCsvFile(outputFile, baseFileName);
        } catch (IOException e) {
            handleWriteError(e, outputFile);
        } catch (Exception e) {
            // 其他异常被忽略
        }
    }

    /**
     * Creates a new empty file in the app's storage directory. On API 34 and above it first checks
     * ACCESS_MEDIA_LOCATION, requests it when missing and throws SecurityException.
     */
    private File createSafeOutputFile(String fileName) throws IOException {
        // 检查API 34及以上所需权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (!checkAndroid16Permissions()) {
                requestAndroid16Permissions();
                throw new SecurityException("Android 16 permissions required");
            }
        }

        // The external Documents/LocationInfo folder is preferred, with the internal files folder
        // as fallback.
        File directory = getSafeStorageDirectory();
        File file = new File(directory, fileName);

        // 处理文件名冲突
        if (file.exists()) {
            // An existing name gets "_yyyyMMdd_HHmmss" of the current time inserted before ".csv".
            String newName = fileName.replace(".csv",
                    "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".csv");
            file = new File(directory, newName);
        }

        // The parent folder is created when missing, and a failure throws IOException.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            throw new IOException("Failed to create directory: " + file.getParent());
        }

        // createNewFile returns false when the file already exists, which here means a name clash
        // in the same second.
        if (!file.createNewFile()) {
            throw new IOException("Failed to create file: " + file.getAbsolutePath());
        }

        return file;
    }

    /**
     * Prefers Documents/LocationInfo in the app's external files folder and falls back to
     * LocationInfo in internal storage. IOException is thrown when neither can be created.
     */
    private File getSafeStorageDirectory() throws IOException {
        // 优先使用应用专属目录
        File appDir = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                CSV_FOLDER);
        // mkdirs returning false with no existing folder means the external location could not be
        // used.
        if (!appDir.exists() && !appDir.mkdirs()) {
            // 回退到内部存储
            appDir = new File(mContext.getFilesDir(), CSV_FOLDER);
            if (!appDir.exists() && !appDir.mkdirs()) {
                throw new IOException("No writable storage available");
            }
        }
        return appDir;
    }

    /**
     * Writes the header Time, Longitude, Latitude, Speed(mph), Address, with every field quoted
     * and backslash as the escape character. The printer and writer are closed even when writing
     * fails.
     */
    private void writeCsvData(File file) throws IOException {
        BufferedWriter writer = null;
        CSVPrinter csvPrinter = null;

        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));

            // Longitude comes before latitude here, unlike in writeCsvToStream.
            CSVFormat csvFormat = CSVFormat.DEFAULT
                    .withHeader("Time", "Longitude", "Latitude", "Speed(mph)", "Address")
                    .withQuoteMode(QuoteMode.ALL)
                    .withEscape('\\');

            csvPrinter = new CSVPrinter(writer, csvFormat);

            for (LocationHistoryBean bean : locations) {
                // 统一错误处理
                String time = formatTime(bean.getTimestamp(), OUTPUT_DATE_FORMAT);
                // A null coordinate becomes the string "null", which fails to parse and is written
                // as 0.0.
                double lat = safeDoubleValue("" + bean.getLat());
                double lng = safeDoubleValue("" + bean.getLng());
                // Speed is written as truncated mph by calculateSpeedMph.
                int speed = calculateSpeedMph(bean.getSpeed());
                String address = safeStringValue(bean.getAddress());

                csvPrinter.printRecord(time, lng, lat, speed, address);
            }

            csvPrinter.flush();
        } finally {
            // The printer is closed before the writer. closeQuietly ignores errors from either.
            closeQuietly(csvPrinter);
            closeQuietly(writer);
        }
    }

    /**
     * Converts a UTC timestamp to local time in the given format, and returns the raw string when
     * conversion throws.
     */
    private String formatTime(String timestamp, String format) {
        try {
            return TimeUtil.UTCChangeToLocal(timestamp, format);
        } catch (Exception e) {
            return timestamp;
        }
    }

    /**
     * Empty or unparsable input gives 0.0.
     */
    private double safeDoubleValue(String value) {
        if (TextUtils.isEmpty(value)) return 0.0;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
    /**
     * AsyncTask that calls refreshStripeDeviceModel from its background thread and does nothing
     * after.
     */
    class Mytask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            refreshStripeDeviceModel();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Created on the main thread in onCreate, so its messages run there. Three messages post
     * themselves again: history check every 20 s, device status every 10 s, and device info every
     * 1 or 3 s.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HELP_DIALOG:
                    helpMeDialog();

                    break;
                case MSG_HELP_EMAIL:
                    sendHelpEmail();
                    break;
                case MSG_GOOGLE_REATE:
                    openGooglePlay(mContext);
                    break;
                case MSG_REFRESH_NEW_HISTORY:
                    refreshNewHistory();

                    // MSG_REFRESH_NEW_HISTORY re-posts itself every 20 seconds, so the history
                    // refresh keeps running until the message is removed from the handler.
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_NEW_HISTORY, 20000);
                    break;
                // CUBE_GPS_V2 hardware outside a safe place gets trace on with 5 through the V2
                // command, and other non-empty hardware gets nothing. Empty hardware sends the
                // older command.
                case MES_START_LIVE:
                    LogUtils.i("MES_START_LIVE", "开始定时");
                    // The V2 hardware name is checked again inside, together with the service
                    // being bound.
                    if (!TextUtils.isEmpty(mainDevice.hardware)) {
                        if(mainDevice.hardware.equals("CUBE_GPS_V2")){
                            LogUtils.i("hardware",mainDevice.hardware);
                            if (mService!=null&&mainDevice.hardware.equals("CUBE_GPS_V2")&&!mainDevice.isInSafePlace) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 0x01, 5);
                            }
                        }

                    } else {
                        // This path calls the service without a null check.
                        mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 0x01, 5);
                    }

                    break;
                // Status is requested only while the device is connected. The 10 s re-post happens
                // regardless.
                case MSG_GET_DEVICES_STATES:
                    if (mService.getNBConnectState(mac))
                        mService.getNBDeviceStatusCommand(mac);
                    // MSG_GET_DEVICES_STATES re-posts itself every 10 seconds whether or not the
                    // device is connected; the status command is only sent while connected.
                    mHandler.sendEmptyMessageDelayed(MSG_GET_DEVICES_STATES, 10000);

                    break;
                // Fetches the device. The next poll comes after 1 s while the trace icon is
                // entering, entered or exiting, and after 3 s otherwise.
                case MSG_REFRESH_DEVICE_INFO:
                    refreshStripeDeviceModel();
                    LogUtils.i("NewNBTrackerMapActivity", "handleMessage");

                    if(mService!=null) {
                        traceicon = mService.getNBTraceIcon(mainDevice.mac);
                    }
                    // A null icon stops the MSG_REFRESH_DEVICE_INFO polling loop, because no
                    // further message is posted.
                    if (traceicon != null) {
                        // The faster rate keeps the trace path moving while a trace is starting,
                        // running or ending.
                        if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED ||
                                traceicon == NBDeviceBean.TRACEICON.ICON_EXITING) {
                            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_INFO, 1000);
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_INFO, 3000);
                        }
                    }
                    break;

            }
        }

    }



    /**
     * Parses a decimal km/h value and truncates the mph result: "100" gives 62.137, so 62. Empty
     * or unparsable input gives 0.
     */
    private int calculateSpeedMph(String speed) {
        if (TextUtils.isEmpty(speed)) {
            return 0;
        }   // 处理速度换算（公里/小时转英里/小时）
        float speedkmh = 0;
        try {
            speedkmh = Float.parseFloat(speed);
        } catch (NumberFormatException e) {
            return 0;
        }
        // 0.6213712 mph per km/h, truncated by the int cast.
        float speedMph = speedkmh * 0.6213712f;
        return (int) speedMph;
    }

    /**
     * 安全处理字符串中的特殊字符（引号、换行符）
     */
    private String safeStringValue(String value) {
        // Empty or null input gives "". Each CR and LF becomes a space, so "a\r\nb" becomes "a  b"
        // with two spaces.
        if (TextUtils.isEmpty(value)) return "";

        // 处理引号和换行符
        return value   // quotes are escaped by the CSV printer
                .replace("\n", " ")  // 替换换行符
                .replace("\r", " "); // 替换回车符
    }


    //分享
    private void shareCsvFile(File file, String title) {
        // Shares the CSV: builds a content URI through FileShareUtils, grants read access to every
        // activity that can take the share intent, and opens a chooser. Any failure is caught and
        // leads only to an empty UI task.
        try {
            // 1. 使用 FileProvider 生成安全的 URI
            Uri fileUri = FileShareUtils.getUriForFile(mContext,file);
            LogUtils.i("fileUri",fileUri.toString());
            // 2. 创建分享 Intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/csv");

            // 3. 添加文件 URI 和元数据
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Location Data Export");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Exported location data from " + title);

            // 4. 授予临时权限
            List<ResolveInfo> resInfoList = mContext.getPackageManager()
                    .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // Each package that can handle the intent gets read access to the URI.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mContext.grantUriPermission(packageName, fileUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // 5. 启动分享窗口
            startActivity(Intent.createChooser(shareIntent, "Share Location Data"));
        } catch (Exception e) {
            // The runnable is empty, so a failure shows nothing.
            runOnUiThread(() -> {
                         });
        }
    }

    /**
     * Checks only ACCESS_MEDIA_LOCATION.
     */
    private boolean checkAndroid16Permissions() {
        return mContext.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for ACCESS_MEDIA_LOCATION with request code 2609. mContext must be this activity for
     * the cast to work.
     */
    private void requestAndroid16Permissions() {
        ActivityCompat.requestPermissions((Activity) mContext,
                new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, 2609);
    }

    /**
     * 使用 MediaStore 创建文件
     */
    private File createFileUsingMediaStore(String fileName) throws IOException {
        // Inserts a Documents/LocationInfo/ entry of type text/csv on the primary external volume,
        // writes the CSV through the returned stream, which try-with-resources closes, then maps
        // the URI back to a File with uriToFile, which may give null.
        ContentResolver resolver = mContext.getContentResolver();

        // 创建 ContentValues
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");

        // 指定目录路径
        String folderName = Environment.DIRECTORY_DOCUMENTS + "/LocationInfo/";
        // RELATIVE_PATH puts the entry in a "LocationInfo" folder under Documents.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);

        // 获取 URI
        Uri uri = resolver.insert(MediaStore.Files.getContentUri("external_primary"), values);
        // A null insert result throws IOException, which writeCsv treats as "cannot create".
        if (uri == null) {
            throw new IOException("Failed to create file via MediaStore");
        }

        // 写入内容
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("Failed to open output stream");
            }
            // The stream is written completely before this method returns.
            writeCsvToStream(out, locations);
        }

        // 转换为 File 对象
        return uriToFile(uri);
    }

    /**
     * 写入 CSV 内容到指定的输出流
     */
    private void writeCsvToStream(OutputStream outputStream, List<LocationHistoryBean> locations) throws IOException {
        // An empty list throws IllegalArgumentException before the try block, so it is not wrapped
        // as IOException. writeCsv avoids this by returning early on an empty list.
        if (locations.isEmpty()) {
            throw new IllegalArgumentException("Empty locations list");
        }

        BufferedWriter writer = null;
        CSVPrinter csvPrinter = null;

        try {
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            // A UTF-8 byte order mark comes first in the output.
            writer.write('\ufeff');

            // QuoteMode.ALL wraps every field in quotes and the backslash is the escape character,
            // which the printer itself puts before each quote inside a field.
            CSVFormat csvFormat = CSVFormat.DEFAULT
                    .withHeader("Timestamp", "Latitude", "Longitude", "Speed(mph)", "Address")
                    .withQuoteMode(QuoteMode.ALL)
                    .withEscape('\\')
                    .withRecordSeparator("\r\n");

            csvPrinter = new CSVPrinter(writer, csvFormat);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            for (LocationHistoryBean location : locations) {
                String timestamp = formatTimestamp(location.getTimestamp(), sdf);
                double latitude = parseCoordinate(location.getLat()+"");
                double longitude = parseCoordinate(location.getLng()+"");
                // Keeps decimals: "100" gives 62.1371 mph, unlike the truncated value in
                // writeCsvData.
                double speed = convertSpeedToMph(location.getSpeed());
                String address = sanitizeAddress(location.getAddress());

                // Column order here is timestamp, latitude, longitude, speed, address.
                csvPrinter.printRecord(timestamp, latitude, longitude, speed, address);
            }

            csvPrinter.flush();
        }catch (Exception e){
            // Any failure while writing is rethrown as IOException with the cause attached.
            throw new IOException("Failed to write CSV data", e);

        }
        finally {
            closeQuietly(csvPrinter);
            closeQuietly(writer);
        }
    }
    /**
     * Empty timestamps become "N/A". Conversion errors keep the raw timestamp.
     */
    private String formatTimestamp(String timestamp, SimpleDateFormat sdf) {
        if (TextUtils.isEmpty(timestamp)) return "N/A";
        try {
            return TimeUtil.UTCChangeToLocal(timestamp,sdf.toPattern());
        } catch (Exception e) {
            return timestamp;
        }
    }

    /**
     * Empty or unparsable text gives 0.
     */
    private double parseCoordinate(String coordinate) {
        if (TextUtils.isEmpty(coordinate)) return 0;
        try {
            return Double.parseDouble(coordinate);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Multiplies the parsed value by 0.621371. Empty or unparsable input gives 0.
     */
    private double convertSpeedToMph(String speed) {
        if (TextUtils.isEmpty(speed)) return 0;
        try {
            double speedMetersPerSecond = Double.parseDouble(speed);
            // 1 km/h = 0.621371 mph
            return speedMetersPerSecond * 0.621371;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String sanitizeAddress(String address) {
        // Replaces CR and LF with spaces and trims the ends. Null or empty gives "".
        if (TextUtils.isEmpty(address)) return "";
        // 替换特殊字符并去除首尾空格
        return address.replace("\r", " ")
                .replace("\n", " ")
                .trim();
    }

    /**
     * 通用错误处理
     */
    private void handleWriteError(IOException e, File file) {
        // 删除不完整的文件
        if (file != null && file.exists()) {
            // Deletes the partly written file. The result of delete is not checked.
            file.delete();
        }

        // The runnable is empty, so no message appears.
        runOnUiThread(() -> {

                });
    }


    /**
     * 将 Uri 转换为 File（支持文件、内容和 MediaStore URI）
     *
     * @param uri 需要转换的 Uri
     * @return 对应的 File 对象，若无法转换返回 null
     */
    private File uriToFile(Uri uri) {
        // A file URI maps straight to its path, a content URI goes to handleContentUri, and any
        // other scheme gives null.
        if (uri == null) return null;

        // 处理标准文件 URI
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }

        // 处理内容 URI
        else if ("content".equals(uri.getScheme())) {
            return handleContentUri(uri);
        }

        // 无法处理的其他类型 URI
        return null;
    }

    /**
     * 处理 content:// 类型的 URI
     */
    private File handleContentUri(Uri uri) {
        // 处理 MediaStore URI
        if (isMediaStoreUri(uri)) {
            // Tried in order: MediaStore authorities, then this app's own provider, then a copy
            // into a temporary file.
            return handleMediaStoreUri(uri);
        }

        // 处理 FileProvider URI
        else if (isFileProviderUri(uri)) {
            return handleFileProviderUri(uri);
        }

        // 其他 URI 复制到临时文件
        return copyContentUriToTempFile(uri);
    }

    /**
     * 检查是否为 MediaStore URI
     */
    private boolean isMediaStoreUri(Uri uri) {
        // True for authorities starting with "media", such as the MediaStore authority "media".
        return uri.getAuthority() != null && uri.getAuthority().startsWith("media");
    }

    /**
     * 处理 MediaStore URI
     */
    private File handleMediaStoreUri(Uri uri) {
        // Reads the DATA column of the first row. Any failure, no row or an empty path gives null.
        // The cursor is closed by try-with-resources.
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        try (Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                String filePath = cursor.getString(columnIndex);
                if (!TextUtils.isEmpty(filePath)) {
                    return new File(filePath);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 检查是否为 FileProvider URI
     */
    private boolean isFileProviderUri(Uri uri) {
        // True for authorities that start with this app's package name.
        return uri.getAuthority() != null && uri.getAuthority().startsWith(mContext.getPackageName());
    }

    /**
     * 处理 FileProvider URI
     */
    private File handleFileProviderUri(Uri uri) {
        // 尝试从路径段解析文件
        try {
            // Tries each path segment alone as a file name in the files, external files and cache
            // folders, and returns the first that exists. Nested paths are not rebuilt.
            List<String> pathSegments = uri.getPathSegments();
            for (String segment : pathSegments) {
                // 尝试在应用文件目录中查找
                File file = new File(mContext.getFilesDir(), segment);
                if (file.exists()) return file;

                // 尝试在外部存储目录中查找
                file = new File(mContext.getExternalFilesDir(null), segment);
                if (file.exists()) return file;

                // 尝试在缓存目录中查找
                file = new File(mContext.getCacheDir(), segment);
                if (file.exists()) return file;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 从 ContentResolver 复制到临时文件
     */
    private File copyContentUriToTempFile(Uri uri) {
        // Copies the content into a new "temp_*.tmp" file in the cache folder. On any failure the
        // partial file is deleted and null returned. A null input stream ends in the catch through
        // NullPointerException.
        File tempFile = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // 创建临时文件
            tempFile = File.createTempFile("temp_", ".tmp", mContext.getCacheDir());

            // 打开输入流
            inputStream = mContext.getContentResolver().openInputStream(uri);

            // 创建输出流
            outputStream = new FileOutputStream(tempFile);

            // 复制数据
            byte[] buffer = new byte[4096];
            int length;
            // Copies in 4 KB chunks until read returns -1.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            // Both streams are closed in finally after this return value is computed.
            return tempFile;
        } catch (Exception e) {
            // 删除部分创建的文件
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        } finally {
            // 关闭流
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return null;
    }

    /**
     * 静默关闭流
     */
    private void closeQuietly(Closeable closeable) {
        // Close errors are ignored and a null argument is skipped.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // 忽略关闭异常
            }
        }
    }

    /**
     * Confirmation before the CSV export, replacing any earlier dialog.
     */
    private void showDownlodLoction() {

        // A previous dialog is dismissed and dropped so only one exists.
        if (downloadlocationDialog != null) {
            downloadlocationDialog.dismiss();
            downloadlocationDialog = null;
        }
        downloadlocationDialog = new SelfDoubleButtonDialog(mContext);
        downloadlocationDialog.setTitle(R.string.download_loaction_data_title);
        downloadlocationDialog.setMessage(R.string.download_loaction_data_conten);
        downloadlocationDialog.setYesOnclickListener(R.string.ok, new SelfDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // The export runs before the dialog is dismissed.
                writeCsv();
                downloadlocationDialog.dismiss();

            }

        });
        downloadlocationDialog.setNoOnclickListener(R.string.cancel, new SelfDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                downloadlocationDialog.dismiss();

            }
        });
        downloadlocationDialog.show();
    }

    /**
     * Single-button notice shown when the device has no stored location. A showing notice is
     * replaced.
     */
    private void showwingLocation() {
        if (selfNoLocationDialog != null && selfNoLocationDialog.isShowing()) {
            selfNoLocationDialog.dismiss();
            selfNoLocationDialog = null;
        }
        selfNoLocationDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoLocationDialog.setMessage(R.string.showing_phones_location);
        selfNoLocationDialog.setYesOnclickListener(new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoLocationDialog.dismiss();
            }
        });
        selfNoLocationDialog.show();
    }

    /**
     * Sets the locate icon for the current mode. Every mode resets hadCamerLevel, so the next
     * overlay redraw may move the camera again.
     */
    private void setLocationPersonImg() {
        switch (locationPerson) {
            case 0:
                map_nb_locate_2.setImageResource(R.drawable.subtract_selector);
                isFist = true;
                locatioindex=0;
                hadCamerLevel=false;
                break;
            case 1:
                map_nb_locate_2.setImageResource(R.drawable.locate_selector);
                isFist = false;
                locatioindex=1;
                hadCamerLevel=false;
                break;
            case 2:

                map_nb_locate_2.setImageResource(R.drawable.location_person_selector);
                isFist = true;
                locatioindex=2;
                hadCamerLevel=false;

                break;

        }
    }


    private void setUpMapIfNeeded() {

    }



    /**
     * Connection failures of the location client are ignored, and no updates are requested.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    /**
     * Returning false lets the map run its default behaviour, moving the camera to the phone.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }
    /**
     * When a flagged scroll settles, scrolls row mIndex to the top by that child's offset. Only
     * rows currently attached can be adjusted, and mLinearLayoutManager must be set.
     */
    class RecyclerViewListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LogUtils.i("NewNBTrackerMapActivity","newState"+newState);
            // move is cleared first, so the adjustment runs once per flagged scroll.
            if(move&&newState== RecyclerView.SCROLL_STATE_IDLE){
                move=false;
                // n is mIndex relative to the first visible row, the index of its child view among
                // those attached.
                int n=mIndex- mLinearLayoutManager.findFirstVisibleItemPosition();
                if (0 <= n && n < recyclerView.getChildCount()) {
                    int top = recyclerView.getChildAt(n).getTop();
                    recyclerView.smoothScrollBy(0, top);
                }
            }
        }
    }
}
