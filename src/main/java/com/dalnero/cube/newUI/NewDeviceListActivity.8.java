/*
 * Decides when the device list should show reminder dialogs and a banner, and shows them. It draws
 * on the stored device models, on counters and timestamps kept in SharedPreferencesHelper, and on
 * Stripe payment data from the server. Check methods such as PopResetFlag, popOTAAlertDialog and
 * StripeCreateDateOver only report whether a prompt is due. The show methods build the dialog and,
 * for the OTA alert, advance the counter and timestamp that the next check reads. Each dialog
 * field is replaced on every show, and any older one still on screen is dismissed first.
 */
package com.dalnero.cube.newUI;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.SelfSingleButtonTwoDialog;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripeCurrentPlanActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.nbiot.utils.StringsubstrUtil;
import com.dalnero.nbiot.utils.TextViewUtils;
import com.belveria.baselibrary.util.TimeUtil;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stripe.android.model.PaymentMethod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceListActivity extends BaseFragmentActivity {

    /**
     * Context for every dialog, preference lookup, permission request and API call here, so it
     * must be assigned before any of these methods runs.
     */
    private Context mContext;

    private SelfSingleButtonTwoDialog selfSingleButtonDialog;


    private OnDeviceListener deviceListener;
    private static NewDeviceListActivity instance;
    /**
     * Local store of device models; each check reads the full list with queryForAll rather than
     * keeping a cached copy.
     */
    private DeviceModelDao deviceModelDao;

    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

    /**
     * Returns true at most once per device mac. A device qualifies when it is CUBE_GPS_V2, its
     * version from StringsubstrUtil.getUpgread is 67 or lower, its current subscription was
     * created more than 3600 seconds ago, and it has not uploaded M2M data. A subscription created
     * 7200 seconds ago passes that check; one created 1800 seconds ago does not. The first device
     * with an empty hardware or ncsVersion ends the scan, so the devices after it go unchecked on
     * that call.
     */
    private boolean PopResetFlag() {

        List<DeviceModel> list = deviceModelDao.queryForAll();
        boolean flagIsPop = false;
        if (list.size() > 0) {
            for (DeviceModel model : list) {
                if (TextUtils.isEmpty(model.hardware) || TextUtils.isEmpty(model.ncsVersion)) {
                    break;
                }
                if (model.hardware.equals("CUBE_GPS_V2") && !TextUtils.isEmpty(model.ncsVersion)) {
                    int ncsFotaVersion = StringsubstrUtil.getUpgread(model.ncsVersion, model.carriers);
                    LogUtils.i("NewDeviceListActivity", "ncsFotaVersion==" + ncsFotaVersion);
                    if (ncsFotaVersion <= 67 && model.nbCurrentSubscription != null) {

                        // Divided by 1000 so that both sides of the difference are in seconds.
                        long timeStamp = TimeUtil.gmtToLocalTimeStamp(model.nbCurrentSubscription.createDate) / 1000;
                        long difTimeStamp = (System.currentTimeMillis() / 1000) - timeStamp;

                        boolean reflag = SharedPreferencesHelper.getInstance(mContext).getBoolean(model.mac + "ResetTips");
                        LogUtils.i("NewDeviceListActivity", "createdata=" + timeStamp + "resttime" + difTimeStamp + "flag==" + reflag);
                        if (difTimeStamp > 60 * 60 && !model.isUploadM2MData && !reflag) {
                            // The flag is stored before returning, so this mac never triggers the
                            // prompt again.
                            SharedPreferencesHelper.getInstance(mContext).put(model.mac + "ResetTips", true);
                            flagIsPop = true;
                            break;
                        }

                    }
                }
            }
        }
        return flagIsPop;
    }


    /**
     * Callback for the device list's edit action, registered through setEditButtonListener.
     */
    public interface OnDeviceListener {

        void onEditeDevice();
    }


    private SelfNoTitleDoubleButtonDialog PermissionsTtiosButtonDialog;

    /**
     * Requests the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions through XXPermissions.
     * Only a permanent denial (do not ask again) leads to a dialog that can send the user to the
     * permission settings page; a plain denial runs just the default onDenied.
     */
    public void cheNearbyDevicePermission() {
        XXPermissions.with(mContext)//权限申请
                .permission("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {

                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                        //当用户勾选不再询问的时候，弹框说明去设置界面允许权限
                        if (doNotAskAgain) {
                            String message = getResources().getString(R.string.please_open_nearbydevice);
                            // If a dialog from an earlier denial is still showing, it is closed
                            // and the startscan_onopen local broadcast is sent, only in that case,
                            // before a new dialog takes its place.
                            if (PermissionsTtiosButtonDialog != null && PermissionsTtiosButtonDialog.isShowing()) {
                                PermissionsTtiosButtonDialog.dismiss();
                                PermissionsTtiosButtonDialog = null;
                                Intent startscan_onopen_action = new Intent("com.shenzhen.android.cube.startscan_onopen");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(startscan_onopen_action);
                            }
                            PermissionsTtiosButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
                            PermissionsTtiosButtonDialog.setMessage(message);
                            PermissionsTtiosButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
                                @Override
                                public void onNoClick() {
                                    PermissionsTtiosButtonDialog.dismiss();
                                }
                            });
                            PermissionsTtiosButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
                                @Override
                                public void onYesClick() {
                                    PermissionsTtiosButtonDialog.dismiss();
                                    // Opens the settings page for the denied permissions, because
                                    // the runtime prompt will not appear again.
                                    XXPermissions.startPermissionActivity(mContext, permissions);
                                }
                            });
                            PermissionsTtiosButtonDialog.show();
                        }
                    }
                });
    }


    /**
     * Seconds to wait before the safe place pop is shown again, by how often it was shown.
     */
    private long getSafePlacePopTimeStamp() {
        // A count of 0, or any count above 3, falls back to this one-hour default; the count is
        // only read here, never changed.
        long difTime = 60 * 60l;
        int popSafePlaceCnt = SharedPreferencesHelper.getInstance(mContext).getInt2("popSafePlaceCnt");

        if (popSafePlaceCnt == 1) {//try 1 次， 24小时候之后弹窗
            return 24 * 60 * 60l;
        } else if (popSafePlaceCnt == 2) {
            return 7 * 24 * 60 * 60l;//7天
        } else if (popSafePlaceCnt == 3) {
            return 30 * 24 * 60 * 60l;//30天
        }
        return difTime;
    }

    /**
     * Decides whether the safe place prompt is due for one device. Inactive SIMs, devices in Car
     * working mode, and devices with no subscription create date whose carrier is not CHA never
     * qualify. Otherwise a battery reading under 20 qualifies once; after that, timing decides.
     * With popCnt above 0 the gap is measured from the stored popSafePlaceTimeStamp, with popCnt 0
     * from the subscription createDate, and the prompt is due when the gap in seconds exceeds
     * timeStampDiff.
     */
    private boolean StripeCreateDateOver(int popCnt, DeviceModel model, long timeStampDiff) {

        if (!Constant.isSIMActive(model)) {//过期未月卡的不弹
            return false;
        }
        if (!TextUtils.isEmpty(model.workingMode) && model.workingMode.equals("Car")) {//原车不弹
            return false;
        }
        String create_date = model.nbCurrentSubscription.createDate;
        if (create_date == null && !"CHA".equalsIgnoreCase(model.carriers)) {
            return false;
        }
        // lessbattery is one flag shared by all devices, so once it is set the low battery
        // shortcut is skipped for every device.
        boolean lessbatteryflag = SharedPreferencesHelper.getInstance(mContext).getBoolean("lessbattery");
        LogUtils.i("NewDeviceListActivity", " StripeCreateDateOverA dif: flag " + lessbatteryflag);
        LogUtils.i("NewDeviceListActivity", " StripeCreateDateOverA dif: battery " + model.battery);
        if (!lessbatteryflag) {
            try {
                // A battery value that is not a whole number throws NumberFormatException, which
                // is swallowed, so that device falls through to the timing checks.
                int lessbattery = Integer.parseInt(model.battery);
                if (lessbattery < 20) {//第一次弹窗电池小于20%，
                    SharedPreferencesHelper.getInstance(mContext).put("lessbattery", true);
                    return true;
                }
            } catch (NumberFormatException e) {
            }
        }
        if (popCnt > 0) {
            // Example: popCnt 1 with timeStampDiff 86400 and a stored pop time 90000 seconds ago
            // gives a gap above 86400, so the prompt is due.
            long popSafePlaceTimeStamp = SharedPreferencesHelper.getInstance(mContext).getLong("popSafePlaceTimeStamp");
            long difTimeStamp = (System.currentTimeMillis() / 1000) - popSafePlaceTimeStamp;
            LogUtils.i("NewDeviceListActivity", " StripeCreateDateOverA dif: " + difTimeStamp);
            if (difTimeStamp > timeStampDiff) {//超过safe timeStamp, 弹怕
                return true;
            }
        } else {
            // On the first prompt the wait is counted from the creation of the current
            // subscription, converted from GMT to a local epoch.
            long timeStamp = TimeUtil.gmtToLocalTimeStamp(create_date) / 1000;
            long difTimeStamp = (System.currentTimeMillis() / 1000) - timeStamp;
            LogUtils.i("NewDeviceListActivity", " StripeCreateDateOverA dif 2: " + difTimeStamp);
            if (difTimeStamp > timeStampDiff) {//超过safe timeStamp, 弹怕
                return true;
            }
        }
        return false;
    }


    /**
     * The popOTAAlertFlagCnt counter goes up by one and popOTAAlertTimeStamp is set to now in
     * seconds, both before the dialog is built. popOTAAlertDialog and alertOTADateOver therefore
     * see the new values on their next call.
     */
    private void showAlertOTADialog() {

        int alertOTADialogCnt = SharedPreferencesHelper.getInstance(mContext).getInt2("popOTAAlertFlagCnt");
        ++alertOTADialogCnt;
        SharedPreferencesHelper.getInstance(mContext).put("popOTAAlertFlagCnt", alertOTADialogCnt);
        long currentTime = System.currentTimeMillis() / 1000;
        SharedPreferencesHelper.getInstance(mContext).put("popOTAAlertTimeStamp", currentTime);//弹过一次时间上传

        if (null != selfNoTitleSingleButtonDialog && selfNoTitleSingleButtonDialog.isShowing()) {
            selfNoTitleSingleButtonDialog.dismiss();
            selfNoTitleSingleButtonDialog = null;
        }

        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(R.string.alert_ota_msg);

        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }


    /**
     * Maps the number of OTA alerts already shown to the wait in seconds before the next one: 0 or
     * below gives 10, 1 gives 86400, and any higher count gives 604800.
     */
    private long getOTAAlertTimeSeconds(int alertOTADialogCnt) {
        if (alertOTADialogCnt == 1) {
            return  24 * 60 * 60l; //try 1 次, 24小时
        } else if (alertOTADialogCnt > 1) {
            return 7 * 24 * 60 * 60l ; //7天
        }
        return  10l;
    }


    /**
     * Returns true as soon as any stored device passes alertOTADateOver for the current count; it
     * shows nothing itself. Once showAlertOTADialog has raised the count to 4, this returns false
     * without reading the devices.
     */
    private boolean popOTAAlertDialog() {
        int alertOTADialogCnt = SharedPreferencesHelper.getInstance(mContext).getInt2("popOTAAlertFlagCnt");
        LogUtils.i("NewDeviceListActivity", "alertOTADateOverA: dialog popCnt " + alertOTADialogCnt);
        if (alertOTADialogCnt < 4) {
            List<DeviceModel> list = deviceModelDao.queryForAll();
            for (DeviceModel model : list) {
                boolean is164OTA = alertOTADateOver(alertOTADialogCnt, model, getOTAAlertTimeSeconds(alertOTADialogCnt));
                if (is164OTA) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only devices for which Constant.isNBOTAv164 is true can qualify. The gap is measured from
     * popOTAAlertTimeStamp, except that a cntLoop of 0 reads popOTAAlertTimeStampFirst instead.
     * Example: cntLoop 1 brings a limit of 86400, so a last alert 100000 seconds ago qualifies and
     * one 3600 seconds ago does not.
     */
    private boolean alertOTADateOver(int cntLoop,DeviceModel model, long timeStampDiff) {

        if (Constant.isNBOTAv164(model)) {
            long timeStamp = SharedPreferencesHelper.getInstance(mContext).getLong("popOTAAlertTimeStamp");
            if(cntLoop == 0 ){
                timeStamp = SharedPreferencesHelper.getInstance(mContext).getLong("popOTAAlertTimeStampFirst");
            }

            long currentTime = System.currentTimeMillis() / 1000;
            long difTimeStamp =  currentTime - timeStamp;
            LogUtils.i("NewDeviceListActivity", "alertOTADateOverA: currentTime " + currentTime + "  timeStamp: " + timeStamp + " difTimeStamp: " + difTimeStamp + "  cntLoop: " + cntLoop);
            if (difTimeStamp > timeStampDiff) {//超过safe timeStamp, 弹窗
                return true;
            }
        }
        return false;
    }


    public boolean isOpenBluetooth() {
        return MyApplication.isBLEEnabled();
    }

    private boolean hasPermission(String permission) {
        return (this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    private SelfNoTitleDoubleButtonDialog selfStripeNoTitleDoubleButtonDialog;
    /**
     * defaultCardID holds the Stripe id of the default payment method found by getStripePayment
     * and is passed on to the plan screen. cradimei and cradmac name the device used by the
     * expiring-card banner.
     */
    String defaultCardID;
    boolean cradshow =false;
    String cradimei;
    String cradmac;
    String imei;
    String mac;
    private TextView mPermissionTxt;
    private RelativeLayout mRLPermission;

    /**
     * Fetches the customer's Stripe payment methods. For each entry whose JSON text contains
     * is_default, it parses a PaymentMethod and counts the days until the first day of the card's
     * expiry month. Under 30 days, including a date already passed, with MyApplication.cilkcrad
     * false, shows a banner opening the plan screen for a device with an imei and a subscription.
     * A JSON error stops processing without any message.
     */
    private void getStripePayment(){

      Api.getStripePaymentMethodsByCustomer(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
               if(response.isSuccessful()){

                   try {
                       String json=  response.body();
                       JSONObject mJsonObjct=new JSONObject(json);

                       JSONArray   jsonArray = mJsonObjct.getJSONArray("payments");

                       for (int i = 0; i < jsonArray.length(); i++) {
                           JSONObject o = jsonArray.getJSONObject(i);

                           // The match is on the raw text, so any entry that mentions is_default
                           // is handled, whatever that field's value is.
                           if(o.toString().contains("is_default")){
                               PaymentMethod paymentMethod = PaymentMethod.fromJson(o);
                               LogUtils.i("paymentMethod", paymentMethod.toString());
                               String expiremonth=String.valueOf(paymentMethod.card.expiryMonth);
                               String expireyear=String.valueOf(paymentMethod.card.expiryYear);
                               Date date =new Date();
                               int month =date.getMonth();
                               //当前月份

                               String data=expireyear+"-"+expiremonth+"-01";
                               // Stored before the expiry check, so the subscription dialog can
                               // pass the card id on as well.
                               defaultCardID=paymentMethod.id;
                               Calendar calendar = Calendar.getInstance();
                               int  monthF=     calendar.get(Calendar.YEAR);
                               String  data2=expireyear+"-"+expiremonth+"-01";


                               String about_credit_card_desc = getResources().getString(R.string.about_credit_card_desc);
                               String about_credit_card = getResources().getString(R.string.about_credit_card);
                               SpannableString builder = new SpannableString(about_credit_card_desc);
                               //前缀
                               int start = about_credit_card_desc.indexOf("");
                               int end = about_credit_card_desc.indexOf(about_credit_card);
                               int end2 = end + about_credit_card.length();


                               LogUtils.i("当前月==",""+monthF);


                               // An expiry month of 3 builds year-3-01, which parses to the first
                               // of March. Today's date goes through format and then parse to drop
                               // the time of day.
                               SimpleDateFormat myFmt2=new SimpleDateFormat("yyyy-MM-dd");
                               Date date2=null;
                               try {
                                   date=myFmt2.parse(data);
                                   date2=myFmt2.parse(myFmt2.format(new Date()));
                               } catch (ParseException e) {
                                   e.printStackTrace();
                               }
                               // Whole days from today to the first of the expiry month: 9 when
                               // that day is nine days ahead, negative once it has passed.
                               int creditcardDate = getGapCount(date2,date);

                               // Show the card expiry hint when the default card expires within 30 days and an NB device has a subscription
                               int showdaynum=30;
                               if(creditcardDate<showdaynum&&!MyApplication.cilkcrad){

                                   List<DeviceModel> list = deviceModelDao.queryForAll() ;
                                   // Reset for each default card, then set for every device with
                                   // an imei and a subscription; the last such device in the list
                                   // is the one left in cradimei and cradmac.
                                   cradshow=false;
                                   for(int j=0;j<list.size();j++){
                                       if(list.get(j).imei!=null&&list.get(j).nbCurrentSubscription!=null){
                                           cradimei=list.get(j).imei;
                                           cradmac=list.get(j).mac;

                                           LogUtils.i("imei","cradimei=="+cradimei);
                                           if(!MyApplication.cilkcrad){
                                               cradshow=true;
                                           }
                                       }
                                   }
                                   showPermissionMessage();
                                   if(cradshow){
                                       // The banner is filled and wired only while it is hidden,
                                       // so a banner already visible keeps its text and target.
                                       if (mRLPermission.getVisibility() == View.GONE) {
                                           mRLPermission.setVisibility(View.VISIBLE);
                                           TextViewUtils.setSpan(mPermissionTxt, R.string.card_info,
                                                   true, R.color.color_main_blue, end, -1,
                                                   15, new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           Intent intent = new Intent();
                                                           // The click opens the plan screen only when a device
                                                           // was found.
                                                           if(cradimei!=null){
                                                               intent.putExtra("mac", cradmac);
                                                               intent.putExtra("imei",cradimei);
                                                               intent.putExtra("defaultCardID",defaultCardID);
                                                               intent.setClass(mContext, NewDeviceStripeCurrentPlanActivity.class);
                                                               startActivity(intent);
                                                           }
                                                       }
                                                   });
                                       }
                                   }



                               }
                           }
                           int length1 = jsonArray.length();
                       }
                   } catch (JSONException e) {
                   }
               }

            }
        });
    }





    /**
     * Counts whole calendar days from startDate to endDate. Both are moved to local midnight
     * before the milliseconds are subtracted and divided by 86400000, so the time of day never
     * changes the result. Example: a start at 23:00 and an end at 01:00 two days later gives 2; an
     * endDate before startDate gives a negative count.
     */
    public static int getGapCount(Date startDate, Date endDate) {
       Calendar fromCalendar = Calendar.getInstance();
       fromCalendar.setTime(startDate);
       fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
       fromCalendar.set(Calendar.MINUTE, 0);
       fromCalendar.set(Calendar.SECOND, 0);
       fromCalendar.set(Calendar.MILLISECOND, 0);

       Calendar toCalendar = Calendar.getInstance();
       toCalendar.setTime(endDate);
       toCalendar.set(Calendar.HOUR_OF_DAY, 0);
       toCalendar.set(Calendar.MINUTE, 0);
       toCalendar.set(Calendar.SECOND, 0);
       toCalendar.set(Calendar.MILLISECOND, 0);

       return (int) ((toCalendar.getTime().getTime() - fromCalendar.getTime().getTime()) / (1000 * 60 * 60 * 24));
   }







    /**
     * Sends the given Verified value for the signed-in user, found through DateUtil.readEmailID,
     * as a query string through Api.updateNBHistoryLog; the response is not read.
     */
    void Verified(String Verified){
        String url = "api/log/getisVerified?user=" + DateUtil.readEmailID(mContext)+"&Verified="+Verified;
        Api.updateNBHistoryLog(mContext, url, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

            }
        });
    }


    /**
     * The shop button closes the dialog and opens the product web page in whatever app handles
     * ACTION_VIEW.
     */
    void showDialogInfo(int title, CharSequence message) {
        if (null != selfSingleButtonDialog && selfSingleButtonDialog.isShowing()) {
            selfSingleButtonDialog.dismiss();
        }
        selfSingleButtonDialog = new SelfSingleButtonTwoDialog(mContext);
        selfSingleButtonDialog.setTitle(title);
        selfSingleButtonDialog.setMessage(message);
        selfSingleButtonDialog.setYesOnclickListener(R.string.shop_Now, new SelfSingleButtonTwoDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSingleButtonDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri contentUrl = Uri.parse("https://store.example/products/gps-pro-tracker");
                intent.setData(contentUrl);
                startActivity(intent);
            }
        });

        selfSingleButtonDialog.show();
    }


    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void setEditButtonListener(OnDeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }




    public void getAllDevices() {

    }

    /**
     * IMEIs already prompted by ShowSubscription. The set lives as long as this activity object,
     * so each device is prompted at most once per instance.
     */
    Set<String> displayedDevices=new HashSet<>();
    /**
     * Prompts for each stored device with an imei whose current subscription status is past_due or
     * incomplete, ignoring case. A null or empty list does nothing.
     */
    public void ShowSubscription(){

        List<DeviceModel> list = deviceModelDao.queryForAll() ;

        if (list == null || list.isEmpty()) {
            return;
        }

        for (DeviceModel item : list) {
            if (item == null || item.imei == null || item.nbCurrentSubscription == null) {
                continue; // Skip invalid entries
            }

            String status =  item.nbCurrentSubscription.status;

            if (status != null && (status.equalsIgnoreCase("past_due") || status.equalsIgnoreCase("incomplete"))) {
            if (!displayedDevices.contains(item.imei)) {
                // Each call replaces the single subscription dialog, so when several devices are
                // due in one pass only the last dialog stays on screen.
                SubscriptionDiolg(item.imei,item.mac);
                displayedDevices.add(item.imei); // Show the subscription dialog only once per imei
            }
            }
        }


    }

    /**
     * Shows a two-button reminder for one device, putting the stored model's name in place of each
     * %s in the stripte_show_tx text. The device is looked up again by imei, so it must still
     * exist in the store. Confirming opens NewDeviceStripeCurrentPlanActivity with the mac, the
     * imei and the defaultCardID last stored by getStripePayment; cancel only closes the dialog.
     */
    final void SubscriptionDiolg(String imei,String mac){

        //设备名称
        DeviceModel model=deviceModelDao.queryByImei(imei);

        if (null != selfStripeNoTitleDoubleButtonDialog && selfStripeNoTitleDoubleButtonDialog.isShowing()) {
            selfStripeNoTitleDoubleButtonDialog.dismiss();
        }

        selfStripeNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);

        String Subscription_remind =  getResources().getString(R.string.stripte_show_tx);
        Subscription_remind=    Subscription_remind.replace("%s", model.name);
        selfStripeNoTitleDoubleButtonDialog.setMessage(Subscription_remind);

        selfStripeNoTitleDoubleButtonDialog.setYesOnclickListener(getString(R.string.stripe_currentsub_21), new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("imei",imei);
                intent.putExtra("defaultCardID",defaultCardID);
                intent.setClass(mContext, NewDeviceStripeCurrentPlanActivity.class);
                startActivity(intent);
                selfStripeNoTitleDoubleButtonDialog.dismiss();
            }
        });

        selfStripeNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfStripeNoTitleDoubleButtonDialog.dismiss();
            }
        });
        selfStripeNoTitleDoubleButtonDialog.show();



    }

   void showNBReadyDFUDialog(){

    }

}
