/*
 * Collects an email and password for a new account and checks them locally: both must be
 * non-empty, the password must be at least 6 characters, and the email must match a pattern. It
 * then shows a wait dialog and posts a "request signup" MessageEvent on EventBus. The reply
 * arrives as a "signup result" event in onMessageEvent on the main thread. It is delivered only
 * while the activity is registered, between onStart and onStop. A zero result saves the email,
 * guest mode and login flag, asks listeners to clear the old device list if a different email was
 * stored, and moves to the device list or the permission screen. Any other result shows the
 * returned message.
 */
package com.dalnero.cube.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalnero.cube.R;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.SelfSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.ui.device.NBPermissionActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetCreateAccountActivity extends BaseActivity {
    /**
     * Used for debugging
     **/
    protected static final String TAG = "NetCreateAccount";
    private Context mContext;
    private SelfSingleButtonDialog mSelfSingleButtonDialog;
    private SelfNoTitleSingleButtonDialog selNoTitleSingleButtonDialog;
    private SelfNoTitleSingleButtonDialog selfSignleButtonDialog;
    private ImageView edite_email_clear;
    private EditText edite_inputemail;
    private ImageView edite_password_clear;
    private EditText edite_inputpassword;
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy; it is null while
     * no such screen exists.
     */
    public static NetCreateAccountActivity _instance;
    /**
     * Reads the previously saved email before overwriting it, because that old value decides
     * whether to clear synced devices. If an earlier email was stored, the sync flag is reset and
     * a "create clear 2" event is posted. If the stored value is empty, nothing is cleared.
     */
    private void gotoCreatedAccountActivity(String email) {
        String currentemail = DateUtil.readEmailID(mContext);
        DateUtil.saveEmailID(mContext, email);
        DateUtil.saveGuestMode(mContext, true);
        if(!"".equals(currentemail)){
            DateUtil.saveSyncDevicesList(mContext, false);
            MessageEvent messageEvent = new MessageEvent("");
            messageEvent.setRequest("request get clear old devices list");
            messageEvent.setType("create clear 2");
            EventBus.getDefault().post(messageEvent);
        }
        DateUtil.saveEmailIDLogInFlag(mContext, true);
        // The saved permission flag picks the next screen: true opens NewDeviceListActivity, false
        // opens NBPermissionActivity. In both cases this activity finishes.
        boolean permissionflag =  SharedPreferencesHelper.getInstance(mContext).getPermissionFlag();
        if(permissionflag){
            Intent intent = new Intent();
            intent.setClass(mContext, NewDeviceListActivity.class);
            startActivity(intent);
            finish();
        }
        else{

            Intent intent = new Intent();
            intent.setClass(mContext, NBPermissionActivity.class);
            startActivity(intent);
            finish();

        }

    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_newsignup);
        setActionBarColor(R.color.toolbar_background2_color);
        applyInsets(findViewById(R.id.root));
        getWindow().setSoftInputMode(18);
        mContext = this;
        // Published for other code only after the layout is set, and withdrawn in onDestroy.
        _instance = this;
        edite_inputemail = findViewById(R.id.createaccount_email);
        edite_inputpassword = findViewById(R.id.createaccount_password);
        //email edite_clear
        edite_email_clear = findViewById(R.id.iv_clear);
        edite_email_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                edite_inputemail.setText("");
            }
        });
        //password edite_clear
        edite_password_clear = findViewById(R.id.iv_clear_password);
        edite_password_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                edite_inputpassword.setText("");
            }
        });
        //email clear listener
        edite_inputemail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
                // Runs after every edit, so the clear icon is hidden exactly when the field is
                // empty.
                if (TextUtils.isEmpty(arg0.toString())) {
                    edite_email_clear.setVisibility(View.GONE);
                } else {
                    edite_email_clear.setVisibility(View.VISIBLE);
                }
                Log.i(TAG, "afterTextChanged");
            }
        });
        //password clear listener
        edite_inputpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
                if (TextUtils.isEmpty(arg0.toString())) {
                    edite_password_clear.setVisibility(View.GONE);
                } else {
                    edite_password_clear.setVisibility(View.VISIBLE);
                }
                Log.i(TAG, "afterTextChanged a");
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();

        // Because registration lasts only from onStart to onStop, a signup result posted while the
        // screen is stopped is not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only starts the service; unlike the password screen, this screen never binds to it.
        setupService();
        edite_inputemail.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
    }

    public void doClick(final View view) {
        switch (view.getId()) {

            case R.id.image_signup_back_bg:
            case R.id.image_signup_back:
                finish();
                break;
            case R.id.button_createaccount:
                // The checks run in order and stop at the first failure: empty fields, then a
                // password under 6 characters, then the email format. For example, a 5-character
                // password with a malformed email reports only the length.
                String password = edite_inputpassword.getText().toString().trim();
                String email = edite_inputemail.getText().toString().trim();
                if("".equals(email) || "".equals(password))
                {
                    showCreateEmailStatusDialog(R.string.email_or_password_empty);
                    break;
                }

                if(password.length() < 6){
                    showCreateEmailStatusDialog(R.string.password_less_length);
                    break;
                }
                if(!isEmail(email)){
                    showCreateEmailStatusDialog(R.string.email_format_incorrect);
                    break;
                }
                // The wait dialog stays up until onMessageEvent receives "signup result" and calls
                // cancelWaitDialog.
                showWaitDialog();
                // Carries the trimmed email and password; this screen then waits for a "signup
                // result" event in reply.
                final EmailMessage emailMessage = new EmailMessage(email,password);
                MessageEvent messageEvent = new MessageEvent("");
                messageEvent.setRequest("request signup");
                messageEvent.setEmailMessage(emailMessage);
                EventBus.getDefault().post(messageEvent);
                break;

        }
    }
    private void setupService(){
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, service);
    }
    /**
     * Takes literal text, such as a message returned with the signup result; the overload below
     * takes a string resource id. Both share one dialog field and dismiss a visible dialog before
     * showing the next.
     */
    final void showCreateEmailStatusDialog(String result){
        if(selfSignleButtonDialog != null && selfSignleButtonDialog.isShowing())
        {
            selfSignleButtonDialog.dismiss();
        }
        selfSignleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfSignleButtonDialog.setMessage(result);
        selfSignleButtonDialog.setYesOnclickListener( R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSignleButtonDialog.dismiss();
            }
        });
        selfSignleButtonDialog.show();
    }
    final void showCreateEmailStatusDialog(int result){
        if(selfSignleButtonDialog != null && selfSignleButtonDialog.isShowing())
        {
            selfSignleButtonDialog.dismiss();
        }
        selfSignleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfSignleButtonDialog.setMessage(result);
        selfSignleButtonDialog.setYesOnclickListener( R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSignleButtonDialog.dismiss();
            }
        });
        selfSignleButtonDialog.show();
    }
    /**
     * Builds the consent text with the terms phrase and the privacy phrase underlined, coloured
     * white and clickable, each opening its web page through ACTION_VIEW. Each range comes from
     * indexOf on the full text. For example, a 16-character phrase found at index 40 gets spans
     * from 40 to 56, end exclusive. Each phrase must therefore occur in the full string, because
     * indexOf returns -1 when it is absent.
     */
    private SpannableString getClickableSpan() {
        String str = getResources().getString(R.string.createaccount_privacy);
        String str1 = getResources().getString(R.string.email_termsofservice_txt);
        String str2 = getResources().getString(R.string.email_privacypolicy_txt);
        SpannableString spanableInfo = new SpannableString(str);
        int start = str.indexOf(str1);
        int end = start + str1.length();
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spanableInfo.setSpan(underlineSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("https://vendor.example/tos/");
                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(it);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start1 = str.indexOf(str2);
        int end1 = start1 + str2.length();
        UnderlineSpan underlineSpan1 = new UnderlineSpan();
        spanableInfo.setSpan(underlineSpan1, start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);

            }
        }, start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new ForegroundColorSpan(Color.WHITE), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }

    /**
     * Replaces any visible titled dialog with a new one holding the given title and message, plus
     * an OK button that dismisses it.
     */
    private void showErrorDialg(String title, String Message) {
        if (mSelfSingleButtonDialog != null && mSelfSingleButtonDialog.isShowing()) {
            mSelfSingleButtonDialog.dismiss();
        }
        mSelfSingleButtonDialog = new SelfSingleButtonDialog(mContext);
        mSelfSingleButtonDialog.setTitle(title);
        mSelfSingleButtonDialog.setMessage(Message);
        mSelfSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                mSelfSingleButtonDialog.dismiss();
            }
        });
    }


    /**
     * Must match the whole string. The part before "@" may hold letters, digits, underscores,
     * hyphens and dots. After "@" comes either one or more dot-ended host labels or a bracket with
     * three dotted groups of 1 to 3 digits. The string then ends with 2 or more letters or 1 to 3
     * digits, optionally followed by "]". A string with no dot after "@" fails, since at least one
     * dot-ended label is required. The pattern is compiled again on every call.
     */
    boolean isEmail(String strEmail) {
        String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Events with a null request are ignored, and only "signup result" is handled here.
        if(event.getRequest() != null){
            String req = event.getRequest();
            if("signup result".equals(req))
            {
                cancelWaitDialog();
                // Result 0 means success, and the event's message is saved as the account email.
                if(event.getResult() == 0)
                {
                    //to enter account management
                    gotoCreatedAccountActivity(event.getMessage());
                    finish();
                }
                else{
                    // An empty failure message shows no dialog; the wait dialog has already been
                    // cancelled above.
                    if("".equals(event.getMessage()))
                        return;
                    showCreateEmailStatusDialog(event.getMessage());
                }
            }
        }

    }



}
