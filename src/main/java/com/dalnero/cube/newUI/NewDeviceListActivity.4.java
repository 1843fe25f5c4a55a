/*
 * Main device-list screen. It routes taps on the scan, edit and About controls, and checks
 * Bluetooth, location, permissions and the email log-in state from the nullable BleProfileService
 * before opening product selection. Two EventBus subscribers, running on the main thread, drive
 * the network flow. An auto log-in result triggers a device-list request. A device-list result
 * rescans the stored devices for a missing subscription and then posts a sync request. Other
 * events handle a bad session, a finished firmware update and DFU errors. The dialog fields are
 * reused, and any dialog still showing is dismissed before a new one replaces it.
 */
package com.dalnero.cube.newUI;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.activity.NetReadyCreateSignInActivity;
import com.dalnero.cube.activity.NetSignInActivity;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfHelpDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.cube.utility.PermissionUtil;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.utils.PushUtils;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;

public class NewDeviceListActivity extends BaseFragmentActivity {
    /**
     * Used only by the edit button branch of doClick, which hides the edit button first and then
     * calls onEditeDevice.
     */
    private NewDeviceListActivity.OnDeviceListener deviceListener;
    private TextView edit_list_btn;
    private SelfHelpDialog selfHelpDialog;
    private SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    /**
     * Passed to PermissionUtils.requestPermissionsResult for request codes 98, 99 and 100; its
     * grant callback does nothing.
     */
    public PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {

        }
    };
    private Context mContext;
    /**
     * May be null, so every method that uses it checks for null first and returns or skips that
     * work.
     */
    private BleProfileService mService;
    /**
     * These three fields are written only by the "get devices list result" handler. They are reset
     * to null and false before each scan, so results from an earlier list never carry over.
     */
    String nosubscriptionimei;
    String nosubscriptionmac;
    String mac;
    boolean Nosubscription = false;
    /**
     * Selects the device whose hardware decides the product type shown in About; reset to 0 when
     * no device exists at this index.
     */
    private int deviceIndex;
    private static NewDeviceListActivity instance;
    private NewDeviceListActivity.ScannerApi scannerApi;
    private DeviceModelDao deviceModelDao;

    /**
     * The checks run in a fixed order, and the first one that fails shows its prompt and stops.
     * For example, with Bluetooth and location both off, only the Bluetooth request appears; the
     * location dialog shows on a later tap. Product selection opens only after every check passes.
     */
    private void onScanDevice(boolean isEmailLogin) {
        if (mService == null) {
            return;
        }
        // The device limit is checked first, so a full list shows the toast even when Bluetooth or
        // permissions are also missing. With LINK_DEVICE_MAX devices linked, size equals the limit
        // and the method stops here.
        if (mService.getBLEDeviceList().size() >= BleProfileService.LINK_DEVICE_MAX) {
            Toast.makeText(mContext, R.string.had_max_device, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!MyApplication.isBLEEnabled()) {
            showBTEnableDialog();
        } else if (!isCanLocation()) {
            showGPSOpenDialog();
        } else if (!PermissionUtils.checkOpenNBPermission(mContext)) {
            openRequestPermissionsAPI28();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (!PermissionUtils.checkOpnOnlyBleScanPermission(mContext))) {
            PermissionUtil permUtil = new PermissionUtil();
            permUtil.checkPermissions(activity);
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, NewNetSelectProductActivity.class);
            intent.putExtra("Email_Login", isEmailLogin);
            startActivity(intent);
        }
    }

    public void doClick(View view) {
        // The icon and its background view share each case, so a tap on either one acts the same.
        switch (view.getId()) {
            case R.id.edit_list_btn:
                edit_list_btn.setVisibility(View.GONE);
                deviceListener.onEditeDevice();
                break;

            case R.id.features_blescan:
            case R.id.features_blescan_bg:
                if (mService == null) {
                    return;
                }
                // Only 0, -1, -255 and -100 have branches. 0 opens product selection, -1 shows a
                // no-internet dialog, -255 posts an auto log-in retry with the stored credentials,
                // and -100 shows the verify-email dialog. Any other value only reaches Verified,
                // which receives the state as a string, for example "-1".
                int state = mService.getEmailLogInState();
                Verified(state + "");
                if (state == 0) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, NewNetSelectProductActivity.class);
                    intent.putExtra("Email_Login", mService.getEmailLogIn());
                    startActivity(intent);
                } else if (state == -1) {
                    //网络连接异常，提示用户不能添加orbik设备
                    if (null != selfNoTitleSingleButtonDialog && selfNoTitleSingleButtonDialog.isShowing()) {
                        selfNoTitleSingleButtonDialog.dismiss();
                    }
                    Resources mResources = getResources();
                    String message = mResources.getString(R.string.no_connect_to_internet_add_orbit);
                    selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
                    selfNoTitleSingleButtonDialog.setMessage(message);
                    selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            selfNoTitleSingleButtonDialog.dismiss();
                        }
                    });
                    selfNoTitleSingleButtonDialog.show();
                } else if (state == -255) {
                    // The retry event carries the email ID and password read back through DateUtil
                    // and is posted for whichever subscriber handles auto log-in.
                    MessageEvent messageEvent = new MessageEvent("DeviceListActivity doClick");
                    messageEvent.setRequest("request auto log in");
                    messageEvent.setType("errorSetAutoLogIn");
                    messageEvent.setEmailMessage(new EmailMessage(DateUtil.readEmailID(mContext),
                            DateUtil.readEmailPassword(mContext)));
                    EventBus.getDefault().post(messageEvent);
                } else if (state == -100) {
                    if (null != selfHelpDialog && selfHelpDialog.isShowing()) {
                        selfHelpDialog.dismiss();
                    }
                    Resources mResources = getResources();
                    String message = mResources.getString(R.string.verify__email_to);
                    selfHelpDialog = new SelfHelpDialog(mContext, DateUtil.readEmailID(mContext));
                    selfHelpDialog.setMessage(message);
                    selfHelpDialog.setHelpMessage("");
                    // The dialog's "no" button is labelled resend: it posts a resend-verification
                    // request and then closes the dialog.
                    selfHelpDialog.setNoOnclickListener(R.string.net_verify_resend_info, new SelfHelpDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            MessageEvent messageEvent = new MessageEvent("");
                            messageEvent.setRequest("request resend verify");
                            EventBus.getDefault().post(messageEvent);
                            selfHelpDialog.dismiss();
                        }
                    });
                    selfHelpDialog.setYesOnclickListener(R.string.ok, new SelfHelpDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            selfHelpDialog.dismiss();
                        }
                    });
                    // Tapping the help text opens a mail composer through ACTION_SENDTO with a
                    // mailto URI and a subject taken from resources.
                    selfHelpDialog.setHelpMessageclickListener(new SelfHelpDialog.onHelpMessageclickListener() {
                        @Override
                        public void onHelpClick() {
                            selfHelpDialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:info@support.example"));
                            String subject = mContext.getString(R.string.verify_your_email_help);
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            mContext.startActivity(intent);
                        }
                    });
                    selfHelpDialog.show();

                    // Posted right after the dialog is shown, so the verification check is
                    // requested while the user is still reading it.
                    MessageEvent messageEvent = new MessageEvent("");
                    messageEvent.setRequest("request checked verified");
                    EventBus.getDefault().post(messageEvent);
                }
                break;

            case R.id.features_appabout:
            case R.id.features_appabout_bg:
                // About always opens. The product-type extra is added only when the service exists
                // and has a device at deviceIndex.
                Intent aboutIntent = new Intent();
                aboutIntent.setClass(mContext, NewAboutActivity.class);
                if (mService != null) {
                    BleConnStateData topbean = mService.getDeviceManager(deviceIndex);
                    if (topbean != null) {
                        String hardware = topbean.getHardware();
                        String typeName = getProductType(hardware);
                        aboutIntent.putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", typeName);
                    } else {
                        // Resetting to 0 makes the next About tap look at the first device slot.
                        deviceIndex = 0;
                    }
                }
                startActivity(aboutIntent);
                break;
        }
    }

    /**
     * Finishes the activity with a long toast when the system lacks the Bluetooth LE feature.
     */
    private void ensureBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * On Android 12 and later, the enable request with request code 2 is started only if
     * BLUETOOTH_CONNECT is already granted. Otherwise nothing is shown. Earlier versions always
     * start it.
     */
    private void showBTEnableDialog() {
        Intent enablejntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(enablejntent, 2);
            }
        } else {
            startActivityForResult(enablejntent, 2);
        }

    }

    /**
     * Collects connection-state, find-button, RSSI, rating, popup and firmware-update-readiness
     * broadcast actions into one filter; registration is left to the caller.
     */
    private IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_FINBUTTON_STATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE");
        intentFilter.addAction("com.shenzhen.android.cube.ready_dfu");
        intentFilter.addAction("com.dalnero.cube.BROADCAST_POPUP_CUBEPRO");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_RSSI_VALUE");
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_dfu");
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_91_dfu");
        intentFilter.addAction("com.shenzhen.android.cube.ready_nb_v2_ncs");
        return intentFilter;
    }

    private void showSettingsGPSAlert() {
        // Any showing instance is dismissed and cleared so only one location prompt exists at a
        // time.
        if (null != selfNoTitleDoubleButtonDialog && selfNoTitleDoubleButtonDialog.isShowing()) {
            selfNoTitleDoubleButtonDialog.dismiss();
            selfNoTitleDoubleButtonDialog = null;
        }

        selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        selfNoTitleDoubleButtonDialog.setMessage(R.string.gps_settings_info);
        selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        // The "yes" button closes the dialog and opens the system location-source settings.
        selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });
        selfNoTitleDoubleButtonDialog.show();
    }


