/*
 * Lets the user edit the disconnection-alert settings of one BLE device and hands them to a bound
 * BleProfileService. onCreate reads the device from the intent. onCreateView then loads that
 * device's settings record from the database and the delay-alarm choice from shared preferences,
 * and wires all six toggles to one listener. Toggle changes edit the shared settingsValue in
 * memory. setReTxValue sends the record to the service when isChanged is set, and cancelService
 * passes it again before unbinding in onPause. The service is bound in onResume, and the device
 * index used in every service call is resolved in onServiceConnected.
 */
package com.dalnero.cube.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.dalnero.cube.R;
import com.dalnero.cube.database.BleSettingsRecordDBManager;
import com.dalnero.cube.database.BleSettingsRecordData;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.fragment.SettingsDelayAlarmFragment;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.SelfSingleButtonDialog;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DisconnectionNotificationActivity extends BaseFragmentActivity {

	private TextView titleText;
	private static final String TAG = "TimeActivity";
	private BleProfileService mService;
	private boolean mBound = false;
	private ToggleButton mAllSwitch; 
	private ToggleButton mPhoneSwitch; 
	private ToggleButton mCubeSwitch;
	private ToggleButton mFlashLightSwitch;
	private ToggleButton mSoundSwitch;
	private ToggleButton mVibratorSwitch;
	private TextView mDelayAlarmSelected;
	private boolean isChanged = false;
	private boolean isDialogShow=false;
	private SelfSingleButtonDialog selfSingleButtonDialog; 
	/**
	 * Device passed in the "devAddress" extra; its address keys the database record, the
	 * preference entry, the service index lookup and the delay fragment's arguments.
	 */
	private BleConnStateData devAddr;
	/**
	 * In-memory settings record for this device, loaded once in onCreateView; every switch handler
	 * mutates it and the service calls receive it.
	 */
	private BleSettingsRecordData settingsValue;
	/**
	 * Device slot in the service, resolved on connection and reset to -1 on disconnection.
	 */
	private int index;
	/**
	 * Index into Constant.DELAY_ALARM_LIST, taken from preferences at start and from event arg1
	 * afterwards.
	 */
	private int delay_alarm_selected;
	private static final int TIME_DIALOG_ID = 3;
	private static final int DATE_DIALOG_ID = 1;
	private static final int SHOW_TIMEPICK = 2;
	private static final int SHOW_DATAPICK = 0;
	private Context mContext;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mService = ((BleProfileService.LocalBinder) service).getService();
			// devAddr is already set here because onCreate reads it before onResume starts the
			// binding.
			index =mService.getBleDeviceIndex(devAddr.getAddress());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
			index = -1;
		}
	};

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext =this; 
		devAddr = (BleConnStateData)this.getIntent().getParcelableExtra("devAddress");
		// devAddr must be read first: both readSepeartionAlarmDelay and onCreateView dereference
		// it.
		delay_alarm_selected = readSepeartionAlarmDelay();
		onCreateView(savedInstanceState);
		titleText = findViewById(R.id.disconnectionnotification_tv);
		applyInsets(findViewById(R.id.activity_time_settings));
		isDialogShow = false;
		// Registration is paired with the unregister in onDestroy, so events reach this activity
		// for its whole life.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NetMessageEvent event) {
		String req = event.getRequest();
		if (req == null){
			return;
		} else if(req.equals("result change delay alarm")){
			delay_alarm_selected = event.getArg1();
			String delayTime = event.getMessage();
			mDelayAlarmSelected.setText(delayTime);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		// Pending changes are pushed before cancelService clears mService; in the reverse order
		// setReTxValue would find no service and skip the push.
		setReTxValue();
		super.onPause();
		cancelService();
	}	

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		setupService();
		// getLanguageEnv returns 1 for a Japanese locale, which gets a 20sp title.
		if(getLanguageEnv()==1)titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
	}

	/** {@inheritDoc} */
	@Override	
	protected void onStart() {
		super.onStart();
	}

	/** {@inheritDoc} */
	@Override	
	protected void onStop() {
		super.onStop();
	}

	private void cancelService() {
		if (mService != null) {
			// Passes the record on every pause, even when isChanged is false, so edits that never
			// set the flag also reach the service here.
			mService.setSettingsTimeValue(index, settingsValue);
			mService = null;
		}
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
	}

	private void setupService() {
		// Releases any earlier binding first, so a second onResume does not stack another binding.
		cancelService();
		Intent service = new Intent();
		service.putExtra("buttonType",-1);
		service.setClass(mContext, BleProfileService.class);
		startLocalService(mContext, service);
		// mBound keeps bindService's result, so cancelService only unbinds a binding that was
		// made.
		mBound = bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void onCreateView(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_disconnectionnotification);
		mAllSwitch = findViewById(R.id.disconnection_switcher);
		mPhoneSwitch = findViewById(R.id.mobiledisconnection_switcher);
		mCubeSwitch = findViewById(R.id.cubedisconnection_switcher);
		mFlashLightSwitch = findViewById(R.id.mobileflash_switcher);
		mSoundSwitch = findViewById(R.id.mobilesound_switcher);
		mVibratorSwitch = findViewById(R.id.mobilevibration_switcher);
		mDelayAlarmSelected  = findViewById(R.id.delayalarm_time);
		// read bledevice setting value from BleSettings
		BleSettingsRecordDBManager.getInstance().openDatabase();
        Log.i(TAG, "settingsvalue==" + devAddr.getAddress());
		// The record is read between openDatabase and closeDatabase, and later calls assume it is
		// non-null.
		settingsValue = BleSettingsRecordDBManager.getInstance().readSettingsData(devAddr.getAddress());
        Log.i(TAG, "settingsvalue==" + settingsValue.toString());
        BleSettingsRecordDBManager.getInstance().closeDatabase();
		// The sub-switches are enabled only when the master switch is on. updateToggle greys out
		// all five sub-switches when it is off.
		mAllSwitch.setChecked(settingsValue.isCubeMobileDisconnection());
		mPhoneSwitch.setChecked(settingsValue.isMobileDisconnection());
	    mCubeSwitch.setChecked(settingsValue.isRtrivrNotification());
	    mSoundSwitch.setChecked(settingsValue.isMobileNotification());
		mVibratorSwitch.setChecked(settingsValue.isMobileVibrator());
		mFlashLightSwitch.setChecked(settingsValue.isMobileLight());
		updateToggle(settingsValue.isCubeMobileDisconnection());
	    mPhoneSwitch.setEnabled(settingsValue.isCubeMobileDisconnection());
        mCubeSwitch.setEnabled(settingsValue.isCubeMobileDisconnection());
		mVibratorSwitch.setEnabled(settingsValue.isCubeMobileDisconnection());
		mSoundSwitch.setEnabled(settingsValue.isCubeMobileDisconnection());
		mFlashLightSwitch.setEnabled(settingsValue.isCubeMobileDisconnection());
		SwitchListener switchListener = new SwitchListener();
        mAllSwitch.setOnCheckedChangeListener(switchListener);
	    mPhoneSwitch.setOnCheckedChangeListener(switchListener);
	    mCubeSwitch.setOnCheckedChangeListener(switchListener);
	    mSoundSwitch.setOnCheckedChangeListener(switchListener);
		mVibratorSwitch.setOnCheckedChangeListener(switchListener);
		mFlashLightSwitch.setOnCheckedChangeListener(switchListener);
        // The stored index picks the label; the preference default of 12 means the list needs at
        // least 13 entries.
        mDelayAlarmSelected.setText(Constant.DELAY_ALARM_LIST.get(delay_alarm_selected));
	    // Devices reporting hardware "Nor_001" get no delay-alarm row or its description.
	    if("Nor_001".equals(devAddr.getHardware())) {
			((RelativeLayout) findViewById(R.id.delayalarm_select)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.layout_delay_descript)).setVisibility(View.GONE);
		}
	}

	/**
	 * One listener serves all six toggles and dispatches on view id. setChecked calls made in code
	 * also land here whenever they change a toggle's state.
	 */
	private class SwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.disconnection_switcher:
					setAlldisconnectionNotification(isChecked);
					LogUtils.i("onCheckedChanged", "isChecked=="+isChecked);
					// Turning the master on forces phone and cube on. Those setChecked calls
					// re-enter this listener, and isDialogShow=true stops their own dialogs, so
					// only the master dialog appears.
					if(isChecked==true){
						setPhonedisconnectionNotification(isChecked);
						setRtrivrdisconnectionNotification(isChecked);
						isDialogShow =true;
						mPhoneSwitch.setEnabled(false);
						mCubeSwitch.setEnabled(false);
						mPhoneSwitch.setChecked(true);
						mCubeSwitch.setChecked(true);
					}else{
						isDialogShow =false;
					}

					if(!isChecked) {
						showDialogInfo(R.string.mobile_reconnotice_txt,R.string.disconnecting_notifi_context);
						mPhoneSwitch.setEnabled(false);
						mCubeSwitch.setEnabled(false);
						mVibratorSwitch.setEnabled(false);
						mSoundSwitch.setEnabled(false);
						mFlashLightSwitch.setEnabled(false);
					} else {
						// After the master dialog, all five sub-switches are re-enabled, including
						// the two disabled just above.
						showDialogInfo(R.string.mobile_reconnotice_txt,R.string.disconnecting_notifi_context_on);
						mCubeSwitch.setEnabled(true);
						mPhoneSwitch.setEnabled(true);
						mVibratorSwitch.setEnabled(true);
						mSoundSwitch.setEnabled(true);
						mFlashLightSwitch.setEnabled(true);
					}
		            updateToggle(isChecked);
		    	    // Master changes are marked and pushed to the service at once.
		    	    isChanged = true;
	                setReTxValue();
					break;
				case R.id.mobiledisconnection_switcher:
					setPhonedisconnectionNotification(isChecked);
					isChanged = true;
				    setReTxValue();
			        // The extra dialog only appears when the user turns this on by hand. Turning
			        // it off clears isDialogShow, so a later manual enable shows the dialog again.
			        if(isChecked==true&&isDialogShow!=true){
			        	showSelfDialog(R.string.disconnection_on_dialog);
			        }
			        if(!isChecked){
			        	isDialogShow=false;
			        }
					break;
				case R.id.cubedisconnection_switcher:
					setRtrivrdisconnectionNotification(isChecked);
					// Marked changed but not pushed here; it is sent on the next setReTxValue
					// call, from a master or phone change or from onPause.
					isChanged = true;
			        if(isChecked==true&&isDialogShow!=true){
			        	showSelfDialog(R.string.cube_on_dialog);
			        }
			        if(!isChecked){
			        	isDialogShow=false;
			        }
					break;
				// These three only edit the record and leave isChanged untouched.
				case R.id.mobilesound_switcher:
					setMobileFindNotification(isChecked);
					break;
				case R.id.mobilevibration_switcher:
					setMobileVibrator(isChecked);
					break;
				case R.id.mobileflash_switcher:
					setMobileFlashlight(isChecked);
					break;
				default:
					break;
			}
		}
	}

	private void setRtrivrdisconnectionNotification(boolean isEnable) {
		settingsValue.setRtrivrNotification(isEnable);		
	}

	private void setPhonedisconnectionNotification(boolean isEnable) {
		settingsValue.setMobileDisconnection(isEnable);
	}

	private void setAlldisconnectionNotification(boolean isEnable) {
		settingsValue.setCubeMobileDisconnection(isEnable);
	}

	/**
	 * When the flag is set, sends the record to the service for this device index and asks the
	 * service to re-run reCheckSafezoon for it.
	 */
	private void setReTxValue() {
	    if (isChanged) {
	    	  isChanged = false;
	    	  if (mService != null)	{
		          mService.setSettingsValue(index, settingsValue);
              mService.reCheckSafezoon(index);
          }
	    }
    }

	private void setMobileFindNotification(boolean isEnable) {
		settingsValue.setMobileNotification(isEnable);
	}

	private void setMobileVibrator(boolean isEnable) {
		settingsValue.setMobileVibrator(isEnable);
	}

	private void setMobileFlashlight(boolean isEnable) {
		settingsValue.setMobileLight(isEnable);
	}

	public void doClick(View view) {
        switch(view.getId()) {
        	case R.id.disconnection_backprox_button:
        	case R.id.disconnection_backprox_button_bg:
        		finish();
        		break;
			case R.id.adelay_alarm_select:
			case R.id.delayalarm_time:
				// Opens the delay picker with the device address and the current index as fragment
				// arguments.
				showBottomDialog(devAddr.getAddress(), delay_alarm_selected);
				break;
		}
	}

	void showDialogInfo(final int titleId, final int contextId){
        showDialogInfo(titleId, getResources().getText(contextId));
	}

	/**
	 * Any dialog still showing is dismissed, and a new instance is built on each call, so only one
	 * is visible at a time.
	 */
	void showDialogInfo(final int titleId, final CharSequence message){
		if(null!=selfSingleButtonDialog&&selfSingleButtonDialog.isShowing()){
			selfSingleButtonDialog.dismiss();
		}
		selfSingleButtonDialog = new SelfSingleButtonDialog(mContext);
        selfSingleButtonDialog.setTitle(titleId);
        selfSingleButtonDialog.setMessage(message);
        selfSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSingleButtonDialog.dismiss();
            }
        });
        selfSingleButtonDialog.show();
	}


	private int getLanguageEnv() {
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		// Matches on the lowercased language code; "ja" gives 1 and every other language gives 0.
		if (language.toLowerCase().contains("ja")||language.toLowerCase().contains("jp")) {
			return 1;//状态1为日语
		}else{
		    return 0;
		}
	}

	private void showSelfDialog(int id) {
		// Declared final so the click listener can dismiss this same dialog.
		final SelfNoTitleSingleButtonDialog d = new SelfNoTitleSingleButtonDialog(mContext);
		d.setMessage(id);
		d.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				d.dismiss();
			}
		});
		d.show();
	}

	private void showBottomDialog(String address, int delay_alarm_selected) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		SettingsDelayAlarmFragment dialogFragment = new SettingsDelayAlarmFragment();
		Bundle bundle = new Bundle();
		bundle.putString("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS", address);
		bundle.putInt("com.dalnero.cube.EXTRA_DELAY_ALARM_SELECTED", delay_alarm_selected);
		dialogFragment.setArguments(bundle);
		dialogFragment.show(fragmentManager, "fragment_bottom_dialog");
	}

	private int readSepeartionAlarmDelay() {
		String DELAY_ALARM_KEY = "SeparationAlarmDelay";
		// The preference key is the device address followed by "SeparationAlarmDelay", so each
		// device keeps its own value.
		String key = devAddr.getAddress()+DELAY_ALARM_KEY;
		SharedPreferences sp = mContext.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		// With no stored value the result is index 12.
		int result =sp.getInt(key, 12);
		return result;
	}

	/**
	 * Only the look changes here: alpha 1.0 with toggle_me when true, alpha 0.5 with toggle_me_n
	 * when false. Callers set the enabled state separately.
	 */
	private void updateToggle(boolean enabled) {
		if (enabled) {
			mPhoneSwitch.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.toggle_me));
			mPhoneSwitch.setAlpha(1.0f);
			mCubeSwitch.setAlpha(1.0f);
			mVibratorSwitch.setAlpha(1.0f);
			mSoundSwitch.setAlpha(1.0f);
			mFlashLightSwitch.setAlpha(1.0f);
			mCubeSwitch.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.toggle_me));
			mSoundSwitch.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.toggle_me));
			mVibratorSwitch.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.toggle_me));
			mFlashLightSwitch.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.toggle_me));
		} else {
			mPhoneSwitch.setAlpha(0.5f);
			mCubeSwitch.setAlpha(0.5f);
			mVibratorSwitch.setAlpha(0.5f);
			mSoundSwitch.setAlpha(0.5f);
			mFlashLightSwitch.setAlpha(0.5f);
			mPhoneSwitch.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.toggle_me_n));
			mCubeSwitch.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.toggle_me_n));
			mSoundSwitch.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.toggle_me_n));
			mVibratorSwitch.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.toggle_me_n));
			mFlashLightSwitch.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.toggle_me_n));
		}
	}
}
