/*
 * Splash screen that decides where a launch goes next. When the shared permission flag is set,
 * navigation waits for the Branch session callback started in onStart, or re-initialised in
 * onNewIntent, and every outcome of that callback ends in gotoMainActivity. Without the flag,
 * readyOpenActivity waits two seconds on the main-looper handler and then calls gotoMainActivity.
 * gotoMainActivity compares the version pair saved by the previous launch with the installed one,
 * saves the current pair, classifies the install with BranchSDK, and sets guest or login state. It
 * then opens the device list, the permission screen or the sign-in screen; the cookie value read
 * in onCreate lets a stored guest session skip sign-in.
 */
package com.dalnero.cube.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dalnero.cube.R;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.ui.device.NBPermissionActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.lzy.okgo.model.Response;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import javax.annotation.Nullable;

import okhttp3.Cookie;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class StartFlashActivity  extends BaseActivity {

    private Context mContext;
    SPCookieStore spCookieStor;
    Cookie cookie;
    /**
     * Holds the value of the first cookie in the OkGo cookie store, or null when the store is
     * empty. A non-empty value is required for the guest-mode shortcut past sign-in.
     */
    String cookieStr;

    /**
     * Handler:跳转到不同界面
     */
    private Handler handler;

    /**
     * Static handle to the live splash instance: set at the end of onCreate and reset to null in
     * onDestroy.
     */
    public static StartFlashActivity _instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Bound to the main looper so the delayed navigation Runnable runs on the UI thread, where
        // it can start activities.
        handler = new Handler(getMainLooper());

        setContentView(R.layout.activity_splashscreen);
        applyInsets(findViewById(R.id.root));

        spCookieStor = new SPCookieStore(mContext);
        // Only the first stored cookie is read. With an empty store cookieStr stays null, which
        // TextUtils.isEmpty treats as empty.
        if(spCookieStor.getAllCookie().size() != 0){
            cookie = spCookieStor.getAllCookie().get(0);
            cookieStr = cookie.value();
        }
        // With the permission flag set, navigation is left to the Branch callback from onStart.
        // Without it, Branch is not initialised here and the timed fallback drives navigation.
        if (SharedPreferencesHelper.getInstance(mContext).getPermissionFlag()){
            Branch.getAutoInstance(this);
        }
        else{
            readyOpenActivity();
        }

        _instance = this;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls, including the one in onStart,
        // see the new link data.
        this.setIntent(intent);
        if (SharedPreferencesHelper.getInstance(mContext).getPermissionFlag()){
            // if activity is in foreground (or in backstack but partially visible) launch the same activity will skip onStart, handle this case with reInit
            Branch.sessionBuilder(this).withCallback(branchReferralInitListener).reInit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 将会自动启动session
        if (SharedPreferencesHelper.getInstance(mContext).getPermissionFlag()){
            // Passes the intent's URI, if any, so Branch can read link parameters; the result
            // arrives in branchReferralInitListener.
            Branch.sessionBuilder(this).withCallback(branchReferralInitListener).withData(this.getIntent() != null ? this.getIntent().getData() : null).init();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        _instance = null;
    }

    /**
     * Resolves the Branch session. Every branch of this callback ends in gotoMainActivity, so a
     * failed session, missing params, malformed JSON or a link without a non-empty "share" value
     * all fall back to the normal start-up route. Only a non-empty "share" string triggers
     * Api.joinDevice, and navigation then waits for that request to succeed or fail.
     */
    Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener(){

        @Override
        public void onInitFinished(@Nullable JSONObject referringParams, @Nullable BranchError error) {

            if (error == null) {

                if(referringParams != null && !TextUtils.isEmpty(referringParams.toString())){
                    try{

                        LogUtils.i("BranchSDKA","BranchSDK onInitFinished a");
                        LogUtils.e("BranchSDKA",referringParams.toString());

                        // Re-parses the params from their string form; a parse failure lands in
                        // the JSONException handler, which still navigates.
                        JSONObject root = new JSONObject(referringParams.toString());

                        if (root.has("share")) {
                            LogUtils.i("BranchSDKA","BranchSDK onInitFinished abc");
                            String Devicestr = root.getString("share");

                            if(Devicestr != null && !TextUtils.isEmpty(Devicestr)){
                                LogUtils.i("BranchSDKA","BranchSDK onInitFinished a bcde");
                                Api.joinDevice(mContext, Devicestr, new StringCallback() {

                                    // The join result does not change the destination: success and
                                    // error both route through gotoMainActivity.
                                    @Override
                                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                                        gotoMainActivity();
                                    }

                                    @Override
                                    public void onError(com.lzy.okgo.model.Response<String> response) {
                                        super.onError(response);
                                        gotoMainActivity();
                                    }
                                });
                            }
                            else{
                                LogUtils.i("BranchSDKA","BranchSDK onInitFinished a bdefafd");
                                gotoMainActivity();
                            }
                        } else {
                            LogUtils.i("BranchSDKA","BranchSDK onInitFinished b");
                            gotoMainActivity();
                        }
                    }
                    catch (JSONException e){
                        LogUtils.i("BranchSDKA","BranchSDK onInitFinished c");
                        gotoMainActivity();
                    }
                }
                else{
                    LogUtils.i("BranchSDKA","BranchSDK onInitFinished d");
                    gotoMainActivity();
                }

            } else {
                LogUtils.i("BranchSDKA","BranchSDK onInitFinished e " + error.getMessage());
                gotoMainActivity();
            }
        }
    };

    /**
     * 获取应用当前版本名称
     * @param context
     * @return
     */
    private String getVersionInfo(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        // An empty string is returned when the package lookup fails; the exception is swallowed.
        String versionName = "";
        try {
            packInfo = packageManager.getPackageInfo(packageName,PackageManager.GET_CONFIGURATIONS);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * 获取apk的版本号 currentVersionCode
     * @param context
     * @return
     */
    private int getBuildInfo(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        // Yields 0 when the lookup fails, the same value BranchSDK reads as "no stored build".
        int versionCode = 0;
        try {
            packInfo = packageManager.getPackageInfo(packageName,PackageManager.GET_CONFIGURATIONS);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Classifies the previous install from the values saved by the last launch. 0 means a fresh
     * install (version still the default "0.0.0") or a previous launch that stored a non-zero
     * build. 1 means a saved version but build 0 and no matching connection record; 2 is the same
     * case with such a record. Example: ("1.0", 0) with isDialogCUBE true gives 2, with false
     * gives 1, and ("1.0", 37) gives 0.
     */
    private int BranchSDK(String storedVersion,int storedBuild){
        if ("0.0.0".equals(storedVersion)){
            //全新安装 走登录
            return 0;
        }
        else{
            if (storedBuild == 0){
                //老用户 但是第一次安装 无优惠 判断数据库有无数据 如果有走登录 无走beacon
                BleConnectedRecordDBManager.getInstance().openDatabase();
                boolean isDialogCUBE = BleConnectedRecordDBManager.getInstance().isDialogCUBE();
                BleConnectedRecordDBManager.getInstance().closeDatabase();
                if (isDialogCUBE){
                    return 2; //走登录
                }
                else{
                    return 1; //走beacon
                }
            }
        }
        return 0;
    }

    void readyOpenActivity(){
        // Delay of 2000 ms on the main looper. The Runnable is removed in onDestroy, so it does not
        // fire once the activity is destroyed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoMainActivity();
            }
        }, 2000);
    }

    /**
     * Routes the same way as gotoMainActivity, except that the sign-in intent here also carries
     * FLAG_ACTIVITY_NEW_TASK.
     */
    protected void openActivity(){
        SharedPreferences sharedPreferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
        String storedOldVersion = sharedPreferences.getString("szeureka_version", "0.0.0");
        int storedOldBuild = sharedPreferences.getInt("szeureka_build",0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String storedNowVersion = getVersionInfo(mContext);
        int storedNowBuild = getBuildInfo(mContext);
        editor.putString("szeureka_version", storedNowVersion);
        editor.putInt("szeureka_build",storedNowBuild);
        editor.apply();
        int apkState = BranchSDK(storedOldVersion,storedOldBuild);
        if (apkState == 0){
            DateUtil.saveEmailIDLogInFlag(mContext, true);
            LogUtils.i("BranchSDKA","BranchSDK 0");
            String account = DateUtil.readEmailID(mContext);
            String password = DateUtil.readEmailPassword(mContext);
            if (!"".equals(account) && !"".equals(password)) {
                gotoMain();
            }
            else {

                if (DateUtil.readGuestMode(mContext) && !TextUtils.isEmpty(cookieStr)) {
                    gotoMain();
                }
                else{
                    Intent it = new Intent(mContext,NetReadyCreateSignInActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                    finish();
                }
            }
        }
        else if (apkState == 1){
            //走 Beacon 模式
            LogUtils.i("BranchSDKA","BranchSDK 1");
            sharedPreferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
            Boolean isFirstGuest = sharedPreferences.getBoolean("szeureka_firstguest", false);
            sharedPreferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.putBoolean("szeureka_firstguest",true);
            editor.apply();

            //老用户第一次安装 版本无bug或者优惠 暂无判断 无论是否在盒子里面任何设备都获取一次数据 如果有数据接下去走beacon 无数据走advert
            MessageEvent messageEvent = new MessageEvent("");
            messageEvent.setRequest("request get old devices list guest");
            EventBus.getDefault().post(messageEvent);
            DateUtil.saveGuestMode(mContext,true);
            LogUtils.i("BranchSDKA","BranchSDK apkState == 1");
            gotoMain();
        }
        else if(apkState == 2){
            //走 登录
            LogUtils.i("BranchSDKA","BranchSDK 2");
            DateUtil.saveGuestMode(mContext, false);
            gotoMain();
        }
    }

    protected void gotoMainActivity(){
        // The previous version and build are read before the current ones overwrite them, so
        // BranchSDK classifies the last launch rather than this one. Once a launch has stored a
        // non-zero build code, later launches fall into state 0.
        SharedPreferences sharedPreferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
        String storedOldVersion = sharedPreferences.getString("szeureka_version", "0.0.0");
        int storedOldBuild = sharedPreferences.getInt("szeureka_build",0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String storedNowVersion = getVersionInfo(mContext);
        int storedNowBuild = getBuildInfo(mContext);
        editor.putString("szeureka_version", storedNowVersion);
        editor.putInt("szeureka_build",storedNowBuild);
        editor.apply();
        int apkState = BranchSDK(storedOldVersion,storedOldBuild);

        if (apkState == 0){
            // In state 0, a saved email and password go straight on. Otherwise guest mode plus a
            // stored cookie also goes on, and anything else opens sign-in.
            DateUtil.saveEmailIDLogInFlag(mContext, true);
            LogUtils.i("BranchSDKA","BranchSDK 0 ddd");
            String account = DateUtil.readEmailID(mContext);
            String password = DateUtil.readEmailPassword(mContext);
            if (!"".equals(account) && !"".equals(password)) {
                LogUtils.i("BranchSDKA","BranchSDK email");
                gotoMain();
            }
            else {

                // Guest mode alone is not enough: cookieStr, read from the cookie store in
                // onCreate, must also be non-empty.
                if (DateUtil.readGuestMode(mContext) && !TextUtils.isEmpty(cookieStr)) {
                    gotoMain();
                }
                else{
                    Intent it = new Intent(mContext,NetReadyCreateSignInActivity.class);
                    // This sign-in intent has no FLAG_ACTIVITY_NEW_TASK; finish removes the splash
                    // either way.
                    startActivity(it);
                    finish();
                }
            }
        }
        else if (apkState == 1){
            //走 Beacon 模式
            LogUtils.i("BranchSDKA","BranchSDK 1");
            sharedPreferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
            Boolean isFirstGuest = sharedPreferences.getBoolean("szeureka_firstguest", false);
            sharedPreferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
            editor = sharedPreferences.edit();
            // Records in the same preferences file that the first guest launch has happened.
            editor.putBoolean("szeureka_firstguest",true);
            editor.apply();

            //老用户第一次安装 版本无bug或者优惠 暂无判断 无论是否在盒子里面任何设备都获取一次数据 如果有数据接下去走beacon 无数据走advert
            MessageEvent messageEvent = new MessageEvent("");
            messageEvent.setRequest("request get old devices list guest");
            // Asks EventBus subscribers for the old guest device list before guest mode is saved
            // and navigation starts.
            EventBus.getDefault().post(messageEvent);
            DateUtil.saveGuestMode(mContext,true);
            LogUtils.i("BranchSDKA","BranchSDK apkState == 1");
            gotoMain();
        }
        else if(apkState == 2){
            //走 登录
            LogUtils.i("BranchSDKA","BranchSDK 2");
            // State 2 clears guest mode before moving on.
            DateUtil.saveGuestMode(mContext, false);
            gotoMain();
        }
    }

    /**
     * Opens the device list when the permission flag is set and the permission screen otherwise.
     * Both start with FLAG_ACTIVITY_NEW_TASK and finish the splash, so it is removed from the back
     * stack.
     */
    private void gotoMain() {

        if (SharedPreferencesHelper.getInstance(mContext).getPermissionFlag()){
            LogUtils.i("BranchSDK","BranchSDK guestmode");
            Intent it = new Intent(mContext, NewDeviceListActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            finish();
        }
        else{
            Intent it = new Intent(mContext, NBPermissionActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            finish();
        }

    }
}
