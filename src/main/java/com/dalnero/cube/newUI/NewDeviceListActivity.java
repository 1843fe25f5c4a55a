/*
 * Part of an activity that turns broadcasts from a Bluetooth device service into screen changes.
 * mCommonBroadcastReceiver sorts intents by action string. The three NB update-ready actions pass
 * a per-device time check and, for two of them, an error-count check before a firmware-update
 * prompt is shown. The ready_dfu action is passed to mHandler as MSG_READ_DFUFLAG. The connection,
 * button and RSSI actions look up the device's state in mService and send it to onDeviceState. The
 * receiver drops every intent while mService is null, and the dfu fields it writes are shared with
 * the handler and the dialogs. BluetoothMonitorReceiver refreshes the message mark and the
 * permission notice when the adapter turns on or off.
 */
package com.dalnero.cube.newUI;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.domain.DeviceBean;
import com.dalnero.cube.fragment.DevicesDragListFragment;
import com.dalnero.cube.fragment.GoogleMapFragment;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.SelfGooglePlayDialog;
import com.dalnero.cube.ui.SelfHelpDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.SelfSingleButtonTwoDialog;
import com.dalnero.cube.ui.Self_ProgressDialog;
import com.dalnero.cube.ui.UpgradeSuccesssfulDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.PaymentsBean;
import com.dalnero.suta.async.DeviceConnectTask;
import com.dalnero.suta.bluetooth.BluetoothManager;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import no.nordicsemi.android.dfu.DfuProgressListener;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.belveria.baselibrary.util.TimeUtil;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.GoogleMapActivity;
import com.dalnero.cube.activity.NetReadyCreateSignInActivity;
import com.dalnero.cube.activity.NetRunBackgroundActivity;
import com.dalnero.cube.activity.NetSignInActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.domain.BleDeviceManager;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.cube.utility.PermissionUtil;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.ui.device.DeviceFOTANBActivity;
import com.dalnero.nbiot.ui.device.DeviceGPSV2FOTANBActivity;
import com.dalnero.nbiot.ui.device.NBAlertMsgActivity;
import com.dalnero.nbiot.ui.device.NCSFOTANBActivity;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripeCurrentPlanActivity;
import com.dalnero.nbiot.ui.newDevice.NewNBTrackerMapActivity;
import com.dalnero.nbiot.utils.PushUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.nbiot.utils.StringsubstrUtil;
import com.dalnero.nbiot.utils.TextViewUtils;
import com.dalnero.suta.bluetooth.BluetoothGattReceiver;
import com.dalnero.suta.bluetooth.BluetoothGattSingleton;
import com.dalnero.suta.bluetooth.SuotaManager;
import com.dalnero.suta.data.Statics;
import com.dalnero.suta.data.Uuid;
import com.google.android.gms.maps.model.MarkerOptions;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stripe.android.model.PaymentMethod;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.UUID;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;

public class NewDeviceListActivity extends BaseFragmentActivity {
    private static final String TAG = "NewDeviceListActivity";
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy, so other code
     * sees null whenever no instance exists.
     */
    public static NewDeviceListActivity _instance;
    /**
     * Set by readyDFU and cleared by exitDFU and stopDialogDFU, so it is non-null only while an
     * update session is set up.
     */
    private static NewDeviceListActivity instance;

    MyApplication application;

    private SelfGooglePlayDialog googlePlayDialog;

    List<PaymentsBean> paymentMentodBanList;
    /**
     * Replaced wholesale by MSG_PROCESSSTEP_1 with a new SuotaManager, which takes over the
     * previous instance's device and refresh-pending flag, so other code must not keep a reference
     * to an older instance.
     */
    public BluetoothManager bluetoothManager;


    private DfuProgressListener mDfuProgressListener;

    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Passed unchanged as the "defaultCardID" extra to both plan screens.
     */
    /**
     * defaultCardID holds the Stripe id of the default payment method found by getStripePayment
     * and is passed on to the plan screen. cradimei and cradmac name the device used by the
     * expiring-card banner.
     */
    String defaultCardID;
    /**
     * Position of the last opened device in the service's device list; reset to -1 in onCreate and
     * set only by enterMainActivity.
     */
    /**
     * Selects the device whose hardware decides the product type shown in About; reset to 0 when
     * no device exists at this index.
     */
    /**
     * Index of the device the single-device queries read from mService; reset to 0 whenever the
     * service has no device at this index.
     */
    private int deviceIndex;

    /**
     * Set to null when a scan starts, so a non-null value afterwards means the scan produced a
     * device; readyDFU connects to whatever this holds.
     */
    private BluetoothDevice dfuDevice;
    /**
     * Also used as the key for the saved DFU error time and count that gate later update prompts.
     */
    private String dfuMac;//The mac address that is updating

    private static final int DIALOG_DFU_READY = 0;
    private static final int DIALOG_DFU_PROCESS = 1;
    private static final int DIALOG_DFU_COMPLETED = 2;

    /**
     * Handler message codes for mHandler. The ready_dfu branch sends MSG_READ_DFUFLAG with the
     * device index in arg1.
     */
    private static final int MSG_READ_DFUFLAG = 1;
    private static final int MSG_DFU_START = 2;
    private static final int MSG_STOP_DFUBLESCAN = 4;
    private static final int MSG_DFU_TIMEOUT = 5;
    private static final int MSG_DFU_FAIL = 6;

    private static final int MSG_SHOW_DFU_READY = 7;
    private static final int MSG_PROCESSSTEP_1 = 8;
    private static final int MSG_READY_DFU = 9;
    private static final int MSG_NEXT_DFU = 10;
    private static final int MSG_CLEAR_DFUREADY_FLAG = 11;
    private static final int MSG_REPORT_SEVICE_KILL_COUNT = 12;
    private static final int MSG_POPUP_CUBE_PRO = 13;
    private static final int MSG_INITIAL_LIST = 29;
    private static final int MSG_REFRESH_DEVICE_LIST_INFO = 30;
    private static final int MSG_NB_DFU_START = 31;
    private static final int MSG_NB_DFU_SUCCESS = 32;
    private static final int MSG_HELP_DIALOG = 1003;
    private static final int MSG_HELP_EMAIL = 1004;
    private static final int MSG_GOOGLE_REATE = 1005;
    private static final int MSG_GOOGLE_DBG = 1006;
    private static final int MSG_POP_SAFEPLACE_ACTIVITY = 1007;
    private static final int MSG_POP_RESET_ACTIVITY = 1008;
    private static final int CLEAR_DFUREADY_FLAG = 3000;
    private static final int DFUTIMEOUT_DELAY = 300000;
    private static final int DFUTIMEOUT_DELAY2 = 120000;
    /**
     * These three flags guard the ready_dfu branch. If any of them is true, a new ready broadcast
     * is ignored.
     */
    /**
     * Error, broadcast and ready flags are cleared together when DFU completes; only the error
     * flag is set again on failure.
     */
    /**
     * While true, MSG_READ_DFUFLAG ignores every capability report, so no new target can be
     * picked.
     */
    private boolean dfuErrorflag = false;
    private boolean dfuBroadCastflag = false;
    //DFU状态及显示
    /**
     * Set once MSG_READ_DFUFLAG accepts a device; cleared by MSG_DFU_FAIL, or only when the user
     * taps OK on the error dialog after MSG_DFU_TIMEOUT.
     */
    private boolean dfuReadyflag = false;
    /**
     * Starts at -1, the same value the receivers use when a device index extra is missing.
     */
    /**
     * -1 means no target; MSG_READ_DFUFLAG sets it to the service's device index, and
     * MSG_DFU_TIMEOUT and MSG_DFU_FAIL pass it to dfuConnectAddr before resetting it to -1.
     */
    private int dfuDeviceIndex = -1;//升级设备的下标
    /**
     * An empty string means no update target; stopDeviceScan only posts MSG_DFU_TIMEOUT when this
     * is non-empty, and the -6 path resets it to empty.
     */
    /**
     * Hardware string looked up in MSG_READ_DFUFLAG; the hardware-name checks in MSG_READ_DFUFLAG,
     * MSG_DFU_TIMEOUT and MSG_DFU_FAIL all compare against this value.
     */
    private String dfuHardware = "";

    String imei, mac;
    /**
     * Holds "" whenever no update target is selected; MSG_DFU_TIMEOUT and MSG_DFU_FAIL put it back
     * to "".
     */
    private String dfuDeviceName = "";
    /**
     * Compared case-insensitively with the address in each connection-state broadcast. While it is
     * null, equalsIgnoreCase returns false, so no broadcast can dismiss readyDfuDialog.
     */
    private String dfuDeviceAddress;
    private String dfuDeviceHardWare;

    /**
     * IMEI and MAC used by the card-info status tap; that tap does nothing while either is null.
     */
    String cradmac, cradimei;
    /**
     * IMEI and MAC used by the no-subscription status tap; that tap does nothing while either is
     * null.
     */
    /**
     * These three fields are written only by the "get devices list result" handler. They are reset
     * to null and false before each scan, so results from an earlier list never carry over.
     */
    String nosubscriptionmac, nosubscriptionimei;
    /**
     * Reset to false whenever the adapter turns on, so a Bluetooth tip can be shown again.
     */
    boolean bletipsisshow = false;
    /**
     * Nosubscription, with both nosubscriptionimei and nosubscriptionmac non-null, enables the
     * subscription notice. cradshow, with both cradimei and cradmac non-null, enables the card
     * notice. Each pair is also passed as extras when the notice's link is tapped.
     */
    boolean Nosubscription = false;

    /**
     * Filled by PopSafePlaceFlag with the first device found without safe places. The values stay
     * unchanged when no device matches.
     */
    private String safePlaceIMEI, safePlaceMac;
    DeviceModel safeDevice;
    boolean cradshow = false, bleconnecshow = false;
    /**
     * May be null, so every method that uses it checks for null first and returns or skips that
     * work.
     */
    private BleProfileService mService;
    private boolean mBound;
    private boolean dfuDevice_V11 = false;

    /**
     * Cleared by DialogDfuInital; scanTimer is built there as well.
     */
    private boolean isScanning = false;
    private ScannerApi scannerApi;
    /**
     * Index into mFragments of the visible fragment; it starts at 0, which matches homeFragment
     * being added first in initFragment.
     */
    private int mIndex;
    private RadioButton mDevicesListRadio, mMapRadio;
    //底部切换
    RadioGroup mMapRadioGroup;
    private FrameLayout flLineList, flLineMap;
    private Fragment[] mFragments;
    private DevicesDragListFragment homeFragment;
    private GoogleMapFragment googleMapFragment;
    private TextView edit_list_btn, nb_message_mark_bg_tx;
    private ImageButton mAddDeviceButton, mAboutButton;
    private ImageView mImageLogo;
    private View messageMark;
    /**
     * Connection state seen when a marker was last handed out; devicesListActivityGetMarkOptions
     * compares against it.
     */
    private int oldMarkState;
    private RelativeLayout mRLPermission;
    private TextView mPermissionTxt;
    /**
     * Posted 30 seconds after a scan starts and removed by stopDeviceScan, so it only runs if the
     * scan is still going at that point.
     */
    private Runnable scanTimer;
    /**
     * Polling timer for readDevicesListTask; null when polling is stopped, so at most one timer is
     * alive.
     */
    private Timer readDeviceList;

    BluetoothMonitorReceiver bleListenerReceiver;

    private float llBottomWidth, llBottomHeight;
    private int[] llBottomLocation = new int[2];
    private float x1 = 0, x2 = 0, y1 = 0, y2 = 0;

    /**
     * Becomes true on the first onResume and is never set back to false.
     */
    private boolean isResumeActivity = false;
    private boolean isFirstStart;
    private Boolean emailLoginFlag;

    private int numindex;

    private DeviceConnectTask connectTask;
    private UpgradeSuccesssfulDialog upgradeSuccesssfulDialog;
    /**
     * Local store of device models; each check reads the full list with queryForAll rather than
     * keeping a cached copy.
     */
    private DeviceModelDao deviceModelDao;
    private List<DeviceModel> ShowDevicemode;
    /**
     * Created empty in onCreate, so it is never null once the screen exists.
     */
    private Map<String, DeviceBean> mNBDeviceMap;
    /**
     * Receives the numbered messages that sequence the update; the methods here post, delay and
     * cancel those numbers, so moving a step means keeping its removeMessages and send calls
     * paired.
     */
    /**
     * Receives the delayed messages MSG_HELP_DIALOG, MSG_HELP_EMAIL and MSG_GOOGLE_REATE that the
     * dialog buttons post, always 500 ms after the dialog is dismissed.
     */
    /**
     * All DFU state changes go through this handler, so they run one at a time on the handler's
     * thread in message order.
     */
    private MyHandler mHandler;
    /**
     * Context for every dialog, preference lookup, permission request and API call here, so it
     * must be assigned before any of these methods runs.
     */
    private Context mContext;
    /**
     * Set from the ready_nb_dfu extra (default -1) and reset to -1 by the ready_nb_91_dfu branch,
     * so it only holds a value the last NB broadcast supplied.
     */
    /**
     * Reset to -1 whenever a cellular FOTA progress event arrives.
     */
    /**
     * Sent as the dfuPosition extra to the update screens; -1 unless assigned elsewhere.
     */
    private int dfuPosition = -1;
    private int dfuDeviceOldVersion;
    private String dfuDeviceProductType;

    /**
     * A start/stop pair of calls for device scanning, kept separate from the activity's other
     * fields.
     */
    private interface ScannerApi {
        void startScanning();

        void stopScanning();
    }

    /**
     * A single callback that other objects can use to ask the activity to enter device editing.
     */
    /**
     * Callback for the device list's edit action, registered through setEditButtonListener.
     */
    public interface OnDeviceListener {
        void onEditeDevice();
    }

    /**
     * Used only by the edit button branch of doClick, which hides the edit button first and then
     * calls onEditeDevice.
     */
    private OnDeviceListener deviceListener;

    private SelfDoubleButtonDialog selfSingleDialog;

    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog;
    private SelfNoTitleDoubleButtonDialog permissionSettingsDialog, selfStripeNoTitleDoubleButtonDialog;
    private SelfHelpDialog selfHelpDialog;
    private SelfSingleButtonTwoDialog selfSingleButtonDialog;
    /**
     * Both dialogs are null when none exists; each session end dismisses and nulls them so the
     * next session builds fresh ones.
     */
    private Self_ProgressDialog progressDialog = null; // 进度自定义一些的
    private SelfDoubleButtonDialog readyDfuDialog = null;
    private SelfNoTitleSingleButtonDialog completedDialog = null;

    /**
     * Registered for many actions but handled in one if/else chain. Only the first matching action
     * runs, and nothing runs until mService is set.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (mService == null) {
                return;
            }
            if ("com.dalnero.cube.BROADCAST_POPUP_CUBEPRO".equals(action)) {

            } else if ("com.shenzhen.android.cube.ready_nb_v2_ncs".equals(action)) {
                // The MAC and name go into shared fields rather than locals, so code that runs
                // later, such as the dialogs or the handler, can read the device chosen here.
                dfuMac = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_mac");
                dfuDeviceName = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_name");
                final String imei = intent.getStringExtra("com.shenzhen.android.cube.EXTRA_READY_NB_DFU_IMEI");
                final String ncsVersion = intent.getStringExtra("EXTRA_NB_NSCVERSION");
                // ptime is the number of seconds since the last update prompt for this MAC. For
                // example, with a saved time of 10,000 and a current time of 90,000, ptime is
                // 80,000, which is below 86,400, so no prompt is shown.
                long totalTime = DateUtil.getTotalSec();
                long ptime = totalTime - DateUtil.readDFUTipsrtime(mContext, dfuMac);
                LogUtils.i(TAG, "ncsVersion:" + ncsVersion);
                // show the update prompt at most once a day
                if (ptime >= 24 * 3600) {
                    deviceModelDao.queryByImei(dfuMac);
                    showNcsFota( dfuMac, imei, ncsVersion);

                    // The time is stored only after a prompt, keyed by the same MAC, so the
                    // once-a-day window restarts from the moment of this prompt.
                    DateUtil.saveDFUETipstime(mContext, dfuMac, DateUtil.getTotalSec());

                }


            }
            else if ("com.shenzhen.android.cube.ready_nb_dfu".equals(action)) {
                dfuMac = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_mac");
                dfuDeviceName = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_name");
                dfuPosition = intent.getIntExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_position", -1);
                final String imei = intent.getStringExtra("com.shenzhen.android.cube.EXTRA_READY_NB_DFU_IMEI");
                LogUtils.i(TAG, "NBTrackerA dfuPosition: " + dfuPosition);
                long totalTime = DateUtil.getTotalSec();
                // Unlike the NCS branch, this branch times from the last recorded update error,
                // not the last prompt, and also reads a per-MAC error count. Nothing is written
                // back here.
                long dfuErrorTiem = DateUtil.readDFUErrortime(mContext, dfuMac);
                int errorCount = DateUtil.readDFUErrorCount(mContext, dfuMac);
                long ptime = totalTime - dfuErrorTiem;
                LogUtils.i(TAG, "ptime:" + ptime);
                DeviceModel deviceModel = deviceModelDao.queryByImei(imei);
                // The hardware string of the stored device picks the prompt. CUBE_GPS_V2 and
                // CUBE_GPS_PRO get the V2 dialog, all others get the standard one. Both are called
                // with position 0 and the fixed type "N52".
                if (deviceModel.hardware.equals("CUBE_GPS_V2") || deviceModel.hardware.equals("CUBE_GPS_PRO")) {
                    // Both conditions must hold. For example, ptime 90,000 with errorCount 3 shows
                    // the prompt, while errorCount 10 blocks it however long ago the last error
                    // was.
                    if (ptime >= 24 * 3600 && errorCount < 10) {
                        showV2N91FOTA(dfuMac, imei, 0, "N52");
                    }
                } else {
                    if (ptime >= 24 * 3600 && errorCount < 10) {
                        showN91FOTA(dfuMac, imei, 0, "N52");
                    }
                }


            } else if ("com.shenzhen.android.cube.ready_nb_91_dfu".equals(action)) {

                // Cleared first so that a position left by an earlier ready_nb_dfu broadcast is
                // not reused for this update.
                dfuPosition = -1;
                dfuMac = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_mac");
                dfuDeviceName = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_name");
                // The update type comes from the intent and is passed through unchanged. The
                // ready_nb_dfu branch always uses "N52" instead.
                final String fotaType = intent.getStringExtra("fotaType");
                final String imei = intent.getStringExtra("com.shenzhen.android.cube.EXTRA_READY_NB_DFU_IMEI");

                long totalTime = DateUtil.getTotalSec();
                long dfuErrorTiem = DateUtil.readDFUErrortime(mContext, dfuMac);
                int errorCount = DateUtil.readDFUErrorCount(mContext, dfuMac);
                long ptime = totalTime - dfuErrorTiem;
                LogUtils.i(TAG, "ptime:" + ptime);
                LogUtils.i(TAG, "fotaType:" + fotaType);
                DeviceModel deviceModel = deviceModelDao.queryByImei(imei);
                if (deviceModel.hardware.equals("CUBE_GPS_V2") || deviceModel.hardware.equals("CUBE_GPS_PRO")) {
                    if (ptime >= 24 * 3600 && errorCount < 10) {
                        showV2N91FOTA(dfuMac, imei, 0, fotaType);
                    }
                } else {
                    if (ptime >= 24 * 3600 && errorCount < 10) {
                        showN91FOTA(dfuMac, imei, 0, fotaType);
                    }
                }


            } else if ("com.shenzhen.android.cube.ready_dfu".equals(action)) {
                // A ready broadcast is ignored while an update error is flagged or
                // selfSingleDialog is on screen, so a second prompt never stacks over the first.
                if (dfuErrorflag)
                    return;
                if ((selfSingleDialog != null && selfSingleDialog.isShowing()))
                    return;
                // Without the extra the index is -1, which fails the index >= 0 test. The service
                // must also report that this index can be updated.
                final int index = intent.getIntExtra("com.shenzhen.android.cube.extra_ready_dfu", -1);
                if (index >= 0 && mService != null && mService.isCandfu(index)
                        && !dfuReadyflag && !dfuBroadCastflag) {
                    // The flag is set before the message is sent. A second ready broadcast that
                    // arrives before the handler runs is then rejected by the !dfuBroadCastflag
                    // test, until something resets the flag.
                    dfuBroadCastflag = true;
                    // Message.obtain takes a message from the shared pool. The device index
                    // travels in arg1, and the message has no Bundle.
                    Message msg = Message.obtain();
                    msg.what = MSG_READ_DFUFLAG;
                    msg.arg1 = index;

                    mHandler.sendMessage(msg);
                }
            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE".equals(action)) {
                // BLE devices are identified by an int index. deviceIndex is overwritten on every
                // such broadcast, so it always holds the last device that reported.
                final int index = intent.getIntExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", -1);
                if (index != -1 && mService != null) {
                    deviceIndex = index;
                    BleConnStateData data = mService.getDeviceManager(index);
                    onDeviceState(data);
                    // If the reporting device is the one chosen for the update and its state is
                    // anything other than 4, the pending readyDfuDialog is dismissed. The
                    // braceless outer if governs only the inner if.
                    if (data != null && data.getConnState() != 4 && (data.getAddress()).equalsIgnoreCase(dfuDeviceAddress))
                        if (readyDfuDialog != null) {
                            readyDfuDialog.dismiss();
                        }
                }
            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB".equals(action)
            ) {
                LogUtils.i(TAG, "BROADCAST_CONNECTION_STATE_NB");
                // NB devices are looked up by a MAC string, not an index. This branch leaves
                // deviceIndex unchanged.
                String index = intent.getStringExtra("com.dalnero.cube.EXTRA_DEVICE_MAC");
                if (index != null && mService != null) {
                    final BleConnStateData info = mService.getNBDevice(index);
                    onDeviceState(info);
                    if (info != null && info.getConnState() != 4 && info.getAddress().equalsIgnoreCase(dfuDeviceAddress)) {
                        if (readyDfuDialog != null) {
                            readyDfuDialog.dismiss();
                        }
                    }
                }
            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_FINBUTTON_STATE".equals(action)) {
                // Button events take the same path as connection and RSSI events: record the
                // index, then refresh the display through onDeviceState.
                final int index = intent.getIntExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", -1);
                if (index != -1 && mService != null) {
                    deviceIndex = index;
                    BleConnStateData data = mService.getDeviceManager(index);
                    onDeviceState(data);
                }

            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE".equals(action)) {
                googlePlayRateDialog();
            } else if ("com.shenzhen.android.cube.proximity.BROADCAST_RSSI_VALUE".equals(action)) {

                final int index = intent.getIntExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", -1);
                if (index != -1 && mService != null) {
                    deviceIndex = index;
                    BleConnStateData data = mService.getDeviceManager(index);
                    onDeviceState(data);
                }
            }

        }
    };

    private BroadcastReceiver connectionStateReceiver;

    private BroadcastReceiver progressUpdateReceiver;

    private BroadcastReceiver progressCompleteReceiver;
    private BroadcastReceiver bluetoothGattReceiver;

    /**
     * IMEIs already prompted by ShowSubscription. The set lives as long as this activity object,
     * so each device is prompted at most once per instance.
     */
    Set<String> displayedDevices = new HashSet<>();

