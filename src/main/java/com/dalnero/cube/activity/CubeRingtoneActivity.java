/*
 * Lets the user pick the device's ringtone from three to five localized entries and applies it
 * over BLE right away. Device ringtone numbers are the list position plus 5, so the "RingTone"
 * extra (default 5) sets the first highlight and position 2 maps to 7. A tap calls the bound
 * BleProfileService's setRingtone and keeps the new number only when that call returns true. Back
 * returns the kept number in "RingTone". The service is bound and EventBus registered in onResume,
 * both are released in onPause, and onStop finishes the screen.
 */
package com.dalnero.cube.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.adapter.CubeRingtoneAdapter;
import com.dalnero.cube.adapter.widget.ZListView;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.NetMessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CubeRingtoneActivity extends BaseActivity implements CubeRingtoneAdapter.ClickItemListener{

    private CubeRingtoneAdapter ringtoneAdapter;

	protected static final String TAG = "CubeRingtoneActivity";

    private Context mContext;
    private ZListView mListView;

    private BleProfileService mService;
	private boolean mBound = false;
	private String mac = null;
	private int ringTone;
	private int ringToneMax;
	private List<String> ringTonelist;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NetMessageEvent event) {
		String request = event.getRequest();
		if (request == null) {
			return;
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)   {
			mService = ((BleProfileService.LocalBinder) service).getService();
		}
		@Override
		public void onServiceDisconnected(final ComponentName name)  {
			mService = null;
		}
	};

    private void initData() {

		ringTonelist = new ArrayList<String>();

		ringTonelist.add(getString(R.string.ringtone_1));
		ringTonelist.add(getString(R.string.ringtone_2));
		ringTonelist.add(getString(R.string.ringtone_3));

		// Only exactly 4 or 5 adds entries; a RingToneMax of 3 or any other value leaves the three
		// base tones.
		if(ringToneMax == 4) {
			ringTonelist.add(getString(R.string.ringtone_4));
		}

		if(ringToneMax == 5) {
			ringTonelist.add(getString(R.string.ringtone_4));
			ringTonelist.add(getString(R.string.ringtone_5));
		}

		// The starting selection of 0 is replaced in initView from the stored tone.
		ringtoneAdapter = new CubeRingtoneAdapter(mContext, ringTonelist,0);
    }



    void initView() {
        TextView title = findViewById(R.id.cuberingtone_title);
        title.setText(getString(R.string.ringtone_select));
		mListView = findViewById(R.id.ringtone_listview);

		mListView.setAdapter(ringtoneAdapter);

		ringtoneAdapter.setClickItemListener(this);
		// device ringtone numbers start at 5, list positions at 0
		ringtoneAdapter.setSelect(ringTone - 5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_cuberingtone);

		applyInsets(findViewById(R.id.root));
		setActionBarColor(R.color.toolbar_background_color);

		mac = getIntent().getStringExtra("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS");
		// With defaults, 5 maps to list position 0, and a missing max gives three entries.
		ringTone = getIntent().getIntExtra("RingTone", 5);
		ringToneMax = getIntent().getIntExtra("RingToneMax", 3);

		RelativeLayout chargeringtone = findViewById(R.id.nb_charge_ringtone_select);
		chargeringtone.setVisibility(View.GONE);

        initData();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
		EventBus.getDefault().unregister(this);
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
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop ends the picker when it leaves the foreground without setting a
        // result, so the caller gets no ringtone.
        finish();
    }

    public void doClick(View v){
        switch (v.getId()){
            case R.id.ringtone_backprox_button:
			case R.id.ringtone_backprox_button_bg:
				Intent intent = new Intent();
				intent.putExtra("RingTone", ringTone);
				setResult(RESULT_OK , intent);
				finish();
                break;
            default:
                break;
        }
    }

	private void setupService() {
		if (!MyApplication.isBLEEnabled()) {
			return;
		}
		cancelService();

		final Intent service = new Intent();
		service.putExtra("buttonType", -1);
		service.setClass(mContext, BleProfileService.class);

		startLocalService(mContext, service);
		mBound = bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	/**
	 * Unlike mBound, mService is cleared on every call, so taps are ignored after a pause even if
	 * the disconnect callback never runs.
	 */
	private void cancelService() {
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
		mService = null;
	}

	@Override
	public void onClickItem(int position, String item) {

		Log.i(TAG, "onClickItem: " + item);
		// Taps made before the service connects, or with Bluetooth off, change nothing.
		if (this.mService != null) {
			// The highlight moves before the device call, so if setRingtone returns false the row
			// shows the tapped tone while ringTone and the result keep the old one.
			ringtoneAdapter.setSelect(position);
			// Example: position 1 sends 6 to the device with this MAC.
			if (this.mService.setRingtone(mac, position + 5)) {
				ringTone = position + 5;
			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("RingTone", ringTone);
		setResult(RESULT_OK , intent);
		finish();
	}
}
