/*
 * BleProfileService: the app's core service. Every screen starts it (startLocalService, extra
 * "buttonType") and binds it (LocalBinder.getService()). It keeps the Bluetooth slots of the tags
 * (BleDeviceManager, one ProximityManager per connection) and of the trackers (NBDeviceBean keyed
 * by BLE MAC), runs the scan / connect / reconnect loop, the separation alerts (LocalAlarmManager)
 * and the tracker commands, keeps the login state and answers the EventBus requests of the screens
 * by calling the app's server through RetrofitService.
 *
 * Server paths: the ones listed at the top of stubs/.../ApiServer.java for the RetrofitService @Url
 * calls (relative to Api.API_BASE_URL, "?token=" added; the fixed @POST/@GET paths are used as
 * declared):
 *   command02_EmailLogin POST api/auth/signin {email,password[,code]} -> {result,token,user:{UserModel}}
 *   command17_EmailLogOut GET api/auth/signout; command07_GetDeviceList GET api/devices -> {result,list:[..]}
 *   command03_BLEBoundDevice POST api/status/bind {mac,name,productName,hardware,category}
 *   command10_UnboundDevice POST api/status/unbind {mac}; command05/06 POST api/status/markLost|markFound
 *   command08 POST api/status/location; command16_UpdateDeviceNewName POST api/status/rename
 *   command19_UpdateDeviceFirmware POST api/status/firmware; command32 POST api/status/category
 *   command35 POST api/status/settings; command33 POST api/users/phoneInfo
 *   command28 POST api/log/dfuError; command29 POST api/log/scanBLE; command31 POST api/log/serviceKillCount
 *   updateNBLog POST api/log/nbState; reportNBFOTAStatus POST nb/api/device/reportFotaStatus
 * App-level refusals come as HTTP 200 with "result":false / "error"; 401/403 posts "cookis_errey".
 */
package com.dalnero.cube.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.dalnero.cube.R;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.database.BleSettingsRecordDBManager;
import com.dalnero.cube.database.BleSettingsRecordData;
import com.dalnero.cube.database.LostRecordDBManager;
import com.dalnero.cube.database.LostRecordData;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.domain.BleDeviceManager;
import com.dalnero.cube.domain.LocalAlarmManager;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.domain.NBWifiBean;
import com.dalnero.cube.domain.RtrivrClass;
import com.dalnero.cube.multiconnectprofile.BleManager;
import com.dalnero.cube.multiconnectprofile.ProximityManager;
import com.dalnero.cube.multiconnectprofile.ProximityManagerCallbacks;
import com.dalnero.cube.net.AddCookiesInterceptor;
import com.dalnero.cube.net.api.RetrofitService;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.model.SmartReminderBean;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.cube.utility.bean.AccountBean;
import com.dalnero.cube.utility.bean.BoundDevice;
import com.dalnero.cube.utility.bean.DeviceInfoBean;
import com.dalnero.cube.utility.bean.LocationInfo;
import com.dalnero.cube.utility.bean.PhoneInfo;
import com.dalnero.cube.utility.bean.Positions;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.db.UserModel;
import com.dalnero.nbiot.db.UserModelDao;
import com.dalnero.nbiot.model.PermissionsBean;
import com.dalnero.nbiot.model.StripeComBean;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.nbiot.utils.StringsubstrUtil;
import com.dalnero.nbiot.utils.VersionComparison;
import com.lzy.okgo.callback.StringCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Receivers, EventBus subscribers and every job posted to mHandler run on the main looper. Tags
 * live in mBleDeviceList plus per-MAC maps (mProximityMap, mRssiMap, mAlarmMap); trackers live in
 * mNBDeviceMap. Every map key goes through key(), so a lower-case and an upper-case form of the
 * same MAC reach the same entry.
 */
public class BleProfileService extends Service implements ProximityManagerCallbacks {

    private static final String TAG = "BleProfileService";

    // ======================================================================================
    // 常量 / constants
    // ======================================================================================

    /** 最多可绑定的蓝牙标签数 */
    public static final int LINK_DEVICE_MAX = 8;

    /**
     * Low-importance channel for the ongoing foreground notification. ALERT_CHANNEL_ID is the
     * high-importance channel for separation alerts. createNotificationChannel creates both on API
     * 26 and above.
     */
    private static final String CHANNEL_ID = "cube_service_channel";
    private static final String ALERT_CHANNEL_ID = "cube_alert_channel";
    /**
     * Id of the ongoing notification. goForeground and updateForegroundNotification both post
     * under it, so a refresh replaces the notification shown instead of adding one.
     */
    private static final int FOREGROUND_ID = 0x1001;
    /**
     * Separation alerts post under this base plus the tag's slot index, giving one replaceable
     * alert per slot. closeAllLocalAlarm cancels the same range for every current index.
     */
    private static final int ALERT_NOTIFY_BASE = 0x2000;

    /** BleDeviceManager 状态: 0 空, 2 已分配未连接, 3 连接中, 4 已连接 */
    private static final int STATE_EMPTY = 0;
    /**
     * Only 2, 3 and 4 are ever assigned in this class. 0, the STATE_EMPTY value, is what
     * getConnState and getConnectState return when no slot matches.
     */
    private static final int STATE_DISCONNECTED = 2;
    private static final int STATE_CONNECTING = 3;
    private static final int STATE_CONNECTED = 4;

    /** 登录状态: 0 已登录已验证, -1 无网络, -100 未验证, -255 未登录/登录中, -3 访客 */
    private static final int LOGIN_OK = 0;
    /**
     * mEmailLogInState holds one of these. LOGIN_NONE is also set while a sign-in request is in
     * flight, and LOGIN_NO_NETWORK after a request fails with code -1.
     */
    private static final int LOGIN_NO_NETWORK = -1;
    private static final int LOGIN_NOT_VERIFIED = -100;
    private static final int LOGIN_NONE = -255;
    private static final int LOGIN_GUEST = -3;

    /**
     * Milliseconds. RSSI is read every 2 s while connected, a dropped link is retried 5 s later,
     * the periodic refresh runs every 10 s, and each scan window lasts 10 s before
     * mScanStopRunnable decides whether to scan again.
     */
    private static final long RSSI_INTERVAL = 2000;
    private static final long RECONNECT_DELAY = 5000;
    private static final long DEVICES_LIST_INTERVAL = 10000;
    private static final long SCAN_PERIOD = 10000;
    /**
     * Id of the periodic BleJobService job. Scheduling again with the same id replaces the earlier
     * job rather than adding a second one.
     */
    private static final int KEEP_ALIVE_JOB_ID = 0x3001;

    /**
     * Actions and extras of the local broadcasts the screens listen for. They go through
     * LocalBroadcastManager, so they never leave this process.
     */
    private static final String ACTION_CONNECTION_STATE = "com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE";
    private static final String ACTION_CONNECTION_STATE_NB = "com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB";
    private static final String ACTION_RSSI_VALUE = "com.shenzhen.android.cube.proximity.BROADCAST_RSSI_VALUE";
    private static final String ACTION_BATTERY_LEVEL = "com.shenzhen.android.cube.proximity.BROADCAST_BATTERY_LEVEL";
    private static final String ACTION_FINBUTTON_STATE = "com.shenzhen.android.cube.proximity.BROADCAST_FINBUTTON_STATE";
    private static final String ACTION_GOOGLEPLAY_RATE = "com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE";
    private static final String ACTION_READY_DFU = "com.shenzhen.android.cube.ready_dfu";
    private static final String ACTION_READY_NB_DFU = "com.shenzhen.android.cube.ready_nb_dfu";
    private static final String ACTION_READY_NB_91_DFU = "com.shenzhen.android.cube.ready_nb_91_dfu";
    private static final String ACTION_READY_NB_V2_NCS = "com.shenzhen.android.cube.ready_nb_v2_ncs";
    private static final String ACTION_FORGOTPASSWORD = "com.dalnero.cube.BROADCAST_FORGOTPASSOWRD_STATE";
    /**
     * Usually carries a slot index. ACTION_BATTERY_LEVEL instead puts the BleDeviceManager itself
     * under this key, as a BleConnStateData.
     */
    private static final String EXTRA_DEVICE_OBJECT = "com.dalnero.cube.EXTRA_DEVICE_OBJECT";
    private static final String EXTRA_DEVICE_MAC = "com.dalnero.cube.EXTRA_DEVICE_MAC";
    private static final String EXTRA_RSSI_VALUE = "com.shenzhen.android.cube.proximity.EXTRA_RSSI_VALUE";

    /**
     * Holds service_kill_count, which Command31_ReportServiceKillCount reads and resets.
     * COOKIE_PREF holds session cookies per host; the interceptor in initRetrofit writes it and
     * clearAccount wipes it.
     */
    private static final String PREFS_SERVICE = "cube_service_prefs";
    private static final String COOKIE_PREF = "cookies_prefs";

    // ======================================================================================
    // 字段 / fields
    // ======================================================================================

    private final IBinder mBinder = new LocalBinder();
    /**
     * Main-looper handler. Scan windows, reconnects, RSSI polling, trace timers, the periodic
     * refresh and every network result run through it, and onDestroy drops all pending ones at
     * once.
     */
    private Handler mHandler;
    /**
     * Null on a phone without Bluetooth. isBluetoothOn and remoteDevice check for that before use.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLeScanner;
    /**
     * True from a successful startScan until stopScan or onScanFailed. It keeps startScan from
     * opening a second scan.
     */
    private boolean isScanning = false;

    /** 蓝牙标签槽位 */
    private final List<BleDeviceManager> mBleDeviceList = new ArrayList<>();
    /** 每个连接一个 ProximityManager，key 为大写MAC */
    private final Map<String, ProximityManager> mProximityMap = new HashMap<>();
    /**
     * mRssiMap holds each tag's averaging buffer and mAlarmMap its phone/tag alarm state.
     * addBleSlot creates both entries and removeBleSlot drops them with the slot.
     */
    private final Map<String, RssiManager> mRssiMap = new HashMap<>();
    private final Map<String, LocalAlarmManager> mAlarmMap = new HashMap<>();
    /** 服务器上的标签信息 */
    private final Map<String, DeviceInfoBean> mDeviceInfoMap = new HashMap<>();
    /**
     * Raw device object from the server list or bind reply, kept beside the parsed DeviceInfoBean.
     * getNetDeviceState reads isLost from it for addresses without a local slot.
     */
    private final Map<String, JSONObject> mDeviceJsonMap = new HashMap<>();
    /**
     * Last firmware text seen per MAC, from a tag's software-version read or a tracker's 0x10/0x05
     * reply. checkTagFirmware compares new reads against it.
     */
    private final Map<String, String> mFirmwareMap = new HashMap<>();
    /**
     * Charging flag from a tag battery frame. getCharging prefers it over the slot's own
     * getIsRecharge.
     */
    private final Map<String, Integer> mChargingMap = new HashMap<>();
    /**
     * Connection state last handed out per address by getMarkerOptions, used to skip unchanged
     * markers.
     */
    private final Map<String, Integer> mLastMarkerState = new HashMap<>();
    /** NB Tracker，key 为大写 BLE MAC */
    private final Map<String, NBDeviceBean> mNBDeviceMap = new LinkedHashMap<>();
    /**
     * Tracker ring flag per MAC (1 ringing, 0 not). targetNBAlarm and the tracker's 0x10/0x01
     * reply both set it.
     */
    private final Map<String, Integer> mNBAlarmFlag = new HashMap<>();
    /**
     * Duration passed with the last trace start command, per tracker.
     */
    private final Map<String, Integer> mNBTraceTime = new HashMap<>();

    /**
     * Slot index selected on the map screen. -2 matches no slot, so setDeviceLocation updates
     * nothing until setSelectIndex is called.
     */
    private int mSelectIndex = -2;
    /**
     * Set by the screens through setCurrActivity; onUnbind clears it.
     */
    private boolean isCurrActivity = false;
    /**
     * Last phone location from setCurrLocation or setDeviceLocation. While it is null, lost
     * positions are deferred (see recordLostLocation).
     */
    private Location mCurrLocation;
    private String mNowAddr = "";

    /**
     * Starts as LOGIN_NONE; restoreLoginState in onCreate sets it from the saved credentials.
     */
    private int mEmailLogInState = LOGIN_NONE;
    /**
     * True only with a signed-in account. It gates the location, firmware, found and settings
     * reports, and the 401/403 event in enqueue.
     */
    private boolean mEmailLogIn = false;
    /** 访客模式下服务器给的匿名会话 */
    private boolean mHasGuestSession = false;

    /** 添加新设备 */
    private boolean isAddNewDevice = false;
    /**
     * Product type the add screen asked for; empty accepts any supported tag type.
     */
    private String mAddProductType = "";
    /**
     * Slot of the tag being added. onTagReady clears it once the tag connects and is saved; cancel
     * or bind failure also clears it. onDeviceScanned ignores new candidates while it is set, so
     * only one add runs at a time.
     */
    private BleDeviceManager mPendingNewDevice;

    /**
     * isTimedUpdates guards mDevicesListRunnable. isForeground records whether startForeground
     * succeeded, so the notification is refreshed only while it is shown.
     */
    private boolean isTimedUpdates = false;
    private boolean isForeground = false;

    private RetrofitService mRetrofitService;
    /**
     * Kept so onDestroy can cancel every pending call.
     */
    private OkHttpClient mHttpClient;
    /** 已发给追踪器、等待应答的安全区 WiFi MAC (按设备 MAC) */
    private final java.util.Map<String, String> mSafePlaceWifiSent = new java.util.HashMap<>();
    private DeviceModelDao deviceModelDao;
    private UserModelDao userModelDao;
    /**
     * Turns JSONObjects into request beans, and response beans back into text in enqueue.
     */
    private final Gson gson = new Gson();

    /**
     * Binding screens call getService to reach this instance directly, which only works within the
     * same process.
     */
    public class LocalBinder extends Binder {
        public BleProfileService getService() {
            return BleProfileService.this;
        }
    }

    // ======================================================================================
    // 生命周期 / lifecycle
    // ======================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.i(TAG, "onCreate");
        // Created before anything else because startScan below already posts its scan timer to it.
        mHandler = new Handler(Looper.getMainLooper());
        // Receivers read this flag to decide whether to start the service; onDestroy clears it.
        MyApplication.isServiceRunning = true;

        // The three SQLite managers must be initialised before loadLocalDevices and addBleSlot
        // open them below.
        BleConnectedRecordDBManager.initializeInstance(getApplicationContext());
        BleSettingsRecordDBManager.initializeInstance(getApplicationContext());
        LostRecordDBManager.initializeInstance(getApplicationContext());

        // ObjectBox-backed DAOs. loadNBDevices, the tracker commands and the login code depend on
        // them.
        deviceModelDao = new DeviceModelDao(this);
        userModelDao = new UserModelDao(this);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Order matters here. The Retrofit client must exist before any request is made, and on
        // API 26+ the channel must exist before startForeground can post into it.
        initRetrofit();
        createNotificationChannel();
        goForeground();

        // EventBus throws if a subscriber registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The local receiver takes the app's own broadcasts. The system receiver takes adapter
        // on/off changes and bonding changes.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeLocalIntentFilter());
        registerReceiver(mSystemReceiver, makeSystemIntentFilter());

        // Login state is restored first. Tag slots are then rebuilt from SQLite and trackers from
        // ObjectBox, and a scan starts so every bound device in range gets connected.
        restoreLoginState();
        loadLocalDevices();
        loadNBDevices();
        startScan();

