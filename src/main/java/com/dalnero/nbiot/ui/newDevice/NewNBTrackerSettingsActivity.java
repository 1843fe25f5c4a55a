/*
 * Shows and edits the settings of one tracker, looked up in the local device table by the imei and
 * mac extras of the launching intent. onCreate fills the rows from that stored record and
 * registers for EventBus. Each onResume rebinds BleProfileService, reloads the record and starts a
 * background task for plan, device and fence data. Once the service connects, the server's
 * latest-firmware table is parsed into the FW_* thresholds and compared with the device's
 * versions, and the flags this sets decide which update screen a firmware tap opens. Taps go
 * through doClick, and most of them first turn away shared devices.
 */
package com.dalnero.nbiot.ui.newDevice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.ActionSheetDialog;
import com.dalnero.cube.ui.LightEditText;
import com.dalnero.cube.ui.LightTextView;
import com.dalnero.cube.ui.SelfCategoryDialog;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButton_Error_Dialog;
import com.dalnero.cube.ui.SelfRingtoneDialog;
import com.dalnero.cube.ui.SelfSingleButtonDialog;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.cube.utility.PermissionsManager;
import com.dalnero.cube.utility.bean.ResultMessageBean;
import com.dalnero.cube.utility.bean.UploadFile;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.db.UserModel;
import com.dalnero.nbiot.db.UserModelDao;
import com.dalnero.nbiot.model.DeviceAlarmTone;
import com.dalnero.nbiot.model.DeviceFenceBean;
import com.dalnero.nbiot.model.Schedules;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.stripe.ExampleEphemeralKeyProvider;
import com.dalnero.nbiot.ui.device.DeviceAlertActivity;
import com.dalnero.nbiot.ui.device.DeviceBleNameSetHind;
import com.dalnero.nbiot.ui.device.DeviceDelStripeActivity;
import com.dalnero.nbiot.ui.device.DeviceFOTANBActivity;
import com.dalnero.nbiot.ui.device.DeviceGPSV2FOTANBActivity;
import com.dalnero.nbiot.ui.device.DeviceRingtoneActivity;
import com.dalnero.nbiot.ui.device.DeviceSOSActivity;
import com.dalnero.nbiot.ui.device.DeviceSafePlaceListActivity;
import com.dalnero.nbiot.ui.device.DeviceVirtualFenceListActivity;
import com.dalnero.nbiot.ui.device.DeviceWorkingModeActivity;
import com.dalnero.nbiot.ui.device.NBCameraPermissionActivity;
import com.dalnero.nbiot.ui.device.NCSFOTANBActivity;
import com.dalnero.nbiot.ui.device.PSMSteeingActivity;
import com.dalnero.nbiot.ui.device.ReportIntervalActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.nbiot.utils.StringsubstrUtil;
import com.bumptech.glide.Glide;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stripe.android.model.PaymentMethod;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Implements the ephemeral-key progress listener only to record the result flag in
 * onStringResponse; the rest of the screen never reads that flag back.
 */
public class NewNBTrackerSettingsActivity extends BaseFragmentActivity implements ExampleEphemeralKeyProvider.ProgressListener {
    private static final String TAG = "NBTrackerSettings";
    /**
     * Request code for the camera-capture branch of onActivityResult. Both switches there dispatch
     * on requestCode alone, so every request code in this class has to stay distinct.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Sent when the working-mode screen is opened. onActivityResult has no case for it, so the
     * mode row picks up the change when onResume reloads the stored record.
     */
    private static final int REQUEST_CATEGORY_ACTIVITY_CODE = 101;
    private static final int REQUEST_RINGTONE_ACTIVITY_CODE = 102;
    private static final int REQUEST_SAFE_PLACE = 103;
    private static final int REQUEST_ALERT = 104;
    private static final int REQUEST_SOS = 105;
    private static final int REQUEST_VIRTUAL = 107;
    /**
     * Request code for the image picker; its result carries the custom result code 1004 rather
     * than RESULT_OK.
     */
    private static final int REQUEST_CODE_PHOTO = 10089;
    protected static final int BATTERY_MIN_LEVEL = 40;
    protected FragmentActivity activity;
    /**
     * Stored record for this tracker. onResume replaces it from the database and
     * refreshStripeDeviceModel replaces it with the server copy, so code that runs after a network
     * reply sees the newest version. Most methods dereference it with no null check, so the imei
     * extra must match a stored device.
     */
    private DeviceModel mainDevice;
    private DeviceModelDao deviceModelDao;
    private Context mContext;
    /**
     * Editable name field for devices the user owns; onPause pushes a changed name from it to the
     * device and the database.
     */
    private LightEditText editCube;
    /**
     * Read-only name view shown in place of editCube when the device is shared with this user,
     * meaning the record has an owner.
     */
    private LightTextView editCube2;
    /**
     * When true, a captured photo is turned 90 degrees before it is written to storage.
     */
    private boolean isRorateDegree = false;
    private ImageView imageView;
    private String mac;
    private String imei;
    private String netMac = "";
    private TextView mRingtoneSelect;
    private ImageView ivClear;
    private LinearLayout nb_show_ble_name_rl;
    private TextView chargingTxt;
    private RelativeLayout edrx_go_rl;
    private TextView mWorkMode;
    private TextView mReportInterval;
    private TextView mSafePlaceDescript;
    private TextView mPlanDescript;
    private TextView mAlertState;
    private TextView mSOSState;
    private TextView mVirtualState;
    private CircleImageView ivDevImage;
    /**
     * Name and firmware slot of a pending update, filled by the ready_nb_dfu broadcast or by
     * checkUpgread and forwarded to the FOTA screens. dfuPosition is -1 when the broadcast lacks
     * the extra.
     */
    String dfuDeviceName;
    int dfuPosition;
    private TextView mFirmwareText;
    private TextView gs_ringtone_txt;
    private LinearLayout ringtone_select;
    private TextView psm_stats_tx;
    private TextView nb_sharing_txt;
    private View nb_message_mark;
    private TextView nb_imei_txt;
    private TextView nb_imei_descript;
    private TextView nb_blename_tips;
    /**
     * Values carried in DeviceScannState.scannState. onRefreshStripe uses them to tell a refreshed
     * device record (2050) from a missing default card (2051).
     */
    private static final int REQUEST_EVENT_STRIPE = 2050;
    private static final int REQUEST_EVENT_UPDATE_DEFAULT_CARD = 2051;
    private ImageView ivCharging;
    private FrameLayout llMainDevBattery;
    private View mainBatteryRemain;
    private RelativeLayout nb_safeplace_select;
    private SelfCategoryDialog selfCategoryDialog;
    /**
     * Payment methods parsed by getStripePayment. defaultCardID is the one marked default,
     * lastCardID the last one in the reply, and the plan and delete screens receive defaultCardID.
     */
    private List<PaymentMethod> paymentMethodList;
    private String defaultCardID;
    private String lastCardID;
    /**
     * Latest firmware version strings per hardware type and carrier, copied from the server's
     * versionInfo object in parseFromJson.
     */
    String FW_CUBE_V2_LAST_NCS_CHA_VERSION;
    String FW_CUBE_V2_LAST_NCS_T_VERSION;
    String FW_CUBE_V2_LAST_NCS_O_VERSION;
    String FW_CUBE_PRO_LAST_NCS_T_VERSION;
    String FW_CUBE_PRO_LAST_NCS_CHA_VERSION;
    String FW_CUBE_PRO_LAST_NCS_O_VERSION;
    String FW_CUBE_GPS_PRO_S_2_LAST_NCS_CHA_VERSION;
    String FW_CUBE_GPS_PRO_S_2_LAST_NCS_T_VERSION;
    String FW_CUBE_GPS_PRO_S_2_LAST_NCS_O_VERSION;
    String FW_CUBE_GPS_PRO_S_M64_LAST_NCS_CHA_VERSION;
    String FW_CUBE_GPS_PRO_S_M64_LAST_NCS_0_VERSION;
    String FW_CUBE_GPS_PRO_S_G32_LAST_NCS_CHA_VERSION;
    String FW_CUBE_GPS_PRO_S_G32_LAST_NCS_0_VERSION;
    String FW_CUBE_PRO_S_G32W_LAST_NCS_CHA_VERSION;
    String FW_CUBE_GPS_PRO_S_G32W_LAST_NCS_O_VERSION;
    String FW_CUBE_GPS_PRO_S_G32W_LAST_NCS_M_VERSION;
    String FW_CUBE_GPS_V2_S_G32W_LAST_NCS_CHA_VERSION;
    String FW_CUBE_GPS_V2_S_G32W_LAST_NCS_0_VERSION;
    String FW_CUBE_GPS_V2_S_G32W_LAST_NCS_M_VERSION;
    /**
     * Numeric forms of the strings above. Each stays 0 until parseFromJson succeeds, and a check
     * of the form version < 0 is false for any non-negative version, so no NCS update is flagged
     * before the table loads.
     */
    int FW_CUBE_V2_LAST_NCS_CHA_VERSION_NUM = 0;
    int FW_CUBE_V2_LAST_NCS_T_VERSION_NUM = 0;
    int FW_CUBE_V2_LAST_NCS_O_VERSION_NUM = 0;
    int FW_CUBE_PRO_LAST_NCS_T_VERSION_NUM = 0;
    int FW_CUBE_PRO_LAST_NCS_CHA_VERSION_NUM = 0;
    int FW_CUBE_PRO_LAST_NCS_O_VERSION_NUM = 0;
    int FW_CUBE_GPS_PRO_S_2_LAST_NCS_CHA_VERSION_NUM = 0;
    int FW_CUBE_GPS_PRO_S_2_LAST_NCS_T_VERSION_NUM = 0;
    int FW_CUBE_GPS_PRO_S_2_LAST_NCS_O_VERSION_NUM = 0;
    int FW_CUBE_GPS_PRO_S_M64_LAST_NCS_CHA_VERSION_NUM = 0;
    int FW_CUBE_GPS_PRO_S_M64_LAST_NCS_0_VERSION_NUM = 0;
    int FW_CUBE_GPS_PRO_S_G32_LAST_NCS_CHA_VERSION_NUM = 0;
    int FW_CUBE_GPS_PRO_S_G32_LAST_NCS_0_VERSION_NUM = 0;
    int FW_CUBE_PRO_S_G32W_LAST_NCS_CHA_VERSION_NUM = 0;
    int FW_CUBE_PRO_S_G32W_LAST_NCS_O_VERSION_NUM = 0;
    int FW_CUBE_PRO_S_G32W_LAST_NCS_M_VERSION_NUM = 0;
    int FW_CUBE_GPS_V2_S_G32W_LAST_NCS_CHA_VERSION_NUM = 0;
    int FW_CUBE_GPS_V2_S_G32W_LAST_NCS_0_VERSION_NUM = 0;
    int FW_CUBE_GPS_V2_S_G32W_LAST_NCS_M_VERSION_NUM = 0;
    private UserModelDao userModelDao;
    private UserModel userModel;
    private RelativeLayout rlPodpLayout;
    private ToggleButton toggleButtonPODP;
    /**
     * Last PDOP threshold chosen through the toggle, 30 or 50 once mapped. The listener compares
     * against it so that setting the toggle to its current state does not send the value again.
     */
    private int popdGPS;
    /**
     * One-shot flag: set in onCreate and cleared by the first onResume, so the saved device image
     * is loaded only once per activity instance.
     */
    private boolean isResume = false;
    /**
     * Upgrade state written by the check methods and read by the firmware branch of doClick.
     * isUpgread says some update is pending, UpdataType ("N52" or "91") picks the branch, and
     * isN52Dfu with is91NcsDfu record which kinds were found.
     */
    private boolean isUpgread = false;
    /**
     * Index of the identifier shown in the info row, kept between 0 and 5 by doClick and read by
     * showSelectedInfoRow.
     */
    private int selectIndex = 0;
    String UpdataType;
    private boolean is91NcsDfu = false;
    private boolean isN52Dfu = false;
    private SelfNoTitleSingleButtonDialog selfSignleButtonDialog;

    /**
     * Device details held by the service, captured on connect and read by checkN91NCSModeFWFOTA;
     * that check does nothing while this is null.
     */
    NBDeviceBean nbDeviceBean;
    private SelfSingleButtonDialog selfSingleButtonDialog;
    private SelfDoubleButtonDialog powerOffTrackerDialog;
    private TextView nb_firmware_verson;
    private SelfNoTitleDoubleButtonDialog deleteConfirmDialog;
    private String dfuMac;
    private boolean stripeResult = false;
    private SelfNoTitleDoubleButtonDialog DeleteDeviceButtonDialog;
    private SelfNoTitleSingleButton_Error_Dialog ConnectDeviceSialog;
    private List<DeviceModel> moveOutNBList;
    private SelfRingtoneDialog selfRingtoneDialog;
    private DeviceAlarmTone deviceRingtone;
    /**
     * isChargeRingtone is the charge-tone setting, 0 or 1, forwarded to the ringtone screen. The
     * display flag turns 1 once the device has reported that setting.
     */
    private int isChargeRingtone = 0;
    private int isChargeRingtoneDisplay = 0;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private HandlerThread myHandlerThread;
    /**
     * Bound service, null before onServiceConnected and after cancelService. mBound records
     * whether bindService succeeded, so that cancelService unbinds only a real binding.
     */
    private BleProfileService mService;
    private boolean mBound;
    /**
     * NcsFotaverion holds the target NCS version as decimal text. The check methods set it and
     * showNcsFota requires it to be a positive number.
     */
    private String NcsFotaname;
    private String NcsFotaverion;
    /**
     * Update kind forwarded to the FOTA screen on the "91" path, "NCS" or "Modem"; when several
     * checks match, the last one to run wins.
     */
    String type;

