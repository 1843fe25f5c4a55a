/*
 * Settings screen for letting the app run in the background. onCreate asks the system to exempt
 * the app from battery optimization if it is not already exempt, and mirrors the stored
 * run-background flag into the toggle. When launched with the first-start extra, it also shows a
 * battery-optimization dialog. The service is started and bound in onResume and unbound in
 * onPause, so mService is usable only between those callbacks and after the connection completes.
 * Back, whether from either button or the back key, opens NewDeviceListActivity on first start and
 * otherwise sets result -1 (RESULT_OK) for the caller.
 */
package com.dalnero.cube.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;

public class NetRunBackgroundActivity extends BaseActivity {

	protected static final String TAG = "NetRunBackground";
	private Context mContext;

	/**
	 * Set by the connection callback and cleared by cancelService or on disconnect; it can be null
	 * even while mBound is true.
	 */
	private BleProfileService mService = null;
	/**
	 * True once bindService accepts the bind request; it guards unbindService so each bind is
	 * undone exactly once.
	 */
	private boolean mBound = false;
	private SelfNoTitleSingleButtonDialog selfSignleButtonDialog;
	private SelfDoubleButtonDialog selfSingleDialog;
	private TextView gotoSettings;
	/**
	 * Read from the launch intent's first-start extra; false when the extra is absent.
	 */
	private boolean isFirstStart = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_runbackground);
		mContext = this;

		applyInsets(findViewById(R.id.root));

		Intent intent = getIntent();
		isFirstStart = intent.getBooleanExtra("szeureka_blefirst_start", false);
		final SwitchListener switchListener = new SwitchListener();
		ToggleButton toggleBtn = findViewById(R.id.runbackground_switcher);
		PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);

        // This check runs on every create, so the system exemption request reappears each time the
        // screen opens until the app is exempt.
        if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            // 若尚未加入電池優化的白名單，則彈出對話框，讓使用者選擇
            Intent intentBattery = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intentBattery.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intentBattery);

        }

		// The saved state is applied before the listener is attached, so restoring it does not
		// fire onCheckedChanged, re-save the flag or toggle the service.
		if(DateUtil.readRunBackgroundFlag(mContext))
			toggleBtn.setChecked(true);
		else
			toggleBtn.setChecked(false);
		toggleBtn.setOnCheckedChangeListener(switchListener);

		((RelativeLayout)findViewById(R.id.runbackground_switch_layout)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.runbackgroundback_descript)).setVisibility(View.VISIBLE);
		TextView toggleDescription = findViewById(R.id.toggle_txt_description);
		toggleDescription.setText(R.string.notification_descript_o);


		ImageButton bt = findViewById(R.id.back_button_bg);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On first start this opens the device list; otherwise it sets result -1 for the
				// caller. In both cases the screen then finishes.
				if(isFirstStart) {
					Intent intent = new Intent(mContext, NewDeviceListActivity.class);
					startActivity(intent);
				}else{
					Intent i = new Intent();
					NetRunBackgroundActivity.this.setResult(-1, i);
				}
				finish();
			}
		});

		ImageView bt2 = findViewById(R.id.back_button);
		bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isFirstStart) {
					Intent intent = new Intent(mContext, NewDeviceListActivity.class);
					startActivity(intent);
				}else{
					Intent i = new Intent();
					NetRunBackgroundActivity.this.setResult(-1, i);
				}
				finish();
			}
		});

		TextView notbatteryoptimize_text = findViewById(R.id.notbatteryoptimize_text);
		notbatteryoptimize_text.setText(getBrandNotBatteryOptimize());

		gotoSettings = findViewById(R.id.button_gotosettings);
		gotoSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
			}
		});

		// Shown only when the screen was launched with the first-start extra.
		if(isFirstStart)
		{
			showBatteryOpRequestDialog();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns false when the power service is unavailable, which leads the switch handler to
	 * request the exemption.
	 */
	private boolean isIgnoringBatteryOptimizations() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isIgnoring = false;
		if (pm != null) {
			isIgnoring = pm.isIgnoringBatteryOptimizations(getPackageName());
		}
		return isIgnoring;
	}

	/**
	 * Exceptions thrown while starting the request screen, such as when no activity handles the
	 * intent, are caught and printed so the toggle handler does not crash.
	 */
	public void requestIgnoreBatteryOptimizations() {
		try {
			Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private final void showSignleButtonDialogInfo(int resid){
		showSignleButtonDialogInfo(getResources().getString(resid));
	}
	private final void showSignleButtonDialogInfo(String info){
		if(selfSignleButtonDialog != null && selfSignleButtonDialog.isShowing()) {
			selfSignleButtonDialog.dismiss();
		}
		selfSignleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
		selfSignleButtonDialog.setMessage(info);
		selfSignleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener(){
			@Override
			public void onYesClick() {
				selfSignleButtonDialog.dismiss();
			}
		});

		selfSignleButtonDialog.show();
	}

	/**
	 * Calling cancelService first drops any earlier binding, so repeated resumes never stack
	 * bindings. The service is started through startLocalService as well as bound, before the bind
	 * request.
	 */
	private void setupService() {
		cancelService();
		Intent service = new Intent(); 
		service.putExtra("buttonType", -1);
		service.setClass(mContext, BleProfileService.class); 
		startLocalService(mContext, service);
		mBound = this.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void cancelService() {
		// Unbinds whenever a binding was made, even if the connection never completed.
		if(mService != null){
			// Tells the service this screen is no longer current before the reference is dropped.
			mService.setCurrActivity(false);
			mService = null;
		}
		if(mBound){
			this.unbindService(mServiceConnection);
			mBound = false;
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The cast relies on the binder coming from BleProfileService's LocalBinder.
			mService = ((BleProfileService.LocalBinder) rawBinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * Order on each change: save the flag, switch the foreground mode, report phone info to the
	 * service, then show the explanation when turned off. Turning on also requests the battery
	 * exemption if it is not yet granted.
	 */
	private class SwitchListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			switch(buttonView.getId()){
			case R.id.runbackground_switcher:
				DateUtil.saveRunBackgroundFlag(mContext, isChecked);

				if(isChecked == false) {
					// mService is null until the binding connects, so these calls are skipped if
					// the switch is toggled before then.
					if(mService != null)
						mService.cancelLocalForegroundService();
				}
				else {
					if(mService != null)
						mService.startLocalForegroundService();
					boolean ignoring = isIgnoringBatteryOptimizations();
					if(!ignoring) {
						requestIgnoreBatteryOptimizations();
					}
				}
				if(mService != null)
					mService.Command33_ReportPhoneInfo();
				
				if(isChecked == false)
					showSignleButtonDialogInfo(R.string.runbackground_switch_off_descript);

				break;
			}
		}
		
	}

	/**
	 * On first start the back key opens the device list and finishes without calling super.
	 * Otherwise it sets result -1 and passes the key on to super; other keys go straight to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isFirstStart) {
				Intent intent = new Intent(mContext, NewDeviceListActivity.class);
				startActivity(intent);
				finish();
				return false;
			}else {
				Intent i = new Intent();
				NetRunBackgroundActivity.this.setResult(-1, i);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns the Android 10 guide text id whatever the brand.
	 */
	private int getBrandNotBatteryOptimize(){
		int txtId = R.string.notbatteryoptimize_guide_android_10;
		String brand = Build.BRAND;

		return txtId;
	}

	/**
	 * The settings button is hidden while this dialog shows and revealed by either answer, so it
	 * appears only after the user responds.
	 */
	final void showBatteryOpRequestDialog(){
		if (selfSingleDialog != null && selfSingleDialog.isShowing()) {
			selfSingleDialog.dismiss();
		}
		selfSingleDialog = new SelfDoubleButtonDialog(mContext);

		selfSingleDialog.setTitle(R.string.notbatteryoptimize_title);
		selfSingleDialog.setMessage(R.string.notbatteryoptimize_txt);

		selfSingleDialog.setYesOnclickListener(R.string.ok, new SelfDoubleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				selfSingleDialog.dismiss();
				gotoSettings.setVisibility(View.VISIBLE);
			}
		});
		selfSingleDialog.setNoOnclickListener(R.string.cancel, new SelfDoubleButtonDialog.onNoOnclickListener() {
			@Override
			public void onNoClick() {
				selfSingleDialog.dismiss();
				gotoSettings.setVisibility(View.VISIBLE);
			}
		});
		gotoSettings.setVisibility(View.INVISIBLE);
		selfSingleDialog.show();
	}
}
