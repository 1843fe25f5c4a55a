/*
 * Lets the user change the saved account password. The screen binds to BleProfileService while it
 * is in the foreground: it binds in onResume and unbinds in onPause. When the change button is
 * tapped, it first compares the typed current password with the one saved locally, then asks the
 * bound service to apply the change. The service's integer result either picks an error dialog or,
 * for 0, closes the screen. The activity keeps two pieces of state: the service reference, which
 * the connection callbacks set, and one dialog reference reused for every message.
 */
package com.dalnero.cube.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;

import com.dalnero.cube.R;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;

import org.greenrobot.eventbus.EventBus;

public class NetChangePasswordActivity extends BaseActivity {
    /**
     * Used for debugging
     **/
    protected static final String TAG = "NetChangePassword";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and cancelService; it stays
     * null from onResume until the connection callback runs.
     */
    private BleProfileService mService;
    private Context mContext;
    /**
     * Holds at most one message dialog, so messages replace each other instead of stacking.
     */
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changepassword);

        setActionBarColor(R.color.toolbar_background_color);
        mContext = this;
        applyInsets(findViewById(R.id.root));

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairs with cancelService in onPause, so each time the screen returns to the foreground
        // it makes a fresh binding.
        setupService();
    }

    @Override
    protected void onPause() {
        super.onPause();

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
     * Click handler for the layout's views; any view id not listed falls through the switch and
     * does nothing.
     */
    public void doClick(final View view) {
        switch (view.getId()) {

            case R.id.button_changepassword:
                onChangePassword();
                break;
            case R.id.image_changepassword_back:
            case R.id.image_changepassword_back_bg:
                finish();
                break;
        }
    }

    private void setupService() {
        final Intent service = new Intent();
        // Sends the same buttonType extra of -1 as the sign-up screen; the service decides what
        // that value means.
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, service);
        // BIND_AUTO_CREATE creates the service if it is not already running when the bind arrives.
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void cancelService() {
        if (mService != null) {
            // Tells the service this screen is no longer its current activity before the reference
            // is dropped.
            mService.setCurrActivity(false);
            mService = null;
        }
        unbindService(mServiceConnection);
    }

    /**
     * Reads and trims all three fields, then checks the current password locally before contacting
     * the service. For example, typing the saved password followed by a space still passes,
     * because of the trim. A mismatch stops here with its own dialog.
     */
    private void onChangePassword()
    {
        EditText edite_current_password = findViewById(R.id.current_password_edit);
        EditText edite_new_password = findViewById(R.id.newpassword_edit);
        EditText edite_verifynew_password = findViewById(R.id.verifypassword_edit);
        String currentpassword = edite_current_password.getText().toString().trim();
        String newpassword = edite_new_password.getText().toString().trim();
        String verifynewpassword = edite_verifynew_password.getText().toString().trim();
        String _password = DateUtil.readEmailPassword(mContext);
        if(!currentpassword.equals(_password))
        {
            showSelfDialg(R.string.pleaseinput_rightpassword);
            return;
        }

        // mService is null until onServiceConnected runs, so a tap right after resume is ignored
        // until the binding exists.
        if (mService == null) {
            return;
        }
        // The service returns 0 on success and a code from -5 to -1 for each failure. Any other
        // value reaches the default branch and leaves the screen as it is, with no message.
        int ret = mService.updateEmailPassword(currentpassword, newpassword, verifynewpassword);
        switch (ret)
        {
            case -5:
                showSelfDialg(R.string.password_less_length);
                break;
            case -4:
                //password error
                showSelfDialg(R.string.currentpasword_error);
                break;
            case -3:
                //newpassword error
                showSelfDialg(R.string.newpasword_error);
                break;
            case -2:
                //verifypassword error
                showSelfDialg(R.string.verifypasword_error);
                break;
            case -1:
                //newpassword and verifypassword error
                showSelfDialg(R.string.newpasword_verifypassword_notsame);
                break;
            case 0:
                // Success closes the screen without showing a confirmation.
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Dismisses a visible dialog, then builds and shows a new one for the given string resource,
     * with an OK button.
     */
    private void showSelfDialg(int strid)
    {
        if(selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing())
        {
            selfNoTitleSingleButtonDialog.dismiss();
        }
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(strid);
        selfNoTitleSingleButtonDialog.setYesOnclickListener( R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {

                // Reads the field when tapped, so it dismisses whichever dialog is current at that
                // moment.
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }

    /**
     * Callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
                // The cast returns the service object directly, which only works when the service
                // runs in this same process.
                final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
                mService = binder.getService();


        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            mService = null;
        }
    };
}
