/*
 * Main device screen. It hosts a list fragment and a map fragment, binds to BleProfileService on
 * every resume and unbinds on pause, and turns device-state broadcasts and EventBus events into
 * NetMessageEvent posts for other subscribers. It also runs an in-app firmware update for a fixed
 * set of hardware strings: a ready_dfu broadcast leads through MyHandler messages to a confirm
 * dialog, a BLE scan for the target device, a GATT session driven by DeviceConnectTask and
 * SuotaManager, and a progress or completion dialog, guarded by a timeout that each progress
 * report restarts. Updates for NB devices are handed to DeviceFOTANBActivity instead. Because
 * MyHandler runs on the main looper, the dfu fields, flags and dialog references form shared state
 * that each step reads and resets in order. Each resume also schedules a 20-second list refresh
 * and one reminder screen, chosen from counters and timestamps kept in shared preferences.
 */
package com.dalnero.cube.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.domain.BleDeviceManager;
import com.dalnero.cube.fragment.GoogleMapFragment;
import com.dalnero.cube.fragment.NewDevicesListFragment;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.SelfGooglePlayDialog;
import com.dalnero.cube.ui.SelfHelpDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.Self_ProgressDialog;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.ui.device.DeviceFOTANBActivity;
import com.dalnero.nbiot.ui.device.NBAlertMsgActivity;
import com.dalnero.nbiot.ui.device.NBTrackerMapActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.suta.async.DeviceConnectTask;
import com.dalnero.suta.bluetooth.BluetoothGattReceiver;
import com.dalnero.suta.bluetooth.BluetoothGattSingleton;
import com.dalnero.suta.bluetooth.BluetoothManager;
import com.dalnero.suta.bluetooth.SuotaManager;
import com.dalnero.suta.data.Statics;
import com.dalnero.suta.data.Uuid;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shared-preference keys, intent extras and broadcast action strings used below must match those
 * written and sent by the service and the other screens exactly, because every branch compares
 * them with equals.
 */
public class DeviceListActivity extends BaseFragmentActivity {
    /**
     * Delay in milliseconds before MSG_CLEAR_DFUREADY_FLAG clears dfuReadyflag. For these 3
     * seconds a new ready_dfu broadcast is still ignored, because that receiver returns while
     * dfuReadyflag is true.
     */
    private static final int CLEAR_DFUREADY_FLAG = 3000;
    /**
     * First update timeout, 300000 ms or 5 minutes. MSG_DFU_START arms it when scanning for the
     * target device begins.
     */
    private static final int DFUTIMEOUT_DELAY = 300000;
    /**
     * Later timeout, 120000 ms or 2 minutes. It is re-armed on each GATT connect and each progress
     * report, so a transfer fails 2 minutes after its last sign of life rather than 5 minutes
     * after it started.
     */
    private static final int DFUTIMEOUT_DELAY2 = 120000;
    /**
     * Selectors for ShowDFUDialog. They are separate from the MSG_ codes, so DIALOG_DFU_COMPLETED
     * and MSG_DFU_START can both be 2.
     */
    private static final int DIALOG_DFU_COMPLETED = 2;
    private static final int DIALOG_DFU_PROCESS = 1;
    private static final int DIALOG_DFU_READY = 0;
    /**
     * MyHandler message codes. Each what value must stay unique among these, because
     * removeMessages and the switch in handleMessage select by that value alone.
     */
    private static final int MSG_CLEAR_DFUREADY_FLAG = 11;
    private static final int MSG_DFU_FAIL = 6;
    private static final int MSG_DFU_START = 2;
    private static final int MSG_DFU_TIMEOUT = 5;
    private static final int MSG_GOOGLE_DBG = 1006;
    private static final int MSG_GOOGLE_REATE = 1005;
    private static final int MSG_HELP_DIALOG = 1003;
    private static final int MSG_HELP_EMAIL = 1004;
    private static final int MSG_INITIAL_LIST = 29;
    private static final int MSG_NB_DFU_START = 31;
    private static final int MSG_NB_DFU_SUCCESS = 32;
    private static final int MSG_NEXT_DFU = 10;
    private static final int MSG_POPUP_CUBE_PRO = 13;
    private static final int MSG_POP_SAFEPLACE_ACTIVITY = 1007;
    private static final int MSG_PROCESSSTEP_1 = 8;
    private static final int MSG_READY_DFU = 9;
    private static final int MSG_READ_DFUFLAG = 1;
    private static final int MSG_REFRESH_DEVICE_LIST_INFO = 30;
    private static final int MSG_REPORT_SEVICE_KILL_COUNT = 12;
    private static final int MSG_SHOW_DFU_READY = 7;
    private static final int MSG_STOP_DFUBLESCAN = 4;
    private final static String TAG = "DeviceListActivity";
    /**
     * Assigned in DialogDfuInital from MyApplication.getInstance().
     */
    MyApplication application;
    private Context mContext;
    /**
     * Public static handle to the running screen, set in onCreate and cleared in onDestroy. It
     * follows the same pattern as the sign-in screens' _instance fields that finishOtherActivity
     * uses.
     */
    public static DeviceListActivity _instance;
    /**
     * Request code passed to startActivityForResult together with the system enable-Bluetooth
     * intent.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Manager of the current update session. readyDFU creates it, and MSG_PROCESSSTEP_1 replaces
     * it with a new SuotaManager. bluetoothGattReceiver and initMainScreen read it.
     */
    public BluetoothManager bluetoothManager;
    /**
     * Set by progressError, by the DFU library's onError and by the dfu_occur_error event path.
     * While true, ready_dfu broadcasts and MSG_READ_DFUFLAG do nothing. onCreate, onDfuCompleted
     * and onDestroy reset it.
     */
    private boolean dfuErrorflag = false;
    /**
     * Set when a ready_dfu broadcast queues MSG_READ_DFUFLAG and cleared when that message
     * finishes, so a burst of broadcasts for the same device queues only one read.
     */
    private boolean dfuBroadCastflag = false;
    /**
     * True from the moment an update is offered until its dialogs are answered or the delayed
     * clear runs. While true, further ready_dfu broadcasts are dropped.
     */
    private boolean dfuReadyflag = false;
    /**
     * Position in the service's device list of the device being updated, or -1 when none.
     * dfuConnectAddr receives it during teardown, so teardown code reads it before resetting it.
     */
    private int dfuDeviceIndex = -1;
    /**
     * Hardware string of the device being updated. The empty string means no in-app update is
     * running, and stopDeviceScan and the scan callback rely on that.
     */
    private String dfuHardware = "";
    private String dfuDeviceName = "";
    /**
     * Captured from the device manager in MSG_READ_DFUFLAG. The scan callback compares advertising
     * addresses against it in lower case.
     */
    private String dfuDeviceAddress;
    private String dfuDeviceHardWare;
    private String dfuDeviceProductType;
    private int dfuDeviceOldVersion;
    private boolean dfuDevice_V11 = false;
    /**
     * Device found by the scan, or null before a match. startDeviceScan clears it, and a null
     * value at scan end means the target was never seen.
     */
    private BluetoothDevice dfuDevice;
    /**
     * Lets stopDeviceScan stop the scanner only once per start.
     */
    private boolean isScanning = false;
    /**
     * Set by readyDFU and cleared by exitDFU and stopDialogDFU, so getInstance returns non-null
     * only while an update session is active.
     */
    private static DeviceListActivity instance = null;
    /**
     * Bound service. It is null before onServiceConnected and again after cancelService, so most
     * public helpers check it first.
     */
    private BleProfileService mService;
    /**
     * True from the moment bindService is called, not only once connected. cancelService relies on
     * it so it never unbinds twice.
     */
    private boolean mServiceBound = false;
    /**
     * Created at the top of onCreate, before stopDialogDFU or any other step that posts or removes
     * messages.
     */
    private MyHandler mHandler;
    /**
     * Posted 30 s after each scan start. It stops the scan with updateFlag true, so a scan that
     * never found the device fails the update.
     */
    private Runnable scanTimer;
    /**
     * DialogDfuInital sets it to scannerApi21.
     */
    private ScannerApi scannerApi;
    /**
     * Connect task for the current update session. Any unfinished task is cancelled before a new
     * one starts or the session ends.
     */
    private DeviceConnectTask connectTask;
    /**
     * The four session receivers are created and registered by readyDFU and unregistered by
     * exitDFU and stopDialogDFU.
     */
    private BroadcastReceiver connectionStateReceiver;
    private BroadcastReceiver bluetoothGattReceiver;
    private BroadcastReceiver progressUpdateReceiver;
    private BroadcastReceiver progressCompleteReceiver;
    // 进度条
    private Self_ProgressDialog progressDialog = null;
    /**
     * Offer dialog built by ShowDFUDialog(DIALOG_DFU_READY). The connection-state receivers
     * dismiss it when the target device leaves state 4.
     */
    private SelfDoubleButtonDialog readyDfuDialog = null;
    /**
     * Shared by the success dialog, the timeout error dialog and the NB completion dialog. Each
     * path dismisses any earlier one before building a new dialog.
     */
    private SelfNoTitleSingleButtonDialog completedDialog = null;
    /**
     * Set true on the first resume.
     */
    private boolean isResumeActivity = false;
    private NewDevicesListFragment homeFragment;
    private FrameLayout flLineList, flLineMap;
    /**
     * Service-list position of the device the screen treats as current. It starts at -1, takes the
     * index of the latest connection, button or RSSI broadcast, and falls back to 0 wherever the
     * service has no device at that index.
     */
    private int deviceIndex;
    private RelativeLayout llBottomBar;
    /**
     * Read from the launching intent extra szeureka_blefirst_start.
     */
    private boolean isFirstStart;
    private View messageMark;
    RadioButton mDevicesListRadio, mMapRadio;
    private ImageButton mAddDeviceButton, mAboutButton;
    private ImageView mImageLogo;
    private TextView mPermissionTxt;
    private RelativeLayout mRLPermission;
    private GoogleMapFragment googleMapFragment;
    /**
     * Boxed flag from the launching intent. onServiceConnected consumes it once, then sets it
     * false.
     */
    private Boolean emailLoginFlag;
    private SelfGooglePlayDialog googlePlayDialog;
    private SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private SelfDoubleButtonDialog selfSingleDialog;
    private SelfHelpDialog selfHelpDialog;
    /**
     * Connection state that devicesListActivityGetMarkOptions last returned options for. It starts
     * at 0.
     */
    private int oldMarkState;
    /**
     * Fixed order: index 0 is the list fragment and index 1 the map fragment, matching the values
     * setIndexSelected receives from the radio buttons.
     */
    private Fragment[] mFragments;
    /**
     * Index of the visible fragment. It starts at the int default 0, which is why initFragment
     * adds the list fragment itself.
     */
    private int mIndex;
    /**
     * Created in initData. getNBDevicesList and the reminder checks query every stored NB device
     * through it.
     */
    private DeviceModelDao deviceModelDao;
    /**
     * Registered with DfuServiceListenerHelper in onResume and unregistered in onPause, so library
     * progress reaches this screen only while it is resumed.
     */
    private DfuProgressListener mDfuProgressListener;
    /**
     * Returns the update-session instance, not the screen in general. It is null whenever no
     * readyDFU session is active, while _instance stays set for the whole life of the screen.
     */
    public static DeviceListActivity getInstance() {
        return instance;
    }

