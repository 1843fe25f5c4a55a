/*
 * Runs the screen that adds a new BLE device: scanning, connecting, binding the device to the
 * account, and the result. onResume binds BleProfileService and registers for EventBus events.
 * Once the service connects, the handler starts a scan and arms a failure timeout. Later events
 * either push the timeout back or move the screen to a connected, failed, or
 * bound-to-another-account state. A Timer animates waiting dots while scanning. onPause
 * unregisters, broadcasts a delete request and unbinds the service, and onStop finishes the
 * activity, so leaving the screen ends the flow.
 */
package com.dalnero.cube.activity;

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
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.NetMessageEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectingActivity extends BaseActivity {
    protected static final String TAG = "ConnectingActivity";
    /**
     * Null until onServiceConnected runs, and reset to null by cancelService or a disconnect; the
     * event and message handlers check it before each call.
     */
    private BleProfileService mService;
    private boolean mServiceBound = false;
    /**
     * Drives WaiteTask for the dots animation; it is replaced in onDeviceScan and cancelled on
     * every result path and in onDestroy.
     */
    private Timer timer;
    private TextView mTextView, mWaiteTextView, mPleaseTryAgain, mButton, mConnectedAnotherAccount;

    /**
     * Gates WaitUi so that a timer tick arriving after the animation was stopped does not
     * overwrite the cleared text.
     */
    private boolean waitFlag = false;
    private String mPTtype;
    private Context mContext;
    /**
     * Set only by the connected-state event; the Done button uses it to choose between cancelling
     * and opening RenameActivity.
     */
    private BleConnStateData deviceAddr = null;
    /**
     * 60 s timeout, re-armed by each progress event during connecting and binding.
     */
    protected static final int CONNECTING_DELAY = 60000;
 
    /**
     * 30 s allowed after a scan starts before MESSAGE_FAIL fires, unless a progress event replaces
     * it.
     */
    protected static final long SCAN_PERIOD = 30000;
    protected static final int MESSAGE_STARTSCAN = 1;
    protected static final int MESSAGE_FAIL = 0;
    /**
     * Handled as a no-op in MyHandler.
     */
    protected static final int MESSAGE_CONNECTING = 2;


    private MyHandler myHandler;


    /**
     * Delivered on the main thread, and only between onResume and onPause while registered;
     * dispatches on the request string, and a null request is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent event) {
        String request = event.getRequest();
        if (request == null) {
            return;
        }

        if ("com.shenzhen.android.cube.BROADCAST_ADDASUSNEWDEVICE_CONNECTING".equals(request)) {
            BleConnStateData data = event.getBleConnStateData();
            if (mService != null) {
                // The product name is read from the event's data without a null check on that
                // data.
                mService.createConnectingButton(data,data.getProductName());
            }
            // Clearing all pending messages first leaves only one timeout queued. For example, a
            // scan at t=0 arms a failure at 30 s; a connecting event at t=10 s replaces it with
            // one at 70 s.
            myHandler.removeCallbacksAndMessages(null);
            myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL, CONNECTING_DELAY);

            onDeviceConnecting();
            if (mService != null) {
                mService.Command18_PostUpDateScanBle("Connecting");
            }
        } else if ("com.shenzhen.android.cube.addnewdevice_connecting".equals(request)) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL, CONNECTING_DELAY);

            onDeviceConnecting();
            if (mService != null) {
                mService.Command18_PostUpDateScanBle("Connecting");
            }
        } else if ("request bound new device".equals(request)) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL, CONNECTING_DELAY );

            onDeviceConnecting();
            if (mService != null) {
                mService.Command18_PostUpDateScanBle("Connecting");
            }
        } else if ("com.shenzhen.android.cube.addnewdevice_connected".equals(request)) {

            // Connected and service-discovery events only extend the timeout; the UI keeps showing
            // "please wait".
            myHandler.removeCallbacksAndMessages(null);
            myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL,CONNECTING_DELAY );

        } else if ("com.shenzhen.android.cube.addnewdevice_discoveryservices".equals(request)) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL,CONNECTING_DELAY );
        } else if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTED_STATE".equals(request)) {
            // No new timeout is armed here, so no failure fires after a connection unless the
            // bound-state event with result 0 re-arms it.
            myHandler.removeCallbacksAndMessages(null);

            deviceAddr = event.getBleConnStateData();
            onDeviceConnected();
            if (mService != null) {
                // Asks the service to bind the device; the answer arrives as the bound-state event
                // handled below.
                mService.CommandBoundBLEDevice(deviceAddr);
            }
        } else if ("com.dalnero.cube.BROADCAST_BOUND_STATE".equals(request)) {
            // Result 0 means binding is still in progress and extends the timeout, -1 is a bound
            // failure, and 255 means another account owns the device; any other value is ignored.
            int Result = event.getResult();
            if (Result == 0) {
                myHandler.removeCallbacksAndMessages(null);
                myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL, CONNECTING_DELAY);
            } else if(Result == -1) {
                onDeviceBoundFail(event.getMacAddress());
            } else if ( Result == 255 )
            {
                String sEmail = getResources().getString(R.string.device_ble_bounded_msg);
                sEmail = sEmail.replace("%@", executeAccount(event.getMessage()));

                onDeviceBoundAnotherAccount(event.getMacAddress(), sEmail);
            }
        }


    }

    /**
     * Must run after setContentView, since findViewById searches the current layout.
     */
    void initView() {
        mButton = findViewById(R.id.bleconnect_done);

        mTextView = findViewById(R.id.bleconnect_state);
        mWaiteTextView = findViewById(R.id.bleconnect_waite);
        mPleaseTryAgain = findViewById(R.id.bleconnect_pleasetryagain);

        mConnectedAnotherAccount = findViewById(R.id.bleconnect_connected_another_acount);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_bleconnecting);
        // The root view is looked up after setContentView, so the activity's layout is already
        // set.
        applyInsets(findViewById(R.id.root));


        Intent intent = getIntent();
        // Product type sent with the scan broadcast; doClick overwrites it from the connected
        // device's hardware.
        mPTtype = intent.getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE");
        // Bound to the main looper, so handleMessage and all delayed messages run on the UI
        // thread.
        myHandler = new MyHandler(getMainLooper());
        setActionBarColor(R.color.toolbar_background_color);
        initView();

    }

    @Override
    protected void onDestroy() {
        myHandler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register in onResume, so each resume/pause cycle registers exactly once.
        EventBus.getDefault().unregister(this);
        // Tells local listeners to discard the pending new device, since leaving this screen
        // abandons the add flow.
        Intent intent = new Intent("com.shenzhen.android.cube.addnewdevice_delete");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        // Unbinding also clears mService, which silences service calls from any event still in
        // flight.
        cancelService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a warning; setupService returns early in this case, so no scan starts and no
        // timeout is armed.
        if (!MyApplication.isBLEEnabled()) {
            Toast.makeText(mContext, "Please Open Bluetooth....", Toast.LENGTH_SHORT).show();
        }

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
        // Leaving the screen always ends it, so a later return starts the add flow from the
        // previous screen.
        finish();
    }

    public void doClick(View v) {

        switch (v.getId()) {
            case R.id.bleconnect_done:
                // The cancel path runs only when the button does not read "done" and no device has
                // connected; otherwise the connected device goes on to be renamed.
                if (!mButton.getText().toString().equals(getResources().getString(R.string.done)) && deviceAddr == null) {

                    Intent intent = new Intent("com.shenzhen.android.cube.addnewdevice_delete");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mContext, RenameActivity.class);
                    intent.putExtra("devAddress", deviceAddr);

                    // Maps hardware strings to a product type: "Dia_002" or "cube pro-531" gives
                    // "Cube Pro", "Dia_003" or "shadow-531" gives "Cube Shadow", and anything else
                    // gives "Cube".
                    if ("Dia_002".equals(deviceAddr.getHardware()) || "cube pro-531".equals(deviceAddr.getHardware())) {
                        mPTtype = "Cube Pro";
                    } else if ("Dia_003".equals(deviceAddr.getHardware()) || "shadow-531".equals(deviceAddr.getHardware())) {
                        mPTtype = "Cube Shadow";
                    } else {
                        mPTtype = "Cube";
                    }
                    intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", mPTtype);
                    // The category is looked up in the bound service by the device address.
                    intent.putExtra("category", mService.getCategoryType(deviceAddr.getAddress()));
                    startActivity(intent);

                    // Closes the earlier screens of the add flow so that Back from the rename
                    // screen does not return to them.
                    finishOtherActivity();
                    finish();
                }
                break;

            case R.id.connectBLE_cancel:
            case R.id.connectBLE_cancel_bg:
                if (mService != null) {
                    // Tells the service that the scan ended by user cancel before the screen
                    // closes.
                    mService.Command18_ScanBleTimeout("Cancel");

                }
                finish();
                break;
            case R.id.bleconnect_connected_another_acount:
                // Builds a support email for a device bound to another account, with the account,
                // phone, app version and feedback lines as the body.
                Intent data = new Intent(Intent.ACTION_SENDTO);
                data.setData(Uri.parse("mailto:help@vendor.example"));
                String strSub = this.getString(R.string.answer_helpme_cube_link_another_account);
                data.putExtra(Intent.EXTRA_SUBJECT, strSub);

                String sAccount = getResources().getString(R.string.account);
                String accountInfo = sAccount + " " + DateUtil.readEmailID(mContext);

                String sMobile = getResources().getString(R.string.mobile);
                String mobileInfo = sMobile + " " + MyApplication.getPhoneModel() + " " + Build.VERSION.RELEASE + " " + MyApplication.getPhoneName();

                String sApp = getResources().getString(R.string.app);
                String appInfo = sApp + " " + getVersionInfo(mContext);

                String sNetwork = getResources().getString(R.string.feedback);
                String networkInfo = sNetwork;
                String newLine = "\n";
                // Four labelled lines followed by a blank line, leaving room for the user's own
                // text.
                String extraText = accountInfo + newLine + mobileInfo + newLine + appInfo + newLine + networkInfo + newLine + newLine;

                data.putExtra(Intent.EXTRA_TEXT, extraText);
                try {
                    startActivity(data);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    private void setupService() {
        if (!MyApplication.isBLEEnabled()) {
            return;
        }
        // Dropping any earlier binding first keeps repeated onResume calls from holding two
        // bindings on one connection.
        cancelService();
        final Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(mContext, BleProfileService.class);

        startLocalService(mContext, intent);
        // Starting the service keeps it alive past the unbind; the binding itself provides
        // mService through mServiceConnection.
        mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void cancelService() {
        // mServiceBound is set only while a binding is held, so this guard keeps unbindService
        // from running on a connection that is not bound.
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
            mService = null;
        }
    }

    /**
     * Keeps the bound BLE service and starts scanning once it is connected.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {

            // The binder is cast to the service's local binder, which gives direct access to the
            // service object.
            mService = ((BleProfileService.LocalBinder) service).getService();

            // The scan starts through the handler, so onDeviceScan and the broadcast run as a
            // queued main-thread message.
            myHandler.sendEmptyMessageDelayed(MESSAGE_STARTSCAN, 10);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
        }
    };

    private class MyHandler extends Handler {
        public MyHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STARTSCAN:
                    onDeviceScan();

                    // Arms the scan timeout; if no progress event clears it within 30 s,
                    // onDeviceConnectFail runs.
                    myHandler.sendEmptyMessageDelayed(MESSAGE_FAIL,SCAN_PERIOD);

                    Intent intent = new Intent("com.shenzhen.android.cube.addnewdevice_startscan");
                    intent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", mPTtype);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    if (mService != null) {
                        mService.Command18_PostUpDateScanBle(mPTtype);
                    }

                    break;

                case MESSAGE_FAIL:
                    onDeviceConnectFail();
                    break;

                case MESSAGE_CONNECTING:

                    break;
                default:
            }
        }
    }

    class WaiteTask extends TimerTask {
        /**
         * The counter cycles 1, 2, 3, 0, so at 600 ms per tick the text shows ".", "..", "...", ""
         * and repeats.
         */
        final int cntSum = 4;
        int cnt = 0;

        public void run() {
            // Wraps at 4 to 0, so a line never has more than three dots.
            if (++cnt >= cntSum) {
                cnt = 0;
            }
            StringBuilder strW = new StringBuilder("");
            for (int i = 0; i < cnt; i++) {
                strW.append(".");
            }
            if (waitFlag) {
                // Timer tasks run on the Timer's own thread, so the text change is posted through
                // WaitUi.
                WaitUi(strW.toString());
            }
        }
    }

    /**
     * Stops the dots and shows Done with the connected text; that text later marks the connected
     * state for the failure guards.
     */
    private void onDeviceConnected() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                waitFlag = false;
                mButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.done);
                mTextView.setText(R.string.bleconnect_connected);
                mWaiteTextView.setText("");
            }
        });
    }

    private void onDeviceConnectFail() {
        // Once the connected text is showing, a late timeout is ignored, so a connected device is
        // never reported as failed.
        if (mTextView.getText().toString().equals(getResources().getString(R.string.bleconnect_connected))
                ) {
            return;
        }
        if (mService != null) {
            // Reports the timeout to the service, then broadcasts a delete so listeners drop the
            // device being added.
            mService.Command18_ScanBleTimeout( "TimeOut!");
        }

        Intent intent = new Intent("com.shenzhen.android.cube.addnewdevice_delete");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        runOnUiThread(new Runnable() {
            @Override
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
                // Shows "please try again" and hides the other-account link, which may have been
                // shown by an earlier event.
                mPleaseTryAgain.setVisibility(View.VISIBLE);
                mPleaseTryAgain.setText(R.string.please_try_again);
                mConnectedAnotherAccount.setVisibility(View.GONE);
            }
        });
    }

    private void onDeviceBoundFail(String deviceAddress) {
        // Same guard as in onDeviceConnectFail: binding results are ignored after the screen shows
        // connected.
        if (mTextView.getText().toString().equals(getResources().getString(R.string.bleconnect_connected))
                ) {
            return;
        }

        if (mService != null) {
            mService.Command18_PostUpDateScanBle( "BoundFail!");
        }
        // Unlike a plain timeout, this broadcast carries the address so that only that device is
        // dropped.
        Intent intent = new Intent("com.shenzhen.android.cube.boundnewdevice_fail_delete");
        intent.putExtra("com.shenzhen.android.cube.proximity.EXTRA_DEVICE", deviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                waitFlag = false;
                mButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.back);
                // The status reverts to the scan label with static dots, since the timer has just
                // been stopped.
                mTextView.setText(R.string.scanner_action_scan);
                mWaiteTextView.setText("...");
                mPleaseTryAgain.setVisibility(View.VISIBLE);
                mConnectedAnotherAccount.setVisibility(View.GONE);
            }
        });
    }

    private void onDeviceBoundAnotherAccount(String deviceAddress, String sEmail) {
        // Same connected-text guard as the other failure paths.
        if (mTextView.getText().toString().equals(getResources().getString(R.string.bleconnect_connected))
                ) {
            return;
        }

        if (mService != null) {
            mService.Command18_PostUpDateScanBle( "BoundFail!");
        }
        Intent intent = new Intent("com.shenzhen.android.cube.boundnewdevice_fail_delete");
        intent.putExtra("com.shenzhen.android.cube.proximity.EXTRA_DEVICE", deviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        runOnUiThread(new Runnable() {
            @Override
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
                // Hides "please try again" and shows the masked owner message instead, as a link
                // that opens the support email in doClick.
                mPleaseTryAgain.setVisibility(View.GONE);

                mConnectedAnotherAccount.setText(sEmail);
                mConnectedAnotherAccount.setVisibility(View.VISIBLE);
                // The underline flag is added to the current paint flags.
                mConnectedAnotherAccount.getPaint().setFlags(mConnectedAnotherAccount.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG); //下划线
            }
        });
    }

    /**
     * Resets the screen to searching, hides the button, and restarts the dots animation from a
     * fresh Timer.
     */
    private void onDeviceScan() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mButton.setVisibility(View.INVISIBLE);
                mButton.setText(R.string.re_scan);
                mTextView.setText(R.string.please_searching);
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                // Set before scheduling, because the first tick runs at delay 0 and checks the
                // flag.
                waitFlag = true;
                timer = new Timer();
                WaiteTask waiteTask = new WaiteTask();
                timer.schedule(waiteTask, 0, 600);
            }
        });
    }

    private void onDeviceConnecting() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Only the status text changes; the dots keep running until a result path stops
                // them.
                mTextView.setText(R.string.please_wait);
            }
        });
    }

    /**
     * Posts the text change to the UI thread, since callers run on the Timer thread.
     */
    private void WaitUi(final String strWaite) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWaiteTextView.setText(strWaite);
            }
        });
    }

    /**
     * Finishes the earlier flow screens through their static instance fields, when those are set.
     */
    private final void finishOtherActivity() {
        if (ReadyScanActivity._instance != null) {
            ReadyScanActivity._instance.finish();
        }

        if (NetSelectProductActivity._instance != null) {
            NetSelectProductActivity._instance.finish();
        }
    }

    /**
     * Returns "versionName(build:versionCode)", such as "1.2(build:12)", or an empty string if the
     * package lookup fails.
     */
    private String getVersionInfo(Context context) {
        String appversion = "";
        String sPackageName = context.getPackageName();// 获得包名

        PackageManager pm = context.getPackageManager();// 包管理者
        try {
            // 包相关的所有信息都封装到PackageInfo中
            PackageInfo packageInfo = pm.getPackageInfo(sPackageName, PackageManager.GET_CONFIGURATIONS);
            appversion = packageInfo.versionName + "(build:" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appversion;
    }

    String executeAccount(String sAccount) {
        String[] separated = sAccount.split("@");
        int iCount = separated[0].length();
        StringBuilder sAcc = new StringBuilder(separated[0]);
        return separated[0].substring(0, 1) + "***@" + separated[1];
    }
}