//for battery optimize


    private int checkBatteryNotOptimize() {
        // Returns 0 when no prompt is needed, 1 when a non-Samsung device is not exempt, and 2
        // when a Samsung device is not exempt and has never been prompted. For example, a Samsung
        // phone under optimization with no saved flag gives 2; once savePopRequestBatteryOptimize
        // has run, it gives 0. A non-Samsung phone gives 1 on every call until the app is exempt.
        String brand = Build.BRAND;

        // The brand is lowercased so that any capitalisation of the name matches.
        if (brand.toLowerCase().contains("samsung")) {
            if (requestBatteryNotOptimize() > 0) {
                //有需要显示
                if (readPopRequestBatteryOptimize()) {
                    //弹过对话框了就不再弹
                    return 0;
                } else {
                    return 2;
                }
            } else {
                //不需要显示
                return 0;
            }
        } else {
            return requestBatteryNotOptimize();
        }
    }

    /**
     * Returns 1 when the package is not on PowerManager's ignore-battery-optimizations list,
     * otherwise 0.
     */
    private int requestBatteryNotOptimize() {
        // 检查当前应用是否在ignore而非restrict列表里
        String packageName = mContext.getPackageName();
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Does nothing when the service is not bound.
     */
    private void reportServiceKillCount() {
        if (mService == null) {
            return;
        }
        mService.Command31_ReportServiceKillCount();
    }

    /**
     * Writes the same preferences file and key that readPopRequestBatteryOptimize reads. Only true
     * is ever stored, so the Samsung prompt stays suppressed once the flag is written.
     */
    private void savePopRequestBatteryOptimize() {
        SharedPreferences.Editor editor;
        editor = mContext.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit();
        editor.putBoolean("PopRequestBatteryOptimize", true);
        editor.apply();
    }

    /**
     * Defaults to false, so a fresh install counts as not yet prompted.
     */
    private boolean readPopRequestBatteryOptimize() {
        SharedPreferences preferences;
        preferences = mContext.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        return preferences.getBoolean("PopRequestBatteryOptimize", false);
    }

    /**
     * Closes the sign-in screens through their static _instance references when they are still
     * set.
     */
    private final void finishOtherActivity() {

        if (NetSignInActivity._instance != null) {
            NetSignInActivity._instance.finish();
        }
        if (NetReadyCreateSignInActivity._instance != null) {
            NetReadyCreateSignInActivity._instance.finish();
        }
    }

    /**
     * Sticky, so the last posted MessageEvent is delivered on registration even if it was posted
     * before this screen subscribed. Events without a request string are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        final String request = event.getRequest();
        if (request == null) {
            return;
        }

        // After the upgrade-success display, the stored version record for that MAC is removed.
        if ("show ncs sueccess".equals(request)) {
            String mac = event.getMac();
            ShowUpgradeSUess(event.getType());
            DateUtil.removeDeviceVersion(mContext, mac);
        }

      else if ("logout result".equals(request)) {

            int state = event.getResult();
            // Only a result of 0 leads to the sign-in screen; any other result leaves the user
            // here.
            if (state == 0) {
                Intent intent = new Intent(mContext, NetReadyCreateSignInActivity.class);
                startActivity(intent);

            }
        } else if ("get devices list result".equals(request)) {
            // A device counts as unsubscribed when nbCurrentSubscription is null, both imei and
            // mac are non-empty, and MyApplication.no_subscriotion is false. For example, with [A
            // subscribed, B unsubscribed, C unsubscribed], the loop ends with Nosubscription true
            // and C's mac and imei stored, because the last match overwrites earlier ones.
            allRecordsDeviceState();
            deviceModelDao = new DeviceModelDao(mContext);
            List<DeviceModel> list = deviceModelDao.queryForAll();
            nosubscriptionmac = null;
            nosubscriptionimei = null;
            Nosubscription = false;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).nbCurrentSubscription == null && !TextUtils.isEmpty(list.get(i).imei) && !TextUtils.isEmpty(list.get(i).mac)) {
                    if (!MyApplication.no_subscriotion) {
                        Nosubscription = true;
                        LogUtils.i("Nosubscription", list.get(i).toString());
                        nosubscriptionmac = list.get(i).mac;
                        nosubscriptionimei = list.get(i).imei;
                    }
                }
            }

            // The permission message runs after the subscription fields are refreshed, and only
            // then is the sync request posted.
            showPermissionMessage();
            MessageEvent messageEvent = new MessageEvent("");
            messageEvent.setRequest("request sync devices list");
            EventBus.getDefault().post(messageEvent);

        } else if ("get auto log in".equals(request)) {

            // A successful auto log-in is followed immediately by a device-list request tagged
            // with this screen as its type.
            MessageEvent messageEvent = new MessageEvent("");
            messageEvent.setRequest("request get devices list");
            messageEvent.setType("DeviceListActivity_4");
            EventBus.getDefault().post(messageEvent);
        }
        //内部数据有问题
        else if ("cookis_errey".equals(request)) {
            // A bad session clears the Zendesk identity with a null JWT, unregisters push from
            // Zendesk and sends the user to sign-in. The NetMessageEvent subscriber does the same.
            Intent intent = new Intent(mContext, NetReadyCreateSignInActivity.class);
            startActivity(intent);
            Zendesk.INSTANCE.setIdentity(new JwtIdentity(null));
            PushUtils.unregisterWithZendesk();
        }
        //验证ready创建用户流程
        else if ("request ready devices list".equals(request)) {
            // Acts only when the email log-in state is 0. It then stops the ready timer, saves the
            // ready-sync flag as false for the current email ID and asks for the old device list.
            if (mService == null) {
                return;
            }

            if (mService.getEmailLogInState() == 0) {
                readyReadDevicesListTimerStop();
                DateUtil.saveCreateEmailIDReadySync(mContext, mService.emailID(), false);
                MessageEvent messageEvent = new MessageEvent("");
                messageEvent.setRequest("request get old devices list");
                messageEvent.setType("DeviceListActivity_5");
                EventBus.getDefault().post(messageEvent);
            }
        }
    }

    /**
     * Not sticky: only NetMessageEvents posted while this screen is registered are received.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent event) {
        final String request = event.getRequest();
        if (request == null) {
            return;
        }

        if ("broad disconnect device lost address".equals(request)) {
            // This local shadows the field, so the field keeps its value. An index of -1 skips the
            // state update.
            int deviceIndex = event.getArg1();
            if (deviceIndex != -1 && mService != null) {
                BleConnStateData bean = mService.getDeviceManager(deviceIndex);
                onDeviceState(bean);
            }
        }
        //内部数据有问题
        else if ("cookis_errey".equals(request)) {
            Intent intent = new Intent(mContext, NetReadyCreateSignInActivity.class);
            startActivity(intent);
            Zendesk.INSTANCE.setIdentity(new JwtIdentity(null));
            PushUtils.unregisterWithZendesk();
        } else if ("request unbound nb device ".equals(request)) {
            showPermissionMessage();
            getStripePayment();
            LogUtils.i("EVENTBUS_REQUEST_UNBOUND_NB_DEVICE", "EVENTBUS_REQUEST_UNBOUND_NB_DEVICE");
        }
        else if ("broad connect device current address".equals(request)) {
            if (mService != null) {
                // Refreshes the state of every device slot from 0 to bleMangerLength() - 1.
                for (int position = 0; position < mService.bleMangerLength(); position++) {
                    BleConnStateData topbean = mService.getDeviceManager(position);
                    onDeviceState(topbean);
                }
            }
        }

        // A separate if, not part of the chain above, compared against a localized string
        // resource, so the request must equal that string in the current locale. The MAC is saved
        // through DateUtil even when the service is null.
        if (getResources().getString(R.string.dfu_occur_error).equals(request)) {

            if (mService != null) {
                mService.Command28_ReportDFUError(event.getMessage(), event.getMacAddress());
            }
            DateUtil.saveDFUError(mContext, event.getMacAddress());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The three request codes are handled identically; any other code is ignored.
        if (requestCode == 100) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        } else if (requestCode == 98) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        } else if (requestCode == 99) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        }

    }

    /**
     * Returns the static field as it stands, which is null until assigned.
     */
    public static NewDeviceListActivity getInstance() {
        return instance;
    }

    /**
     * Must run before scanTimer is posted, because the timer is null until this method creates it.
     * When the timer fires, it stops the scan with true. On Android 12 and later it does so only
     * if BLUETOOTH_SCAN is granted.
     */
    private void DialogDfuInital() {
        scannerApi = scannerApi21;
        application = MyApplication.getInstance();
        isScanning = false;
        scanTimer = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                        stopDeviceScan(true);
                    }
                } else {
                    stopDeviceScan(true);
                }
            }
        };
    }

    MyApplication application;
    /**
     * Cleared by DialogDfuInital; scanTimer is built there as well.
     */
    private boolean isScanning = false;
    private Runnable scanTimer;

}
