/*
 * Same request flow as the email sign-in screen, built on a different layout. The user's address
 * is sent to the bound BLE profile service's forgot-password command, and a local broadcast
 * triggers a success dialog that has no title. The binding and the receiver both live from
 * onResume to onPause. Confirming the dialog, pressing the back image or pressing the Back key all
 * just finish this screen, with no new screen opened.
 */
package com.dalnero.cube.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.ForgotPasswordSelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;

public class NetForgotPasswordActivity extends BaseActivity {
    protected static final String TAG = "NetForgot";
    private MyApplication appImpl;
    /**
     * Read from the "changepassword" intent extra, defaulting to false when the extra is absent.
     */
    boolean isChangePassword;
    private TextView mForgotButton;
    private ForgotPasswordSelfNoTitleSingleButtonDialog mSelfSingleButtonDialog;

    private EditText edite_inputemail;
    private ImageView edite_email_clear;
    private Context mContext;

    private boolean signWaiteFlag;
    private String emailID;

    private BleProfileService mService = null;
    /**
     * Records whether bindService succeeded, separately from mService, so unbinding happens even
     * after a disconnect has nulled the service.
     */
    private boolean mBound = false;


    /**
     * Shows the success dialog for every intent carrying the forgot-password state action. No
     * extras are read.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.dalnero.cube.BROADCAST_FORGOTPASSOWRD_STATE")){
                showSendMailSuccessDialog();
            }
        }
    };

    /**
     * Passes -2 as the service's select index and marks this activity as current. The reference is
     * cleared again on disconnect or in cancelService.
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

    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalnero.cube.BROADCAST_FORGOTPASSOWRD_STATE");
        return intentFilter;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword_new);
        final View rootView = findViewById(R.id.root);
        applyInsets(rootView);
        mContext = this;

        appImpl = (MyApplication) getApplication();
        // An absent extra yields false.
        isChangePassword = getIntent().getBooleanExtra("changepassword", false);

        edite_inputemail = findViewById(R.id.forgot_email);
        edite_email_clear = findViewById(R.id.iv_clear_email_forgot);
        edite_email_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edite_inputemail.setText("");
            }
        });
        // Clear icon is visible only while the field has text, including text written by onResume.
        edite_inputemail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable name) {
                String taskName = name.toString();
                if (TextUtils.isEmpty(taskName)) {
                    edite_email_clear.setVisibility(View.GONE);
                } else {
                    edite_email_clear.setVisibility(View.VISIBLE);
                }
                Log.i(TAG,"afterTextChanged");
            }
        });

        mForgotButton = findViewById(R.id.button_forgot);
        mForgotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doClick(v);
            }
        });

        // Handled in doClick's back case, which finishes the activity.
        findViewById(R.id.image_forgot_back_bg).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doClick(v);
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
        // Rebinds on each resume after releasing any previous binding inside setupService.
        setupService();

        signWaiteFlag = false;
        // Clears any lock left from a request that was pending when the screen paused.
        setWaiteDisableClick(false);
        // Pre-fills the stored email, replacing any earlier input.
        edite_inputemail.setText(DateUtil.readEmailID(mContext));
        edite_inputemail.requestFocus();
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver,makeIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Results broadcast while paused are missed, so no dialog appears for them.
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


    /**
     * For submit, the trimmed input is sent with no format check. The controls lock only when the
     * service is connected and the command returns 0. Otherwise they stay enabled with no message.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.button_forgot:
                emailID = edite_inputemail.getText().toString().trim();
                Log.i(TAG,"Command21_ForgotPassword button_forgot button_forgot");
                if(null != mService && mService.Command21_ForgotPassword(emailID) == 0) {
                    setWaiteDisableClick(true);
                }
                break;
            case R.id.image_forgot_back_bg:
            case R.id.image_forgot_back_bg_bg:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Passes buttonType -1 to startLocalService and then binds with BIND_AUTO_CREATE, which
     * creates the service if it is not running.
     */
    private void setupService() {
        cancelService();

        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(this, BleProfileService.class);
        startLocalService(this,service);
        mBound = bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * setCurrActivity is sent only while connected. mService is cleared afterwards in every case,
     * so doClick cannot send through a stale reference.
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


    private void showSendMailSuccessDialog() {
        // Replaces any visible dialog so repeated broadcasts leave only one on screen.
        if (null != mSelfSingleButtonDialog && mSelfSingleButtonDialog.isShowing()) {
            mSelfSingleButtonDialog.dismiss();
        }
        mSelfSingleButtonDialog = new ForgotPasswordSelfNoTitleSingleButtonDialog(mContext);
        mSelfSingleButtonDialog.setMessage(R.string.forgot_send_success_message);
        mSelfSingleButtonDialog.setYesOnclickListener(R.string.ok, new ForgotPasswordSelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // Returns to the previous screen, since no new activity is started here.
                finish();
                mSelfSingleButtonDialog.dismiss();
            }
        });
        mSelfSingleButtonDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