    /**
     * An inner, non-static class, so it can call the activity's showMessageMark and
     * showPermissionMessage directly.
     */
    /**
     * Refreshes the badge and status line when the Bluetooth adapter finishes turning on or off;
     * the transitional turning-on and turning-off states are ignored.
     */
    /**
     * Only adapter state changes are handled. A missing EXTRA_STATE reads as 0, which matches
     * neither STATE_ON nor STATE_OFF, so it is ignored.
     */
    public class BluetoothMonitorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Switching on a null String throws NullPointerException, so intents without an action
            // are dropped first.
            if (action == null) return;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:

                    // The default 0 matches neither STATE_ON nor STATE_OFF. A missing extra and
                    // the intermediate turning-on and turning-off states are therefore ignored.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_ON:
                            // bletipsisshow is cleared only when the adapter turns on. Turning it
                            // off leaves the flag as it was and only refreshes the two indicators.
                            bletipsisshow = false;
                            showMessageMark();
                            showPermissionMessage();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            showMessageMark();
                            showPermissionMessage();
                            break;
                    }
                    break;
            }
        }
    }

/*
 * Drives the device list screen's firmware update flow and keeps it in step with a bound
 * BleProfileService. Binding the service refreshes device states, picks a default device index,
 * starts the periodic list refresh and posts EventBus requests to other components. A BLE scan,
 * run through the legacy or the ScanCallback API, looks for the target device advertising an
 * over-the-air update service and hands results to mHandler by message code. Progress, completion
 * and errors from the DFU listener and from a broadcast update dialog, the "done" and error flags,
 * and the error records stored through DateUtil. EventBus events on the main thread decide whether
 * to offer a cellular firmware update and refresh a device's ring state.
 */

    // Manages to connect and disconnect from profile service
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Runs once the bind succeeds; every later use of mService depends on this assignment, so
        // handlers elsewhere test mService for null.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            MyApplication.isAppBackgroundRunning = true;
            mService = ((BleProfileService.LocalBinder) service).getService();

            // The selection index is set to -2 before device states are refreshed, so the refresh
            // runs with that value already in place.
            mService.setSelectIndex(-2);

            //Update the device status
            allRecordsDeviceState();

            //Select the default device
            List BcsList = mService.getConnStateList();
            if (BcsList.size() > 0) {
                // Clamps a stale index into range, e.g. 3 connected devices with deviceIndex 5
                // gives 0; an empty list leaves the index as it is.
                if (deviceIndex < 0 || BcsList.size() <= deviceIndex) {//First enter the program to obtain
                    deviceIndex = 0;
                }
            }
            // A second guard: if the service has no manager at the chosen index, for example with
            // an empty list, the index falls back to 0.
            if (mService.getDeviceManager(deviceIndex) == null)
                deviceIndex = 0;


            // The service's own list refresh starts first, then the activity's timer that checks
            // device status at a fixed interval.
            mService.startTimedUpdatesDevicesList();
			/* Start a timer and check the device status at a fixed time */
            readyReadDevicesListTimerStart();

            // emailLoginFlag is a Boolean and is unboxed here, so it must be set before the bind
            // completes. It is consumed once, and MSG_INITIAL_LIST is queued after 2000 ms only
            // when no device is connected.
            if (emailLoginFlag) {
                emailLoginFlag = false;
                if (BcsList.size() == 0) {
                    mHandler.sendEmptyMessageDelayed(MSG_INITIAL_LIST, 2000);
                }
            }

            // Three requests go out over EventBus in this order to whatever subscribers handle
            // these request strings.
            MessageEvent event = new MessageEvent("");
            event.setRequest("request get 91 verion");
            EventBus.getDefault().post(event);

            MessageEvent event1 = new MessageEvent("");
            event1.setRequest("request get devices list");
            event1.setType("DeviceListActivity_2");
            EventBus.getDefault().post(event1);

            MessageEvent event2 = new MessageEvent("");
            event2.setRequest("request updatepermkissions");
            EventBus.getDefault().post(event2);

            mService.checkGetNewLocation();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the null checks in the error handlers skip service
            // calls.
            mService = null;
            // 服务丢失，终止定时器
            readyReadDevicesListTimerStop();
        }
    };

    /**
     * Passed to PermissionUtils.requestPermissionsResult for request codes 98, 99 and 100; its
     * grant callback does nothing.
     */
    public PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
        }
    };

    private BroadcastReceiver progressError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks the DFU as failed, reports the message and address to the service when bound,
            // and stores the failure for the address given in the intent, whether or not the
            // service is bound.
            dfuErrorflag = true;
            intent.getStringExtra("title");
            String msg = intent.getStringExtra("msg");
            String mac = intent.getStringExtra("device");
            if (mService != null) {
                mService.Command28_ReportDFUError(msg, mac);
            }
            DateUtil.saveDFUError(mContext, mac);
        }
    };
    /**
     * Legacy scanning path; it feeds mDialogLeScanCallback directly.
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
     * Newer scanning path; scanner, settings and callback are built lazily on the first start and
     * reused afterwards.
     */
    private ScannerApi scannerApi21 = new ScannerApi() {
        BluetoothLeScanner scanner;
        ScanCallback callback;
        ScanSettings settings;

        @Override
        public void startScanning() {
            LogUtils.i("NewDeviceListActivity", "startScanning");
            if (scanner == null) {
                scanner = MyApplication.getBTAdapter().getBluetoothLeScanner();

                // Low latency mode with a report delay of 0 delivers each result as it arrives
                // instead of batching.
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .build();

                callback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        // Each result is turned back into device, RSSI and raw advertisement bytes
                        // so both scanning paths share one handling routine.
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
            // Passing null filters means every advertising device is reported; matching is done in
            // mDialogLeScanCallback.
            scanner.startScan(null, settings, callback);
        }

        @Override
        public void stopScanning() {
            // Calling stop before any start does nothing because the scanner is still null.
            if (scanner != null) {
                scanner.stopScan(callback);
            }
        }
    };
    /**
     * Registered in onCreate with systemIntentFilter() and unregistered in onDestroy, so it stays
     * active even while the screen is paused.
     */
    private BroadcastReceiver systemBroadcastReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            }
        }
    };
    /**
     * Handles each scan result on the UI thread, so the reads and writes of dfuDevice and the
     * handler posts all happen on one thread.
     */
    private BluetoothAdapter.LeScanCallback mDialogLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every service UUID parsed from the advertisement is checked, so one packet
                    // listing both update services can trigger twice.
                    for (UUID uuid : Uuid.parseFromAdvertisementData(scanRecord)) {
                        // Only the hardware names listed here take part; for any other dfuHardware
                        // value, scan results are ignored.
                        if ("Dia_001".equals(dfuHardware) || "Dia_002".equals(dfuHardware) || "Dia_003".equals(dfuHardware) || "Dialog Semi".equals(dfuHardware) || "585 cube".equals(dfuHardware)
                                || "Da580 bga".equals(dfuHardware) || "cube pro-531".equals(dfuHardware) || "cube-531".equals(dfuHardware) || "shadow-531".equals(dfuHardware)) {
                            if (uuid.equals(Statics.SPOTA_SERVICE_UUID_OLD)) {
                                // Addresses are compared without regard to case; dfuDeviceAddress
                                // must be set before scanning starts, since it is dereferenced
                                // here.
                                if (dfuDeviceAddress.toLowerCase().equals(device.getAddress().toLowerCase())) {
                                    // The first match stores the device and posts MSG_READY_DFU
                                    // after one second; every later match of the same address
                                    // posts MSG_STOP_DFUBLESCAN at once.
                                    if (dfuDevice == null) {
                                        dfuDevice = device;
                                        mHandler.sendEmptyMessageDelayed(MSG_READY_DFU, 1000);
                                    } else {
                                        Message message = Message.obtain();
                                        message.what = MSG_STOP_DFUBLESCAN;
                                        mHandler.sendMessage(message);
                                    }
                                }
                            } else if (uuid.equals(Statics.SPOTA_SERVICE_UUID_NEW)) {
                                // Same handling as the older service UUID, for the newer one.
                                if (dfuDeviceAddress.toLowerCase().equals(device.getAddress().toLowerCase())) {
                                    if (dfuDevice == null) {
                                        dfuDevice = device;
                                        mHandler.sendEmptyMessageDelayed(MSG_READY_DFU, 1000);
                                    } else {
                                        Message message = Message.obtain();
                                        message.what = MSG_STOP_DFUBLESCAN;
                                        mHandler.sendMessage(message);
                                    }
                                }
                            }
                        }
                    }
                }
            });

        }
    };

    private void initData() {

        // The listener only logs connection and start events; progress, completion and error
        // change state.
        mDfuProgressListener = new DfuProgressListenerAdapter() {
            @Override
            public void onDeviceConnecting(final String deviceAddress) {
                LogUtils.i("NewDeviceListActivity", "mDfuProgressListenerA onDeviceConnecting: " + deviceAddress);
            }

            @Override
            public void onDfuProcessStarting(final String deviceAddress) {
                LogUtils.i("NewDeviceListActivity", "mDfuProgressListenerA onDfuProcessStarting: " + deviceAddress);
            }

            @Override
            public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
                // The update title string gets the percentage appended, then "CUBE" is replaced
                // with the current device name, e.g. 42 gives the title followed by " 42%";
                // progressDialog must exist before progress arrives.
                String strs = getResources().getString(R.string.update_tips_title) + " " + percent + "%";
                String str = strs.replace("CUBE", dfuDeviceName);
                progressDialog.setProgress(percent, str);
                LogUtils.i("NewDeviceListActivity", "mDfuProgressListenerA onProgressChanged: " + percent);
            }

            @Override
            public void onDfuCompleted(final String deviceAddress) {
                LogUtils.i("NewDeviceListActivity", "mDfuProgressListenerA onDfuCompleted: " + deviceAddress);
                // All three flags are cleared, then MSG_NB_DFU_SUCCESS is posted after 100 ms.
                dfuReadyflag = false;
                dfuBroadCastflag = false;
                dfuErrorflag = false;
                mHandler.sendEmptyMessageDelayed(MSG_NB_DFU_SUCCESS, 100);
            }

            @Override
            public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
                LogUtils.i("NewDeviceListActivity", "mDfuProgressListenerA onError: " + message);
                // The error is reported and stored against dfuMac, the address recorded for the
                // running update.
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

    /* Processing FOTA progress and device ring status */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNBDeviceConnSate(NBMessageEvent messageEvent) {
        DeviceModel mode;
        String buffer;
        // A FOTA event records the device name from data, looks up the model by IMEI, then offers
        // an update only past a one-day cooldown and under ten stored failures.
        if (messageEvent.code.equals("MESSAGE_FOTA_PROGRESS")) {
            dfuPosition = -1;
            dfuDeviceName = messageEvent.data;
            mode = deviceModelDao.queryByImei(messageEvent.imei);
            buffer = "upgreaddata===" + messageEvent.data2;
            LogUtils.i("NewDeviceListActivity", buffer);
            // Both branches apply the same gate, so the value of data2 changes only what is logged
            // and passed on.
            if (messageEvent.data2 > 0) {
                long now = DateUtil.getTotalSec();
                long secondsSinceError = DateUtil.readDFUErrortime(mContext, messageEvent.mac);
                int errorCount = DateUtil.readDFUErrorCount(mContext, messageEvent.mac);
                // Elapsed value since the last stored failure; with now 100000 and a stored 20000
                // the gap is 80000, below 86400, so nothing is shown.
                secondsSinceError = now - secondsSinceError;
                buffer = "ptime:" + secondsSinceError;
                LogUtils.i("NewDeviceListActivity", buffer);
                if (secondsSinceError >= 24 * 60 * 60) {

                    if (errorCount < 10) {
                        // CUBE_GPS_V2 hardware gets the V2 dialog; every other model gets the
                        // standard one, both with "NCS".
                        if (mode.hardware.equals("CUBE_GPS_V2")) {
                            showV2N91FOTA(messageEvent.mac, messageEvent.imei, messageEvent.data2, "NCS");
                        } else {
                            showN91FOTA(messageEvent.mac, messageEvent.imei, messageEvent.data2, "NCS");
                        }
                    }
                }
            } else {
                long now = DateUtil.getTotalSec();
                long secondsSinceError = DateUtil.readDFUErrortime(mContext, messageEvent.mac);
                int errorCount = DateUtil.readDFUErrorCount(mContext, messageEvent.mac);
                secondsSinceError = now - secondsSinceError;
                buffer = "ptime:" + secondsSinceError;
                LogUtils.i("NewDeviceListActivity", buffer);
                if (secondsSinceError >= 24 * 60 * 60) {

                    if (errorCount < 10) {
                        if (mode.hardware.equals("CUBE_GPS_V2")) {
                            showV2N91FOTA(messageEvent.mac, messageEvent.imei, messageEvent.data2, "NCS");
                        } else {
                            showN91FOTA(messageEvent.mac, messageEvent.imei, messageEvent.data2, "NCS");
                        }
                    }
                }
            }
        } else if (messageEvent.code.equals("MESSAGE_DEVICE_NOT_RING")) {
            // Ring and not-ring events both refresh the device's state from the service's record
            // for that address.
            if (mService != null) {
                onDeviceState(mService.getNBDevice(messageEvent.mac));
            }

        } else if (messageEvent.code.equals("MESSAGE_DEVICE_RING")) {
            if (mService != null) {
                onDeviceState(mService.getNBDevice(messageEvent.mac));
            }
        }
    }

/*
 * Runs the device list screen: it binds to BleProfileService while in the foreground and turns
 * Bluetooth, location, permission and subscription state into a status line and a message badge.
 * onCreate wires the views and click handlers, registers two system broadcast receivers for the
 * whole lifetime, and decides whether to show the reminder dialog. onResume binds the service,
 * registers EventBus and local receivers, starts a scan broadcast and queues handler messages, and
 * onPause undoes each of these in turn. Bluetooth devices come from the bound service and stored
 * network devices from DeviceModelDao, and changes reach other screens as NetMessageEvent posts.
 */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d("DeviceListB", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicelist_new);
        mContext = this;
        mNBDeviceMap = new HashMap<>();
        StringsubstrUtil.getV2_ProNscVersion("N91RLNGA049V2_S_G32W_ONOMONDO");
        applyInsets(findViewById(R.id.features_layout));

        _instance = this;
        mHandler = new MyHandler();

        /**
         * 蓝牙广播,用于监听蓝牙打开和关闭状态
         */
        bleListenerReceiver = new BluetoothMonitorReceiver();
        // Matches only adapter on/off changes and is used for bleListenerReceiver, registered at
        // the end of onCreate.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // Both launch extras default to false when the starting intent does not carry them.
        isFirstStart = getIntent().getBooleanExtra("szeureka_blefirst_start", false);
        emailLoginFlag = getIntent().getBooleanExtra("com.dalnero.cube.EXTRA_LOGIN_FLAG", false);
        messageMark = findViewById(R.id.nb_message_mark);
        nb_message_mark_bg_tx = findViewById(R.id.nb_message_mark_bg_tx);

        mAddDeviceButton = findViewById(R.id.features_blescan);
        mAboutButton = findViewById(R.id.features_appabout);
        mImageLogo = findViewById(R.id.features_logo);
        edit_list_btn = findViewById(R.id.edit_list_btn);
        flLineList = findViewById(R.id.fl_line_list);
        flLineMap = findViewById(R.id.fl_line_map);

        mPermissionTxt = findViewById(R.id.features_permission);
        mRLPermission = findViewById(R.id.rl_permission_layout);
        isOpenBluetooth();
        deviceModelDao = new DeviceModelDao(mContext);
        deviceModelDao.queryForAll();
        requestLocationUploads();
        initFragment();
        ensureBLESupported();
        finishOtherActivity();
        stopDialogDFU();
        DialogDfuInital();
        deviceIndex = -1;
        // Marks the first-guest flag as true on every creation; apply() writes it asynchronously,
        // so the call does not block the UI thread.
        SharedPreferences bleOpenCount = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        bleOpenCount.getBoolean("szeureka_firstguest", false);
        SharedPreferences.Editor sharedPreferencesEditor = bleOpenCount.edit();
        sharedPreferencesEditor.putBoolean("szeureka_firstguest", true);
        sharedPreferencesEditor.apply();
        initData();
        // The count is read once, before either branch runs. On the first launch a stored -1 shows
        // the dialog, stores 1 and saves the time. The seven-day check below still sees -1 during
        // the same run, so the dialog cannot appear twice in one launch.
        int notificationnum = SharedPreferencesHelper.getInstance().getInt("notificationNum");
        if (notificationnum == -1) {
            //弹出通知提醒对话框
            showDialogInfo(R.string.cube_gps_pro, getString(R.string.gps_pro_notification_desc));
            SharedPreferencesHelper.getInstance().put("notificationNum", 1);
            long unixtime = DateUtil.getTotalSec();
            DateUtil.saveNotionTime(mContext, unixtime);
        }
        long savedtime = DateUtil.readNotificationtime(mContext);
        long currenttime = DateUtil.getTotalSec();
        // 7 * 24 * 60 * 60 = 604800 seconds. If the first dialog was saved at time T, any later
        // launch at T + 604800 or after shows it once more and stores 2, after which neither
        // branch matches again.
        if (notificationnum == 1 && (currenttime - savedtime) >= 7 * 24 * 60 * 60) {
            showDialogInfo(R.string.cube_gps_pro, getString(R.string.gps_pro_notification_desc));
            SharedPreferencesHelper.getInstance().put("notificationNum", 2);
        }
        dfuErrorflag = false;
        mHandler.sendEmptyMessageDelayed(MSG_REPORT_SEVICE_KILL_COUNT, 200);

        ImageView icon_iv_clear = findViewById(R.id.icon_iv_clear);
        // Clearing the status line records the current text as shown through setShowState and then
        // recomputes the status, so the next message, if any, takes its place.
        icon_iv_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setShowState(mPermissionTxt.getText().toString());
                showPermissionMessage();
            }
        });
        ImageButton icon_location_button=findViewById(R.id.icon_location_button);
        icon_location_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order: Bluetooth first, then app permissions, then the
                // system location switch. Each tap fixes at most one of them, and nothing happens
                // once all three pass.
                if(!MyApplication.isBLEEnabled()) {
                    showBTEnableDialog();
                }else {
                    if(!PermissionUtils.checkOpenAppPermission(mContext)) {
                        openRequestPermissions();
                    }else {
                        if(!isCanLocation()){
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0); // 此为设置完成后返回到获取界面

                        }
                    }
                }
            }
        });
        mPermissionTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The action is chosen by comparing the displayed text with string resources, so
                // the texts set elsewhere must match these resources exactly. This first check is
                // separate from the chain below, so the chain is still evaluated after the
                // nearby-device permission request.
                if (mPermissionTxt.getText().toString().equals(getString(R.string.bluetooth_connect_perssopm_tips))) {
                    cheNearbyDevicePermission();
                }
                if (mPermissionTxt.getText().toString().equals(getString(R.string.bluetooth_off))) {
                    showBTEnableDialog();
                } else if (!isCanLocation() && !MyApplication.location_switch) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0); // 此为设置完成后返回到获取界面

                } else if (mPermissionTxt.getText().toString().contains(getResources().getString(R.string.location_permission_off))) {
                    openRequestPermissions();

                } else if (mPermissionTxt.getText().toString().equals(getResources().getString(R.string.no_subscription_tips))) {
                    // Opens plan selection with the stored MAC, IMEI and default card id;
                    // defaultCardID may be null and is passed as it is.
                    if (nosubscriptionimei != null && nosubscriptionmac != null) {
                        Intent intent = new Intent();
                        intent.putExtra("mac", nosubscriptionmac);
                        intent.putExtra("imei", nosubscriptionimei);
                        intent.putExtra("defaultCardID", defaultCardID);
                        intent.setClass(mContext, NewDeviceStripeChoosePlanActivity.class);
                        startActivity(intent);
                    }


                } else if (mPermissionTxt.getText().toString().equals(getResources().getString(R.string.card_info))) {
                    // Opens the current-plan screen for the device recorded in cradimei and
                    // cradmac.
                    if (cradimei != null && cradmac != null) {
                        Intent intent = new Intent();
                        intent.putExtra("mac", cradmac);
                        intent.putExtra("imei", cradimei);
                        intent.putExtra("defaultCardID", defaultCardID);
                        intent.setClass(mContext, NewDeviceStripeCurrentPlanActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // Android 14 (API 34) requires an explicit export flag when registering a receiver from a
        // context; older releases use the two-argument overload. Both branches register the same
        // pair of receivers that onDestroy unregisters.
        if (Build.VERSION.SDK_INT >= 34) {
            NewDeviceListActivity.this.registerReceiver(systemBroadcastReceive, systemIntentFilter(), Context.RECEIVER_EXPORTED);
            NewDeviceListActivity.this.registerReceiver(bleListenerReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        } else {
            NewDeviceListActivity.this.registerReceiver(systemBroadcastReceive, systemIntentFilter());
            NewDeviceListActivity.this.registerReceiver(bleListenerReceiver, intentFilter);

        }
        long nowtime = System.currentTimeMillis();
        // Converts milliseconds to whole seconds by integer division, so 5,999 ms becomes 5 s.
        long unixTime = nowtime / 1000;
        LogUtils.i("NewDeviceListActivity", "TEST TIMEP " + unixTime);
        // Each timestamp is written only while its stored value is below 1. The first run's time
        // in seconds is therefore kept and never overwritten by later launches.
        if (SharedPreferencesHelper.getInstance(mContext).getLong("testTimeStamp") < 1) {
            nowtime = System.currentTimeMillis();
            unixTime = nowtime / 1000;
            SharedPreferencesHelper.getInstance(mContext).put("testTimeStamp", unixTime);
        }
        if (SharedPreferencesHelper.getInstance(mContext).getLong("popOTAAlertTimeStampFirst") < 1) {
            nowtime = System.currentTimeMillis();
            unixTime = nowtime / 1000;
            SharedPreferencesHelper.getInstance(mContext).put("popOTAAlertTimeStampFirst", unixTime);
        }
        byte[] dateTimeByte;
        dateTimeByte = TimeUtil.getUtcTimeByte();
        // Logs the first six bytes of the UTC time array, so this line needs getUtcTimeByte to
        // return at least six bytes or it throws.
        LogUtils.i("NewDeviceListActivity", "getNBDeviceStatusCommand "
                + dateTimeByte[0] + " "
                + dateTimeByte[1] + " "
                + dateTimeByte[2] + " "
                + dateTimeByte[3] + " "
                + dateTimeByte[4] + " "
                + dateTimeByte[5]);
    }

    /**
     * Stops the service's timed list updates before unbinding, then clears mService. After that,
     * getDevicesList returns null and the enter methods rebind the service instead of navigating.
     */
    private void cancelService() {
        readyReadDevicesListTimerStop();
        if (mService != null) {
            mService.stopTimedUpdatesDevicesList();
        }
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }
    /**
     * Greedy count of the fewest jumps from index 0 to the last index, where nums[i] is the
     * longest jump allowed from i. A one-element array needs 0 jumps. For [2,3,1,1,4], at i=0
     * farthest is 2, i equals end, so end becomes 2 and ans becomes 1. At i=1 farthest becomes 4,
     * which reaches the last index, so ans becomes 2 and the method returns 2.
     */
    public int jump(int[] nums) {
        if (nums.length == 1) {
            return 0;
        }
        // end表示当前这一跳所能到达的最远位置
        // farthest表示最远能到达的地方
        int farthest = nums[0], end = 0, ans = 0;
        for (int i = 0; i < nums.length; i++) {
            // 每走一个位置，farthest就更新成它与farthest所能到达的最远位置
            farthest = Math.max(nums[i] + i, farthest);
            // 一旦farthest能到达最后一格，再跳一步即可结束
            if (farthest >= nums.length - 1) {
                ans++;
                break;
            }
            // i reaching end means the current jump's range has been used up, so another jump is
            // counted and the range grows to the farthest point seen so far.
            if (i == end) {
                end = farthest;
                ans++;// 到达当前这一跳的边界，需要再跳一步
            }
        }
        return ans;
    }

    /**
     * Reads the nested "versionInfo" object and logs its CUBE_GPS_V2_CHA entry. If the object is
     * absent, the method does nothing. Malformed JSON is caught here and only its stack trace is
     * printed, so callers never see an exception.
     */
    public void parseFromJson(String jsongString){
        try{
            JSONObject jsonObject = new JSONObject(jsongString);
            JSONObject versionInfoJson=jsonObject.optJSONObject("versionInfo");
            if(versionInfoJson!=null){
                String CUBE_GPS_V2_CHA=versionInfoJson.optString("CUBE_GPS_V2_CHA");
                versionInfoJson.optString("CUBE_GPS_V2_TRUPHONE");
                versionInfoJson.optString("CUBE_GPS_PRO_TRUPHONE");
                versionInfoJson.optString("CUBE_GPS_PRO_CHA");
                versionInfoJson.optString("CUBE_GPS_PRO_ONOMONDO");
                versionInfoJson.optString("CUBE_GPS_PRO_2_CHA");
                versionInfoJson.optString("CUBE_GPS_PRO_2_TRUPHONE");
                versionInfoJson.optString("CUBE_GPS_PRO_2_ONOMONDO");
                versionInfoJson.optString("CUBE_GPS_PRO_S_M64_CHA");
                versionInfoJson.optString("CUBE_GPS_PRO_S_M64_ONOMONDO");
                versionInfoJson.optString("CUBE_GPS_PRO_S_G32_CHA");
                versionInfoJson.optString("CUBE_GPS_PRO_S_G32_ONOMONDO");
                versionInfoJson.optString("CUBE_GPS_PRO_S_G32W_CHA");
                versionInfoJson.optString("CUBE_GPS_PRO_S_G32W_ONOMONDO");
                versionInfoJson.optString("CUBE_GPS_V2_S_G32W_CHA");
                versionInfoJson.optString("CUBE_GPS_V2_S_G32W_ONOMONDO");

                LogUtils.i("N91inf",CUBE_GPS_V2_CHA);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 启动并绑定BleProfileService
     */
    private void setupService() {
        // Starts the service and then binds to it through mServiceConnection with
        // BIND_AUTO_CREATE. mService is set when the connection reports back, so it stays null
        // right after this call returns.
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, service);
        mBound = bindService(service, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * The badge shows the stored push-message count plus one extra when Bluetooth is off, location
     * is off or app permissions are missing. For example, a stored 0 with Bluetooth off gives 1,
     * which shows the badge, while 0 with everything enabled hides it.
     */
    public void showMessageMark() {
        int switchcount = SharedPreferencesHelper.getInstance(mContext).getInt("KEY_NB_PUSH_MSG_CNT");

        if(!MyApplication.isBLEEnabled() || !isCanLocation() || !PermissionUtils.checkOpenAppPermission(activity)){
            switchcount=switchcount+1;
        }
        if (switchcount > 0) {
            nb_message_mark_bg_tx.setVisibility(View.VISIBLE);
        } else {
            nb_message_mark_bg_tx.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null while the service is unbound, for example between onPause and the next
     * connection, so callers must handle null.
     */
    public List<BleConnStateData> getDevicesList() {
        if (mService == null)
            return null;
        return mService.getConnStateList();
    }

    /**
     * Queries the database on every call, so the result reflects rows changed since onCreate.
     */
    public List<DeviceModel> getNBDevicesList() {
        return deviceModelDao.queryForAll();
    }

    /**
     * Asks the service to create a button for every tracked connection, then posts one update-list
     * event so subscribers redraw after all the buttons exist.
     */
    private void allRecordsDeviceState() {
        if (mService == null)
            return;
        List<BleConnStateData> bleConnStateDataArrayList = mService.getConnStateList();
        for (int i = 0; i < bleConnStateDataArrayList.size(); i++) {
            BleConnStateData bleConnStateData = bleConnStateDataArrayList.get(i);
            mService.createButton(bleConnStateData);
        }
        NetMessageEvent event = new NetMessageEvent();
        event.setRequest("request update devices list");
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onDestroy() {
        // Clears the static handle and the DFU dialog before the superclass teardown, then
        // unregisters the two receivers registered in onCreate.
        _instance = null;
        MyApplication.isAppBackgroundRunning = false;
        stopDialogDFU();
        super.onDestroy();
        LogUtils.d("DeviceListB", "onDestroy");
        dfuErrorflag = false;
        unregisterReceiver(systemBroadcastReceive);
        unregisterReceiver(bleListenerReceiver);

        // Resets the shared status flags in MyApplication so a new instance of this screen starts
        // from false values.
        MyApplication.cilkcrad=false;
        MyApplication.location_switch=false;
        MyApplication.ble_switch=false;
        MyApplication.no_subscriotion=false;
        MyApplication.ble_connect_permission=false;

    }

    @Override
    protected void onPause() {
        LogUtils.d("DeviceListB", "onPause");
        super.onPause();
        // Undoes onResume: it removes pending handler messages so none fire while paused,
        // unregisters EventBus, the local receivers and the DFU listener, and unbinds the service.
        mHandler.removeMessages(MSG_INITIAL_LIST);
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager
                .getInstance(NewDeviceListActivity.this)
                .unregisterReceiver(mCommonBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressError);
        cancelService();
        mHandler.removeMessages(MSG_REFRESH_DEVICE_LIST_INFO);
        DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
        mHandler.removeMessages(MSG_POP_SAFEPLACE_ACTIVITY);
        mHandler.removeMessages(MSG_POP_RESET_ACTIVITY);

    }

    @Override
    protected void onResume() {
        // Binds the service first, so it is set up before the scan broadcast and the delayed
        // handler messages that follow.
        super.onResume();
        setupService();

        LogUtils.d("DeviceListB", "onResume");
        LocalBroadcastManager.getInstance(NewDeviceListActivity.this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
        LocalBroadcastManager.getInstance(NewDeviceListActivity.this).registerReceiver(progressError, new IntentFilter("ProgressError"));
        EventBus.getDefault().register(this);
        // Sent through LocalBroadcastManager, so only receivers registered inside this app process
        // get the scan request.
        final Intent intent = new Intent("com.shenzhen.android.cube.startscan_onopen");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // Removing MSG_REFRESH_DEVICE_LIST_INFO before re-queuing it leaves at most one pending
        // copy, even when the screen is resumed several times in a row.
        mHandler.removeMessages(MSG_REFRESH_DEVICE_LIST_INFO);
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_LIST_INFO, 3000);

        if (!isResumeActivity) {
            isResumeActivity = true;
        }
        getStripePayment();
        showPermissionMessage();
        showMessageMark();

        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
        mHandler.sendEmptyMessageDelayed(MSG_POP_SAFEPLACE_ACTIVITY, 500);
        mHandler.sendEmptyMessageDelayed(MSG_POP_RESET_ACTIVITY, 500);
        ShowSubscription();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Ignores null, otherwise posts the single device's state for subscribers to update just that
     * entry.
     */
    private void onDeviceState(BleConnStateData mBleConnStateData) {
        if (mBleConnStateData == null)
            return;
        NetMessageEvent event = new NetMessageEvent();
        event.setRequest("request update device state");
        event.setBleConnStateData(mBleConnStateData);
        EventBus.getDefault().post(event);
    }

    /**
     * If the service is not bound yet, this starts binding and returns without navigating, so the
     * caller has to tap again once the connection is up. Otherwise it records the device's list
     * index and opens the map with the device manager looked up by address.
     */
    public void enterMainActivity(BleConnStateData mBleConnStateData) {
        if (mService == null) {
            setupService();
            return;
        }
        if (mBleConnStateData == null)
            return;
        deviceIndex = mService.getDeviceListIndex(mBleConnStateData.getAddress());

        BleDeviceManager device = mService.getDeviceManager(mBleConnStateData.getAddress());
        Intent Intent = new Intent();
        Intent.setClass(mContext, GoogleMapActivity.class);
        Intent.putExtra("devAddress", device);
        startActivity(Intent);
    }

    /*
     * Start NBTracker GoogleMap activity
     */
    public void enterNBTrackerMapActivity(String imei, String mac) {
        // Only imei and mac are passed to the map screen, but an unbound service still triggers
        // binding and returns without opening it.
        if (mService == null) {
            setupService();
            return;
        }
        Intent mapIntent = new Intent();
        mapIntent.setClass(mContext, NewNBTrackerMapActivity.class);
        mapIntent.putExtra("imei", imei);
        mapIntent.putExtra("mac", mac);
        startActivity(mapIntent);
    }

/*
 * Main device-list screen. It routes taps on the scan, edit and About controls, and checks
 * Bluetooth, location, permissions and the email log-in state from the nullable BleProfileService
 * before opening product selection. Two EventBus subscribers, running on the main thread, drive
 * the network flow. An auto log-in result triggers a device-list request. A device-list result
 * rescans the stored devices for a missing subscription and then posts a sync request. Other
 * events handle a bad session, a finished firmware update and DFU errors. The dialog fields are
 * reused, and any dialog still showing is dismissed before a new one replaces it.
 */

    /**
     * The checks run in a fixed order, and the first one that fails shows its prompt and stops.
     * For example, with Bluetooth and location both off, only the Bluetooth request appears; the
     * location dialog shows on a later tap. Product selection opens only after every check passes.
     */
    private void onScanDevice(boolean isEmailLogin) {
        if (mService == null) {
            return;
        }
        // The device limit is checked first, so a full list shows the toast even when Bluetooth or
        // permissions are also missing. With LINK_DEVICE_MAX devices linked, size equals the limit
        // and the method stops here.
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
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (!PermissionUtils.checkOpnOnlyBleScanPermission(mContext))) {
            PermissionUtil permUtil = new PermissionUtil();
            permUtil.checkPermissions(activity);
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, NewNetSelectProductActivity.class);
            intent.putExtra("Email_Login", isEmailLogin);
            startActivity(intent);
        }
    }

    public void doClick(View view) {
        // The icon and its background view share each case, so a tap on either one acts the same.
        switch (view.getId()) {
            case R.id.edit_list_btn:
                edit_list_btn.setVisibility(View.GONE);
                deviceListener.onEditeDevice();
                break;

            case R.id.features_blescan:
            case R.id.features_blescan_bg:
                if (mService == null) {
                    return;
                }
                // Only 0, -1, -255 and -100 have branches. 0 opens product selection, -1 shows a
                // no-internet dialog, -255 posts an auto log-in retry with the stored credentials,
                // and -100 shows the verify-email dialog. Any other value only reaches Verified,
                // which receives the state as a string, for example "-1".
                int state = mService.getEmailLogInState();
                Verified(state + "");
                if (state == 0) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, NewNetSelectProductActivity.class);
                    intent.putExtra("Email_Login", mService.getEmailLogIn());
                    startActivity(intent);
                } else if (state == -1) {
                    //网络连接异常，提示用户不能添加orbik设备
                    if (null != selfNoTitleSingleButtonDialog && selfNoTitleSingleButtonDialog.isShowing()) {
                        selfNoTitleSingleButtonDialog.dismiss();
                    }
                    Resources mResources = getResources();
                    String message = mResources.getString(R.string.no_connect_to_internet_add_orbit);
                    selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
                    selfNoTitleSingleButtonDialog.setMessage(message);
                    selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            selfNoTitleSingleButtonDialog.dismiss();
                        }
                    });
                    selfNoTitleSingleButtonDialog.show();
                } else if (state == -255) {
                    // The retry event carries the email ID and password read back through DateUtil
                    // and is posted for whichever subscriber handles auto log-in.
                    MessageEvent messageEvent = new MessageEvent("DeviceListActivity doClick");
                    messageEvent.setRequest("request auto log in");
                    messageEvent.setType("errorSetAutoLogIn");
                    messageEvent.setEmailMessage(new EmailMessage(DateUtil.readEmailID(mContext),
                            DateUtil.readEmailPassword(mContext)));
                    EventBus.getDefault().post(messageEvent);
                } else if (state == -100) {
                    if (null != selfHelpDialog && selfHelpDialog.isShowing()) {
                        selfHelpDialog.dismiss();
                    }
                    Resources mResources = getResources();
                    String message = mResources.getString(R.string.verify__email_to);
                    selfHelpDialog = new SelfHelpDialog(mContext, DateUtil.readEmailID(mContext));
                    selfHelpDialog.setMessage(message);
                    selfHelpDialog.setHelpMessage("");
                    // The dialog's "no" button is labelled resend: it posts a resend-verification
                    // request and then closes the dialog.
                    selfHelpDialog.setNoOnclickListener(R.string.net_verify_resend_info, new SelfHelpDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            MessageEvent messageEvent = new MessageEvent("");
                            messageEvent.setRequest("request resend verify");
                            EventBus.getDefault().post(messageEvent);
                            selfHelpDialog.dismiss();
                        }
                    });
                    selfHelpDialog.setYesOnclickListener(R.string.ok, new SelfHelpDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            selfHelpDialog.dismiss();
                        }
                    });
                    // Tapping the help text opens a mail composer through ACTION_SENDTO with a
                    // mailto URI and a subject taken from resources.
                    selfHelpDialog.setHelpMessageclickListener(new SelfHelpDialog.onHelpMessageclickListener() {
                        @Override
                        public void onHelpClick() {
                            selfHelpDialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:info@support.example"));
                            String subject = mContext.getString(R.string.verify_your_email_help);
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            try {
                                mContext.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    selfHelpDialog.show();

                    // Posted right after the dialog is shown, so the verification check is
                    // requested while the user is still reading it.
                    MessageEvent messageEvent = new MessageEvent("");
                    messageEvent.setRequest("request checked verified");
                    EventBus.getDefault().post(messageEvent);
                }
                break;

            case R.id.features_appabout:
            case R.id.features_appabout_bg:
                // About always opens. The product-type extra is added only when the service exists
                // and has a device at deviceIndex.
                Intent aboutIntent = new Intent();
                aboutIntent.setClass(mContext, NewAboutActivity.class);
                if (mService != null) {
                    BleConnStateData topbean = mService.getDeviceManager(deviceIndex);
                    if (topbean != null) {
                        String hardware = topbean.getHardware();
                        String typeName = getProductType(hardware);
                        aboutIntent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", typeName);
                    } else {
                        // Resetting to 0 makes the next About tap look at the first device slot.
                        deviceIndex = 0;
                    }
                }
                startActivity(aboutIntent);
                break;
        }
    }

    /**
     * Finishes the activity with a long toast when the system lacks the Bluetooth LE feature.
     */
    private void ensureBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * On Android 12 and later, the enable request with request code 2 is started only if
     * BLUETOOTH_CONNECT is already granted. Otherwise nothing is shown. Earlier versions always
     * start it.
     */
    private void showBTEnableDialog() {
        Intent enablejntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(enablejntent, 2);
            }
        } else {
            startActivityForResult(enablejntent, 2);
        }

    }

    /**
     * Collects connection-state, find-button, RSSI, rating, popup and firmware-update-readiness
     * broadcast actions into one filter; registration is left to the caller.
     */
    private IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_FINBUTTON_STATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE");
        intentFilter.addAction("com.shenzhen.android.cube.ready_dfu");
        intentFilter.addAction("com.dalnero.cube.BROADCAST_POPUP_CUBEPRO");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_RSSI_VALUE");
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_dfu");
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_91_dfu");
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_v2_ncs");
        return intentFilter;
    }

    private void showSettingsGPSAlert() {
        // Any showing instance is dismissed and cleared so only one location prompt exists at a
        // time.
        if (null != selfNoTitleDoubleButtonDialog && selfNoTitleDoubleButtonDialog.isShowing()) {
            selfNoTitleDoubleButtonDialog.dismiss();
            selfNoTitleDoubleButtonDialog = null;
        }

        selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        selfNoTitleDoubleButtonDialog.setMessage(R.string.gps_settings_info);
        selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        // The "yes" button closes the dialog and opens the system location-source settings.
        selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });
        selfNoTitleDoubleButtonDialog.show();
    }


