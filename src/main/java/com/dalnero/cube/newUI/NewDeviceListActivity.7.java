/*
 * Runs the device list screen's rotating notice banner and its pop-up dialogs and alert screens.
 * showPermissionMessage walks a fixed priority chain: Bluetooth connect permission, Bluetooth
 * switch, location service, location permission, missing subscription, then card notice. It shows
 * the first notice whose MyApplication flag is still false. Each show method posts a 5-second
 * callback that sets that flag, hides the banner and calls showPermissionMessage again, so notices
 * play one after another until none is left. Dialog buttons post delayed messages 1003–1005 to
 * mHandler. popSafePlaceAlertActivity uses shared-preference counters to choose between a
 * safe-place alert and an activation alert.
 */
package com.dalnero.cube.newUI;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.ui.SelfGooglePlayDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.UpgradeSuccesssfulDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.ui.device.NBAlertMsgActivity;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripeCurrentPlanActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.nbiot.utils.TextViewUtils;
import java.util.List;

public class NewDeviceListActivity extends BaseFragmentActivity{

    private Context mContext;

    RadioGroup mMapRadioGroup;
    private RelativeLayout mRLPermission;
    private TextView mPermissionTxt;

    /**
     * Receives the delayed messages 1003, 1004 and 1005 that the dialog buttons post, always 500
     * ms after the dialog is dismissed.
     */
    private MyHandler mHandler;
    private TextView edit_list_btn;
    /**
     * Nosubscription, with both nosubscriptionimei and nosubscriptionmac non-null, enables the
     * subscription notice. cradshow, with both cradimei and cradmac non-null, enables the card
     * notice. Each pair is also passed as extras when the notice's link is tapped.
     */
    boolean Nosubscription=false;
    boolean cradshow=false;
    String nosubscriptionimei;
    String nosubscriptionmac;
    /**
     * Passed unchanged as the "defaultCardID" extra to both plan screens.
     */
    String defaultCardID;
    String cradimei,cradmac;

    private SelfGooglePlayDialog googlePlayDialog;
    private SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog;
    private UpgradeSuccesssfulDialog upgradeSuccesssfulDialog;

