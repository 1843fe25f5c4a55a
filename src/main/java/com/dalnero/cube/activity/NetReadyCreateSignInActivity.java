/*
 * Entry screen with four choices: create an account, sign in, open the email login screen, or
 * continue as a guest. onStart registers with EventBus and onStop unregisters, so login result
 * events are handled only while the screen is started. onStart also starts BleProfileService, but
 * on API 34 and up only once PermissionUtils reports the permissions granted. A guest choice or a
 * successful login posts a device-list request event and sets the first-guest flag in the shared
 * preferences file. It then opens NewDeviceListActivity or NBPermissionActivity, depending on the
 * stored permission flag, and finishes. The static _instance exposes the live screen to others,
 * and onResume finishes other screens through their own _instance fields.
 */
package com.dalnero.cube.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.dalnero.cube.R;
import com.dalnero.cube.newUI.NewAboutActivity;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.SelfFourzoonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.ui.device.NBPermissionActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetReadyCreateSignInActivity extends BaseActivity {
	protected static final String TAG = "NeCreateSignIn";

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of this screen
	 * is alive.
	 */
	public static NetReadyCreateSignInActivity _instance = null;
    private Context mContext = null;

	private static final String EMAIL = "email";
	private static final int MSG_LOGIN_ORBIT_ERROR = 2;

	private SelfDoubleButtonDialog mSelfDoubleButtonDialog;

	private SelfFourzoonDialog selfFourzoonDialog;
	private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog ;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newcreatefbguest);

        setActionBarColor(R.color.toolbar_background2_color);
		
        mContext = this;

		applyInsets(findViewById(R.id.root));

        _instance =this;

	 }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so each start/stop cycle registers exactly once;
        // EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().register(this);

        // from API 34 on, the service is only started once the permissions are granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (PermissionUtils.checkMultiPermission(NetReadyCreateSignInActivity.this)) {
                Intent intent = new Intent();
                intent.putExtra("buttonType", -1);
                intent.setClass(mContext, BleProfileService.class);
                startLocalService(mContext, intent);
            }

        }else{
            Intent intent = new Intent();
            intent.putExtra("buttonType", -1);
            intent.setClass(mContext, BleProfileService.class);
            startLocalService(mContext, intent);
        }


	}
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so any of those screens still set are finished whenever this one
        // comes back to the foreground.
        finishOtherActivity();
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


    /**
     * Shared click handler routed by view id; an id not listed here does nothing. The create and
     * sign-in paths set the first-guest flag to true before opening their screen, while the
     * email-login path leaves the flag unchanged.
     */
    public void doClick(View view){
    	Boolean firstguest;
    	SharedPreferences.Editor editor;
    	SharedPreferences share = null;
    	switch (view.getId()){
    	case R.id.createsignin_create:
    		share = this.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
   	 		firstguest = share.getBoolean("szeureka_firstguest", false);
   	 		editor = share.edit();
   	 		editor.putBoolean("szeureka_firstguest", true);
   	 		editor.apply();
    		Intent intent = new Intent(mContext, NetCreateAccountActivity.class);
    		startActivity(intent);
    		break;
    	case R.id.createsignin_signin:
    		share = this.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
   	 		firstguest = share.getBoolean("szeureka_firstguest", false);
   	 		editor = share.edit();
   	 		editor.putBoolean("szeureka_firstguest", true);
   	 		editor.apply();
    		Intent intent2 = new Intent(mContext, NetSignInActivity.class);
    		startActivity(intent2);
    		break;
    	case R.id.login_button_new:
    		Intent intent3 = new Intent();
    		intent3.setClass(mContext,NetFBEmailActivity.class);
    		startActivity(intent3);
    		break;
    	case R.id.createsignin_guest:
    		showContinueAsGuestDialog();
    		break;
    		
    	}

    }
    

    /**
     * Any earlier dialog still showing is dismissed before a new one is built, so repeated taps
     * leave only one on screen.
     */
    private void showContinueAsGuestDialog() {
    	if(mSelfDoubleButtonDialog != null && mSelfDoubleButtonDialog.isShowing()) {
    		mSelfDoubleButtonDialog.dismiss();
    	}
    	mSelfDoubleButtonDialog = new SelfDoubleButtonDialog(mContext);
    	mSelfDoubleButtonDialog.setTitle(R.string.continue_as_guest_welcome_title);
		mSelfDoubleButtonDialog.setMessage(R.string.continue_as_guest_welcome_message);
		// Confirming posts the no-id work mode request before running the guest setup and
		// navigation, so subscribers see that request first.
		mSelfDoubleButtonDialog.setYesOnclickListener(R.string.continue_as_guest_welcome_confirm, new SelfDoubleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				mSelfDoubleButtonDialog.dismiss();
				MessageEvent messageEvent = new MessageEvent("");
				messageEvent.setRequest("set no id work mode");
				EventBus.getDefault().post(messageEvent);
				GuestGotoNetMainActivity();
			}
		});
		mSelfDoubleButtonDialog.setNoOnclickListener(R.string.continue_as_guest_welcome_cancel, new SelfDoubleButtonDialog.onNoOnclickListener() {
			@Override
			public void onNoClick() {
				mSelfDoubleButtonDialog.dismiss();
			}
		});
		mSelfDoubleButtonDialog.show();
		mSelfDoubleButtonDialog.setMessageGravity();
		mSelfDoubleButtonDialog.setYesButtonBold();
		mSelfDoubleButtonDialog.setNoButtonBold();
    }


    /**
     * Guest setup marks the first-guest flag and saves false as the sync-devices flag. It then
     * picks the device-list request by the stored email ID: an empty ID posts the get-old-list
     * request, and any other value posts the clear-old-list request. Only after that choice is the
     * stored email info blanked, since blanking first would always make the read return the
     * blanked value.
     */
    private void GuestGotoNetMainActivity(){
    	Boolean firstguest;
    	SharedPreferences.Editor editor;
    	SharedPreferences share = this.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
    	firstguest = share.getBoolean("szeureka_firstguest", false);
     	editor = share.edit();
     	editor.putBoolean("szeureka_firstguest", true);
     	editor.apply();

	    DateUtil.saveSyncDevicesList(mContext,false);
    	String tEmail = DateUtil.readEmailID(mContext);
    	if("".equals(tEmail))
    	{

			MessageEvent messageEvent = new MessageEvent("");
			messageEvent.setRequest("request get old devices list guest");
			EventBus.getDefault().post(messageEvent);


        }
    	else
    	{
			MessageEvent messageEvent = new MessageEvent("");
			messageEvent.setRequest("request clear old devices list guest");
			EventBus.getDefault().post(messageEvent);

        }
    	DateUtil.saveEmailInfo(mContext, "","");


    	// With the permission flag set, the device list opens directly; otherwise the permission
    	// screen comes first. Either way this screen finishes.
    	if(SharedPreferencesHelper.getInstance().getPermissionFlag()){
            Intent intent = new Intent();
            intent.setClass(mContext, NewDeviceListActivity.class);
            startActivity(intent);
            finish();
        }else{
            startActivity(new Intent(mContext, NBPermissionActivity.class));
            finish();
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
    	super.onActivityResult(requestCode, resultCode, intent);
    }



	/**
	 * Only the login result request is handled. Result 0 saves the success flag and runs the same
	 * permission-based navigation as the guest path. It also posts a device-list request chosen by
	 * comparing the logged-in account with the stored email ID. Result -2 shows the no-email
	 * dialog, -200 shows the event message in a single-button dialog, and any other result is
	 * ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		if(event.getRequest() != null) {
			if ("facebook login result".equals(event.getRequest())) {
                if(event.getResult() ==0) {
					String LOGIN_ACCOUNT = event.getMessage();
                    String tEmail = DateUtil.readEmailID(mContext);
                    // Example: an account equal to the stored ID posts the get request with type
                    // 1. An empty account with a different stored ID posts the get request with
                    // type 3. Any other account posts the clear request.
                    if (LOGIN_ACCOUNT.equals(tEmail)) {
						MessageEvent messageEvent = new MessageEvent("");
						messageEvent.setRequest("request get old devices list");
                        messageEvent.setType("NetReadyCreateSignInActivity 1");
						EventBus.getDefault().post(messageEvent);
                    }
                    else if ("".equals(LOGIN_ACCOUNT)) {
						MessageEvent messageEvent = new MessageEvent("");
						messageEvent.setRequest("request get old devices list");
                        messageEvent.setType("NetReadyCreateSignInActivity 3");
						EventBus.getDefault().post(messageEvent);
                    } else {
						MessageEvent messageEvent = new MessageEvent("");
						messageEvent.setRequest("request get clear old devices list");
                        messageEvent.setType("old 2");
						EventBus.getDefault().post(messageEvent);
                    }

					saveLogInSuccess(true);
					if(SharedPreferencesHelper.getInstance().getPermissionFlag()){
                        Intent intent = new Intent();
                        intent.setClass(mContext, NewDeviceListActivity.class);
                        startActivity(intent);
                    }else{
                        startActivity(new Intent(mContext, NBPermissionActivity.class));
                    }

					// Unlike the guest path, finish() is called once after either navigation
					// branch.
					finish();
				}else if(event.getResult() ==-2){
					showNoEmailStatusDialog();
                }
                else if(event.getResult() ==-200){
                    showCreateIDDialog(event.getMessage(),R.string.ok);
                }


			}
		}
	}

	/**
	 * Saves the login success flag in the same preferences file as the first-guest flag;
	 * readLogInSuccess reads it back, defaulting to false when it was never saved.
	 */
	private void saveLogInSuccess(boolean isSuccess){

		SharedPreferences share = mContext.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putBoolean("facebookloginsuccess", isSuccess);
		editor.apply();
	}
	private boolean readLogInSuccess(){
		SharedPreferences share = mContext.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		boolean flag = share.getBoolean("facebookloginsuccess", false);
		return flag;
	}
	
	/**
	 * Offers two actions, and each dismisses the dialog first: one opens a help page through an
	 * ACTION_VIEW intent, the other opens account creation. The setX/setY offsets are applied
	 * before show().
	 */
	private final void showNoEmailStatusDialog(){
		if(selfFourzoonDialog != null && selfFourzoonDialog.isShowing()) {
			selfFourzoonDialog.dismiss();
		}
		selfFourzoonDialog = new SelfFourzoonDialog(mContext);
		selfFourzoonDialog.setTitle(R.string.facebook_login_no_email_title);
		selfFourzoonDialog.setMessage(R.string.facebook_login_no_email_msg);
		selfFourzoonDialog.setHowToOnclickListener(R.string.create_facebook_email_txt, new SelfFourzoonDialog.onHowToOnclickListener() {
			@Override
			public void onHowToClick() {
				selfFourzoonDialog.dismiss();
				Uri uri = Uri.parse("https://www.facebook.com/help/162801153783275?helpref=faq_content");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		selfFourzoonDialog.setX(0);
		selfFourzoonDialog.setY(-200);
		selfFourzoonDialog.setYesOnclickListener(R.string.facebook_login_no_email_yes, new SelfFourzoonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				selfFourzoonDialog.dismiss();
				Intent intent = new Intent(mContext, NetCreateAccountActivity.class);
				startActivity(intent);
			}
		});

		selfFourzoonDialog.show();
	}

	/**
	 * msg is shown as the dialog's text through setTitle, and btnId is the string resource for the
	 * single button, which only dismisses.
	 */
	private final void showCreateIDDialog(String msg, int btnId){
		if(selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing()) {
			selfNoTitleSingleButtonDialog.dismiss();
		}
		selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
		selfNoTitleSingleButtonDialog.setTitle(msg);
		selfNoTitleSingleButtonDialog.setX(0);
		selfNoTitleSingleButtonDialog.setY(-200);
		selfNoTitleSingleButtonDialog.setYesOnclickListener(btnId, new SelfNoTitleSingleButtonDialog.onYesOnclickListener(){
			@Override
			public void onYesClick() {
				selfNoTitleSingleButtonDialog.dismiss();
			}
		});

		selfNoTitleSingleButtonDialog.show();
	}

	/**
	 * The null checks skip any screen whose _instance is not currently set.
	 */
	private final void finishOtherActivity() {
		if(NewDeviceListActivity._instance != null)
			NewDeviceListActivity._instance.finish();
        if(NewAboutActivity._instance != null)
        	NewAboutActivity._instance.finish();
        if(StartFlashActivity._instance != null)
            StartFlashActivity._instance.finish();

	}
}