//for battery optimize


    private int checkBatteryNotOptimize() {
        // Returns 0 when no prompt is needed, 1 when a non-Samsung device is not exempt, and 2
        // when a Samsung device is not exempt and has never been prompted. For example, a Samsung
        // phone under optimization with no saved flag gives 2; once savePopRequestBatteryOptimize
        // has run, it gives 0. A non-Samsung phone gives 1 on every call until the app is exempt.
        String brand = Build.BRAND;

        // The brand is lowercased so that any capitalisation of the name matches.
        if (brand.toLowerCase().contains("samsung")) {
            if (requestBatteryNotOptimize() > 0) {
                //有需要显示
                if (readPopRequestBatteryOptimize()) {
                    //弹过对话框了就不再弹
                    return 0;
                } else {
                    return 2;
                }
            } else {
                //不需要显示
                return 0;
            }
        } else {
            return requestBatteryNotOptimize();
        }
    }

    /**
     * Returns 1 when the package is not on PowerManager's ignore-battery-optimizations list,
     * otherwise 0.
     */
    private int requestBatteryNotOptimize() {
        // 检查当前应用是否在ignore而非restrict列表里
        String packageName = mContext.getPackageName();
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Does nothing when the service is not bound.
     */
    private void reportServiceKillCount() {
        if (mService == null) {
            return;
        }
        mService.Command31_ReportServiceKillCount();
    }

    /**
     * Writes the same preferences file and key that readPopRequestBatteryOptimize reads. Only true
     * is ever stored, so the Samsung prompt stays suppressed once the flag is written.
     */
    private void savePopRequestBatteryOptimize() {
        SharedPreferences.Editor editor;
        editor = mContext.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit();
        editor.putBoolean("PopRequestBatteryOptimize", true);
        editor.apply();
    }

    /**
     * Defaults to false, so a fresh install counts as not yet prompted.
     */
    private boolean readPopRequestBatteryOptimize() {
        SharedPreferences preferences;
        preferences = mContext.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        return preferences.getBoolean("PopRequestBatteryOptimize", false);
    }

    /**
     * Closes the sign-in screens through their static _instance references when they are still
     * set.
     */
    private final void finishOtherActivity() {

        if (NetSignInActivity._instance != null) {
            NetSignInActivity._instance.finish();
        }
        if (NetReadyCreateSignInActivity._instance != null) {
            NetReadyCreateSignInActivity._instance.finish();
        }
    }

    /**
     * Sticky, so the last posted MessageEvent is delivered on registration even if it was posted
     * before this screen subscribed. Events without a request string are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        final String request = event.getRequest();
        if (request == null) {
            return;
        }

        // After the upgrade-success display, the stored version record for that MAC is removed.
        if ("show ncs sueccess".equals(request)) {
            String mac = event.getMac();
            ShowUpgradeSUess(event.getType());
            DateUtil.removeDeviceVersion(mContext, mac);
        }

      else if ("logout result".equals(request)) {

            int state = event.getResult();
            // Only a result of 0 leads to the sign-in screen; any other result leaves the user
            // here.
            if (state == 0) {
                Intent intent = new Intent(mContext, NetReadyCreateSignInActivity.class);
                startActivity(intent);

            }
        } else if ("get devices list result".equals(request)) {
            // A device counts as unsubscribed when nbCurrentSubscription is null, both imei and
            // mac are non-empty, and MyApplication.no_subscriotion is false. For example, with [A
            // subscribed, B unsubscribed, C unsubscribed], the loop ends with Nosubscription true
            // and C's mac and imei stored, because the last match overwrites earlier ones.
            allRecordsDeviceState();
            deviceModelDao = new DeviceModelDao(mContext);
            List<DeviceModel> list = deviceModelDao.queryForAll();
            nosubscriptionmac = null;
            nosubscriptionimei = null;
            Nosubscription = false;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).nbCurrentSubscription == null && !TextUtils.isEmpty(list.get(i).imei) && !TextUtils.isEmpty(list.get(i).mac)) {
                    if (!MyApplication.no_subscriotion) {
                        Nosubscription = true;
                        LogUtils.i("Nosubscription", list.get(i).toString());
                        nosubscriptionmac = list.get(i).mac;
                        nosubscriptionimei = list.get(i).imei;
                    }
                }
            }

            // The permission message runs after the subscription fields are refreshed, and only
            // then is the sync request posted.
            showPermissionMessage();
            MessageEvent messageEvent = new MessageEvent("");
            messageEvent.setRequest("request sync devices list");
            EventBus.getDefault().post(messageEvent);

        } else if ("get auto log in".equals(request)) {

            // A successful auto log-in is followed immediately by a device-list request tagged
            // with this screen as its type.
            MessageEvent messageEvent = new MessageEvent("");
            messageEvent.setRequest("request get devices list");
            messageEvent.setType("DeviceListActivity_4");
            EventBus.getDefault().post(messageEvent);
        }
        //内部数据有问题
        else if ("cookis_errey".equals(request)) {
            // A bad session clears the Zendesk identity with a null JWT, unregisters push from
            // Zendesk and sends the user to sign-in. The NetMessageEvent subscriber does the same.
            Intent intent = new Intent(mContext, NetReadyCreateSignInActivity.class);
            startActivity(intent);
            Zendesk.INSTANCE.setIdentity(new JwtIdentity(null));
            PushUtils.unregisterWithZendesk();
        }
        //验证ready创建用户流程
        else if ("request ready devices list".equals(request)) {
            // Acts only when the email log-in state is 0. It then stops the ready timer, saves the
            // ready-sync flag as false for the current email ID and asks for the old device list.
            if (mService == null) {
                return;
            }

            if (mService.getEmailLogInState() == 0) {
                readyReadDevicesListTimerStop();
                DateUtil.saveCreateEmailIDReadySync(mContext, mService.emailID(), false);
                MessageEvent messageEvent = new MessageEvent("");
                messageEvent.setRequest("request get old devices list");
                messageEvent.setType("DeviceListActivity_5");
                EventBus.getDefault().post(messageEvent);
            }
        }
    }

    /**
     * Not sticky: only NetMessageEvents posted while this screen is registered are received.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent event) {
        final String request = event.getRequest();
        if (request == null) {
            return;
        }

        if ("broad disconnect device lost address".equals(request)) {
            // This local shadows the field, so the field keeps its value. An index of -1 skips the
            // state update.
            int deviceIndex = event.getArg1();
            if (deviceIndex != -1 && mService != null) {
                BleConnStateData bean = mService.getDeviceManager(deviceIndex);
                onDeviceState(bean);
            }
        }
        //内部数据有问题
        else if ("cookis_errey".equals(request)) {
            Intent intent = new Intent(mContext, NetReadyCreateSignInActivity.class);
            startActivity(intent);
            Zendesk.INSTANCE.setIdentity(new JwtIdentity(null));
            PushUtils.unregisterWithZendesk();
        } else if ("request unbound nb device ".equals(request)) {
            showPermissionMessage();
            getStripePayment();
            LogUtils.i("EVENTBUS_REQUEST_UNBOUND_NB_DEVICE", "EVENTBUS_REQUEST_UNBOUND_NB_DEVICE");
        }
        else if ("broad connect device current address".equals(request)) {
            if (mService != null) {
                // Refreshes the state of every device slot from 0 to bleMangerLength() - 1.
                for (int position = 0; position < mService.bleMangerLength(); position++) {
                    BleConnStateData topbean = mService.getDeviceManager(position);
                    onDeviceState(topbean);
                }
            }
        }

        // A separate if, not part of the chain above, compared against a localized string
        // resource, so the request must equal that string in the current locale. The MAC is saved
        // through DateUtil even when the service is null.
        if (getResources().getString(R.string.dfu_occur_error).equals(request)) {

            if (mService != null) {
                mService.Command28_ReportDFUError(event.getMessage(), event.getMacAddress());
            }
            DateUtil.saveDFUError(mContext, event.getMacAddress());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The three request codes are handled identically; any other code is ignored.
        if (requestCode == 100) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        } else if (requestCode == 98) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        } else if (requestCode == 99) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        }

    }

    /**
     * Returns the static field as it stands, which is null until assigned.
     */
    public static NewDeviceListActivity getInstance() {
        return instance;
    }

    /**
     * Must run before scanTimer is posted, because the timer is null until this method creates it.
     * When the timer fires, it stops the scan with true. On Android 12 and later it does so only
     * if BLUETOOTH_SCAN is granted.
     */
    private void DialogDfuInital() {
        scannerApi = scannerApi21;
        application = MyApplication.getInstance();
        isScanning = false;
        scanTimer = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                        stopDeviceScan(true);
                    }
                } else {
                    stopDeviceScan(true);
                }
            }
        };
    }

