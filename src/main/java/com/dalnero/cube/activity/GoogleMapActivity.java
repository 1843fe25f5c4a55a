/*
 * Shows one Bluetooth device, passed in as the devAddress extra, on a map screen with its
 * connection state, signal strength, last known address and a find button. onResume binds
 * BleProfileService and starts location updates. When the binding lands, onServiceConnected
 * resolves the device index, fills the views and registers the local broadcast receiver. That
 * receiver's connection, RSSI and find-button actions refresh the same views through
 * showConnectState, showFindButtonView and onRSSIValueReceived. EventBus messages and fused
 * location fixes feed the lost-address text and the device marker, which need mService and, for
 * the map, the mMap set by onMapReady. onPause saves the zoom level and unbinds, so each resume
 * binds again.
 */
package com.dalnero.cube.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.dalnero.cube.Camera.CameraActivity;
import com.dalnero.cube.R;
import com.dalnero.cube.adapter.MapPopupAdapter;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.database.LostRecordDBManager;
import com.dalnero.cube.database.LostRecordData;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.LightTextView;
import com.dalnero.cube.ui.SelfGooglePlayDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.cube.utility.PermissionsManager;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.cube.utility.SystemUtils;
import com.dalnero.cube.utility.bean.DeviceInfoBean;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.ui.device.NBCameraPermissionActivity;
import com.dalnero.nbiot.utils.BDToGPS;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as its own fused-location listener, map-ready callback, API client callback and my-location
 * button listener, so fixes, the map instance and client connection events all arrive on this
 * activity and are written into its shared fields such as currentLocation and mMap.
 */