        // 保活: 定时任务 (BleJobService) 拉起服务, BleWorker 定时扫描
        ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(KEEP_ALIVE_JOB_ID,
                new ComponentName(this, BleJobService.class)).setPeriodic(15 * 60 * 1000L).build());
        // KEEP leaves an already queued BleWorker untouched, so re-creating the service does not
        // restart its 15-minute period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("BleWorker", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(BleWorker.class, 15, TimeUnit.MINUTES).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without the extra, or the null intent of a sticky restart, gives -1. That
        // takes the default branch and reconnects everything.
        int buttonType = intent != null ? intent.getIntExtra("buttonType", -1) : -1;
        LogUtils.i(TAG, "onStartCommand buttonType=" + buttonType);
        // Re-enters the foreground if an earlier attempt failed or cancelLocalForegroundService
        // ran.
        if (!isForeground) {
            goForeground();
        }
        // Only 4 skips reconnecting. A lost WiFi connection can end a WiFi safe zone, so each
        // tag's safe state is recomputed and pushed instead.
        switch (buttonType) {
            case 1:     // 蓝牙打开
            case 3:     // 用户解锁
            case 5:     // WiFi 连接
                reconnectAll();
                break;
            case 4:     // WiFi 断开, 安全区域可能失效
                checkSafeZoneAll();
                break;
            default:    // -1 开机/屏幕启动
                reconnectAll();
                break;
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last screen has unbound, so no screen is marked current any more.
        isCurrActivity = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogUtils.i(TAG, "onDestroy");
        MyApplication.isServiceRunning = false;
        // Teardown order: stop the timers and the scan, drop every queued handler job, and cancel
        // HTTP calls so no result runs on a dead service. Only then are the listeners
        // unregistered, before alarms and GATT connections are closed.
        stopTimedUpdatesDevicesList();
        stopScan();
        mHandler.removeCallbacksAndMessages(null);
        if (mHttpClient != null) mHttpClient.dispatcher().cancelAll(); // 服务已停止, 不再回调
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        // unregisterReceiver throws when the receiver is not registered; that failure is only
        // logged.
        try {
            unregisterReceiver(mSystemReceiver);
        } catch (Exception e) {
            LogUtils.e(TAG, "unregister system receiver " + e);
        }
        closeAllLocalAlarm();
        // Closes every GATT connection, tags and trackers alike, before the map is cleared.
        for (ProximityManager pm : new ArrayList<>(mProximityMap.values())) {
            pm.closeBleGatt("onDestroy");
        }
        mProximityMap.clear();
        super.onDestroy();
        // 服务被停: ServiceRestartReceiver 重新启动它
        sendBroadcast(new Intent(this, ServiceRestartReceiver.class));
    }

    // ======================================================================================
    // 前台服务 / foreground service
    // ======================================================================================

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
            NotificationChannel alert = new NotificationChannel(ALERT_CHANNEL_ID,
                    getString(R.string.app_name) + " alert", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(alert);
        }
    }

    /**
     * The text counts connected tags only; trackers are not included. For example, 2 of 3 slots at
     * STATE_CONNECTED gives "2/3 connected". Tapping opens the device list, and CLEAR_TOP reuses
     * an existing instance.
     */
    private Notification buildForegroundNotification() {
        Intent intent = new Intent(this, NewDeviceListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 belongs to this notification. Separation alerts use index + 1, so their
        // PendingIntents stay distinct. A mutability flag is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int connected = 0;
        for (BleDeviceManager dm : mBleDeviceList) {
            if (dm.getConnState() == STATE_CONNECTED) connected++;
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(connected + "/" + mBleDeviceList.size() + " connected")
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    /**
     * 前台服务 (Q 以上带 connectedDevice 类型)
     */
    public void startLocalForegroundService() {
        goForeground();
        // Also saves the run-in-background flag that cancelLocalForegroundService clears.
        DateUtil.saveRunBackgroundFlag(this, true);
    }

    /**
     * On API 29+ the connectedDevice type is passed explicitly. startForeground can throw, for
     * example when a foreground start from the background is not allowed; the failure then leaves
     * isForeground false and is only logged.
     */
    private void goForeground() {
        try {
            Notification notification = buildForegroundNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(FOREGROUND_ID, notification);
            }
            isForeground = true;
        } catch (Exception e) {
            LogUtils.e(TAG, "startForeground failed " + e);
        }
    }

    /**
     * Removes the ongoing notification, through the flag overload on API 24+ and the boolean one
     * before that. The service keeps running in the background afterwards.
     */
    public void cancelLocalForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        isForeground = false;
        DateUtil.saveRunBackgroundFlag(this, false);
    }

    private void updateForegroundNotification() {
        // Does nothing while not in the foreground, so a refresh never brings the notification
        // back after cancelLocalForegroundService.
        if (!isForeground) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(FOREGROUND_ID, buildForegroundNotification());
    }

    // ======================================================================================
    // 广播接收 / receivers
    // ======================================================================================

    private static IntentFilter makeLocalIntentFilter() {
        // mLocalReceiver handles every action registered here. The four smart-alert and quiet-zone
        // actions at the end fall into its default branch.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.shenzhen.android.cube.addnewdevice_startscan");
        filter.addAction("com.shenzhen.android.cube.addnewdevice_delete");
        filter.addAction("com.shenzhen.android.cube.boundnewdevice_fail_delete");
        filter.addAction("com.shenzhen.android.cube.startscan_onopen");
        filter.addAction("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE");
        filter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_BLUETOOTH_OFF");
        filter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_BLUETOOTH_ON");
        filter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_ACTION_SHUTDOWN");
        filter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
        filter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_NB_ExitDFUMode");
        filter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_NB_DFU_FAIL");
        filter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_DFU_SUSESS");
        filter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_NB_DFU_READY");
        filter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_DFU_READY");
        filter.addAction("com.dalnero.cube.service.BROADCAST_REQUEST_SMARTALERT_UPDATE");
        filter.addAction("com.dalnero.cube.service.BROADCAST_REQUEST_QUIETZONE_UPDATE");
        filter.addAction("com.dalnero.cube.service.BROADCAST_REQUEST_QUIETZONE_DELETE");
        filter.addAction("com.dalnero.cube.service.BROADCAST_REQUEST_QUIETZONE_ENABLED_STATE");
        return filter;
    }

    /**
     * Only two system actions: adapter state, for reconnect or teardown, and bond state, so a tag
     * that just finished pairing gets connected.
     */
    private static IntentFilter makeSystemIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return filter;
    }

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            LogUtils.i(TAG, "local broadcast " + action);
            switch (action) {
                case "com.shenzhen.android.cube.addnewdevice_startscan":
                    // Switches scanning into add mode. restartScan reopens the scan in low-latency
                    // mode, and onDeviceScanned starts offering unknown tags.
                    isAddNewDevice = true;
                    mAddProductType = intent.getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE");
                    // A missing product type becomes empty, which accepts any supported type.
                    if (mAddProductType == null) mAddProductType = "";
                    restartScan();
                    break;
                case "com.shenzhen.android.cube.addnewdevice_delete":
                    isAddNewDevice = false;
                    // A null address means the screen cancelled: the pending slot is dropped only
                    // if it never connected.
                    removePendingNewDevice(null);
                    break;
                case "com.shenzhen.android.cube.boundnewdevice_fail_delete":
                    isAddNewDevice = false;
                    // With an address, the pending slot is removed even if it connected, because
                    // binding it to the account failed.
                    removePendingNewDevice(intent.getStringExtra("com.shenzhen.android.cube.proximity.EXTRA_DEVICE"));
                    break;
                case "com.shenzhen.android.cube.startscan_onopen":
                case "com.shenzhen.android.cube.proximity.BROADCAST_BLUETOOTH_ON":
                    reconnectAll();
                    break;
                case "com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE":
                    checkSafeZoneAll();
                    break;
                case "com.shenzhen.android.cube.proximity.BROADCAST_BLUETOOTH_OFF":
                case "com.shenzhen.android.cube.proximity.BROADCAST_ACTION_SHUTDOWN":
                    onBluetoothOff();
                    break;
                case "com.shenzhen.android.cube.proximity.BROADCAST_DFU_READY": {
                    // 标签进入 SUOTA: 断开服务的连接，交给升级流程
                    BleDeviceManager dm = getDeviceManager(intent.getIntExtra(EXTRA_DEVICE_OBJECT, -1));
                    // A missing or out-of-range index (-1) finds no slot and nothing happens.
                    // writeReadyDFU asks the tag to prepare. setDFUing keeps the scan and
                    // reconnect paths from connecting it again, because both skip devices in
                    // update mode.
                    if (dm != null) {
                        dm.setDFUing(true);
                        ProximityManager pm = mProximityMap.get(key(dm.getAddress()));
                        if (pm != null) pm.writeReadyDFU();
                    }
                    break;
                }
                case "com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode":
                    // Leaving update mode clears the flag on every tag, not only the updated one,
                    // and then reconnects all of them.
                    for (BleDeviceManager dm : mBleDeviceList) {
                        dm.setDFUing(false);
                    }
                    reconnectAll();
                    break;
                case "com.shenzhen.android.cube.proximity.BROADCAST_NB_DFU_READY":
                    // Only trackers already marked updatable enter update mode; the others keep
                    // reconnecting.
                    for (NBDeviceBean nb : mNBDeviceMap.values()) {
                        if (nb.isCandfu) nb.isDFUing = true;
                    }
                    break;
                case "com.shenzhen.android.cube.proximity.BROADCAST_NB_ExitDFUMode":
                case "com.shenzhen.android.cube.proximity.BROADCAST_NB_DFU_FAIL":
                case "com.shenzhen.android.cube.proximity.BROADCAST_DFU_SUSESS":
                    // Any end of a tracker update, failed or successful, clears both update flags
                    // on every tracker and reconnects.
                    for (NBDeviceBean nb : mNBDeviceMap.values()) {
                        nb.isDFUing = false;
                        nb.isN91DFUing = false;
                    }
                    reconnectAll();
                    break;
                default:
                    // smart alert / quiet zone 设置变化: 重新读取设置并检查安全区
                    reloadAllSettings();
                    checkSafeZoneAll();
                    break;
            }
        }
    };

    private final BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only the final ON and OFF states act; the turning-on and turning-off states are
                // ignored here.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    reconnectAll();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    onBluetoothOff();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (device != null) {
                    LogUtils.i(TAG, "bond state " + device.getAddress() + " -> " + bond);
                    // Bonding started in connectDevice completes here. A matching tag is connected
                    // again unless already connected; trackers are not handled on this path.
                    if (bond == BluetoothDevice.BOND_BONDED) {
                        BleDeviceManager dm = getDeviceManager(device.getAddress());
                        if (dm != null && dm.getConnState() != STATE_CONNECTED) {
                            connectDevice(dm);
                        }
                    }
                }
            }
        }
    };

    // ======================================================================================
    // 设备列表 / device slots
    // ======================================================================================

    private static String key(String mac) {
        // Canonical map key: the MAC upper-cased with a fixed locale, so locale-specific case
        // rules cannot change it. For example, "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF".
        // null becomes "" so lookups never throw.
        return mac == null ? "" : mac.toUpperCase(Locale.US);
    }

    /**
     * 从 SQLite 读取已绑定的标签
     */
    private void loadLocalDevices() {
        // Reads every record in one open/close pair and closes even if reading throws. addBleSlot
        // merges into existing slots, so calling this again (the guest list request) adds no
        // duplicates.
        List<BleConnStateData> records;
        BleConnectedRecordDBManager.getInstance().openDatabase();
        try {
            records = BleConnectedRecordDBManager.getInstance().getRecordList();
        } finally {
            BleConnectedRecordDBManager.getInstance().closeDatabase();
        }
        for (BleConnStateData record : records) {
            addBleSlot(record);
        }
        LogUtils.i(TAG, "loadLocalDevices " + mBleDeviceList.size());
    }

    /**
     * 从 ObjectBox 读取已绑定的 Tracker
     */
    private void loadNBDevices() {
        // A DAO failure is logged, and the trackers loaded before it stay in the map.
        try {
            List<DeviceModel> list = deviceModelDao.queryForAll();
            for (DeviceModel model : list) {
                putNBDevice(model);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "loadNBDevices " + e);
        }
    }

    /**
     * Creates or refreshes the slot for one tag, and returns null for a null record or an empty
     * address. An existing slot, matched ignoring case, only receives copyInfo. A new slot gets a
     * BluetoothDevice when the address is valid, otherwise just the MAC and name. It starts
     * disconnected and gets its RSSI buffer, its alarm manager and the saved lost record.
     */
    private BleDeviceManager addBleSlot(BleConnStateData data) {
        if (data == null || TextUtils.isEmpty(data.getAddress())) return null;
        BleDeviceManager exist = getDeviceManager(data.getAddress());
        if (exist != null) {
            copyInfo(data, exist);
            return exist;
        }
        BleDeviceManager dm = new BleDeviceManager(this);
        // Without an adapter, or with an invalid address, the slot keeps only the MAC;
        // connectDevice tries remoteDevice again later.
        BluetoothDevice device = remoteDevice(data.getAddress());
        if (device != null) {
            // The display name comes from getUserName here (null becomes empty) but from getName
            // in the fallback branch.
            dm.setBleDevice(device, data.getUserName() == null ? "" : data.getUserName());
        } else {
            dm.setDeviceMac(data.getAddress(), data.getName());
        }
        copyInfo(data, dm);
        // New slots always start disconnected, whatever state the record holds.
        dm.setConnState(STATE_DISCONNECTED);
        mBleDeviceList.add(dm);
        mRssiMap.put(key(data.getAddress()), new RssiManager());
        final String address = data.getAddress();
        // The alarm manager receives the index the slot has now, the last position in the list;
        // its close callback works with the captured address instead.
        mAlarmMap.put(key(address), new LocalAlarmManager(this, mBleDeviceList.size() - 1,
                new LocalAlarmManager.OnAlarmCloseListener() {
                    @Override
                    public void onListener(int index) {
                        sendFindButtonState(address);
                    }
                }));
        // Loads the tag's last lost position, so the map and the lost-time getters have data
        // before any new disconnect.
        LostRecordDBManager.getInstance().openDatabase();
        try {
            dm.setLostData(LostRecordDBManager.getInstance().queryByMac(address));
        } finally {
            LostRecordDBManager.getInstance().closeDatabase();
        }
        return dm;
    }

    /**
     * Text and ringtone fields are copied only when non-empty or positive, so a sparse record
     * never wipes known data; isNetMac and mark state are always copied. For example, a server
     * record with ringToneVol 0 keeps the slot's current volume.
     */
    private void copyInfo(BleConnStateData from, BleConnStateData to) {
        if (from.getName() != null) to.setName(from.getName());
        if (from.getProductName() != null) to.setProductName(from.getProductName());
        if (from.getHardware() != null) to.setHardware(from.getHardware());
        to.setIsNetMac(from.getIsNetMac());
        if (!TextUtils.isEmpty(from.getCategory())) to.setCategory(from.getCategory());
        if (from.getRingToneMax() > 0) to.setRingToneMax(from.getRingToneMax());
        if (from.getRingToneVol() > 0) to.setRingToneVol(from.getRingToneVol());
        if (!TextUtils.isEmpty(from.getImagePath())) to.setImagePath(from.getImagePath());
        to.setMarkstate(from.getMarkstate());
    }

    private BluetoothDevice remoteDevice(String address) {
        // checkBluetoothAddress accepts only upper-case hex, hence key(). getRemoteDevice throws
        // for an invalid address, which the catch turns into null.
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(key(address))) return null;
        try {
            return mBluetoothAdapter.getRemoteDevice(key(address));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Full removal. It closes the connection, stops any alarm, drops the per-tag maps and the
     * slot, then deletes the tag's connected, settings and lost records from SQLite. The indices
     * of later slots shift down by one.
     */
    private void removeBleSlot(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        if (dm == null) return;
        ProximityManager pm = mProximityMap.remove(key(address));
        if (pm != null) {
            pm.closeBleGatt("removeBleSlot");
        }
        LocalAlarmManager alarm = mAlarmMap.remove(key(address));
        if (alarm != null) alarm.closeAlarm();
        mRssiMap.remove(key(address));
        dm.removeBleDevice();
        mBleDeviceList.remove(dm);

        BleConnectedRecordDBManager.getInstance().openDatabase();
        BleConnectedRecordDBManager.getInstance().deleteDevRecord(address);
        BleConnectedRecordDBManager.getInstance().closeDatabase();
        BleSettingsRecordDBManager.getInstance().openDatabase();
        BleSettingsRecordDBManager.getInstance().deleteDevRecord(address);
        BleSettingsRecordDBManager.getInstance().closeDatabase();
        LostRecordDBManager.getInstance().openDatabase();
        LostRecordDBManager.getInstance().deleteRecord(address);
        LostRecordDBManager.getInstance().closeDatabase();
        updateForegroundNotification();
    }

    /**
     * Iterates a copy because removeBleSlot edits mBleDeviceList. The final deleteAllRecord also
     * clears records that had no slot.
     */
    private void removeAllBleSlots() {
        for (BleDeviceManager dm : new ArrayList<>(mBleDeviceList)) {
            removeBleSlot(dm.getAddress());
        }
        BleConnectedRecordDBManager.getInstance().openDatabase();
        BleConnectedRecordDBManager.getInstance().deleteAllRecord();
        BleConnectedRecordDBManager.getInstance().closeDatabase();
    }

    /**
     * Creates or updates a tracker entry from its DeviceModel. Missing strings become empty, and
     * the product name defaults to "GPS Tracker". Firmware, modem version and ICCID are
     * overwritten only when present, so values read over Bluetooth survive a server sync.
     */
    private void putNBDevice(DeviceModel model) {
        if (model == null || TextUtils.isEmpty(model.mac)) return;
        NBDeviceBean nb = mNBDeviceMap.get(key(model.mac));
        if (nb == null) {
            nb = new NBDeviceBean();
            nb.setConnState(STATE_DISCONNECTED);
            mNBDeviceMap.put(key(model.mac), nb);
        }
        nb.mac = model.mac;
        nb.setAddress(model.mac);
        nb.setImei(model.imei == null ? "" : model.imei);
        nb.setName(model.name);
        nb.setProductName(TextUtils.isEmpty(model.type) ? "GPS Tracker" : model.type);
        nb.setHardware(model.hardware);
        nb.setCategory(model.category == null ? "" : model.category);
        nb.setImagePath(model.deviceImageURL == null ? "" : model.deviceImageURL);
        nb.setCarriers(model.carriers == null ? "" : model.carriers);
        nb._id = model._id == null ? "" : model._id;
        if (model.firmware != null) nb.firmware = model.firmware;
        if (model.modemVersion != null) nb.modemVersion = model.modemVersion;
        if (model.iccid != null) nb.iccid = model.iccid;
        nb.setLiveState(model.liveStatus);
        nb.setIsInSafePlace(model.isInSafePlace ? 1 : 0);
        // The server battery value is used only while not connected, since a connected tracker
        // reports its battery live. For example, "85" gives 85, "" gives -1, and a non-number
        // falls back to lastBatteryLevel.
        if (nb.getConnState() != STATE_CONNECTED) {
            try {
                nb.setBatteryPercent(TextUtils.isEmpty(model.battery) ? -1 : Integer.parseInt(model.battery));
            } catch (NumberFormatException e) {
                nb.setBatteryPercent(model.lastBatteryLevel);
            }
        }
    }

    /**
     * Removes the tracker from memory and closes its connection. Its ObjectBox record is deleted
     * only if the tracker was in the map.
     */
    private void removeNBDevice(String mac) {
        NBDeviceBean nb = mNBDeviceMap.remove(key(mac));
        ProximityManager pm = mProximityMap.remove(key(mac));
        if (pm != null) pm.closeBleGatt("removeNBDevice");
        if (nb != null) {
            DeviceModel model = deviceModelDao.queryByMac(mac);
            if (model != null) {
                try {
                    deviceModelDao.delete(model);
                } catch (Exception e) {
                    LogUtils.e(TAG, "delete model " + e);
                }
            }
        }
    }

    /**
     * Tags come first in slot order, then trackers in insertion order (LinkedHashMap). Positions
     * from getDeviceListIndex refer to this combined list, not to mBleDeviceList.
     */
    public List<BleConnStateData> getConnStateList() {
        List<BleConnStateData> list = new ArrayList<>();
        list.addAll(mBleDeviceList);
        list.addAll(mNBDeviceMap.values());
        return list;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<BleDeviceManager> getBLEDeviceList() {
        return mBleDeviceList;
    }

    public int bleMangerLength() {
        return mBleDeviceList.size();
    }

    public BleDeviceManager getDeviceManager(int index) {
        if (index < 0 || index >= mBleDeviceList.size()) return null;
        return mBleDeviceList.get(index);
    }

    public BleDeviceManager getDeviceManager(String address) {
        if (address == null) return null;
        for (BleDeviceManager dm : mBleDeviceList) {
            if (address.equalsIgnoreCase(dm.getAddress())) return dm;
        }
        return null;
    }

    /**
     * Index in mBleDeviceList, the value the local broadcasts carry as EXTRA_DEVICE_OBJECT; -1 if
     * absent.
     */
    public int getBleDeviceIndex(String address) {
        if (address == null) return -1;
        for (int i = 0; i < mBleDeviceList.size(); i++) {
            if (address.equalsIgnoreCase(mBleDeviceList.get(i).getAddress())) return i;
        }
        return -1;
    }

    /**
     * Builds the combined list on every call, so trackers count after all tags; for example, with
     * 3 tags the first tracker is at 3.
     */
    public int getDeviceListIndex(String address) {
        List<BleConnStateData> list = getConnStateList();
        for (int i = 0; i < list.size(); i++) {
            if (address != null && address.equalsIgnoreCase(list.get(i).getAddress())) return i;
        }
        return -1;
    }

    public void setSelectIndex(int index) {
        mSelectIndex = index;
    }

    public void setCurrActivity(boolean curr) {
        isCurrActivity = curr;
    }

    /**
     * 列表界面为每个记录请求一个按钮: 确保槽位存在并开始连接
     */
    public void createButton(BleConnStateData data) {
        if (data == null || TextUtils.isEmpty(data.getAddress())) return;
        // A tracker is connected only once its BluetoothDevice is known, from a scan or setNB2Map;
        // otherwise it waits for the scan.
        if (mNBDeviceMap.containsKey(key(data.getAddress()))) {
            NBDeviceBean nb = mNBDeviceMap.get(key(data.getAddress()));
            if (nb.getConnState() != STATE_CONNECTED && nb.bleDevice != null) {
                connectNBDevice(nb);
            }
            return;
        }
        // A tag gets its slot created or refreshed, and is connected unless it is already
        // connected or connecting.
        BleDeviceManager dm = addBleSlot(data);
        if (dm != null && dm.getConnState() != STATE_CONNECTED && dm.getConnState() != STATE_CONNECTING) {
            connectDevice(dm);
        }
    }

    // ======================================================================================
    // 扫描 / scan
    // ======================================================================================

    private boolean hasScanPermission() {
        // BLUETOOTH_SCAN is a runtime permission only from API 31; before that this check always
        // passes, and location permission is not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private boolean isBluetoothOn() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    private void startScan() {
        // Returns silently while already scanning, with Bluetooth off, without permission or
        // without a scanner. Low latency is used only in add mode; otherwise balanced mode saves
        // power.
        if (isScanning || !isBluetoothOn() || !hasScanPermission()) return;
        mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mLeScanner == null) return;
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(isAddNewDevice ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED)
                .build();
        try {
            // With null filters every advertisement reaches mScanCallback, and onDeviceScanned
            // picks out bound devices and new candidates.
            mLeScanner.startScan(null, settings, mScanCallback);
            isScanning = true;
            LogUtils.i(TAG, "startScan addNew=" + isAddNewDevice);
        } catch (Exception e) {
            LogUtils.e(TAG, "startScan " + e);
        }
        // Each call restarts the 10 s window. The timer is posted even if startScan threw, so the
        // stop/restart cycle keeps running.
        mHandler.removeCallbacks(mScanStopRunnable);
        mHandler.postDelayed(mScanStopRunnable, SCAN_PERIOD);
    }

    private void stopScan() {
        // The pending stop is cancelled even when not scanning, so an explicit stop also ends the
        // cycle.
        mHandler.removeCallbacks(mScanStopRunnable);
        if (!isScanning) return;
        isScanning = false;
        try {
            // The scanner is stopped only while the adapter is on; failures are logged.
            if (mLeScanner != null && isBluetoothOn()) mLeScanner.stopScan(mScanCallback);
        } catch (Exception e) {
            LogUtils.e(TAG, "stopScan " + e);
        }
    }

    /**
     * Used when add mode starts, so the new scan mode takes effect at once.
     */
    private void restartScan() {
        stopScan();
        startScan();
    }

    /** 扫描周期结束: 还有未连接的设备或在添加新设备时继续扫描 */
    private final Runnable mScanStopRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: all tags connected and no add in progress. The scan ends and stays off
            // until reconnectAll, a scheduled reconnect or another caller starts it again.
            stopScan();
            if (isAddNewDevice || hasDisconnectedDevice()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScan();
                    }
                }, 2000);
            }
        }
    };

    /**
     * Devices in update mode do not count, so a tag under SUOTA does not keep the scanner running.
     */
    private boolean hasDisconnectedDevice() {
        for (BleDeviceManager dm : mBleDeviceList) {
            if (dm.getConnState() != STATE_CONNECTED && !dm.isDFUing()) return true;
        }
        for (NBDeviceBean nb : mNBDeviceMap.values()) {
            if (nb.getConnState() != STATE_CONNECTED && !nb.isDFUing) return true;
        }
        return false;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceScanned(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) onDeviceScanned(r);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clears the flag so the next startScan can try again; the stop timer already posted
            // still runs.
            LogUtils.e(TAG, "onScanFailed " + errorCode);
            isScanning = false;
        }
    };

    /**
     * Handles one advertisement in priority order: a bound tag, then a bound tracker, then a
     * new-tag candidate in add mode.
     */
    private void onDeviceScanned(final ScanResult result) {
        final BluetoothDevice device = result.getDevice();
        if (device == null) return;
        ScanRecord record = result.getScanRecord();
        final byte[] scanRecord = record != null ? record.getBytes() : null;
        // Name from the advertisement, falling back to the device's cached name.
        final String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : device.getName();
        final String address = device.getAddress();

        // 已绑定的标签
        BleDeviceManager dm = getDeviceManager(address);
        if (dm != null) {
            // Keeps the device object from the first scan. The RSSI of a disconnected tag feeds
            // the average before the connect attempt.
            if (dm.getDevice() == null) dm.setDevice(device);
            if (dm.getConnState() == STATE_DISCONNECTED && !dm.isDFUing()) {
                onRssiValue(address, result.getRssi());
                connectDevice(dm);
            }
            return;
        }
        // 已绑定的 Tracker
        NBDeviceBean nb = mNBDeviceMap.get(key(address));
        if (nb != null) {
            // Always stores the latest BluetoothDevice for the tracker, which connectNBDevice and
            // reconnectAll need.
            nb.bleDevice = device;
            if (nb.getConnState() != STATE_CONNECTED && nb.getConnState() != STATE_CONNECTING && !nb.isDFUing) {
                connectNBDevice(nb);
            }
            return;
        }
        // 添加新设备
        if (isAddNewDevice && mPendingNewDevice == null && scanRecord != null) {
            // Candidates count only in add mode, with no other add pending and raw advertisement
            // bytes present. Nothing new is offered once LINK_DEVICE_MAX slots exist; with 8 tags,
            // for example, every candidate is skipped.
            if (mBleDeviceList.size() >= LINK_DEVICE_MAX) return;
            String productType = RtrivrClass.checkCubeProductType(this, device, name, scanRecord);
            // Trackers are never added this way. A product filter, when set, must match ignoring
            // case.
            if (TextUtils.isEmpty(productType) || "GPS Tracker".equals(productType)) return;
            if (!TextUtils.isEmpty(mAddProductType) && !productType.equalsIgnoreCase(mAddProductType)) return;
            BleConnStateData data = RtrivrClass.fromScanData(this, device, name, scanRecord, mAddProductType);
            if (data == null) return;
            // The category defaults to Key when the scan data gives none.
            if (TextUtils.isEmpty(data.getCategory())) data.setCategory("Key");
            LogUtils.i(TAG, "new device found " + data);
            NetMessageEvent event = new NetMessageEvent();
            event.setRequest("com.shenzhen.android.cube.BROADCAST_ADDASUSNEWDEVICE_CONNECTING");
            event.setBleConnStateData(data);
            event.setMacAddress(address);
            EventBus.getDefault().post(event);
            // Add mode ends after the first candidate is posted; the screen answers with
            // createConnectingButton. The current scan keeps its mode until its window ends.
            isAddNewDevice = false;
        }
    }

    // ======================================================================================
    // 连接 / connection
    // ======================================================================================

    private void connectDevice(BleDeviceManager dm) {
        // Starts a GATT connection for a tag. Does nothing without Bluetooth, during an update, or
        // while a connected manager exists. A stale manager is closed first, so only one
        // ProximityManager exists per MAC.
        if (dm == null || !isBluetoothOn() || dm.isDFUing()) return;
        BluetoothDevice device = dm.getDevice();
        if (device == null) {
            device = remoteDevice(dm.getAddress());
            if (device == null) return;
            dm.setDevice(device);
        }
        ProximityManager pm = mProximityMap.get(key(dm.getAddress()));
        if (pm != null && pm.isConnected()) return;
        if (pm != null) {
            pm.closeBleGatt("reconnect");
        }
        // The map key and the manager's id are both key(mac), so callbacks find their slot by that
        // address.
        pm = new ProximityManager(this, key(dm.getAddress()), false, device);
        pm.setGattCallbacks(this);
        mProximityMap.put(key(dm.getAddress()), pm);
        // The slot is marked connecting before the request, so the scan and reconnectAll, which
        // only act on STATE_DISCONNECTED, leave it alone.
        dm.setConnState(STATE_CONNECTING);
        dm.setIsConnecting(2);
        dm.setConnecting(true);
        dm.setConnectingGattTimeStamp(System.currentTimeMillis());
        // Pairing is requested only for unbonded tags with isNetMac 1. createBond needs
        // BLUETOOTH_CONNECT on API 31+ and otherwise throws SecurityException, which is logged.
        if (device.getBondState() == BluetoothDevice.BOND_NONE && dm.getIsNetMac() == 1) {
            // Dialog 标签需要绑定(配对), 配对后系统回调 ACTION_BOND_STATE_CHANGED
            try {
                device.createBond();
            } catch (SecurityException e) {
                LogUtils.e(TAG, "createBond " + e);
            }
        }
        // A refused request rolls the state back to disconnected, so the next scan or reconnect
        // retries.
        if (!pm.connectGattRequest(device)) {
            dm.setConnState(STATE_DISCONNECTED);
            dm.setIsConnecting(0);
            dm.setConnecting(false);
        }
        // Screens are told of the new state either way.
        sendConnectionState(dm.getAddress());
    }

    /**
     * Tracker counterpart of connectDevice, without pairing. The BluetoothDevice comes from the
     * last scan or from the MAC and is stored on the bean.
     */
    private void connectNBDevice(NBDeviceBean nb) {
        if (nb == null || !isBluetoothOn() || nb.isDFUing) return;
        BluetoothDevice device = nb.bleDevice != null ? nb.bleDevice : remoteDevice(nb.mac);
        if (device == null) return;
        nb.bleDevice = device;
        ProximityManager pm = mProximityMap.get(key(nb.mac));
        if (pm != null && pm.isConnected()) return;
        if (pm != null) pm.closeBleGatt("nb reconnect");
        pm = new ProximityManager(this, key(nb.mac), false, device);
        pm.setGattCallbacks(this);
        mProximityMap.put(key(nb.mac), pm);
        nb.setConnState(STATE_CONNECTING);
        nb.setIsConnecting(2);
        nb.connectingGattTimeStamp = System.currentTimeMillis();
        if (!pm.connectGattRequest(device)) {
            nb.setConnState(STATE_DISCONNECTED);
            nb.setIsConnecting(0);
        }
        sendNBConnectionState(nb.mac);
    }

    /**
     * Iterates over copies of both collections. Only disconnected devices are tried, and trackers
     * also need a known BluetoothDevice. The scan then catches devices that could not be connected
     * directly.
     */
    private void reconnectAll() {
        if (!isBluetoothOn()) return;
        for (BleDeviceManager dm : new ArrayList<>(mBleDeviceList)) {
            if (dm.getConnState() == STATE_DISCONNECTED) connectDevice(dm);
        }
        for (NBDeviceBean nb : new ArrayList<>(mNBDeviceMap.values())) {
            if (nb.getConnState() == STATE_DISCONNECTED && nb.bleDevice != null) connectNBDevice(nb);
        }
        startScan();
    }

    /**
     * After 5 s the address is looked up again, so a device removed in the meantime is skipped;
     * tags are tried before trackers. setReconnectCount and reconCount count attempts, and
     * onServicesDiscovered resets them.
     */
    private void scheduleReconnect(final String address) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleDeviceManager dm = getDeviceManager(address);
                if (dm != null && dm.getConnState() == STATE_DISCONNECTED) {
                    dm.setReconnectCount();
                    connectDevice(dm);
                } else {
                    NBDeviceBean nb = mNBDeviceMap.get(key(address));
                    if (nb != null && nb.getConnState() == STATE_DISCONNECTED && nb.bleDevice != null) {
                        nb.reconCount++;
                        connectNBDevice(nb);
                    }
                }
                // Scanning resumes in either case, covering devices that are out of range.
                startScan();
            }
        }, RECONNECT_DELAY);
    }

    /**
     * Marks every device disconnected and tells the screens, then closes all managers. No
     * reconnect is scheduled here; a Bluetooth-on event restarts connections.
     */
    private void onBluetoothOff() {
        stopScan();
        for (BleDeviceManager dm : mBleDeviceList) {
            dm.setConnState(STATE_DISCONNECTED);
            dm.setIsConnecting(0);
            sendConnectionState(dm.getAddress());
        }
        for (NBDeviceBean nb : mNBDeviceMap.values()) {
            nb.setConnState(STATE_DISCONNECTED);
            nb.setIsConnecting(0);
            sendNBConnectionState(nb.mac);
        }
        for (ProximityManager pm : mProximityMap.values()) {
            pm.closeBleGatt("bluetooth off");
        }
        mProximityMap.clear();
    }

    public void dfuConnectAddr(int index) {
        BleDeviceManager dm = getDeviceManager(index);
        if (dm == null) return;
        // 升级流程自己连接设备: 这里关闭服务的连接并暂停重连
        dm.setDFUing(true);
        // The tag stays in update mode until BROADCAST_ExitDFUMode clears the flag and reconnects.
        ProximityManager pm = mProximityMap.remove(key(dm.getAddress()));
        if (pm != null) {
            pm.writeReadyDFU();
            pm.closeBleGatt("dfuConnectAddr");
        }
        dm.setConnState(STATE_DISCONNECTED);
        sendConnectionState(dm.getAddress());
    }

    // ----------------- ProximityManagerCallbacks -----------------

    @Override
    public void onBluetoothTurningOff(String connectedMac, BluetoothDevice device) {
        LogUtils.i(TAG, "onBluetoothTurningOff " + connectedMac);
        onBluetoothOff();
    }

    @Override
    public void onServicesDiscovered(String connectedMac, BluetoothDevice device, boolean secondary) {
        LogUtils.i(TAG, "onServicesDiscovered " + connectedMac);
        // A connection counts as complete only here, not in onDeviceConnected. The slot becomes
        // STATE_CONNECTED, the attempt counters reset and the lost flag clears.
        BleDeviceManager dm = getDeviceManager(connectedMac);
        if (dm != null) {
            dm.setConnState(STATE_CONNECTED);
            dm.setIsConnecting(1);
            dm.setConnecting(false);
            dm.setConnectedtimeStamp(System.currentTimeMillis());
            dm.clearReconnectCount();
            dm.setNewLost(false);
            // Reaches the add screen only when this is the pending new tag.
            postConnectingEvent("com.shenzhen.android.cube.addnewdevice_discoveryservices", dm);
            // BleManager 在本回调之后才取特征(rx/immediate), 所以命令在下一轮主线程消息里发
            final BleDeviceManager readyDm = dm;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTagReady(readyDm);
                }
            });
            return;
        }
        NBDeviceBean nb = mNBDeviceMap.get(key(connectedMac));
        if (nb != null) {
            nb.setConnState(STATE_CONNECTED);
            nb.setIsConnecting(1);
            nb.connectedGattTimeStamp = System.currentTimeMillis();
            nb.reconCount = 0;
            sendNBConnectionState(nb.mac);
            // 读取固件版本 (写特征在本回调之后才取到)
            final String nbMac = connectedMac;
            // The tracker's firmware request is answered later as a 0x10/0x05 frame in
            // parseNBFrame.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ProximityManager pm = mProximityMap.get(key(nbMac));
                    if (pm != null) {
                        pm.sendgetFirmeCommand();
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceReady(String connectedMac, BluetoothDevice device) {
        LogUtils.i(TAG, "onDeviceReady " + connectedMac);
    }

    @Override
    public void onDeviceConnecting(String connectedMac, BluetoothDevice device) {
        // Trackers are not updated here; connectNBDevice sets their connecting state.
        BleDeviceManager dm = getDeviceManager(connectedMac);
        if (dm != null) {
            dm.setConnState(STATE_CONNECTING);
            postConnectingEvent("com.shenzhen.android.cube.addnewdevice_connecting", dm);
        }
    }

    @Override
    public void onDeviceConnected(String connectedMac, BluetoothDevice device) {
        LogUtils.i(TAG, "onDeviceConnected " + connectedMac);
        BleDeviceManager dm = getDeviceManager(connectedMac);
        if (dm != null) {
            // Stores the device used by the link and the link-up time; the state stays connecting
            // until services are found.
            dm.setDevice(device);
            dm.setConnecttimeStamp(System.currentTimeMillis());
            postConnectingEvent("com.shenzhen.android.cube.addnewdevice_connected", dm);
        }
    }

    @Override
    public void onDeviceDisconnecting(String connectedMac, BluetoothDevice device) {
        LogUtils.i(TAG, "onDeviceDisconnecting " + connectedMac);
    }

    @Override
    public void onDeviceDisconnected(String connectedMac, BluetoothDevice device, int status) {
        LogUtils.i(TAG, "onDeviceDisconnected " + connectedMac + " status " + status);
        onLinkDown(connectedMac, status);
    }

    @Override
    public void onDeviceLinklossOccur(String connectedMac, BluetoothDevice device, int address) {
        LogUtils.i(TAG, "onDeviceLinklossOccur " + connectedMac);
        // Link loss takes the same path as a disconnect, with the callback's int passed as the
        // status.
        onLinkDown(connectedMac, address);
    }

    /**
     * Shared teardown for any dropped link. The manager leaves the map at once, so nbManager, the
     * RSSI loop and the refresh stop finding it; its GATT is closed on the next main-thread
     * message.
     */
    private void onLinkDown(String connectedMac, int status) {
        final ProximityManager old = mProximityMap.remove(key(connectedMac));
        if (old != null) {
            // link loss 路径只 disconnect 不 close: 这里释放 GATT 和广播接收器
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    old.closeBleGatt("onLinkDown");
                }
            });
        }
        BleDeviceManager dm = getDeviceManager(connectedMac);
        if (dm != null) {
            // Separation alerts fire only if the tag was fully connected, so a failed connection
            // attempt never alarms. Example: a drop in state 3 (connecting) gives no alert and a
            // reconnect in 5 s; a drop in state 4 gives an alert, then the reconnect.
            boolean wasConnected = dm.getConnState() == STATE_CONNECTED;
            dm.setConnState(STATE_DISCONNECTED);
            dm.setIsConnecting(0);
            dm.setConnecting(false);
            dm.setDisconnectGattTimeStamp(System.currentTimeMillis());
            // RSSI history is cleared so the average restarts with the next link.
            RssiManager rssi = mRssiMap.get(key(connectedMac));
            if (rssi != null) rssi.clearRssiValue();
            sendConnectionState(dm.getAddress());
            if (wasConnected && !dm.isDFUing()) {
                onSeparation(dm);
            }
            if (!dm.isDFUing()) scheduleReconnect(dm.getAddress());
            updateForegroundNotification();
            return;
        }
        NBDeviceBean nb = mNBDeviceMap.get(key(connectedMac));
        if (nb != null) {
            nb.setConnState(STATE_DISCONNECTED);
            nb.setIsConnecting(0);
            nb.disconnectGattTimeStamp = System.currentTimeMillis();
            // A tracker in live trace leaves it when the link drops, and its icon returns to idle.
            if (nb.getTraceMode() == NBDeviceBean.TRACEMODE.ENTERED_TRACE
                    || nb.getTraceMode() == NBDeviceBean.TRACEMODE.ENTERING_TRACE) {
                nb.setTraceMode(NBDeviceBean.TRACEMODE.IDLE_TRACE);
                nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_IDLE);
            }
            sendNBConnectionState(nb.mac);
            if (!nb.isDFUing) scheduleReconnect(nb.mac);
        }
    }

    @Override
    public void onCharacteristicChanged(String connectedMac, BluetoothGatt gatt, BluetoothGattCharacteristic charact) {
        // Dispatches notifications by characteristic: battery level, tag command replies, the
        // tag's button, the version byte, and tracker frames on either notify characteristic.
        UUID uuid = charact.getUuid();
        byte[] value = charact.getValue();
        if (value == null) return;
        LogUtils.i(TAG, "onCharacteristicChanged " + connectedMac + " " + uuid + " " + RtrivrClass.bytesToHexString(value));
        if (uuid.equals(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
            // The battery byte is read unsigned, so 0x64 gives 100; -1 leaves the charging flag
            // unchanged.
            onBatteryValue(connectedMac, value[0] & 0xff, -1);
        } else if (uuid.equals(Constant.TX_CHAR_UUID)) {
            parseTagFrame(connectedMac, value);
        } else if (uuid.equals(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {
            // 标签按键: 1 = 找手机
            if ((value[0] & 0xff) == 1) onTagFindPhone(connectedMac);
        } else if (uuid.equals(Constant.VERSION_CHARACTERISTIC_UUID)) {
            BleDeviceManager dm = getDeviceManager(connectedMac);
            if (dm != null) dm.setVersionInfo(value[0] & 0xff);
        } else if (uuid.equals(Constant.CHARACTER_UUID_NOTIFY) || uuid.equals(Constant.FRK_CHARCTER_UUID_NOTIFY)) {
            parseNBFrame(connectedMac, value);
        }
    }

    @Override
    public void onDeviceError(String connectedMac, BluetoothDevice device, String message, int errorCode) {
        LogUtils.e(TAG, "onDeviceError " + connectedMac + " " + message + " " + errorCode);
        // Errors are only counted and timestamped; the disconnect callbacks handle the link
        // itself.
        BleDeviceManager dm = getDeviceManager(connectedMac);
        if (dm != null) {
            dm.incErrorCount();
            dm.setGattErrorTimeStamp(System.currentTimeMillis());
        } else {
            NBDeviceBean nb = mNBDeviceMap.get(key(connectedMac));
            if (nb != null) nb.errorCount++;
        }
    }

    @Override
    public void onHWVerify(String connectedMac, String hardwareVersion, String firmwareVersion) {
        BleDeviceManager dm = getDeviceManager(connectedMac);
        // Hardware is filled only when empty, and it is filled from the firmware version string.
        if (dm != null && TextUtils.isEmpty(dm.getHardware())) {
            dm.setHardware(firmwareVersion);
        }
    }

    @Override
    public void onDeviceNotSupported(String connectedMac, BluetoothDevice device) {
        LogUtils.e(TAG, "onDeviceNotSupported " + connectedMac);
        // Closes and forgets the manager without scheduling a reconnect. The disconnected slot
        // waits for the next scan hit or reconnectAll.
        ProximityManager pm = mProximityMap.remove(key(connectedMac));
        if (pm != null) pm.closeBleGatt("not supported");
        BleDeviceManager dm = getDeviceManager(connectedMac);
        if (dm != null) {
            dm.setConnState(STATE_DISCONNECTED);
            sendConnectionState(connectedMac);
        }
    }

    @Override
    public void onCharacteristicRead(String connectedMac, BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
        UUID uuid = chr.getUuid();
        byte[] value = chr.getValue();
        if (value == null) return;
        // The value is decoded as text with the platform charset and trimmed; the battery branch
        // still uses the raw first byte.
        String text = new String(value).trim();
        LogUtils.i(TAG, "onCharacteristicRead " + connectedMac + " " + uuid + " " + text);
        BleDeviceManager dm = getDeviceManager(connectedMac);
        NBDeviceBean nb = mNBDeviceMap.get(key(connectedMac));
        if (uuid.equals(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
            onBatteryValue(connectedMac, value[0] & 0xff, -1);
        } else if (uuid.equals(Constant.DIALOG_SOFTWAREVERSION_CHARACTERISTIC_UUID)) {
            // The software version goes to the bean for a tracker, and through checkTagFirmware
            // for a tag.
            if (nb != null) {
                mFirmwareMap.put(key(connectedMac), text);
                nb.firmware = text;
            }
            if (dm != null) checkTagFirmware(dm, text);
        } else if (uuid.equals(Constant.MANUFACTURER_CHARACTERISTIC_UUID)) {
            // Manufacturer text fills the production batch only when it is empty; the
            // production-time read below always overwrites it.
            if (dm != null && TextUtils.isEmpty(dm.getProductionBatch())) dm.setProductionBatch(text);
        } else if (uuid.equals(Constant.PRODUCTTIME_CHARACTERISTIC_UUID)) {
            if (dm != null) dm.setProductionBatch(text);
        } else if (nb != null) {
            // Remaining tracker reads: ICCID, modem version, hardware, and the IMSI value stored
            // in s_db.
            if (uuid.equals(Constant.CHARACTER_UUID_NOTIFY_ICCID)) {
                nb.iccid = text;
            } else if (uuid.equals(Constant.CHARACTER_UUID_NOTIFY_MODEL)) {
                nb.modemVersion = text;
            } else if (uuid.equals(Constant.CHARACTER_UUID_NOTIFY_HARDWARE)) {
                nb.setHardware(text);
            } else if (uuid.equals(Constant.CHARACTER_UUID_NOTIFY_IMSI)) {
                nb.s_db = text;
            }
        }
    }

    @Override
    public void onCharacteristicWrite(String connectedMac, BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
        LogUtils.i(TAG, "onCharacteristicWrite " + connectedMac + " " + chr.getUuid());
    }

    @Override
    public void onDescriptorWrite(String connectedMac, BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        LogUtils.i(TAG, "onDescriptorWrite " + connectedMac + " " + descriptor.getUuid());
    }

    @Override
    public void onDescriptorRead(String connectedMac, BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        LogUtils.i(TAG, "onDescriptorRead " + connectedMac);
    }

    @Override
    public void onReadRemoteRssi(String connectedMac, BluetoothGatt gatt, int rssi) {
        onRssiValue(connectedMac, rssi);
    }

    // ======================================================================================
    // 标签: 就绪 / 电量 / RSSI / 按键
    // ======================================================================================

    private void onTagReady(final BleDeviceManager dm) {
        // Runs one main-thread message after services were found. It finishes a pending add,
        // reports a lost tag as found, then sends the start-up commands and starts RSSI polling.
        final String address = dm.getAddress();
        sendConnectionState(address);
        updateForegroundNotification();
        // 新设备: 保存记录
        if (mPendingNewDevice != null && address.equalsIgnoreCase(mPendingNewDevice.getAddress())) {
            // The new tag is written to SQLite only now, once it has really connected. The add
            // screen then receives its connected event with a copy of the slot's data.
            saveDeviceRecord(dm);
            NetMessageEvent event = new NetMessageEvent();
            event.setRequest("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTED_STATE");
            event.setBleConnStateData(new BleConnStateData(dm.getAddress(), dm.getName()));
            BleConnStateData data = event.getBleConnStateData();
            copyInfo(dm, data);
            event.setMacAddress(address);
            EventBus.getDefault().post(event);
            mPendingNewDevice = null;
        }
        // 找到了丢失的设备
        if (dm.getMarkstate() == 1) {
            // Mark state 1 means the account flagged the tag lost; reportDeviceFound clears it
            // once the server accepts.
            reportDeviceFound(dm);
        }
        // Nothing is sent if the manager is gone by now. Command order: battery read, alarm delay,
        // MCU settings (only with stored settings), then software version, whose reply reaches
        // checkTagFirmware.
        final ProximityManager pm = mProximityMap.get(key(address));
        if (pm == null) return;
        // 读电量, 设置延时报警, 安全区
        pm.cmdReadBattery();
        pm.cmdSetAlarmDelay5s((byte) dm.getAlarmDelay());
        BleSettingsRecordData settings = dm.getSettingsValue();
        if (settings != null) {
            pm.cmdSettingsMCU(isInSafeZone(dm), settings.isRtrivrNotification());
        }
        pm.cmdGetSoftVersion();
        startRssiPolling(address);
    }

    /**
     * Each tick reads RSSI and reposts itself 2 s later. The loop ends by itself once the manager
     * is removed or no longer connected. Readings arrive through onReadRemoteRssi.
     */
    private void startRssiPolling(final String address) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProximityManager pm = mProximityMap.get(key(address));
                if (pm != null && pm.isConnected()) {
                    pm.readRssi();
                    mHandler.postDelayed(this, RSSI_INTERVAL);
                }
            }
        }, RSSI_INTERVAL);
    }

    private void onRssiValue(String address, int rssi) {
        RssiManager rm = mRssiMap.get(key(address));
        // Only tags have an RSSI buffer (made in addBleSlot), so tracker readings stop here.
        if (rm == null) return;
        // The write position is the count modulo the buffer length, so once the buffer is full the
        // oldest reading is overwritten.
        rm.rssiBuffer[rm.rssiindex % rm.rssiBuffer.length] = rssi;
        rm.rssiindex++;
        int n = Math.min(rm.rssiindex, rm.rssiBuffer.length);
        int sum = 0;
        for (int i = 0; i < n; i++) sum += rm.rssiBuffer[i];
        // Mean of the filled entries, using integer division toward zero. For example, readings
        // -60, -70 and -75 in a fresh buffer with room for more than three give n = 3 and a sum of
        // -205, so lastRssi is -68, which is 64 percent and level 2.
        rm.lastRssi = sum / n;
        rm.newRSSIBack = rssi;
        rm.newRSSICnt++;
        BleDeviceManager dm = getDeviceManager(address);
        if (dm == null) return;
        dm.setSignalLevel(rssiToLevel(rm.lastRssi));
        Intent intent = new Intent(ACTION_RSSI_VALUE);
        intent.putExtra(EXTRA_DEVICE_OBJECT, getBleDeviceIndex(address));
        intent.putExtra(EXTRA_RSSI_VALUE, rssiToPercent(rm.lastRssi));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** dBm -> 百分比 (-100 dBm: 0, -50 dBm 以上: 100); screens read the signal as this percentage */
    private static int rssiToPercent(int rssi) {
        // 2 percent per dBm, clamped to 0..100. For example, -80 dBm gives 40, -45 dBm gives 110
        // clamped to 100, and -120 dBm gives 0.
        return Math.max(0, Math.min(100, 2 * (rssi + 100)));
    }

    /** 0: 无信号 <25  1: 弱 25-54  2: 中 55-65  3: 强 >=66  (百分比) */
    private static int rssiToLevel(int rssi) {
        // Cut-offs on the percentage. For example, -90 dBm (20) gives 0, -75 (50) gives 1, -70
        // (60) gives 2 and -67 (66) gives 3.
        int percent = rssiToPercent(rssi);
        if (percent < 25) return 0;
        if (percent < 55) return 1;
        if (percent < 66) return 2;
        return 3;
    }

    /**
     * A charging value below 0 means unknown and leaves the stored flag as it is. Tags broadcast
     * ACTION_BATTERY_LEVEL with the slot object and post a state event. Trackers post
     * MESSAGE_DEVICE_BLE_BATT_INFO with charging in data2 (unknown sent as 0) and the percent in
     * data3.
     */
    private void onBatteryValue(String address, int percent, int charging) {
        BleDeviceManager dm = getDeviceManager(address);
        if (dm != null) {
            dm.setBatteryPercent(percent);
            dm.setReadBattery(1);
            if (charging >= 0) {
                mChargingMap.put(key(address), charging);
                dm.setIsRecharge(charging);
            }
            Intent intent = new Intent(ACTION_BATTERY_LEVEL);
            intent.putExtra(EXTRA_DEVICE_OBJECT, (BleConnStateData) dm);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            postDeviceState(dm);
            return;
        }
        NBDeviceBean nb = mNBDeviceMap.get(key(address));
        if (nb != null) {
            nb.setBatteryPercent(percent);
            if (charging >= 0) nb.setIsRecharge(charging);
            NBMessageEvent event = new NBMessageEvent("MESSAGE_DEVICE_BLE_BATT_INFO");
            event.imei = nb.getImei();
            event.mac = nb.mac;
            event.data2 = Math.max(charging, 0);
            event.data3 = percent;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Dialog 标签 TX 帧: 55 AA len group id payload checksum. 应答的 group/id 与请求相同.
     * 电量: payload[0]=百分比, payload[1]=充电; 报警: payload[0] 0 停止 2 响铃, 1 = 按键找手机;
     * 设置: payload[0]=安全区, payload[1]=通知开关.
     */
    private void parseTagFrame(String address, byte[] v) {
        // Needs at least 6 bytes (preamble, length, group, id, checksum) and the 55 AA preamble.
        // Payload bytes are read only when both the length byte and the array cover them: the
        // battery needs length ≥ 1 and 7 bytes, charging needs length ≥ 2 and 8 bytes.
        if (v.length < 6 || (v[0] & 0xff) != 0x55 || (v[1] & 0xff) != 0xAA) return;
        int len = v[2] & 0xff;
        byte group = v[3];
        byte id = v[4];
        if (sameCommand(Constant.cmd_read_mcubattery, group, id)) {
            int percent = len > 0 && v.length > 6 ? v[5] & 0xff : -1;
            // A missing charging byte counts as 0, not as unknown, so onBatteryValue then records
            // the tag as not charging.
            int charging = len > 1 && v.length > 7 ? v[6] & 0xff : 0;
            if (percent >= 0) onBatteryValue(address, percent, charging);
        } else if (sameCommand(Constant.cmd_mcualarm, group, id)) {
            // For example, payload 2 marks the tag as ringing, 0 clears that, and 1 rings the
            // phone instead.
            int state = len > 0 && v.length > 6 ? v[5] & 0xff : 0;
            LocalAlarmManager alarm = mAlarmMap.get(key(address));
            if (state == 1) {
                onTagFindPhone(address);
            } else if (alarm != null) {
                alarm.setRemoteAlarm(state == 2 ? LocalAlarmManager.FIND_SETFLAG : LocalAlarmManager.CLEAR_SETFLAG);
                sendFindButtonState(address);
            }
        } else if (sameCommand(Constant.cmd_read_mcusettings, group, id)) {
            BleDeviceManager dm = getDeviceManager(address);
            if (dm != null && len > 1 && v.length > 7) {
                // Only the second payload byte, the notification switch, is stored.
                dm.setRtrivrSettings(v[6] & 0xff);
            }
        }
    }

    /**
     * Matches a reply to a request by comparing bytes 3 and 4 of the request template with the
     * reply's group and id; a null or short template never matches.
     */
    private static boolean sameCommand(byte[] cmd, byte group, byte id) {
        return cmd != null && cmd.length > 4 && cmd[3] == group && cmd[4] == id;
    }

    /**
     * 标签按键: 让手机响铃(再按一次停止)
     */
    private void onTagFindPhone(String address) {
        // Toggles the phone alarm: a ringing phone is silenced, otherwise it rings with the tag's
        // chosen sound. With no stored settings the sound is empty, vibration is on and the light
        // is off.
        BleDeviceManager dm = getDeviceManager(address);
        LocalAlarmManager alarm = mAlarmMap.get(key(address));
        if (dm == null || alarm == null) return;
        if (alarm.getLocalAlarm()) {
            alarm.closeAlarm();
        } else {
            BleSettingsRecordData s = dm.getSettingsValue();
            String src = s != null ? s.getMobileAlarmSrc() : "";
            alarm.openAlarm(src, true, s == null || s.isMobileVibrator(), true, s != null && s.isMobileLight());
        }
        sendFindButtonState(address);
    }

    private void checkTagFirmware(BleDeviceManager dm, String version) {
        // The version is recorded before the comparison, so the next read sees it as the old
        // value.
        String old = mFirmwareMap.get(key(dm.getAddress()));
        mFirmwareMap.put(key(dm.getAddress()), version);
        // Dialog 标签 (只有 DIALOG 连接读这个版本): 新报告的版本比 App 自带的 SUOTA 镜像旧就可以升级
        if (!version.equals(old) && VersionComparison.versionCompare(version, com.dalnero.suta.bluetooth.BluetoothManager.IMAGE_VERSION) < 0) {
            dm.setCandfu(true);
        }
        // The ready broadcast repeats on every version read while the tag stays updatable, not
        // only when the flag is first set.
        if (dm.isCandfu()) {
            Intent intent = new Intent(ACTION_READY_DFU);
            intent.putExtra("com.shenzhen.android.cube.extra_ready_dfu", getBleDeviceIndex(dm.getAddress()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // The first read after the service starts (no earlier value) also counts as a change and
        // is reported.
        if (old == null || !old.equals(version)) {
            reportFirmware(dm.getAddress(), version);
        }
    }

    // ======================================================================================
    // 状态广播 / state broadcasts
    // ======================================================================================

    private void sendConnectionState(String address) {
        // Broadcasts the slot index for the screens and posts the slot itself on EventBus.
        // Trackers have no index and use sendNBConnectionState.
        int index = getBleDeviceIndex(address);
        if (index < 0) return;
        Intent intent = new Intent(ACTION_CONNECTION_STATE);
        intent.putExtra(EXTRA_DEVICE_OBJECT, index);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        postDeviceState(mBleDeviceList.get(index));
    }

    /**
     * Trackers are identified by MAC rather than index. The EventBus event is posted only while
     * the tracker is still known.
     */
    private void sendNBConnectionState(String mac) {
        Intent intent = new Intent(ACTION_CONNECTION_STATE_NB);
        intent.putExtra(EXTRA_DEVICE_MAC, mac);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb != null) {
            NetMessageEvent event = new NetMessageEvent();
            event.setRequest("EVENTBUS_REQUEST_NB_UPDATE_DEVICE_STATE");
            event.setBleConnStateData(nb);
            event.setMacAddress(mac);
            EventBus.getDefault().post(event);
        }
    }

    private void sendFindButtonState(String address) {
        int index = getBleDeviceIndex(address);
        if (index < 0) return;
        Intent intent = new Intent(ACTION_FINBUTTON_STATE);
        intent.putExtra(EXTRA_DEVICE_OBJECT, index);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void postDeviceState(BleConnStateData data) {
        NetMessageEvent event = new NetMessageEvent();
        event.setRequest("request update device state");
        event.setBleConnStateData(data);
        event.setMacAddress(data.getAddress());
        EventBus.getDefault().post(event);
    }

    private void postConnectingEvent(String request, BleDeviceManager dm) {
        // Progress events reach the add screen only for the pending new tag; reconnects of other
        // tags post nothing here.
        if (mPendingNewDevice == null || !dm.getAddress().equalsIgnoreCase(mPendingNewDevice.getAddress())) return;
        NetMessageEvent event = new NetMessageEvent();
        event.setRequest(request);
        event.setMacAddress(dm.getAddress());
        EventBus.getDefault().post(event);
    }

    // ======================================================================================
    // 添加新标签 / add a tag
    // ======================================================================================

    /**
     * 连接界面选定了扫描到的新设备: 建槽位并连接
     */
    public void createConnectingButton(BleConnStateData data, String productName) {
        // A non-empty product name replaces the scanned one, and an empty name falls back to it.
        // The slot becomes the pending new device before connecting, so the connection callbacks
        // report progress to the add screen.
        if (data == null) return;
        if (!TextUtils.isEmpty(productName)) data.setProductName(productName);
        if (TextUtils.isEmpty(data.getName())) data.setName(productName);
        BleDeviceManager dm = addBleSlot(data);
        if (dm == null) return;
        mPendingNewDevice = dm;
        connectDevice(dm);
    }

    /**
     * With a null address (cancel), the slot is removed only if it never connected. With an
     * address, it must match the pending one, and the slot is then always removed. For example, a
     * cancel after the tag connected keeps it as a normal slot, while a bind failure for it
     * removes it.
     */
    private void removePendingNewDevice(String address) {
        if (mPendingNewDevice == null) return;
        String pending = mPendingNewDevice.getAddress();
        if (address != null && !address.equalsIgnoreCase(pending)) return;
        // 未连接成功或绑定失败: 去掉
        if (address != null || mPendingNewDevice.getConnState() != STATE_CONNECTED) {
            removeBleSlot(pending);
        }
        // Reached only when no address was given or it matched, so a mismatched address keeps the
        // pending mark.
        mPendingNewDevice = null;
    }

    /**
     * saveNewRtrivr returns false for a tag already stored; name, hardware and category are then
     * updated instead. Default settings are then saved and read back into the slot while the
     * settings database is open.
     */
    private void saveDeviceRecord(BleDeviceManager dm) {
        BleConnStateData record = new BleConnStateData(dm.getAddress(), dm.getName());
        copyInfo(dm, record);
        BleConnectedRecordDBManager.getInstance().openDatabase();
        if (!BleConnectedRecordDBManager.getInstance().saveNewRtrivr(record)) {
            BleConnectedRecordDBManager.getInstance().updateDevNewNameRecord(record);
            BleConnectedRecordDBManager.getInstance().updateHardWare(record);
            BleConnectedRecordDBManager.getInstance().updateCategory(record);
        }
        BleConnectedRecordDBManager.getInstance().closeDatabase();
        BleSettingsRecordDBManager.getInstance().openDatabase();
        BleSettingsRecordDBManager.getInstance().saveNewSettings(this, dm.getAddress());
        dm.setSettingsValue(BleSettingsRecordDBManager.getInstance().readSettingsData(dm.getAddress()));
        BleSettingsRecordDBManager.getInstance().closeDatabase();
    }

    public void Command18_PostUpDateScanBle(String state) {
        // Extra parameters follow the token query, e.g. api/log/scanBLE?token=T&state=found, with
        // the state URL-encoded; the result is not handled.
        enqueue(api().command29_ReportScanBLE(withToken("api/log/scanBLE") + "&state=" + enc(state)), null);
    }

    public void Command18_ScanBleTimeout(String state) {
        // Ends add mode and drops a pending tag that never connected, then reports.
        isAddNewDevice = false;
        removePendingNewDevice(null);
        enqueue(api().command29_ReportScanBLE(withToken("api/log/scanBLE") + "&state=" + enc(state)), null);
    }

    /**
     * 绑定标签到当前账号, 结果: NetMessageEvent "com.dalnero.cube.BROADCAST_BOUND_STATE"
     * result 0 成功, -1 失败, 255 已被其他账号绑定(message = 其他账号)
     */
    public void CommandBoundBLEDevice(final BleConnStateData data) {
        if (data == null) return;
        // The body is built as JSON and converted to BoundDevice through Gson. JSONObject.put with
        // a null value removes the key, so missing fields are left out.
        JSONObject body = new JSONObject();
        try {
            body.put("mac", data.getAddress());
            body.put("name", data.getName());
            body.put("productName", data.getProductName());
            body.put("hardware", data.getHardware());
            body.put("category", data.getCategory());
        } catch (JSONException ignored) {
        }
        BoundDevice bean = gson.fromJson(body.toString(), BoundDevice.class);
        enqueue(api().command03_BLEBoundDevice(withToken("api/status/bind"), bean), new NetResult() {
            @Override
            public void onResult(int code, String bodyText) {
                NetMessageEvent event = new NetMessageEvent();
                event.setRequest("com.dalnero.cube.BROADCAST_BOUND_STATE");
                event.setMacAddress(data.getAddress());
                String error = serverMessage(bodyText);
                // "already bound on this user" counts as success, so rebinding a tag the account
                // already owns still reports 0. The reply JSON is cached as this tag's server
                // info.
                if (isOk(code, bodyText) || error.contains("already bound on this user")) {
                    event.setResult(0);
                    JSONObject json = parseObject(bodyText);
                    if (json != null) {
                        DeviceInfoBean info = gson.fromJson(json.toString(), DeviceInfoBean.class);
                        mDeviceInfoMap.put(key(data.getAddress()), info);
                        mDeviceJsonMap.put(key(data.getAddress()), json);
                    }
                } else if (code == 409 || error.contains("bound on other user")) {
                    // 已被其他账号绑定: message 为服务器给的说明(含对方账号时为对方账号)
                    event.setResult(255);
                    // A 409 or an "other user" message gives result 255. The message is the
                    // reply's email field when present, otherwise the server text.
                    JSONObject json = parseObject(bodyText);
                    event.setMessage(json != null && json.has("email") ? json.optString("email") : error);
                } else {
                    event.setResult(-1);
                    event.setMessage(error);
                }
                EventBus.getDefault().post(event);
            }
        });
    }

    // ======================================================================================
    // 找设备 / 报警 / ring and alarms
    // ======================================================================================

    /**
     * 让标签响铃 / 再次点击停止; 手机报警在响时先关掉手机报警
     */
    public void targetAlarmButton(String address) {
        // Three outcomes. A ringing phone is silenced and nothing is sent. A tag that is not
        // connected has its remote flag cleared. Otherwise the remote flag flips and the matching
        // command is sent, and a failed send clears the flag so the button shows the tag as
        // silent.
        BleDeviceManager dm = getDeviceManager(address);
        LocalAlarmManager alarm = mAlarmMap.get(key(address));
        if (dm == null || alarm == null) return;
        if (alarm.getLocalAlarm()) {
            alarm.closeAlarm();
            sendFindButtonState(address);
            return;
        }
        ProximityManager pm = mProximityMap.get(key(address));
        if (pm == null || !pm.isConnected()) {
            alarm.setRemoteAlarm(LocalAlarmManager.CLEAR_SETFLAG);
            sendFindButtonState(address);
            return;
        }
        boolean open = alarm.setRemoteAlarm(LocalAlarmManager.CONVERT_SETFLAG);
        boolean sent;
        // Dialog-profile tags take MCU alarm commands. Others get an Immediate Alert level: 2
        // (high) to ring, 0 (none) to stop.
        if (BleManager.DIALOG_PROFILE.equals(pm.getProfileName())) {
            sent = open ? pm.cmdOpenMCUAlarm() : pm.cmdCloseMCUAlarm();
        } else {
            sent = pm.writeImmediateAlert(open ? 2 : 0);
        }
        if (!sent) alarm.setRemoteAlarm(LocalAlarmManager.CLEAR_SETFLAG);
        LogUtils.i(TAG, "targetAlarmButton " + address + " open=" + open + " sent=" + sent);
        sendFindButtonState(address);
    }

    public void closeAllLocalAlarm() {
        // Stops every alarm that is ringing or playing a ringtone and refreshes its button. The
        // loop below cancels the alert ids of every current slot index.
        for (Map.Entry<String, LocalAlarmManager> e : mAlarmMap.entrySet()) {
            if (e.getValue().getLocalAlarm() || e.getValue().ismRingtoneFlag()) {
                e.getValue().closeAlarm();
                sendFindButtonState(e.getKey());
            }
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < mBleDeviceList.size(); i++) {
            nm.cancel(ALERT_NOTIFY_BASE + i);
        }
    }

    public boolean isLocalAlarmOpen(String address) {
        LocalAlarmManager alarm = mAlarmMap.get(key(address));
        return alarm != null && alarm.getLocalAlarm();
    }

    public boolean isRemoteAlarmOpen(String address) {
        LocalAlarmManager alarm = mAlarmMap.get(key(address));
        return alarm != null && alarm.getRemoteAlarm();
    }

    /** 0 空闲, 1 标签在响, 2 手机在响 */
    public int getFindLogoState(int index) {
        // Remote wins: if both the tag and the phone ring, 1 is returned.
        BleDeviceManager dm = getDeviceManager(index);
        if (dm == null) return 0;
        LocalAlarmManager alarm = mAlarmMap.get(key(dm.getAddress()));
        if (alarm == null) return 0;
        if (alarm.getRemoteAlarm()) return 1;
        if (alarm.getLocalAlarm()) return 2;
        return 0;
    }

    /**
     * Tracker 响铃 / 停止
     */
    public void targetNBAlarm(String mac) {
        // Toggles on the stored flag, not on the device's state. A start counts only if the send
        // succeeded, while a stop always resets the flag. The tracker's own 0x10/0x01 reply can
        // overwrite the flag later.
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        ProximityManager pm = mProximityMap.get(key(mac));
        if (nb == null || pm == null || !pm.isConnected()) return;
        int flag = getNBAlarmFlag(mac);
        if (flag == 1) {
            // 再次点击: 停止响铃 (0x10 0x01 payload 0)
            pm.stopNBTrackerAlarm();
            mNBAlarmFlag.put(key(mac), 0);
            nb.setAlarmFlag(0);
            postNBEvent("MESSAGE_DEVICE_NOT_RING", nb);
        } else if (pm.targetNBTrackerAlarm()) {
            mNBAlarmFlag.put(key(mac), 1);
            nb.setAlarmFlag(1);
            postNBEvent("MESSAGE_DEVICE_RING", nb);
        }
    }

    public int getNBAlarmFlag(String mac) {
        Integer flag = mNBAlarmFlag.get(key(mac));
        return flag == null ? 0 : flag;
    }

    public int getNBFindLogoState(String mac) {
        return getNBAlarmFlag(mac);
    }

    // ======================================================================================
    // 防丢报警 / separation alerts
    // ======================================================================================

    private void onSeparation(BleDeviceManager dm) {
        // Runs only for a tag that was connected when the link dropped and is not updating. The
        // lost position and the lost event go out every time; the alarm and the notification
        // depend on the settings and the safe zone.
        String address = dm.getAddress();
        int index = getBleDeviceIndex(address);
        BleSettingsRecordData settings = dm.getSettingsValue();
        // 记录丢失位置
        recordLostLocation(dm);
        dm.setNewLost(true);
        NetMessageEvent lost = new NetMessageEvent();
        lost.setRequest("broad disconnect device lost address");
        lost.setArg1(index);
        lost.setMacAddress(address);
        EventBus.getDefault().post(lost);

        // 总开关 (DisconnectionNotificationActivity) 关: 不报警
        if (settings == null || !settings.isCubeMobileDisconnection() || !settings.isMobileNotification()) return;
        // A tag dropped inside a safe time window, quiet zone or WiFi zone is recorded as lost but
        // raises nothing.
        if (isInSafeZone(dm)) {
            LogUtils.i(TAG, "in safe zone, no alarm " + address);
            return;
        }
        final LocalAlarmManager alarm = mAlarmMap.get(key(address));
        // A phone alarm that is already ringing is left as it is. Otherwise the phone sounds a
        // full disconnect alarm or only a notification-style alarm, depending on the mobile
        // disconnection switch.
        if (alarm != null && !alarm.getLocalAlarm()) {
            if (settings.isMobileDisconnection()) {
                alarm.onDisconnectAlarm(settings.getMobileAlarmSrc(), true, settings.isMobileVibrator(),
                        true, settings.isMobileLight());
            } else {
                alarm.onNotiAlarm(true, settings.isMobileVibrator());
            }
        }
        showSeparationNotification(dm, index);
        sendFindButtonState(address);
    }

    /**
     * One auto-cancelling alert per slot index; a second separation of the same slot replaces the
     * first.
     */
    private void showSeparationNotification(BleDeviceManager dm, int index) {
        Intent intent = new Intent(this, NewDeviceListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, index + 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(dm.getName())
                .setContentText(getString(R.string.disconnecting_notifi_context))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(ALERT_NOTIFY_BASE + index, n);
    }

    /**
     * 安全区: WiFi 安全区(当前连接的 BSSID/SSID 在设置里) 或 安全时间段
     */
    private boolean isInSafeZone(BleDeviceManager dm) {
        // Three ways to be safe, checked in order: an active time window, a quiet-zone location,
        // then the current WiFi BSSID found in the stored WiFi text. With no settings a tag is
        // never safe.
        BleSettingsRecordData s = dm.getSettingsValue();
        if (s == null) return false;
        if (s.getSafetime_enable() == 1 && s.getSafetime_start() >= 0 && s.getSafetime_stop() >= 0) {
            Calendar c = Calendar.getInstance();
            // Times are minutes since midnight, and a window may wrap past midnight. For example,
            // with start 1320 (22:00) and stop 420 (07:00), 01:00 (60) satisfies now < stop, so
            // the tag is safe. With start equal to stop no minute matches.
            int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            int start = s.getSafetime_start();
            int stop = s.getSafetime_stop();
            boolean in = start <= stop ? (now >= start && now < stop) : (now >= start || now < stop);
            if (in) return true;
        }
        if (isInQuietZone(dm.getAddress())) return true;
        String wifi = s.getSafezoon_wifi();
        if (!TextUtils.isEmpty(wifi)) {
            String current = currentWifi();
            // Case-insensitive containment of the BSSID in the stored text, so one stored string
            // can hold several BSSIDs.
            if (!TextUtils.isEmpty(current) && wifi.toUpperCase(Locale.US).contains(current.toUpperCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 静音区 (NetQuietZoneActivity): 开关打开 (mac + "SafeZoneState") 且手机当前位置在某个启用的地点半径内
     */
    private boolean isInQuietZone(String address) {
        // False without a known phone location or when the per-tag switch is off. Each enabled
        // place is then checked by distance; for example, a place 80 m away with radius 100
        // counts, one 150 m away does not.
        if (mCurrLocation == null || !getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE)
                .getBoolean(address + "SafeZoneState", false)) {
            return false;
        }
        for (SmartReminderBean bean : SharedPrefsStrListUtil.getDataList(this, " quiet zone" + address)) {
            if (bean.getIsEnable() != 1) continue;
            float[] distance = new float[1];
            Location.distanceBetween(mCurrLocation.getLatitude(), mCurrLocation.getLongitude(),
                    bean.getLat(), bean.getLon(), distance);
            if (distance[0] <= bean.getRadius()) return true;
        }
        return false;
    }

    /**
     * BSSID of the connected network, or empty. Any exception also yields empty, and WiFi then
     * never makes a tag safe.
     */
    private String currentWifi() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "";
            WifiInfo info = wm.getConnectionInfo();
            if (info == null || info.getBSSID() == null) return "";
            return info.getBSSID();
        } catch (Exception e) {
            return "";
        }
    }

    private void checkSafeZoneAll() {
        for (int i = 0; i < mBleDeviceList.size(); i++) {
            reCheckSafezoon(i);
        }
    }

    public void reCheckSafezoon(int index) {
        // Pushes the current safe state and notification switch to a connected tag. It also
        // silences the phone alarm of a disconnected tag that is now in a safe zone; a connected
        // tag's ringing alarm is left alone.
        BleDeviceManager dm = getDeviceManager(index);
        if (dm == null) return;
        boolean safe = isInSafeZone(dm);
        ProximityManager pm = mProximityMap.get(key(dm.getAddress()));
        BleSettingsRecordData s = dm.getSettingsValue();
        if (pm != null && pm.isConnected() && s != null) {
            pm.cmdSettingsMCU(safe, s.isRtrivrNotification());
        }
        // 进入安全区时停止正在响的分离报警
        LocalAlarmManager alarm = mAlarmMap.get(key(dm.getAddress()));
        if (safe && alarm != null && alarm.getLocalAlarm() && dm.getConnState() != STATE_CONNECTED) {
            alarm.closeAlarm();
            sendFindButtonState(dm.getAddress());
        }
    }

    public void checkTimeSafezoon(int index) {
        reCheckSafezoon(index);
    }

    /**
     * Re-reads every slot's settings in one database session. It runs on the settings broadcasts
     * and events that follow a screen changing them.
     */
    private void reloadAllSettings() {
        BleSettingsRecordDBManager.getInstance().openDatabase();
        for (BleDeviceManager dm : mBleDeviceList) {
            dm.setSettingsValue(BleSettingsRecordDBManager.getInstance().readSettingsData(dm.getAddress()));
        }
        BleSettingsRecordDBManager.getInstance().closeDatabase();
    }

    public void setSettingsValue(int index, BleSettingsRecordData value) {
        // Updates memory and SQLite, then the tag if it is connected; an offline tag receives the
        // settings in onTagReady on its next connection.
        BleDeviceManager dm = getDeviceManager(index);
        if (dm == null || value == null) return;
        dm.setSettingsValue(value);
        BleSettingsRecordDBManager.getInstance().openDatabase();
        BleSettingsRecordDBManager.getInstance().writeSettingsData(value);
        BleSettingsRecordDBManager.getInstance().closeDatabase();
        ProximityManager pm = mProximityMap.get(key(dm.getAddress()));
        if (pm != null && pm.isConnected()) {
            pm.cmdSettingsMCU(isInSafeZone(dm), value.isRtrivrNotification());
        }
    }

    public void setSettingsTimeValue(int index, BleSettingsRecordData value) {
        setSettingsValue(index, value);
    }

    /**
     * Edits the slot's settings object in place and saves it through setSettingsValue.
     */
    public void setNotifiEnable(String address, boolean enable) {
        BleDeviceManager dm = getDeviceManager(address);
        if (dm == null) return;
        BleSettingsRecordData s = dm.getSettingsValue();
        if (s == null) return;
        s.setMobileNotification(enable);
        setSettingsValue(getBleDeviceIndex(address), s);
    }

    public void setUpdateBackground(int index, boolean update) {
        BleDeviceManager dm = getDeviceManager(index);
        if (dm != null) dm.setUpdateBackground(update);
    }

    // ======================================================================================
    // 位置 / location
    // ======================================================================================

    public void setCurrLocation(Location location) {
        // Geocoding runs synchronously on the caller's thread and may block. Then any disconnected
        // tag still waiting for a lost position receives this one.
        if (location == null) return;
        mCurrLocation = location;
        mNowAddr = geocode(location.getLatitude(), location.getLongitude());
        checkGetNewLocation();
    }

    public String getNowAddr() {
        return mNowAddr == null ? "" : mNowAddr;
    }

    /**
     * 断开时未拿到位置的设备补记当前位置
     */
    public void checkGetNewLocation() {
        if (mCurrLocation == null) return;
        for (BleDeviceManager dm : mBleDeviceList) {
            if (dm.isNeedNewLocation() && dm.getConnState() != STATE_CONNECTED) {
                recordLostLocation(dm);
            }
        }
    }

    /** 地图界面拿到手机位置时更新选中设备的丢失位置 */
    public void setDeviceLocation(Location location) {
        // Like setCurrLocation, but only the selected slot (mSelectIndex) is updated, and only
        // while it is disconnected.
        if (location == null) return;
        mCurrLocation = location;
        mNowAddr = geocode(location.getLatitude(), location.getLongitude());
        BleDeviceManager dm = getDeviceManager(mSelectIndex);
        if (dm != null && dm.getConnState() != STATE_CONNECTED) {
            recordLostLocation(dm);
        }
    }

    private void recordLostLocation(BleDeviceManager dm) {
        // Without a location the tag is only flagged; checkGetNewLocation or setDeviceLocation
        // fills it in later.
        if (mCurrLocation == null) {
            dm.setNeedNewLocation(true);
            return;
        }
        dm.setNeedNewLocation(false);
        double lat = mCurrLocation.getLatitude();
        double lng = mCurrLocation.getLongitude();
        String addr = geocode(lat, lng);
        // Two stamps: local time for display and storage, and UTC in ISO-8601 with Z as the
        // record's last field.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        LostRecordData data = new LostRecordData(dm.getAddress(), dm.getName(), addr, "", time, lat, lng,
                utcFormat.format(new Date()));
        dm.setLostData(data);
        dm.setLostTime(time);
        dm.setLocationAddress(addr);
        dm.setLastLocationStamp(System.currentTimeMillis());
        LocationInfo info = dm.getLastLocation();
        if (info != null) {
            info.setLatitude(lat);
            info.setLongitude(lng);
            info.setAddress(addr);
            info.setPositionDate(time);
            info.setLastUpdated(time);
        }
        // Delete then add keeps exactly one lost record per tag.
        LostRecordDBManager.getInstance().openDatabase();
        LostRecordDBManager.getInstance().deleteRecord(dm.getAddress());
        LostRecordDBManager.getInstance().addLostRecord(data);
        LostRecordDBManager.getInstance().closeDatabase();
        // Reaches the server only when signed in, because reportLocation checks mEmailLogIn.
        reportLocation(dm, lat, lng, addr);
    }

    /**
     * First address line, or the coordinates with five decimals when the geocoder is absent, finds
     * nothing or fails; for example, lat 1.5 and lng -2.25 give "1.50000, -2.25000".
     */
    private String geocode(double lat, double lng) {
        try {
            if (Geocoder.isPresent()) {
                List<Address> list = new Geocoder(this, Locale.getDefault()).getFromLocation(lat, lng, 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0);
                    String line = a.getAddressLine(0);
                    if (!TextUtils.isEmpty(line)) return line;
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "geocode " + e);
        }
        return String.format(Locale.US, "%.5f, %.5f", lat, lng);
    }

    public String getLostAddr(int index) {
        BleDeviceManager dm = getDeviceManager(index);
        if (dm == null || dm.getLostData() == null || dm.getLostData().getLostAddress() == null) return "";
        return dm.getLostData().getLostAddress();
    }

    /**
     * Stored local lost time, or empty when none is known.
     */
    public String getLostString(int index) {
        BleDeviceManager dm = getDeviceManager(index);
        if (dm == null || dm.getLostData() == null || dm.getLostData().getLostTime() == null) return "";
        return dm.getLostData().getLostTime();
    }

    /**
     * 地图标记: 状态变化或保持连接(4)时返回, 未变化的非连接状态返回 null
     */
    public MarkerOptions getMarkerOptions(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        if (dm == null) return null;
        int state = dm.getConnState();
        // put returns the previous state, so storing and comparing happen in one step.
        Integer last = mLastMarkerState.put(key(address), state);
        // For example, state 2 seen twice returns null the second time, while state 4 always
        // returns a marker.
        if (last != null && last == state && state != STATE_CONNECTED) return null;
        double lat;
        double lng;
        // Position priority: the phone's location when connected, else the saved lost position,
        // else the phone's location; with none of these, null.
        if (state == STATE_CONNECTED && mCurrLocation != null) {
            lat = mCurrLocation.getLatitude();
            lng = mCurrLocation.getLongitude();
        } else if (dm.getLostData() != null && dm.getLostData().getLatitude() != null) {
            lat = dm.getLostData().getLatitude();
            lng = dm.getLostData().getLongitude();
        } else if (mCurrLocation != null) {
            lat = mCurrLocation.getLatitude();
            lng = mCurrLocation.getLongitude();
        } else {
            return null;
        }
        return new MarkerOptions().position(new LatLng(lat, lng)).title(dm.getName());
    }

    // ======================================================================================
    // 标签属性 / tag properties
    // ======================================================================================

    public int getConnState(int index) {
        BleDeviceManager dm = getDeviceManager(index);
        return dm == null ? 0 : dm.getConnState();
    }

    /**
     * Tags are checked first, then trackers; 0 if neither knows the address.
     */
    public int getConnectState(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        if (dm != null) return dm.getConnState();
        NBDeviceBean nb = mNBDeviceMap.get(key(address));
        return nb == null ? 0 : nb.getConnState();
    }

    /**
     * -200 flags a tag that is not connected. Otherwise the percentage of the averaged RSSI is
     * returned; for example, an average of -70 gives 60.
     */
    public int getRSSIValue(int index) {
        BleDeviceManager dm = getDeviceManager(index);
        if (dm == null || dm.getConnState() != STATE_CONNECTED) return -200;
        RssiManager rm = mRssiMap.get(key(dm.getAddress()));
        return rm == null ? -200 : rssiToPercent(rm.lastRssi);
    }

    /**
     * Requests a battery read when none has arrived yet on a connected tag, and returns the cached
     * value now; the fresh value arrives later by broadcast.
     */
    public int getBattaryPercent(int index) {
        BleDeviceManager dm = getDeviceManager(index);
        if (dm == null) return -1;
        ProximityManager pm = mProximityMap.get(key(dm.getAddress()));
        if (pm != null && pm.isConnected() && dm.getReadBattery() == 0) {
            pm.cmdReadBattery();
        }
        return dm.getBatteryPercent();
    }

    /**
     * Prefers the value from a battery frame, falling back to the slot's stored flag.
     */
    public int getCharging(int index) {
        BleDeviceManager dm = getDeviceManager(index);
        if (dm == null) return 0;
        Integer c = mChargingMap.get(key(dm.getAddress()));
        return c == null ? dm.getIsRecharge() : c;
    }

    public String getHardware(int index) {
        BleDeviceManager dm = getDeviceManager(index);
        return dm == null || dm.getHardware() == null ? "" : dm.getHardware();
    }

    /**
     * The update is offered only while the tag is connected.
     */
    public boolean isCandfu(int index) {
        BleDeviceManager dm = getDeviceManager(index);
        return dm != null && dm.isCandfu() && dm.getConnState() == STATE_CONNECTED;
    }

    public void setCandfu(int index, boolean candfu) {
        BleDeviceManager dm = getDeviceManager(index);
        if (dm != null) dm.setCandfu(candfu);
    }

    /**
     * Clearing the flag on a tracker also ends its update mode.
     */
    public void setCandfu(String mac, boolean candfu) {
        BleDeviceManager dm = getDeviceManager(mac);
        if (dm != null) {
            dm.setCandfu(candfu);
            return;
        }
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb != null) {
            nb.setCandfu(candfu);
            if (!candfu) nb.isDFUing = false;
        }
    }

    /**
     * The position is stored only for trackers and goes out later as the ready broadcast's
     * position extra.
     */
    public void setCandfu(String mac, boolean candfu, int position) {
        setCandfu(mac, candfu);
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb != null) nb.dfuPosition = position;
    }

    public String getFirmWareInfo(String address) {
        String fw = mFirmwareMap.get(key(address));
        return fw == null ? "" : fw;
    }

    public String getProfileName(String address) {
        ProximityManager pm = mProximityMap.get(key(address));
        return pm == null ? "" : pm.getProfileName();
    }

    public String getCategoryType(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        if (dm != null) return dm.getCategory() == null ? "" : dm.getCategory();
        NBDeviceBean nb = mNBDeviceMap.get(key(address));
        return nb == null || nb.getCategory() == null ? "" : nb.getCategory();
    }

    public int getRingtone(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        return dm == null ? 5 : dm.getRingtone();
    }

    public int getRingToneMax(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        return dm == null ? 0 : dm.getRingToneMax();
    }

    public int getRingtoneVol(String address) {
        BleDeviceManager dm = getDeviceManager(address);
        return dm == null ? 0 : dm.getRingToneVol();
    }

    /**
     * The choice is stored only after the command was sent, so an offline tag keeps its old
     * ringtone.
     */
    public boolean setRingtone(String address, int ringtone) {
        BleDeviceManager dm = getDeviceManager(address);
        ProximityManager pm = mProximityMap.get(key(address));
        if (dm == null || pm == null || !pm.isConnected()) return false;
        if (!pm.cmdSetRingtone(ringtone)) return false;
        dm.setRingtone(ringtone);
        return true;
    }

    /**
     * Unlike setRingtone, the volume is stored and reported even when the tag is offline; the tag
     * only receives it if connected now.
     */
    public void setRingtoneVol(String address, int vol) {
        BleDeviceManager dm = getDeviceManager(address);
        ProximityManager pm = mProximityMap.get(key(address));
        if (dm == null) return;
        if (pm != null && pm.isConnected()) pm.cmdSetRingtoneVol(vol);
        dm.setRingToneVol(vol);
        BleConnectedRecordDBManager.getInstance().openDatabase();
        BleConnectedRecordDBManager.getInstance().updateDevRingToneVol(dm);
        BleConnectedRecordDBManager.getInstance().closeDatabase();
        reportDeviceSettings(address);
    }

    public void setDeviceNewName(int index, String name) {
        BleDeviceManager dm = getDeviceManager(index);
        if (dm != null) renameTag(dm, name);
    }

    /**
     * The passed object is renamed even when no slot matches it.
     */
    public void setDeviceNewName(BleConnStateData data, String name) {
        if (data == null) return;
        BleDeviceManager dm = getDeviceManager(data.getAddress());
        data.setName(name);
        if (dm != null) renameTag(dm, name);
    }

    /**
     * Renames locally first (memory and SQLite), then calls the server without checking the
     * result; listeners get the state event at once.
     */
    private void renameTag(BleDeviceManager dm, String name) {
        dm.setName(name);
        BleConnectedRecordDBManager.getInstance().openDatabase();
        BleConnectedRecordDBManager.getInstance().updateDevNewNameRecord(dm);
        BleConnectedRecordDBManager.getInstance().closeDatabase();
        JSONObject body = new JSONObject();
        try {
            body.put("mac", dm.getAddress());
            body.put("name", name);
        } catch (JSONException ignored) {
        }
        enqueue(api().command16_UpdateDeviceNewName(withToken("api/status/rename"),
                gson.fromJson(body.toString(), BoundDevice.class)), null);
        postDeviceState(dm);
    }

    public void setNewImagePath(int index, BleConnStateData data) {
        // Looks up by index first, then by the data's address. The path is stored locally only and
        // is not sent to the server.
        BleDeviceManager dm = getDeviceManager(index);
        if (dm == null && data != null) dm = getDeviceManager(data.getAddress());
        if (dm == null || data == null) return;
        dm.setImagePath(data.getImagePath());
        BleConnectedRecordDBManager.getInstance().openDatabase();
        BleConnectedRecordDBManager.getInstance().updateDevImagePath(dm);
        BleConnectedRecordDBManager.getInstance().closeDatabase();
        postDeviceState(dm);
    }

    public DeviceInfoBean getDeviceBeanInfo(String address) {
        return mDeviceInfoMap.get(key(address));
    }

    /** 地图界面的网络状态: 4 已连接, 7 已标记丢失, 8 未连接 (DeviceInfoBean.connected: 连在别的手机上) */
    public int getNetDeviceState(String address) {
        // Local slots decide by connection and mark state; addresses without a slot use the isLost
        // field of the cached server object.
        BleDeviceManager dm = getDeviceManager(address);
        if (dm != null) {
            if (dm.getConnState() == STATE_CONNECTED) return 4;
            return dm.getMarkstate() == 1 ? 7 : 8;
        }
        JSONObject json = mDeviceJsonMap.get(key(address));
        return json != null && json.optBoolean("isLost") ? 7 : 8;
    }

    // ======================================================================================
    // Tracker (NB) 属性与命令 / tracker state and commands
    // ======================================================================================

    public BleConnStateData getNBDevice(String mac) {
        return mNBDeviceMap.get(key(mac));
    }

    public NBDeviceBean getNBDeviceBean(String mac) {
        return mNBDeviceMap.get(key(mac));
    }

    /**
     * Both the bean's state and a live, connected manager must agree.
     */
    public boolean getNBConnectState(String mac) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        ProximityManager pm = mProximityMap.get(key(mac));
        return nb != null && nb.getConnState() == STATE_CONNECTED && pm != null && pm.isConnected();
    }

    /**
     * Shared guard for the tracker commands: a connected manager for a MAC that is a known
     * tracker, otherwise null, and the caller drops its command.
     */
    private ProximityManager nbManager(String mac) {
        ProximityManager pm = mProximityMap.get(key(mac));
        if (pm == null || !pm.isConnected() || !mNBDeviceMap.containsKey(key(mac))) return null;
        return pm;
    }

    /** 扫码绑定后: 记录 Tracker 并开始连接 */
    public void setNB2Map(String mac, String imei) {
        // Uses the stored DeviceModel when the IMEI is known, otherwise a minimal placeholder
        // entry. Either way the BluetoothDevice comes from the MAC, and a scan starts so the
        // tracker is found and connected.
        if (TextUtils.isEmpty(mac)) return;
        DeviceModel model = deviceModelDao.queryByImei(imei);
        if (model != null) {
            putNBDevice(model);
        } else {
            NBDeviceBean nb = new NBDeviceBean();
            nb.mac = mac;
            nb.setAddress(mac);
            nb.setImei(imei);
            nb.setName("Cube GPS");
            nb.setProductName("GPS Tracker");
            nb.setConnState(STATE_DISCONNECTED);
            mNBDeviceMap.put(key(mac), nb);
        }
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        // remoteDevice gives null for an invalid MAC; the tracker then waits for a scan hit.
        nb.bleDevice = remoteDevice(mac);
        startScan();
    }

    /**
     * Closes every manager in mProximityMap and forgets all trackers and their ring flags; the
     * trackers' ObjectBox records stay.
     */
    public void deleteNBMac() {
        for (ProximityManager pm : mProximityMap.values()) {
            pm.closeBleGatt("deleteNBMac");
        }
        mProximityMap.clear();
        mNBDeviceMap.clear();
        mNBAlarmFlag.clear();
    }

    public void getNBDeviceStatusCommand(String mac) {
        ProximityManager pm = nbManager(mac);
        if (pm != null) pm.getDeviceStatusCommand();
    }

    /**
     * Asks the tracker for its firmware, with the reply arriving as a 0x10/0x05 frame, and returns
     * what is known now: the cached value, else the stored ncsVersion, else empty.
     */
    public String getNBFirmware(String mac, String imei) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        ProximityManager pm = nbManager(mac);
        if (pm != null) pm.sendgetFirmeCommand();
        if (nb != null && !TextUtils.isEmpty(nb.firmware)) return nb.firmware;
        DeviceModel model = deviceModelDao.queryByImei(imei);
        return model != null && model.ncsVersion != null ? model.ncsVersion : "";
    }

    public boolean setNBCategory(String mac, byte category, byte mode, byte timeHi, byte timeLow) {
        ProximityManager pm = nbManager(mac);
        return pm != null && pm.sendDevCategoryCommand(category, mode, timeHi, timeLow);
    }

    public void senPrecisePositioning(byte value, String mac) {
        ProximityManager pm = nbManager(mac);
        if (pm != null) pm.senPreciseCommand(value);
    }

    public boolean sendDevGPSPDOP(String mac, byte pdop) {
        ProximityManager pm = nbManager(mac);
        return pm != null && pm.sendDevGPSPDOP(pdop);
    }

    public void sendPSM(String mac, byte psm) {
        ProximityManager pm = nbManager(mac);
        if (pm != null) pm.senPsmModeCommand(psm);
    }

    public void senBleHindName(String mac, byte flag) {
        ProximityManager pm = nbManager(mac);
        if (pm != null) pm.setHindBleName(flag);
    }

    public void gpsPowerOff(String mac) {
        ProximityManager pm = nbManager(mac);
        if (pm != null) pm.sendDevicePowerOff();
    }

    public boolean setNBDeviceRingtone(String mac, int ringtone) {
        ProximityManager pm = nbManager(mac);
        // 铃声与报警 ID 共用 0x10 0x0D 命令
        if (pm == null) return false;
        // Returns true once the command has been handed to the manager; the send result is not
        // reported.
        pm.sendDeviceAlarmID(ringtone);
        return true;
    }

    public boolean setNBDeviceChargeRingtone(String mac, boolean enable) {
        ProximityManager pm = nbManager(mac);
        return pm != null && pm.sendDeviceChargeRingtone(enable);
    }

    /**
     * Any exception from building or sending the command is logged and the command is dropped.
     */
    public void setFlayMode(String mac, String departure, String flightTime, String endTime) {
        ProximityManager pm = nbManager(mac);
        if (pm == null) return;
        try {
            pm.sendFlyModeCommand(departure, flightTime, endTime);
        } catch (Exception e) {
            LogUtils.e(TAG, "setFlayMode " + e);
        }
    }

    public void getFlayMode(String mac) {
        ProximityManager pm = nbManager(mac);
        if (pm != null) pm.getFlyModeCommand();
    }

    public void sendDevSafePlaceWiFi(String mac, String wifiMac) {
        ProximityManager pm = nbManager(mac);
        // Requires at least 12 characters once colons are removed; for example,
        // "AA:BB:CC:DD:EE:FF" gives 12 and is sent.
        if (pm != null && wifiMac != null && wifiMac.replace(":", "").length() >= 12) {
            mSafePlaceWifiSent.put(key(mac), wifiMac); // 设备应答 10/0A 时交给安全区页面
            pm.sendDevSafePlaceWiFi(wifiMac);
        }
    }

    public void getDevSafePlaceWiFi(String mac) {
        ProximityManager pm = nbManager(mac);
        if (pm != null) pm.getDevSafePlaceWiFi();
    }

    public void deleteDevSafePlaceWiFiById(String mac, int id) {
        ProximityManager pm = nbManager(mac);
        if (pm != null) pm.deleteDevSafePlaceWiFiByID(id);
    }

    public void setDevSafePlaceSwitch(String mac, byte sw) {
        ProximityManager pm = nbManager(mac);
        if (pm != null) pm.sendDevSafePlaceSwitch(sw);
    }

    /**
     * Posted to api/log/nbState with the IMEI; the result is ignored.
     */
    public void AddSafePlaceLogInfo(String imei, String info) {
        PermissionsBean bean = new PermissionsBean();
        bean.imei = imei;
        bean.nbStatus = info;
        enqueue(api().updateNBLog(withToken("api/log/nbState"), bean), null);
    }

    public void setNBDeviceLiveState(String mac, int state) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb == null) return;
        nb.setLiveState(state);
        nb.setLiveStateTimeStamp(System.currentTimeMillis());
    }

    public int getNBDeviceLiveState(String mac) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        return nb == null ? 0 : nb.getLiveState();
    }

    /**
     * Renames in memory and in ObjectBox. The server update through the Api helper is sent only
     * when a stored model exists, and the connection state is sent again so the screens refresh.
     */
    public void setNBDeviceNewName(String mac, String name, String id) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb != null) nb.setName(name);
        DeviceModel model = deviceModelDao.queryByMac(mac);
        if (model != null) {
            model.name = name;
            deviceModelDao.add(model);
            JSONObject body = new JSONObject();
            try {
                body.put("imei", model.imei);
                body.put("id", id);
                body.put("name", name);
            } catch (JSONException ignored) {
            }
            Api.updateDeviceInfo(this, "nb/api/device/updateDeviceInfo?token=" + token(), body.toString());
        }
        if (nb != null) sendNBConnectionState(mac);
    }

    /**
     * Local only: the bean and the ObjectBox record.
     */
    public void setNBNewImagePath(String mac, String path) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb != null) nb.setImagePath(path);
        DeviceModel model = deviceModelDao.queryByMac(mac);
        if (model != null) {
            model.deviceImageURL = path;
            deviceModelDao.add(model);
        }
    }

    // ---- Live trace ----

    /**
     * V1 Tracker 实时追踪: mode 0 退出, 其他值进入; time 为秒
     */
    public void setNBTraceCommand(String mac, String imei, byte mode, int time) {
        // Without a connection the trace state resets to none. Mode 0 asks the tracker to stop and
        // shows exiting. Any other mode starts a trace, stamps the time and arms the timeout. The
        // tracker's LIVE reply or checkNBTraceMode then moves it on to entered or idle.
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        ProximityManager pm = nbManager(mac);
        if (nb == null) return;
        if (pm == null) {
            nb.setTraceMode(NBDeviceBean.TRACEMODE.NO_TRACE);
            nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_NULL);
            return;
        }
        if (mode == 0) {
            pm.sendDevTraceCommand((byte) 0);
            nb.setTraceMode(NBDeviceBean.TRACEMODE.EXITING_TRACE);
            nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_EXITING);
        } else {
            pm.sendDevTraceCommand(mode);
            mNBTraceTime.put(key(mac), time);
            nb.timeStamp = System.currentTimeMillis();
            nb.setTraceMode(NBDeviceBean.TRACEMODE.ENTERING_TRACE);
            nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_ENTERING);
            scheduleTraceOver(mac, imei, time);
        }
    }

    /**
     * V2 Tracker 实时追踪: 文本命令 "LIVE:<UTC>" / "LIVE:0"
     */
    public void setNBTraceCUbeV2Command(String mac, String imei, byte mode, int time) {
        // Same state changes as setNBTraceCommand; only the commands differ, and the start command
        // carries the duration.
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        ProximityManager pm = nbManager(mac);
        if (nb == null) return;
        if (pm == null) {
            nb.setTraceMode(NBDeviceBean.TRACEMODE.NO_TRACE);
            nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_NULL);
            return;
        }
        if (mode == 0) {
            pm.sendV2ListStopCommand();
            nb.setTraceMode(NBDeviceBean.TRACEMODE.EXITING_TRACE);
            nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_EXITING);
        } else {
            pm.sendV2DevTraceCommand(time);
            mNBTraceTime.put(key(mac), time);
            nb.timeStamp = System.currentTimeMillis();
            nb.setTraceMode(NBDeviceBean.TRACEMODE.ENTERING_TRACE);
            nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_ENTERING);
            scheduleTraceOver(mac, imei, time);
        }
    }

    /** 实时追踪的时长 (分钟, 与发给 Tracker 的结束时间 getUCTTime2 相同) 到了: 追踪结束 */
    private void scheduleTraceOver(final String mac, final String imei, int minutes) {
        // A zero or negative duration arms no timer. For example, 30 gives 1,800,000 ms; when it
        // fires, a trace still entering or entered becomes OVERTIME and MESSAGE_LIVE_TRACK_OVER is
        // posted. A trace that already ended is left alone.
        if (minutes <= 0) return;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NBDeviceBean nb = mNBDeviceMap.get(key(mac));
                if (nb == null) return;
                if (nb.getTraceMode() == NBDeviceBean.TRACEMODE.ENTERED_TRACE
                        || nb.getTraceMode() == NBDeviceBean.TRACEMODE.ENTERING_TRACE) {
                    nb.setTraceMode(NBDeviceBean.TRACEMODE.OVERTIME);
                    nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_OVERTIME);
                    NBMessageEvent event = new NBMessageEvent("MESSAGE_LIVE_TRACK_OVER");
                    event.imei = imei;
                    event.mac = mac;
                    event.isEnable = false;
                    EventBus.getDefault().post(event);
                }
            }
        }, minutes * 60000L);
    }

    public NBDeviceBean.TRACEMODE getNBTraceMode(String mac) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        return nb == null ? NBDeviceBean.TRACEMODE.NO_TRACE : nb.getTraceMode();
    }

    public NBDeviceBean.TRACEICON getNBTraceIcon(String mac) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        return nb == null ? NBDeviceBean.TRACEICON.ICON_NULL : nb.getTraceIcon();
    }

    /**
     * 服务器返回的设备信息里的 trace 状态同步到本地
     */
    public void checkNBTraceMode(String mac, DeviceModel model) {
        // If the server says tracing, the mode becomes entered unless the app is currently
        // exiting. If not tracing, entered or exiting becomes idle, while entering is left
        // unchanged.
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb == null || model == null) return;
        if (model.isInTraceMode) {
            if (nb.getTraceMode() != NBDeviceBean.TRACEMODE.EXITING_TRACE) {
                nb.setTraceMode(NBDeviceBean.TRACEMODE.ENTERED_TRACE);
            }
        } else if (nb.getTraceMode() == NBDeviceBean.TRACEMODE.ENTERED_TRACE
                || nb.getTraceMode() == NBDeviceBean.TRACEMODE.EXITING_TRACE) {
            nb.setTraceMode(NBDeviceBean.TRACEMODE.IDLE_TRACE);
        }
    }

    /**
     * The icon follows the trace mode. NO_TRACE, in the default branch, shows idle when connected
     * and no icon otherwise.
     */
    public void showNBTrackIcon(String mac, DeviceModel model) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb == null) return;
        switch (nb.getTraceMode()) {
            case ENTERED_TRACE:
                nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_ENTERED);
                break;
            case ENTERING_TRACE:
                nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_ENTERING);
                break;
            case EXITING_TRACE:
                nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_EXITING);
                break;
            case OVERTIME:
                nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_OVERTIME);
                break;
            case IDLE_TRACE:
                nb.setTraceIcon(NBDeviceBean.TRACEICON.ICON_IDLE);
                break;
            default:
                nb.setTraceIcon(getNBConnectState(mac) ? NBDeviceBean.TRACEICON.ICON_IDLE : NBDeviceBean.TRACEICON.ICON_NULL);
                break;
        }
    }

    // ---- Tracker FOTA ----

    /** 0 无需升级, 1 N52 (蓝牙芯片), 2 NCS, 3 Modem */
    public int getNBFOTAState(String mac) {
        // The flags are tested in this order, so a tracker marked for both chip and NCS updates
        // reports 1.
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb == null) return 0;
        if (nb.isCandfu) return 1;
        if (nb.isN91Candfu) return 2;
        if (nb.isN91ModemCandfu) return 3;
        return 0;
    }

    /**
     * 追踪器 NCS 固件读到后: 和服务器最新版本比较 (api/users/getLatestVersion deviceType "N91",
     * 键 hardware_carriers, 如 CUBE_GPS_PRO_2_CHA), 较旧则标记可升级并通知首页 (ready_nb_v2_ncs)
     */
    private void checkNBNcsFirmware(final NBDeviceBean nb, final String firmware) {
        // Skips without a stored model, hardware or firmware, or while an NCS update runs. The
        // latest version is looked up under hardware + "_" + carriers in versionInfo, and both
        // strings are reduced to integers by the hardware-specific helpers before comparing.
        final DeviceModel model = deviceModelDao.queryByImei(nb.getImei());
        if (model == null || TextUtils.isEmpty(model.hardware) || TextUtils.isEmpty(firmware) || nb.isN91DFUing) return;
        Api.geLastDeviceN91Verion(this, new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                try {
                    JSONObject versionInfo = new JSONObject(response.body()).optJSONObject("versionInfo");
                    String latest = versionInfo == null ? "" : versionInfo.optString(model.hardware + "_" + model.carriers);
                    if (TextUtils.isEmpty(latest)) return;
                    boolean v2 = model.hardware.startsWith("CUBE_GPS_V2");
                    int last = Integer.parseInt(v2 ? StringsubstrUtil.getV2_ProNscVersion(latest) : StringsubstrUtil.getPro_2NscVersion(latest));
                    int current = Integer.parseInt("CUBE_GPS_V2_S_G32W".equals(model.hardware) ? StringsubstrUtil.getV2_S_NcsVersion(firmware)
                            : v2 ? StringsubstrUtil.getV2_ProNscVersion(firmware) : StringsubstrUtil.getPro_2NscVersion(firmware));
                    LogUtils.i(TAG, "NCS firmware " + nb.mac + " " + current + " latest " + last);
                    // Equal or newer firmware stops here. For example, current 120 against latest
                    // 130 marks the tracker and broadcasts ready_nb_v2_ncs with 130 as
                    // EXTRA_NB_NSCVERSION.
                    if (current >= last) return;
                    setisN91Candfu(nb.mac, true);
                    LocalBroadcastManager.getInstance(BleProfileService.this).sendBroadcast(
                            nbReadyIntent(ACTION_READY_NB_V2_NCS, nb, model.name).putExtra("EXTRA_NB_NSCVERSION", String.valueOf(last)));
                } catch (Exception ex) {
                    // Parse failures, including a missing or non-numeric version, are only logged.
                    LogUtils.e(TAG, "checkNBNcsFirmware " + ex);
                }
            }
        });
    }

    public void setisN91Candfu(String mac, boolean candfu) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb != null) nb.setN91Candfu(candfu);
    }

    public void setisN91ModemCandfu(String mac, boolean candfu) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb != null) nb.setN91ModemCandfu(candfu);
    }

    /** 蓝牙芯片(N52)升级完成 */
    public void setNBFOTAN52(String mac) {
        // After the chip update the tracker leaves update mode and its modem firmware is
        // requested; the 0x10/0x1A reply may then offer the modem update.
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        if (nb == null) return;
        nb.setCandfu(false);
        nb.isDFUing = false;
        ProximityManager pm = nbManager(mac);
        if (pm != null) pm.getN91ModemFW();
    }

    /** 通知 Tracker 开始蜂窝模块升级(V1) */
    public boolean setGPSFOTAStart(String mac) {
        // Sends 2 when the modem update is pending, otherwise 1. The NCS update flag is set at
        // once, before the tracker answers.
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        ProximityManager pm = nbManager(mac);
        if (nb == null || pm == null) return false;
        pm.setN91FOTAStart(nb.isN91ModemCandfu ? 2 : 1);
        nb.isN91DFUing = true;
        return true;
    }

    /** V2 Tracker: 以文本命令带升级地址 */
    public boolean setGPSV2FOTAStart(String mac, String imei) {
        NBDeviceBean nb = mNBDeviceMap.get(key(mac));
        ProximityManager pm = nbManager(mac);
        if (nb == null || pm == null) return false;
        if (nb.isCandfu) {
            // 蓝牙芯片(N52)升级: 同 V1 的开始命令; Tracker 应答后升级页面搜索它并以 SUOTA 升级
            pm.setN91FOTAStart(1);
        } else {
            // Non-chip updates send a text command holding the download URL and ending in CR LF:
            // "FOTA:" + base URL + "nb/api/device/fota?imei=" + imei.
            String url = "FOTA:" + Api.API_BASE_URL + "nb/api/device/fota?imei=" + imei + "\r\n";
            pm.setV2N91FotaStart(url);
        }
        nb.isN91DFUing = true;
        return true;
    }

    /**
     * Fire and forget; the status string goes in the Fota field.
     */
    public void reportNBFotaStatus(String mac, String imei, String status) {
        StripeComBean bean = new StripeComBean();
        bean.mac = mac;
        bean.imei = imei;
        bean.Fota = status;
        enqueue(api().reportNBFOTAStatus(withToken("nb/api/device/reportFotaStatus"), bean), null);
    }

    /**
     * Tracker 通知帧 (CHARACTER_UUID_NOTIFY): 55 AA len group id payload checksum, group/id 与请求相同;
     * "LIVE:" 开头的文本为 V2 实时追踪应答.
     */
    private void parseNBFrame(String address, byte[] v) {
        // Frames from unknown addresses are ignored. Text replies beginning with LIVE are handled
        // first; everything else must be a 55 AA frame.
        NBDeviceBean nb = mNBDeviceMap.get(key(address));
        if (nb == null) return;
        ProximityManager pm = mProximityMap.get(key(address));
        // "LIVE:0" means the trace stopped; any other LIVE reply, such as "LIVE:<time>", means it
        // runs.
        if (v.length >= 5 && v[0] == 'L' && v[1] == 'I' && v[2] == 'V' && v[3] == 'E') {
            String text = new String(v).trim();
            boolean on = !text.endsWith(":0");
            nb.setTraceMode(on ? NBDeviceBean.TRACEMODE.ENTERED_TRACE : NBDeviceBean.TRACEMODE.IDLE_TRACE);
            nb.setTraceIcon(on ? NBDeviceBean.TRACEICON.ICON_ENTERED : NBDeviceBean.TRACEICON.ICON_IDLE);
            NBMessageEvent event = nbEvent(on ? "MESSAGE_DEVICE_LIVE_TRACE_INFO" : "MESSAGE_LIVE_TRACK_OVER", nb);
            event.isEnable = on;
            EventBus.getDefault().post(event);
            return;
        }
        if (v.length < 6 || (v[0] & 0xff) != 0x55 || (v[1] & 0xff) != 0xAA) return;
        // The payload length is the smaller of the length byte and what the array holds after the
        // 5-byte header and 1-byte checksum. For example, a 10-byte frame with length byte 7 gives
        // a 4-byte payload.
        int len = Math.min(v[2] & 0xff, v.length - 6);
        int group = v[3] & 0xff;
        int id = v[4] & 0xff;
        byte[] p = new byte[Math.max(len, 0)];
        System.arraycopy(v, 5, p, 0, p.length);
        LogUtils.i(TAG, "parseNBFrame " + address + " group " + group + " id " + id + " len " + len);
        if (group == 0x40 && id == 0x02) {
            // 设备状态: [电量, 充电, 类别, 当前铃声, 铃声数, 充电提示音, 隐藏蓝牙名, PDOP, 安全区开关, 实时追踪]
            if (p.length > 1) onBatteryValue(address, p[0] & 0xff, p[1] & 0xff);
            // Each field is used only if the payload reaches it. For example, a 3-byte payload
            // still yields battery, charging and the category event, with PDOP sent as 0.
            if (p.length > 2) {
                NBMessageEvent e = nbEvent("MESSAGE_DEVICE_CATEGORY", nb);
                e.data2 = p[2] & 0xff;
                // The category event also carries PDOP (byte 7) in data3 when present.
                e.data3 = p.length > 7 ? p[7] & 0xff : 0;
                EventBus.getDefault().post(e);
            }
            if (p.length > 4) {
                NBMessageEvent e = nbEvent("MESSAGE_DEVICE_RINGTONE_INFO", nb);
                // Ringtone event: the current ringtone in data3, the ringtone count in data2.
                e.data3 = p[3] & 0xff;
                e.data2 = p[4] & 0xff;
                EventBus.getDefault().post(e);
            }
            if (p.length > 5) {
                NBMessageEvent e = nbEvent("MESSAGE_DEVICE_CHARGE_RINGTONE_INFO", nb);
                e.data2 = p[5] & 0xff;
                EventBus.getDefault().post(e);
            }
            if (p.length > 6) {
                NBMessageEvent e = nbEvent("MESSAGE_DEVILE_BLE_NAME_HIND", nb);
                e.data2 = p[6] & 0xff;
                EventBus.getDefault().post(e);
            }
            if (p.length > 7) {
                // PDOP is also saved in preferences under mac + "podp".
                SharedPreferencesHelper.getInstance().put(nb.mac + "podp", p[7] & 0xff);
                EventBus.getDefault().post(nbEvent("MESSAGE_DEVICE_PODP_INFO", nb));
            }
            if (p.length > 8) {
                NBMessageEvent e = nbEvent("MESSAGE_DEVICE_SAFEZONE_SWITCH_INFO", nb);
                e.data2 = p[8] & 0xff;
                EventBus.getDefault().post(e);
            }
            if (p.length > 9) {
                // A non-zero byte 9 marks the tracker as live tracing.
                nb.setNBTraceBit(p[9] != 0);
            }
        } else if (group == 0x10 && id == 0x01) {
            int state = p.length > 0 ? p[0] & 0xff : 0;
            // Ring state 2 means ringing; any other value is stored as not ringing.
            mNBAlarmFlag.put(key(address), state == 2 ? 1 : 0);
            nb.setAlarmFlag(state == 2 ? 1 : 0);
            postNBEvent(state == 2 ? "MESSAGE_DEVICE_RING" : "MESSAGE_DEVICE_NOT_RING", nb);
        } else if (group == 0x10 && id == 0x05) {
            // Firmware text is cached, posted to the screens and checked against the server; if
            // the chip update is pending, the home screen is prompted too.
            nb.firmware = new String(p).trim();
            mFirmwareMap.put(key(address), nb.firmware);
            NBMessageEvent e = nbEvent("MESSAGE_READ_N91_NCS_FW_INFO", nb);
            e.data = nb.firmware;
            EventBus.getDefault().post(e);
            checkNBNcsFirmware(nb, nb.firmware);
            // 设置页标记了蓝牙芯片可升级: 通知首页弹出升级提示
            if (nb.isCandfu) sendNBReady(ACTION_READY_NB_DFU, nb, "N52");
        } else if (group == 0x10 && id == 0x1A) {
            nb.modemVersion = new String(p).trim();
            NBMessageEvent e = nbEvent("MESSAGE_READ_NBDEVICE_MODEMFW", nb);
            e.data = nb.modemVersion;
            EventBus.getDefault().post(e);
            if (nb.isN91ModemCandfu) sendNBReady(ACTION_READY_NB_91_DFU, nb, "Modem");
        } else if (group == 0x10 && id == 0x0A) {
            NBMessageEvent e = nbEvent("MESSAGE_ADD_WIFI2SERVER", nb);
            // Hands back the WiFi MAC sent by sendDevSafePlaceWiFi (null if none is waiting) with
            // the tracker's result bytes; a missing first byte defaults to 1.
            e.data = mSafePlaceWifiSent.remove(key(nb.mac));
            e.data3 = p.length > 0 ? p[0] & 0xff : 1;
            e.data2 = p.length > 1 ? p[1] & 0xff : 0;
            EventBus.getDefault().post(e);
        } else if (group == 0x10 && id == 0x0B) {
            // 安全区 WiFi 列表: 每项 [id, 12 字节 MAC 文本]
            nb.nbWifiBeanList.clear();
            // Entries are 13 bytes: an id byte, then 12 MAC characters in the default charset. A
            // remainder shorter than 13 is ignored; for example, a 27-byte payload gives two
            // entries.
            for (int i = 0; i + 13 <= p.length; i += 13) {
                NBWifiBean w = new NBWifiBean();
                w.safeplaceId = p[i] & 0xff;
                w.wifi_mac = new String(p, i + 1, 12);
                nb.nbWifiBeanList.add(w);
            }
            EventBus.getDefault().post(nbEvent("MESSAGE_DELETE_WIFI_SYNC", nb));
        } else if (group == 0x10 && id == 0x0C) {
            NBMessageEvent e = nbEvent("MESSAGE_DELETE_WIFI", nb);
            e.data2 = p.length > 0 ? p[0] & 0xff : 0;
            EventBus.getDefault().post(e);
        } else if (group == 0x90 && id == 0x08) {
            NBMessageEvent e = nbEvent("MESSAGE_FLY_MODE", nb);
            // Eight bytes decode as a date-time 20YY-MM-DD hh:mm:ss plus an hh:mm value; shorter
            // payloads give zero placeholders.
            if (p.length >= 8) {
                e.data = String.format(Locale.US, "20%02d-%02d-%02d %02d:%02d:%02d",
                        p[0] & 0xff, p[1] & 0xff, p[2] & 0xff, p[3] & 0xff, p[4] & 0xff, p[5] & 0xff);
                e.data1 = String.format(Locale.US, "%02d:%02d", p[6] & 0xff, p[7] & 0xff);
            } else {
                e.data = "2000-00-00 00:00:00";
                e.data1 = "00:00";
            }
            EventBus.getDefault().post(e);
        } else if (group == 0x10 && id == 0x15) {
            NBMessageEvent e = nbEvent("MESSAGE_FOTA_PROGRESS", nb);
            e.data = nb.getName();
            e.data2 = p.length > 0 ? p[0] & 0xff : 0;
            EventBus.getDefault().post(e);
        } else if (group == 0x10 && id == 0x16 && nb.isCandfu) {
            // 蓝牙芯片(N52)升级: Tracker 应答后重启进升级模式; 不重连, 由升级页面启动 Nordic DFU
            // (DeviceFOTANBActivity) 或搜索它以 SUOTA 升级 (V2: DeviceGPSV2FOTANBActivity)
            nb.isDFUing = true;
            postNBEvent("MESSAGE_DEVICE_DFU_BACKUP", nb);
            MessageEvent scan = new MessageEvent("");
            scan.setRequest("MESSAGE_START_UPGREAD_SCANN");
            EventBus.getDefault().post(scan);
        } else if (group == 0x10 && (id == 0x16 || id == 0x19)) {
            // Reached for 0x16 only when the chip update is not pending, since that case is caught
            // just above. Result byte 0 means success and clears both cellular update flags.
            nb.isN91DFUing = false;
            NBMessageEvent e = nbEvent("MESSAGE_FOTA_FINISH", nb);
            e.data2 = p.length > 0 ? p[0] & 0xff : 0;
            if (e.data2 == 0) {
                nb.setN91Candfu(false);
                nb.setN91ModemCandfu(false);
            }
            EventBus.getDefault().post(e);
        } else if (group == 0x60 && id == 0x01) {
            EventBus.getDefault().post(nbEvent("MESSAGE_DEVICE_TEST_SETTING", nb));
        } else if (group == 0xFE && id == 0x04) {
            // Same event as byte 6 of the status frame, sent as a reply of its own.
            NBMessageEvent e = nbEvent("MESSAGE_DEVILE_BLE_NAME_HIND", nb);
            e.data2 = p.length > 0 ? p[0] & 0xff : 0;
            EventBus.getDefault().post(e);
        } else if (group == 0x10 && id == 0x13) {
            // 设备历史记录: 应答记录号
            if (pm != null) pm.nbHistoryRecordResponse(p.length > 0 ? p[0] & 0xff : 0);
        } else if (group == 0x10 && id == 0x0D) {
            // 设备按键报警: 手机提示
            if (pm != null) pm.sendDeviceAlarmID(p.length > 0 ? p[0] & 0xff : 0);
        }
    }

    /** 升级提示广播 (首页 ready_nb_dfu / ready_nb_91_dfu, 升级界面 ready_nb_91_dfu) */
    private void sendNBReady(String action, NBDeviceBean nb, String fotaType) {
        // Adds the stored dfu position and the part to update (N52 or Modem) to the common extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(nbReadyIntent(action, nb, nb.getName())
                .putExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_position", nb.dfuPosition)
                .putExtra("fotaType", fotaType));
    }

    /** 升级提示的共同内容: Tracker 的 MAC, 名称, IMEI */
    private static Intent nbReadyIntent(String action, NBDeviceBean nb, String name) {
        return new Intent(action)
                .putExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_mac", nb.mac)
                .putExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_name", name)
                .putExtra("com.shenzhen.android.cube.EXTRA_READY_NB_DFU_IMEI", nb.getImei());
    }

    /**
     * Every tracker event carries IMEI and MAC so the screens can match it to their device.
     */
    private NBMessageEvent nbEvent(String code, NBDeviceBean nb) {
        NBMessageEvent event = new NBMessageEvent(code);
        event.imei = nb.getImei();
        event.mac = nb.mac;
        return event;
    }

    private void postNBEvent(String code, NBDeviceBean nb) {
        EventBus.getDefault().post(nbEvent(code, nb));
    }

    // ======================================================================================
    // 定时刷新 / periodic refresh
    // ======================================================================================

    private final Runnable mDevicesListRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 10 s while enabled. It asks connected tags for battery and
            // connected trackers for a status frame, and restarts scanning if anything is still
            // disconnected. Stopping clears the flag and removes the posted run.
            if (!isTimedUpdates) return;
            for (BleDeviceManager dm : mBleDeviceList) {
                if (dm.getConnState() == STATE_CONNECTED) {
                    ProximityManager pm = mProximityMap.get(key(dm.getAddress()));
                    if (pm != null) pm.cmdReadBattery();
                }
            }
            for (NBDeviceBean nb : mNBDeviceMap.values()) {
                ProximityManager pm = mProximityMap.get(key(nb.mac));
                if (pm != null && pm.isConnected()) pm.getDeviceStatusCommand();
            }
            if (hasDisconnectedDevice()) startScan();
            mHandler.postDelayed(this, DEVICES_LIST_INTERVAL);
        }
    };

    public void startTimedUpdatesDevicesList() {
        // The flag keeps a second call from posting a second loop.
        if (isTimedUpdates) return;
        isTimedUpdates = true;
        mHandler.postDelayed(mDevicesListRunnable, DEVICES_LIST_INTERVAL);
    }

    public void stopTimedUpdatesDevicesList() {
        isTimedUpdates = false;
        mHandler.removeCallbacks(mDevicesListRunnable);
    }

    // ======================================================================================
    // 账号 / account
    // ======================================================================================

    private void restoreLoginState() {
        // Saved email plus a token means signed in; verification comes from the stored user model,
        // and is taken as verified when no model is found. Otherwise guest mode gives LOGIN_GUEST,
        // with a session only if a token remains. With neither, the state stays LOGIN_NONE.
        String email = DateUtil.readEmailID(this);
        String token = token();
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(token)) {
            mEmailLogIn = true;
            String uid = SharedPreferencesHelper.getInstance().getUid();
            UserModel user = TextUtils.isEmpty(uid) ? null : userModelDao.queryByUid(uid);
            mEmailLogInState = user != null && !user.isVerified ? LOGIN_NOT_VERIFIED : LOGIN_OK;
        } else if (DateUtil.readGuestMode(this)) {
            mEmailLogInState = LOGIN_GUEST;
            mHasGuestSession = !TextUtils.isEmpty(token);
        }
    }

    public int getEmailLogInState() {
        return mEmailLogInState;
    }

    public boolean getEmailLogIn() {
        return mEmailLogIn;
    }

    public String emailID() {
        String email = DateUtil.readEmailID(this);
        return email == null ? "" : email;
    }

    /** 自动登录 (保存的邮箱和密码) */
    public void AutoLoginVerify() {
        // Needs both a saved email and a saved password; without them no request is sent and no
        // result event is posted.
        String email = DateUtil.readEmailID(this);
        String password = DateUtil.readEmailPassword(this);
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) return;
        doLogin(email, password, null, "get auto log in");
    }

    private void doLogin(final String email, final String password, String code, final String resultRequest) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
            if (!TextUtils.isEmpty(code)) body.put("code", code);
        } catch (JSONException ignored) {
        }
        // The state stays LOGIN_NONE while the request is in flight.
        mEmailLogInState = LOGIN_NONE;
        // Sign-in uses its fixed path with no token.
        enqueue(api().command02_EmailLogin("api/auth/signin", gson.fromJson(body.toString(), AccountBean.class)), new NetResult() {
            @Override
            public void onResult(int code, String text) {
                MessageEvent event = new MessageEvent("");
                event.setRequest(resultRequest);
                if (isOk(code, text)) {
                    JSONObject json = parseObject(text);
                    onLoggedIn(email, password, json);
                    event.setResult(0);
                    event.setMessage(email);
                } else {
                    mEmailLogIn = false;
                    // A network failure gives LOGIN_NO_NETWORK, and a refusal leaves LOGIN_NONE.
                    // For example, HTTP 200 with {"result":false,"message":"m"} posts result 1 and
                    // message m, while HTTP 401 posts 401.
                    mEmailLogInState = code < 0 ? LOGIN_NO_NETWORK : LOGIN_NONE;
                    // -1 网络错误, 其他为服务器拒绝 (message 为服务器说明, 例如需要验证码)
                    event.setResult(code < 0 ? -1 : (code >= 200 && code < 300 ? 1 : code));
                    event.setMessage(serverMessage(text));
                }
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Saves the credentials and leaves guest mode. The user object is json.user when present, else
     * the whole reply, and the token is read from the top level, then from the user. A user id
     * stores uid and the user model. Verification sets the state, and a reply with no JSON counts
     * as LOGIN_OK.
     */
    private void onLoggedIn(String email, String password, JSONObject json) {
        DateUtil.saveEmailInfo(this, email, password);
        DateUtil.saveEmailID(this, email);
        DateUtil.saveEmailPassword(this, password);
        DateUtil.saveGuestMode(this, false);
        mEmailLogIn = true;
        mHasGuestSession = false;
        JSONObject user = json;
        if (json != null && json.optJSONObject("user") != null) user = json.optJSONObject("user");
        if (json != null) {
            String token = json.optString("token", user != null ? user.optString("token", "") : "");
            // An empty token keeps the previous one in preferences.
            if (!TextUtils.isEmpty(token)) SharedPreferencesHelper.getInstance().put("token", token);
        }
        if (user != null) {
            UserModel userModel = gson.fromJson(user.toString(), UserModel.class);
            if (!TextUtils.isEmpty(userModel._id)) {
                SharedPreferencesHelper.getInstance().put("uid", userModel._id);
                userModelDao.add(userModel);
            }
            mEmailLogInState = userModel.isVerified ? LOGIN_OK : LOGIN_NOT_VERIFIED;
        } else {
            mEmailLogInState = LOGIN_OK;
        }
    }

    /**
     * 访客模式: 向服务器要一个匿名会话 (token), 以便 Tracker 等接口可用
     */
    private void startGuestSession() {
        // Uses the login call on the guest path, with the device's ANDROID_ID as identifier. On
        // success it stores token and user like a login but leaves mEmailLogIn false, so
        // account-only reports stay off.
        JSONObject body = new JSONObject();
        try {
            body.put("phoneIdentifier", android.provider.Settings.Secure.getString(getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID));
        } catch (JSONException ignored) {
        }
        enqueue(api().command02_EmailLogin("api/auth/guest", gson.fromJson(body.toString(), AccountBean.class)), new NetResult() {
            @Override
            public void onResult(int code, String text) {
                JSONObject json = parseObject(text);
                // Failure is silent: no event is posted and mHasGuestSession stays as it was.
                if (!isOk(code, text) || json == null) return;
                String token = json.optString("token", "");
                if (!TextUtils.isEmpty(token)) SharedPreferencesHelper.getInstance().put("token", token);
                JSONObject user = json.optJSONObject("user");
                if (user != null) {
                    UserModel userModel = gson.fromJson(user.toString(), UserModel.class);
                    if (!TextUtils.isEmpty(userModel._id)) {
                        SharedPreferencesHelper.getInstance().put("uid", userModel._id);
                        userModelDao.add(userModel);
                    }
                }
                mHasGuestSession = true;
            }
        });
    }

    /**
     * A successful sign-up signs in directly through onLoggedIn; the result event uses the same
     * codes as login.
     */
    private void doSignup(final String email, final String password) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException ignored) {
        }
        enqueue(api().command01_EmailSignup(gson.fromJson(body.toString(), AccountBean.class)), new NetResult() {
            @Override
            public void onResult(int code, String text) {
                MessageEvent event = new MessageEvent("");
                event.setRequest("signup result");
                if (isOk(code, text)) {
                    onLoggedIn(email, password, parseObject(text));
                    event.setResult(0);
                    event.setMessage(email);
                } else {
                    // -1 网络错误, 其他为服务器拒绝 (message 为服务器说明, 例如需要验证码)
                    event.setResult(code < 0 ? -1 : (code >= 200 && code < 300 ? 1 : code));
                    event.setMessage(serverMessage(text));
                }
                EventBus.getDefault().post(event);
            }
        });
    }

    private void doLogout() {
        // The account is cleared whatever the server answers, network failure included, and the
        // logout result is always 0.
        enqueue(api().command17_EmailLogOut(withToken("api/auth/signout")), new NetResult() {
            @Override
            public void onResult(int code, String text) {
                clearAccount();
                MessageEvent event = new MessageEvent("");
                event.setRequest("logout result");
                event.setResult(0);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Order: flags, saved credentials, token and uid, the Retrofit client's cookies, then the
     * connections. Tag records in SQLite and tracker records in ObjectBox stay.
     */
    private void clearAccount() {
        mEmailLogIn = false;
        mHasGuestSession = false;
        mEmailLogInState = LOGIN_NONE;
        DateUtil.saveEmailInfo(this, "", "");
        DateUtil.saveEmailIDLogInFlag(this, false);
        SharedPreferencesHelper.getInstance().put("token", "");
        SharedPreferencesHelper.getInstance().put("uid", "");
        getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE).edit().clear().apply();
        // 退出登录: 断开所有连接, 本地记录保留 (同一账号再登录时用, 换账号时 "request get clear old devices list" 清除)
        closeAllSlots();
        deleteNBMac();
    }

    /**
     * Unlike removeAllBleSlots, nothing is deleted from SQLite. Slots, alarms, RSSI buffers and
     * cached server info go from memory only.
     */
    private void closeAllSlots() {
        closeAllLocalAlarm();
        for (BleDeviceManager dm : new ArrayList<>(mBleDeviceList)) {
            ProximityManager pm = mProximityMap.remove(key(dm.getAddress()));
            if (pm != null) pm.closeBleGatt("closeAllSlots");
            dm.removeBleDevice();
        }
        mBleDeviceList.clear();
        mAlarmMap.clear();
        mRssiMap.clear();
        mDeviceInfoMap.clear();
        mDeviceJsonMap.clear();
        updateForegroundNotification();
    }

    /**
     * 忘记密码: 0 已发出请求(结果以广播 BROADCAST_FORGOTPASSOWRD_STATE 通知), -1 邮箱为空
     */
    public int Command21_ForgotPassword(String email) {
        // 0 only means the request was sent. Success is signalled by the local broadcast; failure
        // is only logged.
        if (TextUtils.isEmpty(email)) return -1;
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
        } catch (JSONException ignored) {
        }
        enqueue(api().command21_ForgotPassword(gson.fromJson(body.toString(), AccountBean.class)), new NetResult() {
            @Override
            public void onResult(int code, String text) {
                if (isOk(code, text)) {
                    LocalBroadcastManager.getInstance(BleProfileService.this)
                            .sendBroadcast(new Intent(ACTION_FORGOTPASSWORD));
                } else {
                    LogUtils.e(TAG, "forgot password failed " + code + " " + text);
                }
            }
        });
        return 0;
    }

    /**
     * 修改密码: 0 已发出, -1 新密码与确认不一致, -2 确认为空, -3 新密码为空, -4 当前密码为空, -5 长度不足
     */
    public int updateEmailPassword(String currPassword, String newPassword, String verifyPassword) {
        // Checks run in this order and the first failing one decides. For example, ("old", "abc",
        // "abc") passes the equality check and returns -5 because it is shorter than 6.
        if (TextUtils.isEmpty(currPassword)) return -4;
        if (TextUtils.isEmpty(newPassword)) return -3;
        if (TextUtils.isEmpty(verifyPassword)) return -2;
        if (!newPassword.equals(verifyPassword)) return -1;
        if (newPassword.length() < 6) return -5;
        JSONObject body = new JSONObject();
        try {
            body.put("currentPassword", currPassword);
            body.put("newPassword", newPassword);
            body.put("verifyPassword", verifyPassword);
        } catch (JSONException ignored) {
        }
        final String pw = newPassword;
        enqueue(api().command14_UpdateNewPassword(gson.fromJson(body.toString(), AccountBean.class)), new NetResult() {
            @Override
            public void onResult(int code, String text) {
                if (isOk(code, text)) {
                    // The saved password changes only after the server accepts, so auto-login uses
                    // the old one until then.
                    DateUtil.saveEmailPassword(BleProfileService.this, pw);
                }
            }
        });
        return 0;
    }

    // ======================================================================================
    // 服务器上报 / server reports
    // ======================================================================================

    public void Command28_ReportDFUError(String message, String mac) {
        // The MAC and the message are URL-encoded into the query after the token.
        enqueue(api().command28_ReportDFUError(withToken("api/log/dfuError") + "&mac=" + enc(mac) + "&msg=" + enc(message)), null);
    }

    public void Command31_ReportServiceKillCount() {
        SharedPreferences sp = getSharedPreferences(PREFS_SERVICE, Context.MODE_PRIVATE);
        // The counter is reset as soon as the request is queued, whatever the outcome.
        int count = sp.getInt("service_kill_count", 0);
        JSONObject body = new JSONObject();
        try {
            body.put("count", count);
        } catch (JSONException ignored) {
        }
        enqueue(api().command31_ReportServiceKillCount(withToken("api/log/serviceKillCount"),
                gson.fromJson(body.toString(), AccountBean.class)), null);
        sp.edit().putInt("service_kill_count", 0).apply();
    }

    public void Command33_ReportPhoneInfo() {
        // Reports whether the service is currently in the foreground.
        PhoneInfo info = new PhoneInfo();
        info.setBackgroundRun(isForeground);
        enqueue(api().command33_ReportPhoneInfo(withToken("api/users/phoneInfo"), info), null);
    }

    public void updatePermission() {
        // Booleans are sent as strings. Device ids list tag MACs first, then tracker IMEIs.
        PermissionsBean bean = new PermissionsBean();
        bean.bluetoothPermission = String.valueOf(isBluetoothOn());
        bean.locationPermission = String.valueOf(ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        bean.notificationsPermission = String.valueOf(((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled());
        for (BleDeviceManager dm : mBleDeviceList) bean.deviceIds.add(dm.getAddress());
        for (NBDeviceBean nb : mNBDeviceMap.values()) bean.deviceIds.add(nb.getImei());
        // Called without a token path, unlike the status calls.
        enqueue(api().updatePermissions(bean), null);
    }

    private void reportLocation(BleDeviceManager dm, double lat, double lng, String addr) {
        // Skipped unless signed in, so guest sessions report no positions.
        if (!mEmailLogIn) return;
        JSONObject body = new JSONObject();
        try {
            body.put("mac", dm.getAddress());
            body.put("lat", lat);
            body.put("lng", lng);
            body.put("address", addr);
        } catch (JSONException ignored) {
        }
        enqueue(api().command08_ReportLocationAddress(withToken("api/status/location"),
                gson.fromJson(body.toString(), Positions.class)), null);
    }

    private void reportDeviceFound(final BleDeviceManager dm) {
        // The mark state is cleared locally only after the server accepts, and the connection
        // broadcast refreshes the map.
        if (!mEmailLogIn) return;
        enqueue(api().command06_UpdateMarkDeviceFound(withToken("api/status/markFound"), boundDevice(dm.getAddress(), null)),
                new NetResult() {
                    @Override
                    public void onResult(int code, String text) {
                        if (isOk(code, text)) {
                            dm.setMarkstate(0);
                            sendConnectionState(dm.getAddress());
                        }
                    }
                });
    }

    private void reportFirmware(String mac, String version) {
        if (!mEmailLogIn) return;
        JSONObject body = new JSONObject();
        try {
            body.put("mac", mac);
            body.put("firmware", version);
        } catch (JSONException ignored) {
        }
        enqueue(api().command19_UpdateDeviceFirmware(withToken("api/status/firmware"),
                gson.fromJson(body.toString(), DeviceInfoBean.class)), null);
    }

    /**
     * Only the first extra value is used, under extraKey; with a null key the body holds just the
     * MAC.
     */
    private BoundDevice boundDevice(String mac, String extraKey, Object... extra) {
        JSONObject body = new JSONObject();
        try {
            body.put("mac", mac);
            if (extraKey != null && extra.length > 0) body.put(extraKey, extra[0]);
        } catch (JSONException ignored) {
        }
        return gson.fromJson(body.toString(), BoundDevice.class);
    }

    // ======================================================================================
    // 设备列表同步 / device list from the server
    // ======================================================================================

    private void requestDevicesList(final String type, final boolean postResult) {
        // With neither an account nor a guest session nothing is fetched, but the result events
        // are still posted so the screens stop waiting.
        if (!mEmailLogIn && !mHasGuestSession) {
            postDevicesListResult(type, postResult);
            return;
        }
        enqueue(api().command07_GetDeviceList(withToken("api/devices")), new NetResult() {
            @Override
            public void onResult(int code, String text) {
                if (isOk(code, text)) {
                    applyDevicesList(text);
                } else if (code < 0) {
                    mEmailLogInState = LOGIN_NO_NETWORK;
                }
                postDevicesListResult(type, postResult);
            }
        });
    }

    /**
     * The list-update event is always posted. The result event goes out only when asked, which
     * prevents the loop described at "request sync devices list".
     */
    private void postDevicesListResult(String type, boolean postResult) {
        if (postResult) {
            MessageEvent event = new MessageEvent("");
            event.setRequest("get devices list result");
            event.setType(type);
            event.setResult(0);
            EventBus.getDefault().post(event);
        }
        NetMessageEvent update = new NetMessageEvent();
        update.setRequest("request update devices list");
        EventBus.getDefault().post(update);
    }

    /**
     * Accepts a bare array, or an object holding list, devices or data. Anything else, or bad
     * JSON, changes nothing, and no removal happens either.
     */
    private void applyDevicesList(String text) {
        JSONArray array = null;
        try {
            String t = text == null ? "" : text.trim();
            if (t.startsWith("[")) {
                array = new JSONArray(t);
            } else if (t.startsWith("{")) {
                JSONObject o = new JSONObject(t);
                array = o.optJSONArray("list");
                if (array == null) array = o.optJSONArray("devices");
                if (array == null) array = o.optJSONArray("data");
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "applyDevicesList " + e);
        }
        if (array == null) return;
        List<String> serverMacs = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            String imei = obj.optString("imei", "");
            String mac = obj.optString("mac", "");
            if (TextUtils.isEmpty(mac)) continue;
            serverMacs.add(key(mac));
            // An entry whose IMEI is present and differs from its MAC is a tracker, stored in
            // ObjectBox. Every other entry, e.g. with imei "" or equal to the mac, is a tag.
            if (!TextUtils.isEmpty(imei) && !imei.equalsIgnoreCase(mac)) {
                DeviceModel model = gson.fromJson(obj.toString(), DeviceModel.class);
                deviceModelDao.add(model);
                putNBDevice(model);
            } else {
                // Missing fields get defaults: name and product CUBE, hardware Nor_001, isNetMac
                // 1.
                BleConnStateData data = new BleConnStateData(mac, obj.optString("name", "CUBE"));
                data.setProductName(obj.optString("productName", "CUBE"));
                data.setHardware(obj.optString("hardware", "Nor_001"));
                data.setCategory(obj.optString("category", ""));
                data.setImagePath(obj.optString("deviceImageURL", ""));
                data.setIsNetMac(obj.optInt("isNetMac", 1));
                data.setMarkstate(obj.optBoolean("isLost") ? 1 : 0);
                data.setRingToneMax(obj.optInt("ringToneMax"));
                data.setRingToneVol(obj.optInt("ringToneVol"));
                BleDeviceManager dm = addBleSlot(data);
                if (dm != null) {
                    dm.setMarkstate(data.getMarkstate());
                    // Each server tag is written to SQLite and connected if idle.
                    saveDeviceRecord(dm);
                    mDeviceInfoMap.put(key(mac), gson.fromJson(obj.toString(), DeviceInfoBean.class));
                    mDeviceJsonMap.put(key(mac), obj);
                    if (dm.getConnState() == STATE_DISCONNECTED) connectDevice(dm);
                }
            }
        }
        // 服务器上已经没有的设备: 本地删掉 (只删联网标签; isNetMac 0 的标签从不绑定到服务器, 只存在本地)
        for (BleDeviceManager dm : new ArrayList<>(mBleDeviceList)) {
            // The tag being added is spared, as are tags with isNetMac 0.
            if (dm.getIsNetMac() == 1 && !serverMacs.contains(key(dm.getAddress())) && dm != mPendingNewDevice) {
                removeBleSlot(dm.getAddress());
                NetMessageEvent event = new NetMessageEvent();
                event.setRequest("result unbound device auto sync device");
                event.setResult(0);
                event.setMacAddress(dm.getAddress());
                EventBus.getDefault().post(event);
            }
        }
        // Trackers whose BLE MAC is missing from the server list are removed, including their
        // ObjectBox record.
        for (String mac : new ArrayList<>(mNBDeviceMap.keySet())) {
            if (!serverMacs.contains(mac)) removeNBDevice(mac);
        }
    }

    /**
     * The position is only echoed back to the screen in arg1.
     */
    private void unboundDevice(final String mac, final int position) {
        enqueue(api().command10_UnboundDevice(withToken("api/status/unbind"), boundDevice(mac, null)),
                new NetResult() {
                    @Override
                    public void onResult(int code, String text) {
                        NetMessageEvent event = new NetMessageEvent();
                        event.setRequest("result unbound device");
                        event.setMacAddress(mac);
                        event.setArg1(position);
                        // 访客模式或服务器已无此设备也从本地删除
                        if (isOk(code, text) || code == 404 || !mEmailLogIn) {
                            removeBleSlot(mac);
                            event.setResult(0);
                        } else {
                            event.setResult(-1);
                            event.setMessage(serverMessage(text));
                        }
                        EventBus.getDefault().post(event);
                    }
                });
    }

    private void markLost(final String mac) {
        // Includes the last lost position when known. The mark is set locally only after the
        // server accepts.
        final BleDeviceManager dm = getDeviceManager(mac);
        if (dm == null) return;
        JSONObject body = new JSONObject();
        try {
            body.put("mac", mac);
            if (dm.getLostData() != null && dm.getLostData().getLatitude() != null) {
                body.put("lat", dm.getLostData().getLatitude());
                body.put("lng", dm.getLostData().getLongitude());
            }
        } catch (JSONException ignored) {
        }
        enqueue(api().command05_UpdateMarkDeviceLost(withToken("api/status/markLost"),
                gson.fromJson(body.toString(), BoundDevice.class)), new NetResult() {
            @Override
            public void onResult(int code, String text) {
                if (isOk(code, text)) {
                    dm.setMarkstate(1);
                    // 地图界面随连接状态广播刷新 (丢失状态)
                    sendConnectionState(dm.getAddress());
                }
            }
        });
    }

    // ======================================================================================
    // EventBus 请求 / EventBus requests
    // ======================================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // ThreadMode.MAIN delivers on the main thread, the same thread as the receivers and the
        // handler jobs.
        String request = event.getRequest();
        if (request == null) return;
        LogUtils.i(TAG, "MessageEvent " + request + " type " + event.getType());
        switch (request) {
            case "request login": {
                EmailMessage m = event.getEmailMessage();
                if (m != null) doLogin(m.getEmail(), m.getPassword(), null, "login result");
                break;
            }
            // Admin login adds the code field to the sign-in body.
            case "request admin login": {
                EmailMessage m = event.getEmailMessage();
                if (m != null) doLogin(m.getEmail(), m.getPassword(), m.getCode(), "login result");
                break;
            }
            case "request signup": {
                EmailMessage m = event.getEmailMessage();
                if (m != null) doSignup(m.getEmail(), m.getPassword());
                break;
            }
            case "request email logout":
                doLogout();
                break;
            case "request auto log in":
            case "request auto log in update apk":
                AutoLoginVerify();
                break;
            // Guest mode: the flag is saved, the account is dropped, and a guest session is
            // requested from the server.
            case "set no id work mode":
                mEmailLogIn = false;
                mEmailLogInState = LOGIN_GUEST;
                DateUtil.saveGuestMode(this, true);
                startGuestSession();
                break;
            // The guest list comes from SQLite, so the result is posted at once.
            case "request get old devices list guest":
                // 访客: 使用本地记录
                loadLocalDevices();
                postDevicesListResult(event.getType(), true);
                reconnectAll();
                break;
            // Removes every tag and its records but keeps the trackers.
            case "request clear old devices list guest":
                removeAllBleSlots();
                postDevicesListResult(event.getType(), true);
                break;
            // On an account change, both local tags and trackers are dropped before the new list
            // is fetched.
            case "request get clear old devices list":
                removeAllBleSlots();
                deleteNBMac();
                requestDevicesList(event.getType(), true);
                break;
            case "request get devices list":
            case "request get old devices list":
                requestDevicesList(event.getType(), true);
                break;
            case "request sync devices list":
                // 列表界面收到 "get devices list result" 后再同步一次: 只刷新列表, 不再回 result (否则循环)
                requestDevicesList(event.getType(), false);
                break;
            case "request checked verified":
                checkVerified();
                break;
            case "request resend verify":
                enqueue(api().command23_ReSendVerifyLinks(), null);
                break;
            case "request updatepermkissions":
                updatePermission();
                break;
            // Asks every connected tracker for both firmware versions; the replies arrive as
            // 0x10/0x05 and 0x10/0x1A frames.
            case "request get 91 verion":
                for (NBDeviceBean nb : mNBDeviceMap.values()) {
                    ProximityManager pm = mProximityMap.get(key(nb.mac));
                    if (pm != null && pm.isConnected()) {
                        pm.sendgetFirmeCommand();
                        pm.getN91ModemFW();
                    }
                }
                break;
            case "request location success":
            case "request location fail":
            case "request location disable":
                checkGetNewLocation();
                break;
            // Push messages trigger a silent list sync of type "fcm", without a result event.
            case "request FCM push phone":
            case "request NB FCM push phone":
            case "request NB FCM push activation":
                requestDevicesList("fcm", false);
                break;
            case "update wifi zone":
                reloadAllSettings();
                checkSafeZoneAll();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetMessageEvent(NetMessageEvent event) {
        // Requests that carry a MAC arrive here; unknown ones are ignored.
        String request = event.getRequest();
        if (request == null) return;
        switch (request) {
            case "request unbound device":
                unboundDevice(event.getMacAddress(), event.getArg1());
                break;
            // Removes the tracker locally, without a server call.
            case "request unbound nb device ":
                if (event.getMacAddress() != null) removeNBDevice(event.getMacAddress());
                break;
            case "broadcast current mac address mark lost":
                markLost(event.getMacAddress());
                break;
            case "request change category":
                changeCategory(event.getMacAddress(), event.getMessage());
                break;
            case "request update device settings info":
                reportDeviceSettings(event.getMacAddress());
                break;
            case "request update seperation alarm delay": {
                BleDeviceManager dm = getDeviceManager(event.getMacAddress());
                if (dm != null) {
                    // 选项序号 = 延时的 5 秒步数 (DELAY_ALARM_LIST, cmdSetAlarmDelay5s)
                    int delay = Math.max(event.getArg1(), 0);
                    // The delay is stored on the slot even when the tag is offline, and onTagReady
                    // sends it on the next connection. Negative option numbers become 0.
                    dm.setAlarmDelay(delay);
                    ProximityManager pm = mProximityMap.get(key(dm.getAddress()));
                    if (pm != null && pm.isConnected()) pm.cmdSetAlarmDelay5s((byte) delay);
                }
                break;
            }
            case "request update wifi safe zone":
                reloadAllSettings();
                checkSafeZoneAll();
                break;
            default:
                break;
        }
    }

    /**
     * Any 2xx with a JSON body is read as the user object, without isOk. A network failure sets
     * LOGIN_NO_NETWORK; other errors change nothing.
     */
    private void checkVerified() {
        enqueue(api().command24_CheckEmailVerified(), new NetResult() {
            @Override
            public void onResult(int code, String text) {
                JSONObject json = parseObject(text);
                if (code >= 200 && code < 300 && json != null) {
                    UserModel user = gson.fromJson(json.toString(), UserModel.class);
                    if (!TextUtils.isEmpty(user._id)) userModelDao.add(user);
                    mEmailLogInState = user.isVerified ? LOGIN_OK : LOGIN_NOT_VERIFIED;
                } else if (code < 0) {
                    mEmailLogInState = LOGIN_NO_NETWORK;
                }
            }
        });
    }

    /**
     * Applied locally when the server accepts or when not signed in; a signed-in failure keeps the
     * old category and posts result -1.
     */
    private void changeCategory(final String mac, final String category) {
        final BleDeviceManager dm = getDeviceManager(mac);
        if (dm == null) return;
        JSONObject body = new JSONObject();
        try {
            body.put("mac", mac);
            body.put("category", category);
        } catch (JSONException ignored) {
        }
        enqueue(api().command32_ReportDeviceCategory(withToken("api/status/category"),
                gson.fromJson(body.toString(), BoundDevice.class)), new NetResult() {
            @Override
            public void onResult(int code, String text) {
                NetMessageEvent event = new NetMessageEvent();
                event.setRequest("result change category");
                event.setMacAddress(mac);
                event.setMessage(category);
                if (isOk(code, text) || !mEmailLogIn) {
                    dm.setCategory(category);
                    BleConnectedRecordDBManager.getInstance().openDatabase();
                    BleConnectedRecordDBManager.getInstance().updateCategory(dm);
                    BleConnectedRecordDBManager.getInstance().closeDatabase();
                    event.setResult(0);
                } else {
                    event.setResult(-1);
                }
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Signed-in only. Sends the slot's current name, category, ringtone, volume and image path,
     * fire and forget.
     */
    private void reportDeviceSettings(String mac) {
        BleDeviceManager dm = getDeviceManager(mac);
        if (dm == null || !mEmailLogIn) return;
        JSONObject body = new JSONObject();
        try {
            body.put("mac", mac);
            body.put("name", dm.getName());
            body.put("category", dm.getCategory());
            body.put("ringtone", dm.getRingtone());
            body.put("ringToneVol", dm.getRingToneVol());
            body.put("imagePath", dm.getImagePath());
        } catch (JSONException ignored) {
        }
        enqueue(api().command35_ReportDeviceSettings(withToken("api/status/settings"),
                gson.fromJson(body.toString(), BoundDevice.class)), null);
    }

    // ======================================================================================
    // 网络 / Retrofit
    // ======================================================================================

    private interface NetResult {
        /** code: HTTP 状态, -1 网络错误 */
        void onResult(int code, String body);
    }

    /**
     * One client for every service call: 15 s connect and 20 s read timeouts, the cookie-adding
     * interceptor first, then one that saves Set-Cookie headers.
     */
    private void initRetrofit() {
        final Context ctx = getApplicationContext();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(new AddCookiesInterceptor(ctx))
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // 保存服务器的 Set-Cookie, AddCookiesInterceptor 按主机名读取
                        Request request = chain.request();
                        okhttp3.Response response = chain.proceed(request);
                        List<String> cookies = response.headers("Set-Cookie");
                        if (!cookies.isEmpty()) {
                            StringBuilder sb = new StringBuilder();
                            for (String c : cookies) {
                                if (sb.length() > 0) sb.append("; ");
                                // Only the name=value part of each cookie is kept. For example,
                                // "sid=x; Path=/; HttpOnly" and "lang=en" give "sid=x; lang=en"
                                // for that host.
                                sb.append(c.split(";")[0]);
                            }
                            // Stored under the host name, so each API host keeps its own cookies.
                            ctx.getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE).edit()
                                    .putString(request.url().host(), sb.toString()).apply();
                            // 同一会话也给 OkGo (Api.* 不带 token 的请求靠 cookie, 例如 getDeviceInfoByImei)
                            new com.lzy.okgo.cookie.store.SPCookieStore(ctx).saveCookie(request.url(),
                                    okhttp3.Cookie.parseAll(request.url(), response.headers()));
                        }
                        return response;
                    }
                })
                .build();
        mHttpClient = client;
        // Relative @Url paths such as api/devices?token=… resolve against API_BASE_URL.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Api.API_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mRetrofitService = retrofit.create(RetrofitService.class);
    }

    private RetrofitService api() {
        return mRetrofitService;
    }

    /**
     * Never null, so withToken and the URL helpers always build a complete query.
     */
    private String token() {
        String t = SharedPreferencesHelper.getInstance().getToken();
        return t == null ? "" : t;
    }

    /**
     * For example, api/devices with token "a b" gives api/devices?token=a+b.
     */
    private String withToken(String path) {
        return path + "?token=" + enc(token());
    }

    /**
     * Form encoding in UTF-8. null becomes empty, and a failure also gives empty rather than
     * throwing.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 异步执行, 结果回到主线程
     */
    private <T> void enqueue(Call<T> call, final NetResult result) {
        // The body is read inside the Retrofit callback and the result is handed to the
        // main-thread handler, so every NetResult runs there. A null result means fire and forget.
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, final Response<T> response) {
                String text = "";
                try {
                    // Successful bodies are read as text when raw and otherwise re-serialised by
                    // Gson. Failed responses give the error body, so NetResult sees server
                    // messages in both cases.
                    if (response.isSuccessful()) {
                        T body = response.body();
                        if (body instanceof ResponseBody) {
                            text = ((ResponseBody) body).string();
                        } else if (body != null) {
                            text = gson.toJson(body);
                        }
                    } else if (response.errorBody() != null) {
                        text = response.errorBody().string();
                    }
                } catch (IOException e) {
                    // A read failure leaves the text empty but still delivers the status code.
                    LogUtils.e(TAG, "read body " + e);
                }
                final String bodyText = text;
                final int code = response.code();
                LogUtils.i(TAG, "http " + call.request().url() + " -> " + code);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A rejected session while signed in notifies the screens before the
                        // caller's own handling runs.
                        if ((code == 401 || code == 403) && mEmailLogIn) {
                            MessageEvent lost = new MessageEvent("");
                            lost.setRequest("cookis_errey");
                            EventBus.getDefault().post(lost);
                        }
                        if (result != null) result.onResult(code, bodyText);
                    }
                });
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                LogUtils.e(TAG, "http failure " + call.request().url() + " " + t);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Network failures reach callers as code -1 with an empty body.
                        if (result != null) result.onResult(-1, "");
                    }
                });
            }
        });
    }

    /**
     * Only text that starts with '{' after trimming is parsed; arrays, plain text and bad JSON
     * give null.
     */
    private static JSONObject parseObject(String text) {
        if (text == null) return null;
        try {
            String t = text.trim();
            return t.startsWith("{") ? new JSONObject(t) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * HTTP 2xx 且不是应用层拒绝 ("result":false 或只有 "error")
     */
    private static boolean isOk(int code, String text) {
        // Examples: 200 with "OK" is true, 200 with {"result":false} is false, 200 with
        // {"error":"x"} is false, 200 with {"result":true,"error":"x"} is true, and any 404 is
        // false.
        if (code < 200 || code >= 300) return false;
        JSONObject json = parseObject(text);
        if (json == null) return true;
        if (json.has("result")) return json.optBoolean("result", true);
        return !json.has("error");
    }

    /**
     * Takes message first, then error, else empty. Non-JSON text is returned as it is, so a
     * plain-text error page becomes the message.
     */
    private static String serverMessage(String text) {
        JSONObject json = parseObject(text);
        if (json == null) return text == null ? "" : text;
        return json.optString("message", json.optString("error", ""));
    }
}