/*
 * Runs an over-the-air firmware update of one device from the device list: a prompt dialog, a
 * progress dialog and a completion or error dialog lead the user through it. readyDFU registers
 * four local broadcast receivers, builds a SuotaManager and starts a DeviceConnectTask for
 * dfuDevice; initMainScreen then queues the device's GATT characteristics for the manager to read.
 * Progress, completion and connection broadcasts feed updateProgressBar and
 * connectionStateChanged, which drive the dialogs and post numbered messages to mHandler. The dfu*
 * fields, the static instance and the GATT held in BluetoothGattSingleton are shared by all steps.
 * exitDFU or stopDialogDFU must run afterwards to release the GATT and unregister the receivers.
 */

    /**
     * Type 0 shows the update prompt, 1 the progress dialog and 2 the completion dialog; any other
     * value shows nothing.
     */
    protected void ShowDFUDialog(int type) {
        switch (type) {
            case 2:
                // The update has finished, so the pending MSG_DFU_TIMEOUT must not arrive after the
                // completion dialog is shown.
                mHandler.removeMessages(MSG_DFU_TIMEOUT);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (completedDialog != null && completedDialog.isShowing())
                    completedDialog.dismiss();
                progressDialog = null;
                completedDialog = null;
                completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
                // The completion text is chosen by whether the version recorded before the update
                // equals 11.
                if (dfuDeviceOldVersion != 11) {
                    completedDialog.setMessage(R.string.dfu_status_completed);
                } else {
                    completedDialog.setMessage(R.string.dfu_status_completed_v_11);
                }
                completedDialog.setYesOnclickListener(R.string.update_ok,
                        new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

                            @Override
                            public void onYesClick() {
                                completedDialog.dismiss();
                                // The session is torn down before the flag is cleared, and
                                // MSG_CLEAR_DFUREADY_FLAG follows three seconds after the tap.
                                exitDFU();
                                dfuReadyflag = false;
                                mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG,
                                        3000);
                            }

                        });
                completedDialog.show();
                // The exit broadcast goes out as soon as the dialog appears, not when the user
                // confirms it.
                Intent st = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(st);
                break;
            case 1:

                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = new Self_ProgressDialog(mContext);
                // Joins two strings with a space and replaces every "CUBE" with the device name;
                // for a device named "Keys", each "CUBE" in the joined title becomes "Keys".
                String strupdata0 = (getResources().getString(
                        R.string.update_tips_title)
                        + " " + getResources().getString(
                        R.string.title_activity_dfu))
                        .replace("CUBE", dfuDeviceName);
                progressDialog.setTitle(strupdata0);
                progressDialog.show();
                break;
            case 0:
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (completedDialog != null && completedDialog.isShowing())
                    completedDialog.dismiss();
                // A new prompt is built on every call; an earlier prompt that is still open is not
                // dismissed here.
                readyDfuDialog = new SelfDoubleButtonDialog(mContext);
                readyDfuDialog.setTitle(R.string.dfu_service_title);
                String strupdate = getResources().getString(
                        R.string.update_newversion_msg);
                strupdate = strupdate.replace("CUBE", dfuDeviceName);
                readyDfuDialog.setMessage(strupdate);
                readyDfuDialog.setYesOnclickListener(R.string.update_ok,
                        new SelfDoubleButtonDialog.onYesOnclickListener() {

                            @Override
                            public void onYesClick() {
                                readyDfuDialog.dismiss();
                                dfuReadyflag = false;
                                // MSG_DFU_START is sent only when the service exists, a target
                                // index is set (not -1) and that connection reports state 4;
                                // otherwise the tap just closes the prompt and clears the ready
                                // flag.
                                if (mService != null) {
                                    if (dfuDeviceIndex >= 0) {
                                        if (mService.getConnState(dfuDeviceIndex) == 4) {
                                            dfuReadyflag = true;
                                            mHandler.sendEmptyMessage(MSG_DFU_START);
                                        }
                                    }
                                }
                            }

                        });
                readyDfuDialog.setNoOnclickListener(R.string.update_later,
                        new SelfDoubleButtonDialog.onNoOnclickListener() {

                            @Override
                            public void onNoClick() {
                                readyDfuDialog.dismiss();
                                dfuReadyflag = false;
                                // Marks the device at dfuDeviceIndex as not to be updated, so
                                // choosing later does not start anything.
                                if (mService != null)
                                    mService.setCandfu(dfuDeviceIndex, false);
                            }
                        });
                readyDfuDialog.show();
                break;
        }
    }


    /**
     * Clears dfuDevice first so that stopDeviceScan can tell whether this scan found a device;
     * scanTimer is armed for 30 seconds.
     */
    private void startDeviceScan() {
        dfuDevice = null;
        isScanning = true;
        //do scan
        scannerApi.startScanning();
        mHandler.postDelayed(scanTimer, 30000);
    }

    /**
     * The scanning part runs only while a scan is active, so repeated calls are harmless;
     * MSG_DFU_TIMEOUT is sent only when no device was found, a hardware string is set and readyDFU
     * is true.
     */
    private void stopDeviceScan(boolean readyDFU) {
        if (isScanning) {
            isScanning = false;
            mHandler.removeCallbacks(scanTimer);
            scannerApi.stopScanning();
        }
        if (dfuDevice == null) {
            if (!"".equals(dfuHardware)) {
                if (readyDFU) {
                    mHandler.sendEmptyMessage(MSG_DFU_TIMEOUT);
                }
            }
        }
    }

    //update progress
    private void updateProgressBar(int message, int progress,
                                   int max, boolean error, boolean smooth) {
        // Progress broadcasts are dropped until ShowDFUDialog(1) has created the progress dialog;
        // -6 means finished, -8 means failed, and any other value is a progress update.
        if (progressDialog == null)
            return;
        switch (message) {
            case -6:
                runOnUiThread(new Runnable() {

                    public void run() {
                        // Clears the whole update target so that later scans or prompts do not
                        // reuse this device.
                        if (null != mService) {
                            mService.dfuConnectAddr(dfuDeviceIndex);
                        }
                        dfuHardware = "";
                        dfuDevice = null;
                        dfuDeviceIndex = -1;
                        dfuDeviceAddress = "";
                        dfuDeviceName = "";
                        dfuDeviceHardWare = "";
                        Intent st = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(st);
                        Handler mainHandler = new Handler(getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                ShowDFUDialog(2);
                                mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG,
                                        3000);
                            }
                        };
                        // The completion dialog is shown 200 ms later on the main looper instead
                        // of straight away.
                        mainHandler.postDelayed(myRunnable, 200);
                    }
                });
                break;
            case -8:
                runOnUiThread(new Runnable() {

                    public void run() {
                        // The progress dialog is closed before the error dialog appears so that
                        // the two are not shown together.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
                        completedDialog.setMessage(R.string.dfu_status_error_msg);
                        completedDialog.setYesOnclickListener(R.string.update_ok,
                                new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

                                    @Override
                                    public void onYesClick() {
                                        dfuReadyflag = false;
                                        completedDialog.dismiss();
                                        mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG,
                                                3000);
                                        Intent st = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(st);
                                        // On confirmation the pending MSG_DFU_TIMEOUT is
                                        // cancelled and MSG_DFU_FAIL is sent at once, while
                                        // MSG_CLEAR_DFUREADY_FLAG follows after three seconds.
                                        mHandler.removeMessages(MSG_DFU_TIMEOUT);
                                        mHandler.sendEmptyMessage(MSG_DFU_FAIL);
                                    }

                                });
                        completedDialog.show();
                    }
                });
                break;
            default:
                runOnUiThread(new Runnable() {
                    public void run() {
                        // An error sends MSG_DFU_TIMEOUT at once; otherwise the title shows the
                        // percentage, e.g. 42 gives the title text plus " 42%", and MSG_DFU_TIMEOUT
                        // is pushed back 2 * 60 * 1000 = 120000 ms, so it only arrives after two
                        // minutes without another update.
                        if (error) {
                            mHandler.removeMessages(MSG_DFU_TIMEOUT);
                            mHandler.sendEmptyMessage(MSG_DFU_TIMEOUT);
                        } else {
                            String strupdata = (getResources()
                                    .getString(R.string.update_tips_title)
                                    + " " + progress + "%")
                                    .replace("CUBE", dfuDeviceName);
                            progressDialog.setProgress(progress, strupdata);
                            mHandler.removeMessages(MSG_DFU_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_DFU_TIMEOUT,
                                    2 * 60 * 1000);
                        }
                    }
                });
                break;
        }
    }

    /**
     * dfuDevice and dfuDeviceHardWare must be set before this runs, because they go straight into
     * SuotaManager and DeviceConnectTask.
     */
    private void readyDFU() {
        if (instance != null) {
            instance = null;
        }
        instance = NewDeviceListActivity.this;
        connectionStateReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                super.onReceive(context, intent);
                // A missing extra reads as 0, which equals BluetoothGatt.STATE_DISCONNECTED, so it
                // is handled as a disconnect.
                final int state = intent.getIntExtra("state", 0);
                connectionStateChanged(state);
            }
        };
        bluetoothGattReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                super.onReceive(context, intent);
                // Steps are passed to the manager only after it has been created; without one the
                // broadcast is ignored.
                if (bluetoothManager != null) {
                    final int step = intent.getIntExtra("step", -1);
                    final int error = intent.getIntExtra("error", -1);
                    final int memDevValue = intent.getIntExtra("memDevValue", -1);
                    bluetoothManager.processStep(intent);
                }
            }
        };
        progressUpdateReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                super.onReceive(context, intent);
                // The extra key is read as "progess" and must match the sender's key exactly; 100
                // or more ends the update, 1 to 99 updates the bar, and 0 or a missing value shows
                // 0%.
                final int progress = intent.getIntExtra("progess", 0);
                String currentAddr = intent.getStringExtra("address");
                if (progress >= 100) {
                    DateUtil.clearDFUError(mContext, currentAddr);
                    updateProgressBar(-6, 0, 0, false, false);
                } else if (progress > 0) {
                    updateProgressBar(0, progress, 100, false, false);
                } else {
                    updateProgressBar(0, 0, 0, false, false);
                }
            }
        };
        progressCompleteReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                super.onReceive(context, intent);
                // The stored DFU error for this address is cleared, then the error dialog is shown
                // through the -8 path.
                String addr = intent.getStringExtra("address");
                DateUtil.clearDFUError(mContext, addr);
                updateProgressBar(-8, 0, 0, false, false);
                if (null != mService) {
                    mService.dfuConnectAddr(dfuDeviceIndex);
                }
            }
        };
        //注册监听
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver, new IntentFilter("ConnectionState"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothGattReceiver, new IntentFilter("BluetoothGattUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressUpdateReceiver, new IntentFilter("ProgressUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressCompleteReceiver, new IntentFilter("ProgressComplete"));
        bluetoothManager = new SuotaManager(this, dfuDeviceHardWare);
        bluetoothManager.setDevice(dfuDevice);
        // An unfinished earlier connect task is cancelled so that only one connection attempt runs
        // at a time.
        if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectTask.cancel();
        }
        connectTask = null;
        // The overrides only call super, so the task's own behaviour is used unchanged.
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
            protected void onPostExecute(Boolean gattConnected) {
                super.onPostExecute(gattConnected);
            }
        };
        connectTask.execute();
    }


    /**
     * With no GATT yet, or no services on it, the GATT is dropped where needed, MSG_PROCESSSTEP_1
     * is cancelled and MSG_NEXT_DFU retries after two seconds.
     */
    public void initMainScreen() {
        if (BluetoothGattSingleton.getGatt() == null) {
            mHandler.removeMessages(MSG_PROCESSSTEP_1);
            mHandler.sendEmptyMessageDelayed(MSG_NEXT_DFU, 2000);
            return;
        }
        if (BluetoothGattSingleton.getGatt().getServices() == null) {
            BluetoothGattSingleton.releaseGatt();
            mHandler.removeMessages(MSG_PROCESSSTEP_1);
            mHandler.sendEmptyMessageDelayed(MSG_NEXT_DFU, 2000);
            return;
        }
        // only the product type and orbit characteristics count as found
        BluetoothGattCharacteristic characteristic = null;

        // Matching characteristics are appended to the manager's queue in discovery order; the
        // SPOTA memory-info characteristic is stored in the singleton instead of being queued.
        for (BluetoothGattService service : BluetoothGattSingleton.getGatt().getServices()) {

            final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic c : characteristics) {
                LogUtils.i("OTA11", "CHARUUID" + c.getUuid());
                if (c.getUuid().equals(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID)) {
                    bluetoothManager.characteristicsQueue.add(c);
                    characteristic = c;
                } else if (c.getUuid().equals(Constant.ORBIT_CHARACTERISTIC_UUID)) {
                    bluetoothManager.characteristicsQueue.add(c);
                    characteristic = c;
                } else if (c.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
                    bluetoothManager.characteristicsQueue.add(c);
                } else if (c.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
                    bluetoothManager.characteristicsQueue.add(c);
                } else if (c.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
                    bluetoothManager.characteristicsQueue.add(c);
                } else if (c.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
                    bluetoothManager.characteristicsQueue.add(c);
                } else if (c.getUuid().equals(Statics.SPOTA_MEM_INFO_UUID)) {
                    BluetoothGattSingleton.setSpotaMemInfoCharacteristic(c);
                }
            }
        }
        // When both product type and orbit are present, this holds whichever came last, but only
        // whether it is null matters.
        if (characteristic == null) {
            mHandler.removeMessages(MSG_PROCESSSTEP_1);
            BluetoothGattSingleton.releaseGatt();
            mHandler.sendEmptyMessageDelayed(MSG_NEXT_DFU, 2000);
            return;
        }
        LogUtils.i("OTAV11", "productChar==" + characteristic);
        // Reading starts only after the loop has filled the queue, and MSG_PROCESSSTEP_1 is set to
        // follow one second later.
        bluetoothManager.readNextCharacteristic();
        mHandler.removeMessages(MSG_PROCESSSTEP_1);
        mHandler.sendEmptyMessageDelayed(MSG_PROCESSSTEP_1, 1000);
    }


    /**
     * Cancels the connect task, then releases the GATT, then unregisters the receivers; all four
     * unregister calls share one try, so a throw from one skips those after it.
     */
    private void exitDFU() {
        if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectTask.cancel();
        }
        connectTask = null;
        BluetoothGattSingleton.releaseGatt();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressCompleteReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        instance = null;
    }

    /**
     * Cancels the update from the dialogs: from Android 12 on the scan is stopped only when
     * BLUETOOTH_SCAN is granted. It cancels MSG_READ_DFUFLAG, MSG_DFU_START, MSG_STOP_DFUBLESCAN,
     * MSG_DFU_TIMEOUT, MSG_DFU_FAIL, MSG_PROCESSSTEP_1, MSG_READY_DFU and MSG_NEXT_DFU, leaving
     * MSG_CLEAR_DFUREADY_FLAG free to arrive three seconds later.
     */
    private void stopDialogDFU() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                stopDeviceScan(false);
            }
        } else {
            stopDeviceScan(false);
        }
        mHandler.removeMessages(MSG_READ_DFUFLAG);
        mHandler.removeMessages(MSG_DFU_START);
        mHandler.removeMessages(MSG_STOP_DFUBLESCAN);
        mHandler.removeMessages(MSG_DFU_TIMEOUT);
        mHandler.removeMessages(MSG_DFU_FAIL);
        mHandler.removeMessages(MSG_PROCESSSTEP_1);
        mHandler.removeMessages(MSG_READY_DFU);
        mHandler.removeMessages(MSG_NEXT_DFU);
        if (mService != null) {
            mService.dfuConnectAddr(dfuDeviceIndex);
        }
        if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {
            connectTask.cancel();
        }
        connectTask = null;
        BluetoothGattSingleton.releaseGatt();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothGattReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressCompleteReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Unlike exitDFU, this path also closes the progress dialog and sends the exit broadcast
        // itself.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
        instance = null;
        Intent st = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(st);
        mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG,
                3000);
    }

    /**
     * On a disconnect the GATT cache is refreshed and the connection closed before MSG_NEXT_DFU is
     * sent at once; on connect, MSG_DFU_TIMEOUT is set to arrive in two minutes. All other states
     * are ignored.
     */
    private void connectionStateChanged(int state) {
        if (state == BluetoothGatt.STATE_DISCONNECTED) {
            if (BluetoothGattSingleton.getGatt() != null) {
                BluetoothManager.refresh(BluetoothGattSingleton.getGatt());
                BluetoothGattSingleton.getGatt().close();
            }
            mHandler.sendEmptyMessage(MSG_NEXT_DFU);
        } else if (state == BluetoothGatt.STATE_CONNECTED) {
            mHandler.removeMessages(MSG_DFU_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_DFU_TIMEOUT, 2 * 60 * 1000);
        }
    }