    private DeviceModelDao deviceModelDao;
    /**
     * Filled by PopSafePlaceFlag with the first device found without safe places. The values stay
     * unchanged when no device matches.
     */
    private String safePlaceIMEI;
    private String safePlaceMac;
    DeviceModel safeDevice;
    /**
     * Any visible instance is dismissed and dropped first, so a new dialog always replaces the old
     * one. OK checks the location service before the app permission, so at most one of the two is
     * handled per tap. If both are fine, OK only closes the dialog.
     */
    private void showGPSOpenDialog() {

        if(selfNoTitleDoubleButtonDialog != null && selfNoTitleDoubleButtonDialog.isShowing()) {
            selfNoTitleDoubleButtonDialog.dismiss();
            selfNoTitleDoubleButtonDialog = null;
        }

        selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        selfNoTitleDoubleButtonDialog.setMessage(R.string.please_open_location_permission_new);
        selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {

                selfNoTitleDoubleButtonDialog.dismiss();
            }
        });
        selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.ok , new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleDoubleButtonDialog.dismiss();
                if(!isCanLocation()){
                    //open system GPS and location settings
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0);
                }else if(!PermissionUtils.checkOpenAppPermission(mContext)){
                    openRequestPermissions();
                }
            }
        });

        selfNoTitleDoubleButtonDialog.show();


    }


    /**
     * Unlike helpMeDialog, this returns without showing anything if isDialogShow() reports another
     * dialog or a rate dialog is already on screen. "No" posts 1003 and "yes" posts 1005.
     */
    private void googlePlayRateDialog() {

        if(isDialogShow()) { return; }

        if(googlePlayDialog != null && googlePlayDialog.isShowing()) { return; }

        googlePlayDialog = new SelfGooglePlayDialog(mContext);
        googlePlayDialog.setMessage(R.string.googleplay_rate_msg);
        googlePlayDialog.setNoOnclickListener(R.string.answer_no_rate, new SelfGooglePlayDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {

                googlePlayDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(1003, 500);
            }
        });
        googlePlayDialog.setYesOnclickListener(R.string.answer_yes_rate , new SelfGooglePlayDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                googlePlayDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(1005, 500);
            }
        });
        googlePlayDialog.show();
        // These run as soon as the dialog is shown, not when it is answered. Simply displaying it
        // stores 100 under "ringtonecnt" and records the display.
        SharedPrefsStrListUtil.saveTargetRingtoneCnt(mContext, "ringtonecnt", 100);
        saveDisplayPlayRate();
    }




    /**
     * Shares the googlePlayDialog field with the rate dialog, so opening this replaces a visible
     * rate or help dialog. "Contact" posts 1004.
     */
    private void helpMeDialog() {

        if(googlePlayDialog != null && googlePlayDialog.isShowing()) {
            googlePlayDialog.dismiss();
            googlePlayDialog = null;
        }

        googlePlayDialog = new SelfGooglePlayDialog(mContext);
        googlePlayDialog.setMessage(R.string.googleplay_help_me);
        googlePlayDialog.setNoOnclickListener(R.string.googleplay_not_now, new SelfGooglePlayDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                googlePlayDialog.dismiss();
            }
        });
        googlePlayDialog.setYesOnclickListener(R.string.googleplay_contact , new SelfGooglePlayDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                googlePlayDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(1004, 500);
            }
        });

        googlePlayDialog.show();

    }


    /**
     * Both branches send the same mailto intent. Only the subject differs: guest mode uses the
     * plain help text, otherwise the stored email id is appended in angle brackets, as in "subject
     * <id>".
     */
    private void sendHelpEmail() {

        if (DateUtil.readGuestMode(mContext)) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:help@vendor.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp));
            startActivity(intent);

        } else {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:help@vendor.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.answer_helpme_ineedhelp) + " <" + DateUtil.readEmailID(mContext) + ">");
            startActivity(intent);
        }
    }


    /**
     * Matches only the Bluetooth adapter state-change broadcast.
     */
    private IntentFilter systemIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Maps a notice's text back to its flag by comparing it with the string resources, so
     * showPermissionMessage skips that notice from then on. Text that matches none of them changes
     * nothing.
     */
    public void setShowState (String strings) {
        if(strings.equals(getString(R.string.bluetooth_connect_perssopm_tips))){
            MyApplication.ble_connect_permission = true;
        }
        else  if(strings.equals(getString(R.string.bluetooth_off))){
            MyApplication.ble_switch = true;
        }
        else  if(strings.equals(getString(R.string.location_permission_off))){
            MyApplication.location_switch = true;
        }
        else  if(strings.equals(getString(R.string.no_subscription_tips))){
            MyApplication.no_subscriotion = true;
        }
        else  if(strings.equals(getString(R.string.card_info))){
            MyApplication.cilkcrad = true;
        }

    }
    /**
     * true hides the radio group with INVISIBLE, so it keeps its layout space. false removes the
     * edit button with GONE.
     */
    public void setShow(boolean UPDATE_WIFIANDV) {
        if(UPDATE_WIFIANDV){
            edit_list_btn.setVisibility(View.VISIBLE);
            mMapRadioGroup.setVisibility(View.INVISIBLE);
        }else {
            edit_list_btn.setVisibility(View.GONE);
            mMapRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The order of this chain sets the display priority. The Bluetooth-switch notice also needs
     * connect permission, so the permission notice always comes first. Both location checks share
     * location_switch, so once either has shown, the other is skipped. Example: permission
     * granted, Bluetooth off, ble_switch false gives the bluetooth_off notice. 5 s later
     * ble_switch is true and the re-run moves on to location. When nothing qualifies, the banner
     * is hidden.
     */
    private void showPermissionMessage() {
        //bluetooth permission.
        LogUtils.i("NewDeviceListActivity","ble_connect_permission==" + MyApplication.ble_connect_permission);
        if(!isBleConnPermission() && !MyApplication.ble_connect_permission){
            showBleConPermissionMessage(R.string.bluetooth_connect_perssopm_tips);
            LogUtils.i("NewDeviceListActivity","showBleConPermissionMessage");

        }else  if(!MyApplication.isBLEEnabled() && !MyApplication.ble_switch &&  isBleConnPermission()){
            showBleSwitchPermissionMessage(R.string.bluetooth_off);
        }
        else if(!isCanLocation() && !MyApplication.location_switch){
            showLocationSwitchPermissionMessage(R.string.location_service_off);

        }
        else if(!PermissionUtils.checkOpenAppPermission(mContext) && !MyApplication.location_switch){
            showLocationPermissionMessage();
        }else if(Nosubscription && !MyApplication.no_subscriotion && nosubscriptionmac!=null && nosubscriptionimei !=null){
            showSubscriptionMessage();
        }else if(cradshow && !MyApplication.cilkcrad && cradimei !=null &&cradmac !=null){
            showCardExpiryMessage();

        }else {
            mRLPermission.setVisibility(View.GONE);
        }
    }

    /**
     * Timed pattern used by every notice: set text, show, then after 5000 ms mark the flag, hide
     * and re-evaluate. Setting the flag before the re-call is what moves the chain forward.
     * Without it, the same notice would reappear every 5 seconds.
     */
    private void showBleSwitchPermissionMessage(int tips) {
        mPermissionTxt.setText(tips);
        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.ble_switch = true;
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);
    }

    /**
     * Same timed pattern, marking ble_connect_permission on expiry.
     */
    private void showBleConPermissionMessage(int tips) {
        mPermissionTxt.setText(tips);
        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.ble_connect_permission = true;
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);
    }

    /**
     * Same timed pattern for the location service notice, marking location_switch on expiry.
     */
    private void showLocationSwitchPermissionMessage(int tips) {
        mPermissionTxt.setText(tips);
        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.location_switch = true;
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);
    }

    private void showNotificationsSwitchPermissionMessage(int tips) {
        mPermissionTxt.setText(tips);
        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.location_switch = true;
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);

    }
    /**
     * Styling is applied only where indexOf finds the substring (>= 0); a missing substring leaves
     * that part plain. The type phrase is bolded, and the policy phrase is both blue and bold.
     * Example: a type phrase of length 5 found at index 10 gets a bold span covering 10 up to 15,
     * exclusive.
     */
    private void showLocationPermissionMessage() {
        String message = getString(R.string.location_permission_off);
        String type = getString(R.string.location_permission_type);
        String policy = getString(R.string.location_permission_api_29_after_deny_privcay);

        SpannableString textSpan = new SpannableString(message);
        int start = message.indexOf(type);
        int end = 0;
        if(start >= 0) {
            end = type.length() + start;
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);// 加粗
            textSpan.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        start = message.indexOf(policy);
        if(start >= 0) {
            end = policy.length() + start;
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_main_blue));
            textSpan.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);// 加粗
            textSpan.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mPermissionTxt.setText(textSpan);

        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                MyApplication.location_switch = true;
                //hide tips
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);


    }


    /**
     * The banner is made visible and its timer started before the text is set; both happen in the
     * same UI pass.
     */
    private void showSubscriptionMessage() {
        mRLPermission.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                MyApplication.no_subscriotion = true;
                //hide tips
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);

        String fullText = getResources().getString(R.string.no_subscription_tips);
        String hearkText = getResources().getString(R.string.about_subscription);
        SpannableString textSpan = new SpannableString(fullText);
        // The link passed to TextViewUtils starts one character before the about_subscription
        // phrase within the full notice text.
        int indexFristHeard = fullText.indexOf(hearkText);

        TextViewUtils.setSpan(mPermissionTxt,R.string.no_subscription_tips,true,R.color.color_main_blue,indexFristHeard-1,-1,15,new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap after the IMEI or MAC has been cleared does nothing.
                if(nosubscriptionimei ==null || nosubscriptionmac == null){
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("mac",nosubscriptionmac);
                intent.putExtra("imei",nosubscriptionimei);
                intent.putExtra("defaultCardID",defaultCardID);
                intent.setClass(mContext, NewDeviceStripeChoosePlanActivity.class);
                startActivity(intent);
            }
        });


    }



    /**
     * Two timers run here: the usual 5-second one that marks cilkcrad, and a 50-second one from
     * hidePermissionMessageAfterDelay. The link offset is taken from the about_credit_card_desc
     * text, while the span is applied to card_info.
     */
    private void showCardExpiryMessage() {
        mRLPermission.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.cilkcrad = true;
                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },5000);
        String fullText = getResources().getString(R.string.about_credit_card_desc);
        String hearkText = getResources().getString(R.string.about_credit_card);
        hidePermissionMessageAfterDelay();
        SpannableString textSpan = new SpannableString(fullText);
        int indexFristHeard = fullText.indexOf(hearkText);

        TextViewUtils.setSpan(mPermissionTxt,R.string.card_info,true,R.color.color_main_blue,indexFristHeard-1,-1,15,new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                // Like the subscription link, this does nothing unless both identifiers are
                // present. Tapping opens the current-plan screen instead of plan choice.
                if(cradimei ==null || cradmac == null){
                    return;
                }
                intent.putExtra("mac",cradmac);
                intent.putExtra("imei",cradimei);
                intent.putExtra("defaultCardID",defaultCardID);
                intent.setClass(mContext, NewDeviceStripeCurrentPlanActivity.class);
                startActivity(intent);

            }
        });



    }


    /**
     * Hides the banner and re-runs the chain after 50000 ms without setting any flag. Whatever
     * notice is then first unmarked is shown, which may be one already cleared by the 5-second
     * timer's re-run.
     */
    private void hidePermissionMessageAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mRLPermission.setVisibility(View.GONE);
                showPermissionMessage();
            }
        },50000);
    }


    /**
     * String.replace swaps every literal "%s" in the resource for textMessage; no format arguments
     * are applied.
     */
    private void ShowUpgradeSUess(String textMessage)   {

        if(upgradeSuccesssfulDialog  != null && upgradeSuccesssfulDialog.isShowing()) {
            upgradeSuccesssfulDialog.dismiss();
        }

        String fullString = getResources().getString(R.string.fota_n91_sueccess);
        String storeString = fullString.replace("%s", textMessage);

        upgradeSuccesssfulDialog = new UpgradeSuccesssfulDialog(mContext);
        upgradeSuccesssfulDialog.setMessage(storeString);
        upgradeSuccesssfulDialog.show();

        // Dismisses whichever dialog the field holds 5 s later. If another call replaced the field
        // in the meantime, the newer dialog is the one closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                upgradeSuccesssfulDialog.dismiss();
            }
        },5000);

    }

    /**
     * Resetting KEY_NB_PUSH_ACTIVATION_CNT to 0 makes popSafePlaceAlertActivity's activationCnt >
     * 0 test fail until the count rises again.
     */
    public void popActivationAlertActivity() {

        Intent intent = new Intent(this, NBAlertMsgActivity.class);
        intent.putExtra("title", getString(R.string.activation_alert_title));
        intent.putExtra("msg", getString(R.string.activation_alert));
        intent.putExtra("img_id", R.drawable.img_activaction_msg);
        startActivity(intent);

        // clear the activation count
        SharedPreferencesHelper.getInstance(mContext).put("KEY_NB_PUSH_ACTIVATION_CNT", 0);

    }

    /**
     * Example: popCnt 2, and PopSafePlaceFlag finds a device with no safe places. The count is
     * saved as 3 along with a timestamp in seconds, and the alert opens with that device's IMEI
     * and MAC. When no device qualifies, or popCnt has reached 4, the activation alert may show
     * instead.
     */
    private void popSafePlaceAlertActivity() {

        int popCnt = SharedPreferencesHelper.getInstance(mContext).getInt2("popSafePlaceCnt");
        int activationCnt = SharedPreferencesHelper.getInstance(mContext).getInt2("KEY_NB_PUSH_ACTIVATION_CNT");

        LogUtils.i("popCnt",""+popCnt);

        // the safe place alert is shown at most four times
        if(popCnt < 4) {

            if (PopSafePlaceFlag(popCnt)) {

                // The count and timestamp are saved before the workingMode check, so a device in
                // "Car" mode still uses up one of the four pops even though no alert opens.
                popCnt ++;
                SharedPreferencesHelper.getInstance(mContext).put("popSafePlaceCnt", popCnt);
                long timeStamp = System.currentTimeMillis() / 1000;
                SharedPreferencesHelper.getInstance(mContext).put("popSafePlaceTimeStamp", timeStamp);

                if(!TextUtils.isEmpty(safePlaceIMEI)) {

                    safeDevice = deviceModelDao.queryByImei(safePlaceIMEI);

                    if (safeDevice.workingMode.equals("Car")) {
                        return;
                    }

                    Intent intent = new Intent(this, NBAlertMsgActivity.class);
                    intent.putExtra("title", getString(R.string.safeplace_state));
                    intent.putExtra("msg", getString(R.string.safe_palce_settngs_alter));
                    intent.putExtra("img_id", R.drawable.img_safeplace_msg);
                    intent.putExtra("imei", safePlaceIMEI);
                    intent.putExtra("mac", safePlaceMac);
                    startActivity(intent);
                }

            } else {
                // The activation alert opens only when activationCnt is positive and safeDevice's
                // hardware is neither of the two listed models.
                if(activationCnt > 0) {

                    if (!safeDevice.hardware.equals("CUBE_GPS_PRO_S_G32") && !safeDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
                        popActivationAlertActivity();
                    }
                }
            }

        } else {
            if(activationCnt > 0) {

                if (!safeDevice.hardware.equals("CUBE_GPS_PRO_S_G32") && !safeDevice.hardware.equals("CUBE_GPS_PRO_S_M64")) {
                    popActivationAlertActivity();
                }
            }
        }

    }
    /**
     * Scans every device and stops at the first one where StripeCreateDateOver(popCnt, device,
     * stored pop timestamp) holds and safePlaces is null or empty. That device's IMEI and MAC are
     * recorded before true is returned. The timestamp is re-read for each device.
     */
    private boolean PopSafePlaceFlag(int popCnt) {
        List<DeviceModel> nbDevices = deviceModelDao.queryForAll();
        LogUtils.i("NewDeviceListActivity", " StripeCreateDateOverA PopSafePlaceFlag: ");

        boolean safePlaceFlag = false;
        for(DeviceModel device : nbDevices) {
            LogUtils.i("NewDeviceListActivity", "nbDevices" + device.toString());
            if(StripeCreateDateOver(popCnt, device, getSafePlacePopTimeStamp() )) {

                if(device.safePlaces == null || device.safePlaces.size() == 0 ){

                    safePlaceFlag = true;
                    safePlaceIMEI = device.imei;
                    safePlaceMac =  device.mac;
                    break;
                }
            }
        }

        return safePlaceFlag;
    }

}
