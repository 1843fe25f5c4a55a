/*
 * Edits a device's daily safe-time window: an on/off switch plus start and stop times, each kept
 * in the device settings record as minutes after midnight. On resume the activity starts and binds
 * BleProfileService. onServiceConnected then finds the device by the address from the launching
 * intent, loads its settings record and fills the views. Taps on the two time labels go through a
 * Handler to showDialog, whose TimePickerDialogs write the chosen time into that record, while the
 * switch toggles its enable field. Edits only set isChanged; on pause, setReTxValue pushes the
 * record to the service before the binding is dropped.
 */
package com.dalnero.cube.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.database.BleSettingsRecordData;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.domain.BleDeviceManager;
import com.dalnero.cube.service.BleProfileService;

import java.util.Locale;

public class TimeActivity extends BaseActivity {

    private static final String TAG = "TimeActivity";

    /**
     * Message codes and dialog ids: SHOW_DATAPICK opens DATE_DIALOG_ID, the start-time picker, and
     * SHOW_TIMEPICK opens TIME_DIALOG_ID, the stop-time picker.
     */
    private final static int SHOW_DATAPICK = 0;
    private final static int DATE_DIALOG_ID = 1;
    private final static int SHOW_TIMEPICK = 2;
    private final static int TIME_DIALOG_ID = 3;
    private BleProfileService mService;
    private BleConnStateData devAddr;
    private BleSettingsRecordData mRecordData;
    /**
     * Set by any picker or switch edit and cleared by setReTxValue, so an unchanged record is not
     * written back on pause.
     */
    private boolean isChanged = false;
    private boolean mBound = false;
    /**
     * Position of this device in the service's device list; set to -1 when the service
     * disconnects.
     */
    private int index;
    private Context mContext;

