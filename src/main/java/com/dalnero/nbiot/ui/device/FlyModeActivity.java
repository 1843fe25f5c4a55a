/*
 * Lets the user set a device's flight mode as a departure time and a flight duration, shows the
 * arrival time derived from them, stores the three values per IMEI in SharedPreferencesHelper and
 * sends them through a bound BleProfileService. At creation the stored FlyModeBean fills the
 * labels, the service is bound, and once connected it is asked for the device's current mode;
 * onMessageEvent handles "MESSAGE_FLY_MODE" events by overwriting the labels and the stored bean.
 * Two hour/minute pickers edit departure and duration, and each recomputes arrival as startTime
 * plus flyHour/flyMin. The pickers compare the labels against startTxt/flyTxt, the values last
 * reported or sent, to switch the action button between a continue label and the send label
 * (device_54); only the send label makes the button call sendCommand.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.model.FlyModeBean;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.belveria.baselibrary.util.DateUtil;
import com.belveria.baselibrary.util.TimeUtil;

import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlyModeActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "FlyModeActivityA";
    private Context mContext;
    private TextView tvStartTime,tvFlightTime,tvEndTime,tvActivate;
    private BleProfileService mService;
    private String imei;
    private String mac;
    private TimePickerView pvCustomTime;
    private TimePickerView pvCustomTimeHour;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    /**
     * startTime stays null until a stored bean, a device event or the departure picker sets it,
     * and the duration picker ignores selections while it is null; endtTime is always recomputed
     * as startTime plus the flight duration.
     */
    private Date endtTime,startTime;
    /**
     * Flight duration split into whole hours and minutes; seeds the duration picker in onClick and
     * gives the offset the departure picker adds to reach arrival.
     */
    private int flyHour = 0;
    private int flyMin = 0;
    /**
     * Baseline label texts: the placeholders from initView at first, then the values last reported
     * by the device or last sent; a picker selection matching both keeps the button on the
     * continue label.
     */
    private String startTxt = "";
    private String flyTxt = "";
    /**
     * Assigned in onCreate and cleared in onDestroy when it still points at the destroyed
     * instance.
     */
    public static FlyModeActivity  _instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_mode);
        mContext = this;
        View rootView = findViewById(R.id.flaymode_main);
        applyInsets(rootView);
        _instance = this;
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        // Paired with the unregister in onDestroy; onMessageEvent runs on the main thread, so it
        // may touch the views directly.
        EventBus.getDefault().register(this);
        initView();
        initData();
        // Runs last because the connection callback uses mac, which is read above.
        setupService();
    }

    private void initView(){
        tvStartTime = findViewById(R.id.tv_departure_time);
        tvFlightTime = findViewById(R.id.tv_flighttime_time);
        tvEndTime = findViewById(R.id.tv_arrival_time);
        tvActivate = findViewById(R.id.tv_activate);
        findViewById(R.id.nb_fly_mode_backprox_button).setOnClickListener(this);
        findViewById(R.id.nb_fly_mode_backprox_button_bg).setOnClickListener(this);
        tvStartTime.setOnClickListener(this);
        tvFlightTime.setOnClickListener(this);
        tvActivate.setOnClickListener(this);
        startTxt = mContext.getResources().getString(R.string.flymode_6);
        flyTxt = mContext.getResources().getString(R.string.flymode_7);
    }

    private void initData(){
        // The pickers are built first because the setDate calls below need them.
        initCustomTimePicker();
        initCustomTimePickerHour();
        pvCustomTime.setDate(Calendar.getInstance());
        pvCustomTimeHour.setDate(Calendar.getInstance());
        // With no stored bean the labels keep the texts from the layout.
        FlyModeBean flyModeBean = SharedPreferencesHelper.getInstance().getDeviceFlyModeBean(imei);
        if (flyModeBean != null){
            // This departure/duration pair marks flight mode as off, so the labels go back to the
            // placeholders.
            if ("2000-00-00 00:00:00".equals(flyModeBean.flyDeparture) && "00:00".equals(flyModeBean.flightTime)){
                tvStartTime.setText(R.string.flymode_6);
                tvFlightTime.setText(R.string.flymode_7);
                tvEndTime.setText(R.string.flymode_6);
                tvActivate.setText(R.string.device_14);
            }else {
                startTime = TimeUtil.stringToDate2(flyModeBean.flyDeparture);
                endtTime = TimeUtil.stringToDate2(flyModeBean.arrival);

                // The result is treated as milliseconds, so totalmin actually holds seconds:
                // "02:30" gives 9,000,000 ms, 9000 s, so flyHour 2 and flyMin 30.
                long totalmin = TimeUtil.dateToSecondsHHMM(flyModeBean.flightTime)/1000;
                flyHour = (int) totalmin / 3600;
                flyMin = (int) (totalmin / 60 % 60);

                tvFlightTime.setText(flyModeBean.flightTime);
                tvStartTime.setText(TimeUtil.dateToHHMMAADDMONTH(startTime));
                tvEndTime.setText(TimeUtil.dateToHHMMAADDMONTH(endtTime));
                tvActivate.setText(R.string.device_14);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent event) {
        // Only flight-mode events are handled; any other code is ignored.
        if(event.code.equals("MESSAGE_FLY_MODE")) {
            // Same off pair as in initData; only departure and duration are stored, arrival is
            // left unset in the bean.
            if ("2000-00-00 00:00:00".equals(event.data) && "00:00".equals(event.data1)){
                FlyModeBean flyModeBean = new FlyModeBean();
                flyModeBean.flyDeparture = "2000-00-00 00:00:00";
                flyModeBean.flightTime = "00:00";
                SharedPreferencesHelper.getInstance().saveDeviceFlyModeBean(imei,flyModeBean);
                tvStartTime.setText(R.string.flymode_6);
                tvFlightTime.setText(R.string.flymode_7);
                tvEndTime.setText(R.string.flymode_6);
                tvActivate.setText(R.string.device_14);
            }else {
                LogUtils.i(TAG,"onMessageEvent startTime: "+event.data +" seconds: "+event.data1);
                LogUtils.i(TAG,"onMessageEvent startTime A: "+TimeUtil.gmtToLocalTimeHHMM(event.data));
                // event.data is a GMT time converted to local time before parsing, so the labels
                // show local time.
                startTime = TimeUtil.stringToDate(TimeUtil.gmtToLocalTimeHHMM(event.data));
                LogUtils.i(TAG,"onMessageEvent startTime B: "+startTime);
                // Arrival is departure plus the duration in milliseconds taken from event.data1.
                long endSceondRes = startTime.getTime()+TimeUtil.dateToSecondsHHMM(event.data1);
                endtTime = new Date(endSceondRes);
                LogUtils.i(TAG,"onMessageEvent endtTime: "+endtTime);

                long totalmin = TimeUtil.dateToSecondsHHMM(event.data1)/1000;
                flyHour = (int) totalmin / 3600;
                flyMin = (int) (totalmin / 60 % 60);

                String flyTime = "";

                // Zero-pads both parts into "HH:mm": flyHour 5 and flyMin 7 give "05:07".
                if (flyHour < 10) {
                    flyTime = flyTime + "0" + flyHour;
                } else {
                    flyTime = flyTime + flyHour;
                }
                if (flyMin < 10) {
                    flyTime = flyTime + ":" + "0" + flyMin;
                } else {
                    flyTime = flyTime + ":" + flyMin;
                }

                LogUtils.i(TAG,"onMessageEvent flyTime: "+flyTime);


                tvFlightTime.setText(flyTime);
                tvStartTime.setText(TimeUtil.dateToHHMMAADDMONTH(startTime));
                tvEndTime.setText(TimeUtil.dateToHHMMAADDMONTH(endtTime));
                // Stored in the same shape sendCommand writes, so the next initData shows what the
                // device reported.
                FlyModeBean flyModeBean = new FlyModeBean();
                flyModeBean.flyDeparture = TimeUtil.dateToHHMMDAYMONTH(startTime);
                flyModeBean.flightTime = tvFlightTime.getText().toString().trim();
                flyModeBean.arrival = TimeUtil.dateToHHMMDAYMONTH(endtTime);
                SharedPreferencesHelper.getInstance().saveDeviceFlyModeBean(imei,flyModeBean);
                // The reported values become the baseline, so picking them again does not offer
                // the send label.
                startTxt = tvStartTime.getText().toString().trim();
                flyTxt = tvFlightTime.getText().toString().trim();
                tvActivate.setText(R.string.button_continue);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nb_fly_mode_backprox_button: //返回按钮
            case R.id.nb_fly_mode_backprox_button_bg:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.tv_departure_time:
                // The picker opens at the current departure, or at now when none is known.
                Calendar flyDepartureTime = Calendar.getInstance();
                if(startTime!=null){
                    flyDepartureTime.setTime(startTime);
                }
                pvCustomTime.setDate(flyDepartureTime);
                pvCustomTime.show();
                break;
            case R.id.tv_flighttime_time:
                Calendar flyTime = Calendar.getInstance();
                // Only the hour and minute wheels are shown, so just flyHour and flyMin matter
                // here; the date fields are fixed values.
                flyTime.set(1,2,5,flyHour,flyMin,0);
                pvCustomTimeHour.setDate(flyTime);
                pvCustomTimeHour.show();
                break;
            case R.id.tv_activate:
                // The button sends only while it shows device_54, which the pickers set when the
                // selection differs from the baseline; otherwise it closes the screen like the
                // back buttons.
                if (tvActivate.getText().toString().trim().equals(getString(R.string.device_54))){
                    sendCommand();
                }else {
                    setResult(RESULT_OK);
                    finish();
                }

                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_OK, the same as the on-screen back buttons, and the event is not
        // passed on.
        if (keyCode ==KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in setupService; the subscriber and the static instance are
        // cleared next.
        cancelService();
        EventBus.getDefault().unregister(this);
        if (_instance == this) {
            _instance = null;
        }
    }

    /**
     * Build the custom departure time picker
     */
    private void initCustomTimePicker() {

        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        Calendar startDate = Calendar.getInstance();
        // The range starts at the current minute and ends at the last minute of the current day.
        // Only the hour and minute wheels are shown, so the selectable range is set by these two
        // bounds.
        startDate.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE), 0);
        Calendar endDate = Calendar.getInstance();
        endDate.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        pvCustomTime = new TimePickerBuilder(activity, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                startTime = date;
                // Duration in milliseconds: flyHour 2 and flyMin 30 give 150 minutes, 9,000,000
                // ms, so a 10:00 departure gives a 12:30 arrival.
                long endSceond = ((flyHour*60)+flyMin)*60*1000;
                long endSceondRes = startTime.getTime()+endSceond;
                endtTime = new Date((endSceondRes));
                tvStartTime.setText(TimeUtil.dateToHHMMAADDMONTH(startTime));
                tvEndTime.setText(TimeUtil.dateToHHMMAADDMONTH(endtTime));
                // With the duration still on its placeholder there is nothing to send; otherwise a
                // departure differing from startTxt, e.g. 09:00 where the device reported 08:00,
                // switches the button to device_54.
                if (tvFlightTime.getText().toString().trim().equals(getResources().getString(R.string.flymode_7))){
                    tvActivate.setText(R.string.button_continue);
                } else if (tvStartTime.getText().toString().trim().equals(startTxt)&&tvFlightTime.getText().toString().trim().equals(flyTxt)){
                    tvActivate.setText(R.string.button_continue);
                }else{
                    tvActivate.setText(R.string.device_54);
                }
            }
        })
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final TextView tvFinish = v.findViewById(R.id.tv_finish);
                        final ImageView ivCancel = v.findViewById(R.id.iv_cancel);

                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // returnData delivers the wheel value to onTimeSelect above before
                                // the popup closes.
                                pvCustomTime.returnData();
                                pvCustomTime.dismiss();
                            }
                        });
                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancel closes without calling onTimeSelect, so startTime and the
                                // labels stay as they were.
                                pvCustomTime.dismiss();
                            }
                        });
                    }
                })
                .setContentTextSize(24)
                .setType(new boolean[]{false, false, false, true, true, false})
                .setLabel("", "", "", "h", "m", "")
                .setLineSpacingMultiplier(1.2f)
                .setTextXOffset(0, 0, 0, 40, 0, -40)
                .isCenterLabel(false)
                .setDividerColor(getColor(R.color.white))
                .build();

    }

    private void initCustomTimePickerHour() {
        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        Calendar startDate = Calendar.getInstance();
        // The range runs from midnight on 1 January of this year to the moment of building;
        // endDate is the same Calendar object as selectedDate.
        startDate.set(selectedDate.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        Calendar endDate = selectedDate;

        pvCustomTimeHour = new TimePickerBuilder(activity, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                // A duration needs a departure to add to, so with no startTime the selection is
                // dropped and no label changes.
                if(startTime==null){
                    return;
                }
                // Only the hour and minute of the chosen date give the duration in milliseconds,
                // which is added to the departure.
                long endSceond = TimeUtil.dateToSecondsHHMM(date);
                long endSceondRes = startTime.getTime()+endSceond;
                endtTime = new Date((endSceondRes));
                // Hour and minute are cut by position from the "HH:mm" text: "02:30" gives "02"
                // and "30".
                flyHour = Integer.parseInt(TimeUtil.dateToHHMM(date).substring(0, 2));
                flyMin = Integer.parseInt(TimeUtil.dateToHHMM(date).substring(3, 5));
                // The departure label is left as is; only duration and arrival change here.
                tvFlightTime.setText(TimeUtil.dateToHHMM(date));
                // This uses dateToHHMMAADDMONTH, like the departure picker, so the arrival label
                // has the same format.
                tvEndTime.setText(TimeUtil.dateToHHMMAADDMONTH(endtTime));
                // Same button rule as the departure picker, so either picker can switch the button
                // to or from device_54.
                if (tvFlightTime.getText().toString().trim().equals(getResources().getString(R.string.flymode_7))){
                    tvActivate.setText(R.string.button_continue);
                }else if (tvStartTime.getText().toString().trim().equals(startTxt)&&tvFlightTime.getText().toString().trim().equals(flyTxt)){
                    tvActivate.setText(R.string.button_continue);
                }else{
                    tvActivate.setText(R.string.device_54);
                }
            }
        })
                .setDate(startDate)
                .setRangDate(startDate, endDate)
                .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final TextView tvFinish = v.findViewById(R.id.tv_finish);
                        final ImageView ivCancel = v.findViewById(R.id.iv_cancel);

                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pvCustomTimeHour.returnData();
                                pvCustomTimeHour.dismiss();
                            }
                        });
                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pvCustomTimeHour.dismiss();
                            }
                        });
                    }
                })
                .setContentTextSize(24)
                .setType(new boolean[]{false, false, false, true, true, false})
                .setLabel("", "", "", "h", "m", "")
                .setLineSpacingMultiplier(1.2f)
                .setTextXOffset(0, 0, 0, 40, 0, -40)
                .isCenterLabel(false)
                .setDividerColor(getColor(R.color.white))
                .build();

    }

    // Builds a "GMT+h | day month" label from the local offset of the given date
    private String dateToFormat(Date date) {
        StringBuilder sb = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Subtracting the GMT-converted millis from the local millis of the same instant gives the
        // offset taken as the GMT hour.
        long longMillis =cal.getTimeInMillis();
        long longMillis2= TimeUtil.localToGMTTime(date);

        long mills= longMillis-longMillis2;

        // Integer division truncates to whole hours: a 5h30 offset of 19,800,000 ms gives 5, so
        // "GMT+5".
        int hour = (int)(mills/(1000*60*60));
        int month = cal.get(Calendar.MONTH)+1;
        int ri = cal.get(Calendar.DAY_OF_MONTH);
        // Only positive hours get "+"; a negative hour carries its own "-" and zero prints "GMT0".
        String GMTStr ="GMT"+(((hour>0)?"+":""))+String.format("%d",(hour));
        String monthStr = DateUtil.getMonthChar(month);
        sb.append(GMTStr);
        sb.append(" | ");
        sb.append(ri);
        sb.append(" ");
        sb.append(monthStr);
        return sb.toString();
    }

    /**
     * Same "| day month" label, but with a GMT text given by the caller instead of one computed
     * from the offset.
     */
    private String dateToFormat(Date date, String GMTStr) {
        StringBuilder sb = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int month = cal.get(Calendar.MONTH)+1;
        int ri = cal.get(Calendar.DAY_OF_MONTH);
        String monthStr = DateUtil.getMonthChar(month);
        sb.append(GMTStr);
        sb.append(" | ");
        sb.append(ri);
        sb.append(" ");
        sb.append(monthStr);
        return sb.toString();
    }

    private void sendCommand() {

        // Both labels always hold some text once set up, placeholders included, so this passes
        // whenever the button reaches here.
        if ((!TextUtils.isEmpty(tvStartTime.getText().toString()))&&(!TextUtils.isEmpty(tvFlightTime.getText().toString()))){

            // Sending needs a bound service and an NB connection for this mac; otherwise the user
            // gets the device_55 dialog and nothing is stored.
            if(mService != null && mService.getNBConnectState(mac)) {
                String departure = TimeUtil.dateToString(startTime);
                // The duration goes out as the label text in "HH:mm" form, alongside departure and
                // today's date from TimeUtil.
                String flightTime = tvFlightTime.getText().toString();
                String todayDay = TimeUtil.getTodayday1();
                mService.setFlayMode(mac,departure,flightTime,todayDay);
                // Stored the same way onMessageEvent stores a device report, so a reopened screen
                // shows the sent values.
                FlyModeBean flyModeBean = new FlyModeBean();
                flyModeBean.flyDeparture = TimeUtil.dateToHHMMDAYMONTH(startTime);
                flyModeBean.flightTime = tvFlightTime.getText().toString().trim();
                flyModeBean.arrival = TimeUtil.dateToHHMMDAYMONTH(endtTime);
                SharedPreferencesHelper.getInstance().saveDeviceFlyModeBean(imei,flyModeBean);
                tvStartTime.setText(TimeUtil.dateToHHMMAADDMONTH(startTime));
                tvEndTime.setText(TimeUtil.dateToHHMMAADDMONTH(endtTime));
                // The sent values become the new baseline, which is why the button goes back to
                // the continue label.
                startTxt = tvStartTime.getText().toString().trim();
                flyTxt = tvFlightTime.getText().toString().trim();
                tvActivate.setText(R.string.button_continue);
            }else {
                showMessageDialog();
            }
        }
    }

    //set up service
    private void setupService() {
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);
        // The service is started through BaseActivity and then bound; cancelService releases the
        // binding.
        startLocalService(mContext, service);
        final int flags = BIND_AUTO_CREATE;
        bindService(service, mServiceConnection, flags);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       final IBinder service) {
            // The LocalBinder gives a direct reference to the service object.
            mService = ((BleProfileService.LocalBinder) service).getService();
            // Asks for the device's current flight mode as soon as the binding exists.
            mService.getFlayMode(mac);
            LogUtils.i(TAG,"onMessageEvent getFlayMode: "+mac);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With mService null, sendCommand shows the dialog instead of sending.
            mService = null;
        }
    };

    //	close service
    private void cancelService() {
        // Called from onDestroy, matching the bindService in setupService.
        unbindService(mServiceConnection);
        mService = null;
    }

    /**
     * Show dialog notification
     */
    private void showMessageDialog(){

        // Any dialog still showing is dismissed first so only one is on screen.
        if(selfNoTitleSingleButtonDialog!=null&&selfNoTitleSingleButtonDialog.isShowing()){
            selfNoTitleSingleButtonDialog.dismiss();
            selfNoTitleSingleButtonDialog=null;
        }
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(R.string.device_55);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }
}
