/*
 * Collects an email address and asks the bound BLE profile service to send a forgot-password
 * request for it. When the service's local broadcast reports the result, a success dialog appears.
 * The service binding and the broadcast receiver are both set up in onResume and torn down in
 * onPause, so requests go out and results are heard only between those calls. Submitting locks the
 * button and the field once the service command returns 0, and the next resume unlocks them.
 * Confirming the dialog opens NetSignInActivity and closes this screen.
 */
package com.dalnero.cube.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;

public class NetFBEmailActivity extends BaseActivity {
    protected static final String TAG = "NetForgot";
    private MyApplication appImpl;
    private TextView mForgotButton;
    private SelfSingleButtonDialog mSelfSingleButtonDialog;

    private EditText edite_inputemail;
    private ImageView edite_email_clear;
    private Context mContext;

    /**
     * Set true while a request is pending and false on unlock; it mirrors the clickability set in
     * setWaiteDisableClick.
     */
    private boolean signWaiteFlag;
    private String emailID;

    /**
     * Non-null only between onServiceConnected and either cancelService or onServiceDisconnected,
     * so doClick checks it before sending.
     */
    private BleProfileService mService = null;
    /**
     * Kept apart from mService because a binding can exist while mService is null: before the
     * connect callback arrives, or after a disconnect. cancelService relies on this flag to know
     * whether to unbind.
     */
    private boolean mServiceBound = false;

    /**
     * Any intent carrying the forgot-password state action shows the success dialog. No extras are
     * read, so the broadcast itself stands for success.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The filter from makeIntentFilter admits only this action, so getAction is non-null
            // here.
            if (action.equals("com.dalnero.cube.BROADCAST_FORGOTPASSOWRD_STATE")){
                Log.i(TAG,"Command21_ForgotPassword button_forgot button_forgot2");
                showSendMailSuccessDialog();
            }
        }
    };

    /**
     * Runs after bindService connects. It passes -2 as the service's select index and marks this
     * activity as the current one attached to the service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mService = ((BleProfileService.LocalBinder) service).getService();
            mService.setSelectIndex(-2);
            mService.setCurrActivity(true);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // mServiceBound stays true here so cancelService still calls unbindService for the
            // binding that remains.
            mService = null;
        }
    };

    /**-限制可点击
     *
     * @param flag
     */
    private void  setWaiteDisableClick(boolean flag){
        if (flag) {
            signWaiteFlag = true;
            mForgotButton.setClickable(false);
            edite_inputemail.setClickable(false);

        } else {
            signWaiteFlag = false;
            mForgotButton.setClickable(true);
            edite_inputemail.setClickable(true);
        }
    }

    /**
     * A new filter is built for each registration in onResume.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalnero.cube.BROADCAST_FORGOTPASSOWRD_STATE");
        return intentFilter;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newfbemail);
        final View rootView = findViewById(R.id.root);
        mContext = this;
        applyInsets(rootView);

        appImpl = (MyApplication) getApplication();
        edite_inputemail = findViewById(R.id.signinaccount_email);
        edite_email_clear = findViewById(R.id.iv_clear_email_login);
        // Emptying the field also fires afterTextChanged, which hides this clear icon again.
        edite_email_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edite_inputemail.setText("");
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
            public void afterTextChanged(Editable name) {
                // Shows the clear icon only when there is text, for example "" gives GONE and "a"
                // gives VISIBLE. This also runs when onResume pre-fills the field.
                String taskName = name.toString();
                if (TextUtils.isEmpty(taskName)) {
                    edite_email_clear.setVisibility(View.GONE);
                } else {
                    edite_email_clear.setVisibility(View.VISIBLE);
                }
                Log.i(TAG,"afterTextChanged");
            }
        });

        mForgotButton = findViewById(R.id.button_signin);
        mForgotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                doClick(v);
            }
        });
        // Routed through doClick, whose back case calls finish.
        findViewById(R.id.image_signin_back_bg_bg).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                doClick(v);
            }
        });
        final TextView button_needhelp = findViewById(R.id.button_needhelp);
        button_needhelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ACTION_SENDTO with a mailto URI matches only email apps. If none is installed,
                // startActivity throws ActivityNotFoundException, which is caught and logged
                // without any on-screen message.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:support@company.example")); // only email app should handle this
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_loginissue));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No email app available", e);
                }
            }
        });


        signWaiteFlag = false;
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setupService first releases any earlier binding, so repeated resumes never hold two
        // bindings.
        setupService();

        signWaiteFlag = false;
        // Unlocks on every resume, so a request still pending when the screen paused cannot leave
        // the button locked.
        setWaiteDisableClick(false);
        // Overwrites whatever was typed before pausing with the email stored by
        // DateUtil.readEmailID.
        edite_inputemail.setText(DateUtil.readEmailID(mContext));
        edite_inputemail.requestFocus();
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver,makeIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A result broadcast that arrives after this point is not delivered here, so no dialog is
        // shown for it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
        cancelService();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.button_signin:
                emailID = edite_inputemail.getText().toString().trim();
                Log.i(TAG,"Command21_ForgotPassword button_forgot button_forgot");
                if (mService != null && mService.Command21_ForgotPassword(emailID) == 0){
                    setWaiteDisableClick(true);
                }

                break;
            case R.id.image_signin_back_bg:
            case R.id.image_signin_back_bg_bg:
                finish();
                break;
            default:
                break;
        }
    }


    /**-Connect service
     */
    private void setupService() {
        cancelService();

        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(this, BleProfileService.class);
        // The intent, carrying buttonType -1, goes to startLocalService before binding.
        // BIND_AUTO_CREATE creates the service if it is not already running.
        startLocalService(this,service);
        // bindService returns false when binding fails, which leaves the flag false so
        // cancelService will not unbind.
        mServiceBound = bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void cancelService() {
        // unbindService is called whenever a binding was made, even if a disconnect nulled
        // mService.
        if (mService != null) {
            // Tells the service this activity is no longer current before the reference is
            // dropped.
            mService.setCurrActivity(false);
            mService = null;
        }
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    private void showSendMailSuccessDialog() {
        // An already-visible dialog is dismissed before it is replaced, so repeated broadcasts
        // never stack dialogs.
        if (null != mSelfSingleButtonDialog && mSelfSingleButtonDialog.isShowing()) {
            mSelfSingleButtonDialog.dismiss();
        }
        mSelfSingleButtonDialog = new SelfSingleButtonDialog(mContext);
        Log.i(TAG,"Command21_ForgotPassword button_forgot button_forgot3");
        mSelfSingleButtonDialog.setTitle(R.string.forgot_send_success_title);
        mSelfSingleButtonDialog.setMessage(R.string.forgot_send_success_message);
        mSelfSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // The dialog is dismissed before finish so its window does not outlive the
                // activity.
                mSelfSingleButtonDialog.dismiss();

                Intent intent  = new Intent(NetFBEmailActivity.this,NetSignInActivity.class);
                startActivity(intent);

                finish();
            }
        });
        mSelfSingleButtonDialog.show();
    }

}
