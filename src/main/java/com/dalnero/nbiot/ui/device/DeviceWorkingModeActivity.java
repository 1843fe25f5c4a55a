/*
 * Lets the user pick a device's working mode, shows its fly-mode window and toggles precise
 * positioning. Choosing a mode sends the choice to the server through Api.updateDeviceInfo and
 * saves the returned DeviceModel. When the BLE link to the device's mac is up, the category is
 * also written to the device through the bound BleProfileService. A one-minute wait dialog covers
 * each change; a DeviceScannState event carrying REQUEST_EVENT_CANCEL_DIALOG, posted on success,
 * error or timeout, closes it. Fly-mode state arrives as NBMessageEvent, is stored per imei
 * through SharedPreferencesHelper and is read back from there when the screen opens and after
 * FlyModeActivity returns.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.SelfSingleButtonDialog;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.FlyModeBean;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.belveria.baselibrary.util.DateUtil;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads imei, mac, action and deviceBind from the launching Intent, and subscribes to EventBus
 * between onCreate and onDestroy.
 */
public class DeviceWorkingModeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceWorkingModeActivityA";
    private Context mContext;
    private String imei;
    private String mac;
    ToggleButton ptrcise_switch_btn ;
    /**
     * Set true once the server accepts a category change, and cleared again by either
     * cancel-dialog handler.
     */
    private boolean setCategory = false;
    private BleProfileService mService;
    private int action = 0;
    private boolean deviceBind = false;
    private RelativeLayout llCar;
    private RelativeLayout llPet;
    private RelativeLayout llPersonal;
    private RelativeLayout llFlymode;
    private TextView txtFlymode;
    private RadioButton rbPersonal;
    private RadioButton rbPet;
    private RadioButton rbCar;
    private TextView txtFlymodeOnOff;
    /**
     * Request code that marks results coming back from FlyModeActivity in onActivityResult.
     */
    static private final int FLYMODE_REQUEST_CODE = 1050;
    private Date startTime;
    private Date endtTime;
    private TextView txtContinue;
    private DeviceModelDao deviceModelDao;
    private DeviceModel mainDevice;
    private SelfSingleButtonDialog PreciseButtonDialog;
    /**
     * Working mode captured in initData when the screen opens; onDestroy compares the stored mode
     * against it to detect a change.
     */
    String workmode;
    /**
     * Set in onCreate and cleared in onDestroy, so other screens can reach the live instance, the
     * same way this class reaches NBRenameActivity._instance.
     */
    public static  DeviceWorkingModeActivity _instance;
    /**
     * Runs on the main thread and closes the wait dialog for any DeviceScannState carrying the
     * cancel code, whatever imei it names. Removing the pending timeout stops it from firing a
     * second cancel later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState scannState) {
        if(scannState.scannState==REQUEST_EVENT_CANCEL_DIALOG){
            mHandler.removeCallbacks(cancelDialogRunnable);
            cancelWaitDialog();
            if (setCategory) {
                setCategory = false;
            }
        }
    }
    /**
     * Handles device messages posted on EventBus: a category acknowledgement for this device
     * closes the wait dialog, and a fly-mode report refreshes the labels and the stored
     * FlyModeBean.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent messageEvent) {
        if (messageEvent.code.equals("MESSAGE_DEVICE_CATEGORY")) {
            // Category replies for other devices are ignored, so only this screen's device can
            // close its dialog.
            if (mainDevice != null && mainDevice.imei.equals(messageEvent.imei)) {
                mHandler.removeCallbacks(cancelDialogRunnable);
                cancelWaitDialog();
                if (setCategory) {
                    setCategory = false;
                }
            }
        }else if(messageEvent.code.equals("MESSAGE_FLY_MODE")){
            // This fixed zero departure and "00:00" duration pair means fly mode is off. It is
            // saved unchanged, so initData and onActivityResult can recognise the same pair later.
            if("2000-00-00 00:00:00".equals(messageEvent.data)&&"00:00".equals(messageEvent.data1)){
                txtFlymodeOnOff.setText(R.string.off);
                txtFlymode.setText("");

                FlyModeBean flyModeBean = new FlyModeBean();
                flyModeBean.flyDeparture = messageEvent.data;
                flyModeBean.flightTime = messageEvent.data1;
                SharedPreferencesHelper.getInstance().saveDeviceFlyModeBean(imei, flyModeBean);
            }else {
                // The departure is converted with TimeUtil.gmtToLocalTimeHHMM before parsing, so
                // startTime is in local time.
                String startTimeT = messageEvent.data;
                startTimeT = TimeUtil.gmtToLocalTimeHHMM(startTimeT);
                startTime = TimeUtil.stringToDate(startTimeT);
                // The value from dateToSecondsHHMM is used as milliseconds: it is added to the
                // start's epoch millis here, and divided by 1000 below to get seconds.
                endtTime = new Date(startTime.getTime() + TimeUtil.dateToSecondsHHMM(messageEvent.data1));
                long hh = TimeUtil.dateToSecondsHHMM(messageEvent.data1) / 1000;

                // Splits the seconds into hours and minutes. For example, 5,400,000 gives hh =
                // 5400, hh1 = 1 and mm3 = 90 % 60 = 30, which the padding below turns into
                // "01:30".
                int hh1 = (int) hh / 3600;
                int mm3 =  (int)((hh/60) % 60);
                String dd1 = "";
                if (hh1<10){
                    dd1 = "0" + hh1;
                }else{
                    dd1= hh1 + "";
                }
                String dd2 = dd1 + ":";

                if (mm3<10)
                {
                    dd2 = dd1 + ":0" + mm3;
                }
                else{
                    dd2 = dd1 + ":" + mm3;
                }
                // Stores the formatted departure, duration and arrival, which initData and
                // onActivityResult parse back with stringToDate2.
                FlyModeBean flyModeBean = new FlyModeBean();
                flyModeBean.flyDeparture = TimeUtil.dateToHHMMDAYMONTH(startTime);
                flyModeBean.flightTime = dd2;
                flyModeBean.arrival = TimeUtil.dateToHHMMDAYMONTH(endtTime);
                SharedPreferencesHelper.getInstance().saveDeviceFlyModeBean(imei, flyModeBean);


                // Fly mode shows as on only while the current time is strictly between departure
                // and arrival; at either boundary it shows off.
                long current = System.currentTimeMillis();
                if(current>startTime.getTime() && current<endtTime.getTime()){
                    txtFlymodeOnOff.setText(R.string.on);
                    String start = TimeUtil.dateToHHMMAADDMONTH(startTime);
                    String end = TimeUtil.dateToHHMMAADDMONTH(endtTime);
                    txtFlymode.setText(start+" - "+end);
                }else{
                    txtFlymodeOnOff.setText(R.string.off);
                    txtFlymode.setText("");
                }
            }

        }
    }

    /**
     * Delayed task that posts the cancel event when no reply comes; it is created in onCreate and
     * removed whenever the dialog closes earlier.
     */
    private WaitDialogCancelRunnable cancelDialogRunnable;
    private Handler mHandler;
    /**
     * Marker placed in DeviceScannState.scannState so that onRefreshStripe recognises a request to
     * close the wait dialog.
     */
    private  final static int REQUEST_EVENT_CANCEL_DIALOG = 1800;
    /**
     * mHandler and cancelDialogRunnable must already exist, so this can only be called after
     * onCreate has created them.
     */
    protected void waitSetDialog() {
        showWaitDialog();
        // Timeout of 1*60*1000 = 60000 ms, one minute, after which the runnable forces the dialog
        // closed.
        mHandler.postDelayed(cancelDialogRunnable, 1*60*1000);
    }
    /**
     * Instead of dismissing the dialog itself, posts through EventBus, so the timeout ends up in
     * the same onRefreshStripe path as the other cancel requests.
     */
    protected class WaitDialogCancelRunnable implements Runnable {

        @Override
        public void run() {
            DeviceScannState scannState = new DeviceScannState();
            scannState.imei = imei;
            scannState.scannState=REQUEST_EVENT_CANCEL_DIALOG;
            EventBus.getDefault().post(scannState);
        }
    }
    /**
     * initView must run before initData, because initData sets the radio buttons and labels that
     * initView looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_category);
        applyInsets(findViewById(R.id.root));
        mContext = this;
        _instance = this;

        initView();
        initData();
        // A deviceBind launch hides the fly-mode row and shows the continue button; other launches
        // do the reverse.
        if (deviceBind){
            llFlymode.setVisibility(View.INVISIBLE);
            txtFlymode.setVisibility(View.GONE);
            txtContinue.setVisibility(View.VISIBLE);
        }else{
            llFlymode.setVisibility(View.VISIBLE);
            txtFlymode.setVisibility(View.VISIBLE);
            txtContinue.setVisibility(View.GONE);
        }


        // The service binds asynchronously, so mService stays null until onServiceConnected runs.
        setupService();
        mHandler = new Handler(getMainLooper());
        cancelDialogRunnable = new WaitDialogCancelRunnable();

        // Registration comes last, after the handler and runnable exist, so an event delivered
        // right away can already remove callbacks.
        EventBus.getDefault().register(this);
    }

    /**
     * Reloads imei, mac and the stored device on every resume, so changes made by screens opened
     * from here are picked up.
     */
    @Override
    protected void onResume() {
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        deviceModelDao = new DeviceModelDao(this);
        mainDevice = deviceModelDao.queryByImei(imei);
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending timeout keeps it from posting after the screen is gone.
        mHandler.removeCallbacks(cancelDialogRunnable);
        cancelService();
        EventBus.getDefault().unregister(this);
        _instance = null;
        // Re-reads the device so the comparison uses the mode saved during this visit, not the
        // copy held in memory.
        mainDevice = deviceModelDao.queryByImei(imei);
        if (Constant.isSIMActive(mainDevice)) {
            if (!TextUtils.isEmpty(mainDevice.workingMode)){
                // Nothing happens when the mode is unchanged from the one captured at open.
                if (!mainDevice.workingMode.equals(workmode)){

                    // Only a change to exactly "Pet" continues; "Pets" and the other modes return
                    // here.
                    if(!mainDevice.workingMode.equals("Pet")){
                        return;
                    }
                    // Two hardware values are excluded from the alert.
                    if ((mainDevice.hardware.equals("CUBE_GPS_PRO_S_G32"))||(mainDevice.hardware.equals("CUBE_GPS_PRO_S_M64"))){
                        return;
                    }
                    // Opens an alert about safe-place settings and passes imei and mac on to it.
                    Intent intent = new Intent(this, NBAlertMsgActivity.class);
                    intent.putExtra("title", getString(R.string.safeplace_state));
                    intent.putExtra("msg", getString(R.string.safe_palce_settngs_alter));
                    intent.putExtra("img_id", R.drawable.img_safeplace_msg);
                    intent.putExtra("imei", imei);
                    intent.putExtra("mac", mac);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Radio states are set before their listeners are attached, so showing the saved mode does not
     * trigger chooseCategory.
     */
    private void initData() {
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        action = getIntent().getIntExtra("action", 0);
        deviceBind = getIntent().getBooleanExtra("deviceBind", false);
        deviceModelDao = new DeviceModelDao(this);
        mainDevice = deviceModelDao.queryByImei(imei);
        // Snapshot of the starting mode, used by onDestroy.
        workmode=mainDevice.workingMode;

        LogUtils.i("DeviceCategoryActivity", "DeviceCategoryActivityABC " + mainDevice.workingMode);
        if(!TextUtils.isEmpty(mainDevice.workingMode)){
            // Both "Pets" and "Pet" select the pet button; any unknown mode leaves every button
            // unchecked.
            if(mainDevice.workingMode.equals("Personal belongings")){
                rbPersonal.setChecked(true);
            }else if(mainDevice.workingMode.equals("Pets") || mainDevice.workingMode.equals("Pet")){

                rbPet.setChecked(true);
            }else if(mainDevice.workingMode.equals("Car")){
                rbCar.setChecked(true);
            }
        }
        // The switch state comes from a preference keyed by the device mac plus "precise
        // positioning"; onClick flips the same key.
        ptrcise_switch_btn.setChecked(SharedPreferencesHelper.getInstance().getBoolean( mainDevice.mac +"precise positioning"));
        LogUtils.i("DeviceCategoryActivity", "DeviceCategoryActivityABC " +getResources().getString(R.string.device_26));
        LogUtils.i("DeviceCategoryActivity", "DeviceCategoryActivityABC " +getResources().getString(R.string.device_27));
        LogUtils.i("DeviceCategoryActivity", "DeviceCategoryActivityABC " + getResources().getString(R.string.device_28));
        // Each listener unchecks the other two, so that only one mode stays selected.
        rbPersonal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbPet.setChecked(false);
                    rbCar.setChecked(false);
                    // The last argument is the reporting interval sent to the server and device: 2
                    // for most hardware, 30 for the one value tested here.
                    if(!"CUBE_GPS_1.0_LB".equals(mainDevice.hardware)) {
                        chooseCategory(mac, (byte) 0, "Personal belongings", (byte) -1, 2);
                    }else{
                        chooseCategory(mac, (byte) 0, "Personal belongings", (byte) -1, 30);
                    }
                }
            }
        });

        // For most hardware, choosing Pet opens PetCategoryActivity instead of sending a category
        // directly. Two hardware values send category 1 at once.
        rbPet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbPersonal.setChecked(false);
                    rbCar.setChecked(false);
                    if(!"CUBE_GPS_V2".equals(mainDevice.hardware) && !"CUBE_GPS_PRO".equals(mainDevice.hardware)) {
                        Intent intent = new Intent(mContext, PetCategoryActivity.class);
                        intent.putExtra("imei", imei);
                        intent.putExtra("mac", mac);
                        intent.putExtra("deviceBind", deviceBind);

                        // The screen opens only when a mode is already stored, and "initial" is
                        // set when the stored mode is not a pet mode.
                        if (!TextUtils.isEmpty(mainDevice.workingMode)) {
                            if (!mainDevice.workingMode.equals("Pets") && !mainDevice.workingMode.equals("Pet")) {
                                intent.putExtra("initial", true);
                            }
                            startActivity(intent);
                        }
                    }else{
                        chooseCategory(mac, (byte) 1, "Pet", (byte) -1, 2);
                    }
                }
            }
        });
        // Car uses interval 1, or 30 for the one hardware value tested here.
        rbCar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbPersonal.setChecked(false);
                    rbPet.setChecked(false);
                    if(!"CUBE_GPS_1.0_LB".equals(mainDevice.hardware)) {
                        chooseCategory(mac, (byte) 2, "Car", (byte) -1, 1);
                    }else{
                        chooseCategory(mac, (byte) 2, "Car", (byte) -1, 30);
                    }
                }
            }
        });

        // With no saved bean the labels show off; otherwise the saved departure and arrival decide
        // on or off.
        FlyModeBean flyModeBean = SharedPreferencesHelper.getInstance().getDeviceFlyModeBean(imei);
        if (flyModeBean != null){
            if("2000-00-00 00:00:00".equals(flyModeBean.flyDeparture)&&"00:00".equals(flyModeBean.flightTime)){
                txtFlymodeOnOff.setText(R.string.off);
                txtFlymode.setText("");
            }else {
                startTime = TimeUtil.stringToDate2(flyModeBean.flyDeparture);
                endtTime = TimeUtil.stringToDate2(flyModeBean.arrival);
                long current = System.currentTimeMillis();

                LogUtils.i(TAG, "startTime.getTimeB " + startTime.getTime() + " endtTime " + endtTime.getTime() + " current " + current);
                if(current>startTime.getTime() && current<endtTime.getTime()){
                    txtFlymodeOnOff.setText(R.string.on);
                    String start = TimeUtil.dateToHHMMAADDMONTH(startTime);
                    String end = TimeUtil.dateToHHMMAADDMONTH(endtTime);
                    txtFlymode.setText(start+" - "+end);
                }else{
                    txtFlymodeOnOff.setText(R.string.off);
                    txtFlymode.setText("");
                }
            }
        }else {
            txtFlymodeOnOff.setText(R.string.off);
            txtFlymode.setText("");
        }

    }


    /**
     * Both back views, the three mode rows, the fly-mode row and text, the continue button and the
     * precise switch all route to onClick.
     */
    private void initView() {
        llPersonal = findViewById(R.id.nb_category_personal);
        llPet = findViewById(R.id.nb_category_pet);
        llCar = findViewById(R.id.nb_category_car);
        llFlymode = findViewById(R.id.nb_fly_mode);
        txtFlymode = findViewById(R.id.nb_fly_mode_tv);
        txtFlymodeOnOff = findViewById(R.id.nb_fly_mode_descript);
        rbPersonal = findViewById(R.id.rb_personal);
        rbPet = findViewById(R.id.rb_pet);
        rbCar = findViewById(R.id.rb_car);
        txtContinue = findViewById(R.id.working_mode_done);
        ImageButton backButton = findViewById(R.id.nb_category_backprox_button);
        backButton.setOnClickListener(this);

        ImageView backButtonBg = findViewById(R.id.nb_category_backprox_button_bg);
        ptrcise_switch_btn = findViewById(R.id.ptrcise_switch_btn);
        backButtonBg.setOnClickListener(this);
        llCar.setOnClickListener(this);
        llPet.setOnClickListener(this);
        llPersonal.setOnClickListener(this);

        llFlymode.setOnClickListener(this);
        txtFlymode.setOnClickListener(this);
        txtContinue.setOnClickListener(this);
        ptrcise_switch_btn.setOnClickListener(this);

    }

    /**
     * Category codes passed in are 0 Personal, 1 Pet and 2 Car; mode -1 means no report mode is
     * chosen. The method shows the wait dialog first, and every result path, or the one-minute
     * timeout, closes it again.
     */
    private void chooseCategory(final String mac, final byte category, final String workingMode, final byte mode, int timeInterval) {
        waitSetDialog();
        setCategory = false;
        // Splits the interval into high and low bytes. For example, 30 gives 0 and 30, and 300
        // gives 1 and 44. Low values from 128 to 255 become negative bytes but keep the same bit
        // pattern.
        byte timeHi = (byte) (timeInterval / 256);
        byte timeLow = (byte) (timeInterval % 256);
        LogUtils.i(TAG, "reportingIntervalHi==" + timeHi + "reportingIntervalLow==" + timeLow);
        // The session token goes in the query string, and the JSON body is sent separately.
        String msgBody = "nb/api/device/updateDeviceInfo";
        msgBody += "?token=" + SharedPreferencesHelper.getInstance().getToken();

        String jsonStr = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("workingMode", workingMode);
            jsonObject.put("imei", imei);
            jsonObject.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
            jsonObject.put("reportingInterval", timeInterval);

            // reportMode is sent only for the pet category. The byte widens to an int, so -1 goes
            // out as -1.
            if(category == (byte)1){
                jsonObject.put("reportMode", mode);
            }

            jsonStr = jsonObject.toString();
        } catch (JSONException e) {
        }

        // Both callbacks run after the request finishes, so they assign mainDevice and setCategory
        // asynchronously.
        Api.updateDeviceInfo(mContext, msgBody, jsonStr, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Any response other than 200 posts nothing, and the dialog stays open until the
                // one-minute timeout.
                if(response.code() == 200 && response.isSuccessful()) {
                    setCategory = true;
                    try {
                        String jsonStr = response.body();
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        Gson gson = new Gson();
                        // The response body is mapped straight onto DeviceModel, which then
                        // replaces the in-memory device and is saved through the DAO.
                        DeviceModel deviceModel = gson.fromJson(jsonObject.toString(), DeviceModel.class);
                        mainDevice = deviceModel;
                        LogUtils.i("mainDevice", mainDevice.toString());

                        deviceModelDao.add(deviceModel);
                    } catch (JSONException e) {
                    }

                    // When the device is linked over BLE, the category and interval bytes are also
                    // written to it. The dialog closes here only if setNBCategory returns true;
                    // otherwise the timeout closes it.
                    if (mService != null && mService.getNBConnectState(mac)) {
                        if (mService.setNBCategory(mac, category, mode, timeHi, timeLow)) {
                            DeviceScannState scannState = new DeviceScannState();
                            scannState.scannState=REQUEST_EVENT_CANCEL_DIALOG;
                            scannState.name = "SET_CATEGORRY_SUCCESS";
                            EventBus.getDefault().post(scannState);

                        }
                    }else{
                        // Without a BLE link, the server update alone counts as done and the
                        // dialog closes at once.
                        DeviceScannState scannState = new DeviceScannState();
                        scannState.scannState = REQUEST_EVENT_CANCEL_DIALOG;
                        scannState.name = "SET_CATEGORRY_SUCCESS";
                        EventBus.getDefault().post(scannState);
                    }

                }
            }
            // A failed request closes the dialog at once instead of waiting for the timeout.
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                DeviceScannState scannState = new DeviceScannState();
                scannState.imei = imei;
                scannState.scannState = REQUEST_EVENT_CANCEL_DIALOG;
                EventBus.getDefault().post(scannState);
            }
        });
    }

    /**
     * The mode rows simply check their radio button, and the button's listener does the work.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nb_category_backprox_button:
            case R.id.nb_category_backprox_button_bg:

                finish();

                break;
            case R.id.nb_category_personal:
                rbPersonal.setChecked(true);

                break;
            case R.id.nb_category_pet:
                // A radio button that is already checked fires no change event. So when Pet is
                // already selected, this opens the pet screen directly under the same hardware and
                // stored-mode rules as the listener.
                if (rbPet.isChecked() && !"CUBE_GPS_V2".equals(mainDevice.hardware) && !"CUBE_GPS_PRO".equals(mainDevice.hardware)) {
                    Intent intent = new Intent(mContext, PetCategoryActivity.class);
                    intent.putExtra("imei", imei);
                    intent.putExtra("mac", mac);
                    if (!TextUtils.isEmpty(mainDevice.workingMode)) {
                        if (!mainDevice.workingMode.equals("Pets") && !mainDevice.workingMode.equals("Pet")) {
                            intent.putExtra("initial", true);
                        }
                        startActivity(intent);
                    }
                }

                rbPet.setChecked(true);
                break;
            case R.id.nb_category_car:
                rbCar.setChecked(true);

                break;
            case R.id.nb_fly_mode:
            {
                // Fly mode can only be edited while the BLE link is up; otherwise a message dialog
                // is shown.
                if(mService.getNBConnectState(mac)){
                    Intent intent = new Intent(mContext, FlyModeActivity.class);
                    intent.putExtra("imei", imei);
                    intent.putExtra("mac", mac);
                    startActivityForResult(intent, FLYMODE_REQUEST_CODE);
                }else{
                    ShowSetSuccessDialog(R.string.device_55);
                }
            }
            break;
            // Finishing the rename screen, if it is still alive, together with this one returns
            // the user past the setup flow.
            case R.id.working_mode_done:

                if(NBRenameActivity._instance != null){
                    NBRenameActivity._instance.finish();
                }
                finish();
                break;

            // The ToggleButton flips itself on click, so every branch sets it back from the stored
            // preference.
            case R.id.ptrcise_switch_btn:
            {

                if (mService.getNBConnectState(mac)) {
                    // Flips the stored flag and reads it back; the value read back decides what is
                    // sent to the device.
                    SharedPreferencesHelper.getInstance(mContext).put(mainDevice.mac +"precise positioning", !SharedPreferencesHelper.getInstance().getBoolean( mainDevice.mac +"precise positioning") );
                    boolean preciseFlag = SharedPreferencesHelper.getInstance().getBoolean( mainDevice.mac +"precise positioning");
                    // The device receives 30 when precise positioning is on and 50 when it is off,
                    // and the info dialog appears only when it is switched on.
                    if (preciseFlag){
                        ptrcise_switch_btn.setChecked(true);
                        mService.senPrecisePositioning((byte) 30, mac);
                        showDialogInfo(R.string.reportinterval_podp, getResources().getString(R.string.Areportinterval_podp_msg));
                    }else{
                        ptrcise_switch_btn.setChecked(false);
                        mService.senPrecisePositioning((byte) 50, mac);

                    }
                }else{
                    // Without a BLE link, the click's visual toggle is undone and the stored flag
                    // stays as it was.
                    ptrcise_switch_btn.setChecked(SharedPreferencesHelper.getInstance().getBoolean( mainDevice.mac +"precise positioning"));
                    ShowNeedConnectedBLE();
                }
            }
            break;

        }
    }

    /**
     * When FlyModeActivity returns RESULT_OK, the labels are refreshed from the FlyModeBean saved
     * for this imei, using the same off-pair and time-window rules as initData.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FLYMODE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                FlyModeBean flyModeBean = SharedPreferencesHelper.getInstance().getDeviceFlyModeBean(imei);
                if (flyModeBean != null){
                    if("2000-00-00 00:00:00".equals(flyModeBean.flyDeparture)&&"00:00".equals(flyModeBean.flightTime)){
                        txtFlymodeOnOff.setText(R.string.off);
                        txtFlymode.setText("");
                    }else {
                        startTime = TimeUtil.stringToDate2(flyModeBean.flyDeparture);
                        endtTime = TimeUtil.stringToDate2(flyModeBean.arrival);
                        long current = System.currentTimeMillis();

                        LogUtils.i(TAG, "startTime.getTimeA " + startTime.getTime() + " endtTime " + endtTime.getTime() + " current " + current);
                        if(current>startTime.getTime() && current<endtTime.getTime()){
                            txtFlymodeOnOff.setText(R.string.on);
                            String start = TimeUtil.dateToHHMMAADDMONTH(startTime);
                            String end = TimeUtil.dateToHHMMAADDMONTH(endtTime);
                            txtFlymode.setText(start+" - "+end);
                        }else{
                            txtFlymodeOnOff.setText(R.string.off);
                            txtFlymode.setText("");
                        }
                    }



                }else{
                    // Only the time text is cleared when no bean is saved; the on/off label keeps
                    // its earlier value.
                    txtFlymode.setText("");
                }
            }
        }
    }

    /**
     * Starts and binds the BLE profile service.
     */
    private void setupService() {
        Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, service);
        // BIND_AUTO_CREATE creates the service if startLocalService has not done so already.
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called from onDestroy to undo the bind made in setupService; clearing mService stops further
     * calls through it.
     */
    private void cancelService() {
        unbindService(mServiceConnection);
        mService = null;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((BleProfileService.LocalBinder) service).getService();
            // Once the binder is available, asks the device for its fly-mode settings.
            mService.getFlayMode(mac);
            LogUtils.i(TAG, "onMessageEvent getFlayMode: "+mac);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };



    /**
     * Shared by ShowNeedConnectedBLE; any dialog still showing is dismissed before a new one is
     * built, so at most one is visible.
     */
    private SelfNoTitleSingleButtonDialog  selfSignleButtonDialog;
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
     * Shows a titled message with a single OK button, replacing any precise-positioning dialog
     * that is still open.
     */
    void showDialogInfo(int title, CharSequence result){

        if(PreciseButtonDialog != null && PreciseButtonDialog.isShowing())
        {
            PreciseButtonDialog.dismiss();
        }

        PreciseButtonDialog = new SelfSingleButtonDialog(mContext);
        PreciseButtonDialog.setTitle(title);
        PreciseButtonDialog.setMessage(result);

        PreciseButtonDialog.setYesOnclickListener(R.string.ok, new SelfSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {

                PreciseButtonDialog.dismiss();
            }
        });

        PreciseButtonDialog.show();

    }
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    /**
     * Shows a message with no title and a single OK button; any earlier dialog of this kind that
     * is still showing is dismissed first.
     */
    private void  ShowSetSuccessDialog(int Message){

        if(selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing())
        {
            selfNoTitleSingleButtonDialog.dismiss();
        }
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(Message);

        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {

                selfNoTitleSingleButtonDialog.dismiss();
            }
        });

        selfNoTitleSingleButtonDialog.show();

    }
}
