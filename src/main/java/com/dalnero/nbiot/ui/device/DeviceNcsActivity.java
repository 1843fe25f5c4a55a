/*
 * Shows a firmware update prompt for the device whose mac and imei arrive in the launching intent.
 * BleProfileService is bound only while the screen is in the foreground: onResume binds and
 * onPause unbinds, with mBound keeping the two paired. On connection, the title is filled with the
 * update text and dfuName. The back key is kept from its default handling. The later action,
 * accepted only while the service is connected, records the current time for this mac through
 * DateUtil and closes the screen. A DFU progress listener is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;

public class DeviceNcsActivity extends BaseActivity {
    private String mac, imei, dfuName, fotaType;
    private int needFOTAState, progressBarValue, dfuPosition;
    private ProgressBar fotaProgressBar;
    private TextView fotaPercentContext, fotaOk, fotaLater, fotaContextTV;
    private boolean isClickOk = false;
    private Context mContext;
    private BleProfileService mService;
    private static final String TAG = "DeviceFOTANBActivity";
    private SelfNoTitleSingleButtonDialog completedDialog;
    private String contextMsg;
    private DfuProgressListener mDfuProgressListener;
    /**
     * True from the bind call until the matching unbind, whether or not the connection has
     * completed.
     */
    private boolean mBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_fota);
        mContext = this;
        applyInsets(findViewById(R.id.root));
        mac = getIntent().getStringExtra("mac");
        imei = getIntent().getStringExtra("imei");
        dfuName = getIntent().getStringExtra("dfuName");
        // Normalized to an empty string because String.replace throws on a null replacement in
        // onServiceConnected.
        if (TextUtils.isEmpty(dfuName)) dfuName = "";
        progressBarValue = getIntent().getIntExtra("progressBarValue", 0);
        LogUtils.i(TAG, "NBTrackerA dfuPosition:  "+dfuPosition);
        LogUtils.i(TAG, "NBTrackerA dfuPosition:  "+fotaType);

        initView();
        initData();
        // not registered on EventBus: this class has no @Subscribe method, and EventBus throws on
        // registering such a class (unregister in onDestroy only logs)
        // The listener field is not assigned anywhere in this class, so the value registered here
        // and unregistered in onDestroy is whatever the field holds.
        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the binding each time the screen leaves the foreground. onResume binds again.
        cancelService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupService();
    }

    private void initView() {
        fotaPercentContext = findViewById(R.id.fota_percent);
        fotaProgressBar = findViewById(R.id.progressBar);
        fotaOk = findViewById(R.id.fota_ok);
        fotaLater = findViewById(R.id.fota_later);
        fotaContextTV = findViewById(R.id.fota_context_title);
    }

    /**
     * Ignored until the service is connected. The time is stored in whole seconds: 1700000000123
     * ms becomes 1700000000.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fota_later:
                if (mService == null) {
                    return;
                }
                long timeSeconds = System.currentTimeMillis() / 1000;
                DateUtil.saveDFUErrortime(mContext, mac, timeSeconds);
                finish();


                break;

            default:
                break;
        }
    }

    private void initData() {
        // equals is called on the literal, so a null fotaType matches no branch and contextMsg
        // stays null.
        if ("N52".equals(fotaType)) {
            contextMsg = getResources().getString(R.string.fota_n52_title);
        } else if ("Modem".equals(fotaType)) {
            contextMsg = getResources().getString(R.string.fota_modem_title);
        } else if ("NCS".equals(fotaType)) {
            contextMsg = getResources().getString(R.string.fota_ncs_title);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key is not passed to the superclass handler; all other keys are.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void cancelService() {
        // Unbinding only when a bind was made avoids unbindService throwing for a connection that
        // was never registered.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
            mService = null;
        }
    }

    private void setupService() {
        Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Set at the bind call rather than in onServiceConnected, so an onPause that comes before
        // the connection still unbinds.
        mBound = true;
    }

    /**
     * A field initializer, so it exists before onResume first passes it to bindService.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mService = ((BleProfileService.LocalBinder) service).getService();
            LogUtils.i(TAG, "needFOTAState" + needFOTAState);
            // A literal replace, not String.format. An empty dfuName simply removes the %s
            // placeholder.
            String fotaTitleNew = getResources().getString(R.string.fota_new_txt).replace("%s", dfuName);
            fotaContextTV.setText(fotaTitleNew);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
        }
    };

    /**
     * Builds a filter matching one broadcast action.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_91_dfu");
        return intentFilter;
    }
}
