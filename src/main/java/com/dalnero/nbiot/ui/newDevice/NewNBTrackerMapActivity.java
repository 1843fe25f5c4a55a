package com.dalnero.nbiot.ui.newDevice;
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
import com.dalnero.nbiot.utils.GeocoderHelper;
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

public class NewNBTrackerMapActivity extends BaseFragmentActivity implements
        LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener {

    private final static String TAG = "NewNBTrackerMapActivity";

    /**
     * Fixed timestamp string in ISO-8601 UTC format.
     */
    private final static String lastUpdateTime = "2021-02-21T23:00:21.000Z";

    private DeviceModel mainDevice;

    private DeviceModelDao deviceModelDao;

    private ImageView locationPersonImg_1, locationPersonImg_2, nb_sharing_data, map_nb_locate_2, nb_map_route_2;

    private RippleBackground mTrackLoadingRipple, mTrackStopRipple, mTrackEnteringRipple;

    private GifImageView gifImageView;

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

    private GoogleMap googleMap;

    private MapView mMapView;

    private GeocoderHelper geocoderHelper;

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

    private GoogleApiClient mLocationClient;

    /**
     * Preferred location update interval, 60 s.
     */
    protected static final int LOCAL_DELAY = 60000;

    private Location currentLocation;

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
     * Static reference to the activity, readable from other classes.
     */
    public static NewNBTrackerMapActivity _instance;

    // 上层界面传所有设备信息
    private String mac;
    private String imei;

    LinearLayoutManager mLinearLayoutManager;

    LinearLayoutManager mManager;

    /**
     * Upper bound in milliseconds for batching location updates; see REQUEST.
     */
    protected static final int WAIT_LOCAL_DELAY = 5000;

    private LinearLayout bottomLayout;

    /**
     * Fastest accepted location update interval, 10 s.
     */
    protected static final int FAST_LOCAL_DELAY = 1000 * 10;

    private Marker deviceMarker;

    private Marker mCurrentMarKer;

    private String loadDate;

    private String lastLocationUpdateTime;

    private int loadindex = 0;

    private boolean oldNetConnected = false;

    private boolean oldConnected = false;

    private int oldCharging = 0;

    private int charging = 0;

    private String oldBattery = "";

    private List<DeviceModel.SafePlaceBean> oldList;

    private MyItem mSOSMyItem;

    private String oldMarkState;

    private boolean isExpanded = false;

    private boolean isFist = false;

    private boolean hadCamerLevel = false;

    private boolean hadTraceLevel = false;

    private Marker V2lastLocationMark;

    private Marker lastLocationMark = null;

    private Marker historyMark = null;

    private Marker safePlaceMark = null;

    private Marker alertMark = null;

    private MyHandler mHandler;

    private DeviceModel.LocationBean traceLocationOld, traceLocationNew;

    String addess;

    private boolean isNoUpdataSeekBar = false;

    /**
     * Message 2 first tries to update the device working mode and refreshes the stripe device
     * model only when that update reports false.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    if (!updateDeviceWorkingMode()) {
                        refreshStripeDeviceModel();
                    }
                    break;

            }
        }
    };

    private ArrayList<LocationHistoryBean> locations = new ArrayList<>();

    private boolean isFirstMoveCamera = true;

    private int historyPosition = 0;

    private DeviceModel.LocationBean oldLastLocation;

    private boolean isRotateRunning = false;

    // 当前直播模式按钮
    private boolean isLivingState = false;

    // 直播结束状态的按钮
    private boolean isLivedState = false;

    // 是否在跟踪模式下
    private boolean isInTraceMode = false;

    private NBDeviceBean.TRACEICON traceIconBack = NBDeviceBean.TRACEICON.ICON_NULL;

    private NBDeviceBean.TRACEICON traceicon = NBDeviceBean.TRACEICON.ICON_NULL;

    private int locationPerson = -1;

    private String traceModeUpdateTime;

    private LocationHistoryBean currentHistoryBean;

    private Animation mAnimation;

    private AlphaAnimation alphaAnimation;

    private RotateAnimation rotateAnimation;

    private int locatioindex = 0;

    private TimePickerView pvCustomTime;

    /**
     * Location requests ask for an update every 60 s (LOCAL_DELAY), accept one as often as every
     * 10 s (FAST_LOCAL_DELAY) if another client triggers it, and let the system batch delivery by
     * up to 5 s (WAIT_LOCAL_DELAY), trading precision for battery via balanced power accuracy.
     */
    private final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(LOCAL_DELAY)
            .setFastestInterval(FAST_LOCAL_DELAY)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxWaitTime(WAIT_LOCAL_DELAY);

    /**
     * Handles three local broadcasts registered in makeIntentFilter. The rating broadcast returns
     * early because it carries no device mac. The other two are filtered to this screen's device
     * by mac and ignored while the service is unbound.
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
            // mac comes from the launching intent; if that extra was absent, mac is null and this
            // comparison throws.
            if (mac.equals(macAddress) && null != mService) {
                showFindButtonView(mService.getNBFindLogoState(mac));
                showConnectState();
                if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE"
                        .equals(action)) {
                    LogUtils.i("NBConnstate", mService.getConnectState(mac) + "");
                    // Connect state 2 is treated as connected: the find button is forced to state
                    // 2 and an alarm command is sent to the device.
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
     * Binding to BleProfileService drives most of the screen; connection state, find-button state
     * and periodic device list updates all require mService, so they are started here rather than
     * in onCreate.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mService = ((BleProfileService.LocalBinder) service).getService();
            mService.setCurrActivity(true);

            // The device row is re-read from the database on each bind so that any location stored
            // since onCreate is seen; if none exists yet the no-location UI is shown.
            mainDevice = deviceModelDao.queryByImei(imei);
            if (mainDevice.lastLocation == null) {
                showwingLocation();
            }

            // Posts a device-list request on the EventBus keyed by both mac and imei; the
            // subscriber handling it lives elsewhere.
            NetMessageEvent event = new NetMessageEvent();
            event.setRequest("requst get imei device list");
            event.setMacAddress(mac);
            event.setImei(imei);
            EventBus.getDefault().post(event);

            showConnectState();

            showFindButtonView(mService.getNBFindLogoState(mac));

            showImageBackground();

            // The broadcast receiver is registered only once the service is bound, because
            // onReceive dereferences mService and compares against mac; broadcasts before this
            // point are not received.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(
                    mCommonBroadcastReceiver, makeIntentFilter());

            mService.startTimedUpdatesDevicesList();

            // Requests fresh device status immediately instead of waiting for the first timed
            // update.
            mService.getNBDeviceStatusCommand(mac);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService.setCurrActivity(false);
            mService.stopTimedUpdatesDevicesList();
            mService = null;
        }
    };

    /**
     * Any camera move, including one started by the app itself, sets hadCamerLevel, so later code
     * can tell the camera has already been positioned.
     */
    GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int i) {
            hadCamerLevel = true;
            LogUtils.i(TAG, "OnCameraMoveStartedListener");
        }
    };


    /**
     * Deprecated camera-change callback that sets the same flag as cameraMoveStartedListener.
     */
    GoogleMap.OnCameraChangeListener cameraChangeListener =
            new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {
                    hadCamerLevel = true;
                    LogUtils.i(TAG, "OnCameraChangeListener");
                }
            };

    boolean move = false;

    private int mIndex = 0;

    double speed = 0.0;

    /**
     * Actions must match the strings tested in mCommonBroadcastReceiver; an action missing here is
     * never delivered to it.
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
     * The screen needs the "imei" and "mac" intent extras. The device row must already exist for
     * the imei, because mainDevice is dereferenced without a null check.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(com.dalnero.cube.R.layout.google_nbmap_new);
        setActionBarColor(com.dalnero.cube.R.color.toolbar_background_color);

        applyInsets(findViewById(com.dalnero.cube.R.id.map_main_top_rl));

        final Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        mac = intent.getStringExtra("mac");

        deviceModelDao = new DeviceModelDao(this);
        mainDevice = deviceModelDao.queryByImei(imei);

        // The GPS request result is only logged; nothing on screen depends on it.
        Api.getGps(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Log.i(TAG, "httpresponse=" + response.body());
            }
        });

        // Every branch below sets loadDate to today's date from getTime, so the history initially
        // loads the current day whatever lastLocation holds; lastLocationUpdateTime is kept only
        // when a last location exists.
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

        // Order matters: views must exist before the map is set up, and initData may touch both.
        initView();
        initMap(savedInstanceState);
        initData();
        // mHandler is created after initData, so messages sent through it during initialisation
        // would hit a null handler.
        mHandler = new MyHandler();
        LogUtils.i(TAG, "superMenu onCreate");
        showRippleMargin();
    }

    //更改背景图
    void showImageBackground() {
        // Called from the service connection callback, so the view update is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleConnectedRecordDBManager.getInstance().openDatabase();
                String imagePath = SharedPreferencesHelper.getInstance().getString(mac + "ImagePath");
                int defaultResId;
                // The four GPS Pro hardware strings share the icon_gps_pro default; all other
                // hardware falls back to device_gps.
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

}
