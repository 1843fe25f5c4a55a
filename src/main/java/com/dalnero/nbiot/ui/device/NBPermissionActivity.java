/*
 * Keeps three toggles in step with the real grant state. A tap that switches a toggle on becomes
 * an XXPermissions request, and a tap that switches it off just puts the toggle back to the real
 * state. Each request callback writes its outcome into its own toggle, and a permanent refusal
 * opens a two-button dialog that leads to the system settings. The isXxxPermission checks are
 * shared by refreshState, the click handlers and the log in gotoMain. The nearby and notification
 * checks report true on Android versions where those permissions do not exist.
 */
package com.dalnero.nbiot.ui.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * First-run permission screen (after sign-in / sign-up / guest, or from the splash while the
 * permission flag is unset): one toggle each for location (incl. background), nearby devices
 * (Bluetooth scan/connect, Android 12+) and notifications (Android 13+). "Continue" saves the
 * permission flag, so StartFlashActivity goes straight home next time, and opens the home screen.
 * A toggle only asks when it is switched on; nothing is revoked here.
 */
public class NBPermissionActivity extends BaseActivity {
    private static final String TAG = "NBPermissionActivity";

    private Context mContext;
    private ToggleButton tbLocation, tbNearby, tbNotifications;
    private TextView txtContinue;
    private View nearbyLayout, notificationsLayout;
    /**
     * loginFlag is read once in onCreate and is only forwarded to the home screen, never used
     * here.
     */
    private boolean loginFlag;

