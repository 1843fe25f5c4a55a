/*
 * Shows switches for the app's location, Bluetooth, nearby-device (Bluetooth
 * scan/connect/advertise), phone-state and notification access, each a toggle paired with an
 * on/off label. onCreate runs initView, which reads the current state before initListener attaches
 * handlers. onResume re-reads every state, so the screen catches up after the user comes back from
 * a system settings page or a permission dialog. Handlers either request permissions through
 * XXPermissions, whose callbacks set the toggle from the result, or open system settings pages and
 * leave the refresh to onResume. Dialogs offering a jump to the app's permission page are held in
 * fields and replaced rather than stacked.
 */
package com.dalnero.cube.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.NotificationPermissionHelper;
import com.dalnero.cube.utility.PermissionUtil;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DevicePermissionsActivity extends BaseActivity {
    private ToggleButton tbBTPermission, tbLocationPermission,phone_steate__permission,tb_notifications,tb_bluetooth_scan_permission;

    private TextView tvLocationState,tvBTState,tv_phone_steate__permission,tv_notifications_state,tv_bt_scan_state;

    /**
     * Snapshots of the last state read by initView or onResume. isNearbydevices is only read
     * within onResume, while isLocation is also set by the location listener when access is
     * already in place.
     */
    private boolean isLocation, isBT,isNearbydevices;

    /**
     * Set to this in onCreate before any view or listener is built; the permission callbacks and
     * dialogs below use it as their context.
     */
    private Context mContext;

    private LinearLayout bt_rl;
    private TextView nb_bluetooth_permission_tips;

    /**
     * 退出登录
     */
    private SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog;
    /**
     * PermissionsLocationDialog is shared by all three location request paths and
     * permissionSettingsDialog by the nearby-device path. A new dialog replaces the field each
     * time, and the click handlers read the field when clicked, so they act on whichever dialog it
     * holds at that moment.
     */
    private SelfNoTitleDoubleButtonDialog PermissionsLocationDialog,permissionSettingsDialog;

    /**
     * Runs after onCreate and again on each return to the screen, so this is where the phone-state
     * and notification toggles first get their values. It re-reads every source instead of
     * trusting the cached fields.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Location counts as on only when isCanLocation and PermissionUtils.checkOpenAppPermission
        // both pass. The location listener's off branch is gated by the same pair.
        isLocation = isCanLocation() && PermissionUtils.checkOpenAppPermission(activity);
        isBT = MyApplication.isBLEEnabled();
        // The status text and the toggle below both follow BLUETOOTH_SCAN through
        // isBleConnPermission, so the text and the switch always agree.
        isNearbydevices = isBleConnPermission();
        if(isNearbydevices){
            tv_bt_scan_state.setText(R.string.on);
        }else {
            tv_bt_scan_state.setText(R.string.off);
        }
        tb_bluetooth_scan_permission.setChecked(isBleConnPermission());
        phone_steate__permission.setChecked(isPhoneStatePermission());
        if(isPhoneStatePermission()){
            tv_phone_steate__permission.setText(R.string.on);
        }else {
            tv_phone_steate__permission.setText(R.string.off);
        }

        tb_notifications.setChecked(isNotificationsPermission());
        tv_notifications_state.setText(isNotificationsPermission() ? R.string.on : R.string.off);
        // setChecked fires the OnCheckedChangeListener from initListener whenever the value
        // changes. Example: the user grants location in settings and returns, so isLocation is
        // true while the toggle is off. The listener then gets b = true, both checks pass, and it
        // sets isLocation and the label to on before the lines below set the label again.
        tbLocationPermission.setChecked(isLocation);
        // If Bluetooth was turned off elsewhere while this toggle was on, the change to false runs
        // the listener's off branch, which calls BluetoothAdapter.disable (on API 31+ only when
        // BLUETOOTH_CONNECT is granted).
        tbBTPermission.setChecked(isBT);
        if(isLocation){
            tvLocationState.setText(R.string.on);
        }else {
            tvLocationState.setText(R.string.off);
        }
        if(isBT){
            tvBTState.setText(R.string.on);
        }else {
            tvBTState.setText(R.string.off);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_permission);
        mContext = this;
        applyInsets(findViewById(R.id.root));
        // Order matters: initView must find the views before initListener attaches to them.
        // Because listeners are attached last, the setChecked calls in initView trigger no
        // handlers.
        initView();
        initData();
        initListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds every view and shows the first state for location and Bluetooth. The scan toggle is
     * set only on API 31+, and the phone-state and notification toggles are left to onResume.
     */
    private void initView() {
        tbLocationPermission = findViewById(R.id.tb_location_permission);
        tbBTPermission = findViewById(R.id.tb_bluetooth_permission);
        tb_notifications = findViewById(R.id.tb_notifications);
        phone_steate__permission = findViewById(R.id.tb_phone_steate__permission);
        tvLocationState = findViewById(R.id.tv_location_state);
        tvBTState = findViewById(R.id.tv_bt_state);
        tv_phone_steate__permission = findViewById(R.id.tv_phone_steate_state);
        tv_notifications_state = findViewById(R.id.tv_notifications_state);
        tb_bluetooth_scan_permission = findViewById(R.id.tb_bluetooth_scan_permission);
        tv_bt_scan_state = findViewById(R.id.tv_bt_scan_state);
        isLocation = isCanLocation() && PermissionUtils.checkOpenAppPermission(activity);
        bt_rl = findViewById(R.id.tb_bluetooth_scan_permission_rl);
        isBT = MyApplication.isBLEEnabled();

        tbLocationPermission.setChecked(isLocation);
        tbBTPermission.setChecked(isBT);

        nb_bluetooth_permission_tips=findViewById(R.id.nb_bluetooth_permission_tips);
        // The nearby-device row and its tip only appear from Android 12 (API 31), where
        // BLUETOOTH_SCAN and its siblings are runtime permissions. Below that both stay hidden,
        // though onResume still sets the hidden toggle.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            bt_rl.setVisibility(View.VISIBLE);
            nb_bluetooth_permission_tips.setVisibility(View.VISIBLE);
            tb_bluetooth_scan_permission.setChecked(isBleConnPermission());
        }else {
            bt_rl.setVisibility(View.GONE);
            nb_bluetooth_permission_tips.setVisibility(View.GONE);
        }

        // The notification text is set here and again in onResume, so it stays in step with
        // tb_notifications after a change in settings. On API levels below 33, where
        // POST_NOTIFICATIONS is not a runtime permission, isNotificationsPermission asks whether
        // notifications are enabled.
        if(isNotificationsPermission()){
            tv_notifications_state.setText(R.string.on);
        }else {
            tv_notifications_state.setText(R.string.off);
        }
      
        if(isLocation){
            tvLocationState.setText(R.string.on);
        }else {
            tvLocationState.setText(R.string.off);
        }
        if(isBT){
            tvBTState.setText(R.string.on);
        }else {
            tvBTState.setText(R.string.off);
        }
    }

    /**
     * Nothing to load: every value on this screen comes from live permission and adapter checks.
     */
    private void initData() {

    }

    /**
     * Results from the location-source settings page and the Bluetooth enable request (both
     * started with request code 0) are not read here. The new state is picked up by onResume when
     * the screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 开启Location权限
     */
    public void checkLocationPermission(){
        // Requests coarse and fine location first. Only when both are granted does it start a
        // second request for ACCESS_BACKGROUND_LOCATION, and the toggle turns on only from that
        // second grant.
        XXPermissions.with(DevicePermissionsActivity.this)
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            //权限请求成功

                            XXPermissions.with(mContext)
                                    .permission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                    .request(new OnPermissionCallback() {
                                        @Override
                                        public void onGranted(List<String> permissions, boolean all) {
                                            tbLocationPermission.setChecked(true);
                                        }
                                    });

                        }else {
                            tbLocationPermission.setChecked(false);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // Calls the interface's default onDenied before handling the case. The
                        // settings dialog is only built when never is true, meaning XXPermissions
                        // reports the denial as permanent, so a plain refusal just leaves the
                        // toggle off.
                        OnPermissionCallback.super.onDenied(permissions, never);
                        //权限请求失败
                        if (never) {
                            //如果永久失败，则跳转到系统设置开启权限
                            String message = getResources().getString(R.string.location_fial_tips);
                            tbLocationPermission.setChecked(false);
                            // Dismisses and drops a dialog still on screen so two copies never
                            // stack when denials repeat.
                            if (PermissionsLocationDialog != null && PermissionsLocationDialog.isShowing()) {
                                PermissionsLocationDialog.dismiss();
                                PermissionsLocationDialog = null;
                            }
                            PermissionsLocationDialog = new SelfNoTitleDoubleButtonDialog(mContext);
                            PermissionsLocationDialog.setMessage(message);
                            PermissionsLocationDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                                @Override
                                public void onNoClick() {
                                    PermissionsLocationDialog.dismiss();
                                }
                            });
                            PermissionsLocationDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                                @Override
                                public void onYesClick() {
                                    PermissionsLocationDialog.dismiss();
                                    // XXPermissions.startPermissionActivity opens the system page
                                    // where the denied permissions in the list can be granted by
                                    // hand.
                                    XXPermissions.startPermissionActivity(mContext, permissions);
                                }
                            });
                            PermissionsLocationDialog.show();
                        }
                    }
                });
    }
    public void cheNearbyDevicePermission(){
        // Asks for BLUETOOTH_SCAN, BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE together. all is true
        // only when all three are granted, and only then does the row turn on and a scan start.
        XXPermissions.with(DevicePermissionsActivity.this)
                .permission(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            tb_bluetooth_scan_permission.setChecked(true);
                            tv_bt_scan_state.setText(R.string.on);
                            // Sent through LocalBroadcastManager, so only receivers registered in
                            // this app process for this action see it; it asks them to start
                            // scanning now that the permissions are held.
                            Intent intent = new Intent("com.shenzhen.android.cube.startscan_onopen");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }else {
                            tb_bluetooth_scan_permission.setChecked(false);
                            tv_bt_scan_state.setText(R.string.off);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        OnPermissionCallback.super.onDenied(permissions, never);
                        // The toggle is unticked on any denial, but the label is set to off only
                        // when the denial is permanent; otherwise onResume corrects it.
                        tb_bluetooth_scan_permission.setChecked(false);
                        //权限请求失败
                        if (never) {
                            tv_bt_scan_state.setText(R.string.off);
                            //如果永久失败，则跳转到系统设置开启权限
                            String message = getResources().getString(R.string.please_open_nearbydevice);
                            if (permissionSettingsDialog != null && permissionSettingsDialog.isShowing()) {
                                permissionSettingsDialog.dismiss();
                                permissionSettingsDialog = null;
                            }
                            permissionSettingsDialog = new SelfNoTitleDoubleButtonDialog(DevicePermissionsActivity.this);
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
                                    XXPermissions.startPermissionActivity(DevicePermissionsActivity.this, permissions);
                                }
                            });
                            permissionSettingsDialog.show();
                        }
                    }
                });
    }

    public void checkLocationAPi28(){
        // Foreground-only location request. On any denial it opens the permission settings page at
        // once, and when gotoS is true it also shows the dialog whose OK opens that page again.
        XXPermissions.with(mContext)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            tbLocationPermission.setChecked(true);
                        }else {
                            tbLocationPermission.setChecked(false);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean gotoS) {
                        OnPermissionCallback.super.onDenied(permissions, gotoS);
                        tbLocationPermission.setChecked(false);
                        XXPermissions.startPermissionActivity(mContext, permissions);
                        if (gotoS) {
                            String message = getResources().getString(R.string.location_fial_tips);
                            if (PermissionsLocationDialog != null && PermissionsLocationDialog.isShowing()) {
                                PermissionsLocationDialog.dismiss();
                                PermissionsLocationDialog = null;
                            }
                            PermissionsLocationDialog = new SelfNoTitleDoubleButtonDialog(mContext);
                            PermissionsLocationDialog.setMessage(message);
                            PermissionsLocationDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                                @Override
                                public void onNoClick() {
                                    PermissionsLocationDialog.dismiss();
                                }
                            });
                            PermissionsLocationDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                                @Override
                                public void onYesClick() {
                                    PermissionsLocationDialog.dismiss();
                                    XXPermissions.startPermissionActivity(mContext, permissions);
                                }
                            });
                            PermissionsLocationDialog.show();
                        }
                    }
                });
    }
    public void checkLocationAPi29(){
        // Same flow as checkLocationAPi28, but background location is requested in the same batch
        // as fine and coarse, so all is true only if all three are granted.
        XXPermissions.with(mContext)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                        ,Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            tbLocationPermission.setChecked(true);
                        }else {
                            tbLocationPermission.setChecked(false);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean gotoS) {
                        OnPermissionCallback.super.onDenied(permissions, gotoS);
                        tbLocationPermission.setChecked(false);
                        XXPermissions.startPermissionActivity(mContext, permissions);
                        if (gotoS) {
                            String message = getResources().getString(R.string.location_fial_tips);
                            if (PermissionsLocationDialog != null && PermissionsLocationDialog.isShowing()) {
                                PermissionsLocationDialog.dismiss();
                                PermissionsLocationDialog = null;
                            }
                            PermissionsLocationDialog = new SelfNoTitleDoubleButtonDialog(mContext);
                            PermissionsLocationDialog.setMessage(message);
                            PermissionsLocationDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                                @Override
                                public void onNoClick() {
                                    PermissionsLocationDialog.dismiss();
                                }
                            });
                            PermissionsLocationDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                                @Override
                                public void onYesClick() {
                                    PermissionsLocationDialog.dismiss();
                                    XXPermissions.startPermissionActivity(mContext, permissions);
                                }
                            });
                            PermissionsLocationDialog.show();
                        }
                    }
                });
    }

    private void initListener() {
        // A ToggleButton flips its own checked state before onClick runs. Without the scan
        // permission this requests it and the callbacks set the final state; with it, the app's
        // details page is opened instead, and onResume resets the toggle from the real permission.
        tb_bluetooth_scan_permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!PermissionUtils.checkOpenScanPermission(mContext)){
                    cheNearbyDevicePermission();
                }else {
                    openLocationPermissionSettings();
                }
            }
        });

        phone_steate__permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click asks for READ_PHONE_STATE, and the result sets the toggle. On denial
                // the permission settings page is opened whether or not the denial is permanent.
                XXPermissions.with(mContext)
                        .permission(Manifest.permission.READ_PHONE_STATE)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                if (all) {
                                    phone_steate__permission.setChecked(true);

                                }else {
                                    phone_steate__permission.setChecked(false);
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean gotoS) {
                                OnPermissionCallback.super.onDenied(permissions, gotoS);
                                //跳转到系统设置开启权限
                                XXPermissions.startPermissionActivity(mContext, permissions);
                                phone_steate__permission.setChecked(false);
                            }
                        });
            }
        });
      
        tb_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 33+ a disabled notification state is handled by a runtime
                // POST_NOTIFICATIONS request. Below 33 it cannot be requested, so the system
                // notification settings page is opened, as it also is when notifications are
                // already enabled.
                if(!NotificationPermissionHelper.isNotificationEnabled(mContext)){
                    if(Build.VERSION.SDK_INT>=33){
                        // Request code 12 is not among the codes forwarded in
                        // onRequestPermissionsResult, so the outcome only shows through onResume's
                        // refresh.
                        NotificationPermissionHelper.requestNotificationPermission(activity,12);
                    }else {
                        NotificationPermissionHelper.openNotificationSettings(mContext);
                    }
                }else {
                    NotificationPermissionHelper.openNotificationSettings(mContext);
                }
            }
        });

        // Reacts to both user taps and the setChecked calls in onResume. Turning on walks the user
        // through location service first, then app permission. Turning off can only be done from
        // system settings, so the app's details page is opened there.
        tbLocationPermission.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (!isCanLocation()) {
                        // 跳转GPS设置开启
                        Intent jumpIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);// Activity不保存到历史堆栈中。这里如果我们不想跳转到开启定位服务界面后，通过把跳转界面从历史任务堆栈中移除
                        // FLAG_ACTIVITY_NO_HISTORY removes the settings page from the back stack
                        // once the user leaves it. The result for request code 0 is not read;
                        // onResume does the refresh.
                        startActivityForResult(jumpIntent, 0); // 此为设置完成后返回到获取界面
                    } else {
                        //定位服务已开启但应用未获得定位权限
                        if(!PermissionUtils.checkOpenAppPermission(activity)){
                            // Uses the API-29 permission array from PermissionUtils; results come
                            // back through onRequestPermissionsResult and the empty
                            // mPermissionGrant, so the toggle updates on the next onResume.
                            openRequestPermissionsAPI29();
                        }else {
                            isLocation = true;
                            tvLocationState.setText(R.string.on);
                        }
                    }
                } else {
                    tvLocationState.setText(R.string.off);
                    // Only opens settings when location is really on, so an untick caused by
                    // onResume after access was lost does not bounce the user to settings.
                    if(isCanLocation() && PermissionUtils.checkOpenAppPermission(activity)){
                        openLocationPermissionSettings();
                    }
                    LogUtils.i("1111","tvLocationState");
                }
            }
        });

        // Turning on starts the system enable request, which on API 31+ needs BLUETOOTH_CONNECT
        // first; without it PermissionUtil is asked to check permissions instead. Turning off
        // disables the default adapter, again gated by BLUETOOTH_CONNECT on API 31+.
        tbBTPermission.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (!MyApplication.isBLEEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S){
                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                startActivityForResult(enableBtIntent, 0);
                            }else {
                                PermissionUtil permissionUtil = new PermissionUtil();
                                permissionUtil.checkPermissions(activity);
                            }
                        }else {
                            startActivityForResult(enableBtIntent, 0);
                        }
                    } else {
                        isBT = true;
                        // The toggle is already checked here, so this setChecked changes nothing
                        // and does not re-enter the listener.
                        tbBTPermission.setChecked(true);
                        tvBTState.setText(R.string.on);
                    }
                } else {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            m_BluetoothAdapter.disable();
                        }
                    }else {
                        BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        m_BluetoothAdapter.disable();
                    }

                }
            }
        });

    }

    /**
     * 打开通知
     */
    private void openNotificationSettings(){
        // Both branches build the same intent for this package's notification settings page, so
        // the result does not depend on the API level.
        if (Build.VERSION.SDK_INT >= 33) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        } else {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        }
    }

    /**
     * 权限请求回调
     */
    public PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        // Left empty: grants reported through this callback change nothing directly, and the
        // toggles catch up in onResume.
        @Override
        public void onPermissionGranted(int requestCode) {
        }
    };

    /**
     * Asks for the permissions in PermissionUtils.openAppRequestPermissionsArray through the
     * shared mPermissionGrant callback.
     */
    private void openRequestPermissionsAPI28(){
        PermissionUtils.OpenAppRequestPermissions(this, PermissionUtils.openAppRequestPermissionsArray, mPermissionGrant);
    }

    private void openRequestPermissionsAPI29(){
        PermissionUtils.OpenAppRequestPermissions(this, PermissionUtils.openAppRequestPermissionsArrayAPI29, mPermissionGrant);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 100, 98 and 99 are all passed to the same PermissionUtils handler; any
        // other code, such as 12 from the notification request, gets no handling here.
        if(requestCode == 100){
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        }else if(requestCode == 98){
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        }else if(requestCode == 99){
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        }
    }

    /**
     * Reports only BLUETOOTH_SCAN, even though cheNearbyDevicePermission asks for connect and
     * advertise as well; the row's toggle and label both follow this result.
     */
    public boolean isBleConnPermission(){
        // 检查读取权限是否已经授予
        int BluetoothScan = ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN);
        if (BluetoothScan == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }
    /**
     * From API 33 the result is the POST_NOTIFICATIONS grant; below that
     * NotificationPermissionHelper decides.
     */
    public boolean isNotificationsPermission(){
        // 检查读取权限是否已经授予
        if (Build.VERSION.SDK_INT < 33) {
            return NotificationPermissionHelper.isNotificationEnabled(mContext);
        }
        int POST_NOTIFICATIONS = ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS);
        if (POST_NOTIFICATIONS == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }

    /**
     * True only when READ_PHONE_STATE is granted; used for both the phone-state toggle and its
     * label in onResume.
     */
    public boolean isPhoneStatePermission(){
        // 检查读取权限是否已经授予
        int phoneState = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        if (phoneState == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }

    /**
     * Shows a logout confirmation (message R.string.logout_request_new), replacing any copy
     * already on screen. OK shows the wait dialog, posts the logout request on the default
     * EventBus and closes the dialog; Cancel just closes it.
     */
    final void showLocationPermission() {
        if (selfNoTitleDoubleButtonDialog != null && selfNoTitleDoubleButtonDialog.isShowing()) {
            selfNoTitleDoubleButtonDialog.dismiss();
        }
        selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        selfNoTitleDoubleButtonDialog.setMessage(R.string.logout_request_new);
        selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // 先显示等待对话框
                showWaitDialog();
                // 发送退出登录请求
                MessageEvent messageEvent = new MessageEvent("");
                // Subscribers on the EventBus receive the request as this string on the
                // MessageEvent, so it must keep matching what they compare against.
                messageEvent.setRequest("request email logout");
                EventBus.getDefault().post(messageEvent);

                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel,new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        selfNoTitleDoubleButtonDialog.show();
    }

    /**
     * Opens this app's page in system settings, addressed by a package: URI built from
     * getPackageName. It is the only place where permissions can be turned off, which is why
     * untick paths land here.
     */
    private void openLocationPermissionSettings() {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // NO_HISTORY keeps the settings page off the back stack, so going back returns here and
        // triggers onResume.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        this.startActivity(intent);
    }

    /**
     * Both back-button ids close the screen; clicks from any other view do nothing.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.nb_alert_backprox_button:
            case R.id.nb_alert_backprox_button_bg:
                finish();
                break;
        }
    }

}