    /**
     * Runs on the main thread even though the events come from network callbacks, so it may touch
     * the plan row directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState deviceScannState) {
        LogUtils.e(TAG, "NBTrackerSettingsActivity onDeviceScannState: " + deviceScannState.scannState);
        if (deviceScannState.scannState == REQUEST_EVENT_STRIPE) {
            refreshStripeUI();
        } else if (deviceScannState.scannState == REQUEST_EVENT_UPDATE_DEFAULT_CARD) {
            updateDefaultCard();
        }
    }

    /**
     * Dispatches device messages by code. Most branches act only when the event's imei is this
     * device's; the BLE-name and charge-tone branches apply whatever the imei.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent event) {
        if (event.code.equals("MESSAGE_DEVICE_CATEGORY")) {
            if (mainDevice != null && mainDevice.imei.equals(event.imei)) {

            }
        } else if (event.code.equals("MESSAGE_DEVICE_BLE_BATT_INFO")) {
            if (mainDevice != null && mainDevice.imei.equals(event.imei)) {
                // data2 is the charging flag and data3 the percentage. The record is saved before
                // the UI update, so the reload in onResume shows the same values.
                mainDevice.charging = event.data2;
                mainDevice.battery = Integer.toString(event.data3);
                deviceModelDao.add(mainDevice);
                onBatteryValueReceived(event.data2, event.data3);


            }
        } else if (event.code.equals("MESSAGE_DEVICE_RINGTONE_INFO")) {
            if (mainDevice != null && mainDevice.imei.equals(event.imei)) {
                // data3 is the current tone and data2 the number of tones. Both are saved per
                // imei, and the ringtone screen receives them later.
                deviceRingtone.ringTone = event.data3;
                deviceRingtone.ringToneSum = event.data2;
                SharedPreferencesHelper.getInstance().saveDeviceAlarmtone(event.imei, deviceRingtone);
                LogUtils.i("DeviceRingtone", "DeviceRingtone: curr " + deviceRingtone.ringTone + " sum: " + deviceRingtone.ringToneSum);
                // Tones 1 to 5 map to their labels; any other value, 0 included, blanks the text.
                switch (deviceRingtone.ringTone) {
                    case 1:
                        gs_ringtone_txt.setText(R.string.ringtone_1);
                        break;
                    case 2:
                        gs_ringtone_txt.setText(R.string.ringtone_2);
                        break;
                    case 3:
                        gs_ringtone_txt.setText(R.string.ringtone_3);
                        break;
                    case 4:
                        gs_ringtone_txt.setText(R.string.ringtone_4);
                        break;
                    case 5:
                        gs_ringtone_txt.setText(R.string.ringtone_5);
                        break;

                    default:
                        gs_ringtone_txt.setText("");
                        break;
                }


            }
        } else if (event.code.equals("MESSAGE_DEVILE_BLE_NAME_HIND")) {
            // A value of 0 shows "on" for the hide-BLE-name setting; any other value shows "off".
            int ncsBleBrightInfo = event.data2;
            if (ncsBleBrightInfo == 0) {
                nb_blename_tips.setText(getResources().getString(R.string.on));
            } else {
                nb_blename_tips.setText(getResources().getString(R.string.off));
            }


        } else if (event.code.equals("MESSAGE_DEVICE_PODP_INFO")) {
            if (mainDevice != null && mainDevice.imei.equals(event.imei)) {
                // Reads the stored threshold instead of the event payload and folds it into the
                // two toggle states. For example, a stored 10 becomes 50 (off), 30 stays 30 (on)
                // and 45 becomes 50 (off). Because popdGPS already matches the new toggle state,
                // the change listener that setChecked fires sends nothing.
                popdGPS = SharedPreferencesHelper.getInstance().getInt(mac + "podp");
                popdGPS = popdGPS < 20 ? 50 : (popdGPS < 40 ? 30 : 50);
                if (popdGPS == 50) {
                    toggleButtonPODP.setChecked(false);
                } else {
                    toggleButtonPODP.setChecked(true);
                }
                // The toggle stays invisible from onCreate until the device has reported its PDOP
                // setting.
                toggleButtonPODP.setVisibility(View.VISIBLE);
            }
        } else if (event.code.equals("MESSAGE_DEVICE_CHARGE_RINGTONE_INFO")) {
            isChargeRingtone = event.data2;
            // Marks the charge-tone option as reported, so the ringtone screen can offer it.
            isChargeRingtoneDisplay = 1;
        } else if (event.code.equals("MESSAGE_READ_N91_NCS_FW_INFO")) {
            String ncsVerison = event.data;

            DeviceModel deviceModel = deviceModelDao.queryByImei(event.imei);

            deviceModel.hardware.equals("CUBE_GPS_V2");

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nb_settings_new);
        setActionBarColor(R.color.toolbar_background_color);
        applyInsets(findViewById(R.id.root));
        mContext = this;
        activity = this;
        Intent intent = getIntent();
        // Both extras are required. imei selects the stored record, and mac addresses the device
        // in service calls and in the preference keys such as mac + "podp".
        imei = intent.getStringExtra("imei");
        mac = intent.getStringExtra("mac");
        deviceModelDao = new DeviceModelDao(activity);
        // Later lines read fields of this record without a null check, so a missing record stops
        // onCreate.
        mainDevice = deviceModelDao.queryByImei(imei);

        userModelDao = new UserModelDao(mContext);
        // The user record supplies the trial flag that the data-plan branch of doClick checks
        // together with the device's.
        userModel = userModelDao.queryByUid(SharedPreferencesHelper.getInstance().getUid());
        // Starts empty and is filled by MESSAGE_DEVICE_RINGTONE_INFO; until then the ringtone
        // screen gets its default values.
        deviceRingtone = new DeviceAlarmTone();
        // Must run before onResume and onPause, which read editCube and editCube2, and before the
        // clear button below, whose listener writes to editCube.
        onCreateView(savedInstanceState);
        mFirmwareText = findViewById(R.id.nb_firmware_verson);
        mRingtoneSelect = findViewById(R.id.nb_ringtone_select_txt);
        gs_ringtone_txt = findViewById(R.id.nb_ringtone_txt);
        nb_sharing_txt = findViewById(R.id.nb_sharing_txt);
        nb_imei_txt = findViewById(R.id.nb_imei_txt);
        nb_imei_descript = findViewById(R.id.nb_imei_descript);
        nb_safeplace_select = findViewById(R.id.nb_safeplace_select);
        chargingTxt = findViewById(R.id.nb_gs_charging);
        ivClear = findViewById(R.id.nb_iv_clear);
        nb_message_mark = findViewById(R.id.nb_message_mark);
        // Clearing the name is refused for shared devices; isSharedDevice shows its notice in that
        // case.
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSharedDevice()) {
                    editCube.setText("");
                }
            }
        });
        edrx_go_rl = findViewById(R.id.edrx_go_rl);
        nb_blename_tips = findViewById(R.id.nb_blename_hind_descript);
        nb_show_ble_name_rl = findViewById(R.id.nb_show_ble_name_rl);

        // Two hardware types have no safe-place row.
        if (!TextUtils.isEmpty(mainDevice.hardware)) {
            if (mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32") || mainDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
                nb_safeplace_select.setVisibility(View.GONE);
            }
        }

        // Whether the BLE-name row and the eDRX row show depends on the hardware type and, for
        // some types, on the firmware versions.
        if (!TextUtils.isEmpty(mainDevice.hardware)) {
            if (mainDevice.hardware.equals("CUBE_GPS_V2")) {
                // The V2 type shows the BLE-name row only when the BLE version is at least 36 and
                // the NCS version at least 79. The eDRX row is hidden either way.
                int bleUpgread = StringsubstrUtil.getBleUpgread(mainDevice.firmware);
                int gpsV2NcsVerison = StringsubstrUtil.getUpgread(mainDevice.ncsVersion, mainDevice.carriers);
                if (bleUpgread >= 36 && gpsV2NcsVerison >= 79) {
                    nb_show_ble_name_rl.setVisibility(View.VISIBLE);
                    edrx_go_rl.setVisibility(View.GONE);
                } else {
                    nb_show_ble_name_rl.setVisibility(View.GONE);
                    edrx_go_rl.setVisibility(View.GONE);
                }
            } else if (mainDevice.hardware.equals("CUBE_GPS_PRO")) {
                nb_show_ble_name_rl.setVisibility(View.VISIBLE);
            } else if (mainDevice.hardware.equals("CUBE_GPS_PRO_2")) {
                nb_show_ble_name_rl.setVisibility(View.VISIBLE);
            } else if (mainDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
                nb_show_ble_name_rl.setVisibility(View.VISIBLE);
            } else if (mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32")) {
                nb_show_ble_name_rl.setVisibility(View.VISIBLE);
            } else if (mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32W")) {
                nb_show_ble_name_rl.setVisibility(View.VISIBLE);
            } else if (mainDevice.hardware.equals("CUBE_GPS_V2_S_G32W")) {
                nb_show_ble_name_rl.setVisibility(View.VISIBLE);
            } else {
                nb_show_ble_name_rl.setVisibility(View.GONE);

                // For the remaining types the firmware is read as a number: the number of dots
                // decides how many digits to expect, and the 'v' and the dots are stripped, so
                // "v1.85" gives 185 and "v1.85.000" gives 185000. Text that is still not numeric
                // after stripping throws NumberFormatException.
                int countStrTest = Constant.countStrTest(mainDevice.firmware, ".");
                int deviceVersion = Integer.parseInt(mainDevice.firmware.replace("v", "").replace(".", ""));
                // One-dot firmware at 185 or above keeps the eDRX row unless the carrier or the
                // modem firmware matches the excluded values; below 185 the row is always hidden.
                if (countStrTest == 1) {
                    if (deviceVersion >= 185) {
                        if (!TextUtils.isEmpty(mainDevice.modemVersion)) {
                            if (mainDevice.carriers.equals("TRUPHONE") || mainDevice.modemVersion.equals("mfw_nrf9160_1.2.7")) {
                                edrx_go_rl.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        edrx_go_rl.setVisibility(View.GONE);
                    }
                }
                // Same rule for two-dot firmware, with the threshold scaled to 185000.
                if (countStrTest == 2) {
                    if (deviceVersion >= 185000) {
                        if (!TextUtils.isEmpty(mainDevice.modemVersion)) {
                            if (mainDevice.carriers.equals("TRUPHONE") || mainDevice.modemVersion.equals("mfw_nrf9160_1.2.7")) {
                                edrx_go_rl.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        edrx_go_rl.setVisibility(View.GONE);
                    }
                }
            }
        }


        ivCharging = findViewById(R.id.nb_iv_charging);
        llMainDevBattery = findViewById(R.id.nb_ll_main_dev_battery);
        mainBatteryRemain = findViewById(R.id.nb_main_battery_remain);
        mPlanDescript = findViewById(R.id.nb_dataplan_descript_txt);
        mSafePlaceDescript = findViewById(R.id.nb_safeplace_descript);
        mAlertState = findViewById(R.id.nb_alert_descript);
        mSOSState = findViewById(R.id.nb_sos_descript);
        mVirtualState = findViewById(R.id.nb_virtual_descript);
        mVirtualState.setVisibility(View.INVISIBLE);
        ringtone_select = findViewById(R.id.nb_ringtone_select);
        mWorkMode = findViewById(R.id.nb_workingmode_txt);
        mReportInterval = findViewById(R.id.nb_reportinterval_descript);
        ivDevImage = findViewById(R.id.nb_iv_dev_image);
        psm_stats_tx = findViewById(R.id.psm_stats_tx);
        // This local shadows the field. It starts the info row on the serial number, which matches
        // selectIndex 0.
        TextView nb_imei_descript = findViewById(R.id.nb_imei_descript);
        if (mainDevice != null) {
            if (mainDevice.sn != null) {
                nb_imei_descript.setText(mainDevice.sn);
            }
        }

        // Lets the first onResume load the saved device image.
        isResume = true;


        rlPodpLayout = findViewById(R.id.nb_reportpodp_select);
        toggleButtonPODP = findViewById(R.id.nb_reportpdop_toggle);
        if (Constant.isHistoryExecute(DateUtil.readEmailID(mContext))) {
            rlPodpLayout.setVisibility(View.GONE);
        } else {
            rlPodpLayout.setVisibility(View.GONE);
        }
        // Raw stored threshold, not yet mapped to 30 or 50; the PODP event maps it once the device
        // reports.
        popdGPS = SharedPreferencesHelper.getInstance().getInt(mac + "podp");
        // Kept invisible until the device's PODP report arrives through onMessageEvent.
        toggleButtonPODP.setVisibility(View.INVISIBLE);
        toggleButtonPODP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked sends 30 and unchecked sends 50, and only when the state actually
                // changes. The preference is updated only if the service reports the send
                // succeeded. The listener uses mService directly, so it relies on the service
                // being bound by then.
                if (isChecked) {
                    if (popdGPS != 30) {
                        popdGPS = 30;
                        boolean result = mService.sendDevGPSPDOP(mac, (byte) 30);
                        if (result) {
                            SharedPreferencesHelper.getInstance().put(mac + "podp", 30);
                            // The explanatory dialog appears only when switching to 30.
                            showDialogInfo(R.string.reportinterval_podp, getResources().getString(R.string.Areportinterval_podp_msg));

                        }
                    }

                } else {
                    if (popdGPS != 50) {
                        popdGPS = 50;
                        boolean result = mService.sendDevGPSPDOP(mac, (byte) 50);
                        if (result) {
                            SharedPreferencesHelper.getInstance().put(mac + "podp", 50);
                        }
                    }
                }
            }
        });
        paymentMethodList = new ArrayList<>();

        // "Pets" and "Pet" match exactly; the other modes match case-insensitively. An unknown
        // mode leaves the layout's default text.
        if (mainDevice.workingMode != null) {
            if ("Pets".equals(mainDevice.workingMode) || ("Pet").equals(mainDevice.workingMode)) {
                mWorkMode.setText(R.string.device_27);
            }else if ("Car".equalsIgnoreCase(mainDevice.workingMode)) {
                mWorkMode.setText(R.string.device_28);
            }else if ("Personal belongings".equalsIgnoreCase(mainDevice.workingMode)) {
                mWorkMode.setText(R.string.device_26);
            }
        }

        // Only the intervals 0, 1, 2, 3, 5, 10, 30 and 60 have labels; any other value leaves the
        // row's current text. onResume repeats the same mapping after reloading the record.
        if(mainDevice.reportingInterval == 0){
            mReportInterval.setText(R.string.device_75);
        }else if(mainDevice.reportingInterval == 1){
            mReportInterval.setText(R.string.device_76);
        }else if(mainDevice.reportingInterval == 2){
            mReportInterval.setText(R.string.device_77);
        }else if(mainDevice.reportingInterval == 3){
            mReportInterval.setText(R.string.device_78);
        }else if(mainDevice.reportingInterval == 5){
            mReportInterval.setText(R.string.device_79);
        }else if(mainDevice.reportingInterval == 10){
            mReportInterval.setText(R.string.device_80);
        }else if(mainDevice.reportingInterval == 30){
            mReportInterval.setText(R.string.device_83);
        }else if(mainDevice.reportingInterval == 60){
            mReportInterval.setText(R.string.device_84);
        }

        // Paired with the unregister in onDestroy. Events posted while the activity is stopped
        // still arrive, because registration spans the whole lifetime.
        EventBus.getDefault().register(this);

        safePlaceState(mainDevice.enableSafePlaceFlag);
        // The non-short-circuit | reads all three sources. The alert row shows "on" if the
        // approach alert, the separation alert or the high-temperature alert is enabled.
        boolean alr = SharedPreferencesHelper.getInstance().getBoolean("DEVICE_ALERT_APPROACH" + imei) | SharedPreferencesHelper.getInstance().getBoolean("DEVICE_ALERT_SEPARATION" + imei) | mainDevice.enableHighTempAlert;
        alertState(alr);
        // SOS shows "on" if any of the long-press, double-click or triple-click alerts is enabled.
        boolean sos = mainDevice.enableLongPressAlert | mainDevice.enableDoubleClickAlert | mainDevice.enableTripleClickAlert;
        sosState(sos);
        shareState(mainDevice.shareWith == null ? false : true);
    }

    /**
     * Returns true at most once per calendar day for a given id and records the time whenever it
     * returns true. The first call for an id stores the current time and returns true. A later
     * call on the same day returns false, and a call on another day stores the new time and
     * returns true.
     */
    private boolean getLessBatteryToastTimestamp(String id) {
        SharedPreferences sp = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);

