/*
 * Lets the user pick a ringtone for a device and turn a charge ringtone on or off, sending each
 * change through a bound BleProfileService. onCreate reads the device and its current settings
 * from the launching Intent, builds the list adapter in initData, then wires the views in
 * initView, so initData must run first. The service is bound in onResume and unbound in onPause,
 * and every device call is skipped while mService is null. Leaving by the back button or a back
 * press returns the chosen ringtone's label and 1-based ID as the activity result.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.CubeRingtoneAdapter;
import com.dalnero.cube.adapter.widget.ZListView;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.service.BleProfileService;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives row taps from CubeRingtoneAdapter through onClickItem.
 */
public class DeviceRingtoneActivity extends BaseActivity implements
        CubeRingtoneAdapter.ClickItemListener {

    protected static final String TAG = "DeviceRingtoneActivity";
    private CubeRingtoneAdapter ringtoneAdapter;
    private String mac;
    /**
     * 1-based ringtone ID, while adapter rows are 0-based, so row = ringTone - 1. It changes only
     * after the device accepts a selection, and it is the value handed back to the caller.
     */
    private int ringTone;
    private String imei;
    /**
     * Number of ringtones offered; only the values 4 and 5 add rows beyond the first three.
     */
    private int ringToneMax;

    private Context mContext;
    /**
     * Set only in onServiceConnected and cleared on disconnect or in cancelService; while it is
     * null, taps and toggles send nothing.
     */
    private BleProfileService mService;
    private boolean mBound;
    private int isChargeRingtone;
    /**
     * A value greater than zero makes the charge ringtone row visible.
     */
    private int isChargeRingtoneDisplay;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName componentName,
                                       final IBinder service) {
            final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            mService = null;
        }
    };

    /**
     * Builds the row labels in ID order. With the default ringToneMax of 5 the list holds
     * ringtone_1 to ringtone_5. A value of 4 adds only ringtone_4, and any other value leaves just
     * the first three.
     */
    private void initData() {
        List<String> musicList = new ArrayList<>();
        musicList.add(getString(R.string.ringtone_1));
        musicList.add(getString(R.string.ringtone_2));
        musicList.add(getString(R.string.ringtone_3));
        if (ringToneMax == 4) {
            musicList.add(getString(R.string.ringtone_4));
        }
        if (ringToneMax == 5) {
            musicList.add(getString(R.string.ringtone_4));
            musicList.add(getString(R.string.ringtone_5));
        }

        ringtoneAdapter = new CubeRingtoneAdapter(mContext, musicList, 0);

    }

    void initView() {
        ((TextView) findViewById(R.id.cuberingtone_title)).setText(getString(R.string.ringtone_select));
        ZListView lv_list = findViewById(R.id.ringtone_listview);

        lv_list.setAdapter(ringtoneAdapter);
        ringtoneAdapter.setClickItemListener(this);
        // Highlights the current ringtone; the default ID 1 selects row 0.
        ringtoneAdapter.setSelect(ringTone - 1);

        ToggleButton btnChargeRingtone = findViewById(R.id.nb_charge_ringtone_toggle);
        // The checked state is restored before the listener is attached, so setting it here does
        // not send a command to the device.
        if (isChargeRingtone == 0) {
            btnChargeRingtone.setChecked(false);
        } else {
            btnChargeRingtone.setChecked(true);
        }
        btnChargeRingtone.setOnCheckedChangeListener(new SwitchListener());

        RelativeLayout rl_charge_ringtone = findViewById(R.id.nb_charge_ringtone_select);
        if (isChargeRingtoneDisplay > 0) {
            rl_charge_ringtone.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the row but keeps its space in the layout, unlike GONE.
            rl_charge_ringtone.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_cuberingtone);
        applyInsets(findViewById(R.id.root));
        setActionBarColor(R.color.toolbar_background_color);

        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        // Missing extras fall back to ringtone 1, a maximum of 5 and both charge flags at 0.
        ringTone = getIntent().getIntExtra("RingToneID", 1);
        ringToneMax = getIntent().getIntExtra("RingToneMax", 5);
        isChargeRingtoneDisplay = getIntent().getIntExtra("isChargeRingtoneDisplay", 0);
        isChargeRingtone = getIntent().getIntExtra("ChargeRingTone", 0);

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
        // Pairs with the bind in onResume, so the service is held only while the screen is in
        // front.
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
        // Leaving the foreground ends the activity, so it is never brought back from the back
        // stack.
        finish();
    }


    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.ringtone_backprox_button:
            case R.id.ringtone_backprox_button_bg:

                String xml = "";

                // Labels are chosen from ringTone, and IDs outside 1 to 5 get the ringtone_1 label
                // but keep their own number in RingToneID. For example, ringTone 7 returns the
                // ringtone_1 label with RingToneID 7.
                switch (ringTone) {
                    case 2:
                        xml = getResources().getString(R.string.ringtone_2);
                        break;
                    case 3:
                        xml = getResources().getString(R.string.ringtone_3);
                        break;
                    case 4:
                        xml = getResources().getString(R.string.ringtone_4);
                        break;
                    case 5:
                        xml = getResources().getString(R.string.ringtone_5);
                        break;
                    case 1:
                    default:
                        xml = getResources().getString(R.string.ringtone_1);
                        break;
                }
                Intent i = new Intent();
                i.putExtra("RingTone", xml);
                i.putExtra("RingToneID", ringTone);
                setResult(RESULT_OK, i);
                finish();
                break;
        }
    }

    private void setupService() {
        // With Bluetooth off nothing is bound, so mService stays null and every selection and
        // toggle is ignored.
        if (!MyApplication.isBLEEnabled())
            return;
        // Drops an existing connection first, so a resume while still connected does not leave two
        // bindings.
        cancelService();
        // Create a new service
        final Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(mContext,
                BleProfileService.class);
        startLocalService(mContext, intent);
        // BIND_AUTO_CREATE creates the service if needed. mService is set later, in
        // onServiceConnected, not when this call returns.
        mBound = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private void cancelService() {
        // Unbinding depends on whether bindService succeeded, not on onServiceConnected having run.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }

    @Override
    public void onClickItem(int position, String music) {
        Log.i(TAG, "onClickItem: " + music);
        if (mService != null) {
            // The highlight moves before the device answers, but ringTone changes only if
            // setNBDeviceRingtone returns true. Tapping row 2 sends ID 3.
            ringtoneAdapter.setSelect(position);
            if (mService.setNBDeviceRingtone(mac, position + 1)) {
                ringTone = position + 1;
            }
        }
    }

    @Override
    public void onBackPressed() {
        String xml = "";

        // Same mapping as doClick: ringTone 4 yields the ringtone_4 label and RingToneID 4.
        switch (ringTone) {
            case 2:
                xml = getResources().getString(R.string.ringtone_2);
                break;
            case 3:
                xml = getResources().getString(R.string.ringtone_3);
                break;
            case 4:
                xml = getResources().getString(R.string.ringtone_4);
                break;
            case 5:
                xml = getResources().getString(R.string.ringtone_5);
                break;
            case 1:
            default:
                xml = getResources().getString(R.string.ringtone_1);
                break;
        }
        Intent i = new Intent();
        i.putExtra("RingTone", xml);
        i.putExtra("RingToneID", ringTone);
        setResult(RESULT_OK, i);
        finish();
    }

    private class SwitchListener implements
            CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.nb_charge_ringtone_toggle:
                    // The local flag follows the toggle only after the device accepts the command.
                    // The toggle itself keeps the user's position either way.
                    if (mService != null && mService.setNBDeviceChargeRingtone(mac, isChecked)) {
                        if (isChecked) {
                            isChargeRingtone = 1;
                        } else {
                            isChargeRingtone = 0;
                        }
                    }

                    break;
            }
        }
    }

}