    // 服务绑定后刷新设备列表
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Set true on each connect and false in onDestroy.
            MyApplication.isAppBackgroundRunning = true;
            mService = ((BleProfileService.LocalBinder) binder).getService();
            mService.setSelectIndex(-2);
            // Creates a button record for every stored device and asks subscribers to refresh,
            // before the index checks below read the same list.
            allRecordsDeviceState();
            List<BleConnStateData> connStateList = mService.getConnStateList();
            // Clamps the index into range when devices exist. For example, with 3 devices an index
            // of -1 from onCreate or a stale 5 both become 0. With an empty list the index is left
            // as it was.
            if (connStateList.size() > 0 && (deviceIndex < 0 || connStateList.size() <= deviceIndex)) {
                deviceIndex = 0;
            }
            // Second fallback for an empty list or an empty slot. Even then the index becomes 0,
            // so later lookups at 0 can still return null.
            if (mService.getDeviceManager(deviceIndex) == null) {
                deviceIndex = 0;
            }
            // The matching stop calls are in onServiceDisconnected. readyReadDevicesListTimerStart
            // reads mService.emailID, so it must run after mService is assigned above.
            mService.startTimedUpdatesDevicesList();
            readyReadDevicesListTimerStart();
            // Only the first connect after an email login uses this. If the service has no devices
            // yet, MSG_INITIAL_LIST retries allRecordsDeviceState 2 s later, and onPause removes
            // that message if the screen leaves first.
            if (emailLoginFlag) {
                emailLoginFlag = false;
                if (connStateList.size() == 0) {
                    mHandler.sendEmptyMessageDelayed(MSG_INITIAL_LIST, 2000);
                }
            }
            // Each call site asking for the list uses a different type tag, DeviceListActivity_1
            // to _5. The answer returns as "get devices list result" in onMessageEvent.
            MessageEvent msg = new MessageEvent("");
            msg.setRequest("request get devices list");
            msg.setType("DeviceListActivity_2");
            EventBus.getDefault().post(msg);
            mService.updatePermission();
            mService.checkGetNewLocation();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not after
            // unbindService, so the normal pause path through cancelService does not run these
            // stops.
            mService.stopTimedUpdatesDevicesList();
            mService = null;
            readyReadDevicesListTimerStop();
        }
    };

    /**
     * Registered only between onResume and onPause, together with the other EventBus subscribers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNBDeviceConnSate(NBMessageEvent arg) {

        // Progress from the NB firmware path. dfuPosition is reset to -1, data becomes the device
        // name, and data2 both picks the type and becomes the progress value. For example, data2
        // 30 opens DeviceFOTANBActivity as "Modem" at 30, while data2 0 opens it as "NCS" at 0.
        if(arg.code.equals("MESSAGE_FOTA_PROGRESS")) {
            dfuPosition = -1;
            this.dfuDeviceName = arg.data;
            if(arg.data2>0){
                showN91FOTA(arg.mac,arg.imei,arg.data2,"Modem");
            }else{
                showN91FOTA(arg.mac,arg.imei,arg.data2,"NCS");
            }
        }else if(arg.code.equals("MESSAGE_DEVICE_NOT_RING") && mService != null) {
            onDeviceState(mService.getNBDevice(arg.mac));
        } else if (arg.code.equals("MESSAGE_DEVICE_RING") && mService != null) {
            onDeviceState(mService.getNBDevice(arg.mac));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d("DeviceListB", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicelist);
        mContext = this;
        _instance = this;
        // Must come first. stopDialogDFU, the delayed kill-count report and every later handler
        // step use this handler.
        mHandler = new MyHandler();
        isFirstStart = getIntent().getBooleanExtra("szeureka_blefirst_start", false);
        emailLoginFlag = getIntent().getBooleanExtra("com.dalnero.cube.EXTRA_LOGIN_FLAG", false);
        llBottomBar = findViewById(R.id.ll_bottom_bar);
        messageMark = findViewById(R.id.nb_message_mark);
        mAddDeviceButton = findViewById(R.id.features_blescan);
        mAboutButton = findViewById(R.id.features_appabout);
        mImageLogo = findViewById(R.id.features_logo);
        flLineList = findViewById(R.id.fl_line_list);
        flLineMap = findViewById(R.id.fl_line_map);
        mPermissionTxt = findViewById(R.id.features_permission);
        mRLPermission = findViewById(R.id.rl_permission_layout);

        // Runs after the bottom-bar and line views are found, because checking the list radio
        // button fires the group listener, which changes their visibility.
        initFragment();
        // 如果设备不支持蓝牙，关闭应用
        ensureBLESupported();
        // Closes the sign-in screens through their static _instance references, so Back cannot
        // return to them.
        finishOtherActivity();
        // Clears any leftover update state: pending DFU messages, the GATT singleton and session
        // receivers. It also broadcasts ExitDFUMode and schedules the flag clear. mService is
        // still null here, so dfuConnectAddr is skipped.
        stopDialogDFU();
        // Must run before any startDeviceScan, because it sets scannerApi and scanTimer. The
        // stopDialogDFU call above runs first only because isScanning starts false, so
        // stopDeviceScan never touches those null fields.
        DialogDfuInital();
        // Starting at -1 makes onServiceConnected choose index 0 as soon as the service reports
        // any device.
        deviceIndex = -1;
        SharedPreferences prefs = getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        // Reads the flag before overwriting it with true, so it is false only on the first
        // onCreate after the preference file is created.
        Boolean isCustomerFirstStart = prefs.getBoolean("szeureka_firstguest", false);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("szeureka_firstguest", true);
        edit.apply();
        // Must run before onResume registers mDfuProgressListener and before
        // MSG_POP_SAFEPLACE_ACTIVITY queries deviceModelDao.
        initData();
        dfuErrorflag = false;
        // If the service is not yet connected when this fires, reportServiceKillCount does
        // nothing, but the kill-count bookkeeping in the handler still runs.
        mHandler.sendEmptyMessageDelayed(MSG_REPORT_SEVICE_KILL_COUNT, 200);
        // 关闭权限提示
        ImageView clearImg = findViewById(R.id.icon_iv_clear);
        // Hides the permission banner only until the next showPermissionMessage, which runs on
        // each resume and on each Bluetooth on or off change.
        clearImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRLPermission.setVisibility(View.GONE);
            }
        });

        // 如果经纬度有问题
        ImageButton locationButton = findViewById(R.id.icon_location_button);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks in the order Bluetooth, then app permission, then location, and stops at
                // the first missing one. The banner text listener below checks location before
                // permission.
                if (!MyApplication.isBLEEnabled()) {
                    showBTEnableDialog();
                } else {
                    if (!PermissionUtils.checkOpenAppPermission(mContext)) {
                        openRequestPermissions();
                    } else if (!isCanLocation()) {
                        // 非全局位置信息, 打开位置信息
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 0);
                    }
                }
            }
        });

        // When location is on but permission is missing, this opens PrivacyWebActivity rather than
        // a runtime permission request.
        mPermissionTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MyApplication.isBLEEnabled()) {
                    showBTEnableDialog();
                } else {
                    if (!isCanLocation()) {
                        // 非全局位置信息, 打开位置信息
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 0);
                    } else if (!PermissionUtils.checkOpenAppPermission(mContext)) {
                        Intent intent = new Intent(mContext, PrivacyWebActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // Initial banner state only. onResume calls showPermissionMessage, which also sets the
        // text.
        if (isCanLocation() && PermissionUtils.checkOpenAppPermission(mContext)) {
            mRLPermission.setVisibility(View.GONE);
        } else {
            mRLPermission.setVisibility(View.VISIBLE);
        }

        // Paired with onCreate and onDestroy rather than resume and pause, so Bluetooth on and off
        // changes update the banner while the screen is paused too.
        registerReceiver(systemBroadcastReceive, systemIntentFilter());

        long tt = System.currentTimeMillis() / 1000;
        LogUtils.i(TAG, "TEST TIMEP " + tt);
        // Stores the first launch time in epoch seconds. A stored value below 1 counts as unset,
        // so later launches keep the first value.
        long temp = SharedPreferencesHelper.getInstance().getLong("testTimeStamp");
        if (temp < 1) {
            long timestamp = System.currentTimeMillis() / 1000;
            SharedPreferencesHelper.getInstance().put("testTimeStamp", timestamp);
        }

        // Baseline for the first OTA reminder. alertOTADateOver measures from this value while the
        // reminder count is 0.
        temp = SharedPreferencesHelper.getInstance().getLong("popOTAAlertTimeStampFirst");
        if (temp < 1) {
            long timestamp = System.currentTimeMillis() / 1000;
            SharedPreferencesHelper.getInstance().put("popOTAAlertTimeStampFirst", timestamp);
        }

        // 获取系统时间
        byte[] bArray = TimeUtil.getUtcTimeByte();
        // Logs the first six bytes of the current UTC time encoding. The array must hold at least
        // six bytes.
        LogUtils.i(TAG, "getNBDeviceStatusCommand " + (int) bArray[0] + " " + (int) bArray[1] + " " + (int) bArray[2] + " " + (int) bArray[3] + " " + (int) bArray[4] + " " + (int) bArray[5]);

        // 自动登录邮箱
        if (autoLoginEmail()) {
            // Only when stored credentials exist and the new-API flag is off, as autoLoginEmail
            // checks. The stored ID and password travel to the subscriber inside the event.
            MessageEvent msg = new MessageEvent("DeviceListActivity onCreate");
            msg.setRequest("request auto log in update apk");
            msg.setType("errorSetAutoLogIn");
            EmailMessage emailMessage = new EmailMessage(DateUtil.readEmailID(mContext),
                    DateUtil.readEmailPassword(mContext));
            msg.setEmailMessage(emailMessage);
            EventBus.getDefault().post(msg);
        }
    }

    /**
     * Builds the DAO and the DFU library listener. Both must exist before onResume and the
     * reminder checks use them.
     */
    private void initData() {
        deviceModelDao = new DeviceModelDao(mContext);
        mDfuProgressListener = new DfuProgressListenerAdapter() {
            @Override
            public void onDeviceConnecting(final String deviceAddress) {
                LogUtils.i(TAG, "mDfuProgressListenerA onDeviceConnecting: " + deviceAddress);
            }

            @Override
            public void onDfuProcessStarting(String deviceAddress) {
                LogUtils.i(TAG, "mDfuProgressListenerA onDfuProcessStarting: " + deviceAddress);
            }

            @Override
            public void onProgressChanged(String deviceAddress, int percent, float speed,
                                          float avgSpeed, int currentPart, int partsTotal) {

                // Builds the progress title from update_tips_title plus percent. For example, 42
                // becomes the title text followed by " 42%", with "CUBE" replaced by
                // dfuDeviceName.
                String str = getResources().getString(R.string.update_tips_title) + " " + percent + "%";
                str = str.replace("CUBE", dfuDeviceName);
                progressDialog.setProgress(percent, str);
                LogUtils.i(TAG, "mDfuProgressListenerA onProgressChanged: " + percent);
            }

            @Override
            public void onDfuCompleted(String deviceAddress) {
                LogUtils.i(TAG, "mDfuProgressListenerA onDfuCompleted: " + deviceAddress);
                // Clears all three flags, so the next ready broadcast can offer a new update. The
                // completion dialog follows 100 ms later through MSG_NB_DFU_SUCCESS.
                dfuReadyflag = false;
                dfuBroadCastflag = false;
                dfuErrorflag = false;
                mHandler.sendEmptyMessageDelayed(MSG_NB_DFU_SUCCESS, 100);
            }

            @Override
            public void onError(String deviceAddress, int error, int errorType, String message) {
                // Reports and records the error against dfuMac, which the NB ready broadcasts set,
                // not against the deviceAddress passed to this callback. Setting dfuErrorflag
                // suppresses further update offers.
                LogUtils.i(TAG, "mDfuProgressListenerA onError: " + message);
                dfuReadyflag = false;
                dfuBroadCastflag = false;
                dfuErrorflag = true;
                if (mService != null) {
                    mService.Command28_ReportDFUError(message, dfuMac);
                }
                DateUtil.saveDFUError(mContext, dfuMac);
            }
        };
    }


    /**
     * Unbinds only when bindService was called, and clears mService immediately, because
     * unbindService does not lead to onServiceDisconnected.
     */
    private void cancelService() {
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
        mService = null;
    }

    /**
     * Called from every onResume, and also from enterMainActivity and enterNBTrackerMapActivity
     * when mService is null. The service is started and then bound with BIND_AUTO_CREATE, with
     * buttonType -1 in the intent.
     */
    private void setupService() {
        Intent newIntent = new Intent();
        newIntent.putExtra("buttonType", -1);
        newIntent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, newIntent);
        bindService(newIntent, mServiceConnection, BIND_AUTO_CREATE);
        mServiceBound = true;
    }

    /**
     * The badge count is the stored NB push-message count plus one when Bluetooth, location or app
     * permission is missing. For example, 0 messages with Bluetooth off gives 1, and the mark
     * shows.
     */
    public void showMessageMark() {
        int nbMessageCnt = SharedPreferencesHelper.getInstance().getInt("KEY_NB_PUSH_MSG_CNT");
        if (!MyApplication.isBLEEnabled() || !isCanLocation() || !PermissionUtils.checkOpenAppPermission(activity)) {
            nbMessageCnt++;
        }

        // INVISIBLE rather than GONE keeps the mark's layout space when there is nothing to show.
        if(nbMessageCnt>0){
            messageMark.setVisibility(View.VISIBLE);
        }else{
            messageMark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns null until the service is connected, so callers must handle null.
     */
    public List<BleConnStateData> getDevicesList() {
        if (mService == null) {
            return null;
        }
        return mService.getConnStateList();
    }

    /**
     * Reads every NB device row from the local database. It does not depend on the service.
     */
    public List<DeviceModel> getNBDevicesList() {
        return deviceModelDao.queryForAll();
    }

    /**
     * Does nothing before the service connects. Otherwise it creates a button record for each
     * device in order, then posts "request update devices list".
     */
    private void allRecordsDeviceState() {
        if (mService == null) {
            return;
        }
        List<BleConnStateData> connStateList = mService.getConnStateList();
        BleConnStateData data = null;
        for (int i = 0; i < connStateList.size(); i++) {
            data = connStateList.get(i);
            mService.createButton(data);
        }
        NetMessageEvent msg = new NetMessageEvent();
        msg.setRequest("request update devices list");
        EventBus.getDefault().post(msg);
    }

    /**
     * Tears down any update session before super.onDestroy. The system receiver unregistered last
     * is the one registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        _instance = null;
        MyApplication.isAppBackgroundRunning = false;
        stopDialogDFU();
        super.onDestroy();
        LogUtils.d("DeviceListB", "onDestroy");
        dfuErrorflag = false;
        readyReadDevicesListTimerStop();

        unregisterReceiver(systemBroadcastReceive);
    }

    /**
     * Undoes onResume in reverse: stops events and local receivers, unbinds, and removes the
     * refresh and reminder messages so none fires while paused.
     */
    @Override
    protected void onPause() {
        LogUtils.d("DeviceListB", "onPause");
        super.onPause();
        mHandler.removeMessages(MSG_INITIAL_LIST);
        // EventBus unregistration stops all three @Subscribe methods together.
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressError);

        // After this, mService is null, so any handler message still pending finds no service and
        // most cases skip their service calls.
        cancelService();
        mHandler.removeMessages(MSG_REFRESH_DEVICE_LIST_INFO);
        DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
        mHandler.removeMessages(MSG_POP_SAFEPLACE_ACTIVITY);
    }

    /**
     * Rebinds, re-registers receivers and subscribers, and schedules the periodic refresh and the
     * reminder popup.
     */
    @Override
    protected void onResume() {
        LogUtils.d("DeviceListB", "onResume");
        super.onResume();
        // 启动并绑定服务
        setupService();

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
        // through the same manager reach these receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver,
                makeIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(progressError,
                new IntentFilter("ProgressError"));
        // onMessageEvent(MessageEvent) is sticky, so registering here at once delivers the latest
        // MessageEvent posted with postSticky, if any, and each resume can re-run that event's
        // branch.
        EventBus.getDefault().register(this);
        if (!isResumeActivity) {
            isResumeActivity = true;
        }
        // Removing before sending keeps a single refresh chain across repeated resumes. The
        // handler case re-posts itself every 20 s.
        mHandler.removeMessages(MSG_REFRESH_DEVICE_LIST_INFO);
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_LIST_INFO, 20000);
        showMessageMark();

        // Its counterpart is in onPause, so library progress is not delivered to a paused screen.
        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);

        // 显示权限设置项
        showPermissionMessage();

        // Shows at most one reminder per resume, 500 ms after resuming. onPause cancels it if the
        // screen leaves first.
        mHandler.sendEmptyMessageDelayed(MSG_POP_SAFEPLACE_ACTIVITY, 500);
    }

    @Override
    protected void onStart() {
        LogUtils.d("DeviceListB", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        LogUtils.d("DeviceListB", "onStop");
        super.onStop();
    }

    /**
     * Wraps a state record in a "request update device state" event for the list and map
     * subscribers. Null records are dropped.
     */
    private void onDeviceState(BleConnStateData data) {
        if (data == null) {
            return;
        }
        NetMessageEvent msg = new NetMessageEvent();
        msg.setRequest("request update device state");
        msg.setBleConnStateData(data);
        EventBus.getDefault().post(msg);
    }

    /**
     * When unbound, this only starts binding, and the tap is lost; the user must tap again once
     * connected. Null data does nothing.
     */
    public void enterMainActivity(BleConnStateData data) {
        if (mService == null) {
            setupService();
        } else if (data == null) {
        } else {
            // Makes the opened device current, so later index-based calls such as
            // devicesListActivityBleDeviceManager refer to it.
            deviceIndex = mService.getDeviceListIndex(data.getAddress());
            BleDeviceManager bleDeviceManager = mService.getDeviceManager(data.getAddress());
            Intent intent = new Intent();
            intent.setClass(mContext, GoogleMapActivity.class);
            // Passing the manager object as an extra compiles only because BleDeviceManager is
            // Parcelable or Serializable.
            intent.putExtra("devAddress", bleDeviceManager);
            startActivity(intent);
        }
    }

    /**
     * When unbound, this starts binding and drops the tap, like enterMainActivity. Otherwise it
     * opens the NB tracker map with the device's imei and mac.
     */
    public void enterNBTrackerMapActivity(String imei, String mac) {
        if (mService == null) {
            setupService();
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, NBTrackerMapActivity.class);
            intent.putExtra("imei", imei);
            intent.putExtra("mac", mac);
            startActivity(intent);
        }
    }

    /**
     * Does nothing until bound. Then checks the device limit, Bluetooth, location and NB
     * permission in that order, and the first failure shows its prompt and stops.
     */
    private void onScanDevice(boolean isEmailLogIn) {
        if (mService == null) {
            return;
        }

        // Counts only BLE devices against BleProfileService.LINK_DEVICE_MAX. Reaching the limit
        // shows a toast instead of opening product selection.
        if (mService.getBLEDeviceList().size() >= BleProfileService.LINK_DEVICE_MAX) {
            Toast.makeText(mContext, R.string.had_max_device, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!MyApplication.isBLEEnabled()) {
            showBTEnableDialog();
        } else if (!isCanLocation()) {
            showGPSOpenDialog();
        } else if (!PermissionUtils.checkOpenNBPermission(mContext)) {
            openRequestPermissionsAPI28();
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, NetSelectProductActivity.class);
            intent.putExtra("Email_Login",isEmailLogIn);
            startActivity(intent);
        }
    }

    /**
     * Handles both the icon id and its background id for each of the two buttons. Other ids do
     * nothing.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.features_blescan:
            case R.id.features_blescan_bg:
                if (mService == null) {
                    return;
                }
                // The login state decides the branch: 0 opens device adding, -1 and -255 follow
                // their comments, and -100 asks the user to verify the email. Any other value does
                // nothing.
                int logActive = mService.getEmailLogInState();
                if (logActive == 0) {
                    onScanDevice(mService.getEmailLogIn());
                }else if (logActive == -1) {    // 没有互连网络
                    // Any earlier instance is dismissed before a new one is built. The yes
                    // listener dismisses through this field, so it must always hold the dialog on
                    // screen.
                    if (selfNoTitleSingleButtonDialog != null
                            && selfNoTitleSingleButtonDialog.isShowing()) {
                        selfNoTitleSingleButtonDialog.dismiss();
                    }
                    String strMsg = getResources().getString(R.string.no_connect_to_internet_add_orbit);
                    selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
                    selfNoTitleSingleButtonDialog.setMessage(strMsg);
                    selfNoTitleSingleButtonDialog
                            .setYesOnclickListener(
                                    R.string.ok,
                                    new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                                        @Override
                                        public void onYesClick() {
                                            selfNoTitleSingleButtonDialog.dismiss();
                                        }
                                    });
                    selfNoTitleSingleButtonDialog.show();
                } else if (logActive == -255) { // 正在登入 email
                    MessageEvent msg = new MessageEvent("DeviceListActivity doClick");
                    msg.setRequest("request auto log in");
                    msg.setType("errorSetAutoLogIn");
                    EmailMessage emailMessage = new EmailMessage(DateUtil.readEmailID(mContext),
                            DateUtil.readEmailPassword(mContext));
                    msg.setEmailMessage(emailMessage);
                    EventBus.getDefault().post(msg);
                } else if (logActive == -100) {
                    if (selfHelpDialog != null
                            && selfHelpDialog.isShowing()) {
                        selfHelpDialog.dismiss();
                    }
                    // Puts the stored email ID in place of the "%@" placeholder in the localized
                    // text.
                    String email = getResources().getString(R.string.verify_your_email);
                    email = email.replace("%@", DateUtil.readEmailID(mContext));
                    selfHelpDialog = new SelfHelpDialog(mContext, "");
                    selfHelpDialog.setMessage(email);
                    selfHelpDialog.setHelpMessage("");
                    // 重发验证邮件
                    selfHelpDialog
                            .setNoOnclickListener(R.string.net_verify_resend_info,
                                    new SelfHelpDialog.onNoOnclickListener() {
                                        @Override
                                        public void onNoClick() {
                                            MessageEvent msg = new MessageEvent("");
                                            msg.setRequest("request resend verify");
                                            EventBus.getDefault().post(msg);
                                            selfHelpDialog.dismiss();
                                        }
                                    });
                    // ok
                    selfHelpDialog
                            .setYesOnclickListener(
                                    R.string.ok,
                                    new SelfHelpDialog.onYesOnclickListener() {
                                        @Override
                                        public void onYesClick() {
                                            if (mService != null) {
                                                mService.AutoLoginVerify();
                                            }
                                            selfHelpDialog.dismiss();
                                        }
                                    });
                    // 有问题
                    selfHelpDialog
                            .setHelpMessageclickListener(
                                    new SelfHelpDialog.onHelpMessageclickListener() {
                                        @Override
                                        public void onHelpClick() {
                                            if (mService != null) {
                                                mService.AutoLoginVerify();
                                            }
                                            selfHelpDialog.dismiss();
                                            Intent data = new Intent(Intent.ACTION_SENDTO);
                                            data.setData(Uri.parse("mailto:help@support.example"));
                                            data.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.verify_your_email_help));
                                            try {
                                                mContext.startActivity(data);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                    selfHelpDialog.show();
                    // Posted right after the verify dialog shows, not when a button is pressed.
                    MessageEvent msg = new MessageEvent("");
                    msg.setRequest("request checked verified");
                    EventBus.getDefault().post(msg);
                }
                break;
            case R.id.features_appabout:
            case R.id.features_appabout_bg:
                // Adds the product type of the current device when one exists. Otherwise it resets
                // deviceIndex to 0 and opens the About screen without that extra.
                Intent intent = new Intent();
                intent.setClass(mContext, AboutActivity.class);
                if (mService != null) {
                    BleConnStateData data = mService.getDeviceManager(deviceIndex);
                    if (data != null) {
                        intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", getProductType(data.getHardware()));
                    } else {
                        deviceIndex = 0;
                    }
                }
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * 检查蓝牙是否正常
     */
    private void ensureBLESupported() {
        // Exits on phones without BLE. The rest of onCreate still runs before the screen finishes.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * 提示用户打开蓝牙
     */
    private void showBTEnableDialog() {
        // The system shows its own enable-Bluetooth prompt. The banner refreshes through
        // systemBroadcastReceive when the adapter state changes.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Actions handled by mCommonBroadcastReceiver. BROADCAST_POPUP_CUBEPRO is accepted and then
     * ignored there.
     */
    private IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // 蓝牙链接，断开状态变化
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_FINBUTTON_STATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE");
        intentFilter.addAction("com.shenzhen.android.cube.ready_dfu");
        intentFilter.addAction("com.dalnero.cube.BROADCAST_POPUP_CUBEPRO");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_RSSI_VALUE");
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_dfu");
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_91_dfu");
        return intentFilter;
    }

    /**
     * Replaces any double-button dialog already on screen. OK opens the system location settings.
     */
    private void showSettingsGPSAlert() {
        // 关闭权限提示
        if (selfNoTitleDoubleButtonDialog != null
                && selfNoTitleDoubleButtonDialog.isShowing()) {
            selfNoTitleDoubleButtonDialog.dismiss();
            selfNoTitleDoubleButtonDialog = null;
        }
        selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        selfNoTitleDoubleButtonDialog.setMessage(R.string.gps_settings_info);
        selfNoTitleDoubleButtonDialog
                .setNoOnclickListener(
                        R.string.cancel,
                        new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                            @Override
                            public void onNoClick() {
                                selfNoTitleDoubleButtonDialog.dismiss();
                            }
                        });
        selfNoTitleDoubleButtonDialog
                .setYesOnclickListener(
                        R.string.ok,
                        new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick() {
                                selfNoTitleDoubleButtonDialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mContext.startActivity(intent);
                            }
                        });
        selfNoTitleDoubleButtonDialog.show();
    }

    /**
     * Returns 0, 1 or 2. On phones whose brand contains the checked maker string and that are not
     * exempt from battery optimization, it returns 0 once the prompt was recorded and 2 before
     * that. On other phones it returns 1 when not exempt and 0 when exempt.
     */
    private int checkBatteryNotOptimize() {
        if (Build.BRAND.toLowerCase().contains("samsung") && requestBatteryNotOptimize() > 0) { // pop dialog
            if (readPopRequestBatteryOptimize()) {
                return 0;
            }
            return 2;
        }
        return requestBatteryNotOptimize();
    }

    // 电池优化检查
    private int requestBatteryNotOptimize() {
        // Returns 1 when the app is not exempt from battery optimization and 0 when it is, using
        // PowerManager.isIgnoringBatteryOptimizations.
        int ret = 0;
        String packageName = mContext.getPackageName();
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);    // true 已经忽略了
        if (!isIgnoring) {
            ret = 1;
        }
        return ret;
    }

    /**
     * Needs the bound service. When it fires before binding completes, nothing is reported.
     */
    private void reportServiceKillCount() {
        if (mService == null) {
            return;
        }
        mService.Command31_ReportServiceKillCount();
    }

    /**
     * Records that the battery-optimization prompt was shown. checkBatteryNotOptimize reads it
     * back through readPopRequestBatteryOptimize.
     */
    private void savePopRequestBatteryOptimize() {
        SharedPreferences prefs = mContext.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("PopRequestBatteryOptimize", true);
        edit.apply();
    }

    private boolean readPopRequestBatteryOptimize() {
        SharedPreferences prefs = mContext.getSharedPreferences("szeureka_bleinstall",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("PopRequestBatteryOptimize", false);
    }

    // 关闭登录相关页面
    private final void finishOtherActivity() {
        // Either sign-in screen may be absent, so each static reference is checked for null before
        // finish.
        if (NetSignInActivity._instance != null) {
            NetSignInActivity._instance.finish();
        }
        if (NetReadyCreateSignInActivity._instance != null) {
            NetReadyCreateSignInActivity._instance.finish();
        }
    }

    /**
     * Prepares the scanner and the 30-second scan timer, which stops scanning with updateFlag true
     * so a scan with no match raises MSG_DFU_TIMEOUT.
     */
    private void DialogDfuInital() {
        scannerApi = scannerApi21;
        application = MyApplication.getInstance();
        isScanning = false;
        scanTimer = new Runnable() {
            @Override
            public void run() {
                stopDeviceScan(true);
            }
        };
    }

    /**
     * Built with the no-argument Handler constructor in onCreate, so it runs on the main looper.
     * Its cases may touch views and dialogs, and they run one at a time in posting order.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GOOGLE_REATE:
                    openGooglePlay(mContext);
                    break;

                case MSG_HELP_DIALOG:
                    helpMeDialog();
                    break;

                case MSG_HELP_EMAIL:
                    sendHelpEmail();
                    break;

                case MSG_GOOGLE_DBG:
                    googlePlayRateDialog();
                    break;

                // Compares the service kill count with the last one acted on. On a change it
                // increments the popup count, and it opens NetRunBackgroundActivity only while
                // that count is below 4 and the previous kill count was above 0. For example,
                // starting from zeros, kill counts 1, 2, 3 and 4 give popup counts 1 to 4, and the
                // screen opens only at 2 and 3.
                case MSG_REPORT_SEVICE_KILL_COUNT: {
                    reportServiceKillCount(); // 报告 sevice被killed的次数
                    SharedPreferences prefs =
                            getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
                    int killCountService = prefs.getInt("szeureka_service_kill", 0);

                    int killCountService_pop = prefs.getInt("szeureka_service_kill_pop_new", 0);
                    int popdialogCount = prefs.getInt("szeureka_service_kill_pop_count", 0);
                    if (killCountService_pop != killCountService) {
                        popdialogCount++;
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("szeureka_service_kill_pop_new", killCountService);
                        edit.putInt("szeureka_service_kill_pop_count", popdialogCount);
                        edit.apply();
                        if (popdialogCount < 4 && killCountService_pop > 0) {
                            Intent newIntent = new Intent(mContext,
                                    NetRunBackgroundActivity.class);
                            newIntent.putExtra("szeureka_blefirst_start", true);
                            DeviceListActivity.this.startActivity(newIntent);
                        }
                    }
                    break;
                }

                // The OTA reminder takes precedence. The safe-place or activation screen is
                // considered only when no OTA reminder is due.
                case MSG_POP_SAFEPLACE_ACTIVITY:
                    if (popOTAAlertDialog()) {
                        showAlertOTADialog();
                    } else {
                        popSafePlaceAlertActivity();
                    }
                    break;

                // Asks for the device list and re-posts itself, giving a 20-second refresh loop
                // while resumed.
                case MSG_REFRESH_DEVICE_LIST_INFO: {
                    MessageEvent ev = new MessageEvent("");
                    ev.setRequest("request get devices list");
                    ev.setType("DeviceListActivity_3");
                    EventBus.getDefault().post(ev);

                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_LIST_INFO, 20000);
                    break;
                }

                case MSG_INITIAL_LIST:
                    allRecordsDeviceState();
                    break;

                // arg1 holds the device's list position. Only the listed hardware strings take the
                // in-app update path, and for those the service must still allow an update. The
                // device details are then captured and the offer dialog is shown 200 ms later.
                case MSG_READ_DFUFLAG:
                    dfuHardware = "";
                    if (dfuErrorflag) {
                        return;
                    }
                    if (mService != null) {
                        dfuHardware = mService.getHardware(msg.arg1);
                        if ("Dia_001".equals(dfuHardware) ||
                                "Dia_002".equals(dfuHardware) ||
                                "Dia_003".equals(dfuHardware) ||
                                "Dialog Semi".equals(dfuHardware) ||
                                "585 cube".equals(dfuHardware) ||
                                "Da580 bga".equals(dfuHardware) ||
                                "cube pro-531".equals(dfuHardware) ||
                                "cube-531".equals(dfuHardware) ||
                                "shadow-531".equals(dfuHardware)) {
                            BleDeviceManager deviceManager = mService.getDeviceManager(msg.arg1);
                            mService.getBattaryPercent(msg.arg1);
                            // Stores index, address, name, hardware and old version before the
                            // offer, because the dialogs, the scan callback and SuotaManager read
                            // these fields later.
                            if (mService.isCandfu(msg.arg1)) {
                                dfuDeviceIndex = msg.arg1;
                                dfuDeviceAddress = deviceManager.getAddress();
                                dfuDeviceName = deviceManager.getName();
                                dfuDeviceHardWare = deviceManager.getHardware();
                                dfuDeviceOldVersion = deviceManager.getVersionInfo();
                                dfuReadyflag = true;
                                mHandler.sendEmptyMessageDelayed(MSG_SHOW_DFU_READY, 200);
                            }
                        }
                    }
                    // Reached for any hardware, so the next ready broadcast for another device can
                    // queue a read.
                    dfuBroadCastflag = false;
                    break;

                // Started by the offer dialog's OK. It blocks further offers for this device,
                // tells listeners the device is entering update with its index, shows the progress
                // dialog, scans for the device in update mode and arms the 5-minute timeout.
                case MSG_DFU_START: {
                    if (mService != null) {
                        // 禁止DFU更新
                        mService.setCandfu(dfuDeviceIndex, false);
                    }
                    Intent readyIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_DFU_READY");
                    readyIntent.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", dfuDeviceIndex);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(readyIntent);
                    ShowDFUDialog(DIALOG_DFU_PROCESS);
                    startDeviceScan();
                    mHandler.sendEmptyMessageDelayed(MSG_DFU_TIMEOUT, DFUTIMEOUT_DELAY);
                    break;
                }

                // Shows the NB progress dialog that mDfuProgressListener updates.
                case MSG_NB_DFU_START:
                    showNBDFUDialog();
                    break;

                case MSG_NB_DFU_SUCCESS:
                    showNBDFUCompleteDialog();
                    break;

                // Sent by the scan callback once the device is already stored. updateFlag false
                // means this stop never raises a timeout.
                case MSG_STOP_DFUBLESCAN:
                    stopDeviceScan(false);
                    break;

                // Failure teardown with an error dialog. dfuConnectAddr must read dfuDeviceIndex
                // before the index is reset below.
                case MSG_DFU_TIMEOUT: {
                    stopDeviceScan(false);
                    if (mService != null) {
                        mService.dfuConnectAddr(dfuDeviceIndex);
                    }

                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    if (completedDialog != null) {
                        if (completedDialog.isShowing()) {
                            completedDialog.dismiss();
                        }
                    }
                    progressDialog = null;
                    completedDialog = null;
                    // The session-level cleanup applies only to the in-app hardware list. Removing
                    // the step messages first stops a late MSG_NEXT_DFU or MSG_READY_DFU from
                    // reopening a session after exitDFU.
                    if ("Dia_001".equals(dfuHardware) ||
                            "Dia_002".equals(dfuHardware) ||
                            "Dia_003".equals(dfuHardware) ||
                            "Dialog Semi".equals(dfuHardware) ||
                            "585 cube".equals(dfuHardware) ||
                            "Da580 bga".equals(dfuHardware) ||
                            "cube pro-531".equals(dfuHardware) ||
                            "cube-531".equals(dfuHardware) ||
                            "shadow-531".equals(dfuHardware)) {

                        mHandler.removeMessages(MSG_PROCESSSTEP_1);
                        mHandler.removeMessages(MSG_READY_DFU);
                        mHandler.removeMessages(MSG_NEXT_DFU);
                        exitDFU();
                    }

                    // Removes any other queued timeout, so one failure shows only one error
                    // dialog.
                    mHandler.removeMessages(MSG_DFU_TIMEOUT);
                    dfuHardware = "";
                    dfuDevice = null;
                    dfuDeviceIndex = -1;
                    dfuDeviceAddress = "";
                    dfuDeviceName = "";
                    dfuDeviceHardWare = "";

                    // OK clears dfuReadyflag at once and again after 3 s, reopening the path for
                    // new offers.
                    completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
                    completedDialog.setMessage(R.string.dfu_status_error_msg);
                    completedDialog.setYesOnclickListener(R.string.update_ok,
                            new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                                @Override
                                public void onYesClick() {
                                    dfuReadyflag = false;
                                    completedDialog.dismiss();
                                    mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG, CLEAR_DFUREADY_FLAG);
                                }
                            });
                    completedDialog.show();

                    // Exit DFU mode
                    Intent newIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
                    break;
                }

                // Reached from updateProgressBar(-8), which progressCompleteReceiver calls. It
                // runs the same teardown as the timeout but shows no error dialog, and it clears
                // dfuReadyflag both now and in 3 s.
                case MSG_DFU_FAIL: {
                    stopDeviceScan(false);
                    mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG, CLEAR_DFUREADY_FLAG);
                    if (mService != null) {
                        mService.dfuConnectAddr(dfuDeviceIndex);
                    }

                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    if (completedDialog != null) {
                        if (completedDialog.isShowing()) {
                            completedDialog.dismiss();
                        }
                    }
                    progressDialog = null;
                    completedDialog = null;
                    dfuDevice = null;
                    dfuDeviceIndex = -1;
                    dfuDeviceAddress = "";
                    dfuDeviceName = "";
                    dfuDeviceHardWare = "";
                    dfuReadyflag = false;
                    if ("Dia_001".equals(dfuHardware) ||
                            "Dia_002".equals(dfuHardware) ||
                            "Dia_003".equals(dfuHardware) ||
                            "Dialog Semi".equals(dfuHardware) ||
                            "585 cube".equals(dfuHardware) ||
                            "Da580 bga".equals(dfuHardware) ||
                            "cube pro-531".equals(dfuHardware) ||
                            "cube-531".equals(dfuHardware) ||
                            "shadow-531".equals(dfuHardware)) {

                        mHandler.removeMessages(MSG_PROCESSSTEP_1);
                        mHandler.removeMessages(MSG_READY_DFU);
                        mHandler.removeMessages(MSG_NEXT_DFU);
                        exitDFU();
                    }
                    dfuHardware = "";
                    // Exit DFU mode
                    Intent newIntent1 = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent1);
                    break;
                }

                // Target of every delayed clear scheduled after a dialog is answered or a session
                // ends.
                case MSG_CLEAR_DFUREADY_FLAG:
                    dfuReadyflag = false;
                    break;

                // Skipped while selfSingleDialog is showing, so the offer never stacks on that
                // dialog.
                case MSG_SHOW_DFU_READY:
                    if (selfSingleDialog != null) {
                        if (selfSingleDialog.isShowing()) {
                            break;
                        }
                    }
                    ShowDFUDialog(DIALOG_DFU_READY);
                    break;

                case MSG_PROCESSSTEP_1: {
                    // 重新创建 SuotaManager 并开始第一步
                    BluetoothDevice device = bluetoothManager.getDevice();
                    // Only the device and the refresh-pending state carry over to the new
                    // SuotaManager. It is configured from the stored hardware, product type and
                    // old version, then receives a built BluetoothGattUpdate intent with step 1 to
                    // start its step sequence.
                    boolean refreshPending = bluetoothManager.isRefreshPending();
                    bluetoothManager = new SuotaManager(DeviceListActivity.this, dfuDeviceHardWare);
                    bluetoothManager.setDevice(device);
                    bluetoothManager.setRefreshPending(refreshPending);
                    bluetoothManager.initParameterSettings(dfuDeviceHardWare, dfuDeviceProductType,
                            dfuDeviceOldVersion);
                    Intent stepIntent = new Intent();
                    stepIntent.setAction("BluetoothGattUpdate");
                    stepIntent.putExtra("step", 1);
                    bluetoothManager.processStep(stepIntent);
                    break;
                }

                // Posted 1 s after the scan first sees the device, and 2 s after each MSG_NEXT_DFU
                // that finds no reboot signal sent.
                case MSG_READY_DFU:
                    readyDFU();
                    break;

                // Retry loop. It closes the current session and, unless SuotaManager has already
                // sent the reboot signal, opens a new one 2 s later. Disconnects and GATT sessions
                // without the needed characteristics both lead here.
                case MSG_NEXT_DFU:
                    exitDFU();
                    if (!bluetoothManager.isRebootsignalSent()) {
                        mHandler.sendEmptyMessageDelayed(MSG_READY_DFU, 2000);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Central dialog switch for the in-app update. Every case first dismisses whatever update
     * dialog is showing, so only one is on screen.
     */
    protected void ShowDFUDialog(int whichDialog) {
        String str;
        switch (whichDialog) {

            case DIALOG_DFU_READY:
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if (completedDialog != null) {
                    if (completedDialog.isShowing()) {
                        completedDialog.dismiss();
                    }
                }
                // Offers the update. "CUBE" in the localized message is replaced with the device
                // name.
                readyDfuDialog = new SelfDoubleButtonDialog(mContext);
                readyDfuDialog.setTitle(R.string.dfu_service_title);
                str = getResources().getString(
                        R.string.update_newversion_msg);
                str = str.replace("CUBE", dfuDeviceName);
                readyDfuDialog.setMessage(str);
                readyDfuDialog
                        .setYesOnclickListener(R.string.update_ok,
                                new SelfDoubleButtonDialog.onYesOnclickListener() {
                                    @Override
                                    public void onYesClick() {
                                        readyDfuDialog.dismiss();
                                        dfuReadyflag = false;
                                        if (mService != null) {
                                            if (dfuDeviceIndex >= 0) {
                                                // DFU starts only when the device's connection state
                                                // is 4. Any other state closes the dialog and clears
                                                // the ready flag.
                                                if (mService.getConnState(dfuDeviceIndex) == 4) {
                                                    dfuReadyflag = true;
                                                    mHandler.sendEmptyMessage(MSG_DFU_START);
                                                }
                                            }
                                        }
                                    }
                                });
                // "Later" tells the service to stop offering an update for this device, so
                // dismissing does not bring the offer straight back.
                readyDfuDialog
                        .setNoOnclickListener(R.string.update_later,
                                new SelfDoubleButtonDialog.onNoOnclickListener() {
                                    @Override
                                    public void onNoClick() {
                                        readyDfuDialog.dismiss();
                                        dfuReadyflag = false;
                                        if (mService != null) {
                                            // 禁止DFU更新
                                            mService.setCandfu(dfuDeviceIndex, false);
                                        }
                                    }
                                });
                readyDfuDialog.show();
                break;

            // Always builds a new progress dialog. updateProgressBar only updates it while this
            // field is non-null.
            case DIALOG_DFU_PROCESS:
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
                progressDialog = new Self_ProgressDialog(mContext);
                str = getResources().getString(R.string.update_tips_title) + " " + getResources().getString(R.string.title_activity_dfu);
                str = str.replace("CUBE", dfuDeviceName);
                progressDialog.setTitle(str);
                progressDialog.show();
                break;

            // Removes the pending timeout first, so a timeout cannot replace the success dialog
            // with the error dialog.
            case DIALOG_DFU_COMPLETED:
                mHandler.removeMessages(MSG_DFU_TIMEOUT);
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if (completedDialog != null) {
                    if (completedDialog.isShowing()) {
                        completedDialog.dismiss();
                    }
                }
                progressDialog = null;
                completedDialog = null;
                completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
                // An old version of exactly 11 selects a different completion message.
                if (dfuDeviceOldVersion != 11) {
                    completedDialog.setMessage(R.string.dfu_status_completed);
                } else {
                    completedDialog.setMessage(R.string.dfu_status_completed_v_11);
                }
                // OK tears down the session through exitDFU. ExitDFUMode is broadcast as soon as
                // the dialog shows, before any answer.
                completedDialog.setYesOnclickListener(R.string.update_ok,
                        new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick() {
                                completedDialog.dismiss();
                                // Exit DFU mode
                                exitDFU();
                                dfuReadyflag = false;
                                mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG, CLEAR_DFUREADY_FLAG);
                            }
                        });
                completedDialog.show();
                // Exit DFU mode
                Intent newIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Clears dfuDevice so the first matching advertisement counts as the find. The 30 s timer then
     * ends the scan if no match arrives.
     */
    private void startDeviceScan() {
        dfuDevice = null;
        isScanning = true;
        scannerApi.startScanning();
        mHandler.postDelayed(scanTimer, 30000);
    }

    /**
     * Stops the scanner only when running, then treats "no device found while an update is active"
     * as a timeout, but only when called with updateFlag true, which only scanTimer does.
     */
    private void stopDeviceScan(boolean updateFlag) {

        if (isScanning) {
            isScanning = false;
            mHandler.removeCallbacks(scanTimer);
            scannerApi.stopScanning();
        }
        if (dfuDevice == null && !"".equals(dfuHardware)) {
            if (updateFlag) {
                mHandler.sendEmptyMessage(MSG_DFU_TIMEOUT);
            }
        }
    }

    /**
     * progess selects the outcome: -6 is success, -8 goes to MSG_DFU_FAIL, and any other value is
     * a progress step that uses part and error. Nothing happens when no progress dialog exists, so
     * reports that arrive after teardown are dropped.
     */
    private void updateProgressBar(final int progess, final int part,
                                   final int occur, final boolean error, final boolean flag) {
        if (progressDialog != null) {
            switch (progess) {
                default:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Removes the pending timeout before sending an immediate one, so
                            // exactly one teardown runs.
                            if (error) {
                                mHandler.removeMessages(MSG_DFU_TIMEOUT);
                                mHandler.sendEmptyMessage(MSG_DFU_TIMEOUT);
                            } else {
                                String str = getResources()
                                        .getString(R.string.update_tips_title) + " " + part + "%";
                                str = str.replace("CUBE", dfuDeviceName);
                                progressDialog.setProgress(part, str);
                                // Each progress step pushes the deadline 2 minutes forward. For
                                // example, a report at 57 shows "57%" and restarts the 120000 ms
                                // timeout.
                                mHandler.removeMessages(MSG_DFU_TIMEOUT);
                                mHandler.sendEmptyMessageDelayed(MSG_DFU_TIMEOUT, DFUTIMEOUT_DELAY2);
                            }
                        }
                    });

                    break;

                // Success path. The device fields and dfuHardware are cleared, so a later scan
                // stop raises no timeout. dfuConnectAddr receives the index before it is reset to
                // -1, and the completion dialog follows 200 ms later.
                case -6:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dfuHardware = "";
                            dfuDevice = null;
                            dfuDeviceAddress = "";
                            dfuDeviceName = "";
                            dfuDeviceHardWare = "";
                            // Exit DFU mode
                            Intent newIntent = new Intent(
                                    "com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                            LocalBroadcastManager.getInstance(
                                    mContext).sendBroadcast(newIntent);

                            if (mService != null) {
                                mService.dfuConnectAddr(dfuDeviceIndex);
                            }
                            dfuDeviceIndex = -1;
                            Handler handler = new Handler(getMainLooper());
                            handler.postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            ShowDFUDialog(DIALOG_DFU_COMPLETED);
                                            mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG,
                                                    CLEAR_DFUREADY_FLAG);
                                        }
                                    }, 200);
                        }
                    });
                    break;
                // Failure path through MSG_DFU_FAIL. The progress dialog is dismissed here, and
                // the pending timeout is removed so only the fail teardown runs.
                case -8:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            mHandler.removeMessages(MSG_DFU_TIMEOUT);
                            mHandler.sendEmptyMessage(MSG_DFU_FAIL);
                        }
                    });
                    break;
            }
        }

    }

    /**
     * Opens one update session: marks it active, builds and registers four session receivers,
     * creates a SuotaManager for the found device and starts a new connect task. Retries pass
     * through exitDFU first, which unregisters the previous receivers.
     */
    private void readyDFU() {
        if (instance != null) {
            instance = null;
        }
        instance = this;
        connectionStateReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // A missing state extra reads as 0, which equals
                // BluetoothProfile.STATE_DISCONNECTED, so it is handled as a disconnect and leads
                // to a retry.
                int connectionState = intent.getIntExtra("state", 0);
                connectionStateChanged(connectionState);
            }
        };
        // Forwards every GATT update intent to the current SuotaManager's step handling. Intents
        // arriving when no manager exists are dropped.
        bluetoothGattReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                if (bluetoothManager != null) {
                    int step = intent.getIntExtra("step", -1);
                    int error = intent.getIntExtra("error", -1);
                    int memDevValue = intent.getIntExtra("memDevValue", -1);
                    bluetoothManager.processStep(intent);
                }
            }
        };
        progressUpdateReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // The extra key is spelled "progess", and senders must use the same spelling.
                int progress = intent.getIntExtra("progess", 0);
                String mac = intent.getStringExtra("address");
                // Maps progress to an outcome: 100 or more is success and clears the stored error
                // for that address, 1 to 99 is a progress step, and 0 or a missing value is a step
                // at 0 that still restarts the 2-minute timeout.
                if (progress >= 100) {
                    DateUtil.clearDFUError(mContext, mac);
                    updateProgressBar(-6, 0, 0, false, false);

                } else if (progress > 0) {
                    updateProgressBar(0, progress, 100, false, false);

                } else {
                    updateProgressBar(0, 0, 0, false, false);
                }

            }
        };
        // Clears the stored error for the address and hands over to the -8 fail path.
        // dfuConnectAddr runs here at once and again inside MSG_DFU_FAIL.
        progressCompleteReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                String mac = intent.getStringExtra("address");
                DateUtil.clearDFUError(mContext, mac);
                updateProgressBar(-8, 0, 0, false, false);
                if (mService != null) {
                    mService.dfuConnectAddr(dfuDeviceIndex);
                }
            }
        };
        // All four session actions are local broadcasts, so only senders in this process using
        // LocalBroadcastManager reach them.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver,
                new IntentFilter("ConnectionState"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothGattReceiver,
                new IntentFilter("BluetoothGattUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressUpdateReceiver,
                new IntentFilter("ProgressUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressCompleteReceiver,
                new IntentFilter("ProgressComplete"));

        bluetoothManager = new SuotaManager(this, dfuDeviceHardWare);
        bluetoothManager.setDevice(dfuDevice);
        // An unfinished earlier connect task is cancelled before being replaced, so two tasks
        // never connect at once.
        if (connectTask != null) {
            if (connectTask.getStatus() != AsyncTask.Status.FINISHED) {
                connectTask.cancel();
            }
        }
        connectTask = null;
        connectTask = new DeviceConnectTask(this, dfuDevice) {
            @Override
            protected void onProgressUpdate(BluetoothGatt... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        };
        // Starts the GATT connection for dfuDevice. Progress then arrives through the session
        // receivers registered above.
        connectTask.execute();

    }

    /**
     * Checks the connected GATT. With no GATT or no service list it schedules a retry through
     * MSG_NEXT_DFU; otherwise it queues the characteristics SuotaManager reads and starts step 1.
     */
    public void initMainScreen() {
        if (BluetoothGattSingleton.getGatt() == null) {
            mHandler.removeMessages(MSG_PROCESSSTEP_1);
            mHandler.sendEmptyMessageDelayed(MSG_NEXT_DFU, 2000);
        } else if (BluetoothGattSingleton.getGatt().getServices() == null) {
            BluetoothGattSingleton.releaseGatt();
            mHandler.removeMessages(MSG_PROCESSSTEP_1);
            mHandler.sendEmptyMessageDelayed(MSG_NEXT_DFU, 2000);
        } else {
            // Set only for the product-type and orbit characteristics. The other matches reach
            // continue before the assignment.
            BluetoothGattCharacteristic lastChar = null;
            for (BluetoothGattService service : BluetoothGattSingleton.getGatt()
                    .getServices()) {
                for (BluetoothGattCharacteristic characteristic : service
                        .getCharacteristics()) {
                    UUID uuid = characteristic.getUuid();
                    // Queue order follows the service and characteristic order the GATT reports.
                    if (uuid.equals(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
                        bluetoothManager.characteristicsQueue.add(characteristic);
                    } else if (uuid.equals(Constant.ORBIT_CHARACTERISTIC_UUID)) {
                        bluetoothManager.characteristicsQueue.add(characteristic);
                    } else if (uuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
                        bluetoothManager.characteristicsQueue.add(characteristic);
                        continue;
                    } else if (uuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
                        bluetoothManager.characteristicsQueue.add(characteristic);
                        continue;
                    } else if (uuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
                        bluetoothManager.characteristicsQueue.add(characteristic);
                        continue;
                    } else if (uuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
                        bluetoothManager.characteristicsQueue.add(characteristic);
                        continue;
                    } else if (uuid.equals(Statics.SPOTA_MEM_INFO_UUID)) {
                        BluetoothGattSingleton.setSpotaMemInfoCharacteristic(characteristic);
                        continue;
                    } else {
                        continue;
                    }
                    // 只记录产品类型和 orbit 特征
                    lastChar = characteristic;
                }
            }

            // If neither product-type nor orbit was found, the session is released and retried in
            // 2 s, even when device-information characteristics were queued.
            if (lastChar == null) {
                mHandler.removeMessages(MSG_PROCESSSTEP_1);
                BluetoothGattSingleton.releaseGatt();
                mHandler.sendEmptyMessageDelayed(MSG_NEXT_DFU, 2000);
            } else {
                // Starts the first read now, and step 1 follows 1 s later through
                // MSG_PROCESSSTEP_1, which replaces the manager.
                bluetoothManager.readNextCharacteristic();
                mHandler.removeMessages(MSG_PROCESSSTEP_1);
                mHandler.sendEmptyMessageDelayed(MSG_PROCESSSTEP_1, 1000);
            }
        }

    }

    /**
     * Closes only the connection side of a session: the task, the GATT singleton, the four
     * receivers and the instance marker. Dialogs, handler messages and the dfu fields are left to
     * the caller.
     */
    private void exitDFU() {
        if (connectTask != null) {
            if (connectTask.getStatus() != AsyncTask.Status.FINISHED) {
                connectTask.cancel();
            }
        }
        connectTask = null;

        BluetoothGattSingleton.releaseGatt();
        try {
            if (connectionStateReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
            }
            if (bluetoothGattReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
            }
            if (progressUpdateReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver);
            }
            if (progressCompleteReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(progressCompleteReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        instance = null;
    }

    /**
     * Full teardown used by onCreate and onDestroy. It stops scanning, removes the session
     * messages, hands the device back with dfuConnectAddr, closes the connection and receivers,
     * dismisses the progress dialog and broadcasts ExitDFUMode.
     */
    private void stopDialogDFU() {
        stopDeviceScan(false);

        // MSG_SHOW_DFU_READY and MSG_CLEAR_DFUREADY_FLAG are not among the removed messages.
        mHandler.removeMessages(MSG_DFU_START);
        mHandler.removeMessages(MSG_READ_DFUFLAG);
        mHandler.removeMessages(MSG_STOP_DFUBLESCAN);
        mHandler.removeMessages(MSG_DFU_TIMEOUT);
        mHandler.removeMessages(MSG_DFU_FAIL);
        mHandler.removeMessages(MSG_PROCESSSTEP_1);
        mHandler.removeMessages(MSG_NEXT_DFU);
        mHandler.removeMessages(MSG_READY_DFU);

        // Runs with dfuDeviceIndex as it stands, which is -1 when no session is active.
        if (mService != null) {
            mService.dfuConnectAddr(dfuDeviceIndex);
        }
        if (connectTask != null) {
            if (connectTask.getStatus() != AsyncTask.Status.FINISHED) {
                connectTask.cancel();
            }
        }
        connectTask = null;

        BluetoothGattSingleton.releaseGatt();
        try {
            if (connectionStateReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
            }
            if (bluetoothGattReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
            }
            if (progressUpdateReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver);
            }
            if (progressCompleteReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(progressCompleteReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;

        instance = null;
        // Sent even when no session was running, as happens in every onCreate.
        Intent newIntent = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
        // dfuReadyflag is reset through the dialog buttons. MSG_CLEAR_DFUREADY_FLAG is posted 3
        // seconds later, and the handler clears the flag then.
        mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG, CLEAR_DFUREADY_FLAG);
    }

    /**
     * Only connected and disconnected states matter. Other states leave the timeout and session
     * unchanged.
     */
    private void connectionStateChanged(int connectionState) {
        switch (connectionState) {
            case BluetoothProfile.STATE_CONNECTED:
                // A connect re-arms the 2-minute timeout.
                mHandler.removeMessages(MSG_DFU_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_DFU_TIMEOUT, DFUTIMEOUT_DELAY2);
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                if (BluetoothGattSingleton.getGatt() != null) {
                    // Refreshes and closes the GATT before the retry. MSG_NEXT_DFU is sent at once
                    // and schedules the next readyDFU 2 s later unless the reboot signal was
                    // already sent.
                    BluetoothManager.refresh(BluetoothGattSingleton.getGatt());
                    BluetoothGattSingleton.getGatt().close();
                }
                mHandler.sendEmptyMessage(MSG_NEXT_DFU);
                break;
            default:
                break;
        }
    }

    /**
     * Receives the actions from makeIntentFilter. Every action, even the rating one, is dropped
     * while the service is unbound, so events during the bind gap are lost.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (mService == null) {
                return;
            }

            if ("com.dalnero.cube.BROADCAST_POPUP_CUBEPRO".equals(action)) {
                // Cube Pro 提示不在此处理
            } else if ("com.shenzhen.android.cube.ready_nb_dfu".equals(action)) {
                // Reads the NB device's mac, name, list position and IMEI, then opens the firmware
                // screen as type "N52" at progress 0.
                dfuMac = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_mac");
                dfuDeviceName = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_name");
                dfuPosition = intent.getIntExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_position",-1);
                String imei = intent.getStringExtra("com.shenzhen.android.cube.EXTRA_READY_NB_DFU_IMEI");
                LogUtils.i(TAG,"NBTrackerA dfuPosition: "+dfuPosition);
                showN91FOTA(dfuMac,imei,0,"N52");
            } else if ("com.shenzhen.android.cube.ready_nb_91_dfu".equals(action)) {
                dfuPosition = -1;
                dfuMac = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_mac");
                dfuDeviceName = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_name");
                String fotaType = intent.getStringExtra("fotaType");
                String imei = intent.getStringExtra("com.shenzhen.android.cube.EXTRA_READY_NB_DFU_IMEI");
                showN91FOTA(dfuMac,imei,0,fotaType);
            } else if ("com.shenzhen.android.cube.ready_dfu".equals(action)) {
                if (dfuErrorflag) {
                    return;
                }
                if (selfSingleDialog != null) {
                    if (selfSingleDialog.isShowing()) {
                        return;
                    }
                }
                int ret = intent.getIntExtra("com.shenzhen.android.cube.extra_ready_dfu", -1);
                if (ret >= 0) {
                    if (mService == null) {
                        return;
                    }
                    if (mService.isCandfu(ret)) {

                        if (dfuReadyflag || dfuBroadCastflag) {
                            return;
                        }
                        dfuBroadCastflag = true;
                        Message msg = Message.obtain();
                        msg.what = MSG_READ_DFUFLAG;
                        msg.arg1 = ret;
                        mHandler.sendMessage(msg);
                    }
                }

            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB".equals(action)) {
                // Looks up the NB device by mac and refreshes its state. If the device being
                // offered an update is no longer in state 4, the offer dialog closes.
                String mac = intent.getStringExtra("com.dalnero.cube.EXTRA_DEVICE_MAC");
                if (mac != null) {
                    if (mService == null) {
                        return;
                    }

                    BleConnStateData data = mService.getNBDevice(mac);
                    // onDeviceState ignores null, and so does the check below.
                    onDeviceState(data);
                    if (data != null && data.getConnState() != 4) {
                        // A null dfuDeviceAddress is safe here, because equalsIgnoreCase(null)
                        // returns false.
                        if (data.getAddress().equalsIgnoreCase(dfuDeviceAddress)) {
                            if (readyDfuDialog != null) {
                                readyDfuDialog.dismiss();
                            }
                        }
                    }
                }
            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE".equals(action)) {
                // An index of -1 means the extra was missing, and the intent is ignored. Otherwise
                // the device becomes current and its offer dialog closes the same way as in the NB
                // branch.
                int chg = intent.getIntExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", -1);
                if (chg != -1) {
                    if (mService == null) {
                        return;
                    }
                    deviceIndex = chg;
                    BleConnStateData data = mService.getDeviceManager(chg);
                    onDeviceState(data);
                    if (data != null && data.getConnState() != 4) {
                        if (data.getAddress().equalsIgnoreCase(dfuDeviceAddress)) {
                            if (readyDfuDialog != null) {
                                readyDfuDialog.dismiss();
                            }
                        }
                    }
                }
            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_FINBUTTON_STATE".equals(action)) {
                // A button-state change makes that device current and refreshes its state.
                int chg = intent.getIntExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", -1);
                if (chg != -1) {
                    if (mService == null) {
                        return;
                    }
                    deviceIndex = chg;
                    onDeviceState(mService.getDeviceManager(chg));
                }
            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE".equals(action)) {
                // The rating dialog shows only when no other tracked dialog is on screen.
                googlePlayRateDialog();
            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_RSSI_VALUE".equals(action)) {
                // An RSSI update also makes that device current, so deviceIndex follows whichever
                // device reported last.
                int chg = intent.getIntExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", -1);
                if (chg != -1) {
                    if (mService == null) {
                        return;
                    }
                    deviceIndex = chg;
                    onDeviceState(mService.getDeviceManager(chg));
                }
            }
        }
    };

    // DFU 出错时上报并记录
    private BroadcastReceiver progressError = new BroadcastReceiver() {
        // Registered for "ProgressError" in onResume. The title extra is read but not kept.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Blocks new update offers, reports the message for the named device when bound, and
            // records the error for that device in every case.
            dfuErrorflag = true;
            intent.getStringExtra("title");
            String message = intent.getStringExtra("msg");
            String device = intent.getStringExtra("device");
            if (mService != null) {
                mService.Command28_ReportDFUError(message, device);
            }
            DateUtil.saveDFUError(mContext, device);
        }
    };

    private void initFragment() {

        // 新建对应的Fragment
        homeFragment = new NewDevicesListFragment();
        // Both fragments are created up front, but only the list fragment is attached now. The map
        // fragment is added the first time the user switches to it.
        googleMapFragment = new GoogleMapFragment();

        // 初始化Fragment数组
        mFragments = new Fragment[]{homeFragment, googleMapFragment};

        // Added directly, because setIndexSelected(0) below returns early while mIndex is still 0.
        getSupportFragmentManager().beginTransaction().add(R.id.content, homeFragment).commit();
        // 初始化脚标
        setIndexSelected(0);

        RadioGroup radioGroup = findViewById(R.id.rgTools);
        mDevicesListRadio = findViewById(R.id.rg_list);
        mMapRadio = findViewById(R.id.rg_map);

        // Each switch swaps the two text colors, moves the underline, and hides the bottom bar on
        // the map tab.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rg_list:
                        setIndexSelected(0);
                        mDevicesListRadio.setTextColor(getResources().getColor(R.color.text_color_list));
                        mMapRadio.setTextColor(getResources().getColor(R.color.text_color_map));
                        flLineList.setVisibility(View.VISIBLE);
                        flLineMap.setVisibility(View.INVISIBLE);
                        llBottomBar.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rg_map:
                        setIndexSelected(1);
                        mDevicesListRadio.setTextColor(getResources().getColor(R.color.text_color_map));
                        mMapRadio.setTextColor(getResources().getColor(R.color.text_color_list));
                        flLineList.setVisibility(View.INVISIBLE);
                        flLineMap.setVisibility(View.VISIBLE);
                        llBottomBar.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });
        // If the button was not already checked, this fires the listener above, which applies the
        // list-tab styling.
        mDevicesListRadio.setChecked(true);
    }

    /**
     * 切换Fragment
     *
     * @param showIndex 要显示的Fragment
     */
    private void setIndexSelected(int showIndex) {
        // Fragments are hidden and shown rather than replaced, so each keeps its state. For
        // example, the first switch from 0 to 1 hides the list and adds the map, and switching
        // back only shows the list again.
        if (mIndex == showIndex) {
            return;
        }

        // Uses commit, not commitNow, so the switch happens asynchronously after this call
        // returns.
        FragmentManager fm = getSupportFragmentManager();
        // 开启事务
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // 隐藏
        fragmentTransaction.hide(mFragments[mIndex]);
        // 判断此Fragment是否已经添加到FragmentTransaction中
        if (!mFragments[showIndex].isAdded()) {
            // 添加Fragment
            fragmentTransaction.add(R.id.content, mFragments[showIndex]).show(mFragments[showIndex]);
        } else {
            // 显示新Fragment
            fragmentTransaction.show(mFragments[showIndex]);
        }
        // mIndex is updated after the commit, so a second call with the same index returns early.
        fragmentTransaction.commit();
        // 脚标记录
        mIndex = showIndex;
    }

    /**
     * Passes the location to the service, then reports whether the current index points at a
     * device. When it does not, the index is reset to 0 and false is returned.
     */
    public boolean setCurrentLocation(Location location) {
        if (mService == null) {
            return false;
        }
        mService.setCurrLocation(location);
        BleConnStateData data = mService.getDeviceManager(deviceIndex);
        if (data != null) {
            return true;
        } else {
            deviceIndex = 0;
        }

        return false;
    }

    /**
     * False when unbound, or when no device is at the current index.
     */
    public boolean devicesListActivityIsConnected() {
        if (mService != null) {
            BleDeviceManager data = mService.getDeviceManager(deviceIndex);
            if (data == null) {
                return false;
            }
            return data.isConnected();
        }
        return false;
    }

    /**
     * Null when unbound or when no device is at the current index.
     */
    public BleDeviceManager devicesListActivityBleDeviceManager() {
        if (mService != null) {
            return mService.getDeviceManager(deviceIndex);
        }
        return null;
    }

    /**
     * Returns marker options for the current device only when its state changed, except that state
     * 4 returns options on every call. For example, state 2 twice returns options and then null.
     * Because oldMarkState starts at 0, a first state of 0 also returns null.
     */
    public MarkerOptions devicesListActivityGetMarkOptions() {
        if (mService != null) {
            BleConnStateData data = mService.getDeviceManager(deviceIndex);
            if (data == null) {
                deviceIndex = 0;
                return null;
            }
            MarkerOptions markerOptions = mService.getMarkerOptions(data.getAddress());
            if (markerOptions != null) {
                int state = mService.getConnectState(data.getAddress());
                if (state == oldMarkState && oldMarkState != 4) {
                    return null;
                } else {
                    oldMarkState = state;
                }
                return markerOptions;
            }
        }
        return null;
    }

    /**
     * Delegates directly to the service by mac.
     */
    public MarkerOptions deviceMarkOption(String mac) {
        return mService.getMarkerOptions(mac);
    }

    /**
     * True only when mac equals the current device's address exactly, case included.
     */
    public boolean isCurrentDevice(String mac) {
        BleConnStateData data = mService.getDeviceManager(deviceIndex);
        if (data == null) {
            return false;
        }
        if (data.getAddress() == null) {
            return false;
        }
        if (mac.equals(data.getAddress())) {
            return true;
        }
        return false;
    }

    // 判断当前的NBTrackr是不是连接状态
    public boolean isCurrentNBDevice(String mac) {
        return  mService.getNBConnectState(mac);
    }

    // 返回NBTracke的最后定位信息
    public DeviceModel.LocationBean getNBLastLocation(String mac) {
        // Reads the last location from the stored row for this mac.
        DeviceModel deviceModel = deviceModelDao.queryByMac(mac);
        return deviceModel.lastLocation;
    }

    /**
     * Both SDK branches use the API 29 permission array and request call.
     */
    private void openRequestPermissions() {
        if (Build.VERSION.SDK_INT == 29) {
            openRequestPermissionsAPI29();
        } else {
            openRequestPermissionsAPI29();
        }
    }

    /**
     * Used by onScanDevice, whose check is the NB permission set, not the general app set.
     */
    private void openRequestPermissionsAPI28() {
        PermissionUtils.OpenAppRequestPermissions(this, PermissionUtils.openAppRequestPermissionsArray, mPermissionGrant);
    }

    private void openRequestPermissionsAPI29() {
        PermissionUtils.OpenAppRequestPermissionsAPI29(this, PermissionUtils.openAppRequestPermissionsArrayAPI29, mPermissionGrant);
    }

    /**
     * Results are only forwarded. Granting a permission triggers nothing here, and the banner
     * updates on the next resume.
     */
    public PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
        }
    };

    /**
     * Request codes 100, 98 and 99 are forwarded to PermissionUtils the same way. Other codes are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        } else if (requestCode == 98) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        } else if (requestCode == 99) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        }
    }

    /**
     * True when the default ringtone URI string contains "external". An empty string from
     * getDefaultRingtoneUri gives false.
     */
    private boolean getMultiPermission() {
        String uri = getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
        if (uri.contains("external")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Falls back from the default ringtone to any valid ringtone and swallows lookup errors. It
     * returns "" when neither lookup gives a URI.
     */
    private String getDefaultRingtoneUri(int type) {
        Uri uri = null;
        try {
            uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, type);
        } catch (Exception ignored) {
        }
        if (uri == null) {
            try {
                uri = RingtoneManager.getValidRingtoneUri(mContext);
            } catch (Exception ignored) {
            }
        }
        if (uri != null && uri.toString() != null) {
            return uri.toString();
        }
        return "";
    }

    /**
     * Timer for the old-list poll. Its tasks run on the timer's own thread, not the main thread.
     */
    private Timer readDeviceList = null;

    /**
     * Cancels any previous timer, then polls every 10 s, starting at once, but only while a sync
     * flag is stored for the current email. It reads mService.emailID, so it must be called while
     * bound.
     */
    private void readyReadDevicesListTimerStart() {
        if (readDeviceList != null) {
            readDeviceList.cancel();
            readDeviceList = null;
        }

        LogUtils.i("readylist", "readyReadDevicesListTimerStart");
        if (DateUtil.readCreateEmailIDReadySync(mContext, mService.emailID())) {
            LogUtils.i("readylist", "readyReadDevicesListTimerStart start");
            if (readDeviceList == null) {
                readDeviceList = new Timer();
                readDeviceList.schedule(new readDevicesListTask(), 0, 10 * 1000);
            }
        }
    }

    // 定时检查是否可以读取旧设备列表
    private class readDevicesListTask extends TimerTask {
        /**
         * Each tick rechecks the binding and the sync flag. The first tick that finds login state
         * 0 stops the timer, clears the flag and requests the old device list once.
         */
        @Override
        public void run() {
            if (mService == null) {
                return;
            }
            if (!DateUtil.readCreateEmailIDReadySync(mContext, mService.emailID())) {
                return;
            }
            if (mService == null) {
                return;
            }
            if (mService.getEmailLogInState() == 0) {
                readyReadDevicesListTimerStop();
                DateUtil.saveCreateEmailIDReadySync(mContext, mService.emailID(), false);
                MessageEvent msg = new MessageEvent("");
                msg.setRequest("request get old devices list");
                msg.setType("DeviceListActivity_1");
                EventBus.getDefault().post(msg);
            }
        }
    }

    /**
     * Safe to call repeatedly. A cancelled timer is dropped so the start method builds a new one.
     */
    private void readyReadDevicesListTimerStop() {
        if (readDeviceList != null) {
            readDeviceList.cancel();
            readDeviceList = null;
        }
    }

    /**
     * Maps hardware strings to product names. For example, "cube pro-531" gives "Cube Pro",
     * "shadow-531" gives "Cube Shadow", and anything unlisted gives "Cube".
     */
    private String getProductType(String hardware) {
        if ("Dia_002".equals(hardware) || "cube pro-531".equals(hardware)) {
            return "Cube Pro";
        }
        if ("Dia_003".equals(hardware) || "shadow-531".equals(hardware)) {
            return "Cube Shadow";
        }
        if ("CUBE_GPS_V1.0_A".equals(hardware) || "CUBE_GPS_V1.0_B".equals(hardware)
                || "CUBE_GPS_1.0_LB".equals(hardware)) {
            return "GPS Tracker";
        }
        return "Cube";
    }

    /**
     * Defaults to 2 when the record or its name is null, the service is unbound, or the service
     * has no bean info for the address. Otherwise it returns the service's value.
     */
    public int getNetDeviceState(BleConnStateData data) {
        int ret = 2;
        if (data != null && data.getName() != null) {
            if (mService != null && mService.getDeviceBeanInfo(data.getAddress()) != null) {
                ret = mService.getNetDeviceState(data.getAddress());
            }
        }
        return ret;
    }

    /**
     * True only when bound, the address is non-empty and the service list no longer contains it.
     * An unbound service therefore reads as "not deleted".
     */
    public boolean isNetDeviceDeleteFromService(BleConnStateData data) {
        boolean ret = false;
        if (data != null && !TextUtils.isEmpty(data.getAddress())) {
            if (mService != null && mService.getDeviceListIndex(data.getAddress()) == -1) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Turns the service's RSSI value into a signal level from 0 to 6. Unknown devices and unbound
     * service give 0.
     */
    public int getRSSIValueLevel(BleConnStateData data) {
        if (mService == null) {
            return 0;
        }
        int bleDeviceIndex = mService.getBleDeviceIndex(data.getAddress());
        if (bleDeviceIndex == -1) {
            return 0;
        }
        int rssiValue = mService.getRSSIValue(bleDeviceIndex);
        if (rssiValue < 0) {
            return 0;
        }
        // Ranges are half-open: 0–19 gives 0, 20–34 gives 1, 35–54 gives 2, 55–69 gives 3, 70–79
        // gives 4, and 80 or more gives 6. For example, 40 gives 2 and 75 gives 4.
        if (rssiValue >= 0 && rssiValue < 20) {
            return 0;
        }
        if (rssiValue >= 20 && rssiValue < 35) {
            return 1;
        }
        if (rssiValue >= 35 && rssiValue < 55) {
            return 2;
        }
        if (rssiValue >= 55 && rssiValue < 70) {
            return 3;
        }
        if (rssiValue >= 70 && rssiValue < 80) {
            return 4;
        }
        return 6;
    }

    /**
     * Routes an alarm tap by device kind. A device whose IMEI is non-empty and differs from its
     * address gets the NB alarm; any other device gets the local alarm steps below.
     */
    public void sendDeviceAlarm(BleConnStateData data) {
        if (mService != null && data != null && data.getAddress() != null) {
            if (!"".equals(data.getImei()) && data.getImei() != null && !data.getImei().equals(data.getAddress())) {
                mService.targetNBAlarm(data.getAddress());
            } else {
                // The phone vibrates only when the remote alarm is not already open, and the
                // device alarm is triggered only when the local alarm is not already open.
                if (!mService.isRemoteAlarmOpen(data.getAddress())) {
                    openVibrator();
                }
                if (!mService.isLocalAlarmOpen(data.getAddress())) {
                    mService.targetAlarmButton(data.getAddress());
                }
            }
        }
    }

    /**
     * Triggers the device alarm button with no state checks. It needs a bound service and an
     * address.
     */
    public void sendDeviceAlarm1(BleConnStateData data) {
        if (mService != null && data != null && data.getAddress() != null) {
            mService.targetAlarmButton(data.getAddress());
        }
    }

    /**
     * Posts the mark-lost request unless the service reports net state 7 for the device. data must
     * be non-null.
     */
    public void markLost(BleConnStateData data) {
        if (mService != null && mService.getNetDeviceState(data.getAddress()) != 7) {
            NetMessageEvent msg = new NetMessageEvent();
            msg.setRequest("broadcast current mac address mark lost");
            msg.setMacAddress(data.getAddress());
            EventBus.getDefault().post(msg);
        }
    }

    /**
     * Dispatches on the request string. A null request is ignored, and unknown requests fall
     * through.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent arg) {
        if (arg.getRequest() == null) {
            return;
        }
        // Only a result of 0 opens the sign-in screen.
        if ("logout result".equals(arg.getRequest())) {
            if (arg.getResult() == 0) {
                Intent intent = new Intent(mContext, NetReadyCreateSignInActivity.class);
                startActivity(intent);
            }
        } else if ("get devices list result".equals(arg.getRequest())) {
            // After a list result, buttons are rebuilt and a sync is requested.
            allRecordsDeviceState();
            MessageEvent msg = new MessageEvent("");
            msg.setRequest("request sync devices list");
            EventBus.getDefault().post(msg);
        } else if ("get auto log in".equals(arg.getRequest())) {
            MessageEvent msg = new MessageEvent("");
            msg.setRequest("request get devices list");
            msg.setType("DeviceListActivity_4");
            EventBus.getDefault().post(msg);
        } else if ("request ready devices list".equals(arg.getRequest())) {
            // Same steps as readDevicesListTask, but triggered by an event instead of a timer
            // tick.
            if (mService == null) {
                return;
            }
            int ret = mService.getEmailLogInState();
            if (ret == 0) {
                readyReadDevicesListTimerStop();
                DateUtil.saveCreateEmailIDReadySync(mContext, mService.emailID(), false);
                MessageEvent msg = new MessageEvent("");
                msg.setRequest("request get old devices list");
                msg.setType("DeviceListActivity_5");
                EventBus.getDefault().post(msg);
            }
        }
    }

    /**
     * Handles lost and connected broadcasts from the service, plus DFU errors reported through the
     * event bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent arg) {
        if (arg.getRequest() == null) {
            return;
        }
        // Refreshes the one device at the given index when it is not -1 and the service is bound.
        if ("broad disconnect device lost address".equals(arg.getRequest())) {

            int object = arg.getArg1();

            if (object != -1) {
                if (mService != null) {
                    BleConnStateData data = mService.getDeviceManager(object);
                    onDeviceState(data);
                }
            }

        } else if ("broad connect device current address".equals(arg.getRequest()) && mService != null) {
            // Refreshes every device from 0 to bleMangerLength minus 1, one state event per
            // device.
            for (int i = 0; i < mService.bleMangerLength(); i++) {
                BleConnStateData data = mService.getDeviceManager(i);
                onDeviceState(data);
            }
        }

        // A separate if, so it is tested for every event. The request must equal the localized
        // dfu_occur_error string, so senders must build it from the same resource.
        if(getResources().getString(R.string.dfu_occur_error).equals(arg.getRequest())){
            if (mService != null) {
                mService.Command28_ReportDFUError(arg.getMessage(),arg.getMacAddress());
            }
            DateUtil.saveDFUError(mContext,arg.getMacAddress());
        }
    }

    /**
     * Reminder spacing in seconds: 10 before the first reminder, 86400 (1 day) after the first,
     * and 604800 (7 days) after later ones.
     */
    private long getOTAAlertTimeSeconds(int cntLoop) {
        long ret = 10;
        if (cntLoop == 1) {
            ret = 1 * 24 * 3600; // 1天
        } else if (cntLoop > 1) {
            ret = 7 * 24 * 3600; // 7天
        }
        return  ret;
    }

    /**
     * Only devices that pass Constant.isNBOTAv164 count. The elapsed time runs from the
     * first-launch baseline while the count is 0, and from the last reminder otherwise. For
     * example, count 1 with the last reminder 90000 s ago exceeds 86400, so a reminder is due.
     */
    private boolean alertOTADateOver(int cntLoop, DeviceModel model, long timediff) {
        // alert ota
        if (Constant.isNBOTAv164(model)) {
            long lastlongTime = SharedPreferencesHelper.getInstance().getLong("popOTAAlertTimeStamp");
            if (cntLoop == 0) {
                lastlongTime = SharedPreferencesHelper.getInstance().getLong("popOTAAlertTimeStampFirst"); // 第一次弹框离现在时间
            }
            long currentTime = System.currentTimeMillis() / 1000;
            long dif_timestamp = currentTime - lastlongTime;
            LogUtils.i(TAG, "alertOTADateOverA: currentTime " + currentTime + "  timeStamp: " + lastlongTime + " difTimeStamp: " + dif_timestamp + "  cntLoop: " + cntLoop);

            if (dif_timestamp > timediff) {
                return true;
            }
        }

        return false;
    }

    /**
     * At most four reminders in total. One due device is enough to show one.
     */
    private boolean popOTAAlertDialog() {
        boolean ret = false;
        int cntLoop = SharedPreferencesHelper.getInstance().getInt2("popOTAAlertFlagCnt");
        LogUtils.i(TAG, "alertOTADateOverA: dialog popCnt " + cntLoop);
        // getInt2 reads the stored count, and once it reaches 4 no further OTA reminder is ever
        // due.
        if (cntLoop >= 4) { // 只弹出四次
            return ret;
        }

        List<DeviceModel> deviceModelList = deviceModelDao.queryForAll();
        for (DeviceModel model : deviceModelList) {
            long timediff = getOTAAlertTimeSeconds(cntLoop);
            if (alertOTADateOver(cntLoop, model,timediff)) {
                return  true;
            }
        }

        return ret;
    }

    /**
     * Increments the count and stamps the time before showing, so the next spacing is measured
     * from this reminder.
     */
    private void showAlertOTADialog() {

        // 记录弹出时间
        int cnt = SharedPreferencesHelper.getInstance().getInt2("popOTAAlertFlagCnt");
        cnt = cnt + 1;
        SharedPreferencesHelper.getInstance().put("popOTAAlertFlagCnt", cnt);
        long timestamp = System.currentTimeMillis() / 1000;
        SharedPreferencesHelper.getInstance().put("popOTAAlertTimeStamp", timestamp);


        // Replaces any single-button dialog already showing, because this field is shared with the
        // no-internet dialog in doClick.
        if (selfNoTitleSingleButtonDialog != null
                && selfNoTitleSingleButtonDialog.isShowing()) {
            selfNoTitleSingleButtonDialog.dismiss();
            selfNoTitleSingleButtonDialog = null;
        }
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(R.string.alert_ota_msg);
        selfNoTitleSingleButtonDialog
                .setYesOnclickListener(
                        R.string.ok,
                        new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick() {
                                selfNoTitleSingleButtonDialog.dismiss();
                            }
                        });
        selfNoTitleSingleButtonDialog.show();
    }

    /**
     * Shows up to four safe-place reminders. When none is due, or all four are used, it shows the
     * SIM activation reminder instead while the activation counter is above 0.
     */
    private void popSafePlaceAlertActivity() {
        int cnt = SharedPreferencesHelper.getInstance().getInt2("popSafePlaceCnt");
        int FlagCnt = SharedPreferencesHelper.getInstance().getInt2("KEY_NB_PUSH_ACTIVATION_CNT");
        // The count read here is also the spacing step that PopSafePlaceFlag and
        // getSafePlacePopTimeStamp use.
        if (cnt < 4) { // 只弹出四次

            boolean ret = PopSafePlaceFlag(cnt);
            if (ret) { // pop
                cnt = cnt + 1;
                SharedPreferencesHelper.getInstance().put("popSafePlaceCnt", cnt);
                long timestamp = System.currentTimeMillis() / 1000;
                SharedPreferencesHelper.getInstance().put("popSafePlaceTimeStamp", timestamp);

                // safePlaceIMEI and safePlaceMac were just set by PopSafePlaceFlag for the device
                // that triggered the reminder.
                Intent intent = new Intent(this, NBAlertMsgActivity.class);
                intent.putExtra("title", getString(R.string.safeplace_state));
                intent.putExtra("msg", getString(R.string.safe_palce_settngs_alter));
                intent.putExtra("img_id", R.drawable.img_safeplace_msg);
                intent.putExtra("imei", safePlaceIMEI);
                intent.putExtra("mac", safePlaceMac);
                startActivity(intent);
            } else { // 如果需要激活SIM卡,需要弹出激活提示信息
                if (FlagCnt > 0) {
                    popActivationAlertActivity();
                }
            }
        } else { // 弹出激活提示信息
            if (FlagCnt > 0) {
                popActivationAlertActivity();
            }
        }
    }

    /**
     * Resets the counter to 0 after starting the screen, so one nonzero count produces one
     * reminder.
     */
    public void popActivationAlertActivity() {
        Intent intent = new Intent(this, NBAlertMsgActivity.class);
        intent.putExtra("title", getString(R.string.activation_alert_title));
        intent.putExtra("msg", getString(R.string.activation_alert));
        intent.putExtra("img_id", R.drawable.img_activaction_msg);
        startActivity(intent);
        SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_ACTIVATION_CNT", 0);
    }

    /**
     * Written by PopSafePlaceFlag and read only when starting the safe-place reminder right after.
     */
    private String safePlaceIMEI;
    private String safePlaceMac;


    /**
     * Decides whether a safe-place reminder is due for one device. Only SIM-active devices count,
     * and a null subscription date is accepted only when carriers equals "CHA", ignoring case.
     */
    private boolean StripeCreateDateOver(int cntLoop, DeviceModel model, long timediff) {
        boolean ret = false;

        if (!Constant.isSIMActive(model)) {
            return ret;
        }

        String createdDate = model.nbCurrentSubscription.createDate;
        if (createdDate == null) {
            if (!"CHA".equalsIgnoreCase(model.carriers)) {
                return ret;
            }
        }

        // 电量低于百分之２０时只弹一次
        boolean flagLessBattery = SharedPreferencesHelper.getInstance().getBoolean("lessbattery");
        // The low-battery trigger uses a single global flag, so it fires once for all devices, not
        // once per device.
        LogUtils.i(TAG, " StripeCreateDateOverA dif: flag " + flagLessBattery);
        LogUtils.i(TAG, " StripeCreateDateOverA dif: battery " + model.battery);
        if (!flagLessBattery) {
            try {
                // A battery value that is not numeric skips the low-battery check and falls
                // through to the time checks.
                int battery = Integer.parseInt(model.battery);
                if (battery < 20) {
                    SharedPreferencesHelper.getInstance().put("lessbattery", true);
                    return  true;
                }
            } catch (NumberFormatException e) {
            }
        }

        long lastlongTime;
        // After the first reminder, spacing is measured from the last reminder time. Before it,
        // spacing is measured from the subscription creation date, converted from milliseconds to
        // seconds.
        if (cntLoop > 0) {
            lastlongTime = SharedPreferencesHelper.getInstance().getLong("popSafePlaceTimeStamp");
            long currentTime = System.currentTimeMillis() / 1000;
            long dif = currentTime - lastlongTime;
            LogUtils.i(TAG, " StripeCreateDateOverA dif: " + dif);
            if (dif > timediff) {
                return true;
            }

        } else {
            lastlongTime = (TimeUtil.gmtToLocalTimeStamp(createdDate)) / 1000;
            long currentTime = System.currentTimeMillis() / 1000;
            long dif = currentTime - lastlongTime;
            LogUtils.i(TAG, " StripeCreateDateOverA dif 2: " + dif);
            if (dif > timediff) {
                return true;
            }
        }

        return  ret;
    }

    /**
     * Spacing by reminder count, in seconds: 0 gives 3600, 1 gives 86400, 2 gives 604800, and 3
     * gives 2592000 (30 days). The int product 30*24*60*60 fits easily.
     */
    private long getSafePlacePopTimeStamp() {
        int cnt = SharedPreferencesHelper.getInstance().getInt2("popSafePlaceCnt");
        long ret = 60 * 60;
        if (cnt == 1) {
            ret = 24 * 60 * 60;
        } else if (cnt == 2) {
            ret = 7 * 24 * 60 * 60;
        } else if (cnt == 3) {
            ret = 30 * 24 * 60 * 60;
        }
        return  ret;
    }

    /**
     * Picks the first device whose reminder is due and that has no safe places. A due device that
     * already has safe places is skipped, and the loop moves on.
     */
    private boolean PopSafePlaceFlag(int cnt) {
        boolean ret = false;
        List<DeviceModel> deviceModelList = null;
        deviceModelList = deviceModelDao.queryForAll();

        LogUtils.i(TAG, " StripeCreateDateOverA PopSafePlaceFlag: ");
        for (DeviceModel model : deviceModelList) {
            long timediff = getSafePlacePopTimeStamp();
            ret = StripeCreateDateOver(cnt, model, timediff);
            if (ret) {
                if ((model.safePlaces == null || model.safePlaces.size() == 0)) {
                    safePlaceIMEI = model.imei;
                    safePlaceMac = model.mac;
                    return true;
                }
            }
        }
        return false;
    }

    // 是否需要自动登录邮箱
    boolean autoLoginEmail() {
        // Auto-login is needed only when both stored credentials are non-empty and the "new API
        // login" flag is not set.
        String emailID = DateUtil.readEmailID(mContext);
        String emailPWD = DateUtil.readEmailPassword(mContext);
        boolean ret = false;
        boolean flagNewAPI = SharedPreferencesHelper.getInstance().getBoolean("new API login");
        if (!TextUtils.isEmpty(emailID) && !TextUtils.isEmpty(emailPWD) && !flagNewAPI) {
            ret = true;
        }
        return ret;
    }

    /**
     * The screen only gets touches no child view consumed. Both an upward swipe and a plain tap
     * starting on the bottom bar open GetStartActivity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x1 = event.getX();
            y1 = event.getY();
            // The bar bounds are captured only while the bar is visible, so on the map tab the
            // bounds from the last visible capture remain.
            if (llBottomBar.getVisibility() == View.VISIBLE){
                llBottomBar.getLocationOnScreen(llBottomLocation);
                llBottomWidth = llBottomBar.getWidth();
                llBottomHeight = llBottomBar.getHeight();
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            x2 = event.getX();
            y2 = event.getY();
            LogUtils.i("onTouchEvent", "GetStartActivityB llBottomWidth : " + llBottomWidth);
            LogUtils.i("onTouchEvent", "GetStartActivityB llBottomHeight : " + llBottomHeight);
            LogUtils.i("onTouchEvent", "GetStartActivityB llBottomLocation 1 : " + llBottomLocation[0]);
            LogUtils.i("onTouchEvent", "GetStartActivityB llBottomLocation 2: " + llBottomLocation[1]);
            LogUtils.i("onTouchEvent", "GetStartActivityB x1: " + x1);
            LogUtils.i("onTouchEvent", "GetStartActivityB y1: " + y1);

            // More than 50 px upward counts as a swipe. For example, down at y 1800 and up at y
            // 1700 is 100 px, so it opens and returns before the tap check below.
            if (y1 - y2 > 50) { // 向上滑动
                if (x1 >= llBottomLocation[0] && x1 <= llBottomLocation[0] + llBottomWidth && y1 >= llBottomLocation[1] && y1 <= llBottomLocation[1] + llBottomHeight) { // 判斷點在button内部
                    Intent intent = new Intent(mContext, GetStartActivity.class);
                    startActivity(intent);
                    return super.onTouchEvent(event);
                }
            }
            // Any other release whose press started inside the bar opens the same screen. The
            // press point, not the release point, is tested.
            if (x1 >= llBottomLocation[0] && x1 <= llBottomLocation[0] + llBottomWidth && y1 >= llBottomLocation[1] && y1 <= llBottomLocation[1] + llBottomHeight) { // 判斷點在button内部
                Intent intent = new Intent(mContext, GetStartActivity.class);
                startActivity(intent);
            }
        }

        return super.onTouchEvent(event);
    }

    // 获取底部导航在屏幕上的坐标
    private  int[] llBottomLocation = new int[2];
    /**
     * Touch coordinates from the last down and up events, kept between the two calls of
     * onTouchEvent.
     */
    private  float  x1 = 0;
    private  float  x2 = 0;
    private  float y1 = 0;
    private  float y2 = 0;
    private float llBottomWidth;
    private float llBottomHeight;

    // 手机振动提示
    private void openVibrator() {
        // Wait 10 ms, then vibrate 100 ms. A repeat index of -1 plays the pattern once.
        long[] pattern = {10, 100};
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * mac of the NB device named by the last NB ready broadcast. The DFU library error path
     * reports against it.
     */
    private String dfuMac;
    /**
     * Sent to the firmware screen as dfuPosition. It stays -1 unless a ready_nb_dfu broadcast
     * supplies a value.
     */
    private int dfuPosition = -1;


    /**
     * Opens the NB firmware screen with the device, its progress value, name, update type and list
     * position.
     */
    private void showN91FOTA(String mac,String imei, int progressBarValue, String fotaType) {
        // A null or empty name becomes "", so the dfuName extra is never null.
        if(TextUtils.isEmpty(dfuDeviceName)){
            dfuDeviceName = "";
        }
        Intent intent = new Intent(mContext, DeviceFOTANBActivity.class);
        intent.putExtra("mac",mac);
        intent.putExtra("imei",imei);
        intent.putExtra("progressBarValue",progressBarValue); // 进度条
        intent.putExtra("dfuName",dfuDeviceName);
        intent.putExtra("fotaType",fotaType);
        intent.putExtra("dfuPosition",dfuPosition);

        startActivity(intent);
    }



    /**
     * Same dialog as the in-app progress case, used for NB updates. mDfuProgressListener writes
     * its percentages.
     */
    void showNBDFUDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        progressDialog = new Self_ProgressDialog(mContext);
        String str = getResources().getString(R.string.update_tips_title) + " " + getResources().getString(R.string.title_activity_dfu);
        str = str.replace("CUBE", dfuDeviceName);
        progressDialog.setTitle(str);
        progressDialog.show();
    }

    /**
     * Unlike the in-app completion dialog, this one removes no timeout, calls no exitDFU and sends
     * no ExitDFUMode broadcast. Its OK only clears dfuReadyflag.
     */
    void showNBDFUCompleteDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        if (completedDialog != null) {
            if (completedDialog.isShowing()) {
                completedDialog.dismiss();
            }
        }
        progressDialog = null;
        completedDialog = null;
        completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
        completedDialog.setMessage(R.string.dfu_status_completed);
        completedDialog.setYesOnclickListener(R.string.update_ok,
                new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        completedDialog.dismiss();
                        dfuReadyflag = false;
                    }
                });
        completedDialog.show();
    }

    void showNBReadyDFUDialog() {

    }

    // 判断是否有弹框正在显示
    public boolean isDialogShow() {
        // Checks five dialog fields. googlePlayDialog, selfHelpDialog and
        // selfNoTitleDoubleButtonDialog are not included.
        if (selfNoTitleSingleButtonDialog != null) {
            if (selfNoTitleSingleButtonDialog.isShowing()) {
                return true;
            }
        }

        if (selfSingleDialog != null) {
            if (selfSingleDialog.isShowing()) {
                return true;
            }
        }

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                return true;
            }
        }
        if (readyDfuDialog != null) {
            if (readyDfuDialog.isShowing()) {
                return true;
            }
        }
        if (completedDialog != null) {
            if (completedDialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    // 判断是否打开gps
    public boolean isCanLocation() {
        // Only the GPS provider is checked, so network-only location counts as off.
        LocationManager locationManager = (LocationManager)
                mContext.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager is treated as location available.
        if (locationManager == null) {
            return true;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Replaces any double-button dialog already showing. OK rechecks location first and permission
     * second at the time of the tap.
     */
    private void showGPSOpenDialog() {
        // 关闭权限提示
        if (selfNoTitleDoubleButtonDialog != null
                && selfNoTitleDoubleButtonDialog.isShowing()) {
            selfNoTitleDoubleButtonDialog.dismiss();
            selfNoTitleDoubleButtonDialog = null;
        }
        selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        selfNoTitleDoubleButtonDialog.setMessage(R.string.please_open_location_permission_new);
        selfNoTitleDoubleButtonDialog
                .setNoOnclickListener(
                        R.string.cancel,
                        new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                            @Override
                            public void onNoClick() {
                                selfNoTitleDoubleButtonDialog.dismiss();
                            }
                        });
        selfNoTitleDoubleButtonDialog
                .setYesOnclickListener(
                        R.string.ok,
                        new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick() {
                                selfNoTitleDoubleButtonDialog.dismiss();
                                if (!isCanLocation()) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, 0);
                                } else if (!PermissionUtils.checkOpenAppPermission(mContext)) {
                                    openRequestPermissions();
                                }
                            }
                        });
        selfNoTitleDoubleButtonDialog.show();
    }

    /**
     * The rating prompt is skipped while any tracked dialog or an earlier prompt is showing.
     */
    private void googlePlayRateDialog() {
        if (isDialogShow()) {
            return;
        }
        if (googlePlayDialog != null) {
            if (googlePlayDialog.isShowing()) {
                return;
            }
        }

        googlePlayDialog = new SelfGooglePlayDialog(mContext);
        googlePlayDialog.setMessage(R.string.googleplay_rate_msg);
        googlePlayDialog
                .setNoOnclickListener(
                        R.string.answer_no_rate,
                        new SelfGooglePlayDialog.onNoOnclickListener() {
                            @Override
                            public void onNoClick() {
                                googlePlayDialog.dismiss();
                                // "No" leads to the help dialog 500 ms later. "Yes" leads to the
                                // store page 500 ms later through MSG_GOOGLE_REATE.
                                mHandler.sendEmptyMessageDelayed(
                                        MSG_HELP_DIALOG, 500);
                            }
                        });
        googlePlayDialog
                .setYesOnclickListener(
                        R.string.answer_yes_rate,
                        new SelfGooglePlayDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick() {
                                googlePlayDialog.dismiss();
                                mHandler.sendEmptyMessageDelayed(
                                        MSG_GOOGLE_REATE, 500);
                            }
                        });
        googlePlayDialog.show();
        // Saved as soon as the prompt shows, whatever the user answers.
        SharedPrefsStrListUtil.saveTargetRingtoneCnt(mContext, "ringtonecnt", 100);
        saveDisplayPlayRate();
    }

    private void helpMeDialog() {
        if (googlePlayDialog != null) {
            if (googlePlayDialog.isShowing()) {
                googlePlayDialog.dismiss();
                googlePlayDialog = null;
            }
        }

        // Reuses the rating dialog field, so isShowing checks on googlePlayDialog cover this
        // dialog too.
        googlePlayDialog = new SelfGooglePlayDialog(mContext);
        googlePlayDialog.setMessage(R.string.googleplay_help_me);
        googlePlayDialog
                .setNoOnclickListener(
                        R.string.googleplay_not_now,
                        new SelfGooglePlayDialog.onNoOnclickListener() {
                            @Override
                            public void onNoClick() {
                                googlePlayDialog.dismiss();
                            }
                        });
        googlePlayDialog
                .setYesOnclickListener(
                        R.string.googleplay_contact,
                        new SelfGooglePlayDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick() {
                                googlePlayDialog.dismiss();
                                mHandler.sendEmptyMessageDelayed(
                                        MSG_HELP_EMAIL, 500);
                            }
                        });
        googlePlayDialog.show();
    }

    // 发送求助邮件
    private void sendHelpEmail() {
        // Guests get the plain subject line. Signed-in users get " <" plus their stored email ID
        // plus ">" appended. If no mail app exists, the error is caught and nothing opens.
        if (DateUtil.readGuestMode(mContext)) {
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:help@support.example"));
            data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp));
            try {
                startActivity(data);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:help@support.example"));
            data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp)
                    + " <" + DateUtil.readEmailID(mContext) + ">");
            try {
                startActivity(data);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered in onCreate for adapter state changes. On and off both refresh the banner, and
     * the turning states are ignored.
     */
    private BroadcastReceiver systemBroadcastReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // 监听，系统蓝牙状态值
                int blueState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                if (blueState == BluetoothAdapter.STATE_ON) {
                    showPermissionMessage();
                } else if (blueState == BluetoothAdapter.STATE_OFF) {
                    showPermissionMessage();
                }
            }
        }
    };

    private IntentFilter systemIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Shows the banner for the first missing item in the order Bluetooth, location, permission,
     * and hides it when nothing is missing.
     */
    private void showPermissionMessage() {
        if (!MyApplication.isBLEEnabled() || !isCanLocation() || !PermissionUtils.checkOpenAppPermission(mContext)) {
            mRLPermission.setVisibility(View.VISIBLE);
            if (!MyApplication.isBLEEnabled()) {
                mPermissionTxt.setText(R.string.bluetooth_off);
            } else if (!isCanLocation()) {
                mPermissionTxt.setText(R.string.location_service_off);
            } else if (!PermissionUtils.checkOpenAppPermission(mContext)) {
                String strMsg = getResources().getString(R.string.location_permission_off);
                String strFlag = getResources().getString(R.string.location_permission_type);
                String strPrivacy = getResources().getString(R.string.location_permission_api_29_after_deny_privcay);

                SpannableString spannableString = new SpannableString(strMsg);

                // Both phrases must occur in location_permission_off in every translation, because
                // setSpan rejects a start index of -1.
                int st = strMsg.indexOf(strFlag);
                int len = strFlag.length();
                int et = st + len;
                StyleSpan styleSpan1 = new StyleSpan(Typeface.BOLD);
                spannableString.setSpan(styleSpan1, st, et, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The privacy phrase gets two spans, a blue color and bold, over the same range.
                st = strMsg.indexOf(strPrivacy);
                len = strPrivacy.length();
                et = st + len;
                ForegroundColorSpan mySpan = new ForegroundColorSpan(getResources().getColor(R.color.color_main_blue));
                spannableString.setSpan(mySpan, st, et, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                StyleSpan styleSpan2 = new StyleSpan(Typeface.BOLD);
                spannableString.setSpan(styleSpan2, st, et, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                mPermissionTxt.setText(spannableString);
            }
        } else {
            mRLPermission.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the update scan switch between scanner implementations without changing startDeviceScan
     * or stopDeviceScan.
     */
    private interface ScannerApi {
        void startScanning();

        void stopScanning();
    }

    /**
     * Creates the LE scanner, low-latency settings and callback on first start and reuses them
     * later. A null filter list scans all devices, and a report delay of 0 delivers each result on
     * its own to onScanResult.
     */
    private ScannerApi scannerApi21 = new ScannerApi() {
        BluetoothLeScanner scanner;
        ScanSettings settings;
        ScanCallback callback;

        @Override
        public void startScanning() {
            if (scanner == null) {
                scanner = MyApplication.getBTAdapter().getBluetoothLeScanner();
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .build();
                callback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        // Hands each result to the shared callback with the raw advertisement
                        // bytes.
                        mDialogLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        for (ScanResult result : results) {
                            mDialogLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        }
                    }
                };
            }
            // The same callback object is used to start and stop, which stopScan needs to find
            // this scan.
            scanner.startScan(null, settings, callback);
        }

        @Override
        public void stopScanning() {
            if (scanner != null) {
                scanner.stopScan(callback);
            }
        }
    };

    /**
     * Uses the older adapter-level LE scan with the same shared callback.
     */
    private ScannerApi scannerApi19 = new ScannerApi() {
        @Override
        public void startScanning() {
            MyApplication.getBTAdapter().startLeScan(mDialogLeScanCallback);
        }

        @Override
        public void stopScanning() {
            MyApplication.getBTAdapter().stopLeScan(mDialogLeScanCallback);
        }
    };

    /**
     * Called from the scanner with device, signal and raw advertisement.
     */
    private BluetoothAdapter.LeScanCallback mDialogLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int RSSI, byte[] scanRecord) {
            // Moves to the UI thread, because dfuDevice, dfuHardware and the handler messages are
            // also touched there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads the service UUIDs from the advertisement bytes. A device matches only
                    // while an in-app update for a listed hardware string is active.
                    List<UUID> uuids = Uuid.parseFromAdvertisementData(scanRecord);
                    for (UUID uuid : uuids) {
                        if ("Dia_001".equals(dfuHardware) ||
                                "Dia_002".equals(dfuHardware) ||
                                "Dia_003".equals(dfuHardware) ||
                                "Dialog Semi".equals(dfuHardware) ||
                                "585 cube".equals(dfuHardware) ||
                                "Da580 bga".equals(dfuHardware) ||
                                "cube pro-531".equals(dfuHardware) ||
                                "cube-531".equals(dfuHardware) ||
                                "shadow-531".equals(dfuHardware)) {

                            // Either the old or the new update-service UUID counts, and the
                            // address comparison ignores case.
                            if (uuid.equals(Statics.SPOTA_SERVICE_UUID_OLD)) {
                                if (dfuDeviceAddress.toLowerCase().equals(
                                        device.getAddress().toLowerCase())) {
                                    // The first match stores the device and starts the session 1 s
                                    // later. Any later match only stops the scan, without a
                                    // timeout, because stopDeviceScan then finds dfuDevice set.
                                    if (dfuDevice == null) {
                                        dfuDevice = device;
                                        mHandler.sendEmptyMessageDelayed(
                                                MSG_READY_DFU, 1000);
                                    } else {
                                        Message msg = Message.obtain();
                                        msg.what = MSG_STOP_DFUBLESCAN;
                                        mHandler.sendMessage(msg);
                                    }
                                }
                            } else if (uuid
                                    .equals(Statics.SPOTA_SERVICE_UUID_NEW)) {
                                if (dfuDeviceAddress.toLowerCase().equals(
                                        device.getAddress().toLowerCase())) {
                                    if (dfuDevice == null) {
                                        dfuDevice = device;
                                        mHandler.sendEmptyMessageDelayed(
                                                MSG_READY_DFU, 1000);
                                    } else {
                                        Message msg = Message.obtain();
                                        msg.what = MSG_STOP_DFUBLESCAN;
                                        mHandler.sendMessage(msg);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    };
}