        long old = System.currentTimeMillis();

        // The current time is the default value, so a missing key comes back equal to old and is
        // treated as a first call.
        long now = sp.getLong(id, old);

        if (old == now) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(id, old);
            edit.apply();
            return true;
        }

        // Both the year and the day of the year must match, in the default time zone. For example,
        // a time stored at 23:50 and a call at 00:10 the next day count as different days, so the
        // method returns true.
        if (getCurrentYear(now) == getCurrentYear(old) && getCurrentDayofyear(now) == getCurrentDayofyear(old)) {
            return false;
        }else{
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(id, old);
            edit.apply();
            return true;
        }

    }

    private int getCurrentDayofyear(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    private int getCurrentYear(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Sizes the fill view inside the battery icon in proportion to the level. With a 40-pixel icon
     * and a level of 50, the width is 0.5 + 0.725 × 40 × 50 / 100 = 15.0, so the fill is 15 px
     * wide; the 0.5 rounds the result before the int cast. Levels below min turn the fill red,
     * others green.
     */
    private void setBatteryLevel(int batteryLevel, View val, int min) {
        int mwidth = getResources().getDimensionPixelSize(R.dimen.ic_battery_width);
        float width = 0.5f + (0.725f * mwidth) * batteryLevel / 100.0f;
        FrameLayout.LayoutParams params1 = new android.widget.FrameLayout.LayoutParams((int) width, ViewGroup.LayoutParams.MATCH_PARENT);
        params1.gravity = Gravity.START;
        val.setLayoutParams(params1);

        if (batteryLevel < min) {
            val.setBackgroundColor(getResources().getColor(R.color.battery_color_red));
        } else {
            val.setBackgroundColor(getResources().getColor(R.color.battery_color_green));
        }
        val.requestLayout();
    }


    /**
     * Posts to the UI thread, so callers may invoke it from event or network callbacks on other
     * threads.
     */
    private void onBatteryValueReceived(final int charging, final int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.e(TAG, "onBatteryValueReceived : " + value);
                // A negative level hides the icon, the bar and the percentage, which is how an
                // unknown battery state is shown.
                if (value < 0) {

                    ivCharging.setVisibility(View.GONE);
                    llMainDevBattery.setVisibility(View.GONE);
                    chargingTxt.setVisibility(View.GONE);
                } else {
                    chargingTxt.setVisibility(View.VISIBLE);
                    chargingTxt.setText(value + "%");

                    // While charging, the charging icon replaces the bar; the percentage text
                    // shows either way. Below 15 percent the bar is red.
                    if (charging > 0) {
                        llMainDevBattery.setVisibility(View.GONE);
                        ivCharging.setVisibility(View.VISIBLE);
                    } else {
                        ivCharging.setVisibility(View.GONE);
                        llMainDevBattery.setVisibility(View.VISIBLE);
                        setBatteryLevel(value, mainBatteryRemain, 15);
                    }

                }

            }
        });

    }

    /**
     * Watches for the service announcing that an update is ready, and records which device and
     * which firmware slot it is for.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context paramAnonymousContext, Intent intent) {
            String str = intent.getAction();

            if ("com.shenzhen.android.cube.ready_nb_dfu".equals(str)) {
                // These extras fill the fields that showN91FOTA and showV2N91FOTA later forward to
                // the update screens.
                dfuMac = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_mac");
                dfuDeviceName = intent.getStringExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_name");
                dfuPosition = intent.getIntExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_position", -1);
                String dfuImei = intent.getStringExtra("com.shenzhen.android.cube.EXTRA_READY_NB_DFU_IMEI");
                LogUtils.i(TAG, "NBTrackerA dfuPosition: " + dfuPosition);

                dfuMac.equals(mac);
            }


        }
    };

    /**
     * Registered only between onResume and onPause, through LocalBroadcastManager, so only
     * broadcasts sent inside this app arrive.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_BATTERY_LEVEL");
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_dfu");
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_91_dfu");
        return intentFilter;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The rename is pushed only while the service is bound. An empty name or one equal to the
        // stored name is not sent; otherwise the name goes to the device and the record is saved
        // with it.
        if (mService != null) {
            LogUtils.i(TAG, " onPause ---  cancelService");
            String deviceName = editCube.getText().toString();
            if (!"".equalsIgnoreCase(deviceName) && !mainDevice.name.equals(deviceName)) {
                mService.setNBDeviceNewName(mac, deviceName, mainDevice._id);
                mainDevice.name = deviceName;
                Log.e(TAG, "save devicedeviceName" + mainDevice.name);
                deviceModelDao.add(mainDevice);
            }

        }
        // Undoes the registration made in onResume; every onResume registers again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds on every resume. The connection callback starts the firmware read and the
        // upgrade checks, so they run again each time the screen returns.
        setupService();
        // Language 2 and language 3 get the same sizes; every other result keeps the layout sizes.
        int lang = getLanguageEnv();
        if (lang == 1) {
            mRingtoneSelect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            gs_ringtone_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else if (lang == 2) {
            //Japanese
            mRingtoneSelect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            gs_ringtone_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else if (lang == 3) {
            mRingtoneSelect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            gs_ringtone_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        onCreateSettingsUI();
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
        // Posts message 2 from a short-lived thread. The handler runs it on the main thread and
        // loads the saved image, and only on the first resume.
        if (isResume) {
            isResume = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                }
            }).start();

        }
        // Reloads the record so that changes saved by the child screens appear when the user comes
        // back.
        mainDevice = deviceModelDao.queryByImei(imei);
        Log.e("mainDevice", mainDevice.toString());
        editCube.setText(mainDevice.name);
        editCube2.setText(mainDevice.name);
        // A record with an owner is shared with this user, so the read-only name view replaces the
        // editable field.
        if (mainDevice.owner != null) {
            editCube.setVisibility(View.GONE);
            editCube2.setVisibility(View.VISIBLE);
        } else {
            editCube.setVisibility(View.VISIBLE);
            editCube2.setVisibility(View.GONE);

        }
        if (mainDevice.workingMode != null) {
            if ("Pets".equals(mainDevice.workingMode) || "Pet".equals(mainDevice.workingMode)) {
                mWorkMode.setText(R.string.device_27);
            }else if ("Car".equalsIgnoreCase(mainDevice.workingMode)) {
                mWorkMode.setText(R.string.device_28);
            }else if ("Personal belongings".equalsIgnoreCase(mainDevice.workingMode)) {
                mWorkMode.setText(R.string.device_26);
            }
        }
        if(mainDevice.reportingInterval == 0){
            mReportInterval.setText(R.string.device_75);
        }else if(mainDevice.reportingInterval == 1){
            mReportInterval.setText(R.string.device_76);
        }else if(mainDevice.reportingInterval == 2){
            mReportInterval.setText(R.string.device_77);
        }else if(mainDevice.reportingInterval == 3){
            mReportInterval.setText(R.string.device_78);
        }else if(mainDevice.reportingInterval == 5){
            mReportInterval.setText(R.string.device_79);
        }else if(mainDevice.reportingInterval == 10){
            mReportInterval.setText(R.string.device_80);
        }else if(mainDevice.reportingInterval == 30){
            mReportInterval.setText(R.string.device_83);
        }else if(mainDevice.reportingInterval == 60){
            mReportInterval.setText(R.string.device_84);
        }
        // A battery value that is not numeric is ignored, and the battery row keeps its current
        // state.
        try {
            int battery = Integer.parseInt(mainDevice.battery);
            onBatteryValueReceived(mainDevice.charging, battery);
        } catch (NumberFormatException e) {

        }

        // psmEnable 0 and 1 each have a label; any other value leaves the row as it was.
        if (mainDevice.psmEnable == 0) {
            psm_stats_tx.setText(R.string.normal_test);
        } else if (mainDevice.psmEnable == 1) {
            psm_stats_tx.setText(getString(R.string.live));
        }
        // A new task runs on each resume, so plan, device and fence data are fetched again every
        // time.
        Mytask mytask = new Mytask();
        mytask.execute();

        // The hide-BLE-name state shown here comes from local storage; a later device message can
        // overwrite it.
        boolean hindStates = DateUtil.readHindBleNAmeStates(mContext, mac);
        if (hindStates) {
            nb_blename_tips.setText(getResources().getString(R.string.on));
        } else {
            nb_blename_tips.setText(getResources().getString(R.string.off));
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Posts a refresh request for this mac so that other screens reload the settings, then
        // unbinds the service and stops receiving events.
        super.onDestroy();
        NetMessageEvent netMessageEvent = new NetMessageEvent();
        netMessageEvent.setRequest("request update device settings info");
        netMessageEvent.setMacAddress(mac);
        EventBus.getDefault().post(netMessageEvent);
        cancelService();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Finds the two name views and shows the clear icon only while the editable field holds text.
     */
    protected void onCreateView(Bundle savedInstancedState) {
        editCube = findViewById(R.id.nb_edit_rename);
        editCube2 = findViewById(R.id.nb_edit_rename_2);
        editCube.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    ivClear.setVisibility(View.GONE);
                } else {
                    ivClear.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Returns the device's NCS version as text, read by the helper that fits its hardware family.
     * Most known types return null when no version is stored. The first type passes ncsVersion to
     * the helper as it is. Unknown hardware returns "0".
     */
    private String getNcsVersionForDevice(DeviceModel device) {
        String hardware = device.hardware;

        if ("CUBE_GPS_V2".equals(hardware)) {
            return String.valueOf(StringsubstrUtil.getV2_ProNscVersion(device.ncsVersion));
        }
        if ("CUBE_GPS_PRO".equals(hardware)) {
            if (device.ncsVersion != null) {
                return StringsubstrUtil.getPro_2NscVersion(device.ncsVersion);
            }
            return null;
        }
        if ("CUBE_GPS_PRO_2".equals(hardware)) {
            if (device.ncsVersion != null) {
                return StringsubstrUtil.getPro_2NscVersion(device.ncsVersion);
            }
            return null;
        }
        if ("CUBE_GPS_PRO_S_G32".equals(hardware)) {
            if (device.ncsVersion != null) {
                return StringsubstrUtil.getPro_2NscVersion(device.ncsVersion);
            }
            return null;
        }
        if ("CUBE_GPS_PRO_S_G32W".equals(hardware)) {
            if (device.ncsVersion != null) {
                return StringsubstrUtil.getPro_2NscVersion(device.ncsVersion);
            }
            return null;
        }
        if ("CUBE_GPS_V2_S_G32W".equals(hardware)) {
            if (device.ncsVersion != null) {
                return StringsubstrUtil.getV2_ProNscVersion(device.ncsVersion);
            }
            return null;
        }
        if ("CUBE_GPS_PRO_S_M64".equals(hardware)) {
            if (device.ncsVersion != null) {
                return StringsubstrUtil.getPro_2NscVersion(device.ncsVersion);
            }
            return null;
        }
        return "0";
    }

    /**
     * For example, ("V2.36", 79) gives "V2.36 (NCS: 79)".
     */
    private String formatFirmwareText(String firmware, int ncsVersion) {
        return firmware + " (NCS: " + ncsVersion + ")";
    }

    /**
     * Called from onServiceConnected with the firmware string the service reports. An empty string
     * blanks the row, and nothing is written when the hardware type is empty.
     */
    public void showFirmware(String firmware) {
        if (TextUtils.isEmpty(firmware)) {
            mFirmwareText.setText("");
            return;
        } else {
            if (!TextUtils.isEmpty(mainDevice.hardware)) {
                String NcsVerison = getNcsVersionForDevice(mainDevice);
                int bleverson = StringsubstrUtil.getBleUpgread(firmware);
                // For three types the shown version is rebuilt from the BLE part: if getBleUpgread
                // returns 36, the text becomes "V2.36".
                if ("CUBE_GPS_V2".equals(mainDevice.hardware) || "CUBE_GPS_PRO".equals(mainDevice.hardware) || "CUBE_GPS_PRO_2".equals(mainDevice.hardware)) {
                    firmware = "V2." + bleverson;
                }

                // A null NCS version or one of the legacy types shows the firmware alone.
                // Otherwise the NCS text must parse as an int, and unknown hardware yields "(NCS:
                // 0)".
                if (NcsVerison == null || "CUBE_GPS_V1.0_A".equals(mainDevice.hardware) || "CUBE_GPS_V1.0_B".equals(mainDevice.hardware) || "CUBE_GPS_V1.0_C".equals(mainDevice.hardware) || "CUBE_GPS_1.0_LB".equals(mainDevice.hardware)) {
                    mFirmwareText.setVisibility(View.VISIBLE);
                    mFirmwareText.setText(firmware);
                } else {
                    String text = formatFirmwareText(firmware, Integer.parseInt(NcsVerison));
                    mFirmwareText.setVisibility(View.VISIBLE);
                    mFirmwareText.setText(text);
                }

            }

        }


    }

    /**
     * Clears the cached camera bitmap on the UI thread each time onResume rebuilds the settings
     * UI.
     */
    private void showInitial() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bitmap_Image = null;
            }
        });
    }

    private void onCreateSettingsUI() {
        showInitial();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PHOTO:
                // 1004: image picker returned selected items
                if (resultCode == 1004) {
                    Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
                    if (data != null) {
                        // The picker's result list is assumed to hold at least one item, and only
                        // the first is used.
                        ArrayList<ImageItem> imageItems = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                        Log.d(TAG, "imagespath " + imageItems.get(0).path);
                        updateImage(imageItems.get(0).path);
                        // The preview updates first. The upload runs only for a non-empty path,
                        // and it also stores the path so the image survives a restart.
                        if (!"".equals(imageItems.get(0).path)) {
                            Command_UploadNBImage(mac, imageItems.get(0).path);
                        }
                    }
                }
                break;
        }
        switch (requestCode) {
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                if (CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
                    // One image has been captured.
                    String state = Environment.getExternalStorageState();

                    // Returns without saving when external storage is not mounted.
                    if ((state == null) || !state.equals(Environment.MEDIA_MOUNTED)) {
                        LogUtils.i(TAG, "SD card is not avaiable/writeable right now.");
                        return;
                    }

                    // Takes the thumbnail bitmap the camera intent returns in its "data" extra,
                    // then rotates it when isRorateDegree is set.
                    this.bitmap_Image = (Bitmap) data.getExtras().get("data");
                    if (isRorateDegree) {
                        Matrix matrix = new Matrix();
                        matrix.reset();
                        matrix.setRotate(90);
                        this.bitmap_Image = Bitmap.createBitmap(bitmap_Image, 0, 0, bitmap_Image.getWidth(),
                                bitmap_Image.getHeight(), matrix, true);

                    }

                    if (null == bitmap_Image) {
                        return;
                    }

                    // Makes sure the folder exists, then writes the bitmap as PNG to the per-mac
                    // path from Constant. A write failure is only logged, and the stream is always
                    // closed in finally.
                    new File("/sdcard/myImage/").mkdirs(); // 创建文件夹
                    String filePath = Constant.getImagebackground_path(mac);
                    LogUtils.i(TAG, "write file path." + filePath);
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(filePath);
                        this.bitmap_Image.compress(Bitmap.CompressFormat.PNG, 72, fos);
                        LogUtils.i(TAG, "write file.");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // 关闭文件流
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case REQUEST_RINGTONE_ACTIVITY_CODE:
                if (REQUEST_RINGTONE_ACTIVITY_CODE == requestCode && RESULT_OK == resultCode) {
                    // The ringtone screen returns the label to show, the tone id (1 when absent)
                    // and the charge-tone flag (0 when absent).
                    String ringtoneTxt = data.getStringExtra("RingTone");
                    gs_ringtone_txt.setText(ringtoneTxt);
                    deviceRingtone.ringTone = data.getIntExtra("RingToneID", 1);
                    isChargeRingtone = data.getIntExtra("ChargeRingTone", 0);
                }
                break;
            case REQUEST_SAFE_PLACE:
                // The safe-place, alert, SOS and fence screens return one on/off "switch" extra,
                // which updates the matching row.
                if (requestCode == REQUEST_SAFE_PLACE && RESULT_OK == resultCode) {
                    boolean enable = data.getBooleanExtra("switch", false);
                    safePlaceState(enable);
                }
                break;
            case REQUEST_ALERT:
                if (requestCode == REQUEST_ALERT && RESULT_OK == resultCode) {
                    boolean enable = data.getBooleanExtra("switch", false);
                    alertState(enable);
                }
                break;
            case REQUEST_SOS:
                if (requestCode == REQUEST_SOS && RESULT_OK == resultCode) {
                    boolean enable = data.getBooleanExtra("switch", false);
                    sosState(enable);
                }
                break;

            case REQUEST_VIRTUAL:
                if (requestCode == REQUEST_VIRTUAL && RESULT_OK == resultCode) {
                    boolean enable = data.getBooleanExtra("switch", false);
                    virtualState(enable);
                }
                break;
        }


    }

    private Bitmap bitmap_Image;

    /**
     * Unbinds only when a binding exists, and clears mService in every case so that callers
     * testing for null see the service as gone.
     */
    private void cancelService() {
        if (mBound) {
            LogUtils.i(TAG, "cancelService");
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }

    /**
     * Cancels any old binding first, so repeated onResume calls do not stack connections. The
     * intent is also handed to startLocalService before binding, and mBound keeps what bindService
     * returned.
     */
    private void setupService() {
        cancelService();
        Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, intent);
        mBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // On connect, the service is asked for the firmware and the device status, and the user
        // record and the latest version table are fetched. That table's reply reaches
        // checkUpgread, whose N91 check reads nbDeviceBean captured just below.
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mService = ((BleProfileService.LocalBinder) iBinder).getService();

            String ncsvesion = mService.getNBFirmware(mac, imei);
            mService.getNBDeviceStatusCommand(mac);
            Command24_CheckEmailVerified();

            getN91VerionInfo();
            LogUtils.i("NBTrackerSettings", "ncsvesion111=" + ncsvesion);
            nbDeviceBean = mService.getNBDeviceBean(mac);
            boolean isconnted = mService.getNBConnectState(mac);
            // When the device is connected over BLE, an event asks for its modem firmware to be
            // read.
            if (isconnted) {
                NBMessageEvent nbMessageEvent = new NBMessageEvent();
                nbMessageEvent.mac = mac;
                nbMessageEvent.imei = imei;
                nbMessageEvent.code = "MESSAGE_READ_NBDEVICE_MODEMFW";
                EventBus.getDefault().post(nbMessageEvent);
            }
            showFirmware(ncsvesion);
        }

        // Clears the reference so that later taps see no service.
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    /**
     * Routes every tap on the settings rows. Rows that change the device call isSharedDevice
     * first, which shows a notice and blocks the action for devices shared with this user.
     */
    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.nb_dataplan_button:
            case R.id.nb_dataplan_select:
            case R.id.nb_dataplan_txt:
            case R.id.nb_dataplan_descript_txt:
                if (!isSharedDevice()) {
                    // With no current subscription, the trial screen opens only when both the
                    // device and the user still have a trial; otherwise the choose-plan screen
                    // opens. With a subscription that has a status, the current-plan screen opens.
                    // defaultCardID may still be null if the payment reply has not arrived.
                    if (mainDevice.nbCurrentSubscription == null) {
                        if (mainDevice.isHaveTrial && userModel.isHaveTrial) {
                            Intent intentAB = new Intent();
                            intentAB.putExtra("mac", mac);
                            intentAB.putExtra("imei", imei);
                            intentAB.putExtra("defaultCardID", defaultCardID);
                            intentAB.setClass(mContext, NbSubscriptionActivity.class);
                            startActivity(intentAB);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("mac", mac);
                            intent.putExtra("imei", imei);
                            intent.putExtra("defaultCardID", defaultCardID);
                            intent.setClass(mContext, com.dalnero.cube.newUI.NewDeviceStripeChoosePlanActivity.class);
                            startActivity(intent);
                        }

                    } else {
                        if (mainDevice.nbCurrentSubscription.status != null) {
                            Intent intent = new Intent();
                            intent.putExtra("mac", mac);
                            intent.putExtra("imei", imei);
                            intent.putExtra("defaultCardID", defaultCardID);
                            intent.setClass(mContext, NewDeviceStripeCurrentPlanActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("mac", mac);
                            intent.putExtra("imei", imei);
                            intent.putExtra("defaultCardID", defaultCardID);
                            intent.setClass(mContext, com.dalnero.cube.newUI.NewDeviceStripeChoosePlanActivity.class);
                            startActivity(intent);
                        }
                    }

                }
                break;
            case R.id.nb_safeplace_button:
            case R.id.nb_safeplace_descript:
            case R.id.nb_safeplace_txt:
            case R.id.nb_safeplace_select:
                if (!isSharedDevice()) {
                    // The safe-place, alert, SOS and fence screens open for a result, so their
                    // on/off state returns through onActivityResult.
                    Intent intent = new Intent(activity, DeviceSafePlaceListActivity.class);
                    intent.putExtra("imei", imei);
                    intent.putExtra("mac", mac);
                    startActivityForResult(intent, REQUEST_SAFE_PLACE);
                }

                break;
            case R.id.nb_alert_button:
            case R.id.nb_alert_descript:
            case R.id.nb_alert_txt:
            case R.id.nb_alert_select:
                if (!isSharedDevice()) {
                    Intent intent = new Intent(activity, DeviceAlertActivity.class);
                    intent.putExtra("imei", imei);
                    intent.putExtra("mac", mac);
                    startActivityForResult(intent, REQUEST_ALERT);
                }

                break;


            case R.id.nb_sos_button:
            case R.id.nb_sos_descript:
            case R.id.nb_sos_txt:
            case R.id.nb_sos_select:
                if (!isSharedDevice()) {
                    Intent intent = new Intent(activity, DeviceSOSActivity.class);
                    intent.putExtra("imei", imei);
                    intent.putExtra("mac", mac);
                    startActivityForResult(intent, REQUEST_SOS);
                }

                break;
            case R.id.nb_virturalfence_button:
            case R.id.nb_virturalfence_txt:
            case R.id.nb_virtual_descript:
            case R.id.nb_virtualfence_select:
                if (!isSharedDevice()) {
                    Intent intent = new Intent(activity, DeviceVirtualFenceListActivity.class);
                    intent.putExtra("imei", imei);
                    startActivityForResult(intent, REQUEST_VIRTUAL);
                }

                break;
            case R.id.nb_settings_backprox_button_bg:
            case R.id.nb_settings_backprox_button:
                finish();
                break;
            case R.id.nb_poweroff_txt:
                if (!isSharedDevice()) {
                    // Power-off requires a live BLE connection and a bound service; otherwise the
                    // user is asked to connect.
                    if (mService.getNBConnectState(mac)) {
                        showPowerOffNB();
                    } else {
                        ShowNeedConnectedBLE();
                    }
                }

                break;
            case R.id.nb_sharing_txt:
                if (!isSharedDevice()) {
                    // Owned devices open the share screen with their server id and name.
                    if (mainDevice.owner == null) {
                        LogUtils.i(TAG, "shared: owner null");
                        Intent intent = new Intent(activity, NewDeviceShareActivity.class);
                        intent.putExtra("imei", imei);
                        intent.putExtra("deviceId", mainDevice._id);
                        intent.putExtra("deviceName", mainDevice.name);
                        startActivity(intent);
                    } else {
                        LogUtils.i(TAG, "shared: owner" + mainDevice.owner.toString());
                        String ownerEmail = getResources().getString(R.string.device_50).replace("%s", mainDevice.owner.email);
                        showNoTitleDialogInfo(ownerEmail);
                    }
                }

                break;
            case R.id.nb_edit_rename_2:
            case R.id.ll_edite_name:
                // Tapping the name only shows the shared-device notice when it applies; owners
                // edit the name in place.
                isSharedDevice();
                break;
            case R.id.nb_reportinterval_select:
            case R.id.nb_reportinterval_txt:
            case R.id.nb_reportinterval_descript:
                if (!isSharedDevice()) {
                    Intent intent = new Intent(activity, ReportIntervalActivity.class);
                    intent.putExtra("imei", imei);
                    intent.putExtra("mac", mac);
                    startActivity(intent);
                }
                break;
            case R.id.nb_workingmode_select:
            case R.id.nb_workingmode_txt:
            case R.id.nb_workingmode_descript:
                if (!isSharedDevice()) {
                    Intent intentModeActivity = new Intent();
                    intentModeActivity.putExtra("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS", mac);
                    intentModeActivity.putExtra("workingMode", mainDevice.workingMode);
                    intentModeActivity.putExtra("mac", mac);
                    intentModeActivity.putExtra("imei", imei);
                    intentModeActivity.putExtra("action", 0);
                    intentModeActivity.setClass(mContext, DeviceWorkingModeActivity.class);
                    startActivityForResult(intentModeActivity, REQUEST_CATEGORY_ACTIVITY_CODE);
                }
                break;
            case R.id.nb_ringtone_select:
            case R.id.nb_ringtone_txt:
            case R.id.nb_ringtone_select_txt:
                if (!isSharedDevice()) {
                    // The ringtone screen needs the device connected, and it receives the tone,
                    // tone count and charge-tone values reported so far.
                    boolean nbConnected = mService.getNBConnectState(mac);
                    if (nbConnected) {
                        Intent intentRingtone = new Intent();
                        intentRingtone.putExtra("mac", mac);
                        intentRingtone.putExtra("imei", imei);
                        intentRingtone.putExtra("RingToneID", deviceRingtone.ringTone);
                        intentRingtone.putExtra("RingToneMax", deviceRingtone.ringToneSum);
                        intentRingtone.putExtra("ChargeRingTone", isChargeRingtone);
                        intentRingtone.putExtra("isChargeRingtoneDisplay", isChargeRingtoneDisplay);
                        intentRingtone.setClass(mContext, DeviceRingtoneActivity.class);
                        startActivityForResult(intentRingtone, REQUEST_RINGTONE_ACTIVITY_CODE);
                    } else {
                        ShowNeedConnectedBLE();
                    }
                }
                break;
            case R.id.nb_firmware:
            case R.id.nb_firmware_rl:
            case R.id.nb_firmware_verson:
                if (!isSharedDevice()) {
                    // Does nothing until a check has set isUpgread. The newer hardware types take
                    // the V2 update screen, which also needs fotaState above 0; other types take
                    // the N91 screen. This branch makes the same decisions as handleN52Upgrade and
                    // handle91Upgrade.
                    boolean isSpecialDevice = false;

                    if (("CUBE_GPS_V2".equals(mainDevice.hardware) || "CUBE_GPS_PRO".equals(mainDevice.hardware)
                            || "CUBE_GPS_PRO_S_G32".equals(mainDevice.hardware) || "CUBE_GPS_V2_S_G32W".equals(mainDevice.hardware)
                            || "CUBE_GPS_PRO_S_G32W".equals(mainDevice.hardware) || "CUBE_GPS_PRO_S_M64".equals(mainDevice.hardware)
                            || "CUBE_GPS_PRO_2".equals(mainDevice.hardware))) {
                        isSpecialDevice = true;
                    }
                    boolean isSpecialDevice2 = mService.getNBConnectState(mac);
                    int bleverson = StringsubstrUtil.getBleUpgread(mainDevice.firmware);

                    LogUtils.i("isSpecialDevice", "" + isSpecialDevice);
                    int fotaState = mService.getNBFOTAState(mac);
                    if (isUpgread) {
                        // N52 path: when both kinds of update were found on newer hardware, a
                        // disconnected device gets the NCS update over the network and a connected
                        // one the V2 update. Older hardware updates only while connected.
                        if ("N52".equals(UpdataType)) {
                            if (isSpecialDevice) {
                                if (isN52Dfu && is91NcsDfu) {
                                    if (!isSpecialDevice2) {
                                        showNcsFota(mac, imei, mainDevice.name);
                                    } else {
                                        if (isSpecialDevice2) {
                                            if (fotaState > 0) {
                                                showV2N91FOTA(mac, imei, 0, "N52");
                                            }
                                        }
                                    }
                                } else {
                                    if (fotaState > 0) {
                                        showV2N91FOTA(mac, imei, 0, "N52");
                                    }
                                }
                            } else {
                                if (isSpecialDevice2) {
                                    showN91FOTA(mac, imei, 0, "N52");
                                }
                            }
                        } else if ("91".equals(UpdataType)) {
                            if (isSpecialDevice) {
                                if (isSpecialDevice2) {
                                    if (fotaState > 0) {
                                        showV2N91FOTA(mac, imei, 0, type);
                                    }
                                } else {
                                    showNcsFota(mac, imei, mainDevice.name);
                                }
                            } else {
                                if (isSpecialDevice2) {
                                    showN91FOTA(mac, imei, 0, type);
                                } else {
                                    showConnectDeviceMsg("Please connect Cube device");
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.nb_imei_select:
            case R.id.nb_imei_descript:
                // Cycles 0 to 5, matching the six cases in showSelectedInfoRow. The sixth tap wraps
                // back to SN.
                selectIndex++;
                if (selectIndex >= 6) {
                    selectIndex = 0;
                }
                showSelectedInfoRow();
                break;
            case R.id.edrx_go_rl:
            case R.id.edrx_go_btn:
            case R.id.psm_stats_tx:
                // The eDRX row, its button and the PSM status all open the same PSM settings
                // screen.
                if (!isSharedDevice()) {
                    Intent edrxintent = new Intent(activity, PSMSteeingActivity.class);
                    edrxintent.putExtra("imei", imei);
                    edrxintent.putExtra("mac", mac);
                    startActivity(edrxintent);
                }
                break;
            case R.id.nb_show_ble_name_rl:
            case R.id.nb__blename_hind_button:
            case R.id.nb_blename_hind_descript:
                if (!isSharedDevice()) {
                    Intent bleNameHindIntent = new Intent(activity, DeviceBleNameSetHind.class);
                    bleNameHindIntent.putExtra("imei", imei);
                    bleNameHindIntent.putExtra("mac", mac);
                    startActivity(bleNameHindIntent);

                }
                break;
            case R.id.nb_iv_dev_image:
                if (!isSharedDevice()) {
                    showImagePicker();
                }
                break;
            // Delete needs no shared check. A shared device is only unlinked, after a plain
            // confirmation. An owned device with an active subscription, or with a next
            // subscription queued, goes to the subscription-aware delete screen. Any other owned
            // device gets the plain confirmation.
            case R.id.nb_tv_delete:

                if (mainDevice.owner != null) {
                    showDeleteNBNoStripe();
                } else {
                    // Active means a subscription exists, isCanceled is null or false, and its
                    // status is not "canceled".
                    if (mainDevice.nbCurrentSubscription != null
                            && (mainDevice.nbCurrentSubscription.isCanceled == null || !mainDevice.nbCurrentSubscription.isCanceled)
                            && !"canceled".equals(mainDevice.nbCurrentSubscription.status)) {
                        Intent intent = new Intent(activity, DeviceDelStripeActivity.class);
                        intent.putExtra("imei", imei);
                        intent.putExtra("mac", mac);
                        intent.putExtra("defaultCardID", defaultCardID);
                        startActivity(intent);
                    } else {
                        if (mainDevice.nbNextSubscription == null) {
                            showDeleteNBNoStripe();
                        } else {
                            Intent intent = new Intent(activity, DeviceDelStripeActivity.class);
                            intent.putExtra("imei", imei);
                            intent.putExtra("mac", mac);
                            intent.putExtra("defaultCardID", defaultCardID);
                            startActivity(intent);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same decision as the N52 branch in doClick, taking the connection and FOTA state as
     * arguments instead of reading them itself.
     */
    private void handleN52Upgrade(DeviceModel device, String mac, String imei, boolean isSpecialDevice, boolean isConnected, int bleverson, int fotaState) {
        if (isSpecialDevice) {
            if (isN52Dfu && is91NcsDfu) {
                if (!isConnected) {
                    showNcsFota(mac, imei, device.name);
                } else if (isConnected && fotaState > 0) {
                    showV2N91FOTA(mac, imei, 0, "N52");
                }
            } else if (fotaState > 0) {
                showV2N91FOTA(mac, imei, 0, "N52");
            }
        } else if (isConnected) {
            showN91FOTA(mac, imei, 0, "N52");
        }
    }

    /**
     * Same decision as the "91" branch in doClick: connected newer hardware with fotaState above 0
     * gets the V2 screen, disconnected newer hardware the NCS screen, and older hardware the N91
     * screen or a connect prompt.
     */
    private void handle91Upgrade(DeviceModel device, String mac, String imei, String type, boolean isSpecialDevice, boolean isConnected, int bleverson, int fotaState) {
        if (isSpecialDevice) {
            if (isConnected && fotaState > 0) {
                showV2N91FOTA(mac, imei, 0, type);
            } else if (!isConnected) {
                showNcsFota(mac, imei, device.name);
            }
        } else {
            if (isConnected) {
                showN91FOTA(mac, imei, 0, type);
            } else {
                showConnectDeviceMsg("Please connect Cube device");
            }
        }
    }

    /**
     * Sets the label for selectIndex and shows the matching field. A null field leaves the
     * previous value, so the row can pair a new label with an old value.
     */
    public void showSelectedInfoRow() {
        switch (selectIndex) {
            case 0:
                nb_imei_txt.setText("SN");
                if (mainDevice.sn != null) {
                    nb_imei_descript.setText(mainDevice.sn);
                }
                break;
            case 1:
                nb_imei_txt.setText("IMEI");
                if (mainDevice.imei != null) {
                    nb_imei_descript.setText(mainDevice.imei);
                }
                break;
            case 2:
                nb_imei_txt.setText("ICCID");
                if (mainDevice.iccid != null) {
                    nb_imei_descript.setText(mainDevice.iccid);
                }
                break;
            case 3:
                nb_imei_txt.setText("HardwareVersion");
                if (mainDevice.hardware != null) {
                    nb_imei_descript.setText(mainDevice.hardware);
                }
                break;
            case 4:
                nb_imei_txt.setText("NCS Version");
                if (mainDevice.ncsVersion != null) {
                    nb_imei_descript.setText(mainDevice.ncsVersion);
                }
                break;
            case 5:
                nb_imei_txt.setText("Modem Version");
                if (mainDevice.modemVersion != null) {
                    nb_imei_descript.setText(mainDevice.modemVersion);
                }
                break;
        }
    }

    /**
     * Dismisses any dialog this field already shows, so repeated taps do not stack dialogs.
     */
    void showNoTitleDialogInfo(String info) {
        if (selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing()) {
            selfNoTitleSingleButtonDialog.dismiss();
        }
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(info);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }

    /**
     * Same single-instance rule as above, for the titled dialog.
     */
    void showDialogInfo(int title, CharSequence info) {
        if (selfSingleButtonDialog != null && selfSingleButtonDialog.isShowing()) {
            selfSingleButtonDialog.dismiss();
        }
        selfSingleButtonDialog = new SelfSingleButtonDialog(mContext);
        selfSingleButtonDialog.setTitle(title);
        selfSingleButtonDialog.setMessage(info);
        selfSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSingleButtonDialog.dismiss();
            }
        });
        selfSingleButtonDialog.show();
    }


    /**
     * Matches by substring of the language code, tested in this order. Spanish, Italian and French
     * give 3, Japanese gives 2, and Portuguese, German and all others give 0. For example, "es"
     * returns 3 at the first test.
     */
    private int getLanguageEnv() {
        String curLanguage = Locale.getDefault().getLanguage();
        if (curLanguage.toLowerCase().contains("es")) {
            return 3;
        }
        if (curLanguage.toLowerCase().contains("it")) {
            return 3;
        }
        if (curLanguage.toLowerCase().contains("pt")) {
            return 0;
        }
        if (curLanguage.toLowerCase().contains("ja") || curLanguage.toLowerCase().contains("jp")) {
            return 2;
        }
        if (curLanguage.toLowerCase().contains("de")) {
            return 0;
        }
        if (curLanguage.toLowerCase().contains("fr")) {
            return 3;
        }

        return 0;


    }

    /**
     * Needs the bound service; the dialog starts from the mode label currently shown.
     */
    private void ShowCategoryDialog() {
        if (mService == null) {
            return;
        }
        if (selfCategoryDialog != null) {
            if (selfCategoryDialog.isShowing()) {
                selfCategoryDialog.dismiss();
                selfCategoryDialog = null;
            }
        }
        String category = mWorkMode.getText() + "";
        selfCategoryDialog = new SelfCategoryDialog(mContext, category, mac);
        selfCategoryDialog.setNoOnclickListener(new SelfCategoryDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfCategoryDialog.dismiss();
            }
        });
        selfCategoryDialog.show();
    }


    /**
     * An empty path shows the placeholder drawable. Glide shows that placeholder while loading and
     * also if the load fails.
     */
    private void updateImage(final String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            // A path containing the uploads segment is a server-relative address and is prefixed
            // with the server base; any other path, such as a local file path, is loaded as given.
            String url = imagePath.contains("modules/devices/img/uploads/") ? "https://net.devicehost.example/" + imagePath : imagePath;
            Log.e("updatapath", url);
            Glide.with(mContext).load(url).dontAnimate().error(R.drawable.addphoto).placeholder(R.drawable.addphoto).into(ivDevImage);

        } else {
            Glide.with(mContext).load(R.drawable.addphoto).dontAnimate().error(R.drawable.addphoto).placeholder(R.drawable.addphoto).into(ivDevImage);
        }


    }

    /**
     * Created while the activity's fields are initialised on the main thread, so messages sent
     * from the background thread in onResume are handled there. Message 2 loads the saved image
     * path.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {

                String p = SharedPreferencesHelper.getInstance().getString(mac + "ImagePath");
                updateImage(p);
            }
        }
    };


    /**
     * Both SDK branches behave the same. Without media permission, the permission screen opens;
     * otherwise a two-item sheet offers the camera or the gallery, and both open the picker for
     * REQUEST_CODE_PHOTO.
     */
    private void showImagePicker() {
        final String[] items = new String[]{getString(R.string.action_sheet_2), getString(R.string.action_sheet_3)
        };
        LogUtils.i("hasSelfPermissions", "hasSelfPermissions showImagePicker");
        ActionSheetDialog.OnSheetItemClickListener itemClickListener = new ActionSheetDialog.OnSheetItemClickListener() {

            public void onClick(int which) {
                if (which == 1) {
                    //Take Photo
                    Intent intent = new Intent(activity, ImageGridActivity.class);
                    // The TAKE extra makes the picker open the camera; without it the picker shows
                    // the gallery grid.
                    intent.putExtra("TAKE", true);
                    startActivityForResult(intent, REQUEST_CODE_PHOTO);
                }
                if (which == 2) {
                    //From Gallery
                    Intent intent = new Intent(activity, ImageGridActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PHOTO);

                }
            }
        };

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionsManager.hasMediaPermissions(mContext)) {
                Intent intent = new Intent(mContext, NBCameraPermissionActivity.class);
                startActivity(intent);
            } else {
                new ActionSheetDialog(activity).builder().setCancelable(true).setTitle(getString(R.string.action_sheet_1)).setCanceledOnTouchOutside(true).addSheetItem(items[0], ActionSheetDialog.SheetItemColor.Red, itemClickListener).addSheetItem(items[1], ActionSheetDialog.SheetItemColor.Blue, itemClickListener).show();
            }
        } else {
            if (!PermissionsManager.hasMediaPermissions(mContext)) {
                Intent intent = new Intent(mContext, NBCameraPermissionActivity.class);
                startActivity(intent);
            } else {
                new ActionSheetDialog(activity).builder().setCancelable(true).setTitle(getString(R.string.action_sheet_1)).setCanceledOnTouchOutside(true).addSheetItem(items[0], ActionSheetDialog.SheetItemColor.Red, itemClickListener).addSheetItem(items[1], ActionSheetDialog.SheetItemColor.Blue, itemClickListener).show();
            }
        }

    }

    /**
     * Confirming calls removeNBBound for this device, which chooses unbinding or unsharing from
     * the owner field.
     */
    private void showDeleteNBNoStripe() {
        deleteConfirmDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        deleteConfirmDialog.setMessage(R.string.del_device_dialog);
        deleteConfirmDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                deleteConfirmDialog.dismiss();
                removeNBBound(mac, mainDevice);
            }
        });
        deleteConfirmDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                deleteConfirmDialog.dismiss();
            }
        });
        deleteConfirmDialog.show();
    }

    /**
     * The first sheet item removes the device; the second opens the current-plan screen instead.
     */
    private void showDeleteNBStripe() {

        final String[] items = new String[]{
                getString(R.string.del_nb_device_dialog), getString(R.string.del_nb_device_continue)
        };

        ActionSheetDialog.OnSheetItemClickListener itemClickListener = new ActionSheetDialog.OnSheetItemClickListener() {

            public void onClick(int which) {
                if (which == 1) {
                    removeNBBound(mac, mainDevice);
                }
                if (which == 2) {
                    Intent intentAB = new Intent();
                    intentAB.putExtra("mac", mac);
                    intentAB.putExtra("imei", imei);
                    intentAB.putExtra("defaultCardID", defaultCardID);
                    intentAB.setClass(mContext, NewDeviceStripeCurrentPlanActivity.class);
                    startActivity(intentAB);
                }
            }
        };
        new ActionSheetDialog(activity).builder().setCancelable(true).setTitle(getString(R.string.del_nb_device_title)).setCanceledOnTouchOutside(true).addSheetItem(items[0], ActionSheetDialog.SheetItemColor.Red, itemClickListener).addSheetItem(items[1], ActionSheetDialog.SheetItemColor.Blue, itemClickListener).show();

    }

    private void Command_UploadNBImage(final String mac, String path) {

        // The local path is stored and sent to the service before the upload, so the image shows
        // even if the upload fails.
        SharedPreferencesHelper.getInstance().put(mac + "ImagePath", path);

        if (mService != null) {
            mService.setNBNewImagePath(mac, path);

        }

        LogUtils.i("reportImageCallback", "reportImageCallback ready ");
        // The endpoint uses the server's device id, so mainDevice must have come from the server
        // or the database.
        String ab = "api/devices/" + mainDevice._id + "/picture";
        Api.uploadFile(mContext, ab, path, new StringCallback() {
            @Override

            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        String body = response.body();
                        Gson gson = new Gson();
                        UploadFile deviceModel = gson.fromJson(body, UploadFile.class);
                        // When the server answers "ok", the stored path is replaced by the server
                        // URL, which updateImage later prefixes. A reply that is not JSON keeps
                        // the local path.
                        if ("ok".equals(deviceModel.getMessage())) {
                            SharedPreferencesHelper.getInstance().put(mac + "ImagePath", deviceModel.getDeviceImageURL());
                            LogUtils.i("reportImageCallback", "reportImageCallback ok " + deviceModel.getDeviceImageURL());
                        }
                    } catch (JsonSyntaxException ignored) {
                    }
                }
            }
        });

    }

    private retrofit2.Callback<ResponseBody> responseBodyCallback(final String imagePath, final String mac) {
        return new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        };
    }


    /**
     * Stores the latest result flag reported by the key provider.
     */
    @Override
    public void onStringResponse(String string, boolean stripeResult) {
        this.stripeResult = stripeResult;
    }


    /**
     * The three data requests only enqueue network calls, so onPostExecute runs refreshStripeUI
     * with whatever record is current. When the device reply arrives later, it posts the 2050
     * event, which repeats that refresh with the server copy.
     */
    class Mytask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            getStripePayment();
            refreshStripeDeviceModel();
            getFenceList();
            // The test-plan reply is only parsed and logged; nothing on screen depends on it.
            Api.getTestPlanByimei(mContext, imei, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    String schedulesStr = response.body().toString();
                    Gson gson = new Gson();
                    Schedules.SchdulesData schdulesData = gson.fromJson(schedulesStr, Schedules.SchdulesData.class);
                    LogUtils.i("NBTrackerSettings", "schdulesData=" + schdulesData.toString());
                    LogUtils.i("NBTrackerSettings", "jsonData=" + schedulesStr.toString());
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            refreshStripeUI();
        }
    }

    private void getStripePayment() {
        LogUtils.i(TAG, " getStripePayment: getStripePayment: " + imei);
        Api.getStripePaymentMethodsByCustomer(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, " getStripePayment: onResponse: " + imei);
                if (response.isSuccessful()) {
                    try {
                        String body = response.body();
                        JSONObject jsonBody = new JSONObject(body);
                        JSONArray payments = jsonBody.getJSONArray("payments");
                        // Each payment method is added to the list. An entry counts as default
                        // when its JSON text contains "is_default" anywhere. lastCardID ends on
                        // the last entry, so with three cards and none marked default it holds the
                        // third card's id.
                        for (int i = 0; i < payments.length(); i++) {
                            JSONObject obj = payments.getJSONObject(i);
                            PaymentMethod paymentMethod = PaymentMethod.fromJson(obj);
                            paymentMethodList.add(paymentMethod);
                            if (obj.toString().contains("is_default")) {
                                defaultCardID = paymentMethod.id;
                            }
                            lastCardID = paymentMethod.id;
                        }
                        LogUtils.i(TAG, " getStripePayment: onResponse: defaultCardID " + defaultCardID);
                        // With no default card, the posted event makes updateDefaultCard promote
                        // lastCardID on the main thread.
                        if (defaultCardID == null) {
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.imei = imei;
                            deviceScannState.scannState = REQUEST_EVENT_UPDATE_DEFAULT_CARD;
                            EventBus.getDefault().post(deviceScannState);
                        }

                    } catch (JSONException ignored) {
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtils.i(TAG, " getStripePayment: onFailure: " + imei);
            }
        });
    }

    private void refreshStripeDeviceModel() {
        Api.getDeviceInfoByImei(mContext, imei, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Replaces the record with the server copy and saves it, then asks for a plan-row
                // refresh through the 2050 event and updates the sharing row.
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        String body = response.body();
                        JSONObject jsonBody = new JSONObject(body);
                        DeviceModel deviceModel = new Gson().fromJson(jsonBody.toString(), DeviceModel.class);
                        mainDevice = deviceModel;
                        deviceModelDao.add(mainDevice);
                        DeviceScannState deviceScannState = new DeviceScannState();
                        deviceScannState.imei = imei;
                        deviceScannState.scannState = REQUEST_EVENT_STRIPE;
                        EventBus.getDefault().post(deviceScannState);
                        LogUtils.i(TAG, " shareWith: refreshListAB: " + jsonBody.toString());
                        boolean isShared = mainDevice.shareWith != null;
                        shareState(isShared);
                    } catch (JSONException ignored) {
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
     * Only the annual, monthly and trial plan codes have labels. A missing subscription or plan
     * code blanks the row, and an unknown code leaves the previous text.
     */
    private void refreshStripeUI() {
        if (mainDevice != null) {
            if (mainDevice.nbCurrentSubscription == null || mainDevice.nbCurrentSubscription.planCd == null) {
                mPlanDescript.setText("");
            } else {
                String start = TimeUtil.dateToMonthDayYear_YY(mainDevice.nbCurrentSubscription.startDate);
                String end = TimeUtil.dateToMonthDayYear_YY(mainDevice.nbCurrentSubscription.endDate);

                if ("Annual Plan".equals(mainDevice.nbCurrentSubscription.planCd)) {
                    mPlanDescript.setText(R.string.stripe_annual);
                } else if ("Monthly Plan".equals(mainDevice.nbCurrentSubscription.planCd)) {
                    mPlanDescript.setText(R.string.stripe_monthly);
                } else if ("Trial Plan".equals(mainDevice.nbCurrentSubscription.planCd)) {
                    mPlanDescript.setText(R.string.stripe_trail);
                }
            }
        } else {
            mPlanDescript.setText("");
        }
    }

    /**
     * The last listed card becomes the default, locally and on the server; the server's reply is
     * not checked.
     */
    private void updateDefaultCard() {
        defaultCardID = lastCardID;
        Api.updateStripeCustomerDefaultPaymentmethod(mContext, defaultCardID, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }
        });
    }

    /**
     * An owned device is unbound on the server by mac. A shared one has its share removed by owner
     * id. Both replies count as success only when the body parses and has a result; the device is
     * then deleted locally, other screens are told, and the device list replaces this screen.
     */
    private void removeNBBound(String mac, final DeviceModel deviceModel) {
        if (deviceModel.owner == null) {
            // The body is {"mac": ...}; if building the JSON fails, an empty string is sent.
            String reportdata = "";
            JSONObject data = new JSONObject();
            try {
                data.put("mac", mac);
                reportdata = data.toString();
            } catch (JSONException e) {

            }
            Api.updateDeviceInfo(mContext, "api/status/unbind", reportdata, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            String body = response.body();
                            ResultMessageBean resultMessageBean = new Gson().fromJson(body, ResultMessageBean.class);
                            if (resultMessageBean != null && resultMessageBean.getResult() != null) {
                                LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                                deviceModelDao.delete(deviceModel);
                                NetMessageEvent netMessageEvent = new NetMessageEvent();
                                netMessageEvent.setRequest("request unbound nb device ");
                                netMessageEvent.setMacAddress(deviceModel.mac);
                                EventBus.getDefault().post(netMessageEvent);
                                Intent intent = new Intent(activity, NewDeviceListActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                cancelWaitDialog();
                            }
                        } catch (JsonSyntaxException ignored) {
                        }
                    } else {
                        cancelWaitDialog();
                    }
                }

            });
        } else {
            Api.removeShareDeviceById(mContext, deviceModel.owner.id, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            String body = response.body();
                            ResultMessageBean resultMessageBean = new Gson().fromJson(body, ResultMessageBean.class);
                            if (resultMessageBean != null && resultMessageBean.getResult() != null) {
                                LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                                deviceModelDao.delete(deviceModel);
                                NetMessageEvent netMessageEvent = new NetMessageEvent();
                                netMessageEvent.setRequest("request unbound nb device ");
                                netMessageEvent.setMacAddress(deviceModel.mac);
                                EventBus.getDefault().post(netMessageEvent);
                                Intent intent = new Intent(activity, NewDeviceListActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                cancelWaitDialog();
                            }
                        } catch (JsonSyntaxException ignored) {
                        }
                    } else {
                        cancelWaitDialog();
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    cancelWaitDialog();
                }
            });
        }
        // The wait dialog is shown after the request is queued. The failure branches close it, and
        // success leaves the screen.
        showWaitDialog();
    }

    /**
     * The same removal steps as removeNBBound, for a Retrofit call whose body is already decoded.
     */
    private retrofit2.Callback<ResultMessageBean> removeDeviceCallback(final DeviceModel deviceModel) {
        return new retrofit2.Callback<ResultMessageBean>() {
            @Override
            public void onResponse(Call<ResultMessageBean> call, retrofit2.Response<ResultMessageBean> response) {
                ResultMessageBean resultMessageBean = response.body();
                if (resultMessageBean != null && resultMessageBean.getResult() != null) {
                    LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                    deviceModelDao.delete(deviceModel);
                    NetMessageEvent netMessageEvent = new NetMessageEvent();
                    netMessageEvent.setRequest("request unbound nb device ");
                    netMessageEvent.setMacAddress(deviceModel.mac);
                    EventBus.getDefault().post(netMessageEvent);
                    Intent intent = new Intent(activity, NewDeviceListActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    cancelWaitDialog();
                }
            }

            @Override
            public void onFailure(Call<ResultMessageBean> call, Throwable t) {
                cancelWaitDialog();
            }
        };
    }

    /**
     * Dismisses an earlier copy before showing the notice that the device must be connected over
     * BLE.
     */
    private void ShowNeedConnectedBLE() {
        if (selfSignleButtonDialog != null && selfSignleButtonDialog.isShowing()) {
            selfSignleButtonDialog.dismiss();
        }
        selfSignleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfSignleButtonDialog.setMessage(R.string.need_connected_ble);
        selfSignleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSignleButtonDialog.dismiss();
            }
        });
        selfSignleButtonDialog.show();
    }

    /**
     * Replaces any earlier dialog. Confirming sends the power-off command through the service and
     * then logs the action to the server.
     */
    private void showPowerOffNB() {
        if (powerOffTrackerDialog != null) {
            powerOffTrackerDialog.dismiss();
            powerOffTrackerDialog = null;
        }
        powerOffTrackerDialog = new SelfDoubleButtonDialog(mContext);
        powerOffTrackerDialog.setTitle(R.string.category_3);
        powerOffTrackerDialog.setMessage(R.string.category_4);
        powerOffTrackerDialog.setYesOnclickListener(R.string.ok, new SelfDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                powerOffTrackerDialog.dismiss();
                mService.gpsPowerOff(mac);
                onclikpoweroff("APP_Poweroff_oclick");
            }
        });
        powerOffTrackerDialog.setNoOnclickListener(R.string.cancel, new SelfDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                powerOffTrackerDialog.dismiss();
            }
        });
        powerOffTrackerDialog.show();
    }

    private void safePlaceState(boolean enable) {
        if (enable) {
            mSafePlaceDescript.setText(R.string.on);
        } else {
            mSafePlaceDescript.setText(R.string.off);
        }
    }

    private void alertState(boolean enable) {
        if (enable) {
            mAlertState.setText(R.string.on);
        } else {
            mAlertState.setText(R.string.off);
        }
    }

    private void sosState(boolean enable) {
        if (enable) {
            mSOSState.setText(R.string.on);
        } else {
            mSOSState.setText(R.string.off);
        }
    }

    /**
     * Also reveals the fence row, which onCreate hides until the fence list or a fence screen
     * result arrives.
     */
    private void virtualState(boolean enable) {
        if (enable) {
            mVirtualState.setText(R.string.on);
        } else {
            mVirtualState.setText(R.string.off);
        }
        mVirtualState.setVisibility(View.VISIBLE);
    }

    //share with info update here
    private void shareState(boolean enable) {
        // Writes the sharing row only for a device shared with this user, showing the owner's
        // email.
        String shareWithStr;
        if (mainDevice.owner != null) {
            shareWithStr = getString(R.string.device_49).replace("%s", mainDevice.owner.email);
            nb_sharing_txt.setText(getResources().getString(R.string.device_1) + shareWithStr);
        }

    }


    /**
     * Replaces the cached fence list with the reply and recomputes the fence row. A JSON error
     * keeps the entries parsed before it and still recomputes.
     */
    private void getFenceList() {
        Api.getFenseListByImei(mContext, imei, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200) {
                    try {
                        String body = response.body();
                        JSONObject jsonBody = new JSONObject(body);
                        Gson gson = new Gson();
                        JSONArray fenceList = jsonBody.getJSONArray("list");
                        deviceFenceBeanList.clear();
                        for (int k = 0; k < fenceList.length(); k++) {
                            DeviceFenceBean list = gson.fromJson(fenceList.getJSONObject(k).toString(), DeviceFenceBean.class);
                            deviceFenceBeanList.add(list);
                        }
                    } catch (JSONException ignored) {
                    }
                    boolean virtualflag = isVirtualFlag();
                    virtualState(virtualflag);

                }
            }
        });
    }

    private List<DeviceFenceBean> deviceFenceBeanList = new ArrayList<>();

    /**
     * True if any enabled fence has an enter or exit alert. For example, a disabled fence with
     * both alerts on and an enabled fence with exit on gives true; enabled fences with both alerts
     * off give false.
     */
    private boolean isVirtualFlag() {
        boolean result = false;
        for (int k = 0; k < deviceFenceBeanList.size(); k++) {
            DeviceFenceBean deviceFenceBean = deviceFenceBeanList.get(k);
            if (deviceFenceBean.enable) {
                result |= deviceFenceBean.exitEnable | deviceFenceBean.enterEnable;
            }
        }
        return result;
    }

    /**
     * The "imei" extra takes the second argument, and callers pass the imei there. firmwareVersion
     * goes out as progressBarValue, and callers pass 0. An unset dfuDeviceName is sent as an empty
     * string.
     */
    private void showN91FOTA(String mac, String deviceName, int firmwareVersion, String FotaType) {
        if (TextUtils.isEmpty(dfuDeviceName)) {
            dfuDeviceName = "";
        }
        Intent nb91Intent = new Intent(mContext, DeviceFOTANBActivity.class);
        nb91Intent.putExtra("mac", mac);
        nb91Intent.putExtra("imei", deviceName);
        nb91Intent.putExtra("progressBarValue", firmwareVersion);
        nb91Intent.putExtra("dfuName", dfuDeviceName);
        nb91Intent.putExtra("fotaType", FotaType);
        nb91Intent.putExtra("dfuPosition", dfuPosition);
        startActivity(nb91Intent);
    }

    /**
     * Same extras as showN91FOTA, but it opens the V2 update screen.
     */
    private void showV2N91FOTA(String mac, String deviceName, int firmwareVersion, String FotaType) {
        if (TextUtils.isEmpty(dfuDeviceName)) {
            dfuDeviceName = "";
        }
        Intent GPSV2Intent = new Intent(mContext, DeviceGPSV2FOTANBActivity.class);
        GPSV2Intent.putExtra("mac", mac);
        GPSV2Intent.putExtra("imei", deviceName);
        GPSV2Intent.putExtra("progressBarValue", firmwareVersion);
        GPSV2Intent.putExtra("dfuName", dfuDeviceName);
        GPSV2Intent.putExtra("fotaType", FotaType);
        GPSV2Intent.putExtra("dfuPosition", dfuPosition);
        startActivity(GPSV2Intent);
    }

    /**
     * Opens the NCS update screen only when a check has set a positive target version; otherwise
     * the tap does nothing.
     */
    private void showNcsFota(String mac, String deviceName, String devicefotaName) {
        if (TextUtils.isEmpty(NcsFotaverion) || Integer.parseInt(NcsFotaverion) <= 0) {
            return;
        }
        Intent NcsIntent = new Intent(mContext, NCSFOTANBActivity.class);
        NcsIntent.putExtra("mac", mac);
        NcsIntent.putExtra("imei", deviceName);
        NcsIntent.putExtra("dfuName", devicefotaName);
        NcsIntent.putExtra("NscVersion", NcsFotaverion);
        startActivity(NcsIntent);

    }


    /**
     * Runs from parseFromJson once the thresholds are loaded, and only for owned devices. It needs
     * the bound service, and a throw anywhere in it is caught there.
     */
    public void checkUpgread() {

        String firmName = mainDevice.firmware;
        // The newer types read the BLE part of the firmware through getBleUpgread. Other types
        // strip 'v' and the dots, so "v1.81" gives 181.
        int deviceVersion = 0;
        if (mainDevice.hardware.equals("CUBE_GPS_V2")) {
            deviceVersion = StringsubstrUtil.getBleUpgread(mainDevice.firmware);
        } else if (mainDevice.hardware.equals("CUBE_GPS_PRO")) {
            deviceVersion = StringsubstrUtil.getBleUpgread(mainDevice.firmware);

        } else if (mainDevice.hardware.equals("CUBE_GPS_PRO_2")) {
            deviceVersion = StringsubstrUtil.getBleUpgread(mainDevice.firmware);

        } else if (mainDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
            deviceVersion = StringsubstrUtil.getBleUpgread(mainDevice.firmware);

        } else if (mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32")) {
            deviceVersion = StringsubstrUtil.getBleUpgread(mainDevice.firmware);

        } else if (mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32W")) {
            deviceVersion = StringsubstrUtil.getBleUpgread(mainDevice.firmware);

        } else if (mainDevice.hardware.equals("CUBE_GPS_V2_S_G32W")) {
            deviceVersion = StringsubstrUtil.getBleUpgread(mainDevice.firmware);

        } else {
            deviceVersion = Integer.parseInt(firmName.replace("v", "").replace(".", ""));
        }
        // These checks run for every device, and each tests the hardware type itself. The legacy
        // checks below can then overwrite UpdataType with "N52", and checkN91NCSModeFWFOTA can
        // overwrite it again with "91".
        cheNcs91ProUpgread(mac);
        checkeProNcs(mac);

        if (!TextUtils.isEmpty(mainDevice.hardware)) {
            if (mainDevice.hardware.equals("CUBE_GPS_V2")) {
                cheNcs91V2Upgread(mac);
                // A connected V2 device with a BLE version below 69 gets an N52 update in slot 23,
                // and the service is told it may update.
                if (deviceVersion < Integer.parseInt("69") && mService.getNBConnectState(mac)) {
                    dfuPosition = 23;
                    dfuMac = mac;
                    nb_message_mark.setVisibility(View.VISIBLE);
                    isUpgread = true;
                    isN52Dfu = true;
                    UpdataType = "N52";
                    mService.setCandfu(mac, true, dfuPosition);
                }
            } else {
                // Legacy tables: each hardware and carrier pair has a slot and a threshold written
                // as a version string and stripped the same way as the firmware, so "1.69"
                // compares as 169. A device below the threshold is marked for an N52 update in
                // that slot.
                int countStr = Constant.countStrTest(firmName, ".");
                LogUtils.i("dotCnt", "" + countStr);
                if (countStr == 1) {
                    if (!TextUtils.isEmpty(mainDevice.hardware)) {
                        if (mainDevice.hardware.equals("CUBE_GPS_V1.0_A")) {
                            if (mainDevice.carriers.equalsIgnoreCase("CHA")) {
                                dfuPosition = 0;
                                if (deviceVersion < Integer.parseInt("1.69".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 0);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            } else if (mainDevice.carriers.equalsIgnoreCase("USA")) {
                                dfuPosition = 1;
                                if (deviceVersion < Integer.parseInt("1.70".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 1);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            }
                        } else if (mainDevice.hardware.equals("CUBE_GPS_V1.0_B")) {
                            if (mainDevice.carriers.equalsIgnoreCase("CHA")) {
                                dfuPosition = 2;
                                if (deviceVersion < Integer.parseInt("1.81".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 2);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            }
                            if (mainDevice.carriers.equalsIgnoreCase("CHA-T")) {
                                dfuPosition = 26;
                                if (deviceVersion < Integer.parseInt("1.81".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 26);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            } else if (mainDevice.carriers.equalsIgnoreCase("USA")) {
                                dfuPosition = 3;
                                if (deviceVersion < Integer.parseInt("1.81".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 3);
                                    isUpgread = true;
                                    UpdataType = "N52";
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    LogUtils.i(TAG, "deviceVersion" + deviceVersion);
                                }
                            } else if (mainDevice.carriers.equalsIgnoreCase("TRUPHONE")) {
                                LogUtils.i("HW_CUBE_B_GPS_TRACKER", "HW_CUBE_B_GPS_TRACKER");
                                dfuPosition = 20;
                                if (deviceVersion < Integer.parseInt("1.86".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 21);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            }
                        } else if (mainDevice.hardware.equals("CUBE_GPS_V1.0_C")) {
                            LogUtils.i("hardware", "HW_CUBE_C_GPS_TRACKER");
                            if (mainDevice.carriers.equalsIgnoreCase("TRUPHONE")) {
                                dfuPosition = 22;
                                if (deviceVersion < Integer.parseInt("1.86".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 22);
                                    isUpgread = true;
                                    isN52Dfu = true;
                                    dfuMac = mac;
                                    UpdataType = "N52";
                                }
                            } else if (mainDevice.carriers.equalsIgnoreCase("CHA-T")) {
                                dfuPosition = 27;
                                if (deviceVersion < Integer.parseInt("1.86".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 27);
                                    isUpgread = true;
                                    isN52Dfu = true;
                                    dfuMac = mac;
                                    UpdataType = "N52";
                                }
                            }
                        }
                    } else if (countStr == 2) {
                        LogUtils.i("dotCnt222", "" + countStr);
                        if (mainDevice.hardware.equals("CUBE_GPS_V1.0_A")) {
                            dfuPosition = 0;
                            if (mainDevice.carriers.equalsIgnoreCase("CHA")) {
                                if (deviceVersion < Integer.parseInt("1.69.000".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 0);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            } else if (mainDevice.carriers.equalsIgnoreCase("USA")) {
                                dfuPosition = 1;
                                if (deviceVersion < Integer.parseInt("1.81.000".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 1);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            }
                        } else if (mainDevice.hardware.equals("CUBE_GPS_V1.0_B")) {
                            LogUtils.i("hardware", "HW_CUBE_B_GPS_TRACKER");
                            if (mainDevice.carriers.equalsIgnoreCase("CHA")) {
                                dfuPosition = 2;
                                if (deviceVersion < Integer.parseInt("1.81.000".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 2);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            }
                            if (mainDevice.carriers.equalsIgnoreCase("CHA-T")) {
                                dfuPosition = 26;
                                if (deviceVersion < Integer.parseInt("1.81".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 26);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            } else if (mainDevice.carriers.equalsIgnoreCase("USA")) {
                                dfuPosition = 3;
                                if (deviceVersion < Integer.parseInt("1.81.000".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 3);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            } else if (mainDevice.carriers.equalsIgnoreCase("TRUPHONE")) {
                                dfuPosition = 20;
                                if (deviceVersion < Integer.parseInt("1.86.000".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 20);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            }
                        } else if (mainDevice.hardware.equals("CUBE_GPS_V1.0_C")) {
                            LogUtils.i("hardware", "HW_CUBE_C_GPS_TRACKER");
                            if (mainDevice.carriers.equalsIgnoreCase("TRUPHONE")) {
                                dfuPosition = 22;
                                if (deviceVersion < Integer.parseInt("1.86".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 22);
                                    isUpgread = true;
                                    dfuMac = mac;
                                    isN52Dfu = true;
                                    UpdataType = "N52";
                                }
                            } else if (mainDevice.carriers.equalsIgnoreCase("CHA-T")) {
                                dfuPosition = 27;
                                if (deviceVersion < Integer.parseInt("1.86".replace("v", "").replace(".", ""))) {
                                    mService.setCandfu(mac, true, 27);
                                    isUpgread = true;
                                    isN52Dfu = true;
                                    dfuMac = mac;
                                    UpdataType = "N52";
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs last, so when it matches, UpdataType ends as "91" even after a legacy N52 match,
        // while isN52Dfu stays true.
        checkN91NCSModeFWFOTA(mac);

        // Shows the update mark whenever any check flagged an update.
        if (isUpgread) {
            nb_message_mark.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Uses the service's device details rather than the stored record. For one carrier and legacy
     * hardware, a radio version lacking the expected build marks an NCS update and a modem version
     * lacking 1.1.4 marks a modem update. When both match, type ends as "Modem".
     */
    private void checkN91NCSModeFWFOTA(String macValue) {
        String carriers;
        String hardware;
        String rv;

        if (nbDeviceBean != null) {
            carriers = nbDeviceBean.getCarriers();
            hardware = nbDeviceBean.getHardware();
            rv = nbDeviceBean.Rv;

            String modemVersion = nbDeviceBean.modemVersion;

            Log.i(TAG, "checkN91V1NCSModeFWFOTA " + carriers + " " + hardware + " " + rv + " " + modemVersion);

            if (!TextUtils.isEmpty(carriers) && !TextUtils.isEmpty(hardware) && !TextUtils.isEmpty(rv)) {
                if (carriers.equals("USA") && hardware.equals("CUBE_GPS_V1.0_B") && !rv.contains("N91RLNGA50")) {
                    mService.setisN91Candfu(macValue, true);
                    dfuMac = macValue;
                    type = "NCS";
                    isUpgread = true;
                    is91NcsDfu = true;
                    UpdataType = "91";
                    nb_message_mark.setVisibility(View.VISIBLE);
                }
            }

            if (!TextUtils.isEmpty(carriers) && !TextUtils.isEmpty(hardware) && !TextUtils.isEmpty(modemVersion)) {
                if (carriers.equals("USA") && hardware.equals("CUBE_GPS_V1.0_B") && !modemVersion.contains("1.1.4")) {
                    mService.setisN91ModemCandfu(macValue, true);
                    dfuMac = macValue;
                    type = "Modem";
                    isUpgread = true;
                    is91NcsDfu = true;
                    UpdataType = "91";
                    nb_message_mark.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * NCS check for one hardware type and three carriers. A version must be above 0 and below the
     * server's latest. For example, device 75 against a latest of 80 sets the target to "80".
     */
    private void cheNcs91ProUpgread(String macValue) {
        String carriers;
        String hardware;
        String rv;
        int ncsVersion = 0;
        if (mainDevice != null) {
            carriers = mainDevice.carriers;
            hardware = mainDevice.hardware;
            rv = mainDevice.ncsVersion;
            String firmware = mainDevice.firmware;

            Log.i(TAG, "checkN91V2NCSModeFWFOTA " + carriers + " " + hardware + " " + rv + " " + firmware);

            if (!TextUtils.isEmpty(carriers) && !TextUtils.isEmpty(hardware) && !TextUtils.isEmpty(rv)) {
                if (hardware.equals("CUBE_GPS_PRO")) {
                    if (carriers.equals("CHA")) {
                        // Integer.valueOf throws on text that is not numeric; the throw ends
                        // checkUpgread inside parseFromJson's catch and skips the remaining
                        // checks.
                        ncsVersion = Integer.valueOf(StringsubstrUtil.getPro_2NscVersion(rv));

                        LogUtils.i(TAG, "NCSVesion=" + ncsVersion);
                        if (ncsVersion < FW_CUBE_PRO_LAST_NCS_CHA_VERSION_NUM && ncsVersion > 0) {
                            NcsFotaverion = String.valueOf(FW_CUBE_PRO_LAST_NCS_CHA_VERSION_NUM);
                            mService.setisN91Candfu(macValue, true);
                            type = "NCS";
                            isUpgread = true;
                            is91NcsDfu = true;
                            UpdataType = "91";
                            nb_message_mark.setVisibility(View.VISIBLE);
                            dfuMac = macValue;
                        }

                    } else if (carriers.equals("TRUPHONE")) {
                        ncsVersion = Integer.valueOf(StringsubstrUtil.getPro_2NscVersion(rv));

                        LogUtils.i(TAG, "NCSVesion=" + ncsVersion);
                        if (ncsVersion < FW_CUBE_PRO_LAST_NCS_T_VERSION_NUM && ncsVersion > 0) {
                            NcsFotaverion = String.valueOf(FW_CUBE_PRO_LAST_NCS_T_VERSION_NUM);
                            mService.setisN91Candfu(macValue, true);
                            type = "NCS";
                            isUpgread = true;
                            is91NcsDfu = true;
                            UpdataType = "91";
                            nb_message_mark.setVisibility(View.VISIBLE);
                            dfuMac = macValue;
                        }

                    } else if (carriers.equals("ONOMONDO")) {
                        ncsVersion = Integer.valueOf(StringsubstrUtil.getPro_2NscVersion(rv));

                        LogUtils.i(TAG, "NCSVesion=" + ncsVersion);
                        if (ncsVersion < FW_CUBE_PRO_LAST_NCS_O_VERSION_NUM && ncsVersion > 0) {
                            NcsFotaverion = String.valueOf(FW_CUBE_PRO_LAST_NCS_O_VERSION_NUM);
                            mService.setisN91Candfu(macValue, true);
                            type = "NCS";
                            isUpgread = true;
                            is91NcsDfu = true;
                            UpdataType = "91";
                            nb_message_mark.setVisibility(View.VISIBLE);
                            dfuMac = macValue;
                        }

                    }

                }
            }
        }
    }

    /**
     * NCS checks for the newer types, chosen by hardware and then carrier. There is no "above 0"
     * guard, so a device reporting 0 is flagged whenever the threshold is positive. For example,
     * device 70 against a threshold of 75 sets the target to "75". Types not listed fall through
     * unchanged.
     */
    public void checkeProNcs(String macValue) {
        int ncsVersion = 0;
        String rv = null;
        if (mainDevice != null) {
            rv = mainDevice.ncsVersion;
        }
        switch (mainDevice.hardware) {

            case "CUBE_GPS_PRO_2":
                ncsVersion = Integer.valueOf(StringsubstrUtil.getPro_2NscVersion(rv));
                if (mainDevice.carriers.equals("CHA")) {
                    if (ncsVersion < FW_CUBE_GPS_PRO_S_2_LAST_NCS_CHA_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_GPS_PRO_S_2_LAST_NCS_CHA_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }

                } else if (mainDevice.carriers.equals("TRUPHONE")) {
                    if (ncsVersion < FW_CUBE_GPS_PRO_S_2_LAST_NCS_T_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_GPS_PRO_S_2_LAST_NCS_T_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }
                } else if (mainDevice.carriers.equals("ONOMONDO")) {
                    if (ncsVersion < FW_CUBE_GPS_PRO_S_2_LAST_NCS_O_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_GPS_PRO_S_2_LAST_NCS_O_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }
                }
                break;
            case "CUBE_GPS_PRO_S_M64":
                ncsVersion = Integer.valueOf(StringsubstrUtil.getPro_2NscVersion(rv));
                if (mainDevice.carriers.equals("CHA")) {
                    if (ncsVersion < FW_CUBE_GPS_PRO_S_M64_LAST_NCS_CHA_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_GPS_PRO_S_M64_LAST_NCS_CHA_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }
                } else if (mainDevice.carriers.equals("ONOMONDO")) {
                    if (ncsVersion < FW_CUBE_GPS_PRO_S_M64_LAST_NCS_0_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_GPS_PRO_S_M64_LAST_NCS_0_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }
                }
                break;
            case "CUBE_GPS_PRO_S_G32":
                ncsVersion = Integer.valueOf(StringsubstrUtil.getPro_2NscVersion(rv));
                if (mainDevice.carriers.equals("CHA")) {
                    if (ncsVersion < FW_CUBE_GPS_PRO_S_G32_LAST_NCS_CHA_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_GPS_PRO_S_G32_LAST_NCS_CHA_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }
                } else if (mainDevice.carriers.equals("ONOMONDO")) {
                    if (ncsVersion < FW_CUBE_GPS_PRO_S_G32_LAST_NCS_0_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_GPS_PRO_S_G32_LAST_NCS_0_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }
                }

                break;
            case "CUBE_GPS_PRO_S_G32W":
                ncsVersion = Integer.valueOf(StringsubstrUtil.getPro_2NscVersion(rv));
                if (mainDevice.carriers.equals("CHA")) {
                    if (ncsVersion < FW_CUBE_PRO_S_G32W_LAST_NCS_CHA_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_PRO_S_G32W_LAST_NCS_CHA_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }

                } else if (mainDevice.carriers.equals("ONOMONDO")) {
                    if (ncsVersion < FW_CUBE_PRO_S_G32W_LAST_NCS_O_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_PRO_S_G32W_LAST_NCS_O_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }
                } else if (mainDevice.carriers.equals("MONOGOTO")) {
                    if (ncsVersion < FW_CUBE_PRO_S_G32W_LAST_NCS_M_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_PRO_S_G32W_LAST_NCS_M_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }
                }
                break;
            case "CUBE_GPS_V2_S_G32W":
                // This type reads its version through getV2_S_NcsVersion, while the other cases
                // use getPro_2NscVersion.
                ncsVersion = Integer.valueOf(StringsubstrUtil.getV2_S_NcsVersion(rv));
                if (mainDevice.carriers.equals("CHA")) {
                    if (ncsVersion < FW_CUBE_GPS_V2_S_G32W_LAST_NCS_CHA_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_GPS_V2_S_G32W_LAST_NCS_CHA_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }
                } else if (mainDevice.carriers.equals("ONOMONDO")) {
                    if (ncsVersion < FW_CUBE_GPS_V2_S_G32W_LAST_NCS_0_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_GPS_V2_S_G32W_LAST_NCS_0_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }
                } else if (mainDevice.carriers.equals("MONOGOTO")) {
                    if (ncsVersion < FW_CUBE_GPS_V2_S_G32W_LAST_NCS_M_VERSION_NUM) {
                        NcsFotaverion = String.valueOf(FW_CUBE_GPS_V2_S_G32W_LAST_NCS_M_VERSION_NUM);
                        mService.setisN91Candfu(macValue, true);
                        type = "NCS";
                        isUpgread = true;
                        is91NcsDfu = true;
                        UpdataType = "91";
                        nb_message_mark.setVisibility(View.VISIBLE);
                        dfuMac = macValue;
                    }
                }
                break;
        }
    }


    /**
     * NCS check for the V2 type and two carriers, comparing the version from getV2_ProNscVersion
     * with the loaded thresholds. It needs carriers, hardware and ncsVersion all non-empty.
     */
    private void cheNcs91V2Upgread(String macValue) {
        String carriers;
        String hardware;
        String rv;
        int ncsVersion = 0;
        if (mainDevice != null) {
            carriers = mainDevice.getCarriers();
            hardware = mainDevice.getHardware();
            rv = mainDevice.ncsVersion;
            String firmware = mainDevice.firmware;
            if (!TextUtils.isEmpty(carriers) && !TextUtils.isEmpty(hardware) && !TextUtils.isEmpty(rv)) {
                if (hardware.equals("CUBE_GPS_V2")) {
                    if (carriers.equals("CHA")) {

                        ncsVersion = Integer.valueOf(StringsubstrUtil.getV2_ProNscVersion(mainDevice.ncsVersion));
                        if (ncsVersion < FW_CUBE_V2_LAST_NCS_CHA_VERSION_NUM) {
                            NcsFotaverion = String.valueOf(FW_CUBE_V2_LAST_NCS_CHA_VERSION_NUM);
                            LogUtils.i(TAG, "NcsFotaverion=" + FW_CUBE_V2_LAST_NCS_CHA_VERSION_NUM);
                            mService.setisN91Candfu(macValue, true);
                            type = "NCS";
                            isUpgread = true;
                            is91NcsDfu = true;
                            UpdataType = "91";
                            nb_message_mark.setVisibility(View.VISIBLE);
                            dfuMac = macValue;
                        }

                    } else if (carriers.equals("TRUPHONE")) {

                        ncsVersion = Integer.valueOf(StringsubstrUtil.getV2_ProNscVersion(mainDevice.ncsVersion));

                        if (ncsVersion < FW_CUBE_V2_LAST_NCS_T_VERSION_NUM) {
                            NcsFotaverion = String.valueOf(FW_CUBE_V2_LAST_NCS_T_VERSION_NUM);
                            LogUtils.i(TAG, "NCSVesion=" + NcsFotaverion);
                            mService.setisN91Candfu(macValue, true);
                            type = "NCS";
                            isUpgread = true;
                            is91NcsDfu = true;
                            UpdataType = "91";
                            nb_message_mark.setVisibility(View.VISIBLE);
                            dfuMac = macValue;
                        }
                    }
                }
            }
        }
    }


    /**
     * Reports the power-off to the server with the imei and the trigger name in the request path;
     * the reply is ignored.
     */
    public void onclikpoweroff(String str) {
        String url = "api/log/Poweroff?imei=" + imei + "?PoweroffType:" + str;
        Api.updateNBHistoryLog(mContext, url, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }
        });
    }

    /**
     * Closes any wait dialog first, so the error message is not hidden behind it.
     */
    private void showConnectDeviceMsg(String info) {
        cancelWaitDialog();
        ConnectDeviceSialog = new SelfNoTitleSingleButton_Error_Dialog(mContext);
        ConnectDeviceSialog.setMessage(info);
        ConnectDeviceSialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButton_Error_Dialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                ConnectDeviceSialog.dismiss();
            }
        });
        ConnectDeviceSialog.show();
    }


    /**
     * Shows the shared-device notice as a side effect; use isFSharedDevice for a silent check.
     */
    boolean isSharedDevice() {
        if (mainDevice.owner != null) {
            showNoTitleDialogInfo(getResources().getString(R.string.this_is_shared_device));
            return true;
        }
        return false;
    }

    /**
     * Same test as isSharedDevice without the dialog, for checks the user does not trigger.
     */
    boolean isFSharedDevice() {
        if (mainDevice.owner != null) {
            return true;
        }
        return false;
    }

    /**
     * Fetches the latest-firmware table; parseFromJson handles the reply body.
     */
    public void getN91VerionInfo() {
        Api.geLastDeviceN91Verion(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String json = response.body();
                parseFromJson(json);

            }
        });
    }

    /**
     * optString yields an empty string for a missing key. Any parse failure jumps to the catch,
     * leaving the later thresholds unchanged and skipping checkUpgread. Because checkUpgread runs
     * inside the same try, its exceptions end up there too.
     */
    public void parseFromJson(String json) {
        try {
            JSONObject rootObj = new JSONObject(json);
            JSONObject versionInfo = rootObj.optJSONObject("versionInfo");
            if (versionInfo != null) {
                FW_CUBE_V2_LAST_NCS_CHA_VERSION = versionInfo.optString("CUBE_GPS_V2_CHA");
                FW_CUBE_V2_LAST_NCS_T_VERSION = versionInfo.optString("CUBE_GPS_V2_TRUPHONE");
                FW_CUBE_PRO_LAST_NCS_T_VERSION = versionInfo.optString("CUBE_GPS_PRO_TRUPHONE");
                FW_CUBE_PRO_LAST_NCS_CHA_VERSION = versionInfo.optString("CUBE_GPS_PRO_CHA");
                FW_CUBE_PRO_LAST_NCS_O_VERSION = versionInfo.optString("CUBE_GPS_PRO_ONOMONDO");

                FW_CUBE_GPS_PRO_S_2_LAST_NCS_CHA_VERSION = versionInfo.optString("CUBE_GPS_PRO_2_CHA");
                FW_CUBE_GPS_PRO_S_2_LAST_NCS_T_VERSION = versionInfo.optString("CUBE_GPS_PRO_2_TRUPHONE");
                FW_CUBE_GPS_PRO_S_2_LAST_NCS_O_VERSION = versionInfo.optString("CUBE_GPS_PRO_2_ONOMONDO");
                FW_CUBE_GPS_PRO_S_M64_LAST_NCS_CHA_VERSION = versionInfo.optString("CUBE_GPS_PRO_S_M64_CHA");
                FW_CUBE_GPS_PRO_S_M64_LAST_NCS_0_VERSION = versionInfo.optString("CUBE_GPS_PRO_S_M64_ONOMONDO");
                FW_CUBE_GPS_PRO_S_G32_LAST_NCS_CHA_VERSION = versionInfo.optString("CUBE_GPS_PRO_S_G32_CHA");
                FW_CUBE_GPS_PRO_S_G32_LAST_NCS_0_VERSION = versionInfo.optString("CUBE_GPS_PRO_S_G32_ONOMONDO");
                FW_CUBE_PRO_S_G32W_LAST_NCS_CHA_VERSION = versionInfo.optString("CUBE_GPS_PRO_S_G32W_CHA");
                FW_CUBE_GPS_PRO_S_G32W_LAST_NCS_O_VERSION = versionInfo.optString("CUBE_GPS_PRO_S_G32W_ONOMONDO");
                FW_CUBE_GPS_V2_S_G32W_LAST_NCS_CHA_VERSION = versionInfo.optString("CUBE_GPS_V2_S_G32W_CHA");
                FW_CUBE_GPS_V2_S_G32W_LAST_NCS_0_VERSION = versionInfo.optString("CUBE_GPS_V2_S_G32W_ONOMONDO");

                FW_CUBE_V2_LAST_NCS_CHA_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getV2_ProNscVersion(FW_CUBE_V2_LAST_NCS_CHA_VERSION));
                FW_CUBE_V2_LAST_NCS_T_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getV2_ProNscVersion(FW_CUBE_V2_LAST_NCS_T_VERSION));
                FW_CUBE_PRO_LAST_NCS_T_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_PRO_LAST_NCS_T_VERSION));
                FW_CUBE_PRO_LAST_NCS_CHA_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_PRO_LAST_NCS_CHA_VERSION));
                FW_CUBE_PRO_LAST_NCS_O_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_PRO_LAST_NCS_O_VERSION));

                FW_CUBE_GPS_PRO_S_2_LAST_NCS_CHA_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_GPS_PRO_S_2_LAST_NCS_CHA_VERSION));
                FW_CUBE_GPS_PRO_S_2_LAST_NCS_T_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_GPS_PRO_S_2_LAST_NCS_T_VERSION));
                FW_CUBE_GPS_PRO_S_2_LAST_NCS_O_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_GPS_PRO_S_2_LAST_NCS_O_VERSION));
                FW_CUBE_GPS_PRO_S_M64_LAST_NCS_CHA_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_GPS_PRO_S_M64_LAST_NCS_CHA_VERSION));
                FW_CUBE_GPS_PRO_S_M64_LAST_NCS_0_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_GPS_PRO_S_M64_LAST_NCS_0_VERSION));
                FW_CUBE_GPS_PRO_S_G32_LAST_NCS_CHA_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_GPS_PRO_S_G32_LAST_NCS_CHA_VERSION));
                FW_CUBE_GPS_PRO_S_G32_LAST_NCS_0_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_GPS_PRO_S_G32_LAST_NCS_0_VERSION));
                FW_CUBE_PRO_S_G32W_LAST_NCS_CHA_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_PRO_S_G32W_LAST_NCS_CHA_VERSION));
                FW_CUBE_PRO_S_G32W_LAST_NCS_O_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getPro_2NscVersion(FW_CUBE_GPS_PRO_S_G32W_LAST_NCS_O_VERSION));

                FW_CUBE_GPS_V2_S_G32W_LAST_NCS_CHA_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getV2_ProNscVersion(FW_CUBE_GPS_V2_S_G32W_LAST_NCS_CHA_VERSION));
                FW_CUBE_GPS_V2_S_G32W_LAST_NCS_0_VERSION_NUM = Integer.parseInt(StringsubstrUtil.getV2_ProNscVersion(FW_CUBE_GPS_V2_S_G32W_LAST_NCS_0_VERSION));


                // Upgrade checks run only for an owned device whose hardware type is known.
                if (!TextUtils.isEmpty(mainDevice.hardware)) {
                    if (!isFSharedDevice()) {
                        checkUpgread();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current user so the trial check in doClick sees fresh data. A body that is not
     * JSON is logged and the stored user is left as it was.
     */
    private void Command24_CheckEmailVerified() {
        Api.getDeviceInfo(mContext, "api/users/me", new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String body = response.body();
                JSONObject jsonBody = null;
                try {
                    jsonBody = new JSONObject(body);
                    UserModel deviceModel = new Gson().fromJson(jsonBody.toString(), UserModel.class);
                    userModelDao.add(deviceModel);
                } catch (JSONException e) {
                    LogUtils.i(TAG, e.toString());
                }

            }
        });
    }

    /**
     * Both buttons only close the dialog; neither one starts an action.
     */
    private void showDeleteDeviceMsg(String info) {
        DeleteDeviceButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        DeleteDeviceButtonDialog.setMessage(info);
        DeleteDeviceButtonDialog.setYesOnclickListener("Continue", new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                DeleteDeviceButtonDialog.dismiss();

            }
        });
        DeleteDeviceButtonDialog.setNoOnclickListener("Change", new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                DeleteDeviceButtonDialog.dismiss();

            }
        });
        DeleteDeviceButtonDialog.show();

    }

}