/*
 * Implements the screen that shows the user's devices as a list tab and a map tab, and answers the
 * fragments' questions about a selected device, such as connection state, map marker, signal level
 * and network state, by querying mService. One fragment is shown at a time, tracked by mIndex.
 * deviceIndex picks which device the single-device queries read, and it falls back to 0 when no
 * device sits at that index. A Timer polls a stored sync flag and posts a device-list request on
 * EventBus once login is finished. The firmware-update helpers launch one of three update screens
 * with a shared set of extras, and they manage the progress and completion dialogs that
 * isDialogShow inspects.
 */
// Device list screen: list and map tabs, device state and signal lookups, alarms,
// firmware update launches and the progress and completion dialogs.

    /**
     * Runs on the Timer's thread every 10 s; once the stored sync flag for the account is set and
     * getEmailLogInState() reports 0, it stops polling, clears the flag so a restart will not poll
     * again, and posts the old-devices-list request exactly once.
     */
    /**
     * As a TimerTask it runs on its timer's background thread, not the handler's thread, so
     * mService is read once into a local at the start, since the field may change in between.
     */
    private class readDevicesListTask extends TimerTask {

        @Override
        public void run() {
            final BleProfileService service = mService;
            if (service == null)
                return;
            if (DateUtil.readCreateEmailIDReadySync(mContext,
                    service.emailID())) {
                // The local copy is checked again before its second use inside the same run.
                if (service == null)
                    return;
                if (service.getEmailLogInState() == 0) {
                    readyReadDevicesListTimerStop();
                    DateUtil.saveCreateEmailIDReadySync(mContext,
                            service.emailID(), false);

                    MessageEvent messageEvent = new MessageEvent("");
                    messageEvent.setRequest("request get old devices list");
                    messageEvent.setType("DeviceListActivity_1");
                    EventBus.getDefault().post(messageEvent);
                }
            }
        }

    }


    private void initFragment() {
        homeFragment = new DevicesDragListFragment();
        googleMapFragment = new GoogleMapFragment();
        mFragments = new Fragment[]{homeFragment, googleMapFragment};
        // homeFragment is added here directly because setIndexSelected(0) returns early while
        // mIndex is still 0.
        getSupportFragmentManager().beginTransaction().add(R.id.content, homeFragment).commit();
        setIndexSelected(0);//进去默认主页


        mMapRadioGroup = findViewById(R.id.rgTools);

        mDevicesListRadio = findViewById(R.id.rg_list);
        mMapRadio = findViewById(R.id.rg_map);


        mMapRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup arg0, int id) {
                switch (id) {
                    case R.id.rg_list:
                        setIndexSelected(0);
                        mDevicesListRadio.setTextColor(getResources().getColor(R.color.text_color_white));
                        mMapRadio.setTextColor(getResources().getColor(R.color.text_color_map));


                        mDevicesListRadio.setBackground(mContext.getDrawable(R.drawable.button_devicelist_shape));
                        mMapRadio.setBackground(mContext.getDrawable(android.R.color.transparent));

                        flLineList.setVisibility(View.VISIBLE);
                        flLineMap.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.rg_map:
                        setIndexSelected(1);
                        mDevicesListRadio.setTextColor(getResources().getColor(R.color.text_color_map));
                        mMapRadio.setTextColor(getResources().getColor(R.color.text_color_white));

                        mMapRadio.setBackground(mContext.getDrawable(R.drawable.button_devicelist_shape));
                        mDevicesListRadio.setBackground(mContext.getDrawable(android.R.color.transparent));

                        flLineList.setVisibility(View.INVISIBLE);
                        flLineMap.setVisibility(View.VISIBLE);

                        break;
                    default:
                        break;

                }

            }
        });

        // Checking the list button fires the listener when it was not already checked, which
        // applies the list styling; flLineList and flLineMap must be assigned before this call
        // because the listener uses them.
        mDevicesListRadio.setChecked(true);
    }

    /**
     * Switches tabs by hiding the current fragment and showing the target, adding it the first
     * time. For example, going from 0 to 1 hides homeFragment, adds and shows googleMapFragment,
     * then sets mIndex to 1; selecting the current index does nothing.
     */
    private void setIndexSelected(int index) {
        if (mIndex == index) {
            return;
        }
        //切换Fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        //隐藏
        ft.hide(mFragments[mIndex]);
        //判断Fragment是否添加，如果没有则添加
        if (!mFragments[index].isAdded()) {
            ft.add(R.id.content, mFragments[index]).show(mFragments[index]);
        } else {
            ft.show(mFragments[index]);
        }
        ft.commit();

        //再次赋值
        mIndex = index;
    }






    /**
     * Returns true when the service has a device at deviceIndex; otherwise it resets deviceIndex
     * to 0 and returns false, as it does when mService is null.
     */
    public boolean setCurrentLocation(Location location) {
        if (mService != null) {
            BleConnStateData deviceManager = mService.getDeviceManager(deviceIndex);
            if (deviceManager != null) {
                return true;
            } else {
                deviceIndex = 0;

            }
        }
        return false;
    }

    public boolean devicesListActivityIsConnected() {
        if (mService != null) {
            BleDeviceManager deviceManager = mService.getDeviceManager(deviceIndex);
            if (deviceManager != null) {
                return deviceManager.isConnected();
            }
        }
        return false;
    }

    public BleDeviceManager devicesListActivityBleDeviceManager() {
        if (mService != null) {
            return mService.getDeviceManager(deviceIndex);
        }
        return null;
    }

    /**
     * Hands out the marker only when the device's connection state differs from oldMarkState, or
     * when oldMarkState is 4, and records the new state. For example, state 3 after 1 returns the
     * marker and stores 3, and a second call with 3 returns null. A missing device resets
     * deviceIndex to 0.
     */
    public MarkerOptions devicesListActivityGetMarkOptions() {
        if (mService != null) {
            BleConnStateData deviceManager = mService.getDeviceManager(deviceIndex);
            if (deviceManager != null) {
                MarkerOptions markerOptions = mService.getMarkerOptions(deviceManager.getAddress());
                if (markerOptions != null) {
                    int state = mService.getConnectState(deviceManager.getAddress());
                    if (state != oldMarkState || oldMarkState == 4) {
                        oldMarkState = state;
                        return markerOptions;
                    } else {
                        return null;
                    }
                }
            } else {
                deviceIndex = 0;

            }
        }
        return null;
    }

    /**
     * Requires mService to be non-null; there is no null check here, nor in isCurrentDevice or
     * isCurrentNBDevice.
     */
    public MarkerOptions deviceMarkOption(String macaddress)
    {
        return mService.getMarkerOptions(macaddress);
    }

    // 判断是否是当前需要显示的设备
    public boolean isCurrentDevice(String currentMac) {
        BleConnStateData deviceManager = mService.getDeviceManager(deviceIndex);
        boolean isCurrentDevice = false;
        if (deviceManager != null) {
            // The stored address is null-checked, but currentMac itself must not be null.
            if (deviceManager.getAddress() != null && currentMac.equals(deviceManager.getAddress())) {
                isCurrentDevice = true;
            }
        }

        return isCurrentDevice;
    }

    public boolean isCurrentNBDevice(String imei) {
        return mService.getNBConnectState(imei);
    }


    /**
     * Expects a stored DeviceModel for the address, because the query result is dereferenced
     * directly.
     */
    public DeviceModel.LocationBean getNBLastLocation(String address)
    {
        DeviceModel deviceserviceData = deviceModelDao.queryByMac(address);
        return deviceserviceData.lastLocation;
    }



    private void openRequestPermissions(){
        if (android.os.Build.VERSION.SDK_INT == 29){
            openRequestPermissionsAPI29();
        }else {
            openRequestPermissionsAPI29();
        }
    }

    private void openRequestPermissionsAPI28(){
        PermissionUtils.OpenAppRequestPermissions(this,PermissionUtils.openAppRequestPermissionsArray, mPermissionGrant);
    }
    /**
     * mPermissionGrant receives the permission result callback.
     */
    private void openRequestPermissionsAPI29(){
        PermissionUtils.OpenAppRequestPermissionsAPI29(this,PermissionUtils.openAppRequestPermissionsArrayAPI29, mPermissionGrant);
    }


    /**
     * True when the default ringtone URI string contains "external"; an empty URI from
     * getDefaultRingtoneUri gives false.
     */
    private boolean getMultiPermission() {
        String settingRingType = this.getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
        if (settingRingType.contains("external")) {
            return true;
        }
        return false;
    }

    /**
     * Tries the user's default ringtone first and then any valid ringtone; exceptions from either
     * lookup are ignored, and the result is "" when neither yields a URI.
     */
    private String getDefaultRingtoneUri(int type) {
        Uri uri = null;
        String ringtoneUri = "";
        try {
            uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, type);
        } catch (Exception e) {
        }
        if (uri == null) {
            try {
                uri = RingtoneManager.getValidRingtoneUri(mContext);
            } catch (Exception e) {
            }
        }
        if ((uri != null) && (uri.toString() != null)) {
            ringtoneUri = uri.toString();
        }

        return ringtoneUri;
    }


    /**
     * Cancels any existing timer first so two polls never run together, then starts a new one only
     * if the account's sync flag is set; mService must be non-null here. The first run is
     * immediate and repeats every 10 000 ms.
     */
    private void readyReadDevicesListTimerStart() {
        if (readDeviceList != null) {
            readDeviceList.cancel();
            readDeviceList = null;
        }
        LogUtils.i("readylist", "readyReadDevicesListTimerStart");
        if (DateUtil.readCreateEmailIDReadySync(mContext, mService
                .emailID())) {
            LogUtils.i("readylist", "readyReadDevicesListTimerStart start");
            if (readDeviceList == null) {
                readDeviceList = new Timer();
                readDeviceList.schedule(new readDevicesListTask(), 0, 10000);
            }
        }
    }

    private void readyReadDevicesListTimerStop() {

        if (readDeviceList != null) {
            readDeviceList.cancel();
            readDeviceList = null;
        }

    }

    /**
     * Maps advertised device names to a display label, defaulting to "Cube". For example,
     * "shadow-531" gives "Cube Shadow" and any unlisted name gives "Cube"; the matches are exact
     * and case-sensitive.
     */
    private String getProductType(String deviceName)
    {
        String productType = "Cube";
        if ("Dia_002".equals(deviceName) || "cube pro-531".equals(deviceName)) {
            productType = "Cube Pro";
        }else if ("Dia_003".equals(deviceName) || "shadow-531".equals(deviceName)) {
            productType = "Cube Shadow";
        }else if ("CUBE_GPS_V1.0_A".equals(deviceName) || "CUBE_GPS_V1.0_B".equals(deviceName)|| "CUBE_GPS_1.0_LB".equals(deviceName)) {
            productType = "GPS Tracker";
        }
        return productType;
    }

    public int getNetDeviceState(BleConnStateData data)
    {

        // Returns 2 as the fallback whenever the data, its name, the service or the service's
        // stored info for the address is missing.
        if (data == null || data.getName() == null || mService == null || mService.getDeviceBeanInfo(data.getAddress()) == null){
            return 2;
        }
        int nbState = mService.getNetDeviceState(data.getAddress());

        return nbState;
    }

    /**
     * True only when the service is present and no longer lists the address (index -1); a null
     * service or empty address gives false.
     */
    public boolean isNetDeviceDeleteFromService(BleConnStateData data)
    {
        boolean delete = false;
        if (data == null || TextUtils.isEmpty(data.getAddress()))
        {
            return delete;
        }
        if (mService != null )
        {
            int index = mService.getDeviceListIndex(data.getAddress());
            if (index == -1)
            {
                delete = true;
            }else {
                delete = false;
            }
        }
        return delete;
    }

    /**
     * Turns the service's RSSI reading into a level from 0 to 6. A missing service or an unknown
     * address gives 0. For example, 40 falls in [35, 55) and gives 2, 72 gives 4 and 85 gives 6;
     * level 5 is never produced.
     */
    public int getRSSIValueLevel(BleConnStateData data) {
        int imageId ;
        if (mService == null )
        {
            return 0;
        }

        int position = mService.getBleDeviceIndex(data.getAddress());
        if (position == -1)
        {
            return 0;
        }

        int rssi = mService.getRSSIValue(position);
        LogUtils.i("EXTRA_RSSI_VALUE==", "rssi==" + rssi);

        if (rssi < 0) {
            imageId = 0;
        } else if ((rssi >= 0) && (rssi < 20)) {
            imageId = 0;
        } else if ((rssi >= 20) && (rssi < 35)) {
            imageId = 1;
        } else if ((rssi >= 35) && (rssi < 55)) {
            imageId = 2;
        } else if ((rssi >= 55) && (rssi < 70)) {
            imageId = 3;
        } else if ((rssi >= 70) && (rssi < 80)) {
            imageId = 4;
        } else  {
            imageId = 6;
        }
        return imageId;
    }

    public void sendDeviceAlarm(final BleConnStateData data)
    {
        if (mService == null || data == null || data.getAddress() == null)
        {
            return;
        }
        // Devices without their own IMEI, meaning empty, null or equal to the MAC, use the
        // Bluetooth alarm path; all others go through targetNBAlarm.
        if ("".equals(data.getImei()) || data.getImei() == null || data.getImei().equals(data.getAddress()))
        {
            //open local remote alarm
            boolean isVibrator = mService.isRemoteAlarmOpen(data.getAddress());
            // The phone vibrates only when the remote alarm is not already open, and
            // targetAlarmButton is called only when the local alarm is not already open.
            if (!isVibrator)
            {
                openVibrator();
            }
            boolean isRing = mService.isLocalAlarmOpen(data.getAddress());
            if (!isRing)
            {
                mService.targetAlarmButton(data.getAddress());
            }

        }else
        {
            mService.targetNBAlarm(data.getAddress());
        }
    }

    /**
     * Posts one MESSAGE_GETLOCATION event per stored device whose isUploadM2MData is false,
     * carrying its IMEI and MAC for whoever subscribes.
     */
    public void requestLocationUploads(){
            List<DeviceModel> models = deviceModelDao.queryForAll();
            for (DeviceModel model : models){
                if (!model.isUploadM2MData){
                    NBMessageEvent nbMessageEvent1 = new NBMessageEvent();
                    nbMessageEvent1.imei = model.imei;
                    nbMessageEvent1.mac = model.mac;
                    nbMessageEvent1.code = "MESSAGE_GETLOCATION";
                    EventBus.getDefault().post(nbMessageEvent1);
                }
            }
    }

    /**
     * Unlike sendDeviceAlarm, this calls targetAlarmButton unconditionally, without checking the
     * IMEI or alarm state.
     */
    public void sendDeviceAlarm1(final BleConnStateData data)
    {
        if (mService == null || data == null || data.getAddress() == null)
        {
            return;
        }

            mService.targetAlarmButton(data.getAddress());


    }

    /**
     * data must be non-null, because its address is read once mService is present.
     */
    public void markLost(BleConnStateData data)
    {
        // 7: device already marked as lost
        if (mService != null && mService.getNetDeviceState(data.getAddress()) != 7)
        {
            NetMessageEvent messageEvent1 = new  NetMessageEvent();
            messageEvent1.setRequest("broadcast current mac address mark lost");
            messageEvent1.setMacAddress(data.getAddress());
            EventBus.getDefault().post(messageEvent1);
        }
    }

    /**
     * With repeat index -1 the pattern plays once: a 10 ms pause, then 100 ms of vibration.
     */
    private void openVibrator() {
        long pattern[] = new long[2];//操作数组
        pattern[0] = 10;//静止时长
        pattern[1] = 100;//震动时长
        Vibrator vibrator = (Vibrator) mContext.getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);//震动
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * An empty or null dfuDeviceName is normalised to "" so the dfuName extra is never null. The
     * extra keys, including "ugpradetype", must match what the target screen reads.
     */
    private void showN91FOTA(String targetAddress, String imei, int progressBarValue, String type)
    {
        if (TextUtils.isEmpty(dfuDeviceName))
        {
            dfuDeviceName = "";
        }
        final Intent service = new Intent(mContext, DeviceFOTANBActivity.class);
        service.putExtra("mac", targetAddress);
        service.putExtra("imei", imei);
        service.putExtra("progressBarValue", progressBarValue);
        service.putExtra("dfuName", dfuDeviceName);
        service.putExtra("fotaType", type);
        service.putExtra("dfuPosition", dfuPosition);
       service.putExtra("ugpradetype", 1);
        startActivity(service);
    }

    /**
     * Same extras as showN91FOTA, but it opens the GPS V2 update screen.
     */
    private void showV2N91FOTA(String targetAddress, String imei, int progressBarValue, String type)
    {
        if (TextUtils.isEmpty(dfuDeviceName))
        {
            dfuDeviceName = "";
        }
        final Intent service = new Intent(mContext, DeviceGPSV2FOTANBActivity.class);
        service.putExtra("mac", targetAddress);
        service.putExtra("imei", imei);
        service.putExtra("progressBarValue", progressBarValue);
        service.putExtra("dfuName", dfuDeviceName);
        service.putExtra("fotaType", type);
        service.putExtra("dfuPosition", dfuPosition);
        service.putExtra("ugpradetype", 1);
        startActivity(service);
    }

    /**
     * Sends no progress, type or position extras; only the address, IMEI, name and the NscVersion
     * value are passed.
     */
    private void showNcsFota(String targetAddress, String imei, String nscVersion)
    {
        final Intent service = new Intent(mContext, NCSFOTANBActivity.class);
        service.putExtra("mac", targetAddress);
        service.putExtra("imei", imei);
        service.putExtra("dfuName", dfuDeviceName);
        service.putExtra("NscVersion", nscVersion);
        startActivity(service);
    }

    /**
     * Any previous progress dialog is dismissed and dropped first, so only one is on screen.
     */
    void showNBDFUDialog() {
        if (progressDialog != null )
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        progressDialog = new Self_ProgressDialog(mContext);
        String title = getResources().getString(R.string.update_tips_title) + " " +getResources().getString(R.string.title_activity_dfu);
        // Replaces every case-sensitive "CUBE" in the combined title with dfuDeviceName; a title
        // without "CUBE" is left unchanged.
        title = title.replace("CUBE", dfuDeviceName);
        progressDialog.setTitle(title);
        progressDialog.show();
    }

    /**
     * Closes the progress dialog and any earlier completion dialog before showing a new one;
     * pressing OK closes it and clears dfuReadyflag.
     */
    void showNBDFUCompleteDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        if (completedDialog !=null && completedDialog.isShowing())
        {
            completedDialog.dismiss();
        }
        progressDialog = null;
        completedDialog = null;

        completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
        completedDialog.setMessage(R.string.dfu_status_completed);
        completedDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {

                completedDialog.dismiss();
                dfuReadyflag = false;
            }
        });
        completedDialog.show();
    }

    /**
     * Reports only whether the GPS provider is enabled, and returns true when the location service
     * is unavailable.
     */
    public boolean isCanLocation()
    {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager ==null )
        {
            return true;
        }

        boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGps )
        {
            return true;
        }else
        {
            return false;
        }
    }

    /**
     * Before Android 12 (API S) there is no runtime BLUETOOTH_CONNECT permission, so it returns
     * true; from S on, it checks the grant against the activity reference.
     */
    public boolean isBleConnPermission()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S )
        {
            return true;
        }else {
           if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }else {
                return false;
            }
        }

    }


    /**
     * Returns true at the first of the five tracked dialogs that is currently showing, and false
     * when all are null or hidden.
     */
    public boolean isDialogShow()
    {
        boolean dialogflag = false;
        if (selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing())
        {
            dialogflag = true;
            return dialogflag;
        }
        if (selfSingleDialog != null && selfSingleDialog.isShowing())
        {
            dialogflag = true;
            return dialogflag;
        }
        if (progressDialog != null && progressDialog.isShowing())
        {
            dialogflag = true;
            return dialogflag;
        }
        if (readyDfuDialog != null && readyDfuDialog.isShowing())
        {
            dialogflag = true;
            return dialogflag;
        }

        if (completedDialog != null && completedDialog.isShowing())
        {
            dialogflag = true;
            return dialogflag;
        }
        return dialogflag;
    }

