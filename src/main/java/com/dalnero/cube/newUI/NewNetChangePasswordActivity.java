/*
 * Lets the user change the account password. Three text fields hold the current, new and
 * confirmation values, each with a clear icon, and the change button reaches onChangePassword
 * through doClick. The current value is first checked against the locally stored password. Then
 * the BleProfileService bound in onResume validates and applies the change, and its result code
 * picks an error dialog or closes the screen. The service is bound on each resume and released on
 * each pause, so mService is set only after the connection callback arrives.
 */
package com.dalnero.cube.newUI;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.activity.NetForgotPasswordActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;

import org.greenrobot.eventbus.EventBus;

public class NewNetChangePasswordActivity extends BaseActivity {
    protected static final String TAG = "NetChangePassword";

    private BleProfileService mService;
    private Context mContext;

    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

    private boolean mBound;

    private EditText editText1,editText2,editText3;

    /**
     * Keeps the service instance taken from the local binder. mService stays null until binding
     * completes and is cleared again if the service disconnects.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword_new);
        setActionBarColor(R.color.toolbar_background_color);
        mContext = this;

        applyInsets(findViewById(R.id.root));

        // The three fields, in order, are the old, new and confirmation entries, and
        // onChangePassword passes them in that same order.
        editText1 = findViewById(R.id.edt_old_password);
        editText2 = findViewById(R.id.edt_new_password);
        editText3 = findViewById(R.id.edt_confirm_password);
        ImageView iv_clear_old_password = findViewById(R.id.iv_clear_old_password);
        iv_clear_old_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText1.setText("");
            }
        });
        ImageView iv_clear_new_password = findViewById(R.id.iv_clear_new_password);
        iv_clear_new_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText2.setText("");
            }
        });
        ImageView iv_clear_confirm_password = findViewById(R.id.iv_clear_confirm_password);
        iv_clear_confirm_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText3.setText("");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding here pairs with cancelService in onPause, so the service is held only while this
        // screen is in the foreground.
        setupService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the binding taken in onResume. It does nothing if the connection never arrived.
        cancelService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Dispatches clicks by view id. Both back views just close the screen, and ids with no case
     * are ignored.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.image_changepassword_back:
            case R.id.image_changepassword_back_bg:
                finish();
                break;

            case R.id.button_forgotpassword: {
                Intent intent = new Intent();
                intent.setClass(mContext, NetForgotPasswordActivity.class);
                intent.putExtra("changepassword", true);
                startActivity(intent);
                break;
            }

            case R.id.button_changepassword:
                onChangePassword();
                break;

            default:
                break;
        }
    }

    private void setupService() {
        final Intent mServiceIntent = new Intent();
        mServiceIntent.putExtra("buttonType", -1);
        mServiceIntent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, mServiceIntent);
        // BIND_AUTO_CREATE creates the service if it isn't running. The connection arrives
        // asynchronously, so mService is still null straight after this call.
        mBound = bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void cancelService()
    {
        // The guard and the reset below keep a second pause from unbinding twice, which
        // unbindService rejects with an IllegalArgumentException.
        if(mBound)
        {
            // Runs before unbinding, while the service reference is still usable.
            if(mService!=null)
                mService.setCurrActivity(false);
            unbindService(mServiceConnection);
            mBound = false;
            mService = null;
        }
    }

    private void onChangePassword() {
        // All three entries are trimmed, so " abc " is compared and sent as "abc".
        String oldPassword = editText1.getText().toString().trim();
        String newPassword = editText2.getText().toString().trim();
        String verifyPasword = editText3.getText().toString().trim();

        // This local check runs first. If the entered current password differs from the stored
        // one, the service is never called.
        String emailPassword = DateUtil.readEmailPassword(mContext);
        if(!oldPassword.equals(emailPassword))
        {
            showSelfDialg(R.string.pleaseinput_rightpassword);
        }
        else if(mService!=null)
        {
            // The service returns a code from -5 to 0, and each negative code maps to its own
            // message. Any other value falls to default, which leaves the screen open with no
            // message.
            int ret = mService.updateEmailPassword(oldPassword, newPassword, verifyPasword);
            switch (ret) {
                case -5:
                    showSelfDialg(R.string.password_less_length);
                    break;

                case -4:
                    showSelfDialg(R.string.currentpasword_error);
                    break;

                case -3:
                    showSelfDialg(R.string.newpasword_error);
                    break;

                case -2:
                    showSelfDialg(R.string.verifypasword_error);
                    break;

                case -1:
                    showSelfDialg(R.string.newpasword_verifypassword_notsame);
                    break;

                // Zero means the change was accepted, so the screen closes.
                case 0:
                    finish();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Closes any dialog still showing before creating a new one, so only one message is visible.
     * The OK listener dismisses whichever dialog the field points to, which is the newest one.
     */
    private void showSelfDialg(int id) {
        if (selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing()) {
            selfNoTitleSingleButtonDialog.dismiss();
        }
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(id);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }

}
