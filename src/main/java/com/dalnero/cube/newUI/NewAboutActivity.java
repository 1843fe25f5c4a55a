/*
 * Runs the account and app settings screen: it shows the signed-in email, the installed version
 * and whether a newer build exists, and three toggles, two kept in local preferences and one sent
 * to the server. It also shows a message badge and a permission hint, and opens other screens, the
 * help center, support tickets, logout, account removal and profile photo upload. onResume fetches
 * user info from the server, reads the stored email, rebinds BleProfileService and reloads the
 * local UserModel, and onPause unbinds it again. Logout takes two steps: the confirm dialog posts
 * a "request email logout" event on EventBus, and onMessageEvent finishes the job when a "logout
 * result" event arrives. Version checking compares versionCode, set by getVersionInfo, with
 * buildVerison, taken from the server reply. A picked photo comes back through onActivityResult,
 * which shows it at once and uploads it.
 */
package com.dalnero.cube.newUI;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.activity.DevicePermissionsActivity;
import com.dalnero.cube.activity.NetReadyCreateSignInActivity;
import com.dalnero.cube.activity.NetRunBackgroundActivity;
import com.dalnero.cube.activity.RemoveAccountActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.ActionSheetDialog;
import com.dalnero.cube.ui.SelfEditePasswordDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.PermissionsManager;
import com.dalnero.cube.utility.ToastUtils;
import com.dalnero.cube.utility.bean.UploadUserImg;
import com.dalnero.nbiot.db.UserModel;
import com.dalnero.nbiot.db.UserModelDao;
import com.dalnero.nbiot.ui.device.NBCameraPermissionActivity;
import com.dalnero.nbiot.ui.newDevice.NewNBNotificationMessageActivity;
import com.dalnero.nbiot.utils.PushUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.lzy.okgo.model.Response;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import zendesk.configurations.Configuration;
import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.ViewArticleActivity;
import zendesk.support.requestlist.RequestListActivity;

public class NewAboutActivity extends BaseActivity {

    private static final String TAG = "NewAboutActivity";
    private static final String CUBE_AMAZON = "http://www.amazon.com/dp/B014LBW3TY";
    private static final String CUBE_TRACKER = "https://www.vendor.example/shop";
    /**
     * Points at the live screen. onCreate sets it as its last step, and onDestroy clears it only
     * if it still points at this instance, so a newer instance created before the old one is
     * destroyed keeps its reference.
     */
    public static NewAboutActivity _instance;

    /**
     * True from onCreate until the first onResume, so the stored profile image loads only once per
     * creation; later resumes keep whatever image is showing, such as a photo that was just
     * picked.
     */
    private boolean isResume = false;
    private Context mContext;

    /**
     * The local record for the current uid, reloaded on every resume; the photo upload writes its
     * new URL into it.
     */
    private UserModel userModel;
    private UserModelDao userModelDao;
    private RelativeLayout mEmail_user_info_layout;
    private String mPtType;
    private TextView versionTextView;
    private TextView appversion_tx;

    private TextView removeaccount_tx;

    /**
     * Read from local storage on each resume and shown in the user info row.
     */
    private String emailID;

    /**
     * The stored password that the change-password dialog checks the current entry against.
     */
    private String emailPassword;

