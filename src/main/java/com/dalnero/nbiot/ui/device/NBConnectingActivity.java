/*
 * Connection-progress screen that holds a binding to BleProfileService only while in the
 * foreground. onResume binds, if MyApplication reports BLE enabled, and onPause sends a local
 * add-device delete broadcast and then unbinds. onStop finishes the activity, so leaving the
 * screen ends it. The cancel controls ask the service to end the scan with "Cancel" before
 * closing. onDeviceConnected and onDeviceBoundFail switch the texts to a done or a retry state on
 * the UI thread; the failure path also tells the service and broadcasts the failed address, but it
 * is skipped once the connected text is shown.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.service.BleProfileService;

public class NBConnectingActivity extends  BaseActivity {

	protected static final String TAG = "ConnectingActivity";
	/**
	 * The three message codes are consecutive: 0, 1 and 2.
	 */
	protected static final int MESSAGE_FAIL = 0;
	protected static final int MESSAGE_STARTSCAN = MESSAGE_FAIL+1;
	protected static final int MESSAGE_CONNECTING = MESSAGE_STARTSCAN+1;
	/**
	 * One minute in milliseconds; SCAN_PERIOD below is half of that, 30000 ms.
	 */
	protected static final int CONNECTING_DELAY = 60*1000;
	//扫描时长
	protected static final long SCAN_PERIOD = 30*1000;

	private TextView mButton,mTextView,mWaiteTextView,mPleaseTryAgain;
	private BleProfileService mService;
	/**
	 * True only after bindService succeeds; unbinding a connection that is not bound throws
	 * IllegalArgumentException, so cancelService checks this first.
	 */
	private boolean mBound = false;
	private Context mContext;

	private BleConnStateData deviceAddr = null;


	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((BleProfileService.LocalBinder) rawBinder).getService();
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	void initView(){
		mButton = findViewById(R.id.bleconnect_done);
		mTextView = findViewById(R.id.bleconnect_state);
		mWaiteTextView = findViewById(R.id.bleconnect_waite);

		mPleaseTryAgain = findViewById(R.id.bleconnect_pleasetryagain);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_bleconnecting);
		applyInsets(findViewById(R.id.root));
		setActionBarColor(R.color.toolbar_background_color);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Goes through LocalBroadcastManager, so only receivers registered with it in this process
		// get it.
		Intent intent = new Intent("com.shenzhen.android.cube.addnewdevice_delete");
 		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
 		
 		// Every pause drops the binding, and the next onResume binds again.
 		cancelService();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupService();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing in onStop means the screen never comes back from the background; showing it
		// again needs a new launch.
		finish();
	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.bleconnect_done:
			String playState = mButton.getText().toString();
			playState.equals(getResources().getString(R.string.done));
			finish();
			break;
		case R.id.connectBLE_cancel:
		case R.id.connectBLE_cancel_bg:
			if(mService != null)
				mService.Command18_ScanBleTimeout("Cancel");
			finish();
			break;
		default:
			break;
		}
	}


	private void setupService() {
		// With BLE disabled no binding is made and mBound stays false, so cancel clicks skip the
		// service call.
		if (MyApplication.isBLEEnabled() == false) {
			return;
		}

		// Any earlier binding is dropped first, so repeated onResume calls do not stack bindings.
		// This works whether or not onServiceConnected has set mService yet.
		cancelService();
		// register an Intent to send to BleProfileService
		final Intent intent = new Intent();
		intent.putExtra("buttonType", -1);
		intent.setClass(mContext, BleProfileService.class);
		startLocalService(mContext, intent);
		// bindService returns false when the binding cannot be made; mBound then stays false and
		// cancelService skips unbindService.
		mBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void cancelService() {
		if(mBound){
			unbindService(mServiceConnection);
			mBound = false;
		}
		// Cleared every time, because onServiceDisconnected does not fire for a deliberate unbind.
		mService = null;
	}


	private void onDeviceConnected() {
		// The view changes are posted to the UI thread, so this method can be called from any
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mButton.setVisibility(View.VISIBLE);
				mButton.setText(R.string.done);
				mTextView.setText(R.string.bleconnect_connected);
				mWaiteTextView.setText("");
			}
		});
		
	}

	private void onDeviceBoundFail(String address) {
		// Success is detected from the shown text; once it reads connected, later failure reports
		// are ignored.
		if( mTextView.getText().toString().equals(getResources().getString(R.string.bleconnect_connected)) )
			return;
		if(mService != null)
			mService.Command18_PostUpDateScanBle("BoundFail!");

		Intent intent = new Intent("com.shenzhen.android.cube.boundnewdevice_fail_delete");
		// The extra carries the device address so receivers know which device the failure is
		// about.
		intent.putExtra("com.shenzhen.android.cube.proximity.EXTRA_DEVICE", address);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mButton.setVisibility(View.VISIBLE);
				mButton.setText(R.string.back);
				mTextView.setText(R.string.scanner_action_scan);
				mWaiteTextView.setText("...");
				mPleaseTryAgain.setText(R.string.device_bounded_msg);
			}
		});
	}


}