    /**
     * One settings dialog is kept at a time; the field lets a new refusal replace a dialog that is
     * still on screen.
     */
    private SelfNoTitleDoubleButtonDialog settingsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_permission);
        mContext = this;
        applyInsets(findViewById(R.id.root));
        // NetSignInActivity passes EXTRA_LOGIN_FLAG for the home screen; handed on as it came
        loginFlag = getIntent().getBooleanExtra("com.dalnero.cube.EXTRA_LOGIN_FLAG", false);

        // initView must run first, because initListener attaches to the toggles that initView
        // looks up; initView also gives the toggles their first state.
        initView();
        initListener();
    }

    /**
     * The toggles show the real state on every resume (the user may come back from the system
     * settings).
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first start the state is set twice.
        // refreshState only sets checked states and starts no request, so repeating it changes
        // nothing else.
        refreshState();
    }

    private void initView() {
        tbLocation = findViewById(R.id.tb_location_permission);
        tbNearby = findViewById(R.id.tb_bluetooth_scan_permission);
        tbNotifications = findViewById(R.id.tb_notifications);
        nearbyLayout = findViewById(R.id.tb_bluetooth_scan_permission_rl);
        notificationsLayout = findViewById(R.id.tb_notifications_rl);
        txtContinue = findViewById(R.id.permission_done);

        // 附近设备权限 Android 12 起才有, 通知权限 Android 13 起才有
        nearbyLayout.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? View.VISIBLE : View.GONE);
        // API level 33 is Android 13, where POST_NOTIFICATIONS was added. The hidden rows' toggles
        // are still refreshed, and below these levels their checks return true, so the hidden
        // toggles read as on.
        notificationsLayout.setVisibility(Build.VERSION.SDK_INT >= 33 ? View.VISIBLE : View.GONE);
        refreshState();
    }

    private void refreshState() {
        tbLocation.setChecked(isLocationPermission());
        tbNearby.setChecked(isNearbyPermission());
        tbNotifications.setChecked(isNotificationsPermission());
    }

    /**
     * A ToggleButton flips its checked state before onClick runs, so isChecked in each handler is
     * the state the user just chose. On means ask for the permission; off means the tap is undone
     * by resetting to the real state.
     */
    private void initListener() {
        // Click (not checked-change) listeners, so refreshState never starts a request.
        tbLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tbLocation.isChecked()) {
                    checkLocationPermission();
                } else {
                    tbLocation.setChecked(isLocationPermission());
                }
            }
        });
        tbNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tbNearby.isChecked()) {
                    checkNearbyDevicePermission();
                } else {
                    tbNearby.setChecked(isNearbyPermission());
                }
            }
        });
        tbNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tbNotifications.isChecked()) {
                    checkNotificationsPermission();
                } else {
                    tbNotifications.setChecked(isNotificationsPermission());
                }
            }
        });
    }

    /**
     * Only the Continue view id leads on; any other view passed in is ignored.
     */
    public void doClick(View view) {
        if (view.getId() == R.id.permission_done) {
            gotoMain();
        }
    }

    /**
     * The screen is passed once, whatever was granted: the flag is saved and the home screen opens.
     */
    private void gotoMain() {
        LogUtils.i(TAG, "permission flag set, location=" + isLocationPermission()
                + " nearby=" + isNearbyPermission() + " notifications=" + isNotificationsPermission());
        SharedPreferencesHelper.getInstance(mContext).put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);

        Intent intent = new Intent();
        intent.setClass(mContext, NewDeviceListActivity.class);
        intent.putExtra("com.dalnero.cube.EXTRA_LOGIN_FLAG", loginFlag);
        startActivity(intent);
        // finish removes this screen from the back stack, so Back on the home screen does not
        // return here.
        finish();
    }

    /**
     * 开启Location权限: fine + coarse first, then background (Android asks for it separately).
     */
    private void checkLocationPermission() {
        XXPermissions.with(NBPermissionActivity.this)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // all is false when fine and coarse were only partly granted, for example
                        // coarse only. The toggle then goes off and background location is not
                        // requested at all.
                        if (!all) {
                            tbLocation.setChecked(false);
                            return;
                        }
                        // Below Android 10 (Q) there is no separate background location
                        // permission, so fine plus coarse is everything needed and the toggle is
                        // set on.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            tbLocation.setChecked(true);
                            return;
                        }
                        // Background location is asked only from inside the first callback, so it
                        // is requested only once foreground location is held.
                        XXPermissions.with(NBPermissionActivity.this)
                                .permission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                .request(new OnPermissionCallback() {
                                    @Override
                                    public void onGranted(List<String> permissions, boolean all) {
                                        // The toggle is re-read rather than set from all, so it
                                        // matches whatever isLocationPermission reports on this
                                        // Android version.
                                        tbLocation.setChecked(isLocationPermission());
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions, boolean never) {
                                        // The toggle goes off even though fine and coarse were
                                        // granted just before; the next refreshState shows
                                        // whatever isLocationPermission then reports.
                                        tbLocation.setChecked(false);
                                        if (never) {
                                            showSettingsDialog(getString(R.string.location_fial_tips), permissions);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        tbLocation.setChecked(false);
                        // never is XXPermissions' flag for a refusal the system will no longer
                        // prompt for. A plain refusal only leaves the toggle off, so a later tap
                        // can ask again.
                        if (never) {
                            showSettingsDialog(getString(R.string.location_fial_tips), permissions);
                        }
                    }
                });
    }

    /**
     * Android 12 Bluetooth permissions; granted → the service may scan at once.
     */
    private void checkNearbyDevicePermission() {
        XXPermissions.with(NBPermissionActivity.this)
                .permission(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // The toggle is checked only when both scan and connect were granted; a
                        // partial grant leaves it off and sends no broadcast.
                        tbNearby.setChecked(all);
                        if (all) {
                            // The intent goes through LocalBroadcastManager, so only receivers
                            // registered in this app's process for that action get it.
                            Intent intent = new Intent("com.shenzhen.android.cube.startscan_onopen");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        tbNearby.setChecked(false);
                        if (never) {
                            showSettingsDialog(getString(R.string.please_open_nearbydevice), permissions);
                        }
                    }
                });
    }

    private void checkNotificationsPermission() {
        // Below Android 13, notifications need no runtime permission, so the toggle is set on
        // without a request.
        if (Build.VERSION.SDK_INT < 33) {
            tbNotifications.setChecked(true);
            return;
        }
        XXPermissions.with(NBPermissionActivity.this)
                .permission(Manifest.permission.POST_NOTIFICATIONS)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        tbNotifications.setChecked(all);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        tbNotifications.setChecked(false);
                        if (never) {
                            showSettingsDialog(getString(R.string.nb_permission_notifications_tips), permissions);
                        }
                    }
                });
    }

    /**
     * Permanently refused: offer the app's page in the system settings.
     */
    private void showSettingsDialog(String message, final List<String> permissions) {
        // Any dialog still showing is dismissed first, so two refusals in a row leave one dialog
        // rather than two. settingsDialog then points at the new dialog, which both button
        // handlers dismiss.
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
        settingsDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        settingsDialog.setMessage(message);
        settingsDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                settingsDialog.dismiss();
            }
        });
        settingsDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                settingsDialog.dismiss();
                // Opens the app's permission page for the refused permissions only; on return,
                // onResume refreshes the toggles to what was changed there.
                XXPermissions.startPermissionActivity(mContext, permissions);
            }
        });
        settingsDialog.show();
    }

    /**
     * The version split matches checkLocationPermission, which requests background location only
     * from Android 10 (Q); a different PermissionUtils check is used on each side of it.
     */
    private boolean isLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return PermissionUtils.checkOpenNBPermission(mContext);
        }
        return PermissionUtils.checkOpenAppPermission(mContext);
    }

    private boolean isNearbyPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        // Both checks must pass, mirroring the two permissions that checkNearbyDevicePermission
        // requests together.
        return PermissionUtils.checkOpenScanPermission(mContext) && PermissionUtils.isBleConnPermission(mContext);
    }

    private boolean isNotificationsPermission() {
        if (Build.VERSION.SDK_INT < 33) {
            return true;
        }
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