    //增加检测APP最新的版本，通知用户更新界面
    String Appversion;
    /**
     * Build number reported by the server; it stays 0 when the reply has none, and 0 turns off
     * both the update hint and the store link.
     */
    int buildVerison;
    boolean isForce;
    private TextView tv_permissions;
    private View messageMark;
    private CircleImageView ivUserImage;
    /**
     * Mirrors the server's isSendEmailAlert flag once the user info reply arrives.
     */
    ToggleButton send_email;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_new);

        setActionBarColor(R.color.toolbar_background_color);
        mContext = this;
        applyInsets(findViewById(R.id.root));
        appversion_tx = findViewById(R.id.appversion_tx);
        mPtType = getIntent().getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE");
        versionTextView = findViewById(R.id.tv_app_firmware);
        messageMark = findViewById(R.id.nb_message_mark);
        tv_permissions = findViewById(R.id.tv_permissions);
        ivUserImage = findViewById(R.id.nb_iv_user_image);
        removeaccount_tx=findViewById(R.id.removeaccount_tx);


        // getVersionInfo also fills versionCode as a side effect, and the version comparisons in
        // the update reply and in doClick read that value.
        versionTextView.setText(getVersionInfo(mContext));
        // 检测APP最新版本: the reply shows appversion_tx and arms the version row (cube_appversion_rl)
        getAppVersionInfo();
        isResume = true;


        final ToggleButton tb = findViewById(R.id.tb_latlng);
        // Starts from the saved flag and writes each change straight back to preferences, with no
        // server call.
        tb.setChecked(SharedPreferencesHelper.getInstance().getLatLngFlag());
        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesHelper.getInstance().saveLatLngFlag(isChecked);
            }
        });

        final ToggleButton show_location_btn = findViewById(R.id.show_location_btn);
        show_location_btn.setChecked(SharedPreferencesHelper.getInstance().getAccuracyFlag());
        show_location_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesHelper.getInstance().saveAccuracyFlag(isChecked);
            }
        });

        send_email = findViewById(R.id.send_email_btn);
        // A setChecked that changes the state also fires this listener, so syncing from the
        // onResume reply sends that value back to the server once.
        send_email.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Api.updataUserInfo(mContext, isChecked, new StringCallback() {

                    // The reply is ignored, and a failure is not shown to the user.
                    @Override
                    public void onSuccess(Response<String> response) {

                    }
                });
            }
        });
        _instance = this;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check stops an older instance from clearing a newer instance's reference.
        if (_instance == this) {
            _instance = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service binding lasts only while the screen is in the foreground; setupService
        // restores it on resume.
        cancelService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the body does not parse as JSON, the screen is left as it is; otherwise the
        // email-alert toggle is updated and the model is cached in the local database.
        Api.getUserInfo(mContext, "api/users/me", new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JSONObject mJSONObject = null;
                try {
                    String temp = response.body();
                    mJSONObject = new JSONObject(temp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mJSONObject == null) {
                    return;
                }

                UserModel getUserModel = new Gson().fromJson(mJSONObject.toString(), UserModel.class);
                send_email.setChecked(getUserModel.isSendEmailAlert);
                userModelDao.add(getUserModel);
            }

        });

        emailID = DateUtil.readEmailID(mContext);
        emailPassword = DateUtil.readEmailPassword(mContext);

        // setupService cancels any existing binding first, so repeated resumes never stack
        // bindings.
        setupService();

        // Must run after emailID is read above, or the row would show an old or null value.
        showUSERLayout();

        userModelDao = new UserModelDao(mContext);
        String currUid = SharedPreferencesHelper.getInstance().getUid();
        // The uid saved in preferences picks which stored user record drives the profile image.
        userModel = userModelDao.queryByUid(currUid);
        if (isResume) {
            isResume = false;
            updateImage(userModel.profileImageURL);
        }

        // The badge shows only for a positive stored push message count.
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
        // Registered only between onStart and onStop, so logout results that arrive while the
        // screen is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 接受数据变更通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        String msgType = event.getRequest();
        // Events without a request string are ignored.
        if (msgType == null) {
            return;
        }

        //退出登录
        if ("logout result".equals(msgType)) {
            cancelWaitDialog();
            // A result of 0 means success: the NB device MAC is cleared through the bound service,
            // the sign-in screen opens, the Zendesk identity is reset and push is unregistered.
            // Any other result shows the event's message in a single-button dialog.
            if (event.getResult() == 0) {
                mService.deleteNBMac();

                Intent intent = new Intent(this, NetReadyCreateSignInActivity.class);
                startActivity(intent);
                // The null-token identity is set here, after logout succeeds.
                Zendesk.INSTANCE.setIdentity(new JwtIdentity(null));
                PushUtils.unregisterWithZendesk();
            } else {
                showLogRequestStatusDialog(event.getMessage());
            }
        }
    }

    /**
     * Sends each click to its action by view id; ids that are not listed do nothing.
     */
    public void doClick(View v) throws RuntimeException {
        Intent intent;
        switch (v.getId()) {
            case R.id.back_button:
            case R.id.back_button_bg:
                finish();
                break;

            case R.id.cube_appversion_rl:
                // Acts only when the server reported a newer build: with 41 installed and 42
                // reported, the store opens; with 41 or 0 reported, nothing happens.
                if (this.buildVerison > 0 && versionCode < this.buildVerison) {
                    openGooglePlay(getPackageName());
                }

                break;

            case R.id.tv_logout:
                showLogOutRequest();
                break;

            case R.id.tv_tutorials:
                openHelpCenter(mContext);
                break;

            case R.id.tv_contact_us:
                openTikets();
                break;
            case R.id.nb_iv_user_image:
                showImagePicker();
                break;
            case R.id.removeaccount_tx:
                intent = new Intent();
                intent.setClass(mContext, RemoveAccountActivity.class);
                startActivity(intent);
                break;


            // These ids all lead to the same screen, so any part of the row responds.
            case R.id.nb_notification_button:
            case R.id.nb_notification_select:
            case R.id.nb_notification_txt:
                intent = new Intent();
                intent.setClass(mContext, NewNBNotificationMessageActivity.class);
                startActivity(intent);
                break;

            case R.id.nb_permission_button:
            case R.id.nb_permission_txt:
            case R.id.nb_permission:
            case R.id.tv_permissions:
                intent = new Intent();
                intent.setClass(mContext, DevicePermissionsActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_cahngepassword://帐户密码
                intent = new Intent();
                intent.setClass(mContext, NewNetChangePasswordActivity.class);
                startActivity(intent);
                break;

            case R.id.mobile_batterynotoptimize_button:
            case R.id.mobile_batterynotoptimize_title:
            case R.id.mobile_batterynotoptimize:
                intent = new Intent();
                intent.setClass(mContext, NetRunBackgroundActivity.class);
                intent.putExtra("szeureka_blefirst_start", false);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * The installed version code; it stays 0 until getVersionInfo succeeds.
     */
    private int versionCode;

    /**
     * Returns text such as "2.3.1 (build: 41)". If the package lookup fails it returns an empty
     * string and versionCode stays 0.
     */
    private String getVersionInfo(Context context) {
        String ret = "";
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            //VN: BuildNumbder
            ret = packageInfo.versionName + " (build: " + packageInfo.versionCode + ")";
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return ret;
    }

    /**
     * Looks up the row view once and caches it; it is made visible every time, even when emailID
     * is null.
     */
    private void showUSERLayout() {
        if (mEmail_user_info_layout == null) {
            mEmail_user_info_layout = findViewById(R.id.email_user_info_layout);
        }
        mEmail_user_info_layout.setVisibility(View.VISIBLE);

        TextView mEmail_user_info = findViewById(R.id.email_user_info);
        mEmail_user_info.setText(emailID);
    }


    /**
     * Closes the device list screen through its static instance, but only if that screen is still
     * alive.
     */
    private final void finishOtherActivity() {
        if (NewDeviceListActivity._instance != null) {
            NewDeviceListActivity._instance.finish();
        }
    }

    /**
     * Throws JSONException for null or blank input, or for text not wrapped in braces. It tries a
     * strict parse of the trimmed text first. If that fails, it turns \" into " and removes
     * literal \n and \t sequences from the untrimmed input, then parses once more and lets that
     * second exception escape. For example, {\"a\":1} becomes {"a":1}.
     */
    private JSONObject parseJsonSafely(String jsonString) throws JSONException {
        // 如果输入为空，直接抛出异常
        if (jsonString == null || jsonString.trim().isEmpty()) {
            throw new JSONException("Input JSON is null or empty");
        }

        // 检查是否以 { 开头和 } 结尾
        String trimmed = jsonString.trim();
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            throw new JSONException("Invalid JSON object format");
        }
       //处理转义字符
        try {
            return new JSONObject(trimmed);
        } catch (JSONException e) {
            jsonString = jsonString.replace("\\\"", "\"") // 去掉多余的反斜杠
                    .replace("\\n", "")
                    .replace("\\t", "");
            return new JSONObject(jsonString);
        }
    }

    //打开GooglePlay更新程序
    public void openGooglePlay(String pkg) {
        // Tries the Play Store app explicitly first; if no activity handles that intent, it falls
        // back to the store's web page in any browser.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    public void getAppVersionInfo() {
        // A missing "result" key, or a missing required string or boolean, throws, so the reply is
        // dropped before the hint is updated. Only the build number is optional and defaults to 0.
        // Every exception is just logged.
        Api.geLastAppVerion(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i("APPVersionInfo", response.body());
                JSONObject mJSONObject = null;
                JSONObject versionObject;
                try {
                    String temp = response.body();
                    mJSONObject = new JSONObject(temp);
                    mJSONObject.getBoolean("result");
                    versionObject = mJSONObject.getJSONObject("versionInfo");
                    String _id = versionObject.getString("_id");
                    String deviceType = versionObject.getString("deviceType");
                    Appversion = versionObject.getString("version");
                    String description = versionObject.getString("description");
                    String releaseDate = versionObject.getString("releaseDate");
                    String downloadUrl = versionObject.getString("downloadUrl");
                    buildVerison = versionObject.optInt("buildVerison", 0);
                    boolean isMandatory = versionObject.getBoolean("isMandatory");
                    isForce = versionObject.getBoolean("isForce");

                    LogUtils.i("buildVerison", "" + buildVerison);

                    // With versionCode 41, a reply of 42 shows the hint, while 41 or a missing
                    // build hides it.
                    if (buildVerison > 0 && versionCode < buildVerison) {
                        appversion_tx.setVisibility(View.VISIBLE);
                    } else {
                        appversion_tx.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }


    private SelfNoTitleSingleButtonDialog selfSignleButtonDialog;

    /**
     * Any dialog already showing is dismissed before the field is replaced, so only one stays on
     * screen and its reference is not lost.
     */
    final void showLogRequestStatusDialog(String message) {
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

    private SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog;

    /**
     * Confirming shows a wait dialog and posts the logout request; that wait dialog stays up until
     * onMessageEvent receives "logout result" and cancels it.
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
                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        selfNoTitleDoubleButtonDialog.show();
    }

    private SelfEditePasswordDialog selfEditePasswordDialog;

    /**
     * The current entry is checked against the locally stored password before the service is
     * asked. The service's result codes -1 to -5 each map to a toast, and any other result shows
     * nothing. The dialog closes in every case, including a mismatch.
     */
    private void onChangePassword() {
        if (selfEditePasswordDialog != null && selfEditePasswordDialog.isShowing()) {
            selfEditePasswordDialog.dismiss();
        }
        selfEditePasswordDialog = new SelfEditePasswordDialog(mContext);
        selfEditePasswordDialog.setYesOnclickListener(new SelfEditePasswordDialog.onYesOnclickListener() {

            @Override
            public void onYesClick() {
                String currPasssword = selfEditePasswordDialog.getCurrPassword();
                String newPassword = selfEditePasswordDialog.getNewPassword();
                String newverifyPassword = selfEditePasswordDialog.getVerifyPassword();

                emailPassword = DateUtil.readEmailPassword(mContext);

                if (!currPasssword.equals(emailPassword)) {
                    ToastUtils.showLong(mContext, R.string.pleaseinput_rightpassword);
                } else {
                    int result = mService.updateEmailPassword(currPasssword, newPassword, newverifyPassword);
                    switch (result) {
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

                        default:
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


    private BleProfileService mService;
    private boolean mBound;

    /**
     * Stops the local service if active
     */
    private void cancelService() {
        // This does nothing when not bound. mBound is cleared so a second call does not
        // unbind twice.
        if (mService != null) {
            // Tells the service this screen is no longer current before the reference is dropped.
            mService.setCurrActivity(false);
        }
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        // Cleared even when nothing was bound, so a late callback cannot leave a stale reference
        // in use.
        mService = null;
    }

    /**
     * Start the local service
     */
    private void setupService() {
        cancelService();
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, service);
        // mBound records whether binding succeeded, so cancelService unbinds only a real binding.
        mBound = bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * mService is set asynchronously, so it stays null between setupService and the connection
     * callback, and again after a disconnect.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mService = ((BleProfileService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
        }
    };

    /**
     * Opens the system battery-optimization list when the app is not exempt. Any exception, such
     * as that settings screen being missing, is swallowed.
     */
    private void doPower() {
        String packName = this.getPackageName();
        PowerManager localPowerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        boolean b = checkDozeModeWhiteList(mContext);
        if (!b) {
            try { // Doze模式 允许应用使用电池
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
            } catch (Exception localException) {
            }
        }
    }

    /**
     * Asks PowerManager whether this package is exempt from battery optimizations.
     */
    private boolean checkDozeModeWhiteList(Context mContext) {
        String packageName = mContext.getPackageName();
        PowerManager pm;
        boolean checkRet = false;
        pm = (PowerManager) mContext.getSystemService(POWER_SERVICE);
        checkRet = pm.isIgnoringBatteryOptimizations(packageName);

        return checkRet;
    }


    /**
     * On API 31 and above, the Bluetooth connect permission, and from API 33 the notification
     * permission, are also required before the hint is hidden. The hint uses INVISIBLE rather than GONE, so the layout does not
     * shift.
     */
    private void showPermissionMessage() {
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            // For example, on API 33 with everything granted except notifications, the hint stays
            // visible.
            if (MyApplication.isBLEEnabled() && isCanLocation() && isBleConnPermission() && (android.os.Build.VERSION.SDK_INT < 33 || isNotificationsPermission()) && PermissionUtils.checkOpenAppPermission(activity)) {
                tv_permissions.setVisibility(View.INVISIBLE);
            } else {
                tv_permissions.setVisibility(View.VISIBLE);
            }
        } else {
            // Below API 31, only Bluetooth being on, location and the app permission check decide
            // the hint.
            if (MyApplication.isBLEEnabled() && isCanLocation() && PermissionUtils.checkOpenAppPermission(activity)) {
                tv_permissions.setVisibility(View.INVISIBLE);
            } else {
                tv_permissions.setVisibility(View.VISIBLE);
            }
        }
    }




    /**
     * 打开帮助中心页面
     *
     * @param context context
     */
    private void openHelpCenter(Context context) {
        // The identity is set before the check. If the SDK is not initialised or still has no
        // identity, it tries once more and opens nothing, so the user has to tap again. Otherwise
        // the help center opens, with the contact-us button hidden on article pages.
        setMsgZendeskLogin();
        if (!Zendesk.INSTANCE.isInitialized() || Zendesk.INSTANCE.getIdentity() == null) {
            setMsgZendeskLogin();
        } else {
            Configuration articleConfig = ViewArticleActivity.builder()
                    .withContactUsButtonVisible(false)
                    .config();

            HelpCenterActivity.builder()
                    .show(context, articleConfig);
        }
    }


    /**
     * Same guard as openHelpCenter; when it passes, the support request list opens.
     */
    public void openTikets() {
        setMsgZendeskLogin();
        if (!Zendesk.INSTANCE.isInitialized() || Zendesk.INSTANCE.getIdentity() == null) {
            setMsgZendeskLogin();
        } else {
            RequestListActivity.builder()
                    .show(mContext);
        }

    }

    /**
     * Builds a Zendesk JWT identity from the string form of every cookie in the OkGo store, then
     * registers push with Zendesk.
     */
    public void setMsgZendeskLogin() {
        SPCookieStore st = new SPCookieStore(mContext);
        String cookieString = st.getAllCookie().toString();
        if (cookieString == null) return;
        Zendesk.INSTANCE.setIdentity(new JwtIdentity(cookieString));
        PushUtils.registerWithZendesk();
    }


    /**
     * Relative server paths containing the profile folder get the fixed server base URL put in
     * front. Other non-empty paths, such as a full URL or a local picker file, load as they are,
     * and an empty path shows the add-photo placeholder.
     */
    private void updateImage(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (path.contains("modules/users/img/profile/")) {
                path = "https://net.vendor.example/" + path;
            }
            Log.e("updatapath", path);
            Glide.with(mContext).load(path).dontAnimate().error(R.drawable.addphoto).placeholder(R.drawable.addphoto).into(ivUserImage);
        } else {
            Glide.with(mContext).load(R.drawable.addphoto).dontAnimate().error(R.drawable.addphoto).placeholder(R.drawable.addphoto).into(ivUserImage);
        }
    }


    /**
     * Uploads the picked file. On HTTP 200 it reads the new profile URL into userModel and saves
     * it to the local database, and a reply that does not parse is ignored. Success and error both
     * dismiss the wait dialog.
     */
    private void Command_UploadUserImage(String path) {

        LogUtils.i("reportImageCallback", "reportImageCallback ready ");
        Api.uploadFile(mContext, "api/users/picture", path, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Log.e("reportImageCallbacke", response.code() + "");
                cancelWaitDialog();
                if (response.code() == 200) {
                    try {
                        Gson gson = new Gson();
                        UploadUserImg uploadUserImg = gson.fromJson(response.body(), UploadUserImg.class);
                        if (uploadUserImg != null) {
                            LogUtils.i("reportImageCallback", "reportImageCallback ok " + uploadUserImg.profileImageURL);
                            userModel.profileImageURL = uploadUserImg.profileImageURL;
                            userModelDao.add(userModel);
                        }
                    } catch (JsonSyntaxException e) {
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                Log.e("reportImageCallbacke", response.code() + "");
                cancelWaitDialog();
            }
        });
    }

    /**
     * Links results from the image picker to onActivityResult.
     */
    private static final int REQUEST_CODE_PHOTO = 10089;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        // Only picker results with items and data are handled, and only the first image is used.
        // It is shown at once and then uploaded, unless its path is empty.
        if (requestCode == REQUEST_CODE_PHOTO) {
            if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                if (data != null) {
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                    LogUtils.e("images", images.get(0).path);
                    updateImage(images.get(0).path);
                    if (!"".equals(images.get(0).path)) {
                        Command_UploadUserImage(images.get(0).path);
                        // The wait dialog is shown after the upload starts; the upload callback,
                        // which runs later, cancels it.
                        showWaitDialog();
                    }
                }
            }
        }
    }


    /**
     * Checks the Bluetooth connect permission, which showPermissionMessage reads only on API 31
     * and above.
     */
    public boolean isBleConnPermission() {
        return (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks the notification permission, which showPermissionMessage reads only on API 33 and
     * above.
     */
    public boolean isNotificationsPermission() {
        return (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }


    private void showImagePicker() {

        String[] sheets = new String[]{getString(R.string.action_sheet_2), getString(R.string.action_sheet_3)};
        ActionSheetDialog.OnSheetItemClickListener onSheetItemClickListener = new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                // The handler treats 1 as the first sheet item, the picker opened in camera mode,
                // and 2 as the second, the plain gallery grid. Both return through
                // REQUEST_CODE_PHOTO.
                if (which == 1) {
                    Intent intent = new Intent(activity, ImageGridActivity.class);
                    intent.putExtra(ImageGridActivity.EXTRAS_TAKE_PICKERS, true); // 是否是直接打开相机
                    startActivityForResult(intent, REQUEST_CODE_PHOTO);
                }
                if (which == 2) {
                    Intent intent = new Intent(activity, ImageGridActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PHOTO);
                }
            }
        };

        // Both SDK branches run the same steps: without media permissions the permission screen
        // opens instead of the sheet.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionsManager.hasMediaPermissions(mContext)) {
                Intent intent = new Intent(mContext, NBCameraPermissionActivity.class);
                startActivity(intent);
            } else {
                new ActionSheetDialog(activity)
                        .builder()
                        .setCancelable(true)
                        .setTitle(getString(R.string.action_sheet_1))
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem(sheets[0], ActionSheetDialog.SheetItemColor.Red, onSheetItemClickListener)
                        .addSheetItem(sheets[1], ActionSheetDialog.SheetItemColor.Blue, onSheetItemClickListener).show();
            }

        } else {

            if (!PermissionsManager.hasMediaPermissions(mContext)) {
                Intent intent = new Intent(mContext, NBCameraPermissionActivity.class);
                startActivity(intent);
            } else {
                new ActionSheetDialog(activity)
                        .builder()
                        .setCancelable(true)
                        .setTitle(getString(R.string.action_sheet_1))
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem(sheets[0], ActionSheetDialog.SheetItemColor.Red, onSheetItemClickListener)
                        .addSheetItem(sheets[1], ActionSheetDialog.SheetItemColor.Blue, onSheetItemClickListener).show();
            }
        }
    }
}
