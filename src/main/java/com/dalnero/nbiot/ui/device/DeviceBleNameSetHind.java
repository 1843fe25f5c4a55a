/*
 * Lets the user switch one device's Bluetooth-name hiding on or off through a bound
 * BleProfileService, keyed by the mac and imei passed in the intent. A click sends a one-byte
 * command. It flips the toggle and the stored per-mac state ahead of the device's reply, then arms
 * a 20-second resend timer. The device's answer arrives as an NBMessageEvent on the main thread,
 * which stops the timer, sets the final toggle state, stores it and reports it to the server.
 * isChecke holds the last confirmed state and is what both the click and each resend read, so it
 * changes only when a reply arrives. The service is bound in onResume and unbound in onDestroy,
 * and the EventBus registration spans onCreate to onDestroy.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceBleNameSetHind extends BaseActivity{
    private String mac;
    private String imei;
    private ToggleButton nb_hindname_btn;
    private Context mContext;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private DeviceModel mainDevice;
    private DeviceModelDao deviceModelDao;
    private BleProfileService mService;
    /**
     * Last state confirmed by the device, or read from storage at start; the click handler does
     * not change it, so clicks and resends made before a reply repeat the same command.
     */
    private boolean isChecke ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_blename_hind);
        applyInsets(findViewById(R.id.root));
        mContext = this;
        Intent intent = this.getIntent();
        imei = intent.getStringExtra("imei");
        mac = intent.getStringExtra("mac");
        EventBus.getDefault().register(this);
        nb_hindname_btn = findViewById(R.id.nb_hindname_btn);
        // The toggle and isChecke both start from the state saved for this mac.
        nb_hindname_btn.setChecked(DateUtil.readHindBleNAmeStates(mContext,mac));
        isChecke=DateUtil.readHindBleNAmeStates(mContext,mac);
        nb_hindname_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commands are sent only while the service reports an NB connection for this mac;
                // otherwise a dialog shows the connection hint and nothing is stored or scheduled.
                if(mService.getNBConnectState(mac)){
                if (isChecke){
                    // Byte 0x01 is sent when the confirmed state is checked and 0x00 when it is
                    // unchecked, and the toggle is set to the opposite state before the reply
                    // comes.
                    mService.senBleHindName(mac, (byte) 0x01);
                    nb_hindname_btn.setChecked(false);
                    DateUtil.saveBleNameHindStates(mContext,mac,false);
                }else {
                    mService.senBleHindName(mac, (byte) 0x00);
                    nb_hindname_btn.setChecked(true);
                    DateUtil.saveBleNameHindStates(mContext,mac,true);
                }
                    // Arms the resend loop below; only the reply event or onDestroy cancels it, so
                    // without a reply the same byte is resent every 20 s.
                    handler.postDelayed(runnable, 20000);
                }else {
                    showNoTitleDialogInfo(getResources().getString(R.string.ble_conn_desc));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding runs on every resume, and mService is filled in later by onServiceConnected, not
        // by this call.
        setupService();
    }

    private void setupService() {
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, service);
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    private void cancelService() {
        unbindService(mServiceConnection);
        mService = null;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
            mService = ((BleProfileService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent event){
        // Only the name-hiding reply is handled; other codes posted on the bus are ignored here.
        if (event.code.equals("MESSAGE_DEVILE_BLE_NAME_HIND")){
            int states= event.data2;
            // A reply ends the resend loop and resets its counter, so the next click starts a
            // fresh count of five.
            handler.removeCallbacks(runnable);
            senCmdNum=0;
            // data2 of 0x00 maps to the checked state, matching the 0x00 command sent from the
            // unchecked state; any other value is treated as unchecked.
            if (states==0x00){
                nb_hindname_btn.setChecked(true);
                isChecke=true;
                DateUtil.saveBleNameHindStates(mContext,mac,true);
                reportN91Stat(imei,true);
            }else {
                nb_hindname_btn.setChecked(false);
                isChecke=false;
                DateUtil.saveBleNameHindStates(mContext,mac,false);
                reportN91Stat(imei,false);
            }
        }

    }

    /**
     * Number of resends made by runnable since the last reply or since the limit was last reached.
     */
    int senCmdNum=0;
    //重发蓝牙名称隐藏命令的定时器，最多5次
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.i("启动定时器", "handler");
            // Resends the same byte the click chose, because isChecke still holds the pre-click
            // state until a reply arrives.
            if (isChecke){
                mService.senBleHindName(mac, (byte) 0x01);
            }else {
                mService.senBleHindName(mac, (byte) 0x00);
            }
            //每隔20s
            handler.postDelayed(this, 20000);
            senCmdNum++;
            // Trace: the click posts at 0 s, and runs at 20, 40, 60, 80 and 100 s each repost and
            // count 1 to 5. At 5 the pending post is removed, so at most five resends follow the
            // first send.
            if (senCmdNum>=5){
                handler.removeCallbacks(runnable);
                senCmdNum=0;
                LogUtils.i("超时停止定时器", "handler");
            }

        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelService();
        // Removing pending posts stops the loop from calling into the service after mService has
        // been cleared by cancelService.
        handler.removeCallbacks(runnable);
        EventBus.getDefault().unregister(this);
    }
    public void reportN91Stat(String imei, boolean state) {
        // The imei and the boolean are joined into the query string as they are; the success
        // callback ignores the body, so nothing waits on the report.
        String url = "api/log/nbState?imei=" + imei + "&Hindname_Satate=" + state;
        Api.updateNBHistoryLog(mContext, url, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

            }
        });


    }

    public void doClick(View view) {
        int i = view.getId();
        // Both ids close the screen; neither changes the stored state.
        if (i == R.id.nb_blename_hind_button) {
            finish();
        }else if (i == R.id.nb_hindblename_backprox_button_bg) {
            finish();

        }
    }
    void showNoTitleDialogInfo(String string) {
        // A visible dialog is dismissed before a new one replaces the field, so only one stays on
        // screen.
        if (selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing()) {
            selfNoTitleSingleButtonDialog.dismiss();
        }
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(string);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }


}
