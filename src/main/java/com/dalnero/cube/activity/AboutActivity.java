/*
 * Runs the app's settings and information screen. It shows the installed version, two preference
 * toggles stored through SharedPreferencesHelper, the signed-in email account or a create-account
 * prompt, an unread-message marker and a permissions hint. Each resume re-reads the stored email
 * credentials, binds to BleProfileService and refreshes those views, and each pause unbinds again.
 * mService is therefore usable only between those calls, and it is still null right after resume
 * until the connection callback runs. Logout is requested by posting a MessageEvent on EventBus,
 * and its result returns through onMessageEvent, which receives events only while the activity is
 * started.
 */
package com.dalnero.cube.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfEditePasswordDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.ToastUtils;
import com.dalnero.nbiot.ui.device.NBNotificationMessageActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AboutActivity extends BaseActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "AboutActivity";
    /**
     * Opened in a browser by the buy rows in doClick.
     */
    private final static String CUBE_TRACKER = "https://www.vendor.example/shop";
    private final static String CUBE_AMAZON = "http://www.amazon.com/dp/B014LBW3TY";

    private Context mContext;
    private TextView versionTextView;
    private TextView tv_permissions;
    /**
     * Both are re-read from storage on every resume; showUSERLayout treats an exactly empty
     * password as signed out.
     */
    private String emailID;
    private String emailPassword;
    private String mPtType;

    private RelativeLayout mAbout_title;
    private RelativeLayout mEmail_user_info_layout;
    private RelativeLayout mEmail_changepassword_layout;
    /**
     * Looked up lazily in showUSERLayout, so it stays null until the first onResume; doClick
     * compares its text to decide between creating an account and logging out.
     */
    private TextView mButton_logout;
    private View messageMark;
    private SelfEditePasswordDialog selfEditePasswordDialog;
    private SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog;
    private SelfNoTitleSingleButtonDialog selfSignleButtonDialog;

    /**
     * Refers to the live screen from the end of onCreate until onDestroy, and is null when no
     * instance exists.
     */
    public static AboutActivity _instance;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setActionBarColor(R.color.toolbar_background_color);

        mContext = this;
        Intent i = getIntent();
        mPtType = i.getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE");

        versionTextView = findViewById(R.id.mobile_version_info);
        messageMark = findViewById(R.id.nb_message_mark);
        tv_permissions=findViewById(R.id.tv_permissions);

        // set version info
        versionTextView.setText(getVersionInfo(mContext));

        ToggleButton tb_dark = findViewById(R.id.tb_dark);
        // Each toggle starts from its stored flag and writes every change straight back; nothing
        // else on this screen reacts to the new value.
        tb_dark.setChecked(SharedPreferencesHelper.getInstance().getDarkModeFlag());
        tb_dark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesHelper.getInstance().saveDarkModeFlag(isChecked);
            }
        });
        ToggleButton tb_latlng = findViewById(R.id.tb_latlng);
        tb_latlng.setChecked(SharedPreferencesHelper.getInstance().getLatLngFlag());
        tb_latlng.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesHelper.getInstance().saveLatLngFlag(isChecked);
            }
        });

        _instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding on every pause pairs with the bind in onResume, so the service binding is held
        // only while the screen is in the foreground.
        cancelService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Credentials are re-read here rather than once in onCreate, so values stored while
        // another screen was on top show up on return.
        emailID = DateUtil.readEmailID(mContext);
        emailPassword = DateUtil.readEmailPassword(mContext);
        setupService();
        showUSERLayout();
        // doClick disables the button on press; re-enabling it here restores it when the user
        // comes back, for example after the create-account path, which has no other re-enable.
        if (mButton_logout != null) {
            mButton_logout.setEnabled(true);
        }

        // Any positive stored count shows the marker; zero or less hides it with INVISIBLE, which
        // keeps its layout space.
        if (SharedPreferencesHelper.getInstance().getInt("KEY_NB_PUSH_MSG_CNT") > 0) {
            messageMark.setVisibility(View.VISIBLE);
        } else {
            messageMark.setVisibility(View.INVISIBLE);
        }

        showPermissionMessage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration in onStart and removal in onStop mean that logout results posted while the
        // screen is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        String request = event.getRequest();
        if (request == null) {
            return;
        }

        // Only the logout result is handled, and other requests are ignored. A result of 0 means
        // success: the stored NB address is cleared through the service and the sign-in screen
        // opens. Any other result shows the event's message in a dialog, and the button is
        // re-enabled in both cases.
        if ("logout result".equals(request)) {
            cancelWaitDialog();
            mButton_logout.setEnabled(true);
            if (event.getResult() == 0) {
                mService.deleteNBMac();
                Intent intent = new Intent(this, NetReadyCreateSignInActivity.class);
                startActivity(intent);
            } else {
                showLogRequestStatusDialog(event.getMessage());
            }
        }
    }

    /**
     * Several ids share each action, so a row, its title and its arrow button all respond alike;
     * ids not listed fall through and do nothing.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.back_button_bg:
            case R.id.back_button:
                finish();
                break;
            case R.id.button_logout:
                // Disabled first so repeated presses cannot post a second request; the logout
                // result, the dialog's Cancel or the next onResume enables it again.
                mButton_logout.setEnabled(false);
                // showUSERLayout sets the button text, and that text tells the two states apart.
                // The create-account text means no password is stored, so the sync-devices flag is
                // cleared and the request is posted at once without confirmation. Any other text
                // asks for confirmation first.
                if (getResources().getString(R.string.create_an_account).equals(mButton_logout.getText().toString())) {
                    DateUtil.saveSyncDevicesList(mContext, false);
                    MessageEvent event = new MessageEvent("");
                    event.setRequest("request email logout");
                    EventBus.getDefault().post(event);
                } else {
                    showLogOutRequest();
                }
                break;
            case R.id.nb_notification_txt:
            case R.id.nb_notification_select:
            case R.id.nb_notification_button:
                Intent nb_intent = new Intent();
                nb_intent.setClass(mContext, NBNotificationMessageActivity.class);
                startActivity(nb_intent);
                break;
            case R.id.nb_permission_txt:
            case R.id.nb_permission:
            case R.id.nb_permission_button:
            case R.id.tv_permissions:
                Intent permission_intent = new Intent();
                permission_intent.setClass(mContext, DevicePermissionsActivity.class);
                startActivity(permission_intent);
                break;
            case R.id.nb_privacy:
                startActivity(new Intent(mContext,PrivacyWebActivity.class));
                break;
            case R.id.mobile_tutorial_title:
            case R.id.mobile_tutorial_button:
            case R.id.mobile_tutorial:
                Intent intent = new Intent();
                intent.setClass(mContext, TutorialActivity.class);
                // The three tutorial branches differ only in the product type string passed on;
                // the reused intent variable is reassigned in each.
                intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube");
                intent.putExtra("szeureka_blefirst_start", false);
                startActivity(intent);
                break;
            case R.id.mobile_shadow_tutorial_title:
            case R.id.mobile_shadow_tutorial_button:
            case R.id.mobile_shadow_tutorial:
                intent = new Intent();
                intent.setClass(mContext, TutorialActivity.class);
                intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube Shadow");
                intent.putExtra("szeureka_blefirst_start", false);
                startActivity(intent);
                break;
            case R.id.mobile_pro_tutorial_title:
            case R.id.mobile_pro_tutorial_button:
            case R.id.mobile_pro_tutorial:
                intent = new Intent();
                intent.setClass(mContext, TutorialActivity.class);
                intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube Pro");
                intent.putExtra("szeureka_blefirst_start", false);
                startActivity(intent);
                break;
            case R.id.mobile_buy:
            case R.id.mobile_buy_button:
            case R.id.mobile_buy_tv:
                Uri uri = Uri.parse(CUBE_TRACKER);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            case R.id.mobile_contact:
            case R.id.mobile_contact_button:
            case R.id.mobile_contact_title:
                // In guest mode the subject holds only the help text. Otherwise the stored email
                // ID is appended in angle brackets, giving "help text <id>".
                if (DateUtil.readGuestMode(mContext)) {
                    Intent data = new Intent(Intent.ACTION_SENDTO);
                    data.setData(Uri.parse("mailto:info@vendor.example"));
                    data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp));
                    try {
                        startActivity(data);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent data = new Intent(Intent.ACTION_SENDTO);
                    data.setData(Uri.parse("mailto:info@vendor.example"));
                    data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp)
                            + " <" + DateUtil.readEmailID(mContext) + ">");
                    try {
                        startActivity(data);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.email_changepassword_tv:
            case R.id.email_changepassword_button:
            case R.id.email_changepassword:
                Intent intent_changepassword = new Intent();
                intent_changepassword.setClass(mContext, NetChangePasswordActivity.class);
                startActivity(intent_changepassword);
                break;
            case R.id.mobile_batterynotoptimize_title:
            case R.id.mobile_batterynotoptimize_button:
            case R.id.mobile_batterynotoptimize:
                Intent intent_SetBattery = new Intent();
                intent_SetBattery.setClass(mContext, NetRunBackgroundActivity.class);
                intent_SetBattery.putExtra("szeureka_blefirst_start", false);
                startActivity(intent_SetBattery);
                break;
        }
    }

    // Get version code and version number
    @SuppressWarnings("deprecation")
    private String getVersionInfo(Context context) {
        // Produces versionName followed by "(build:" and versionCode, for example "2.1(build:57)";
        // if the package lookup throws, the empty string is returned and the label stays blank.
        String version = "";
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(packageName, 16384);
            version = info.versionName + "(build:" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Each view is looked up once and cached in its field. An empty stored password hides the
     * account and title rows and turns the logout button into a create-account button; otherwise
     * the rows show with the stored email ID.
     */
    private void showUSERLayout() {
        if (mEmail_user_info_layout == null) {
            mEmail_user_info_layout = findViewById(R.id.email_user_info_layout);
        }
        if (mEmail_changepassword_layout == null) {
            mEmail_changepassword_layout = findViewById(R.id.email_changepassword);
        }
        if (mAbout_title == null) {
            mAbout_title = findViewById(R.id.app_layout);
        }
        if (mButton_logout == null) {
            mButton_logout = findViewById(R.id.button_logout);
        }
        if ("".equals(emailPassword)) {
            mAbout_title.setVisibility(View.GONE);
            mEmail_user_info_layout.setVisibility(View.GONE);
            mEmail_changepassword_layout.setVisibility(View.GONE);
            mButton_logout.setText(R.string.create_an_account);
        } else {
            mAbout_title.setVisibility(View.VISIBLE);
            mEmail_user_info_layout.setVisibility(View.VISIBLE);
            mEmail_changepassword_layout.setVisibility(View.VISIBLE);
            mButton_logout.setText(R.string.email_logout_txt);
            TextView mTv_email_user_info = findViewById(R.id.email_user_info);
            mTv_email_user_info.setText(emailID);
        }
    }

    /**
     * Finishes the device list screen only when its static instance reference is non-null.
     */
    private final void finishOtherActivity() {
        if (DeviceListActivity._instance != null) {
            DeviceListActivity._instance.finish();
        }
    }

    /**
     * A dialog already showing is dismissed before the field is replaced, so at most one is on
     * screen and the OK listener always dismisses the current one.
     */
    final void showLogRequestStatusDialog(final String message) {
        if (selfSignleButtonDialog != null && selfSignleButtonDialog.isShowing()) {
            selfSignleButtonDialog.dismiss();
        }
        selfSignleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfSignleButtonDialog.setMessage(message);
        selfSignleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSignleButtonDialog.dismiss();
            }
        });
        selfSignleButtonDialog.show();
    }

    /**
     * OK shows the wait dialog and posts the logout request; onMessageEvent later closes the wait
     * dialog when the result arrives. Cancel only re-enables the logout button that doClick
     * disabled. An earlier dialog still showing is dismissed before it is replaced.
     */
    final void showLogOutRequest() {
        if (selfNoTitleDoubleButtonDialog != null && selfNoTitleDoubleButtonDialog.isShowing()) {
            selfNoTitleDoubleButtonDialog.dismiss();
        }
        selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        selfNoTitleDoubleButtonDialog.setMessage(R.string.logout_request_new);
        selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                showWaitDialog();
                MessageEvent event = new MessageEvent("");
                event.setRequest("request email logout");
                EventBus.getDefault().post(event);
                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                mButton_logout.setEnabled(true);
                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        selfNoTitleDoubleButtonDialog.show();
    }

    /**
     * The entered current password must equal the stored one before the service is called, and a
     * mismatch only shows a toast. Otherwise the service's return code selects a toast: 0 shows
     * none, -1 to -5 map to specific error messages and any other code shows nothing. The dialog
     * closes in every case, so a failed attempt needs reopening.
     */
    private void onChangePassword() {
        if (selfEditePasswordDialog != null && selfEditePasswordDialog.isShowing()) {
            selfEditePasswordDialog.dismiss();
        }
        selfEditePasswordDialog = new SelfEditePasswordDialog(mContext);
        selfEditePasswordDialog.setYesOnclickListener(new SelfEditePasswordDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                int error_code = 0;
                String currPassword = "";
                String newPassword = "";
                String verifyPassword = "";
                currPassword = selfEditePasswordDialog.getCurrPassword();
                newPassword = selfEditePasswordDialog.getNewPassword();
                verifyPassword = selfEditePasswordDialog.getVerifyPassword();

                // Re-read at confirm time so the check uses the value stored now rather than the
                // one cached at resume.
                emailPassword = DateUtil.readEmailPassword(mContext);
                if (!currPassword.equals(emailPassword)) {
                    ToastUtils.showLong(mContext, R.string.pleaseinput_rightpassword);
                } else {
                    error_code = mService.updateEmailPassword(currPassword, newPassword, verifyPassword);
                    switch (error_code) {
                        case 0:
                            break;
                        case -1:
                            ToastUtils.showLong(mContext, R.string.newpasword_verifypassword_notsame);
                            break;
                        case -2:
                            ToastUtils.showLong(mContext, R.string.verifypasword_error);
                            break;
                        case -3:
                            ToastUtils.showLong(mContext, R.string.newpasword_error);
                            break;
                        case -4:
                            ToastUtils.showLong(mContext, R.string.currentpasword_error);
                            break;
                        case -5:
                            ToastUtils.showLong(mContext, R.string.password_less_length);
                            break;
                    }
                }
                selfEditePasswordDialog.dismiss();
            }
        });
        selfEditePasswordDialog.setNoOnclickListener(new SelfEditePasswordDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfEditePasswordDialog.dismiss();
            }
        });
        selfEditePasswordDialog.show();
    }

    /**
     * setCurrActivity(false) is sent before unbinding, while the binder reference is still valid.
     * Clearing mBound and mService makes repeated calls do nothing.
     */
    private void cancelService() {
        if (mService != null) {
            mService.setCurrActivity(false);
        }
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }

    /**
     * Set in onServiceConnected, and cleared in onServiceDisconnected and cancelService; it is
     * null from setupService until the binding connects.
     */
    private BleProfileService mService;
    /**
     * Holds bindService's return value, so unbindService runs only for a bind that was accepted,
     * and is reset once unbound.
     */
    private boolean mBound;
    /**
     * Hands the bound service's instance to mService through the local binder; a disconnect clears
     * it, and mBound is left for cancelService to handle.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            mService = ((BleProfileService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            mService = null;
        }
    };

    /**
     * Any earlier binding is released first, so repeated resumes never hold two. The same intent,
     * carrying buttonType -1, is used both to start the service through startLocalService and to
     * bind with BIND_AUTO_CREATE.
     */
    private void setupService() {
        cancelService();
        Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, intent);
        mBound = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Opens the battery optimization settings unless the app is already whitelisted
     */
    private void doPower() {
        @SuppressWarnings("unused")
        String packageName = getPackageName();
        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // When the app is not exempt, the system battery-optimization settings list opens; any
        // exception from that launch is swallowed, so the call then silently does nothing.
        if (checkDozeModeWhiteList(mContext)) {
            //already whitelisted
        } else {
            try {
                Intent whitelistSetting = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(whitelistSetting);
            } catch (Exception e) {
                //whitelistError
            }
        }
    }

    // Are We Doze Whitelisted
    private boolean checkDozeModeWhiteList(Context mContext) {
        // Returns true when the system already exempts this package from battery optimizations.
        PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        return mPowerManager.isIgnoringBatteryOptimizations(mContext.getPackageName());
    }

    /**
     * The hint is hidden, with its space kept, only when Bluetooth is enabled, isCanLocation
     * returns true and the app permission check passes. If any of the three fails, the hint shows,
     * and tapping it opens DevicePermissionsActivity through doClick.
     */
    private void showPermissionMessage() {
        if (MyApplication.isBLEEnabled()
                && isCanLocation()
                && PermissionUtils.checkOpenAppPermission(activity)) {
            tv_permissions.setVisibility(View.INVISIBLE);
        } else {
            tv_permissions.setVisibility(View.VISIBLE);
        }
    }
}