/*
 * Runs the device list screen's rotating notice banner and its pop-up dialogs and alert screens.
 * showPermissionMessage walks a fixed priority chain: Bluetooth connect permission, Bluetooth
 * switch, location service, location permission, missing subscription, then card notice. It shows
 * the first notice whose MyApplication flag is still false. Each show method posts a 5-second
 * callback that sets that flag, hides the banner and calls showPermissionMessage again, so notices
 * play one after another until none is left. Dialog buttons post delayed messages
 * MSG_HELP_DIALOG, MSG_HELP_EMAIL and MSG_GOOGLE_REATE to mHandler. popSafePlaceAlertActivity
 * uses shared-preference counters to choose between a safe-place alert and an activation alert.
 */
    /**
     * Any visible instance is dismissed and dropped first, so a new dialog always replaces the old
     * one. OK checks the location service before the app permission, so at most one of the two is
     * handled per tap. If both are fine, OK only closes the dialog.
     */
    private void showGPSOpenDialog() {

        if(selfNoTitleDoubleButtonDialog != null && selfNoTitleDoubleButtonDialog.isShowing()) {
            selfNoTitleDoubleButtonDialog.dismiss();
            selfNoTitleDoubleButtonDialog = null;
        }

        selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        selfNoTitleDoubleButtonDialog.setMessage(R.string.please_open_location_permission_new);
        selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {

                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok , new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
                if(!isCanLocation()){
                    //open system GPS and location settings
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0);
                }else if(!PermissionUtils.checkOpenAppPermission(mContext)){
                    openRequestPermissions();
                }
            }
        });

        selfNoTitleDoubleButtonDialog.show();


    }


    /**
     * Unlike helpMeDialog, this returns without showing anything if isDialogShow() reports another
     * dialog or a rate dialog is already on screen. "No" posts MSG_HELP_DIALOG and "yes" posts
     * MSG_GOOGLE_REATE.
     */
    private void googlePlayRateDialog() {

        if(isDialogShow()) { return; }

        if(googlePlayDialog != null && googlePlayDialog.isShowing()) { return; }

        googlePlayDialog = new SelfGooglePlayDialog(mContext);
        googlePlayDialog.setMessage(R.string.googleplay_rate_msg);
        googlePlayDialog.setNoOnclickListener(R.string.answer_no_rate, new SelfGooglePlayDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {

                googlePlayDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(MSG_HELP_DIALOG, 500);
            }
        });
        googlePlayDialog.setYesOnclickListener(R.string.answer_yes_rate , new SelfGooglePlayDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                googlePlayDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(MSG_GOOGLE_REATE, 500);
            }
        });
        googlePlayDialog.show();
        // These run as soon as the dialog is shown, not when it is answered. Simply displaying it
        // stores 100 under "ringtonecnt" and records the display.
        SharedPrefsStrListUtil.saveTargetRingtoneCnt(mContext, "ringtonecnt", 100);
        saveDisplayPlayRate();
    }




    /**
     * Shares the googlePlayDialog field with the rate dialog, so opening this replaces a visible
     * rate or help dialog. "Contact" posts MSG_HELP_EMAIL.
     */
    private void helpMeDialog() {

        if(googlePlayDialog != null && googlePlayDialog.isShowing()) {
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
        googlePlayDialog.setYesOnclickListener(R.string.googleplay_contact , new SelfGooglePlayDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                googlePlayDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(MSG_HELP_EMAIL, 500);
            }
        });

        googlePlayDialog.show();

    }


    /**
     * Both branches send the same mailto intent. Only the subject differs: guest mode uses the
     * plain help text, otherwise the stored email id is appended in angle brackets, as in "subject
     * <id>".
     */
    private void sendHelpEmail() {

        if (DateUtil.readGuestMode(mContext)) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:help@vendor.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:help@vendor.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp) + " <" + DateUtil.readEmailID(mContext) + ">");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Matches only the Bluetooth adapter state-change broadcast.
     */
    private IntentFilter systemIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Maps a notice's text back to its flag by comparing it with the string resources, so
     * showPermissionMessage skips that notice from then on. Text that matches none of them changes
     * nothing.
     */
    public void setShowState (String strings) {
        if(strings.equals(getString(R.string.bluetooth_connect_perssopm_tips))){
            MyApplication.ble_connect_permission = true;
        }
        else  if(strings.equals(getString(R.string.bluetooth_off))){
            MyApplication.ble_switch = true;
        }
        else  if(strings.equals(getString(R.string.location_permission_off))){
            MyApplication.location_switch = true;
        }
        else  if(strings.equals(getString(R.string.no_subscription_tips))){
            MyApplication.no_subscriotion = true;
        }
        else  if(strings.equals(getString(R.string.card_info))){
            MyApplication.cilkcrad = true;
        }

    }
    /**
     * true hides the radio group with INVISIBLE, so it keeps its layout space. false removes the
     * edit button with GONE.
     */
    public void setShow(boolean UPDATE_WIFIANDV) {
        if(UPDATE_WIFIANDV){
            edit_list_btn.setVisibility(View.VISIBLE);
            mMapRadioGroup.setVisibility(View.INVISIBLE);
        }else {
            edit_list_btn.setVisibility(View.GONE);
            mMapRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The order of this chain sets the display priority. The Bluetooth-switch notice also needs
     * connect permission, so the permission notice always comes first. Both location checks share
     * location_switch, so once either has shown, the other is skipped. Example: permission
     * granted, Bluetooth off, ble_switch false gives the bluetooth_off notice. 5 s later
     * ble_switch is true and the re-run moves on to location. When nothing qualifies, the banner
     * is hidden.
     */
    private void showPermissionMessage() {
        //bluetooth permission.
        LogUtils.i("NewDeviceListActivity","ble_connect_permission==" + MyApplication.ble_connect_permission);
        if(!isBleConnPermission() && !MyApplication.ble_connect_permission){
            showBleConPermissionMessage(R.string.bluetooth_connect_perssopm_tips);
            LogUtils.i("NewDeviceListActivity","showBleConPermissionMessage");

        }else  if(!MyApplication.isBLEEnabled() && !MyApplication.ble_switch &&  isBleConnPermission()){
            showBleSwitchPermissionMessage(R.string.bluetooth_off);
        }
        else if(!isCanLocation() && !MyApplication.location_switch){
            showLocationSwitchPermissionMessage(R.string.location_service_off);

        }
        else if(!PermissionUtils.checkOpenAppPermission(mContext) && !MyApplication.location_switch){
            showLocationPermissionMessage();
        }else if(Nosubscription && !MyApplication.no_subscriotion && nosubscriptionmac!=null && nosubscriptionimei !=null){
            showSubscriptionMessage();
        }else if(cradshow && !MyApplication.cilkcrad && cradimei !=null &&cradmac !=null){
            showCardExpiryMessage();

        }else {
            mRLPermission.setVisibility(View.GONE);
        }
    }

    /**
     * Timed pattern used by every notice: set text, show, then after 5000 ms mark the flag, hide
     * and re-evaluate. Setting the flag before the re-call is what moves the chain forward.
     * Without it, the same notice would reappear every 5 seconds.
     */
    private void showBleSwitchPermissionMessage(int tips) {
        mPermissionTxt.setText(tips);
        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.ble_switch = true;
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);
    }

    /**
     * Same timed pattern, marking ble_connect_permission on expiry.
     */
    private void showBleConPermissionMessage(int tips) {
        mPermissionTxt.setText(tips);
        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.ble_connect_permission = true;
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);
    }

    /**
     * Same timed pattern for the location service notice, marking location_switch on expiry.
     */
    private void showLocationSwitchPermissionMessage(int tips) {
        mPermissionTxt.setText(tips);
        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.location_switch = true;
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);
    }

    private void showNotificationsSwitchPermissionMessage(int tips) {
        mPermissionTxt.setText(tips);
        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.location_switch = true;
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);

    }
    /**
     * Styling is applied only where indexOf finds the substring (>= 0); a missing substring leaves
     * that part plain. The type phrase is bolded, and the policy phrase is both blue and bold.
     * Example: a type phrase of length 5 found at index 10 gets a bold span covering 10 up to 15,
     * exclusive.
     */
    private void showLocationPermissionMessage() {
        String message = getString(R.string.location_permission_off);
        String type = getString(R.string.location_permission_type);
        String policy = getString(R.string.location_permission_api_29_after_deny_privcay);

        SpannableString textSpan = new SpannableString(message);
        int start = message.indexOf(type);
        int end = 0;
        if(start >= 0) {
            end = type.length() + start;
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);// 加粗
            textSpan.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        start = message.indexOf(policy);
        if(start >= 0) {
            end = policy.length() + start;
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_main_blue));
            textSpan.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);// 加粗
            textSpan.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mPermissionTxt.setText(textSpan);

        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                MyApplication.location_switch = true;
                //hide tips
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);


    }


    /**
     * The banner is made visible and its timer started before the text is set; both happen in the
     * same UI pass.
     */
    private void showSubscriptionMessage() {
        mRLPermission.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                MyApplication.no_subscriotion = true;
                //hide tips
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);

        String fullText = getResources().getString(R.string.no_subscription_tips);
        String linkText = getResources().getString(R.string.about_subscription);
        SpannableString textSpan = new SpannableString(fullText);
        // The link passed to TextViewUtils starts one character before the about_subscription
        // phrase within the full notice text.
        int linkStart = fullText.indexOf(linkText);

        TextViewUtils.setSpan(mPermissionTxt,R.string.no_subscription_tips,true,R.color.color_main_blue,linkStart-1,-1,15,new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap after the IMEI or MAC has been cleared does nothing.
                if(nosubscriptionimei ==null || nosubscriptionmac == null){
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("mac",nosubscriptionmac);
                intent.putExtra("imei",nosubscriptionimei);
                intent.putExtra("defaultCardID",defaultCardID);
                intent.setClass(mContext, NewDeviceStripeChoosePlanActivity.class);
                startActivity(intent);
            }
        });


    }



    /**
     * Two timers run here: the usual 5-second one that marks cilkcrad, and a 50-second one from
     * hidePermissionMessageAfterDelay. The link offset is taken from the about_credit_card_desc
     * text, while the span is applied to card_info.
     */
    private void showCardExpiryMessage() {
        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.cilkcrad = true;
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);
        String fullText = getResources().getString(R.string.about_credit_card_desc);
        String linkText = getResources().getString(R.string.about_credit_card);
        hidePermissionMessageAfterDelay();
        SpannableString textSpan = new SpannableString(fullText);
        int linkStart = fullText.indexOf(linkText);

        TextViewUtils.setSpan(mPermissionTxt,R.string.card_info,true,R.color.color_main_blue,linkStart-1,-1,15,new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                // Like the subscription link, this does nothing unless both identifiers are
                // present. Tapping opens the current-plan screen instead of plan choice.
                if(cradimei ==null || cradmac == null){
                    return;
                }
                intent.putExtra("mac",cradmac);
                intent.putExtra("imei",cradimei);
                intent.putExtra("defaultCardID",defaultCardID);
                intent.setClass(mContext, NewDeviceStripeCurrentPlanActivity.class);
                startActivity(intent);

            }
        });



    }


    /**
     * Hides the banner and re-runs the chain after 50000 ms without setting any flag. Whatever
     * notice is then first unmarked is shown, which may be one already cleared by the 5-second
     * timer's re-run.
     */
    private void hidePermissionMessageAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },50000);
    }


    /**
     * String.replace swaps every literal "%s" in the resource for textMessage; no format arguments
     * are applied.
     */
    private void ShowUpgradeSUess(String textMessage)   {

        if(upgradeSuccesssfulDialog  != null && upgradeSuccesssfulDialog.isShowing()) {
            upgradeSuccesssfulDialog.dismiss();
        }

        String fullString = getResources().getString(R.string.fota_n91_sueccess);
        String storeString = fullString.replace("%s", textMessage);

        upgradeSuccesssfulDialog = new UpgradeSuccesssfulDialog(mContext);
        upgradeSuccesssfulDialog.setMessage(storeString);
        upgradeSuccesssfulDialog.show();

        // Dismisses whichever dialog the field holds 5 s later. If another call replaced the field
        // in the meantime, the newer dialog is the one closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                upgradeSuccesssfulDialog.dismiss();
            }
        },5000);

    }

    /**
     * Resetting KEY_NB_PUSH_ACTIVATION_CNT to 0 makes popSafePlaceAlertActivity's activationCnt >
     * 0 test fail until the count rises again.
     */
    public void popActivationAlertActivity() {

        Intent intent = new Intent(this, NBAlertMsgActivity.class);
        intent.putExtra("title", getString(R.string.activation_alert_title));
        intent.putExtra("msg", getString(R.string.activation_alert));
        intent.putExtra("img_id", R.drawable.img_activaction_msg);
        startActivity(intent);

        // clear the activation count
        SharedPreferencesHelper.getInstance(mContext).put("KEY_NB_PUSH_ACTIVATION_CNT", 0);

    }

    /**
     * Example: popCnt 2, and PopSafePlaceFlag finds a device with no safe places. The count is
     * saved as 3 along with a timestamp in seconds, and the alert opens with that device's IMEI
     * and MAC. When no device qualifies, or popCnt has reached 4, the activation alert may show
     * instead.
     */
    private void popSafePlaceAlertActivity() {

        int popCnt = SharedPreferencesHelper.getInstance(mContext).getInt2("popSafePlaceCnt");
        int activationCnt = SharedPreferencesHelper.getInstance(mContext).getInt2("KEY_NB_PUSH_ACTIVATION_CNT");

        LogUtils.i("popCnt",""+popCnt);

        // the safe place alert is shown at most four times
        if(popCnt < 4) {

            if (PopSafePlaceFlag(popCnt)) {

                // The count and timestamp are saved before the workingMode check, so a device in
                // "Car" mode still uses up one of the four pops even though no alert opens.
                popCnt ++;
                SharedPreferencesHelper.getInstance(mContext).put("popSafePlaceCnt", popCnt);
                long timeStamp = System.currentTimeMillis() / 1000;
                SharedPreferencesHelper.getInstance(mContext).put("popSafePlaceTimeStamp", timeStamp);

                if(!TextUtils.isEmpty(safePlaceIMEI)) {

                    safeDevice = deviceModelDao.queryByImei(safePlaceIMEI);

                    if (safeDevice.workingMode.equals("Car")) {
                        return;
                    }

                    Intent intent = new Intent(this, NBAlertMsgActivity.class);
                    intent.putExtra("title", getString(R.string.safeplace_state));
                    intent.putExtra("msg", getString(R.string.safe_palce_settngs_alter));
                    intent.putExtra("img_id", R.drawable.img_safeplace_msg);
                    intent.putExtra("imei", safePlaceIMEI);
                    intent.putExtra("mac", safePlaceMac);
                    startActivity(intent);
                }

            } else {
                // The activation alert opens only when activationCnt is positive and safeDevice's
                // hardware is neither of the two listed models.
                if(activationCnt > 0) {

                    if (safeDevice == null || (!safeDevice.hardware.equals("CUBE_GPS_PRO_S_G32") && !safeDevice.hardware.equals("CUBE_GPS_PRO_S_M64"))) {
                        popActivationAlertActivity();
                    }
                }
            }

        } else {
            if(activationCnt > 0) {

                if (safeDevice == null || (!safeDevice.hardware.equals("CUBE_GPS_PRO_S_G32") && !safeDevice.hardware.equals("CUBE_GPS_PRO_S_M64"))) {
                    popActivationAlertActivity();
                }
            }
        }

    }
    /**
     * Scans every device and stops at the first one where StripeCreateDateOver(popCnt, device,
     * stored pop timestamp) holds and safePlaces is null or empty. That device's IMEI and MAC are
     * recorded before true is returned. The timestamp is re-read for each device.
     */
    private boolean PopSafePlaceFlag(int popCnt) {
        List<DeviceModel> nbDevices = deviceModelDao.queryForAll();
        LogUtils.i("NewDeviceListActivity", " StripeCreateDateOverA PopSafePlaceFlag: ");

        boolean safePlaceFlag = false;
        for(DeviceModel device : nbDevices) {
            LogUtils.i("NewDeviceListActivity", "nbDevices" + device.toString());
            if(StripeCreateDateOver(popCnt, device, getSafePlacePopTimeStamp() )) {

                if(device.safePlaces == null || device.safePlaces.size() == 0 ){

                    safePlaceFlag = true;
                    safePlaceIMEI = device.imei;
                    safePlaceMac =  device.mac;
                    break;
                }
            }
        }

        return safePlaceFlag;
    }

