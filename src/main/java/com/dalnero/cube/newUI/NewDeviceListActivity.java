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

public class NewDeviceListActivity extends BaseFragmentActivity {
    private static final String TAG = "NewDeviceListActivity";
    public static NewDeviceListActivity _instance;
    private static NewDeviceListActivity instance;

    MyApplication application;

    private SelfGooglePlayDialog googlePlayDialog;

    List<PaymentsBean> paymentMentodBanList;
    public BluetoothManager bluetoothManager;


    private DfuProgressListener mDfuProgressListener;

    private static final int REQUEST_ENABLE_BT = 2;

    String defaultCardID;
    private int deviceIndex;

    private BluetoothDevice dfuDevice;
    private String dfuMac;

    private static final int DIALOG_DFU_READY = 0;
    private static final int DIALOG_DFU_PROCESS = 1;
    private static final int DIALOG_DFU_COMPLETED = 2;

    /**
     * Handler message codes for mHandler. Only MSG_READ_DFUFLAG is sent in this code: the
     * ready_dfu branch sends it with the device index in arg1.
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
    private boolean dfuErrorflag = false;
    private boolean dfuBroadCastflag = false;
    private boolean dfuReadyflag = false;
    /**
     * Starts at -1, the same value the receivers use when a device index extra is missing.
     */
    private int dfuDeviceIndex = -1;
    private String dfuHardware = "";

    String imei, mac;
    private String dfuDeviceName = "";
    /**
     * Compared case-insensitively with the address in each connection-state broadcast. While it is
     * null, equalsIgnoreCase returns false, so no broadcast can dismiss readyDfuDialog.
     */
    private String dfuDeviceAddress;
    private String dfuDeviceHardWare;

    String cradmac, cradimei;
    String nosubscriptionmac, nosubscriptionimei;
    boolean bletipsisshow = false;
    boolean Nosubscription = false;

    private String safePlaceIMEI, safePlaceMac;
    DeviceModel safeDevice;
    boolean cradshow = false, bleconnecshow = false;
    private BleProfileService mService;
    private boolean dfuDevice_V11 = false;

    private boolean isScanning = false;
    private ScannerApi scannerApi;
    private int mIndex;
    private RadioButton mDevicesListRadio, mMapRadio;
    RadioGroup mMapRadioGroup;
    private FrameLayout flLineList, flLineMap;
    private Fragment[] mFragments;
    private DevicesDragListFragment homeFragment;
    private GoogleMapFragment googleMapFragment;
    private TextView edit_list_btn, nb_message_mark_bg_tx;
    private ImageButton mAddDeviceButton, mAboutButton;
    private ImageView mImageLogo;
    private View messageMark;
    private int oldMarkState;
    private RelativeLayout mRLPermission;
    private TextView mPermissionTxt;
    private Runnable scanTimer;
    private Timer readDeviceList;

    BluetoothMonitorReceiver bleListenerReceiver;

    private float llBottomWidth, llBottomHeight;
    private int[] llBottomLocation = new int[2];
    private float x1 = 0, x2 = 0, y1 = 0, y2 = 0;

    private boolean isResumeActivity = false;
    private boolean isFirstStart;
    private Boolean emailLoginFlag;

    private int numindex;

    private DeviceConnectTask connectTask;
    private UpgradeSuccesssfulDialog upgradeSuccesssfulDialog;
    private DeviceModelDao deviceModelDao;
    private List<DeviceModel> ShowDevicemode;
    private Map<String, DeviceBean> mNBDeviceMap;
    private MyHandler mHandler;
    private Context mContext;
    /**
     * Set from the ready_nb_dfu extra (default -1) and reset to -1 by the ready_nb_91_dfu branch,
     * so it only holds a value the last NB broadcast supplied.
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
    public interface OnDeviceListener {
        void onEditeDevice();
    }

    private OnDeviceListener deviceListener;

    private SelfDoubleButtonDialog selfSingleDialog;

    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog;
    private SelfNoTitleDoubleButtonDialog PermissionsTtiosButtonDialog, selfStripeNoTitleDoubleButtonDialog;
    private SelfHelpDialog selfHelpDialog;
    private SelfSingleButtonTwoDialog selfSingleButtonDialog;
    private Self_ProgressDialog progressDialog = null;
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
                    if (data.getConnState() != 4 && (data.getAddress()).equalsIgnoreCase(dfuDeviceAddress))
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
                    if (info.getConnState() != 4 && info.getAddress().equalsIgnoreCase(dfuDeviceAddress)) {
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

    Set<String> displayedDevices = new HashSet<>();

    /**
     * An inner, non-static class, so it can call the activity's showMessageMark and
     * showPermissionMessage directly.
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
}