public class GoogleMapActivity extends BaseFragmentActivity implements LocationListener,
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener{

    private static int[] rssiLevelImage = {R.drawable.page00, R.drawable.page01, R.drawable.page02,
            R.drawable.page03, R.drawable.page04, R.drawable.page05, R.drawable.page06};
    /**
     * The device shown on this screen. It starts as the devAddress parcelable from the launching
     * intent and is replaced by the service's record on binding, on matching broadcasts, on the
     * settings tap and on a matching fcm event; onCreate and initView dereference it at once, so
     * the extra must be present.
     */
    private BleConnStateData deviceAddr;
    private Context mContext;
    /**
     * Runs the delayed steps of the rating and help dialogs; it is created in onCreate on the main
     * thread, so handleMessage runs there as well.
     */
    private MyHandler mHandler;
    // sub title
    private TextView mCubeTextView;// device name
    private static final String TAG = "GoogleMapActivity";
    private GoogleMap mMap;
    /**
     * Bound service instance; null before onServiceConnected, after onServiceDisconnected and
     * after each cancelService, which runs inside setupService at the start of each onResume and
     * again in onPause.
     */
    private BleProfileService mService;
    /**
     * Result of bindService, so unbindService is only called for a binding that was made, and at
     * most once per binding because cancelService clears it afterwards.
     */
    private boolean mBound;
    private ProgressBar mRssiView;// rssi level image view
    private TextView mDistanceTextView;// signal
    private LightTextView mAddrTextView;
    private LightTextView mLostRecordView;
    private FrameLayout findLayout;
    private TextView findButton;
    private ImageView ivSignal;
    // signal text
    private TextView signalTxt;
    private LinearLayout controlLayout;
    private ImageView mBackButton;
    private ImageView mSettingsButton;
    private ImageView mCameraButton;
    private Animation mAnimation;
    private ImageView mImageLogo;
    private String mac;


    // -- Bluetooth hardware devices information
    private int deviceIndex;
    // -- Bluetooth hardware devices information end
    private DeviceModelDao deviceModelDao;
    private DeviceModel mainDevice;



    /**
     * Message codes for MyHandler: MSG_HELP_DIALOG opens the help dialog, MSG_HELP_EMAIL starts
     * the help email and MSG_GOOGLE_REATE calls openGooglePlay; each is sent with a 500 ms delay
     * from a dialog button.
     */
    private static final int MSG_HELP_DIALOG = 1003;
    private static final int MSG_HELP_EMAIL = 1004;
    private static final int MSG_GOOGLE_REATE = 1005;
    private FrameLayout map_locate;// 本地定位
    private TextView markTxtButton;// 标记已丢失
    private TextView notiButton;// 通知我
    /**
     * Locate button image; setLocationPersonImg swaps its drawable to match the mode in
     * locationPerson after each tap.
     */
    private ImageView locationPersonImg;
    private final static int SETTINGS_CHANGE_IMG = 101;
    /**
     * Lost record for this device's MAC, read once in onCreate. Locate modes 1 and 2 use its
     * coordinates and treat a latitude or longitude of exactly 0 as no stored position.
     */
    private LostRecordData lostRecordData;

    /**
     * Latest fused location fix, null until the first onLocationChanged. It is the origin for
     * navigation, the centre for locate mode 0, and the marker position while the device is in
     * connect state 4.
     */
    private Location currentLocation;
    private Marker mCurrentMarKer;

    private SelfGooglePlayDialog googlePlayDialog;

    /**
     * Connect state the device marker was last drawn for, shared by onLocationChanged and
     * overlayAddItem; it starts at 0 and is only updated when the service returned marker options.
     */
    private int oldMarkState;
    private Marker deviceMarker;
    private View mapFragment;
    /**
     * Locate mode cycled by the locate button: 0 centres on the phone, 1 on the lost record, 2
     * fits both in one view. It holds -1 only until onCreate sets it to 0.
     */
    private int locationPerson = -1;
    /**
     * Becomes true at the first camera movement of any kind; until then marker redraws use the
     * zoom saved by onPause (default 16) instead of the camera's current zoom.
     */
    private boolean hadCamerLevel = false;

    private ImageButton mapButton_1;
    private ImageButton mapButton_2;
    private RadioRealButtonGroup rbgMap;
    private RadioRealButton rbgMapNormal;
    private RadioRealButton rbgMapMix;
    /**
     * Armed by the EVENTBS_REQUEST_SET_LOCITON event; the next non-null fix while the service is
     * bound is handed to setDeviceLocation, after which the flag is cleared and the lost text
     * refreshed.
     */
    private boolean dissConn = false;
    private CircleImageView circleImageView;
    private GifImageView gifImageView;
    /**
     * Taken from gifImageView in initView, so the layout must give that view a GIF drawable; it
     * runs while the device is in the finding state and is stopped whenever the find animation is
     * cleared.
     */
    private GifDrawable gifDrawable;

    /**
     * Filter for the four local broadcast actions that mCommonBroadcastReceiver handles; it is
     * registered with LocalBroadcastManager, so only broadcasts sent through that manager inside
     * this app arrive.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_RSSI_VALUE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_FINBUTTON_STATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE");
        return intentFilter;
    }
    /**
     * Interval and fastest interval for the location request, in milliseconds, so fixes come
     * roughly every 10 s.
     */
    protected static final int LOCAL_DELAY = 10 * 1000; // 10s
    /**
     * Maximum wait time in milliseconds for delivering batched fixes.
     */
    protected static final int WAIT_LOCAL_DELAY = 5 * 1000; // 5s
    protected static final int FAST_LOCAL_DELAY = 10 * 1000; // 10s
    // -- Bluetooth Service Class
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {

        // The rating action is handled first because it carries no device. Any other action is
        // dropped unless its device index extra (default -1) matches deviceIndex and the service
        // is bound; a match reloads deviceAddr from the service and redraws the find button, then
        // the connection or RSSI action refreshes state and signal.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int index = intent.getIntExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", -1);
            if ("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE".equals(action)) {
                googlePlayRateDialog();
                return;
            }
            // deviceIndex is -1 until binding resolves it, so no device broadcast matches before
            // onServiceConnected, and broadcasts for other indices fall through to the return.
            if (index != -1 && index == deviceIndex && mService != null) {
                deviceAddr = mService.getDeviceManager(index);
                showFindButtonView(deviceAddr.getConnState(), mService.getFindLogoState(index));
            } else {

                return;
            }
            // getDeviceManager may give back no record for the index, in which case the state and
            // RSSI updates below are skipped.
            if (deviceAddr == null){
                return;
            }

            if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE".equals(action)) {
                LogUtils.i(TAG, "BROADCAST_CONNECTION_STATE");
                showConnectState(deviceAddr);
                // A connection change carries no RSSI extra, so the last value held by the service
                // is shown; onRSSIValueReceived ignores it unless the connect state is 4.
                onRSSIValueReceived(mService.getRSSIValue(index));
            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_RSSI_VALUE".equals(action)) {
                // A missing extra gives -1, which onRSSIValueReceived shows, while connected, as
                // the far text with the unlink icon of level 0.
                int rssi = intent.getIntExtra("com.shenzhen.android.cube.proximity.EXTRA_RSSI_VALUE", -1);
                showConnectState(deviceAddr);
                onRSSIValueReceived(rssi);
            }
        }
    };
    /**
     * Counts calls to onLocationChanged and to overlayAddItem past its guard, together; only the
     * call that brings it to 1 moves the camera to zoom 16. If the first fix comes before any
     * overlayAddItem gets past its guard, that fix makes it 1 and centres on the phone; if a
     * lost-address refresh reaches overlayAddItem first, that call takes the zoom-16 move instead.
     */
    int loadindex = 0;
    /**
     * Binding callbacks. On connection the device index is resolved from the intent's address,
     * deviceAddr is swapped for the service's record, this device is marked selected and this
     * screen as current, then the views are filled.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((BleProfileService.LocalBinder) service).getService();
            deviceIndex = mService.getBleDeviceIndex(deviceAddr.getAddress());
            deviceAddr = mService.getDeviceManager(deviceIndex);
            mService.setSelectIndex(deviceIndex);
            mService.setCurrActivity(true);
            showConnectState(deviceAddr);
            // Logo by hardware name: the seven cube names get the cube image, the two shadow names
            // the shadow image, any other name the pro image; with no hardware string the layout's
            // image stays.
            if (deviceAddr != null && deviceAddr.getHardware() != null) {
                if ("Dia_001".equals(deviceAddr.getHardware())
                        || "Nor_001".equals(deviceAddr.getHardware())
                        || "CUBE".equals(deviceAddr.getHardware())
                        || "585 cube".equals(deviceAddr.getHardware())
                        || "Da580 bga".equals(deviceAddr.getHardware())
                        || "cube pro-531".equals(deviceAddr.getHardware()) || "cube-531".equals(deviceAddr.getHardware())) {
                    mImageLogo.setImageResource(R.drawable.device_cube);
                } else if ("Dia_003".equals(deviceAddr.getHardware()) || "shadow-531".equals(deviceAddr.getHardware())) {
                    mImageLogo.setImageResource(R.drawable.device_shadow);
                } else {
                    mImageLogo.setImageResource(R.drawable.device_pro);
                }
            }
            // Draws the find button and signal from the state the service already holds, so the
            // screen is filled before the next broadcast arrives.
            if (deviceAddr != null && mService != null) {
                showFindButtonView(deviceAddr.getConnState(), mService.getFindLogoState(deviceIndex));
                onRSSIValueReceived(mService.getRSSIValue(deviceIndex));
            }
            // Run again now that deviceAddr is the service's record, whose hardware name picks the
            // default image.
            showImageBackground();
            // Registered only after mService is set, because onReceive reads it; unregistered in
            // onPause and onDestroy.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mCommonBroadcastReceiver,
                    makeIntentFilter());
            // Paired with stopTimedUpdatesDevicesList in onServiceDisconnected.
            mService.startTimedUpdatesDevicesList();


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Resetting the index makes later broadcasts fail the index match in onReceive.
            deviceIndex = -1;
            mService.setCurrActivity(false);
            mService.stopTimedUpdatesDevicesList();
            mService = null;
        }
    };


    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        public void onPermissionGranted(int requestCode) {
        }
    };
    /**
     * Registered in onMapReady. The reason argument is ignored, so camera moves made by
     * animateCamera and moveCamera in this class set hadCamerLevel as well as gestures do.
     */
    GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {

        @Override
        public void onCameraMoveStarted(int reason) {
            hadCamerLevel = true;
        }
    };

    GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition position) {
            hadCamerLevel = true;
        }
    };


    /**
     * The layout must be set before initView looks up views, and deviceAddr must be read from the
     * intent before initView sets the title from it. deviceIndex stays -1 until the binding
     * resolves it, and the lost record is read once by MAC after opening its database.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mHandler = new MyHandler();
        // Starting at 0 makes the first locate tap move to mode 1.
        locationPerson = 0;

        setContentView(R.layout.google_maplist);
        int actionBarColor = R.color.toolbar_background_color;
        setActionBarColor(actionBarColor);

        View decorView = findViewById(R.id.root);
        applyInsets(decorView);

        this.deviceAddr = getIntent().getParcelableExtra("devAddress");
        this.deviceIndex = -1;
        initView();

        //初始化
        LostRecordDBManager.getInstance().openDatabase();
        //查询数据
        lostRecordData = LostRecordDBManager.getInstance().queryByMac(deviceAddr.getAddress());
    }



    /**
     * Runs its body through runOnUiThread, which executes at once when already on the UI thread.
     * It looks up the stored image path for the MAC, closes the database, then loads the image
     * with a default chosen by hardware: Dia_002 or cube pro-531 give the pro image, Dia_003 or
     * shadow-531 the shadow image, anything else the cube image.
     */
    void showImageBackground() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleConnectedRecordDBManager.getInstance().openDatabase();
                // 根据MAC地址查询图片路径
                if(deviceAddr != null){
                    String path =  BleConnectedRecordDBManager.getInstance().queryImagePath(deviceAddr.getAddress());
                    BleConnectedRecordDBManager.getInstance().closeDatabase();
                    int defaultDrawable = R.drawable.device_cube;
                    if ("Dia_002".equals(deviceAddr.getHardware()) || "cube pro-531".equals(deviceAddr.getHardware())) {
                        defaultDrawable = R.drawable.device_pro;
                    } else if ("Dia_003".equals(deviceAddr.getHardware()) || "shadow-531".equals(deviceAddr.getHardware())) {
                        defaultDrawable = R.drawable.device_shadow;
                    }
                    updateImage(path,defaultDrawable,circleImageView);
                }

            }
        });
    }


    /**
     * Wires views and listeners. The map is only requested when Play services are available;
     * otherwise onMapReady never runs, mMap stays null and the map steps that check it return
     * early.
     */
    void  initView(){
        controlLayout = findViewById(R.id.map_controllayout);
        mapFragment = findViewById(R.id.map);
        if (SystemUtils.isGooglePlayServiceAvailable(mContext)) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
        }
        mCubeTextView = findViewById(R.id.map_cubetext);
        mCubeTextView.setText(deviceAddr.getName());
        mDistanceTextView = findViewById(R.id.map_distancetext);
        mRssiView = findViewById(R.id.map_listproductprocess);
        mAddrTextView = findViewById(R.id.map_addrss);
        mLostRecordView = findViewById(R.id.map_lostrecord);
        findLayout = findViewById(R.id.map_find_layout);
        findButton = findViewById(R.id.map_findbutton);
        markTxtButton = findViewById(R.id.map_marktxt);
        notiButton = findViewById(R.id.map_notibutton);
        ivSignal = findViewById(R.id.iv_signal);
        circleImageView=findViewById(R.id.iv_dev_image);
        signalTxt = findViewById(R.id.txt_signal);

        locationPersonImg = findViewById(R.id.map_locate);//定位
        gifImageView = findViewById(R.id.gif_iamge_view);
        gifDrawable = (GifDrawable) gifImageView.getDrawable();
        gifImageView.setVisibility(View.INVISIBLE);

        // getLanguageEnv returns 2, so the first check is skipped and the second sets 14 sp; the
        // 16 and 20 sp sizes apply only to other return values.
        if (getLanguageEnv() == 1) {
            notiButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }

        if (getLanguageEnv() == 2) {
            notiButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {

            notiButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        mapButton_1 = findViewById(R.id.map_button_1);
        mapButton_2 = findViewById(R.id.map_button_2);

        mBackButton = findViewById(R.id.map_backbutton);
        mSettingsButton = findViewById(R.id.map_settingsbutton);
        mCameraButton = findViewById(R.id.map_camerabutton);

        mImageLogo = findViewById(R.id.map_cubeimageview);

        // init ListView item information
        mAddrTextView.setText("");
        mLostRecordView.setText("");

        // Alpha 1 to 0 over 500 ms, reversed and repeated without end, so the find button blinks
        // on a one-second cycle while a search runs outside connect state 4.
        mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setDuration(500);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);

        // 初步提示标签显示位置
        LinearLayout item_new_layout =findViewById(R.id.item_new_layout);
        // Padding of 8 dp top and 16 dp bottom, converted by dp2px; at a density of 2.0 that is 16
        // and 32 px.
        item_new_layout.setPadding(0,dp2px(mContext,8),0,dp2px(mContext,16));

        // Called before binding, so the default image comes from the intent's hardware name;
        // onServiceConnected calls it again with the service's record.
        showImageBackground();
        rbgMap = findViewById(R.id.map_selected);//标准和卫星隐藏切换布局
        rbgMapNormal = findViewById(R.id.map_normal);//标准
        rbgMapMix = findViewById(R.id.map_mix);//卫星
        // The segmented control starts hidden. Its listener saves the choice under the map
        // fragment select key and switches the map, position 0 to normal and 1 to satellite, with
        // the chosen label black and the other blue; onMapReady sets its position after mMap is
        // assigned.
        rbgMap.setVisibility(View.INVISIBLE);
        rbgMap.setOnPositionChangedListener(new RadioRealButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(RadioRealButton button, int currentPosition, int lastPosition) {
                switch (currentPosition) {
                    case 0:
                        rbgMapNormal.setTextColor(getResources().getColor(R.color.black));
                        rbgMapMix.setTextColor(getResources().getColor(R.color.color_main_blue));
                        SharedPreferencesHelper.getInstance().put("map fragment select", "normal");
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case 1:
                        rbgMapNormal.setTextColor(getResources().getColor(R.color.color_main_blue));
                        rbgMapMix.setTextColor(getResources().getColor(R.color.black));
                        SharedPreferencesHelper.getInstance().put("map fragment select", "mix");
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                }
            }
        });
    }

    //代码点击事件
    public void doClick(View view) {

        // Every click, the back buttons included, is ignored until the service is bound and the
        // device has an address.
        if (mService == null || deviceAddr == null || deviceAddr.getAddress() == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.map_findbutton:// 小圆圈查找按钮
                // The find button's action depends on its current label, which showConnectState
                // and showFindButtonView set. With the notify label, an open local alarm gets
                // targetAlarmButton; otherwise, unless the net state is 7, the mark-lost event is
                // posted for this MAC and the phone vibrates once.
                if (findButton.getText().toString().equals(mContext.getString(R.string.notify_me))) {
                    if (mService != null && deviceAddr != null && deviceAddr.getAddress() != null) {
                        if (mService.isLocalAlarmOpen(deviceAddr.getAddress())) {
                            mService.targetAlarmButton(deviceAddr.getAddress());
                        } else {// 如果本地没有提示音
                            if (mService.getNetDeviceState(deviceAddr.getAddress()) != 7) {
                                NetMessageEvent msg = new NetMessageEvent();
                                msg.setRequest("broadcast current mac address mark lost");
                                msg.setMacAddress(deviceAddr.getAddress());
                                EventBus.getDefault().post(msg);
                                openVibrator();
                            }
                        }
                    } else {
                        findButton.clearAnimation();
                        gifImageView.setVisibility(View.INVISIBLE);
                        gifDrawable.stop();
                    }
                } else if (findButton.getText().toString().equals(mContext.getString(R.string.marked_lost))) {
                    if ((mService != null && deviceAddr != null && deviceAddr.getAddress() != null)) {
                        if (mService.isLocalAlarmOpen(deviceAddr.getAddress())) {
                            mService.targetAlarmButton(deviceAddr.getAddress());
                        }
                    } else {
                        findButton.clearAnimation();
                        findButton.setVisibility(View.VISIBLE);
                        gifImageView.setVisibility(View.INVISIBLE);
                        gifDrawable.stop();
                    }
                } else if (findButton.getText().toString().equals(mContext.getString(R.string.find))
                        || findButton.getText().toString().equals(mContext.getString(R.string.finding))) {
                    // 如果远程设备连接
                    if (deviceAddr.getConnState() == 4) {
                        // Find or finding label in state 4: vibrate when the device's remote alarm
                        // is not on yet, and call targetAlarmButton only when the local alarm is
                        // not open.
                        if (mService != null && deviceAddr != null && deviceAddr.getAddress() != null) {
                            // 如果设备上目标alarm没有响起来
                            if (!mService.isRemoteAlarmOpen(deviceAddr.getAddress())) {
                                openVibrator();
                            }
                            if (!mService.isLocalAlarmOpen(deviceAddr.getAddress())) {
                                mService.targetAlarmButton(deviceAddr.getAddress());
                            }
                        } else {
                            findButton.clearAnimation();
                            findButton.setVisibility(View.VISIBLE);
                            gifImageView.setVisibility(View.INVISIBLE);
                            gifDrawable.stop();
                        }
                    } else {
                        // In any other state targetAlarmButton is called without the alarm checks
                        // and the views are redrawn from deviceAddr.
                        mService.targetAlarmButton(deviceAddr.getAddress());
                        showConnectState(this.deviceAddr);
                    }
                }

                break;
            // All three toggle the control panel: hiding it gives the map a layout weight of 28,
            // showing it gives 4, and the two arrow buttons swap to match.
            case R.id.map_button_1:
            case R.id.map_button_2:
            case R.id.map_lostlayout:
                if (controlLayout.getVisibility() != View.GONE) {
                    controlLayout.setVisibility(View.GONE);
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    linearParams.weight = 28;
                    mapFragment.setLayoutParams(linearParams);
                    showDownMapButtonDrawable();
                } else {
                    controlLayout.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    linearParams.weight = 4;
                    mapFragment.setLayoutParams(linearParams);
                    showUpMapButtonDrawable();
                }
                break;
            case R.id.fl_back:
            case R.id.map_backbutton:
                finish();
                break;
            // Re-reads the device record by address so the settings screen gets the service's
            // current data along with its profile name, ringtone and category.
            case R.id.fl_setting:
            case R.id.map_settingsbutton_bg:
                if (mService != null) {
                    mService.setSelectIndex(deviceIndex);
                }
                this.deviceAddr = mService.getDeviceManager(deviceAddr.getAddress());
                Intent actIntent1 = new Intent();
                actIntent1.putExtra("devAddress", deviceAddr);
                actIntent1.putExtra("profilename", mService.getProfileName(deviceAddr.getAddress()));
                actIntent1.putExtra("ringtone", mService.getRingtone(deviceAddr.getAddress()));
                actIntent1.putExtra("category", mService.getCategoryType(deviceAddr.getAddress()));
                actIntent1.setClass(mContext, SettingsActivity.class);
                startActivity(actIntent1);
                break;
            // Marks the device selected, then opens the camera only when media permissions are
            // held; without them the permission screen opens instead.
            case R.id.fl_camera:
            case R.id.map_camerabutton_bg:

                if (mService != null) {
                    mService.setSelectIndex(deviceIndex);
                }
                if (openCameraRequestPermissions()) {
                    Intent intentTag1 = new Intent();
                    intentTag1.putExtra("devAddress", deviceAddr);
                    intentTag1.setClass(mContext, CameraActivity.class);
                    startActivity(intentTag1);
                }
                break;
            case R.id.map_type:
                // A tap before onMapReady has no map to switch.
                if (mMap == null) {
                    break;
                }
                // Toggles against the saved choice: any value other than normal, no saved value
                // included, switches to normal, and normal switches to satellite.
                if (!"normal".equals(SharedPreferencesHelper.getInstance().getString("map fragment select"))) {
                    SharedPreferencesHelper.getInstance().put("map fragment select", "normal");
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } else {
                    SharedPreferencesHelper.getInstance().put("map fragment select", "mix");
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                break;
            // Each tap advances the mode 0, 1, 2 and back to 0; the icon follows even when no
            // camera move happens for lack of a fix or record.
            case R.id.map_locate:
                locationPerson++;
                if (locationPerson >= 3) {
                    locationPerson = 0;
                }
                switch (locationPerson) {
                    case 0:
                        if (currentLocation != null) {
                            LogUtils.i(TAG, "locationPerson===" + locationPerson);
                            displayMapCameraCenter(currentLocation.getLatitude(),
                                    currentLocation.getLongitude(), 16);
                        }
                        break;
                    case 1:
                        if (lostRecordData != null && lostRecordData.getLatitude() != 0 && lostRecordData.getLongitude() != 0) {
                            // The stored coordinates go through wgs2GCJ before display; with no
                            // usable record the camera falls back to the phone at the wider zoom
                            // 14.
                            displayMapCameraCenter(BDToGPS.wgs2GCJ(lostRecordData.getLatitude(), lostRecordData.getLongitude())[0],
                                    BDToGPS.wgs2GCJ(lostRecordData.getLatitude(), lostRecordData.getLongitude())[1], 16);
                        } else if (currentLocation != null) {
                            displayMapCameraCenter(currentLocation.getLatitude(),
                                    currentLocation.getLongitude(), 14);
                        }
                        break;
                    case 2:
                        // Mode 2 fits phone and record in one view. k and l are their latitude and
                        // longitude gaps, and on each axis the box runs from the smaller value
                        // minus the gap to the larger plus the gap, three times the span. Example:
                        // phone (10.0, 20.0) and converted record (10.2, 20.1) give k 0.2 and l
                        // 0.1, so latitude 9.8 to 10.4 and longitude 19.9 to 20.2.
                        if (currentLocation != null && lostRecordData != null) {
                            if (lostRecordData.getLongitude() != 0 && lostRecordData.getLatitude() != 0) {
                                double newLat0 = BDToGPS.wgs2GCJ(lostRecordData.getLatitude(), lostRecordData.getLongitude())[0];
                                double newLng0 = BDToGPS.wgs2GCJ(lostRecordData.getLatitude(), lostRecordData.getLongitude())[1];
                                double k = Math.abs(currentLocation.getLatitude() - newLat0);
                                double l = Math.abs(currentLocation.getLongitude() - newLng0);
                                double newLat1;
                                double newLng1;
                                double newLat2;
                                double newLng2;

                                // The four branches only decide which point is larger on each
                                // axis, so the same padded box results whichever side the record
                                // lies on.
                                if (newLat0 > currentLocation.getLatitude()) {
                                    if (newLng0 > currentLocation.getLongitude()) {
                                        newLat1 = newLat0 + k;
                                        newLng1 = newLng0 + l;
                                        newLng2 = currentLocation.getLongitude() - l;
                                        newLat2 = currentLocation.getLatitude() - k;
                                    } else {
                                        newLat1 = newLat0 + k;
                                        newLng1 = currentLocation.getLongitude() + l;
                                        newLat2 = currentLocation.getLatitude() - k;
                                        newLng2 = newLng0 - l;
                                    }
                                } else {
                                    if (newLng0 > currentLocation.getLongitude()) {
                                        newLat1 = currentLocation.getLatitude() + k;
                                        newLng1 = newLng0 + l;
                                        newLat2 = newLat0 - k;
                                        newLng2 = currentLocation.getLongitude() - l;
                                    } else {
                                        newLat1 = currentLocation.getLatitude() + k;
                                        newLng1 = currentLocation.getLongitude() + l;
                                        newLat2 = newLat0 - k;
                                        newLng2 = newLng0 - l;
                                    }
                                }


                                LatLng p1 = new LatLng(newLat1, newLng1);//右上角的坐标
                                LatLng p2 = new LatLng(newLat1, newLng2);//左上角的坐标
                                LatLng p3 = new LatLng(newLat2, newLng1);//右下角的坐标
                                LatLng p4 = new LatLng(newLat2, newLng2);//左下角的坐标


                                // The builder keeps the extreme values of the four corners, which
                                // is the padded box; 50 is passed on as padding in pixels.
                                LatLngBounds latlngBounds = new LatLngBounds.Builder()
                                        .include(p1).include(p2).include(p3)
                                        .include(p4).build();
                                displayMapCameraCenter(latlngBounds, 50);
                                LogUtils.i(TAG, "locationPerson===" + locationPerson);
                            }
                        }
                        break;
                }
                setLocationPersonImg();
                break;
            case R.id.map_notibutton:
                // Same mark-lost event as the notify branch of the find button, without vibration
                // or alarm checks; net state 7 suppresses it.
                if (mService != null && mService.getNetDeviceState(deviceAddr.getAddress()) != 7) {
                    NetMessageEvent msg = new NetMessageEvent();
                    msg.setRequest("broadcast current mac address mark lost");
                    msg.setMacAddress(deviceAddr.getAddress());
                    EventBus.getDefault().post(msg);
                }
                break;
            default:
                break;
        }
    }



    /**
     * The night-mode bit is saved so onMapReady picks the matching style; an undefined mode leaves
     * the saved flag as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();

        /**
         * 检测当前系统是夜间模式还是日间模式
         * UI_MODE_NIGHT_YES = 0x20;
         * UI_MODE_NIGHT_NO = 0x10;
         * UI_MODE_NIGHT_UNDEFINED = 0x00;
         */
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        LogUtils.i("当前模式",nightModeFlags + "");
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(true);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(false);
                break;

        }


        setUpMapIfNeeded();
        setUpLocationClientEnable();

        MyApplication.isBLEEnabled();
        // 绑定服务
        setupService();
        // 更新图片显示
        showImageBackground();
        // setupService has just cleared mService and the binding completes after this method
        // returns, so this call stops at its guard; the marker is drawn later by fixes and
        // lost-address refreshes.
        overlayAddItem();
    }

    /**
     * Saves the current zoom to the preferences that getMapLevel reads, then unbinds and
     * unregisters the receiver; the location client stays connected, so fixes keep arriving until
     * onDestroy.
     */
    @Override
    public void onPause() {
        if (mMap != null) {
            float currentZoom = mMap.getCameraPosition().zoom;
            SharedPreferences preferences = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("szeureka_map level", currentZoom);
            editor.apply();
        }
        super.onPause();

        cancelService();
        // unregister Broadcast
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
    }


    /**
     * Saves the zoom again, unregisters the receiver and disconnects the location client that has
     * stayed connected since onResume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMap != null) {
            float currentZoom = mMap.getCameraPosition().zoom;
            SharedPreferences preferences = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("szeureka_map level", currentZoom);
            editor.apply();
        }
        // unregister broadcast
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCommonBroadcastReceiver);
        setUpLocationClientDisable();
    }

    /**
     * EventBus registration spans onStart to onStop, so onMessageEvent can arrive before the
     * service is bound and has to check mService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    // this method is called by EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent msg) {
        // Requests are told apart by their string, and nothing is done while the service is
        // unbound. The lost and connect events refresh the lost-address text only for this
        // device's MAC.
        String name = msg.getRequest();
        LogUtils.i(TAG, "onMessageEvent==" + name);
        if (name == null || mService == null)
            return;
        if ("broad disconnect device lost address".equals(name)) {
            if (deviceAddr == null || msg.getMacAddress() == null){
                return;
            }
            if (deviceAddr.getAddress().equals(msg.getMacAddress())) {
                showLostAddrInfo();
            }
            Log.i(TAG, "EVENTBUS_BROADCAST_LOST_ADDR");
        } else if ("broad connect device current address".equals(name)) {
            if (deviceAddr == null || msg.getMacAddress() == null){
                return;
            }
            if (deviceAddr.getAddress().equals(msg.getMacAddress())) {
                showLostAddrInfo();
            }
        } else if (name.equals("EVENTBS_REQUEST_SET_LOCITON")) {
            // Reconnects the location client and arms dissConn so the next fix is stored as the
            // device's location.
            setUpLocationClientEnable();
            dissConn = true;
        } else if (name.equals("EVENTBUS_UPDATE_LOCATION_AA")) {
            showLostAddrInfo();
        } else if ("result broadcast fcm info".equals(name)) {
            // For this MAC the record is reloaded from the service before redrawing state and lost
            // text; events for other devices are ignored.
            if (msg.getMacAddress().equals(deviceAddr.getAddress())) {
                deviceAddr = mService.getDeviceManager(msg.getMacAddress());
                showConnectState(deviceAddr);
                showLostAddrInfo();
            } else {
                return;
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        /**
         * 检测当前系统是夜间模式还是日间模式
         * UI_MODE_NIGHT_YES = 0x20;
         * UI_MODE_NIGHT_NO = 0x10;
         * UI_MODE_NIGHT_UNDEFINED = 0x00;
         */
        int nightModeFlags =
                newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // Same mapping as onResume: night mode YES loads the dark style and saves the flag as
        // true, and NO loads the normal style and saves false.
        switch (nightModeFlags) {
            // The saved flag is what onMapReady reads, so a map created later gets the matching
            // style; a missing style resource leaves the current style.
            case Configuration.UI_MODE_NIGHT_YES:
                LogUtils.i("开启夜间模式",nightModeFlags + "");
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(true);
                try {
                    MapStyleOptions darkMap = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark);
                    mMap.setMapStyle(darkMap);
                } catch (Resources.NotFoundException exception) {
                    // Resource not found (for example map style raw resource in its language folder)
                }
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(false);
                LogUtils.i("关闭夜间模式",nightModeFlags + "");
                try {
                    MapStyleOptions lightMap = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_normal);
                    mMap.setMapStyle(lightMap);
                } catch (Resources.NotFoundException exception) {
                    // Resource not found (for example map style raw resource in its language folder)
                }
                break;
        }
    }


    /**
     * 上滑时显示上滑图片
     */
    private void showDownMapButtonDrawable() {
        // Shows the second arrow and hides the first; used when the control panel is hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapButton_1.setVisibility(View.GONE);
                mapButton_2.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 下滑时显示下滑图片
     */
    private void showUpMapButtonDrawable() {
        // The reverse swap, used when the control panel is shown again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapButton_2.setVisibility(View.GONE);
                mapButton_1.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 显示丢失位置
     */
    private void showLostAddrInfo() {
        // Treats connect state 4 from the service as connected; then the overload does nothing, so
        // the lost-address text only changes while the device is away.
        if (mService != null) {
            boolean isConected = (mService.getConnState(deviceIndex) == 4);
            showLostAddrInfo(isConected);
        }
    }

    private void showLostAddrInfo(final boolean isConected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Connected devices keep the address text set by showConnectState.
                if (isConected) {
                    return;
                } else {
                    LogUtils.i("getLostRecordData ","1 getLostRecordData showLostAddrInfo");
                    // Re-resolves the index from the address and stores it in the field before
                    // reading the lost address and time.
                    deviceIndex = mService.getBleDeviceIndex(deviceAddr.getAddress());
                    // An empty lost address shows the no-address placeholder.
                    if ("".equals(mService.getLostAddr(deviceIndex))) {
                        mAddrTextView.setText(R.string.location_no_addr);
                    } else {
                        mAddrTextView.setText(mService.getLostAddr(deviceIndex));
                    }
                    LogUtils.i(TAG, "getLostRecordData" + mService.getLostAddr(deviceIndex));
                    // getLanguageEnv returns 2, so this picks 14 sp.
                    if (getLanguageEnv() > 1) {
                        mAddrTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    } else {
                        mAddrTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }


                    // The literal %s in the last-seen string is replaced with the device name, and
                    // the service's lost time is appended after a space.
                    String tip = getResources().getString(R.string.last_seen_at).replace
                            ("%s", mService.getDeviceManager(deviceIndex).getName());
                    LogUtils.i("getLostRecordData ","1 a getLostRecordData showLostAddrInfo");
                    String str = tip + " " + mService.getLostString(deviceIndex);
                    mLostRecordView.setText(str);
                        LogUtils.i("getLostRecordData ","1 ad getLostRecordData showLostAddrInfo");
                        mLostRecordView.setVisibility(View.VISIBLE);

                    // Also redraws the device marker, which counts towards loadindex.
                    overlayAddItem();
                }
            }
        });
    }

    /**
     * Refreshes header, find button, address and signal on the UI thread. With no net info bean
     * for the address the BLE connect state decides the view; with one, the service's net state
     * picks a case below. Nothing is drawn without a device name or a bound service.
     */
    private void showConnectState(final BleConnStateData connStateData) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connStateData != null && connStateData.getName() != null) {
                    if(mService == null){
                        return;
                    }
                    mCubeTextView.setText(connStateData.getName());
                    DeviceInfoBean deviceInfoBean = mService.getDeviceBeanInfo(connStateData.getAddress());
                    if (deviceInfoBean == null) {
                        int connState = connStateData.getConnState();

                        // A local index shadows the field here; the field keeps its value.
                        int deviceIndex = mService.getBleDeviceIndex(connStateData.getAddress());
                        showFindButtonView(connState, mService.getFindLogoState(deviceIndex));

                        // In state 4 a finding label is kept so an active search is not reset to
                        // find; either way the address is the phone's current one and the record
                        // reads as just seen.
                        if (connState == 4) {
                            findLayout.setVisibility(View.VISIBLE);
                            if (!findButton.getText().toString().equals(mContext.getString(R.string.finding))) {
                                findButton.setText(mContext.getString(R.string.find));
                                findButton.setTextColor(getResources().getColor(R.color.prox_black));
                                findButton.setBackgroundResource(R.drawable.find_button_shape_blue);
                            } else {
                                findButton.setTextColor(getResources().getColor(R.color.prox_white));
                                findButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                            }

                            markTxtButton.setVisibility(View.GONE);
                            notiButton.setVisibility(View.INVISIBLE);
                            LogUtils.i("getLostRecordData ","getLostRecordData showLostAddrInfo 3");
                            if ("".equals(mService.getNowAddr())) {
                                mAddrTextView.setText(R.string.location_no_addr);
                            } else {
                                mAddrTextView.setText(mService.getNowAddr());
                                LogUtils.i(TAG, "addre==" + mService.getNowAddr());
                            }
                            if (getLanguageEnv() > 1) {
                                mAddrTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            } else {
                                mAddrTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }

                            mLostRecordView.setText(R.string.last_seen_just_now);
                        } else {
                            // Any other state: disconnected icon and text, red notify button, and
                            // the lost address via showLostAddrInfo.
                            findLayout.setVisibility(View.VISIBLE);
                            showLostAddrInfo();
                            Drawable disconnectDrawable = mContext.getResources()
                                    .getDrawable(R.mipmap.disconnect_level);
                            mRssiView.setIndeterminateDrawable(disconnectDrawable);
                            mRssiView.setProgressDrawable(disconnectDrawable);
                            mDistanceTextView.setText(R.string.prox_disconnectstate);
                            signalTxt.setVisibility(View.GONE);
                            ivSignal.setImageResource(R.drawable.icon_unlink);
                            findButton.setBackgroundResource(R.drawable.find_button_shape_red);
                            findButton.setTextColor(getResources().getColor(R.color.prox_black));
                            findButton.setText(mContext.getString(R.string.notify_me));
                            notiButton.setVisibility(View.INVISIBLE);
                            markTxtButton.setVisibility(View.GONE);
                        }
                    } else {
                        // Net states 2, 4, 7, 8 and 9 each have their own view; any other value
                        // gets the disconnected view with the notify button shown.
                        int netState = mService.getNetDeviceState(connStateData.getAddress());
                        switch (netState) {
                            // State 2 stops any search animation, shows the red notify button at
                            // 17 sp and calls closeAllLocalAlarm before showing the lost address.
                            case 2:
                                findButton.clearAnimation();
                                gifImageView.setVisibility(View.INVISIBLE);
                                gifDrawable.stop();
                                findButton.setVisibility(View.VISIBLE);
                                findButton.setTextColor(getResources().getColor(R.color.prox_black));
                                findButton.setBackgroundResource(R.drawable.find_button_shape_red);
                                findButton.setText(mContext.getString(R.string.notify_me));
                                findButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                                mService.closeAllLocalAlarm();
                                showLostAddrInfo();
                                break;
                            // State 4 matches the BLE connected view but hides the last-seen line
                            // instead of setting it to just now.
                            case 4:
                                findButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                                findLayout.setVisibility(View.VISIBLE);
                                notiButton.setVisibility(View.INVISIBLE);
                                if (!findButton.getText().toString().equals(mContext.getString(R.string.finding))) {
                                    findButton.setText(mContext.getString(R.string.find));
                                    findButton.setTextColor(getResources().getColor(R.color.prox_black));
                                    findButton.setBackgroundResource(R.drawable.find_button_shape_blue);
                                } else {
                                    findButton.setTextColor(getResources().getColor(R.color.prox_white));
                                    findButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                                }
                                markTxtButton.setVisibility(View.GONE);

                                int deviceIndex = mService.getBleDeviceIndex(connStateData.getAddress());
                                int findLogoState = mService.getFindLogoState(deviceIndex);
                                showFindButtonView(4, findLogoState);
                                LogUtils.i("getLostRecordData ","getLostRecordData showLostAddrInfo 2");
                                LogUtils.i("getLostRecordData ", "getNowAddr" + mService.getNowAddr());
                                if ("".equals(mService.getNowAddr())) {
                                    mAddrTextView.setText(R.string.location_no_addr);
                                } else {
                                    mAddrTextView.setText(mService.getNowAddr());
                                }
                                if (getLanguageEnv() > 1) {
                                    mAddrTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                } else {
                                    mAddrTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                }
                                mLostRecordView.setVisibility(View.GONE);
                                break;
                            // State 7 turns the button into the transparent alert label at 12 sp
                            // and shows the notify button in its dismiss style; find and notify
                            // taps post no mark-lost event in this state.
                            case 7:
                                findButton.setVisibility(View.VISIBLE);
                                findButton.setTextColor(getResources().getColor(R.color.prox_white));
                                findButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                findButton.setText(R.string.map_alert);
                                findButton.setBackgroundResource(R.drawable.find_button_shape_transparent);
                                mDistanceTextView.setText(R.string.prox_disconnectstate);
                                signalTxt.setVisibility(View.GONE);
                                ivSignal.setImageResource(R.drawable.icon_unlink);
                                markTxtButton.setVisibility(View.GONE);
                                Drawable icon = mContext.getResources().getDrawable(R.mipmap.disconnect_level);
                                mRssiView.setIndeterminateDrawable(icon);
                                mRssiView.setProgressDrawable(icon);

                                gifImageView.setVisibility(View.INVISIBLE);
                                gifDrawable.stop();

                                notiButton.setTextColor(getResources().getColor(R.color.darkGray));
                                notiButton.setBackgroundResource(R.drawable.notifi_dismissbound_shape);
                                notiButton.setVisibility(View.VISIBLE);
                                showLostAddrInfo();
                                break;
                            // State 8 depends on whether the info bean reports a connection: if
                            // so, the connected-with text names the bean's phone and the notify
                            // button hides; if not, the disconnected text shows and the notify
                            // button appears.
                            case 8:
                                findLayout.setVisibility(View.VISIBLE);
                                findButton.clearAnimation();
                                gifImageView.setVisibility(View.INVISIBLE);
                                gifDrawable.stop();
                                findButton.setTextColor(getResources().getColor(R.color.prox_black));
                                findButton.setBackgroundResource(R.drawable.find_button_shape_red);
                                findButton.setVisibility(View.VISIBLE);
                                findButton.setText(mContext.getString(R.string.notify_me));
                                signalTxt.setVisibility(View.GONE);
                                ivSignal.setImageResource(R.drawable.icon_unlink);
                                // if the status is connect, keep connect
                                if (deviceInfoBean.getConnected()) {

                                    String tmpStr1 = getResources().getString(R.string.connected_with) + " "
                                            + deviceInfoBean.getPhoneName();
                                    mDistanceTextView.setText(tmpStr1);
                                    Drawable disconnectLevelImg = mContext.getResources()
                                            .getDrawable(R.mipmap.disconnect_level);
                                    mRssiView.setIndeterminateDrawable(disconnectLevelImg);
                                    mRssiView.setProgressDrawable(disconnectLevelImg);
                                    notiButton.setVisibility(View.INVISIBLE);
                                    markTxtButton.setVisibility(View.GONE);
                                } else {
                                    mDistanceTextView.setText(R.string.prox_disconnectstate);
                                    Drawable drawable = mContext.getResources()
                                            .getDrawable(R.mipmap.disconnect_level);
                                    mRssiView.setIndeterminateDrawable(drawable);
                                    mRssiView.setProgressDrawable(drawable);
                                    notiButton.setTextColor(getResources().getColor(R.color.prox_black));
                                    notiButton.setBackgroundResource(R.drawable.notifi_bound_shape);
                                    notiButton.setVisibility(View.VISIBLE);
                                    markTxtButton.setVisibility(View.GONE);
                                }

                                showLostAddrInfo();
                                break;
                            // State 9 shows the connected-with text with the bean's phone name,
                            // hides the notify button and calls closeAllLocalAlarm.
                            case 9:
                                findButton.clearAnimation();
                                gifImageView.setVisibility(View.INVISIBLE);
                                gifDrawable.stop();
                                findLayout.setVisibility(View.VISIBLE);
                                markTxtButton.setVisibility(View.GONE);
                                String tmpStr2 = getResources().getString(R.string.connected_with) + " "
                                        + deviceInfoBean.getPhoneName();
                                mDistanceTextView.setText(tmpStr2);
                                signalTxt.setVisibility(View.GONE);
                                ivSignal.setImageResource(R.drawable.icon_unlink);
                                Drawable remoteLevelImg = mContext.getResources()
                                        .getDrawable(R.mipmap.disconnect_level);
                                mRssiView.setIndeterminateDrawable(remoteLevelImg);
                                mRssiView.setProgressDrawable(remoteLevelImg);
                                notiButton.setVisibility(View.INVISIBLE);
                                showLostAddrInfo();
                                findButton.setTextColor(getResources().getColor(R.color.prox_black));
                                findButton.setBackgroundResource(R.drawable.find_button_shape_red);
                                findButton.setVisibility(View.VISIBLE);
                                findButton.setText(mContext.getString(R.string.notify_me));
                                findButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                                mService.closeAllLocalAlarm();

                                break;
                            default:
                                findLayout.setVisibility(View.VISIBLE);
                                showLostAddrInfo();
                                Drawable logoDrawable = mContext.getResources()
                                        .getDrawable(R.mipmap.disconnect_level);
                                mRssiView.setIndeterminateDrawable(logoDrawable);
                                mRssiView.setProgressDrawable(logoDrawable);
                                mDistanceTextView.setText(R.string.prox_disconnectstate);
                                signalTxt.setVisibility(View.GONE);
                                ivSignal.setImageResource(R.drawable.icon_unlink);
                                findButton.setTextColor(getResources().getColor(R.color.prox_black));
                                findButton.setBackgroundResource(R.drawable.find_button_shape_red);
                                findButton.setText(mContext.getString(R.string.notify_me));
                                markTxtButton.setVisibility(View.GONE);
                                notiButton.setTextColor(getResources().getColor(R.color.prox_black));
                                notiButton.setBackgroundResource(R.drawable.notifi_bound_shape);
                                notiButton.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }

            }
        });

    }

    /**
     * 显示查找按钮样式
     *
     * @param connState 连接状态
     * @param flag      查找状态
     */
    private void showFindButtonView(final int connState, final int flag) {
        // Flags 1 and 2 draw the same thing. In state 4 the button reads finding in white on dark
        // blue, the blink stops and the GIF loops with count 0; in other states the blink starts
        // unless an animation is already set, and the GIF stops. Any other flag stops both and
        // resets the label to find only in state 4.
        runOnUiThread(new Runnable() {
            // 显示Cube连接按钮样式
            @Override
            public void run() {
                if (flag == 1) {
                    if (connState == 4) {
                        // cube铃声闪
                        findButton.setText(getString(R.string.finding));
                        findButton.setTextColor(getResources().getColor(R.color.prox_white));
                        findButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                        findButton.clearAnimation();

                        gifImageView.setVisibility(View.VISIBLE);

                        gifDrawable.setLoopCount(0);
                        gifDrawable.start();

                    } else {
                        if (findButton.getAnimation() == null) {
                            findButton.startAnimation(mAnimation);
                        }

                        gifImageView.setVisibility(View.INVISIBLE);
                        gifDrawable.stop();
                    }
                } else if (flag == 2) {
                    if (connState == 4) {
                        findButton.setText(getString(R.string.finding));
                        findButton.setTextColor(getResources().getColor(R.color.prox_white));
                        findButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                        findButton.clearAnimation();

                        gifImageView.setVisibility(View.VISIBLE);

                        gifDrawable.setLoopCount(0);
                        gifDrawable.start();
                    } else {
                        if (findButton.getAnimation() == null) {
                            findButton.startAnimation(mAnimation);
                        }

                        gifImageView.setVisibility(View.INVISIBLE);
                        gifDrawable.stop();
                    }
                } else {
                    // show Button view
                    if (connState == 4) {
                        findButton.setText(getString(R.string.find));
                        findButton.setTextColor(getResources().getColor(R.color.prox_black));
                        findButton.setBackgroundResource(R.drawable.find_button_shape_blue);
                    }

                    findButton.clearAnimation();

                    gifImageView.setVisibility(View.INVISIBLE);
                    gifDrawable.stop();
                }

                // A visible notify button is restyled from the net state: hidden in 4, dismiss
                // style in 7, normal style otherwise.
                if (notiButton.getVisibility() == View.VISIBLE) {
                    int netState = mService.getNetDeviceState(deviceAddr.getAddress());
                    if (netState == 4) {
                        notiButton.setVisibility(View.INVISIBLE);
                    } else if (netState == 7) {
                        notiButton.setTextColor(getResources().getColor(R.color.darkGray));
                        notiButton.setBackgroundResource(R.drawable.notifi_dismissbound_shape);
                    } else {
                        notiButton.setTextColor(getResources().getColor(R.color.prox_black));
                        notiButton.setBackgroundResource(R.drawable.notifi_bound_shape);
                    }
                }
            }
        });
    }

    /**
     * 设置信号强度
     * @param value rssi value
     */
    private void onRSSIValueReceived(final int value) {
        // Only acts in connect state 4. The value -200 gets the level-7 bar image with the
        // connected text and the far label; other values set the distance text by the 60 and 30
        // thresholds and the icon by getRSSIValueLevel.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (deviceAddr == null || deviceAddr.getConnState() != 4) {
                    return;
                }
                if (value == -200) {
                    Drawable drawable = mContext.getResources().getDrawable(R.mipmap.rssi_level_7);
                    mRssiView.setIndeterminateDrawable(drawable);
                    mRssiView.setProgressDrawable(drawable);
                    mDistanceTextView.setText(R.string.prox_connectstate);
                    ivSignal.setImageResource(R.drawable.icon_unlink);
                    signalTxt.setText(R.string.new_far);
                    signalTxt.setVisibility(View.VISIBLE);
                    return;
                }
                // Example: 65 gives the near text here but level 3 below, so the icon and label
                // show the middle pair.
                if (value >= 60) {
                    mDistanceTextView.setText(R.string.near);
                } else if (value >= 30) {
                    mDistanceTextView.setText(R.string.middle);
                } else {
                    mDistanceTextView.setText(R.string.far);
                }


                // Levels 1 and 2 show far, 3 and 4 middle, 5 and 6 near, each with its own icon;
                // level 0 uses the unlink icon with the far label.
                if(getRSSIValueLevel(value) == 0){
                    ivSignal.setImageResource(R.drawable.icon_unlink);
                    signalTxt.setText(R.string.new_far);
                }else if(getRSSIValueLevel(value) == 1){
                    ivSignal.setImageResource(R.drawable.icon_far_2);
                    signalTxt.setText(R.string.new_far);
                }else if(getRSSIValueLevel(value) == 2){
                    ivSignal.setImageResource(R.drawable.icon_far_1);
                    signalTxt.setText(R.string.new_far);
                }else if(getRSSIValueLevel(value) == 3){
                    ivSignal.setImageResource(R.drawable.icon_mid_2);
                    signalTxt.setText(R.string.new_middle);
                }else if(getRSSIValueLevel(value) == 4){
                    ivSignal.setImageResource(R.drawable.icon_mid_1);
                    signalTxt.setText(R.string.new_middle);
                }else if(getRSSIValueLevel(value) == 5){
                    ivSignal.setImageResource(R.drawable.icon_near_2);
                    signalTxt.setText(R.string.new_near);
                }else if(getRSSIValueLevel(value) == 6){
                    ivSignal.setImageResource(R.drawable.icon_near_1);
                    signalTxt.setText(R.string.new_near);
                }

                signalTxt.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Stores the fix, counts it in loadindex and centres on the phone at zoom 16 only on the first
     * count. The fix goes to the service and, when dissConn is armed, also becomes the device
     * location; with the map and index ready the marker is redrawn under the same rules as
     * overlayAddItem.
     */
    @Override
    public void onLocationChanged(Location location) {

        currentLocation = location;
        loadindex++;
        LogUtils.i("NetMainActivityA", loadindex + "");
        LatLng latLng = null;
        if (location != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
        if (currentLocation != null && loadindex == 1) {
            displayMapCameraCenter(location.getLatitude(), location.getLongitude(), 16);

        }
        if (mService != null) {
            mService.setCurrLocation(location);
        }
        if(dissConn && location != null && mService != null){
            mService.setDeviceLocation(location);
            dissConn = false;
            showLostAddrInfo();
        }
        if (mMap == null) {
            return;
        }
        if (mService != null && deviceIndex >= 0) {
            MarkerOptions markerOptions = mService.getMarkerOptions(deviceAddr.getAddress());
            int state = mService.getConnectState(deviceAddr.getAddress());
            // Redraws only when the state differs from the last drawn one or the last was 4.
            // Example: 2 after 2 is skipped; 2 after 4 redraws at the service's position; 4 after
            // 4 passes here but the inner check skips it.
            if (markerOptions != null
                    && (state != oldMarkState || oldMarkState == 4)) {
                if (state != 4) {// 不是连接上

                    // clear removes every marker, so only the device marker remains.
                    mMap.clear();
                    LatLng tmpLatLng = new LatLng(markerOptions.getPosition().latitude, markerOptions
                            .getPosition().longitude);
                    deviceMarker = mMap.addMarker(markerOptions);
                    deviceMarker.setTag(deviceAddr);
                    CameraPosition cameraPosition = mMap.getCameraPosition();
                    float curLevel = cameraPosition.zoom;
                    // Until the camera has moved once, the saved zoom (default 16) is used instead
                    // of the camera's.
                    if (!hadCamerLevel) {
                        curLevel = getMapLevel();
                    }
                    if(loadindex == 1){
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tmpLatLng, 16));
                    }else{
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tmpLatLng, curLevel));
                    }

                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.infoWindowAnchor(0.5f, 0.2f);
                    deviceMarker.showInfoWindow();

                } else {

                    // In state 4 the marker is built here at the phone's position with the device
                    // icon and name, and only on the change into state 4.
                    if (state != oldMarkState && currentLocation != null) {
                        markerOptions = new MarkerOptions();
                        markerOptions.visible(true);
                        markerOptions.title(deviceAddr.getName());
                        LatLng tmpLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                        markerOptions.position(tmpLatLng);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_device));
                        markerOptions.anchor(0.5f, 0.5f);
                        markerOptions.infoWindowAnchor(0.5f, 0.2f);

                        mMap.clear();
                        deviceMarker = mMap.addMarker(markerOptions);
                        deviceMarker.setTag(deviceAddr);
                        CameraPosition cameraPosition = mMap.getCameraPosition();
                        float curLevel = cameraPosition.zoom;
                        if (!hadCamerLevel) {
                            curLevel = getMapLevel();
                        }
                        if(loadindex == 1){
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tmpLatLng, 16));
                        }else{
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tmpLatLng, curLevel));
                        }


                        deviceMarker.showInfoWindow();

                    }
                }
                // Only set when options existed, so a state skipped for lack of options is
                // compared again on the next call.
                oldMarkState = state;
            }
        }
    }
    private GoogleApiClient mLocationClient;
    /**
     * Balanced-power request every 10 s with a 5 s maximum wait, passed to requestLocationUpdates
     * in onConnected.
     */
    private final LocationRequest REQUEST = LocationRequest.create().setInterval(LOCAL_DELAY)
            .setFastestInterval(LOCAL_DELAY).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxWaitTime(WAIT_LOCAL_DELAY);

    /**
     * Builds the client once and connects it on each call; onConnected then asks for updates.
     */
    private void setUpLocationClientEnable() {
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        if (mLocationClient != null) {
            mLocationClient.connect();
        }
    }

    /**
     * disconnect client
     */
    private void setUpLocationClientDisable() {
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        // Updates are only requested with fine or coarse location permission; without either no
        // fix arrives and currentLocation stays null.
        if (PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, REQUEST,
                    this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * 添加item
     */
    private void overlayAddItem() {
        // Same redraw rules as onLocationChanged, without the deviceIndex check; each call past
        // the guard counts towards loadindex. In state 4 the info window is anchored at the
        // marker's top edge (0.0) instead of 0.2.
        if (mService == null || mMap == null) {
            return;
        }
        loadindex++;
        MarkerOptions markerOptions = mService.getMarkerOptions(deviceAddr.getAddress());
        int state = mService.getConnectState(deviceAddr.getAddress());
        if (markerOptions != null
                && (state != oldMarkState || oldMarkState == 4)) {
            if (state != 4) {// 不是连接上
                mMap.clear();
                LatLng tmpLatLng = new LatLng(markerOptions.getPosition().latitude, markerOptions
                        .getPosition().longitude);
                deviceMarker = mMap.addMarker(markerOptions);
                deviceMarker.setTag(deviceAddr);
                CameraPosition cameraPosition = mMap.getCameraPosition();
                float curLevel = cameraPosition.zoom;

                if (!hadCamerLevel) {
                    curLevel = getMapLevel();
                }
                if(loadindex == 1){
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tmpLatLng, 16));
                }else{
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tmpLatLng, curLevel));
                }

                deviceMarker.showInfoWindow();

            } else {
                if (state != oldMarkState && currentLocation != null) {
                    markerOptions = new MarkerOptions();
                    markerOptions.visible(true);
                    markerOptions.title(deviceAddr.getName());
                    LogUtils.i(TAG, "currentLocation" + currentLocation.getLatitude() + "---" + currentLocation.getLongitude());
                    LatLng tmpLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    markerOptions.position(tmpLatLng);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_device));
                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.infoWindowAnchor(0.5f, 0.f);

                    mMap.clear();
                    deviceMarker = mMap.addMarker(markerOptions);
                    deviceMarker.setTag(deviceAddr);
                    CameraPosition cameraPosition = mMap.getCameraPosition();
                    float curLevel = cameraPosition.zoom;
                    if (!hadCamerLevel) {
                        curLevel = getMapLevel();
                    }
                    if(loadindex == 1){
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tmpLatLng, 16));
                    }else{
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tmpLatLng, curLevel));
                    }
                    deviceMarker.showInfoWindow();
                }
            }
            oldMarkState = state;
        }
    }

    /**
     * 初始化服务
     */
    private void setupService() {
        // Unbinds first so repeated calls keep a single binding, starts the service with
        // buttonType -1 through startLocalService, then binds with auto-create; mBound records
        // whether bindService succeeded.
        Intent serviceIntent = null;
        cancelService();
        serviceIntent = new Intent();
        serviceIntent.putExtra("buttonType", -1);
        serviceIntent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, serviceIntent);
        mBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 取消服务
     */
    private void cancelService() {
        // Clears mService even when not bound, so the rest of the screen treats the service as
        // gone at once.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }

    /**
     * Returns without keeping the map when Play services are unavailable. With location permission
     * the my-location dot shows but its button is hidden; zoom controls, toolbar and compass are
     * off. Info windows use MapPopupAdapter, and a tap on one starts navigation to that marker.
     * The dark style follows the saved flag, and map type and segmented control follow the saved
     * choice, satellite only for mix.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (!SystemUtils.isGooglePlayServiceAvailable(mContext)) {
            return;
        }
        mMap = googleMap;
        if (mMap != null) {
            if (PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    || PermissionUtils.checkPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                mMap.setMyLocationEnabled(true);
                mMap.setOnMyLocationButtonClickListener(this);
            }
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.setInfoWindowAdapter(new MapPopupAdapter(GoogleMapActivity.this, getLayoutInflater()));
            mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
        }
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                startNavigation(marker);
            }
        });

        // 更改暗黑模式地图样式
        if (SharedPreferencesHelper.getInstance().getDarkModeFlag()) {
            try {
                MapStyleOptions darkMap = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark);
                googleMap.setMapStyle(darkMap);
            } catch (Resources.NotFoundException exception) {
                // Resource not found (for example map style raw resource in its language folder)
            }
        }

        if ("mix".equals(SharedPreferencesHelper.getInstance().getString("map fragment select"))) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            rbgMap.setPosition(1);
            rbgMapNormal.setTextColor(getResources().getColor(R.color.color_main_blue));
            rbgMapMix.setTextColor(getResources().getColor(R.color.black));
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            rbgMap.setPosition(0);
            rbgMapNormal.setTextColor(getResources().getColor(R.color.black));
            rbgMapMix.setTextColor(getResources().getColor(R.color.color_main_blue));
        }


    }
    /**
     * True when media permissions are held; otherwise opens the permission screen and returns
     * false, so the caller does not start the camera.
     */
    private boolean openCameraRequestPermissions(){
        if(!PermissionsManager.hasMediaPermissions(mContext)){
            Intent intent = new Intent();
            intent.setClass(mContext,NBCameraPermissionActivity.class);
            startActivity(intent);
            return false;
        }else{
            return true;
        }

    }

    /**
     * Returning false keeps the map's default my-location behaviour; the button itself is hidden
     * in onMapReady.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    private void setUpMapIfNeeded() {
    }

    /**
     * google navigation
     */
    private void startNavigation(Marker marker) {
        // Needs a built location client and a fix. LatLng.toString gives lat/lng: (a,b), and
        // stripping the prefix and closing bracket leaves a,b; for example (22.5, 114.0) becomes
        // 22.5,114.0 for saddr and daddr. The intent names the Maps app activity directly, starts
        // only when it resolves, and runtime errors are swallowed.
        LatLng origin = null;
        LatLng dest = null;
        LogUtils.i("onNavigation", "onNavigation: " + marker.getPosition().latitude + " " + marker.getPosition().longitude);
        if (mLocationClient == null) {
            return;
        }

        LogUtils.i("onNavigation", "onNavigation: " + marker.getPosition().latitude + " " + marker.getPosition().longitude);
        if (currentLocation != null) {
            origin = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            dest = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        }
        if (dest != null && origin != null) {
            String source = origin.toString().replace("lat/lng: (", "").replace(")", "");
            String destination = dest.toString().replace("lat/lng: (", "")
                    .replace(")", "");
            Uri uri = Uri.parse(
                    "http://maps.google.com/maps?" + "saddr=" + source + "&daddr="
                            + destination);
            Intent nIntent = new Intent(Intent.ACTION_VIEW, uri);
            nIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            try {
                if (nIntent.resolveActivity(mContext.getPackageManager()) != null) {
                    startActivity(nIntent);
                }
            } catch (RuntimeException ex) {
            }
        }

    }

    /**
     * Reads the default locale but returns 2 whatever it is; callers pick 14 sp for values above
     * 1.
     */
    private int getLanguageEnv() {
        Locale l = Locale.getDefault();
        return 2;

    }

    /**
     * Zoom saved by onPause and onDestroy, or 16 when none has been saved yet.
     */
    private float getMapLevel() {
        SharedPreferences preferences = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        float curZoom = preferences.getFloat("szeureka_map level", 16);
        return curZoom;
    }

    private void openVibrator() {
        // Wait 10 ms, vibrate 100 ms; repeat index -1 plays the pattern once.
        long[] pattern = {10, 100}; // OFF/ON/OFF/ON...
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);
    }

    /**
     * 显示远程图像片
     * @param flag 图像路径
     * @param resId 默认图片
     */
    private void updateImage(String flag, int resId,CircleImageView cir) {
        // An empty or null path loads the default drawable. A path containing the uploads segment
        // is relative and gets the server base prepended; any other path is loaded as given. The
        // default drawable serves as placeholder and error image.
        if (!TextUtils.isEmpty(flag)) {
            String url = flag;
            if (flag.contains("modules/devices/img/uploads/")) {// 相对路径拼接服务器地址
                url = "https://net.devicehub.example/" + flag;
            }
            Glide.with(mContext)
                    .load(url)
                    .dontAnimate()
                    .error(resId)
                    .placeholder(resId)
                    .into(cir);//imageview

        } else {
            Glide.with(mContext)
                    .load(resId)
                    .dontAnimate()
                    .error(resId)
                    .placeholder(resId)
                    .into(cir);//imageview

        }

    }

    private int dp2px(Context context, float f) {
        // Converts dp to pixels for the current density and truncates; 8 dp at density 2.625 gives
        // 21 px.
        int spValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                f, context.getResources().getDisplayMetrics());
        return spValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Runs the delayed dialog steps on the thread that created it in onCreate.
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
                case (MSG_GOOGLE_REATE):
                    openGooglePlay(mContext);
                    break;
                default:
                    break;
            }
        }
    }
    private void googlePlayRateDialog() {
        // Returns if the dialog is already showing, so repeated rating broadcasts give one dialog.
        // No leads to the help dialog after 500 ms, yes to openGooglePlay after 500 ms; on
        // showing, the ringtone count is saved as 100 and saveDisplayPlayRate is called.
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
        SharedPrefsStrListUtil.saveTargetRingtoneCnt(mContext,
                "ringtonecnt", 100);
        saveDisplayPlayRate();
    }

    private void helpMeDialog() {
        // Replaces any showing dialog held in the same field; not now just closes it, contact
        // sends the help email after 500 ms.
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
    private void setLocationPersonImg() {
        // Mode 0 shows the locate icon, 1 the subtract icon, 2 the person icon; other values leave
        // the image unchanged.
        switch (locationPerson) {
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
    // 发送求助邮件
    private void sendHelpEmail() {
        // Outside guest mode the subject also carries the stored email ID in angle brackets; with
        // no app to handle the mail intent the exception is printed and nothing opens.
        Intent intent;
        if (DateUtil.readGuestMode(mContext) == true) {
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:info@devicehub.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.answer_helpme_ineedhelp));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:info@devicehub.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.answer_helpme_ineedhelp) + " <" + DateUtil.readEmailID(mContext) + ">");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    private void placeMarkerOnMap(LatLng location) {
        if (mCurrentMarKer != null) {// remove
            mCurrentMarKer.remove();
            mCurrentMarKer = null;
        }
        if (mCurrentMarKer == null) {

            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(location.latitude, location.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.goolg_map_location_icon));
            mCurrentMarKer = mMap.addMarker(markerOptions);
            mCurrentMarKer.setPosition(location);
        }

    }

    private void displayMapCameraCenter(double latitude, double longitude, float zoom) {

        LatLng latLng = new LatLng(latitude, longitude);

        // The locate button and a location fix can reach this before the map is ready.
        if (mMap == null) return;
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));

    }

    private void displayMapCameraCenter(LatLngBounds latLngBounds, int zoom) {
        if (mMap == null) return;

        // The int argument is padding in pixels around the bounds, not a zoom level; the map picks
        // the zoom that fits the bounds.
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, zoom));

    }
    private int getRssiLevel(int curLevel) {

        if (curLevel < 0) {
            return R.mipmap.rssi_level_1;
        } else if (curLevel >= 0 && curLevel < 10) {
            return R.mipmap.rssi_level_1;
        } else if (curLevel >= 10 && curLevel < 20) {
            return R.mipmap.rssi_level_2;
        } else if (curLevel >= 20 && curLevel < 30) {
            return R.mipmap.rssi_level_3;
        } else if (curLevel >= 30 && curLevel < 40) {
            return R.mipmap.rssi_level_4;
        } else if (curLevel >= 40 && curLevel < 50) {
            return R.mipmap.rssi_level_5;
        } else if (curLevel >= 50 && curLevel < 60) {
            return R.mipmap.rssi_level_6;
        } else if (curLevel >= 60 && curLevel < 70) {
            return R.mipmap.rssi_level_7;
        } else if (curLevel >= 70 && curLevel < 80) {
            return R.mipmap.rssi_level_8;
        } else if (curLevel >= 80 && curLevel < 90) {
            return R.mipmap.rssi_level_9;
        }
        return R.mipmap.rssi_level_10;
    }

    /**
     * Buckets: below 20 gives 0, 20 to 34 gives 1, 35 to 54 gives 2, 55 to 69 gives 3, 70 to 79
     * gives 4, and 80 or more gives 6; negative values fall in 0.
     */
    public  int getRSSIValueLevel(int curLevel) {

        if (curLevel < 0) {
            return 0;
        } else if (curLevel >= 0 && curLevel < 20) {
            return 0;
        } else if (curLevel >= 20 && curLevel < 35) {
            return 1;
        } else if (curLevel >= 35 && curLevel < 55) {
            return 2;
        } else if (curLevel >= 55 && curLevel < 70) {
            return 3;
        } else if (curLevel >= 70 && curLevel < 80) {
            return 4;
        }
        return 6;
    }
}