/*
 * Decides when the device list should show reminder dialogs and a banner, and shows them. It draws
 * on the stored device models, on counters and timestamps kept in SharedPreferencesHelper, and on
 * Stripe payment data from the server. Check methods such as PopResetFlag, popOTAAlertDialog and
 * StripeCreateDateOver only report whether a prompt is due. The show methods build the dialog and,
 * for the OTA alert, advance the counter and timestamp that the next check reads. Each dialog
 * field is replaced on every show, and any older one still on screen is dismissed first.
 */

    /**
     * Returns true at most once per device mac. A device qualifies when it is CUBE_GPS_V2, its
     * version from StringsubstrUtil.getUpgread is 67 or lower, its current subscription was
     * created more than 3600 seconds ago, and it has not uploaded M2M data. A subscription created
     * 7200 seconds ago passes that check; one created 1800 seconds ago does not. The first device
     * with an empty hardware or ncsVersion ends the scan, so the devices after it go unchecked on
     * that call.
     */
    private boolean PopResetFlag() {

        List<DeviceModel> list = deviceModelDao.queryForAll();
        boolean flagIsPop = false;
        if (list.size() > 0) {
            for (DeviceModel model : list) {
                if (TextUtils.isEmpty(model.hardware) || TextUtils.isEmpty(model.ncsVersion)) {
                    break;
                }
                if (model.hardware.equals("CUBE_GPS_V2") && !TextUtils.isEmpty(model.ncsVersion)) {
                    int ncsFotaVersion = StringsubstrUtil.getUpgread(model.ncsVersion, model.carriers);
                    LogUtils.i("NewDeviceListActivity", "ncsFotaVersion==" + ncsFotaVersion);
                    if (ncsFotaVersion <= 67 && model.nbCurrentSubscription != null) {

                        // Divided by 1000 so that both sides of the difference are in seconds.
                        long timeStamp = TimeUtil.gmtToLocalTimeStamp(model.nbCurrentSubscription.createDate) / 1000;
                        long difTimeStamp = (System.currentTimeMillis() / 1000) - timeStamp;

                        boolean reflag = SharedPreferencesHelper.getInstance(mContext).getBoolean(model.mac + "ResetTips");
                        LogUtils.i("NewDeviceListActivity", "createdata=" + timeStamp + "resttime" + difTimeStamp + "flag==" + reflag);
                        if (difTimeStamp > 60 * 60 && !model.isUploadM2MData && !reflag) {
                            // The flag is stored before returning, so this mac never triggers the
                            // prompt again.
                            SharedPreferencesHelper.getInstance(mContext).put(model.mac + "ResetTips", true);
                            flagIsPop = true;
                            break;
                        }

                    }
                }
            }
        }
        return flagIsPop;
    }

    /**
     * Requests the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions through XXPermissions.
     * Only a permanent denial (do not ask again) leads to a dialog that can send the user to the
     * permission settings page; a plain denial runs just the default onDenied.
     */
    public void cheNearbyDevicePermission() {
        XXPermissions.with(mContext)//权限申请
                .permission("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {

                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                        //当用户勾选不再询问的时候，弹框说明去设置界面允许权限
                        if (doNotAskAgain) {
                            String message = getResources().getString(R.string.please_open_nearbydevice);
                            // If a dialog from an earlier denial is still showing, it is closed
                            // and the startscan_onopen local broadcast is sent, only in that case,
                            // before a new dialog takes its place.
                            if (permissionSettingsDialog != null && permissionSettingsDialog.isShowing()) {
                                permissionSettingsDialog.dismiss();
                                permissionSettingsDialog = null;
                                Intent startscan_onopen_action = new Intent("com.shenzhen.android.cube.startscan_onopen");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(startscan_onopen_action);
                            }
                            permissionSettingsDialog = new SelfNoTitleDoubleButtonDialog(mContext);
                            permissionSettingsDialog.setMessage(message);
                            permissionSettingsDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                                @Override
                                public void onNoClick() {
                                    permissionSettingsDialog.dismiss();
                                }
                            });
                            permissionSettingsDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                                @Override
                                public void onYesClick() {
                                    permissionSettingsDialog.dismiss();
                                    // Opens the settings page for the denied permissions, because
                                    // the runtime prompt will not appear again.
                                    XXPermissions.startPermissionActivity(mContext, permissions);
                                }
                            });
                            permissionSettingsDialog.show();
                        }
                    }
                });
    }


    /**
     * Seconds to wait before the safe place pop is shown again, by how often it was shown.
     */
    private long getSafePlacePopTimeStamp() {
        // A count of 0, or any count above 3, falls back to this one-hour default; the count is
        // only read here, never changed.
        long difTime = 60 * 60l;
        int popSafePlaceCnt = SharedPreferencesHelper.getInstance(mContext).getInt2("popSafePlaceCnt");

        if (popSafePlaceCnt == 1) {//try 1 次， 24小时候之后弹窗
            return 24 * 60 * 60l;
        } else if (popSafePlaceCnt == 2) {
            return 7 * 24 * 60 * 60l;//7天
        } else if (popSafePlaceCnt == 3) {
            return 30 * 24 * 60 * 60l;//30天
        }
        return difTime;
    }

    /**
     * Decides whether the safe place prompt is due for one device. Inactive SIMs, devices in Car
     * working mode, and devices with no subscription create date whose carrier is not CHA never
     * qualify. Otherwise a battery reading under 20 qualifies once; after that, timing decides.
     * With popCnt above 0 the gap is measured from the stored popSafePlaceTimeStamp, with popCnt 0
     * from the subscription createDate, and the prompt is due when the gap in seconds exceeds
     * timeStampDiff.
     */
    private boolean StripeCreateDateOver(int popCnt, DeviceModel model, long timeStampDiff) {

        if (!Constant.isSIMActive(model)) {//过期未月卡的不弹
            return false;
        }
        if (!TextUtils.isEmpty(model.workingMode) && model.workingMode.equals("Car")) {//原车不弹
            return false;
        }
        String create_date = model.nbCurrentSubscription.createDate;
        if (create_date == null && !"CHA".equalsIgnoreCase(model.carriers)) {
            return false;
        }
        // lessbattery is one flag shared by all devices, so once it is set the low battery
        // shortcut is skipped for every device.
        boolean lessbatteryflag = SharedPreferencesHelper.getInstance(mContext).getBoolean("lessbattery");
        LogUtils.i("NewDeviceListActivity", " StripeCreateDateOverA dif: flag " + lessbatteryflag);
        LogUtils.i("NewDeviceListActivity", " StripeCreateDateOverA dif: battery " + model.battery);
        if (!lessbatteryflag) {
            try {
                // A battery value that is not a whole number throws NumberFormatException, which
                // is swallowed, so that device falls through to the timing checks.
                int lessbattery = Integer.parseInt(model.battery);
                if (lessbattery < 20) {//第一次弹窗电池小于20%，
                    SharedPreferencesHelper.getInstance(mContext).put("lessbattery", true);
                    return true;
                }
            } catch (NumberFormatException e) {
            }
        }
        if (popCnt > 0) {
            // Example: popCnt 1 with timeStampDiff 86400 and a stored pop time 90000 seconds ago
            // gives a gap above 86400, so the prompt is due.
            long popSafePlaceTimeStamp = SharedPreferencesHelper.getInstance(mContext).getLong("popSafePlaceTimeStamp");
            long difTimeStamp = (System.currentTimeMillis() / 1000) - popSafePlaceTimeStamp;
            LogUtils.i("NewDeviceListActivity", " StripeCreateDateOverA dif: " + difTimeStamp);
            if (difTimeStamp > timeStampDiff) {//超过safe timeStamp, 弹怕
                return true;
            }
        } else {
            // On the first prompt the wait is counted from the creation of the current
            // subscription, converted from GMT to a local epoch.
            long timeStamp = TimeUtil.gmtToLocalTimeStamp(create_date) / 1000;
            long difTimeStamp = (System.currentTimeMillis() / 1000) - timeStamp;
            LogUtils.i("NewDeviceListActivity", " StripeCreateDateOverA dif 2: " + difTimeStamp);
            if (difTimeStamp > timeStampDiff) {//超过safe timeStamp, 弹怕
                return true;
            }
        }
        return false;
    }


    /**
     * The popOTAAlertFlagCnt counter goes up by one and popOTAAlertTimeStamp is set to now in
     * seconds, both before the dialog is built. popOTAAlertDialog and alertOTADateOver therefore
     * see the new values on their next call.
     */
    private void showAlertOTADialog() {

        int alertOTADialogCnt = SharedPreferencesHelper.getInstance(mContext).getInt2("popOTAAlertFlagCnt");
        ++alertOTADialogCnt;
        SharedPreferencesHelper.getInstance(mContext).put("popOTAAlertFlagCnt", alertOTADialogCnt);
        long currentTime = System.currentTimeMillis() / 1000;
        SharedPreferencesHelper.getInstance(mContext).put("popOTAAlertTimeStamp", currentTime);//弹过一次时间上传

        if (null != selfNoTitleSingleButtonDialog && selfNoTitleSingleButtonDialog.isShowing()) {
            selfNoTitleSingleButtonDialog.dismiss();
            selfNoTitleSingleButtonDialog = null;
        }

        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(R.string.alert_ota_msg);

        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }


    /**
     * Maps the number of OTA alerts already shown to the wait in seconds before the next one: 0 or
     * below gives 10, 1 gives 86400, and any higher count gives 604800.
     */
    private long getOTAAlertTimeSeconds(int alertOTADialogCnt) {
        if (alertOTADialogCnt == 1) {
            return  24 * 60 * 60l; //try 1 次, 24小时
        } else if (alertOTADialogCnt > 1) {
            return 7 * 24 * 60 * 60l ; //7天
        }
        return  10l;
    }


    /**
     * Returns true as soon as any stored device passes alertOTADateOver for the current count; it
     * shows nothing itself. Once showAlertOTADialog has raised the count to 4, this returns false
     * without reading the devices.
     */
    private boolean popOTAAlertDialog() {
        int alertOTADialogCnt = SharedPreferencesHelper.getInstance(mContext).getInt2("popOTAAlertFlagCnt");
        LogUtils.i("NewDeviceListActivity", "alertOTADateOverA: dialog popCnt " + alertOTADialogCnt);
        if (alertOTADialogCnt < 4) {
            List<DeviceModel> list = deviceModelDao.queryForAll();
            for (DeviceModel model : list) {
                boolean is164OTA = alertOTADateOver(alertOTADialogCnt, model, getOTAAlertTimeSeconds(alertOTADialogCnt));
                if (is164OTA) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only devices for which Constant.isNBOTAv164 is true can qualify. The gap is measured from
     * popOTAAlertTimeStamp, except that a cntLoop of 0 reads popOTAAlertTimeStampFirst instead.
     * Example: cntLoop 1 brings a limit of 86400, so a last alert 100000 seconds ago qualifies and
     * one 3600 seconds ago does not.
     */
    private boolean alertOTADateOver(int cntLoop,DeviceModel model, long timeStampDiff) {

        if (Constant.isNBOTAv164(model)) {
            long timeStamp = SharedPreferencesHelper.getInstance(mContext).getLong("popOTAAlertTimeStamp");
            if(cntLoop == 0 ){
                timeStamp = SharedPreferencesHelper.getInstance(mContext).getLong("popOTAAlertTimeStampFirst");
            }

            long currentTime = System.currentTimeMillis() / 1000;
            long difTimeStamp =  currentTime - timeStamp;
            LogUtils.i("NewDeviceListActivity", "alertOTADateOverA: currentTime " + currentTime + "  timeStamp: " + timeStamp + " difTimeStamp: " + difTimeStamp + "  cntLoop: " + cntLoop);
            if (difTimeStamp > timeStampDiff) {//超过safe timeStamp, 弹窗
                return true;
            }
        }
        return false;
    }


    public boolean isOpenBluetooth() {
        return MyApplication.isBLEEnabled();
    }

    private boolean hasPermission(String permission) {
        return (this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Fetches the customer's Stripe payment methods. For each entry whose JSON text contains
     * is_default, it parses a PaymentMethod and counts the days until the first day of the card's
     * expiry month. Under 30 days, including a date already passed, with MyApplication.cilkcrad
     * false, shows a banner opening the plan screen for a device with an imei and a subscription.
     * A JSON error stops processing without any message.
     */
    private void getStripePayment(){

      Api.getStripePaymentMethodsByCustomer(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
               if(response.isSuccessful()){

                   try {
                       String json=  response.body();
                       JSONObject mJsonObjct=new JSONObject(json);

                       JSONArray   jsonArray = mJsonObjct.getJSONArray("payments");

                       for (int i = 0; i < jsonArray.length(); i++) {
                           JSONObject o = jsonArray.getJSONObject(i);

                           // The match is on the raw text, so any entry that mentions is_default
                           // is handled, whatever that field's value is.
                           if(o.toString().contains("is_default")){
                               PaymentMethod paymentMethod = PaymentMethod.fromJson(o);
                               LogUtils.i("paymentMethod", paymentMethod.toString());
                               String expiremonth=String.valueOf(paymentMethod.card.expiryMonth);
                               String expireyear=String.valueOf(paymentMethod.card.expiryYear);
                               Date date =new Date();
                               int month =date.getMonth();
                               //当前月份

                               String data=expireyear+"-"+expiremonth+"-01";
                               // Stored before the expiry check, so the subscription dialog can
                               // pass the card id on as well.
                               defaultCardID=paymentMethod.id;
                               Calendar calendar = Calendar.getInstance();
                               int  monthF=     calendar.get(Calendar.YEAR);
                               String  data2=expireyear+"-"+expiremonth+"-01";


                               String about_credit_card_desc = getResources().getString(R.string.about_credit_card_desc);
                               String about_credit_card = getResources().getString(R.string.about_credit_card);
                               SpannableString builder = new SpannableString(about_credit_card_desc);
                               //前缀
                               int start = about_credit_card_desc.indexOf("");
                               int end = about_credit_card_desc.indexOf(about_credit_card);
                               int end2 = end + about_credit_card.length();


                               LogUtils.i("当前月==",""+monthF);


                               // An expiry month of 3 builds year-3-01, which parses to the first
                               // of March. Today's date goes through format and then parse to drop
                               // the time of day.
                               SimpleDateFormat myFmt2=new SimpleDateFormat("yyyy-MM-dd");
                               Date date2=null;
                               try {
                                   date=myFmt2.parse(data);
                                   date2=myFmt2.parse(myFmt2.format(new Date()));
                               } catch (ParseException e) {
                                   e.printStackTrace();
                               }
                               // Whole days from today to the first of the expiry month: 9 when
                               // that day is nine days ahead, negative once it has passed.
                               int creditcardDate = getGapCount(date2,date);

                               // Show the card expiry hint when the default card expires within 30 days and an NB device has a subscription
                               int showdaynum=30;
                               if(creditcardDate<showdaynum&&!MyApplication.cilkcrad){

                                   List<DeviceModel> list = deviceModelDao.queryForAll() ;
                                   // Reset for each default card, then set for every device with
                                   // an imei and a subscription; the last such device in the list
                                   // is the one left in cradimei and cradmac.
                                   cradshow=false;
                                   for(int j=0;j<list.size();j++){
                                       if(list.get(j).imei!=null&&list.get(j).nbCurrentSubscription!=null){
                                           cradimei=list.get(j).imei;
                                           cradmac=list.get(j).mac;

                                           LogUtils.i("imei","cradimei=="+cradimei);
                                           if(!MyApplication.cilkcrad){
                                               cradshow=true;
                                           }
                                       }
                                   }
                                   showPermissionMessage();
                                   if(cradshow){
                                       // The banner is filled and wired only while it is hidden,
                                       // so a banner already visible keeps its text and target.
                                       if (mRLPermission.getVisibility() == View.GONE) {
                                           mRLPermission.setVisibility(View.VISIBLE);
                                           TextViewUtils.setSpan(mPermissionTxt, R.string.card_info,
                                                   true, R.color.color_main_blue, end, -1,
                                                   15, new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           Intent intent = new Intent();
                                                           // The click opens the plan screen only when a device
                                                           // was found.
                                                           if(cradimei!=null){
                                                               intent.putExtra("mac", cradmac);
                                                               intent.putExtra("imei",cradimei);
                                                               intent.putExtra("defaultCardID",defaultCardID);
                                                               intent.setClass(mContext, NewDeviceStripeCurrentPlanActivity.class);
                                                               startActivity(intent);
                                                           }
                                                       }
                                                   });
                                       }
                                   }



                               }
                           }
                           int length1 = jsonArray.length();
                       }
                   } catch (JSONException e) {
                   }
               }

            }
        });
    }





    /**
     * Counts whole calendar days from startDate to endDate. Both are moved to local midnight
     * before the milliseconds are subtracted and divided by 86400000, so the time of day never
     * changes the result. Example: a start at 23:00 and an end at 01:00 two days later gives 2; an
     * endDate before startDate gives a negative count.
     */
    public static int getGapCount(Date startDate, Date endDate) {
       Calendar fromCalendar = Calendar.getInstance();
       fromCalendar.setTime(startDate);
       fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
       fromCalendar.set(Calendar.MINUTE, 0);
       fromCalendar.set(Calendar.SECOND, 0);
       fromCalendar.set(Calendar.MILLISECOND, 0);

       Calendar toCalendar = Calendar.getInstance();
       toCalendar.setTime(endDate);
       toCalendar.set(Calendar.HOUR_OF_DAY, 0);
       toCalendar.set(Calendar.MINUTE, 0);
       toCalendar.set(Calendar.SECOND, 0);
       toCalendar.set(Calendar.MILLISECOND, 0);

       return (int) ((toCalendar.getTime().getTime() - fromCalendar.getTime().getTime()) / (1000 * 60 * 60 * 24));
   }







    /**
     * Sends the given Verified value for the signed-in user, found through DateUtil.readEmailID,
     * as a query string through Api.updateNBHistoryLog; the response is not read.
     */
    void Verified(String Verified){
        String url = "api/log/getisVerified?user=" + DateUtil.readEmailID(mContext)+"&Verified="+Verified;
        Api.updateNBHistoryLog(mContext, url, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

            }
        });
    }


    /**
     * The shop button closes the dialog and opens the product web page in whatever app handles
     * ACTION_VIEW.
     */
    void showDialogInfo(int title, CharSequence message) {
        if (null != selfSingleButtonDialog && selfSingleButtonDialog.isShowing()) {
            selfSingleButtonDialog.dismiss();
        }
        selfSingleButtonDialog = new SelfSingleButtonTwoDialog(mContext);
        selfSingleButtonDialog.setTitle(title);
        selfSingleButtonDialog.setMessage(message);
        selfSingleButtonDialog.setYesOnclickListener(R.string.shop_Now, new SelfSingleButtonTwoDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSingleButtonDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri contentUrl = Uri.parse("https://store.example/products/gps-pro-tracker");
                intent.setData(contentUrl);
                startActivity(intent);
            }
        });

        selfSingleButtonDialog.show();
    }


    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void setEditButtonListener(OnDeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }




    public void getAllDevices() {

    }
    /**
     * Prompts for each stored device with an imei whose current subscription status is past_due or
     * incomplete, ignoring case. A null or empty list does nothing.
     */
    public void ShowSubscription(){

        List<DeviceModel> list = deviceModelDao.queryForAll() ;

        if (list == null || list.isEmpty()) {
            return;
        }

        for (DeviceModel item : list) {
            if (item == null || item.imei == null || item.nbCurrentSubscription == null) {
                continue; // Skip invalid entries
            }

            String status =  item.nbCurrentSubscription.status;

            if (status != null && (status.equalsIgnoreCase("past_due") || status.equalsIgnoreCase("incomplete"))) {
            if (!displayedDevices.contains(item.imei)) {
                // Each call replaces the single subscription dialog, so when several devices are
                // due in one pass only the last dialog stays on screen.
                SubscriptionDiolg(item.imei,item.mac);
                displayedDevices.add(item.imei); // Show the subscription dialog only once per imei
            }
            }
        }


    }

    /**
     * Shows a two-button reminder for one device, putting the stored model's name in place of each
     * %s in the stripte_show_tx text. The device is looked up again by imei, so it must still
     * exist in the store. Confirming opens NewDeviceStripeCurrentPlanActivity with the mac, the
     * imei and the defaultCardID last stored by getStripePayment; cancel only closes the dialog.
     */
    final void SubscriptionDiolg(String imei,String mac){

        //设备名称
        DeviceModel model=deviceModelDao.queryByImei(imei);

        if (null != selfStripeNoTitleDoubleButtonDialog && selfStripeNoTitleDoubleButtonDialog.isShowing()) {
            selfStripeNoTitleDoubleButtonDialog.dismiss();
        }

        selfStripeNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);

        String Subscription_remind =  getResources().getString(R.string.stripte_show_tx);
        Subscription_remind=    Subscription_remind.replace("%s", model.name);
        selfStripeNoTitleDoubleButtonDialog.setMessage(Subscription_remind);

        selfStripeNoTitleDoubleButtonDialog.setYesOnclickListener(getString(R.string.stripe_currentsub_21), new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei",imei);
                intent.putExtra("defaultCardID",defaultCardID);
                intent.setClass(mContext, NewDeviceStripeCurrentPlanActivity.class);
                startActivity(intent);
                selfStripeNoTitleDoubleButtonDialog.dismiss();
            }
        });

        selfStripeNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfStripeNoTitleDoubleButtonDialog.dismiss();
            }
        });
        selfStripeNoTitleDoubleButtonDialog.show();



    }

   void showNBReadyDFUDialog(){

    }

