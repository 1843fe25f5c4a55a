/*
 * Runs the email sign-in screen. It sets up the global OkGo HTTP client, collects the email and
 * password, and asks for a login by posting a MessageEvent on the default EventBus rather than
 * calling the network itself. The reply comes back as a "login result" event in onMessageEvent.
 * That handler opens the next screen, asks for a verification code and posts an admin login, or
 * shows the error text. Replies are handled only while the screen is started, because the
 * subscriber is registered in onStart and unregistered in onStop. onResume also starts
 * BleProfileService, first requesting location permissions on newer Android versions when they are
 * missing.
 */
package com.dalnero.cube.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.KeyboardChangeListener;
import com.dalnero.cube.ui.SelfInputVerifyCodeDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.ui.device.NBPermissionActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.belveria.baselibrary.util.DeviceUtils;
import com.belveria.baselibrary.util.PackageManagerUtil;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.HttpHeaders;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetSignInActivity extends BaseActivity implements KeyboardChangeListener.KeyBoardListener {
    protected static final String TAG = "NetSignInActivity";

    protected EditText edite_inputemail, edite_inputpassword;
    private ImageView edite_email_clear;
    private ImageView edite_password_clear;

    private SelfNoTitleSingleButtonDialog selNoTitleSingleButtonDialog;
    private Context mContext;

    /**
     * Trimmed email last read from the field on sign-in or pause. onResume writes it back into the
     * field, and the verification-code login reuses it together with the password below.
     */
    private String currentInputEmailID = "";
    private String currentInputEmailPassword = "";
    /**
     * Email ID that was stored before this screen logs in, read once in onCreate. After a
     * successful login, gotoNetMainActivity compares it with the stored value to choose whether to
     * keep, fetch or clear the old device list.
     */
    private String oldEmailID;
    /**
     * True while the password is masked, so the next tap on the toggle reveals it. It starts true
     * to match the PasswordTransformationMethod set at the end of onCreate.
     */
    private Boolean showPassword=true;

    protected ImageView  showPasswordImage;

    private SelfInputVerifyCodeDialog selfInputVerifyCodeDialog;
    private TextView button_signin;
    private TextView button_forgotpassword;

    private KeyboardChangeListener mKeyboardChangeListener;

    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy, so other code
     * can reach or finish it. It is null whenever no instance exists.
     */
    public static NetSignInActivity _instance=null;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_nb_login);
        setActionBarColor(R.color.toolbar_background2_color);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        applyInset(findViewById(R.id.root));


        // addCommonHeaders below attaches these headers to every OkGo request, not only the login.
        HttpHeaders headers=new HttpHeaders();
        headers.put("Content-type", "application/json;charset=UTF-8");
        headers.put("Connection","keep-alive");
        headers.put("Accept-Language","en-us,en;q=0.8");

        headers.put("User-Device", DeviceUtils.getSystemModel());
        // Built from the app name, the profile_9 format filled with the version name and version
        // code, and then the device model appended with no separator.
        String userAgent = "Cube " + String.format(getString(R.string.profile_9), PackageManagerUtil.getVersionName(this), PackageManagerUtil.getVersionCode(this))
                + DeviceUtils.getSystemModel();
        headers.put("User-Agent", userAgent);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // BASIC level logs only the request and response lines, so request bodies such as the
        // login email and password are not written to the log.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");     //log打印拦截器
        HttpLoggingInterceptor.Level loggingLevel = HttpLoggingInterceptor.Level.BASIC;
        loggingInterceptor.setPrintLevel(loggingLevel);
        loggingInterceptor.setColorLevel(Level.INFO);
        builder.addInterceptor(loggingInterceptor);
        builder.readTimeout(60000L, TimeUnit.MILLISECONDS);    //全局的读取超时时间
        builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);   //全局的写入超时时间
        builder.connectTimeout(60000L, TimeUnit.MILLISECONDS); //全局的连接超时时间
        builder.cookieJar(new CookieJarImpl(new SPCookieStore(this))); //使用sp保持cookie，如果cookie不过期，则一直有效

        // Runs on every creation of this screen and replaces the global client with this one:
        // 60-second timeouts, cookies persisted in shared preferences across launches, no cache,
        // and the common headers above.
        OkGo.getInstance().init(MyApplication.getInstance())                       //必须调用初始化
                .setOkHttpClient(builder.build())               //建议设置OkHttpClient，不设置将使用默认的
                .setCacheMode(CacheMode.NO_CACHE)               //全局统一缓存模式，默认不使用缓存，可以不传
                .setCacheTime(-1)            //全局统一缓存时间，默认永不过期，可以不传
                .setRetryCount(3)                               //全局统一超时重连次数，默认为三次，那么最差的情况会请求4次(一次原始请求，三次重连请求)，不需要可以设置为0
                .addCommonHeaders(headers);


        edite_inputemail = findViewById(R.id.signinaccount_email);
        edite_inputpassword = findViewById(R.id.signinaccount_password);
        showPasswordImage = findViewById(R.id.password_toggle);

        edite_email_clear = findViewById(R.id.iv_clear_email_login);
        edite_email_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edite_inputemail.setText("");
            }
        });

        edite_password_clear=findViewById(R.id.iv_clear_login_password);
        edite_password_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edite_inputpassword.setText("");
            }
        });

        edite_inputemail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while the field has text; GONE also frees its
                // layout space.
                if (TextUtils.isEmpty(s.toString())){
                    edite_email_clear.setVisibility(View.GONE);
                }else {
                    edite_email_clear.setVisibility(View.VISIBLE);
                }

                Log.i(TAG, "afterTextChanged");
            }
        });

        edite_inputpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the email field: the password clear icon appears only when there is
                // text to clear.
                if (TextUtils.isEmpty(s.toString())){
                    edite_password_clear.setVisibility(View.GONE);
                }else {
                    edite_password_clear.setVisibility(View.VISIBLE);
                }
                Log.i(TAG, "afterTextChanged a");
            }
        });

        mContext = this;
        _instance=this;
        // Read before any login from this screen, so it reflects the account that was signed in
        // earlier, or an empty string if none.
        oldEmailID = DateUtil.readEmailID(mContext);
        currentInputEmailID = "";
        currentInputEmailPassword = "";
        button_signin = findViewById(R.id.button_signin);
        button_forgotpassword = findViewById(R.id.button_forgotpassword);

        // Forwards keyboard show and hide changes to onKeyboardChange below.
        mKeyboardChangeListener = new KeyboardChangeListener(this);
        mKeyboardChangeListener.setKeyBoardListener(this);

        // Starts masked, which keeps the field consistent with showPassword being true.
        edite_inputpassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission check runs only on API 35 and above; older versions start the service
        // directly. If only one of the two location permissions is granted, all is false and the
        // service is not started until a later onResume finds the permissions in place.
        if(Build.VERSION.SDK_INT>34) {
            if (PermissionUtils.checkMultiPermission(this)) {
                //启动服务
                setupService();
            } else {
                //重新请求权限
                XXPermissions.with(mContext)
                        .permission(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
                        .request(new OnPermissionCallback() {

                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                if (all) {
                                    //启动服务
                                    setupService();
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                // A denial falls through to the library default, so the service
                                // stays stopped.
                                OnPermissionCallback.super.onDenied(permissions, never);
                            }
                        });
            }
        } else {
            //启动服务
            setupService();
        }

        // Puts back the text saved in onPause, trimmed. On the first resume both values are the
        // empty strings set in onCreate, so the fields start blank.
        edite_inputemail.setText(currentInputEmailID);
        edite_inputpassword.setText(currentInputEmailPassword);
        edite_inputemail.requestFocus();
    }

    /**
     * 让页面全面屏
     * @param view
     */
    private void applyInset(View view) {
        // Pads the root view so content stays clear of the system bars and the on-screen keyboard,
        // while the window draws edge to edge.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

            // 动态处理：根据键盘高度调整底部 padding
            int bottomPadding = Math.max(systemInsets.bottom, imeInsets.bottom);
            v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, bottomPadding);

            // Returns the insets unconsumed, so child views still receive them.
            return insets;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the typed values so onResume can restore them after the screen returns to the
        // foreground.
        currentInputEmailID = edite_inputemail.getText().toString().trim();
        currentInputEmailPassword = edite_inputpassword.getText().toString().trim();
    }

    @Override
    protected void onDestroy() {
        _instance=null;
        super.onDestroy();

    }
    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the register in onStart; events posted while stopped are not delivered to
        // this screen.
        EventBus.getDefault().unregister(this);
    }
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Only login replies are handled. Any other request string, or a null one, is ignored.
        if (null!=messageEvent.getRequest()&&"login result".equals(messageEvent.getRequest())) {
            cancelWaitDialog();
            // A result of 0 means success; any other value is treated as a failure carrying a
            // message.
            if (messageEvent.getResult()==0){
                DateUtil.saveGuestMode(mContext,true);
                gotoNetMainActivity();
            } else {
                // An empty failure message closes the wait dialog without showing anything.
                if("".equals(messageEvent.getMessage())){
                    return;
                } else {
                    String str=messageEvent.getMessage();
                    // The check compares against the localized resource text, so the verification
                    // dialog appears only if the poster sends exactly that string for the current
                    // locale.
                    if(this.getResources().getString(R.string.admin_longin_miss_vcode).equals(str)) {
                        showVerifyCodeInput();
                    } else {
                        showSignInDialog(messageEvent.getMessage(), R.string.ok);
                    }
                }
            }
        }
    }

    /**
     * Called after a successful login. It posts one device-list request chosen by comparing
     * oldEmailID with the email stored now, marks the login flag, then opens either the device
     * list or the permission screen and finishes this one.
     */
    private void gotoNetMainActivity() {
        // Same account as before means the old list is synced. If no email was stored before and
        // none is stored now, "" equals "" and this branch is taken before the empty check below.
        if(oldEmailID.equals(DateUtil.readEmailID(mContext))){
            DateUtil.saveSyncDevicesList(mContext,true);
            MessageEvent message = new MessageEvent("");
            message.setRequest("request get old devices list");
            message.setType("NetSignInActivity_2");
            EventBus.getDefault().post(message);
        }else if("".equals(oldEmailID)){
            DateUtil.readEmailIDLogInFlag(mContext);
            DateUtil.saveSyncDevicesList(mContext,false);
            MessageEvent message = new MessageEvent("");
            message.setRequest("request get old devices list");
            message.setType("NetSignInActivity_4");
            EventBus.getDefault().post(message);
        }else{
            MessageEvent message = new MessageEvent("");
            message.setRequest("request get clear old devices list");
            message.setType("clear 2");
            EventBus.getDefault().post(message);
        }
        DateUtil.saveEmailIDLogInFlag(mContext, true);

        // Both destinations receive the same login extra; the permission flag only decides which
        // screen opens next.
        if(SharedPreferencesHelper.getInstance().getPermissionFlag()) {
            LogUtils.i("NetSignActivityA","NetSignActivityA DeviceListActivity");
            Intent  intent = new Intent();
            intent.setClass(this, NewDeviceListActivity.class);
            intent.putExtra("com.dalnero.cube.EXTRA_LOGIN_FLAG", true);
            startActivity(intent);
            finish();
        } else {
            LogUtils.i("NetSignActivityA","NetSignActivityA NBPermissionActivity");
            Intent  intent = new Intent();
            intent.setClass(mContext, NBPermissionActivity.class);
            intent.putExtra("com.dalnero.cube.EXTRA_LOGIN_FLAG", true);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Dispatches taps by view id; ids without a case are ignored.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.button_forgotpassword:
                Intent intent = new Intent();
                intent.setClass(mContext, NetForgotPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.image_signin_back_bg:
                finish();
                break;
            case R.id.image_signin_back_bg_bg:
                finish();
                break;
            case R.id.password_toggle:
                // Swaps the icon and transformation together so the icon always matches the
                // masking state, then flips the flag for the next tap.
                if (showPassword){
                    showPasswordImage.setImageDrawable(getResources().getDrawable(R.drawable.password__yes));
                    edite_inputpassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Moves the cursor to the end of the text after the transformation is
                    // replaced.
                    edite_inputpassword.setSelection(edite_inputpassword.getText().toString().length());
                    showPassword=!showPassword;
                }else {
                    showPasswordImage.setImageDrawable(getResources().getDrawable(R.drawable.password__no));
                    edite_inputpassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    edite_inputpassword.setSelection(edite_inputpassword.getText().toString().length());
                    showPassword=!showPassword;
                }

                break;
            case R.id.button_signin:
                // The values are trimmed, so input made only of spaces counts as empty and gets
                // the empty-field dialog.
                currentInputEmailID = edite_inputemail.getText().toString().trim();
                currentInputEmailPassword = edite_inputpassword.getText().toString().trim();
                if (!"".equals(currentInputEmailID) && !"".equals(currentInputEmailPassword)) {
                    // The wait dialog stays up until onMessageEvent receives a "login result" and
                    // cancels it.
                    showWaitDialog();
                    EmailMessage message = new EmailMessage(currentInputEmailID, currentInputEmailPassword);
                    MessageEvent messageEvent2 = new MessageEvent("");
                    messageEvent2.setRequest("request login");
                    messageEvent2.setEmailMessage(message);
                    EventBus.getDefault().post(messageEvent2);
                } else {
                    showSignInDialog(R.string.email_or_password_empty, R.string.ok);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the BLE service with buttonType -1, through BaseActivity's startLocalService.
     */
    private void setupService() {
        Intent intent = new Intent();
        intent.putExtra("buttonType",-1 );
        intent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, intent);
    }

    /**
     * 只显示一个按钮、一行文字的通用对话框
     *
     * @param str
     */
    private void showSignInDialog(int str, int buttonStr) {
        // Dismisses a dialog that is still showing before replacing it, so only one sign-in dialog
        // is tracked and visible at a time.
        if (selNoTitleSingleButtonDialog != null && selNoTitleSingleButtonDialog.isShowing()) {
            selNoTitleSingleButtonDialog.dismiss();
        }

        selNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selNoTitleSingleButtonDialog.setMessage(str);
        selNoTitleSingleButtonDialog.setYesOnclickListener(buttonStr, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            public void onYesClick() {
                selNoTitleSingleButtonDialog.dismiss();
            }
        });
        selNoTitleSingleButtonDialog.show();
    }

    /**
     * 只显示一个按钮、一行文字的通用对话框
     *
     * @param str
     */
    private void showSignInDialog(String str, int buttonStr) {
        // Same as the resource-id overload, but shows message text received from the login reply.
        if (selNoTitleSingleButtonDialog != null && selNoTitleSingleButtonDialog.isShowing()) {
            selNoTitleSingleButtonDialog.dismiss();
        }

        selNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selNoTitleSingleButtonDialog.setMessage(str);
        selNoTitleSingleButtonDialog.setYesOnclickListener(buttonStr, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            public void onYesClick() {
                selNoTitleSingleButtonDialog.dismiss();
            }
        });
        selNoTitleSingleButtonDialog.show();
    }

    /**
     * Shows the verification-code prompt that appears when the login reply asks for a code.
     */
    private void showVerifyCodeInput() {
        if (selfInputVerifyCodeDialog != null && selfInputVerifyCodeDialog.isShowing()) {
            selfInputVerifyCodeDialog.dismiss();
        }
        selfInputVerifyCodeDialog = new SelfInputVerifyCodeDialog(mContext);
        selfInputVerifyCodeDialog.setYesOnclickListener(new SelfInputVerifyCodeDialog.onYesOnclickListener() {
            public void onYesClick() {
                // The code typed in the dialog is sent along with the email and password saved at
                // sign-in, in a "request admin login" event.
                String str = selfInputVerifyCodeDialog.getCurrPassword();
                EmailMessage message = new EmailMessage(currentInputEmailID, currentInputEmailPassword, str);
                MessageEvent messageEvent2 = new MessageEvent("");
                messageEvent2.setRequest("request admin login");
                messageEvent2.setEmailMessage(message);
                EventBus.getDefault().post(messageEvent2);
                selfInputVerifyCodeDialog.dismiss();
            }
        });

        selfInputVerifyCodeDialog.setNoOnclickListener(new SelfInputVerifyCodeDialog.onNoOnclickListener() {
            public void onNoClick() {
                selfInputVerifyCodeDialog.dismiss();
            }
        });
        selfInputVerifyCodeDialog.show();
    }

    /**
     * Finishes the device-list and ready-to-sign-in screens through their static instances, if
     * they are alive.
     */
    private final void finishOtherActivity() {
        if (NewDeviceListActivity._instance != null) {
            NewDeviceListActivity._instance.finish();
        }

        if (NetReadyCreateSignInActivity._instance != null) {
            NetReadyCreateSignInActivity._instance.finish();
        }
    }

    @Override
    public void onKeyboardChange(boolean isShow, int keyboardHeight) {
        Log.d(TAG, "onKeyboardChange() called with: isShow = [" + isShow + "], keyboardHeight = [" + keyboardHeight + "]");
        // INVISIBLE hides the two buttons while the keyboard is up but keeps their space, so the
        // layout does not shift when the keyboard closes.
        if (isShow) {
            button_signin.setVisibility(View.INVISIBLE);
            button_forgotpassword.setVisibility(View.INVISIBLE);
        } else {
            button_signin.setVisibility(View.VISIBLE);
            button_forgotpassword.setVisibility(View.VISIBLE);
        }
    }
}
