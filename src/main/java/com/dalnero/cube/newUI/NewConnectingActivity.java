/*
 * Drives the add-device screen: it binds to BleProfileService on resume, starts a scan once bound,
 * and then moves the UI through searching, please-wait, connected, failed or
 * bound-to-another-account states as EventBus NetMessageEvents arrive. MyHandler acts as a
 * watchdog: each progress event clears its queue and re-arms MESSAGE_FAIL, so 30 s of silence
 * while scanning or 60 s while connecting ends on the failure screen. A connected event stops the
 * watchdog and shows the done state after a 5 s delay held in mConnectedHandler, which a
 * bound-state result can cancel. A Timer-driven WaiteTask animates dots while waitFlag is set.
 */
package com.dalnero.cube.newUI;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.activity.NetSelectProductActivity;
import com.dalnero.cube.activity.ReadyScanActivity;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewConnectingActivity extends BaseActivity {

    protected static final String TAG = "ConnectingActivity";
    /**
     * Watchdog timeout in milliseconds, armed when a scan starts; MESSAGE_FAIL fires unless a
     * progress event replaces it first.
     */
    protected static final long SCAN_PERIOD = 30000;
    /**
     * Watchdog timeout in milliseconds, re-armed after each connecting, connected,
     * service-discovery or bound-progress event.
     */
    protected static final int CONNECTING_DELAY = 60000;
    /**
     * Message codes read by MyHandler.handleMessage: MESSAGE_FAIL shows the failure screen and
     * MESSAGE_STARTSCAN begins a scan.
     */
    protected static final int MESSAGE_FAIL = 0;
    protected static final int MESSAGE_STARTSCAN = 1;
    protected static final int MESSAGE_CONNECTING = 2;

    private Context mContext;
    private TextView mButton, mTextView, mWaiteTextView, mConnectedAnotherAccount;
    private ImageView scaning, scanFail;

    private Timer timer;
    /**
     * Gates WaiteTask's text updates; it is true from onDeviceScan until a connected, fail or
     * bound-fail UI update clears it.
     */
    private boolean waitFlag = false;
    /**
     * Set from the connected-state event; doClick moves on to renaming only when this is non-null
     * and the button reads done.
     */
    private BleConnStateData deviceAddr = null;

    /**
     * Set in onServiceConnected and cleared on disconnect or by cancelService, so most uses check
     * it for null first.
     */
    private BleProfileService mService;

    /**
     * myHandler runs the scan-start and fail watchdog; mConnectedHandler holds only the delayed
     * onDeviceConnected runnable, so bound results can cancel the success display without touching
     * the watchdog.
     */
    private MyHandler myHandler;
    private final Handler mConnectedHandler = new Handler(Looper.getMainLooper());
    /**
     * Tracks whether bindService was called, so cancelService unbinds at most once per binding.
     */
    private boolean mBound = false;

    /**
     * Product type from the launching intent; it is sent with the scan broadcast and replaced from
     * the device hardware before renaming.
     */
    private String mPTtype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // May be null when the extra is absent; it then stays null until the done path overwrites
        // it.
        mPTtype = getIntent().getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE");

        myHandler = new MyHandler(getMainLooper());

        setContentView(R.layout.activity_bleconnecting_new);

        applyInsets(findViewById(R.id.root));

        setActionBarColor(R.color.toolbar_background_color);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending watchdog and delayed success messages and stops the dot timer, so nothing
        // updates views after destruction.
        myHandler.removeCallbacksAndMessages(null);
        mConnectedHandler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 注销事件订阅
        EventBus.getDefault().unregister(this);

        // Every pause tells local receivers to delete the new-device entry, then unbinds from the
        // service.
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.shenzhen.android.cube.addnewdevice_delete");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(sendIntent);

        cancelService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only warns; setupService still runs with Bluetooth off.
        if (!MyApplication.isBLEEnabled()) {
            Toast.makeText(mContext, "Please Open Bluetooth....", Toast.LENGTH_SHORT).show();
        }

        // Binding leads to onServiceConnected, which posts MESSAGE_STARTSCAN to begin scanning.
        setupService();

        // 注册事件订阅
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The activity finishes as soon as it stops being visible, so it is never resumed from the
        // back stack.
        finish();
    }

    /**
     * Delivered on the main thread, and only between onResume's register and onPause's unregister.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent netMessageEvent) {
        String eventStates = netMessageEvent.getRequest();

        // Events with no request string are ignored.
        if (eventStates == null) {
            return;
        }

        Log.e(TAG, "eventstates" + eventStates);

        // A new-device connecting event creates the connecting button in the service, re-arms the
        // 60 s watchdog, shows please-wait and reports "Connecting".
        if ("com.shenzhen.android.cube.BROADCAST_ADDASUSNEWDEVICE_CONNECTING".equals(eventStates)) {

            BleConnStateData bleConnStateData = netMessageEvent.getBleConnStateData();
            if (mService != null) {
                mService.createConnectingButton(bleConnStateData, bleConnStateData.getProductName());
            }
            // Clearing the queue first keeps a single MESSAGE_FAIL pending. For example, a scan
            // armed at t=0 would fail at 30 s; an event at 20 s replaces that with a failure at 80
            // s.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL, CONNECTING_DELAY);
            onDeviceConnecting();
            if (mService != null) {
                mService.Command18_PostUpDateScanBle("Connecting");
            }
        } else if ("com.shenzhen.android.cube.addnewdevice_connecting".equals(eventStates)) {

            // Same steps as above, without creating the connecting button.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL, CONNECTING_DELAY);
            onDeviceConnecting();
            if (mService != null) {
                mService.Command18_PostUpDateScanBle("Connecting");
            }
        } else if ("request bound new device".equals(eventStates)) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL, CONNECTING_DELAY);
            onDeviceConnecting();
            if (mService != null) {
                mService.Command18_PostUpDateScanBle("Connecting");
            }
        } else if ("com.shenzhen.android.cube.addnewdevice_connected".equals(eventStates)) {

            // Connected and service-discovery progress only push the timeout back and leave the UI
            // unchanged.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL, CONNECTING_DELAY);
        } else if ("com.shenzhen.android.cube.addnewdevice_discoveryservices".equals(eventStates)) {

            myHandler.removeCallbacksAndMessages(null);
            myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL, CONNECTING_DELAY);
        } else if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTED_STATE".equals(eventStates)) {

            // Connection established: stop the watchdog, record the device, and show the done
            // state only after 5 s, so a bound failure arriving in that window can cancel it.
            myHandler.removeCallbacksAndMessages(null);
            deviceAddr = netMessageEvent.getBleConnStateData();
            LogUtils.i(TAG, "设备连接成功1111");
            mConnectedHandler.postDelayed(new Runnable() {
                public void run() {
                    onDeviceConnected();
                    LogUtils.i(TAG, "设备连接成功2222");
                }
            }, 5 * 1000);

            if (mService != null) {
                mService.Command18_PostUpDateScanBle("Done");
                // The bind command is sent only when getIsNetMac returns 1.
                if (deviceAddr.getIsNetMac() == 1) {
                    mService.CommandBoundBLEDevice(deviceAddr);
                }
            }
        } else if ("com.dalnero.cube.BROADCAST_BOUND_STATE".equals(eventStates)) {

            // Bound result 0 re-arms the 60 s timeout; -1 cancels the pending success and shows
            // bound failure; 255 cancels it and reports that another account holds the device;
            // other values are ignored.
            int result = netMessageEvent.getResult();
            LogUtils.i(TAG, "result==" + result);
            if (result == 0) {
                myHandler.removeCallbacksAndMessages(null);
                myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL, CONNECTING_DELAY);
            } else if (result == -1) {
                mConnectedHandler.removeCallbacksAndMessages(null);
                onDeviceBoundFail(netMessageEvent.getMacAddress());
            } else if (result == 255) {
                mConnectedHandler.removeCallbacksAndMessages(null);

                String bleBoundedMsg = netMessageEvent.getMessage();
                String other_account = getResources().getString(R.string.device_ble_bounded_msg);
                // Replaces each "%@" in the resource text with the masked account taken from the
                // event message.
                other_account = other_account.replace("%@", executeAccount(bleBoundedMsg));

                onDeviceBoundAnotherAccount(netMessageEvent.getMacAddress(), other_account);
            }
        }
    }

    void initView() {
        mButton = findViewById(R.id.bleconnect_done);
        mTextView = findViewById(R.id.bleconnect_state);
        mWaiteTextView = findViewById(R.id.bleconnect_waite);
        mConnectedAnotherAccount = findViewById(R.id.bleconnect_connected_another_acount);
        scaning = findViewById(R.id.scanble_range);
        scanFail = findViewById(R.id.scanble_range_fail);
    }

    /**
     * The service comes through its local binder; the scan starts 10 ms later via myHandler, so it
     * runs on the main looper.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {

            mService = ((BleProfileService.LocalBinder) service).getService();

            myHandler.sendEmptyMessageDelayed(MESSAGE_STARTSCAN, 10);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
        }
    };

    public void doClick(View view) {

        switch (view.getId()) {

            case R.id.bleconnect_done:
                // Continue to renaming when the button reads "done" and a connected device has
                // been recorded.
                if (mButton.getText().toString().equals(getResources().getString(R.string.done)) && deviceAddr != null) {
                    // Two hardware strings map to each of the two specific product labels, and any
                    // other hardware falls back to the base label.
                    if ("Dia_002".equals(deviceAddr.getHardware()) || "cube pro-531".equals(deviceAddr.getHardware())) { //获取产品类型
                        mPTtype = "Cube Pro";
                    } else if ("Dia_003".equals(deviceAddr.getHardware()) || "shadow-531".equals(deviceAddr.getHardware())) {
                        mPTtype = "Cube Shadow";
                    } else {
                        mPTtype = "Cube";
                    }
                    LogUtils.i("mPTtype", mPTtype + "Hardwar" + deviceAddr.getHardware());
                    Intent mintent = new Intent();
                    mintent.setClass(mContext, NewRenameActivity.class);
                    mintent.putExtra("devAddress", deviceAddr);
                    mintent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", mPTtype);

                    //获取设备的种类
                    String category = mService.getCategoryType(deviceAddr.getAddress());

                    // The category is read from the bound service by the device address.
                    mintent.putExtra("category", category);

                    startActivity(mintent);
                    // Finishes the earlier product-select and scan-preparation screens through
                    // their static instances, so leaving the rename screen does not return to
                    // them.
                    finishOtherActivity();
                    finish();
                } else {
                    // Any other state, such as back or re-scan text or no recorded device,
                    // broadcasts delete and closes.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.shenzhen.android.cube.addnewdevice_delete");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(sendIntent);
                    finish();
                }
                break;
            // Cancel tells the service the scan was cancelled, then closes; onPause still
            // broadcasts delete and unbinds.
            case R.id.connectBLE_cancel:
            case R.id.connectBLE_cancel_bg:

                if (mService != null) {
                    mService.Command18_ScanBleTimeout("Cancel");
                }
                finish();
                break;
            // This link appears when another account holds the device. It opens a mail compose
            // with a subject and a body prefilled with account, phone, app version and a feedback
            // heading; a missing mail app is caught and logged.
            case R.id.bleconnect_connected_another_acount:
                Intent supportIntent = new Intent();
                supportIntent.setAction(Intent.ACTION_SENDTO);
                supportIntent.setData(Uri.parse("mailto:support@company.example"));
                supportIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_cube_link_another_account));

                String str_account = getResources().getString(R.string.account) + " " + DateUtil.readEmailID(mContext);
                String str_mobile = getResources().getString(R.string.mobile) + " " + MyApplication.getPhoneModel() + " " + Build.VERSION.RELEASE + " " + MyApplication.getPhoneName();
                String str_app = getResources().getString(R.string.app) + " " + getVersionInfo(mContext);
                String str_feedback = getResources().getString(R.string.feedback) + "\n\n";

                supportIntent.putExtra(Intent.EXTRA_TEXT, str_account + "\n" + str_mobile + "\n" + str_app + "\n" + str_feedback);
                try {
                    startActivity(supportIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Undoing any earlier binding first means repeated onResume calls never stack two bindings.
     * The service is started so it outlives the binding, then bound with flag 1.
     */
    private void setupService() {
        cancelService();

        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(mContext, BleProfileService.class);

        startLocalService(mContext, service);


        bindService(service, mServiceConnection, 1/* BIND_AUTO_CREATE */);
        mBound = true;

    }

    private void cancelService() {
        // unbindService throws IllegalArgumentException when the connection is not bound, which
        // mBound prevents.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }

    private class MyHandler extends Handler {
        public MyHandler(Looper mLooper) {
            super(mLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the searching UI, arms the 30 s timeout, broadcasts start-scan with the
                // product type and reports that type to the service.
                case MESSAGE_STARTSCAN:
                    onDeviceScan();

                    myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL, SCAN_PERIOD);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.shenzhen.android.cube.addnewdevice_startscan");
                    sendIntent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", mPTtype);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(sendIntent);
                    if(mService != null) {
                        mService.Command18_PostUpDateScanBle(mPTtype);
                    }
                    break;
                // The watchdog expired with no progress event replacing it.
                case MESSAGE_FAIL:

                    onDeviceConnectFail();
                    break;
            }
        }
    }

    /**
     * Runs 5 s after the connected event. It stops the dot animation and sets the button to done,
     * the text doClick checks before moving to renaming.
     */
    private void onDeviceConnected() {
        runOnUiThread(new Runnable() {
            @SuppressLint("StringFormatMatches")
            public void run() {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                waitFlag = false;

                mButton.setVisibility(View.VISIBLE);
                mConnectedAnotherAccount.setVisibility(View.GONE);
                mButton.setText(R.string.done);
                mTextView.setText(R.string.bleconnect_connected);
                mWaiteTextView.setText("");
            }
        });
    }

    private void onDeviceConnectFail() {
        // Once the connected text is shown, later failures are ignored; for example, a
        // MESSAGE_FAIL re-armed by bound result 0 after the done screen appears does nothing. All
        // three fail handlers use this text as the connected marker.
        if (mTextView.getText().toString().equals(getResources().getString(R.string.bleconnect_connected))) {
            return;
        }

        if (mService != null) {
            mService.Command18_ScanBleTimeout("TimeOut!");
        }

        // Broadcasts delete, then switches to the failure UI with a back button and the fail
        // image.
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.shenzhen.android.cube.addnewdevice_delete");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(sendIntent);

        runOnUiThread(new Runnable() {
            public void run() {

                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                waitFlag = false;

                mButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.back);
                mTextView.setText(R.string.connect_fail);
                mWaiteTextView.setText("");
                mConnectedAnotherAccount.setVisibility(View.GONE);
                scaning.setVisibility(View.INVISIBLE);
                scanFail.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reports bound failure to the service and broadcasts a bound-fail delete carrying the
     * address. The UI then takes the scanning look with a visible back button, but no scan or
     * timer restarts, so the dots stay fixed at "...".
     */
    private void onDeviceBoundFail(final String deviceAddress) {
        if (mTextView.getText().toString().equals(getResources().getString(R.string.bleconnect_connected))) {
            return;
        }

        if (mService != null) {
            mService.Command18_PostUpDateScanBle("BoundFail!");
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction("com.shenzhen.android.cube.boundnewdevice_fail_delete");
        sendIntent.putExtra("com.shenzhen.android.cube.proximity.EXTRA_DEVICE", deviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(sendIntent);

        runOnUiThread(new Runnable() {
            public void run() {

                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                waitFlag = false;

                mButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.back);
                mTextView.setText(R.string.scanner_action_scan);
                mWaiteTextView.setText("...");
                mConnectedAnotherAccount.setVisibility(View.GONE);
                scaning.setVisibility(View.VISIBLE);
                scanFail.setVisibility(View.INVISIBLE);
            }
        });
    }

    @SuppressLint("StringFormatInvalid")
    private void onDeviceBoundAnotherAccount(final String deviceAddress, final String msg) {
        if (mTextView.getText().toString().equals(getResources().getString(R.string.bleconnect_connected))) {
            return;
        }

        if (mService != null) {
            mService.Command18_PostUpDateScanBle("BoundFail!");
        }

        myHandler.removeMessages(MESSAGE_FAIL);
        myHandler.sendEmptyMessageDelayed(MESSAGE_STARTSCAN, 10);

        runOnUiThread(new Runnable() {
            public void run() {

                mButton.setVisibility(View.GONE);
                mButton.setText(R.string.back);
                mTextView.setText(R.string.scanner_action_scan);
                mWaiteTextView.setText("...");
                scaning.setVisibility(View.VISIBLE);
                scanFail.setVisibility(View.INVISIBLE);
                mConnectedAnotherAccount.setText(msg);
                mConnectedAnotherAccount.setVisibility(View.VISIBLE);
                // OR-ing in the underline flag keeps the paint's existing flags.
                mConnectedAnotherAccount.getPaint().setFlags(mConnectedAnotherAccount.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        });
    }

    /**
     * Replaces any running dot timer so only one WaiteTask ticks. The button is hidden, but its
     * text becomes re-scan.
     */
    private void onDeviceScan() {

        runOnUiThread(new Runnable() {
            public void run() {
                mButton.setVisibility(View.INVISIBLE);
                mButton.setText(R.string.re_scan);
                mTextView.setText(R.string.addcube_sca_searching);

                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                waitFlag = true;
                timer = new Timer();
                WaiteTask task = new WaiteTask();
                // Ticks every 600 ms on the Timer's own thread; WaitUi moves each text change onto
                // the UI thread.
                timer.schedule(task, 0, 600);
            }
        });
    }

    private void onDeviceConnecting() {

        runOnUiThread(new Runnable() {
            public void run() {
                mTextView.setText(R.string.please_wait);
            }
        });
    }

    /**
     * TimerTask callbacks run off the UI thread, so the text change is posted to it.
     */
    private void WaitUi(final String str) {

        runOnUiThread(new Runnable() {
            public void run() {
                mWaiteTextView.setText(str);
            }
        });
    }

    // Cycles the waiting text through "", ".", "..", "..."
    class WaiteTask extends TimerTask {
        final int cntSum = 4;
        int cnt = 0;

        public void run() {

            // cnt runs 1, 2, 3, 0, 1 and so on, so the first tick shows "." and a full cycle of
            // four ticks takes 2.4 s.
            cnt++;
            if (cnt >= cntSum) {
                cnt = 0;
            }

            String str = "";
            for (int i = 0; i < cnt; i++) {
                str += ".";
            }

            // After waitFlag is cleared, a still-scheduled task keeps counting but no longer
            // changes the text.
            if (waitFlag) {
                WaitUi(str);
            }
        }
    }

    private final void finishOtherActivity() {
        // Each static instance is null when that screen is no longer open, hence the checks.
        if (ReadyScanActivity._instance != null) {
            ReadyScanActivity._instance.finish();
        }
        if (NetSelectProductActivity._instance != null) {
            NetSelectProductActivity._instance.finish();
        }
    }

    /**
     * Returns "name(build:code)", or an empty string when the package lookup fails.
     */
    private String getVersionInfo(Context context) {
        String pkgName = context.getPackageName();
        PackageManager pkgManager = context.getPackageManager();
        String versionInfo = "";
        try {
            PackageInfo pkgInfo = pkgManager.getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
            String version_name = pkgInfo.versionName;

            int version_code = pkgInfo.versionCode;
            versionInfo += version_name + "(build:" + version_code + ")";


        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionInfo;
    }

    // Masks an e-mail address, keeping only the first character of the local part
    String executeAccount(String contactName) {

        String[] parts = contactName.split("@");
        int strLen = parts[0].length();
        StringBuilder stringBuilder = new StringBuilder(parts[0]);
        String name = parts[0].substring(0, 1) + "***" + "@" + parts[1];
        return name;
    }


}