/*
 * Runs the device-list screen's firmware-update (DFU) flow and several background chores, almost
 * all driven by numbered messages posted to one Handler. When a device reports it can update
 * (MSG_READ_DFUFLAG), its index, address, name, hardware and version are stored in shared fields
 * and MSG_SHOW_DFU_READY shows the update dialog. MSG_DFU_START broadcasts readiness, starts a
 * scan and arms a five-minute timeout as MSG_DFU_TIMEOUT; MSG_DFU_TIMEOUT and MSG_DFU_FAIL end the
 * session, dismiss dialogs and reset the shared fields to the no-target state. Other codes
 * re-request the device list every three seconds, count service kills in preferences and open
 * prompts. A broadcast receiver refreshes on-screen hints when the Bluetooth adapter turns on or
 * off, and a timer task requests the old device list once login state reads zero.
 */

    /**
     * Created without an explicit Looper, so it binds to the looper of the constructing thread.
     * Cases reschedule themselves or each other through sendEmptyMessageDelayed, so the message
     * codes act as the steps of a state machine.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // a device reported it can take a firmware update
                case MSG_READ_DFUFLAG: {
                    // Cleared before the error check, so a report arriving while dfuErrorflag is
                    // set leaves no hardware value behind.
                    dfuHardware = "";
                    if (dfuErrorflag) {
                        return;
                    }

                    if (mService != null) {
                        dfuHardware = mService.getHardware(msg.arg1);

                        // Only these exact hardware names continue; for any other value, no target
                        // is recorded and only the broadcast flag is cleared.
                        if("Dia_001".equals(dfuHardware) || "Dia_002".equals(dfuHardware)
                            || "Dia_003".equals(dfuHardware) || "Dialog Semi".equals(dfuHardware)
                            || "585 cube".equals(dfuHardware)
                            || "Da580 bga".equals(dfuHardware) || "cube pro-531".equals(dfuHardware)
                            || "cube-531".equals(dfuHardware) || "shadow-531".equals(dfuHardware)){

                            BleDeviceManager deviceManager = mService.getDeviceManager(msg.arg1);
                            mService.getBattaryPercent(msg.arg1);

                            // Capability is asked per device index, so only the reporting device
                            // (msg.arg1) can become the target.
                            if (mService.isCandfu(msg.arg1)) {

                                dfuDeviceIndex = msg.arg1;
                                dfuDeviceAddress = deviceManager.getAddress();
                                dfuDeviceName = deviceManager.getName();
                                dfuDeviceHardWare = deviceManager.getHardware();
                                dfuDeviceOldVersion = deviceManager.getVersionInfo();

                                dfuReadyflag = true;
                                // The update dialog is shown 200 ms later through
                                // MSG_SHOW_DFU_READY rather than directly, so it goes through the
                                // already-showing check there.
                                mHandler.sendEmptyMessageDelayed(MSG_SHOW_DFU_READY, 200);
                                LogUtils.i("MSG_SHOW_DFU_READY", dfuDeviceName);
                                LogUtils.i("MSG_SHOW_DFU_READY", dfuHardware);
                            }
                        }
                    }
                    // Cleared on every path except the early return taken while dfuErrorflag is
                    // set.
                    dfuBroadCastflag = false;
                }
                    break;

                // DFU confirmed: announce it, scan for the device and arm the timeout
                case MSG_DFU_START: {
                    if (mService != null) {
                        // Marks the target index as no longer update-capable in the service, so
                        // later reports for it fail the isCandfu test in MSG_READ_DFUFLAG.
                        mService.setCandfu(dfuDeviceIndex, false);
                    }
                    Intent service = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_DFU_READY");
                    // The extra carries the int device index, not a device object.
                    service.putExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", dfuDeviceIndex);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(service);

                    ShowDFUDialog(1);
                    // From Android 12 (API S) scanning needs the runtime BLUETOOTH_SCAN
                    // permission; without it no scan starts, but the timeout below is still armed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_SCAN) ==
                                PackageManager.PERMISSION_GRANTED) {
                            startDeviceScan();
                        }
                    } else {
                        startDeviceScan();
                    }
                    // 300000 ms is five minutes; if MSG_DFU_TIMEOUT is still queued then, the
                    // failure path below runs as a timeout.
                    mHandler.sendEmptyMessageDelayed(MSG_DFU_TIMEOUT, 300000);
                }
                    break;
                // Stops scanning with the same API S permission guard used when the scan was
                // started.
                case MSG_STOP_DFUBLESCAN: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_SCAN) ==
                                PackageManager.PERMISSION_GRANTED) {
                            stopDeviceScan(false);
                        }
                    } else {
                        stopDeviceScan(false);
                    }
                }
                break;

                case MSG_READY_DFU:
                    readyDFU();
                    break;

                case MSG_CLEAR_DFUREADY_FLAG:
                    dfuReadyflag = false;
                    break;
                case MSG_NEXT_DFU:
                    // If the reboot signal has not gone out after exitDFU, readyDFU runs again
                    // 2000 ms later through MSG_READY_DFU, and that can repeat each time
                    // MSG_NEXT_DFU arrives.
                    exitDFU();
                    if(!bluetoothManager.isRebootsignalSent()){
                        mHandler.sendEmptyMessageDelayed(MSG_READY_DFU, 2000);
                    }
                    break;

                // DFU finished: leave DFU mode and clear its state
                case MSG_DFU_FAIL: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_SCAN) ==
                                PackageManager.PERMISSION_GRANTED) {
                            stopDeviceScan(false);
                        }
                    } else {
                        stopDeviceScan(false);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG, 3000);

                    if (mService != null) {
                        // Must run before dfuDeviceIndex is reset to -1 below; otherwise the
                        // service would be given -1 instead of the target's index.
                        mService.dfuConnectAddr(dfuDeviceIndex);
                    }


                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (completedDialog != null && completedDialog.isShowing()) {
                        completedDialog.dismiss();
                    }
                    progressDialog = null;
                    completedDialog = null;

                    // Restores the no-target state: empty strings, a null device, index -1 and the
                    // ready flag cleared.
                    dfuDevice = null;
                    dfuDeviceIndex = -1;
                    dfuDeviceAddress = "";
                    dfuDeviceName = "";
                    dfuDeviceHardWare = "";
                    dfuReadyflag = false;

                    if("Dia_001".equals(dfuHardware) || "Dia_002".equals(dfuHardware)
                            || "Dia_003".equals(dfuHardware) || "Dialog Semi".equals(dfuHardware)
                            || "585 cube".equals(dfuHardware)
                            || "Da580 bga".equals(dfuHardware) || "cube pro-531".equals(dfuHardware)
                            || "cube-531".equals(dfuHardware) || "shadow-531".equals(dfuHardware)) {

                        mHandler.removeMessages(MSG_PROCESSSTEP_1);
                        mHandler.removeMessages(MSG_READY_DFU);
                        mHandler.removeMessages(MSG_NEXT_DFU);
                        exitDFU();
                    }
                    dfuHardware = "";
                    // Sent on both the success and failure paths, so listeners leave DFU mode
                    // whichever way the session ends.
                    Intent service = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(service);
                }
                break;
                // DFU failed or timed out: leave DFU mode and show the error
                case MSG_DFU_TIMEOUT: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_SCAN) ==
                                PackageManager.PERMISSION_GRANTED) {
                            stopDeviceScan(false);
                        }
                    } else {
                        stopDeviceScan(false);
                    }

                    if (mService != null) {
                        // Called while dfuDeviceIndex still holds the target's index, for the same
                        // reason as in the success path.
                        mService.dfuConnectAddr(dfuDeviceIndex);
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (completedDialog != null && completedDialog.isShowing()) {
                        completedDialog.dismiss();
                    }
                    progressDialog = null;
                    completedDialog = null;

                    // dfuHardware still holds the value stored by MSG_READ_DFUFLAG here. For
                    // listed hardware, pending MSG_PROCESSSTEP_1, MSG_READY_DFU and MSG_NEXT_DFU
                    // are dropped so no restart or readyDFU retry fires after exitDFU.
                    if("Dia_001".equals(dfuHardware) || "Dia_002".equals(dfuHardware)
                            || "Dia_003".equals(dfuHardware) || "Dialog Semi".equals(dfuHardware)
                            || "585 cube".equals(dfuHardware)
                            || "Da580 bga".equals(dfuHardware) || "cube pro-531".equals(dfuHardware)
                            || "cube-531".equals(dfuHardware) || "shadow-531".equals(dfuHardware)) {

                        mHandler.removeMessages(MSG_PROCESSSTEP_1);
                        mHandler.removeMessages(MSG_READY_DFU);
                        mHandler.removeMessages(MSG_NEXT_DFU);
                        exitDFU();
                    }
                    // Drops any queued timeout, so a failure raised before the five minutes are up
                    // does not run this path a second time when the timer would have fired.
                    mHandler.removeMessages(MSG_DFU_TIMEOUT);

                    dfuHardware = "";
                    dfuDevice = null;
                    dfuDeviceIndex = -1;
                    dfuDeviceAddress = "";
                    dfuDeviceName = "";
                    dfuDeviceHardWare = "";

                    // dfuReadyflag stays true until the user taps OK, so the ready state lasts as
                    // long as the error is on screen.
                    completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
                    completedDialog.setMessage(R.string.dfu_status_error_msg);
                    completedDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            dfuReadyflag = false;
                            completedDialog.dismiss();
                            mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DFUREADY_FLAG, 3000);
                        }
                    });
                    completedDialog.show();

                    Intent service = new Intent("com.shenzhen.android.cube.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(service);
                }
                break;

                case MSG_SHOW_DFU_READY:

                    // The update dialog is shown only if it is not already showing, so repeated
                    // MSG_SHOW_DFU_READY messages never stack dialogs.
                    if (selfSingleDialog!=null && selfSingleDialog.isShowing()){
                    }else {
                        ShowDFUDialog(0);
                    }
                    break;

                // restart the update process on a fresh SuotaManager for the same device
                case MSG_PROCESSSTEP_1: {
                    // The device and refresh-pending flag are read from the old manager before it
                    // is replaced, because the new SuotaManager starts without them.
                    BluetoothDevice device = bluetoothManager.getDevice();
                    boolean refreshPending = bluetoothManager.isRefreshPending();
                    bluetoothManager = new SuotaManager(NewDeviceListActivity.this, dfuDeviceHardWare);
                    bluetoothManager.setDevice(device);
                    bluetoothManager.setRefreshPending(refreshPending);
                    // The fresh manager is set up with the hardware, product type and old version
                    // recorded for the current target.
                    bluetoothManager.initParameterSettings(dfuDeviceHardWare, dfuDeviceProductType, dfuDeviceOldVersion);
                    final Intent intent = new Intent();
                    intent.setAction("BluetoothGattUpdate");
                    intent.putExtra("step", 1);
                    // A "BluetoothGattUpdate" intent with step 1 restarts the update sequence from
                    // its first step on the new manager.
                    bluetoothManager.processStep(intent);
                }
                    break;

                case MSG_INITIAL_LIST:
                    allRecordsDeviceState();
                    break;

                case MSG_REFRESH_DEVICE_LIST_INFO:
                    MessageEvent event30 = new MessageEvent("");
                    event30.setRequest("request get devices list");
                    event30.setType("DeviceListActivity_3");
                    EventBus.getDefault().post(event30);

                    // Reschedules itself, so once started this request is posted every 3000 ms
                    // until MSG_REFRESH_DEVICE_LIST_INFO is removed from the queue.
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_LIST_INFO, 3000);
                    break;

                case MSG_NB_DFU_START: {
                    showNBDFUDialog();
                }
                break;

                case MSG_NB_DFU_SUCCESS: {
                    showNBDFUCompleteDialog();
                }
                break;

                case MSG_GOOGLE_REATE: {
                    openGooglePlay(mContext);
                }
                break;

                // track how often the service was killed since the last check
                case MSG_REPORT_SEVICE_KILL_COUNT: {
                    reportServiceKillCount();
                    SharedPreferences sharedPreferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
                    int count = sharedPreferences.getInt("szeureka_service_kill", 0);
                    int count1 = sharedPreferences.getInt("szeureka_service_kill_pop_new", 0);
                    int countPop = sharedPreferences.getInt("szeureka_service_kill_pop_count", 0);

                    // The stored kill counter is compared with the value seen last time. Example:
                    // kill count 5, last seen 3, pop count 1 gives last seen 5 and pop count 2.
                    // Equal values change nothing.
                    if (count1 != count) {
                        countPop = countPop + 1;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("szeureka_service_kill_pop_new", count);
                        editor.putInt("szeureka_service_kill_pop_count", countPop);
                        editor.apply();

                        if (countPop < 4) {
                            if (count1 > 0) {
                                Intent intent = new Intent(mContext, NetRunBackgroundActivity.class);
                                intent.putExtra("szeureka_blefirst_start", true);
                            }
                        }
                    }
                }
                break;

                case MSG_POP_SAFEPLACE_ACTIVITY: {
                    // Shows the OTA alert when popOTAAlertDialog allows it; otherwise it falls
                    // back to the safe-place prompt.
                    if (popOTAAlertDialog()) {
                        showAlertOTADialog();
                    } else {
                        popSafePlaceAlertActivity();
                        LogUtils.i("MSG_POP_SAFEPLACE_ACTIVITY", "1111111111111111");

                    }
                }
                break;


                case MSG_POP_RESET_ACTIVITY: {
                    // The reset-info screen opens only when PopResetFlag returns true; otherwise
                    // this message has no effect.
                    if (PopResetFlag()) {
                        Intent intent = new Intent(NewDeviceListActivity.this, DeviceResetInfoActivity.class);
                        startActivity(intent);
                    }
                }
                break;

                case MSG_HELP_DIALOG:
                    helpMeDialog();
                    break;

                case MSG_GOOGLE_DBG: {
                    googlePlayRateDialog();
                }
                break;

                case MSG_HELP_EMAIL: {
                    sendHelpEmail();
                }
                break;

                default:
                    break;
            }
        }
    }
}
