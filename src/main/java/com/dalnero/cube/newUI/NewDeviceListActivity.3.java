/*
 * Runs the device list screen: it binds to BleProfileService while in the foreground and turns
 * Bluetooth, location, permission and subscription state into a status line and a message badge.
 * onCreate wires the views and click handlers, registers two system broadcast receivers for the
 * whole lifetime, and decides whether to show the reminder dialog. onResume binds the service,
 * registers EventBus and local receivers, starts a scan broadcast and queues handler messages, and
 * onPause undoes each of these in turn. Bluetooth devices come from the bound service and stored
 * network devices from DeviceModelDao, and changes reach other screens as NetMessageEvent posts.
 */
package com.dalnero.cube.newUI;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.activity.GoogleMapActivity;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.domain.BleDeviceManager;
import com.dalnero.cube.domain.DeviceBean;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripeCurrentPlanActivity;
import com.dalnero.nbiot.ui.newDevice.NewNBTrackerMapActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.nbiot.utils.StringsubstrUtil;
import com.belveria.baselibrary.util.TimeUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class NewDeviceListActivity extends BaseFragmentActivity {

    private MyHandler mHandler;
    private BleProfileService mService;
    private ImageButton mAddDeviceButton;
    private ImageButton mAboutButton;
    private ImageView mImageLogo;
    private DeviceModelDao deviceModelDao;
    /**
     * Position of the last opened device in the service's device list; reset to -1 in onCreate and
     * set only by enterMainActivity.
     */
    private int deviceIndex;
    private Context mContext;
    private TextView edit_list_btn;
    private FrameLayout flLineList;
    private FrameLayout flLineMap;
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy, so other code
     * sees null whenever no instance exists.
     */
    public static NewDeviceListActivity _instance = null;
    private boolean isFirstStart = false;
    private TextView mPermissionTxt;
    private RelativeLayout mRLPermission;
    private DfuProgressListener mDfuProgressListener;
    private boolean dfuErrorflag = false;
    private Boolean emailLoginFlag;
    /**
     * Becomes true on the first onResume and is never set back to false.
     */
    private boolean isResumeActivity = false;

    /**
     * Created empty in onCreate, so it is never null once the screen exists.
     */
    private Map<String, DeviceBean> mNBDeviceMap;

    private View messageMark;
    private TextView nb_message_mark_bg_tx;

    BluetoothMonitorReceiver bleListenerReceiver;
    /**
     * IMEI and MAC used by the card-info status tap; that tap does nothing while either is null.
     */
    String cradimei;
    String cradmac;
    String defaultCardID;
    /**
     * IMEI and MAC used by the no-subscription status tap; that tap does nothing while either is
     * null.
     */
    String nosubscriptionimei;
    String nosubscriptionmac;

    /**
     * Registered in onCreate with systemIntentFilter() and unregistered in onDestroy, so it stays
     * active even while the screen is paused.
     */
    private BroadcastReceiver systemBroadcastReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            }
        }
    };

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

        mAddDeviceButton = (ImageButton) findViewById(R.id.features_blescan);
        mAboutButton = (ImageButton) findViewById(R.id.features_appabout);
        mImageLogo = (ImageView) findViewById(R.id.features_logo);
        edit_list_btn = (TextView) findViewById(R.id.edit_list_btn);
        flLineList = findViewById(R.id.fl_line_list);
        flLineMap = findViewById(R.id.fl_line_map);

        mPermissionTxt = findViewById(R.id.features_permission);
        mRLPermission = findViewById(R.id.rl_permission_layout);
        isOpenBluetooth();
        deviceModelDao = new DeviceModelDao(mContext);
        deviceModelDao.queryForAll();
        upLicateion();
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
        mHandler.sendEmptyMessageDelayed(12, 200);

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
        if (mService != null) {
            mService.stopTimedUpdatesDevicesList();
        }
        if (mService != null) {
            unbindService(mServiceConnection);
            mService = null;
        }
    }

    /**
     * Refreshes the badge and status line when the Bluetooth adapter finishes turning on or off;
     * the transitional turning-on and turning-off states are ignored.
     */
    public class BluetoothMonitorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra falls back to 0, which matches neither case and lands in
                    // default.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            // Turning Bluetooth on clears bletipsisshow before the refresh;
                            // turning it off leaves the flag as it is.
                            bletipsisshow = false;
                            showMessageMark();
                            showPermissionMessage();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            showMessageMark();
                            showPermissionMessage();
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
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
        bindService(service, mServiceConnection, BIND_AUTO_CREATE);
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
        mHandler.removeMessages(29);
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager
                .getInstance(NewDeviceListActivity.this)
                .unregisterReceiver(mCommonBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressError);
        cancelService();
        mHandler.removeMessages(30);
        DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
        mHandler.removeMessages(1007);
        mHandler.removeMessages(1008);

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
        // Removing message 30 before re-queuing it leaves at most one pending copy, even when the
        // screen is resumed several times in a row.
        mHandler.removeMessages(30);
        mHandler.sendEmptyMessageDelayed(30, 3000);

        if (!isResumeActivity) {
            isResumeActivity = true;
        }
        getStripePayment();
        showPermissionMessage();
        showMessageMark();

        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
        mHandler.sendEmptyMessageDelayed(1007, 500);
        mHandler.sendEmptyMessageDelayed(1008, 500);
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
}