    private TextView showOnTime;
    private TextView showOffTime;
    private ToggleButton mOnTimeSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        onCreateView(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Sends pending edits first, while mService is still bound; cancelService below nulls it,
        // after which nothing could be sent.
        setReTxValue();
        super.onPause();
        cancelService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on every resume means onServiceConnected reloads the record and refreshes the
        // views each time the screen returns.
        setupService();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void cancelService() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
            mService = null;
        }
    }

    private void setupService() {
        // Drops any existing binding first, so repeated resumes do not stack connections.
        cancelService();
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("buttonType", -1);
        serviceIntent.setClass(mContext, BleProfileService.class);
        // The service is started as well as bound, with buttonType -1 as an extra. bindService's
        // result is kept so that cancelService knows whether to unbind.
        startLocalService(mContext,serviceIntent);
        mBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder servic) {
            mService = ((BleProfileService.LocalBinder) servic).getService();
            // devAddr comes from the "devAddress" extra read in onCreateView. The resulting index
            // selects the device manager and is reused when sending settings.
            index = mService.getBleDeviceIndex(devAddr.getAddress());
            BleDeviceManager manager = mService.getDeviceManager(index);
            // This record object is edited in place by the pickers and the switch and later sent
            // back through setSettingsTimeValue.
            mRecordData = (BleSettingsRecordData) manager.getSettingsValue();
            mOnTimeSwitch.setEnabled(false);
            // Any positive safetime_enable counts as on.
            boolean isOnTime = mRecordData.getSafetime_enable() > 0;
            mOnTimeSwitch.setChecked(isOnTime);
            updateTimeDisplay();
            mOnTimeSwitch.setEnabled(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            index = -1;
        }

    };
    private TimePickerDialog.OnTimeSetListener mTimeOnSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    // Stored as minutes after midnight: picking 14:05 stores 14*60+5 = 845.
                    mRecordData.setSafetime_start(hourOfDay*60+minute);
                    isChanged = true;
                    updateTimeDisplay();
                }
            };
    private TimePickerDialog.OnTimeSetListener mTimeOffSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    mRecordData.setSafetime_stop(hourOfDay*60+minute);
                    isChanged = true;
                    updateTimeDisplay();
                }
            };

    /**
     * Turns label taps into showDialog calls. Created at field initialisation without an explicit
     * looper, so it uses the looper of the thread that builds the activity.
     */
    Handler dateandtimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_DATAPICK:
                    showDialog(DATE_DIALOG_ID);
                    break;
                case SHOW_TIMEPICK:
                    showDialog(TIME_DIALOG_ID);
                    break;
            }
        }
    };


    private void onCreateView(Bundle savedInstanceState) {
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_time);
        applyInsets(findViewById(R.id.activity_time_settings));
        TextView safetime = findViewById(R.id.safetime_tv);
        // An index above 1 means Italian, Portuguese or French per getLanguageEnv, and those get a
        // 20sp title.
        if(getLanguageEnv() > 1)
            safetime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        showOnTime = findViewById(R.id.safetime_starttime);
        showOffTime = findViewById(R.id.safetime_stoptime);
        mOnTimeSwitch = findViewById(R.id.safetime_switcher);
        SwitchListener checkListener = new SwitchListener();
        mOnTimeSwitch.setOnCheckedChangeListener(checkListener);

        showOnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain();
                // Message.obtain starts with what = 0, which already equals SHOW_DATAPICK.
                if (showOnTime.equals((TextView) v)) {
                    msg.what = SHOW_DATAPICK;
                }
                dateandtimeHandler.sendMessage(msg);
            }
        });
        showOffTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain();
                if (showOffTime.equals((TextView) v)) {
                    msg.what = SHOW_TIMEPICK;
                }
                dateandtimeHandler.sendMessage(msg);
            }
        });

        Intent intent = getIntent();
        // The address must be present: onServiceConnected calls getAddress on it without a null
        // check.
        devAddr = intent.getParcelableExtra("devAddress");
    }

    private void setReTxValue(){
        // The flag is cleared before mService is checked, so a pause with no bound service
        // discards the pending send.
        if (isChanged){
            isChanged = false;
            if ( mService != null ){
                mService.setSettingsTimeValue(index, mRecordData);
                mService.checkTimeSafezoon(index);
            }
        }
    }
    /**
     * Converts minutes after midnight to 12-hour text. 845 gives hour 14, shown as 2 with the PM
     * string and minute "05". 0 gives 12 AM, 720 gives 12 PM, and single-digit minutes get a
     * leading zero.
     */
    private void updateTimeDisplay() {
        int startHour = mRecordData.getSafetime_start()/60;
        int stopHour = mRecordData.getSafetime_stop()/60;
        String startAMPM;
        String stopAMPM;
        String ampm_am = getResources().getString(R.string.am_string);
        String ampm_pm = getResources().getString(R.string.pm_string);
        if (startHour > 12) {
            startHour -= 12;
            startAMPM = ampm_pm;
        } else if (startHour == 12) {
            startAMPM = ampm_pm;
        } else if (startHour == 0) {
            startHour = 12;
            startAMPM = ampm_am;
        } else {
            startAMPM = ampm_am;
        }

        if (stopHour > 12) {
            stopHour -= 12;
            stopAMPM = ampm_pm;
        } else if (stopHour == 12) {
            stopAMPM = ampm_pm;
        } else if (stopHour == 0) {
            stopHour = 12;
            stopAMPM = ampm_am;
        } else {
            stopAMPM = ampm_am;
        }

        final int StartMin = mRecordData.getSafetime_start()%60;
        final int StopMin = mRecordData.getSafetime_stop()%60;
        final String StartAMPM = startAMPM;
        final String StopAMPM = stopAMPM;
        final int StartHour = startHour;
        final int StopHour = stopHour;

        // runOnUiThread runs the block at once when already on the UI thread. The labels stay
        // enabled only while the window is switched on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showOnTime.setText(StartHour + ":" + (StartMin < 10 ? "0" + StartMin : StartMin) + " " + StartAMPM);
                showOnTime.setEnabled(mRecordData.getSafetime_enable() > 0);
                showOffTime.setText(StopHour + ":" + (StopMin < 10 ? "0" + StopMin : StopMin) + " " + StopAMPM);
                showOffTime.setEnabled(mRecordData.getSafetime_enable() > 0);
            }
        });
    }

    /**
     * showDialog builds each dialog once per id through this method and then reuses it, so these
     * values only seed the first showing. Passing false for is24HourView gives an AM/PM picker.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DATE_DIALOG_ID:
                int startHour = mRecordData.getSafetime_start()/60;
                int startMin = mRecordData.getSafetime_start()%60;
                dialog = new TimePickerDialog(this, mTimeOnSetListener, startHour, startMin, false);
                break;
            case TIME_DIALOG_ID:
                int stopHour = mRecordData.getSafetime_stop()/60;
                int stopMin = mRecordData.getSafetime_stop()%60;
                dialog = new TimePickerDialog(this, mTimeOffSetListener, stopHour, stopMin, false);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing of a reused dialog, reloading the record's current times so the
     * picker opens at the latest start or stop value.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DATE_DIALOG_ID:
                ((TimePickerDialog) dialog).updateTime(
                        mRecordData.getSafetime_start()/60,
                        mRecordData.getSafetime_start()%60);
                break;
            case TIME_DIALOG_ID:
                ((TimePickerDialog) dialog).updateTime(
                        mRecordData.getSafetime_stop()/60,
                        mRecordData.getSafetime_stop()%60);
                break;
        }
    }

    private class SwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Writes 1 or 0 into the record and enables the time labels to match. The change
            // reaches the service only when setReTxValue runs on pause.
            if (buttonView.getId() == R.id.safetime_switcher){
                isChanged = true;
                showOnTime.setEnabled(isChecked);
                showOffTime.setEnabled(isChecked);
                if (isChecked) {
                    mRecordData.setSafetime_enable(1);
                } else {
                    mRecordData.setSafetime_enable(0);
                }
            }
        }

    };

    /**
     * 关闭界面函数
     */
    public void doClick(View v) {
        // Both the back button and its background id close the screen; other ids fall through and
        // do nothing.
        switch (v.getId()) {
            case R.id.safetime_backprox_button_bg:
            case R.id.safetime_backprox_button:
                finish();
                break;
        }
    }

    /**
     * Maps the default locale's language to a text-size index by substring match on the lowercase
     * code. "es" gives 1; "it", "pt" and "fr" give 2; anything else, including "ja" and "de",
     * gives 0. Only an index above 1 changes the title size in onCreateView.
     */
    private int getLanguageEnv() {
        int langIndex = 0;
        String language= Locale.getDefault().getLanguage();
        if(language.toLowerCase().contains("es")){
            langIndex = 1;
        }
        else if (language.toLowerCase().contains("it")) {
            langIndex = 2;
        }
        else if (language.toLowerCase().contains("pt")){
            langIndex = 2;  //pt
        }
        else if (language.toLowerCase().contains("ja") || language.toLowerCase().contains("jp")){
            langIndex = 0;  //ja
        }
        else if (language.toLowerCase().contains("de")){
            langIndex = 0;  //de
        }
        else if (language.toLowerCase().contains("fr")){
            langIndex = 2;  //fr
        }
        else{
            langIndex = 0;
        }
        return langIndex;
    }
}
