/*
 * Lets the user choose how often one tracker device reports: dynamic (0) or a fixed 1, 2, 3, 5,
 * 10, 30 or 60. Checking a radio button calls chooseReportingInterval, which shows a wait dialog
 * and starts a 60-second timeout. It sends the value to the server, stores the device record the
 * server returns, and asks the bound BleProfileService to write the value to the device. Each
 * ending (server error, BLE write attempted, or timeout) posts a DeviceScannState event with code
 * 1900. onRefreshStripe receives that event, closes the dialog and may show a notice. onCreate
 * must build the views, load the data, then create the handler and runnable, bind the service and
 * register with EventBus, in that order.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Radio buttons are kept mutually exclusive by hand: each button's listener unchecks all the
 * others. The rows are clickable and forward taps to their buttons through onClick.
 */
public class ReportIntervalActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Main-looper handler that holds the pending timeout runnable; every path that closes the
     * dialog removes it first.
     */
    private Handler mHandler;
    private ReportIntervalActivity.WaitDialogCancelRunnable cancelDialogRunnable;
    private Context mContext;
    /**
     * Null until onServiceConnected runs and again after unbinding; a selection made while it is
     * null updates the server but skips the BLE write.
     */
    private BleProfileService mService;
    /**
     * Last value passed to chooseReportingInterval; the event handlers read it to decide which
     * notice dialog, if any, follows.
     */
    private int reportInterval = 0;
    private String imei;
    private String mac;
    /**
     * Loaded from the local database by IMEI in initData, then replaced by the server's copy after
     * each successful update.
     */
    private DeviceModel mainDevice;
    private DeviceModelDao deviceModelDao;
    String mode;
    private RadioButton rbDynamic;
    private RadioButton rbReport1;
    private RadioButton rbReport2;
    private RadioButton rbReport3;
    private RadioButton rbReport30;
    private RadioButton rbReport5;
    private RadioButton rbReport10;
    private RadioButton rbReport60;
    private TextView report_desc_tx;
    RelativeLayout rlReport10;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private SelfNoTitleSingleButtonDialog selfNoReportSetTime;
    private RelativeLayout rlReport2,rlReport30;

    RelativeLayout rlReport60;
    /**
     * Shared event code posted by every path that should end the wait; onRefreshStripe only reacts
     * to this value.
     */
    private static final int REQUEST_EVENT_CANCEL_DIALOG = 1900;


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState event) {
        // Not filtered by IMEI, so any 1900 event posted while this activity is registered closes
        // its dialog, including the one from its own timeout runnable.
        if (event.scannState == REQUEST_EVENT_CANCEL_DIALOG) {
            mHandler.removeCallbacks(cancelDialogRunnable);
            cancelWaitDialog();
            // workingMode is read from mainDevice, which may already be the server's copy.
            // Example: choosing 1 for a device in "Pet" mode shows the device_82 notice once the
            // wait ends.
            if (reportInterval == 1 && (mainDevice.workingMode.equals("Pets") ||
                    mainDevice.workingMode.equals("Pet") ||
                    mainDevice.workingMode.equals("Personal belongings"))) {
                showPetReport1Minute();
            }

            // The 10-minute notice has no working-mode condition, unlike the 1-minute one.
            if (reportInterval == 10) {
                showReportTime();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent event) {
        Log.d("onMessageEvent", "onMessageEvent: " + event.code);
        // A push message for this device also ends the wait, but unlike onRefreshStripe it never
        // shows the 10-minute notice.
        if (event.code.equals("MESSAGE_DEVICE_TEST_SETTING")) {
            // The IMEI match keeps messages for other devices from closing this screen's dialog;
            // the null check guards against mainDevice being unset.
            if (mainDevice != null && mainDevice.imei.equals(event.imei)) {
                mHandler.removeCallbacks(cancelDialogRunnable);
                cancelWaitDialog();
                if (reportInterval == 1 && (mainDevice.workingMode.equals("Pets") ||
                        mainDevice.workingMode.equals("Pet") ||
                        mainDevice.workingMode.equals("Personal belongings"))) {
                    showPetReport1Minute();
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_report_interval);
        applyInsets(findViewById(R.id.root));
        mContext = this;
        // Views must exist before initData, which sets their visibility and checked state.
        this.initView();
        this.initData();
        // The handler is created after initData. That works only because initData checks the
        // stored button before attaching listeners, so no chooseReportingInterval (which uses
        // mHandler) runs during setup.
        this.mHandler = new Handler(this.getMainLooper());
        this.cancelDialogRunnable = new ReportIntervalActivity.WaitDialogCancelRunnable();
        this.setupService();
        // Registration comes last, so only events posted after setup reach the subscribers;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(cancelDialogRunnable);
        // Unbinds the service connection made in setupService and clears mService.
        cancelService();
        EventBus.getDefault().unregister(this);
    }
    private void initData() {
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        deviceModelDao = new DeviceModelDao(this);
        // Both extras come from the launching Intent; mainDevice is dereferenced below without a
        // null check, so a record must exist for this IMEI.
        mainDevice = deviceModelDao.queryByImei(imei);

        DateUtil.readEmailID(mContext);
        mode = mainDevice.workingMode;

        // The 30-minute row is shown only for this exact hardware string, unless the isReporin
        // check below shows it anyway.
        if ("CUBE_GPS_1.0_LB".equals(mainDevice.hardware)) {
            rlReport30.setVisibility(View.VISIBLE);
        }else{
            rlReport30.setVisibility(View.GONE);
        }

        // Both branches make the 2-minute row visible, so it appears for every working mode.
        if (mainDevice.workingMode.equals("Car") || mainDevice.workingMode.equals("Personal belongings")) {
            rlReport2.setVisibility(View.VISIBLE);
        } else {
            rlReport2.setVisibility(View.VISIBLE);
        }
        // "Pet" hides the 10-minute row and uses a different description. "Pets" does not match
        // here, though the notice checks accept both spellings.
        if (mainDevice.workingMode.equals("Pet")) {
            rlReport10.setVisibility(View.GONE);
            report_desc_tx.setText(getResources().getString(R.string.nb_report_descript2));
        }else{
            rlReport10.setVisibility(View.VISIBLE);
            report_desc_tx.setText(getResources().getString(R.string.nb_report_descript));
        }

        // Runs after the hardware and Pet checks, so when true it shows the 30 and 60 rows and
        // replaces the description. It does not bring back a 10-minute row hidden for Pet.
        boolean reporin = Constant.isReporin(DateUtil.readEmailID(mContext));
        if (reporin) {
            rlReport30.setVisibility(View.VISIBLE);
            rlReport60.setVisibility(View.VISIBLE);
            report_desc_tx.setText(getResources().getString(R.string.nb_report_descript3));
        }

        // Reflects the stored interval. A value outside 0, 1, 2, 3, 5, 10, 30, 60 leaves every
        // button unchecked. Listeners are not attached yet, so this sends nothing.
        if (mainDevice.reportingInterval == 0) {
            rbDynamic.setChecked(true);
        } else if (mainDevice.reportingInterval == 1) {
            rbReport1.setChecked(true);
        } else if (mainDevice.reportingInterval == 2) {
            rbReport2.setChecked(true);
        } else if (mainDevice.reportingInterval == 3) {
            rbReport3.setChecked(true);
        } else if (mainDevice.reportingInterval == 5) {
            rbReport5.setChecked(true);
        } else if (mainDevice.reportingInterval == 10) {
            rbReport10.setChecked(true);
        } else if (mainDevice.reportingInterval == 30) {
            rbReport30.setChecked(true);
        } else if (mainDevice.reportingInterval == 60) {
            rbReport60.setChecked(true);
        }


        // Each listener acts only on b == true. The setChecked(false) calls it makes fire the
        // other listeners with false, which do nothing, so one selection sends exactly one
        // request.
        rbDynamic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbReport1.setChecked(false);
                    rbReport2.setChecked(false);
                    rbReport3.setChecked(false);
                    rbReport5.setChecked(false);
                    rbReport30.setChecked(false);
                    rbReport10.setChecked(false);
                    rbReport60.setChecked(false);
                    // The last two arguments are a high and a low byte, with the low byte holding
                    // the minutes. Example: 60 gives hi 0, low 60, and every listed value fits in
                    // one signed byte.
                    chooseReportingInterval(mac, 0, (byte) 0, (byte) 0);

                }
            }
        });
        rbReport1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbDynamic.setChecked(false);
                    rbReport2.setChecked(false);
                    rbReport3.setChecked(false);
                    rbReport5.setChecked(false);
                    rbReport30.setChecked(false);
                    rbReport10.setChecked(false);
                    rbReport60.setChecked(false);
                    chooseReportingInterval(mac, 1, (byte) 0, (byte) 1);

                }
            }
        });
        rbReport2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbDynamic.setChecked(false);
                    rbReport1.setChecked(false);
                    rbReport3.setChecked(false);
                    rbReport5.setChecked(false);
                    rbReport30.setChecked(false);
                    rbReport10.setChecked(false);
                    rbReport60.setChecked(false);
                    chooseReportingInterval(mac, 2, (byte) 0, (byte) 2);
                }
            }
        });
        rbReport3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbDynamic.setChecked(false);
                    rbReport1.setChecked(false);
                    rbReport2.setChecked(false);
                    rbReport5.setChecked(false);
                    rbReport30.setChecked(false);
                    rbReport10.setChecked(false);
                    rbReport60.setChecked(false);
                    chooseReportingInterval(mac, 3, (byte) 0, (byte) 3);

                }
            }
        });
        rbReport5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbDynamic.setChecked(false);
                    rbReport1.setChecked(false);
                    rbReport2.setChecked(false);
                    rbReport3.setChecked(false);
                    rbReport30.setChecked(false);
                    rbReport60.setChecked(false);
                    rbReport10.setChecked(false);
                    chooseReportingInterval(mac, 5, (byte) 0, (byte) 5);

                }
            }
        });
        rbReport10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbDynamic.setChecked(false);
                    rbReport1.setChecked(false);
                    rbReport2.setChecked(false);
                    rbReport5.setChecked(false);
                    rbReport3.setChecked(false);
                    rbReport30.setChecked(false);
                    rbReport60.setChecked(false);
                    chooseReportingInterval(mac, 10, (byte) 0, (byte) 10);

                }
            }
        });
        rbReport30.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbDynamic.setChecked(false);
                    rbReport1.setChecked(false);
                    rbReport2.setChecked(false);
                    rbReport3.setChecked(false);
                    rbReport5.setChecked(false);
                    rbReport10.setChecked(false);
                    rbReport60.setChecked(false);
                    chooseReportingInterval(mac, 30, (byte) 0, (byte) 30);

                }
            }
        });
        rbReport60.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rbDynamic.setChecked(false);
                    rbReport1.setChecked(false);
                    rbReport2.setChecked(false);
                    rbReport3.setChecked(false);
                    rbReport5.setChecked(false);
                    rbReport10.setChecked(false);
                    rbReport30.setChecked(false);
                    chooseReportingInterval(mac, 60, (byte) 0, (byte) 60);

                }
            }
        });
    }


    /**
     * rlReport2, rlReport10, rlReport30 and rlReport60 are kept as fields because initData changes
     * their visibility. The other rows only need click listeners.
     */
    private void initView() {
        this.rbDynamic = this.findViewById(R.id.rb_report_d);
        this.rbReport1 = this.findViewById(R.id.rb_report_1);
        this.rbReport2 = this.findViewById(R.id.rb_report_2);
        this.rbReport3 = this.findViewById(R.id.rb_report_3);
        this.rbReport5 = this.findViewById(R.id.rb_report_5);

        this.rbReport30 = findViewById(R.id.rb_report_30);
        this.rbReport10 = this.findViewById(R.id.rb_report_10);
        this.rbReport60 = this.findViewById(R.id.rb_report_60);
        report_desc_tx=findViewById(R.id.report_desc_tx);
        RelativeLayout rlReport1 = findViewById(R.id.nb_report_1);
        rlReport2 = findViewById(R.id.nb_report_2);
        RelativeLayout rlReport3 = findViewById(R.id.nb_report_3);
        RelativeLayout rlReport5 = findViewById(R.id.nb_report_5);

        rlReport10 = findViewById(R.id.nb_report_10);

        rlReport30 = findViewById(R.id.nb_report_30);
        rlReport60 = findViewById(R.id.nb_report_60);
        ImageButton back = findViewById(R.id.nb_report_backprox_button);
        ImageView back_prox_button_bg = findViewById(R.id.nb_report_backprox_button_bg);
        back.setOnClickListener(this);
        back_prox_button_bg.setOnClickListener(this);
        findViewById(R.id.nb_report_dynamic).setOnClickListener(this);
        rlReport1.setOnClickListener(this);
        rlReport2.setOnClickListener(this);
        rlReport3.setOnClickListener(this);
        rlReport5.setOnClickListener(this);
        rlReport10.setOnClickListener(this);
        rlReport30.setOnClickListener(this);
        rlReport60.setOnClickListener(this);
    }

    /**
     * Shows the wait dialog and schedules the timeout before any network work, so a request that
     * never answers still ends the wait after 60 seconds.
     */
    private void chooseReportingInterval(String mac, final int reportInterval, byte reportHi, byte reportLow) {
        this.waitSetDialog();
        // Stored before the request so the event handlers can read the chosen value when the wait
        // ends.
        this.reportInterval = reportInterval;
        SharedDeviceBean sharedDeviceBean = new SharedDeviceBean();
        sharedDeviceBean.reportingInterval = reportInterval;
        sharedDeviceBean.imei = imei;
        JSONObject json = new JSONObject();
        String data = "";
        try {
            json.put("imei", sharedDeviceBean.imei);
            json.put("reportingInterval", sharedDeviceBean.reportingInterval);
            // The body is {"imei": ..., "reportingInterval": n}. If building it throws, data stays
            // an empty string and that is what gets sent.
            data = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferencesHelper instance = SharedPreferencesHelper.getInstance();
        // The session token goes into the query string; the body is the JSON built above.
        String created = "nb/api/device/updateDeviceInfo?token=" + instance.getToken();
        Api.updateDeviceInfo(mContext, created, data, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // A response other than 200, or a null mService, posts no event, so the dialog
                // then closes only through the 60-second timeout.
                if ((response.code() == 200)&& response.isSuccessful()) {
                    String responseData = response.body();
                    JSONObject s = null;
                    try {
                        // The whole response body is parsed as a DeviceModel, becomes mainDevice
                        // and is added to the database. A JSON parse failure skips this storage
                        // but still continues to the BLE write.
                        s = new JSONObject(responseData);
                        Gson gson = new Gson();
                        DeviceModel code = gson.fromJson(s.toString(), DeviceModel.class);
                        mainDevice = code;
                        deviceModelDao.add(code);
                        LogUtils.i("jsonData", responseData);
                    } catch (JSONException e) {

                    }
                    if (mService != null) {
                        //设置回传时间
                        boolean mRequestCompleted = mService.setNBCategory(mac, (byte) -1, (byte) -1, reportHi,
                                reportLow);

                        // Both outcomes post the same event, so the dialog closes right after the
                        // write attempt whether or not the service reports success.
                        if (!mRequestCompleted) {
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.scannState = REQUEST_EVENT_CANCEL_DIALOG;
                            EventBus.getDefault().post(deviceScannState);
                        } else {
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.scannState = REQUEST_EVENT_CANCEL_DIALOG;
                            EventBus.getDefault().post(deviceScannState);
                        }
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A failed request ends the wait at once instead of waiting for the timeout, and
                // the follow-up notice rules still apply.
                DeviceScannState deviceScannState = new DeviceScannState();
                deviceScannState.imei = imei;
                deviceScannState.scannState = REQUEST_EVENT_CANCEL_DIALOG;
                EventBus.getDefault().post(deviceScannState);
            }

        });
    }

    /**
     * Posted 60000 ms after waitSetDialog. Because it posts the same event as a finished request,
     * a timed-out request still closes the dialog and can still show the notice.
     */
    protected class WaitDialogCancelRunnable implements Runnable {
        @Override
        public void run() {
            DeviceScannState deviceScannState = new DeviceScannState();
            deviceScannState.imei = imei;
            deviceScannState.scannState = REQUEST_EVENT_CANCEL_DIALOG;
            EventBus.getDefault().post(deviceScannState);
        }
    }

    @Override
    public void onClick(View view) {
        // Each row tap only checks its radio button; the button's listener then sends the request,
        // so a row tap and a direct button tap do the same thing.
        switch (view.getId()) {
            case R.id.nb_report_1:
                rbReport1.setChecked(true);
                break;
            case R.id.nb_report_10:
                rbReport10.setChecked(true);

                break;
            case R.id.nb_report_2:
                rbReport2.setChecked(true);
                break;
            case R.id.nb_report_3:
                rbReport3.setChecked(true);
                break;
            case R.id.nb_report_30:
                rbReport30.setChecked(true);
                break;
            case R.id.nb_report_5:
                rbReport5.setChecked(true);
                break;

            case R.id.nb_report_60:
                rbReport60.setChecked(true);
                break;
            // The back button and its background image both close the screen.
            case R.id.nb_report_backprox_button:
            case R.id.nb_report_backprox_button_bg:
                finish();
                break;
            case R.id.nb_report_dynamic:
                rbDynamic.setChecked(true);
                break;
        }
    }

    /**
     * Starts the service, then binds it with BIND_AUTO_CREATE; binding is asynchronous, so
     * mService stays null until onServiceConnected.
     */
    private void setupService() {
        final Intent service = new Intent();
        // The extra buttonType -1 is passed to BleProfileService along with the start request.
        service.putExtra("buttonType", -1);
        service.setClass(this.mContext, BleProfileService.class);
        startLocalService(mContext, service);
        this.bindService(service, this.mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Called from onDestroy to match the bind in setupService; clearing mService stops later
     * callbacks from using the old service.
     */
    private void cancelService() {
        this.unbindService(this.mServiceConnection);
        this.mService = null;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to BleProfileService.LocalBinder, so the service must run in this
            // process for the cast to succeed.
            ReportIntervalActivity.this.mService = ((BleProfileService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            ReportIntervalActivity.this.mService = null;
        }
    };

    /**
     * Each call posts another timeout; earlier ones are removed only when an event or message
     * closes the dialog.
     */
    protected void waitSetDialog() {
        this.showWaitDialog();
        this.mHandler.postDelayed(cancelDialogRunnable, 60000);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shows the notice dialog after the one-minute report interval was set.
     */
    private void showPetReport1Minute() {
        // Any notice still showing is dismissed and dropped before a new one is built, so repeated
        // selections never stack dialogs.
        if (null != selfNoTitleSingleButtonDialog && selfNoTitleSingleButtonDialog.isShowing()) {
            selfNoTitleSingleButtonDialog.dismiss();
            selfNoTitleSingleButtonDialog = null;
        }
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(R.string.device_82);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });

        selfNoTitleSingleButtonDialog.show();
    }

    /**
     * Follows the same pattern as showPetReport1Minute, with its own field, and shows the
     * repote_10 message after the interval is set to 10.
     */
    private void showReportTime() {
        // Dismisses a still-visible copy first so only one 10-minute notice is on screen.
        if (null != selfNoReportSetTime && selfNoReportSetTime.isShowing()) {
            selfNoReportSetTime.dismiss();
            selfNoReportSetTime = null;
        }
        selfNoReportSetTime = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoReportSetTime.setMessage(R.string.repote_10);
        selfNoReportSetTime.setYesOnclickListener(new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoReportSetTime.dismiss();
            }
        });
        selfNoReportSetTime.show();
    }

}
