/*
 * Shows one alert screen whose title, message and image come from the launching Intent, and keeps
 * a binding to BleProfileService while the activity lives. onCreate looks up the views, fills them
 * from the Intent, creates a main-thread Handler and the timeout runnable, then starts and binds
 * the service and registers with EventBus; onDestroy undoes the pending callback, the binding and
 * the registration. The OK button opens the safe-place list only when the shown title equals the
 * safeplace_state string, and both close controls just finish. waitSetDialog shows a wait dialog
 * and, unless cancelled, posts a cancel event for this imei after one minute.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.model.event.NBMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NBAlertMsgActivity extends BaseActivity {
    /**
     * Put into DeviceScannState.scannState so subscribers can tell a wait-dialog timeout apart
     * from other scan states.
     */
    private static final int REQUEST_EVENT_CANCEL_DIALOG = 1900;

    private Context mContext;
    private BleProfileService mService;

    private TextView msgTitle, alert_msg, ok_button;
    private ImageView alert_img;

    private String imei, mac;

    private DeviceModel mainDevice;
    private DeviceModelDao deviceModelDao;
    private Handler mHandler;
    private WaitDialogCancelRunnable cancelDialogRunnable;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

    /**
     * ThreadMode.MAIN makes EventBus deliver this on the main thread; it only logs the event code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent event) {
        Log.d("onMessageEvent", "onMessageEvent: " + event.code);

        event.code.equals("MESSAGE_DEVICE_TEST_SETTING");
    }

    protected class WaitDialogCancelRunnable implements Runnable {

        @Override
        public void run() {
            // Reads imei when it runs, so the event carries the value initData stored from the
            // Intent.
            DeviceScannState deviceScannState = new DeviceScannState();
            deviceScannState.imei = imei;
            deviceScannState.scannState = REQUEST_EVENT_CANCEL_DIALOG;
            EventBus.getDefault().post(deviceScannState);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_safeplace_activaction);
        mContext = this;

        applyInsets(findViewById(R.id.root));

        // initView must run first, because initData writes into the TextViews and ImageView that
        // initView looks up.
        initView();
        initData();
        // The Handler and runnable must exist before waitSetDialog posts the runnable or onDestroy
        // removes it.
        mHandler = new Handler(Looper.getMainLooper());
        cancelDialogRunnable = new WaitDialogCancelRunnable();
        setupService();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops a timeout event from being posted after this screen
        // is gone.
        mHandler.removeCallbacks(cancelDialogRunnable);
        cancelService();
        EventBus.getDefault().unregister(this);
    }

    private void initData() {
        Intent intent = getIntent();
        // Either extra is null when the Intent lacks it; both are handed on unchanged to the
        // safe-place list.
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");

        deviceModelDao = new DeviceModelDao(this);
        mainDevice = deviceModelDao.queryByImei(imei);

        msgTitle.setText(intent.getStringExtra("title"));
        alert_msg.setText(intent.getStringExtra("msg"));
        // Falls back to img_safeplace_msg when the Intent has no img_id extra.
        alert_img.setImageResource(intent.getIntExtra("img_id",R.drawable.img_safeplace_msg));
    }

    private void initView() {
        ImageButton button = findViewById(R.id.nb_message_button);
        ImageView buttonBg = findViewById(R.id.nb_message_button_bg);
        msgTitle = findViewById(R.id.txt_msg_title);

        alert_msg = findViewById(R.id.alert_msg);
        alert_img = findViewById(R.id.icon_msg_img);
        ok_button = findViewById(R.id.msg_continue_done);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttonBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed title alone picks the action, so for any title other than
                // safeplace_state the OK button does nothing.
                String tag = msgTitle.getText().toString().trim();
                if (tag.equals(getResources().getString(R.string.safeplace_state))) {

                    //打开安全区域界面
                    Intent intent = new Intent(activity, DeviceSafePlaceListActivity.class);
                    intent.putExtra("imei", imei);
                    intent.putExtra("mac", mac);
                    startActivity(intent);
                    // Finishing after the start keeps this alert off the back stack, so Back from
                    // the list does not return here.
                    finish();
                }
            }
        });
    }

    //Service Method
    private void setupService() {
        // register an Intent to send to BleProfileService
        final Intent intent = new Intent();
        intent.putExtra("buttonType", -1);

        intent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, intent);
        // BIND_AUTO_CREATE creates the service if needed; the binding lasts until cancelService
        // runs in onDestroy.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void cancelService() {
        // Unbind from the BLE service.
        unbindService(mServiceConnection);
        // onServiceDisconnected is not called for a deliberate unbind, so the reference is cleared
        // here.
        mService = null;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast to BleProfileService.LocalBinder only works because the service runs in the
            // same process.
            mService = ((BleProfileService.LocalBinder) rawBinder).getService();

        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    protected void waitSetDialog() {
        showWaitDialog();
        // 60000 ms is one minute; after it the runnable posts the cancel event unless onDestroy
        // removed it first.
        mHandler.postDelayed(cancelDialogRunnable, 60000);
    }
}
