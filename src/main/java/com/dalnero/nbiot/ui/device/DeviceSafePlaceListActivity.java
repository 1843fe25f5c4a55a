/*
 * Shows the list of Wi-Fi safe places for one device and a toggle that turns the feature on or
 * off. The device is identified by the imei and BLE mac in the launching intent. Changes to the
 * device go through the bound BleProfileService. Changes on the server go through Api calls whose
 * replies rewrite safePlaceList, mainDevice and the local DeviceModelDao record. Server list
 * replies are not drawn directly: they post a DeviceScannState with code 258 on EventBus, and
 * onRefreshStripe rebinds the adapter on the main thread. A delete goes to the device first, then
 * to the server when the device's NBMessageEvent confirms it, with a 20-second Handler timeout in
 * between.
 */
package com.dalnero.nbiot.ui.device;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.SafePlaceAdapter;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.utils.NetworkUtil;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's remove callback, so a row's delete action reaches onRemoveItem; the
 * activity owns the list that the adapter shows.
 */
public class DeviceSafePlaceListActivity extends BaseActivity implements SafePlaceAdapter.RemoveListener{

    /**
     * Set to this in onCreate and used for dialogs, the DAO and every Api call.
     */
    private Context mContext;
    private ToggleButton tbSafePlaceClicButton;
    private TextView tvSafePlace;
    /**
     * Request code for the fence screen; onActivityResult acts only on this code with RESULT_OK
     * and a non-null intent.
     */
    private final int REQUEST_SAFE_PLACE_CLICK    = 10022;
    private ListView listView;
    /**
     * Device record for imei, first read from the local DAO and then replaced by each successful
     * server reply. A non-null owner marks a shared device, which blocks toggling and adding.
     */
    private DeviceModel mainDevice;
    /**
     * The list the adapter shows. Add and delete replies clear and refill this same object, but
     * getDeviceInfoByImei and the delete-sync event replace it with mainDevice.safePlaces.
     */
    private List<DeviceModel.SafePlaceBean> safePlaceList = new ArrayList<>();
    /**
     * Identifies the device to the server; mac below is the BLE address passed to every
     * BleProfileService call.
     */
    private String imei;
    private SafePlaceAdapter safePlaceAdapter;
    private RelativeLayout rlSafePlace;
    private String mac;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and cancelService.
     */
    private BleProfileService mService;
    /**
     * Holds what bindService returned, so cancelService unbinds only a binding that was actually
     * made.
     */
    private boolean mBound;
    /**
     * Read from the intent; when true the done button is shown so the setup screens can be closed
     * together.
     */
    private boolean deviceBind;
    private TextView txtContinue;
    private DeviceModelDao deviceModelDao;
    private static final String TAG = "DeviceSafePlaceListActivity";

    /**
     * Event code that the server callbacks post on EventBus to ask onRefreshStripe to rebind the
     * list.
     */
    private static final int             REQUEST_EVENT_REFRESH_UI       = 258;

    /**
     * Runs on the main thread whatever thread posted the event, so the adapter and ListView may be
     * touched here. Events with any other code are logged and ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState state){
        LogUtils.e(TAG,"DeviceStripeCurrentPlanActivity onDeviceScannState: " + state.scannState);
        if ((state.scannState  == REQUEST_EVENT_REFRESH_UI))
        {
            // Setting the list and the adapter again makes the ListView redraw from the refilled
            // safePlaceList.
            safePlaceAdapter.setList(safePlaceList);
            listView.setAdapter(safePlaceAdapter);
            LogUtils.e(TAG,"DeviceStripeCurrentPlanActivity onDeviceScannState execute: " + state.scannState);
            LogUtils.i(TAG," A safePlaceList: size " + safePlaceList.size() + "  " + safePlaceList.toString());
        }
    }

    /**
     * Main-looper handler, created in onCreate, that runs the delete timeout.
     */
    private Handler mHandler;
    private DeleteDialogRunnable dialogRunnable;
    /**
     * Id of the safe place whose delete was sent to the device. It is kept until the
     * MESSAGE_DELETE_WIFI answer, which passes it to the server delete.
     */
    int deleteid;
    /**
     * Delete timeout: scheduled 20 s after onRemoveItem, and removed when the device answers or
     * the activity is destroyed.
     */
    private class DeleteDialogRunnable implements Runnable {
        public void run() {
            // Closes the wait dialog and asks the device for its Wi-Fi list again, so the screen
            // can resync even without a delete answer.
            cancelWaitDialog();
            mService.getDevSafePlaceWiFi(mac);
            LogUtils.i("DeleteDialogRunnable","DeleteDialogRunnable");
        }
    }

    /**
     * Handles device messages relayed on the main thread. The code string picks the branch, and
     * unknown codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent event){
        if(event.code.equals("MESSAGE_DEVICE_SAFEZONE_SWITCH_INFO")){
            // Only messages for the shown device count; a null mainDevice drops the event.
            if(mainDevice != null && mainDevice.imei.equals(event.imei) ){
                // data2 above zero means on: for example 1 gives true and 0 gives false.
                boolean per = event.data2 > 0 ? true:false;
                LogUtils.i(TAG,"MESSAGE_DEVICE_SAFEZONE_SWITCH_INFO " + per);
                // Acting only on a change stops a repeated report from sending the same flag to
                // the server again.
                if(per != mainDevice.enableSafePlaceFlag){
                    mainDevice.enableSafePlaceFlag = per;
                    // The button is disabled while it is set and the server update is sent, then
                    // enabled again right after.
                    tbSafePlaceClicButton.setEnabled(false);
                    tbSafePlaceClicButton.setChecked(mainDevice.enableSafePlaceFlag);
                    updateDeviceInfo(per);
                    tbSafePlaceClicButton.setEnabled(true);
                    LogUtils.i(TAG,"MESSAGE_DEVICE_SAFEZONE_SWITCH_INFO setChecked" + per);
                }
            }
        }
        else if (event.code.equals("MESSAGE_DELETE_WIFI"))
        {
            cancelWaitDialog();
            // The device has answered, so the pending timeout is cancelled and will not ask for
            // the list again.
            mHandler.removeCallbacks(dialogRunnable);
            // data2 0 means the device removed the entry, so the server copy with deleteid is
            // deleted next. A value of 2 shows the failure dialog, and other values only close the
            // wait dialog.
            if (event.data2 == 0)
            {
                deleteSafePlaceDeviceInfoByID(deleteid, mac);
            }
            if (event.data2 == 2)
            {
                showDenyDialog(R.string.safeplace_delete_fail);
            }
        }else if (event.code.equals("MESSAGE_DELETE_WIFI_SYNC")){
            // Reloads from the local database, so safePlaceList now is the stored device's
            // safePlaces object rather than the earlier list.
            mainDevice = deviceModelDao.queryByImei(imei);
            safePlaceList = mainDevice.safePlaces;
            safePlaceAdapter.setList(safePlaceList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_device_safeplace);
        applyInsets(findViewById(R.id.root));
        // The order matters: the adapter must exist before initView binds it, and initView must
        // find the toggle before initData sets it.
        safePlaceAdapter = new SafePlaceAdapter(this);
        initView();
        initData();
        // Binding starts here; mService stays null until onServiceConnected, which also asks the
        // device for its list.
        setupService();
        EventBus.getDefault().register(this);
        // Created on the main looper so the timeout runnable can close dialogs.
        mHandler = new Handler(this.getMainLooper());
        dialogRunnable = new DeleteDialogRunnable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timeout is removed before cancelService clears mService, which the runnable uses.
        mHandler.removeCallbacks(dialogRunnable);
        cancelService();
        EventBus.getDefault().unregister(this);
    }

    private void initView(){
        tbSafePlaceClicButton = findViewById(R.id.tb_safeplace_click);
        tvSafePlace = findViewById(R.id.nb_add_wifi);
        listView = findViewById(R.id.lv_safeplace);
        rlSafePlace = findViewById(R.id.rl_wifi_connected);
        txtContinue = findViewById(R.id.safeplace_mode_done);
        // safePlaceList starts as an empty list, so the adapter is first bound to no rows; the
        // entries arrive later from the server.
        if (safePlaceList == null)
        {
            safePlaceList = new ArrayList<>();
        }
        LogUtils.i(TAG, "safePlaceList: size " + safePlaceList.size() + "  " + safePlaceList.toString());
        safePlaceAdapter.setList(safePlaceList);
        listView.setAdapter(safePlaceAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so network changes update the screen only
        // while it is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mInteralBroadcastReceiver, interalIntentFilter());
        // The connected Wi-Fi is read again on each resume, since it can change while the screen
        // is hidden. Without Wi-Fi the row is hidden, but the last stored name is still written to
        // the text view.
        if (NetworkUtil.hasWifiConnection(activity)) {
            currentSafePlace.wifi_mac = NetworkUtil.getConnectWifiBssidNoColon(activity);
            // The name comes from getWifiSSID, which falls back to other sources when the system
            // reports an unknown SSID.
            currentSafePlace.wifi_name = getWifiSSID(mContext);
            rlSafePlace.setVisibility(View.VISIBLE);
        } else {
            rlSafePlace.setVisibility(View.INVISIBLE);
        }
        tvSafePlace.setText(currentSafePlace.wifi_name);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInteralBroadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Missing extras default to 0, so a reply without coordinates adds a place at 0, 0 with
        // accuracy 0 and id 0.
        if(requestCode == REQUEST_SAFE_PLACE_CLICK && resultCode == RESULT_OK && data != null){
            String address = data.getStringExtra("address");
            Double lat = data.getDoubleExtra("lat",0);
            Double lng = data.getDoubleExtra("lng",0);
            int accuracy = data.getIntExtra("accuracy",0);
            String wifi_mac_new = data.getStringExtra("wifi_mac_new");
            int safeplaceId = data.getIntExtra("safeplaceId",0);
            LogUtils.i(TAG, "addSafePlaceDeviceInfo onActivityResult: address " + address + " lat: " + lat + " lng " + lng + " accuracy: " + accuracy + " wifi_mac_new: " + wifi_mac_new + " safeplaceId: " + safeplaceId);
            // The Wi-Fi name sent is the one tracked in currentSafePlace; the Wi-Fi mac is the one
            // returned by the fence screen.
            addSafePlaceDeviceInfo(address, lat, lng, safeplaceId, wifi_mac_new, currentSafePlace.wifi_name, accuracy);
        }
    }

    private void initData() {
        imei = getIntent().getStringExtra("imei");
        mac = getIntent().getStringExtra("mac");
        deviceBind = getIntent().getBooleanExtra("deviceBind",false);
        deviceModelDao = new DeviceModelDao(mContext);
        // The local record sets the toggle at once; getDeviceInfoByImei below replaces it with the
        // server copy.
        mainDevice = deviceModelDao.queryByImei(imei);
        tbSafePlaceClicButton.setChecked(mainDevice.enableSafePlaceFlag);
        LogUtils.i("mainDevice",mainDevice.toString());
        tbSafePlaceClicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a shared device the click's flip is undone and nothing is sent.
                if (mainDevice.owner != null)
                {
                    tbSafePlaceClicButton.setChecked(mainDevice.enableSafePlaceFlag);
                    return;
                }
                // The click has already flipped the button, so each branch puts it back to the old
                // value. The new state shows once the reply in updateDeviceInfo or a device event
                // sets it. The device gets 0 to turn the feature off and 1 to turn it on.
                if (mService.getNBConnectState(mac))
                {
                    if (mainDevice.enableSafePlaceFlag)
                    {
                        tbSafePlaceClicButton.setChecked(true);
                        mService.setDevSafePlaceSwitch(mac, (byte) 0);
                        updateDeviceInfo(false);
                    }
                    else
                    {
                        tbSafePlaceClicButton.setChecked(false);
                        mService.setDevSafePlaceSwitch(mac, (byte) 1);
                        updateDeviceInfo(true);
                    }
                }
                else
                {
                    ShowNeedConnectedBLE();
                    tbSafePlaceClicButton.setChecked(mainDevice.enableSafePlaceFlag);
                }
            }
        });
        if(deviceBind){
            txtContinue.setVisibility(View.VISIBLE);
        }else {
            txtContinue.setVisibility(View.GONE);
        }
        getDeviceInfoByImei(imei);
        // currentSafePlace is created only here, so onResume and the network receiver depend on
        // initData having run.
        currentSafePlace = new DeviceModel.SafePlaceBean();
    }

    /**
     * Fetches the device from the server and stores it in the local database and in
     * SharedPreferences, then shows its switch and list. Only HTTP 200 with a successful response
     * is used; other replies leave the screen unchanged.
     */
    private void getDeviceInfoByImei(String imei){
        Api.getDeviceInfoByImei(mContext, imei, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        String resultStr = response.body();
                        JSONObject jsonObject = new JSONObject(resultStr);
                        Gson gson = new Gson();
                        // Gson maps the whole reply onto DeviceModel, so enableSafePlaceFlag,
                        // owner and safePlaces all come from the server.
                        DeviceModel deviceModel = gson.fromJson(jsonObject.toString(),DeviceModel.class);
                        mainDevice = deviceModel;
                        deviceModelDao.add(deviceModel);
                        LogUtils.i(TAG,"getDeviceInfoByImeiA: " + mainDevice.enableSafePlaceFlag);
                        tbSafePlaceClicButton.setChecked(mainDevice.enableSafePlaceFlag);
                        safePlaceList = mainDevice.safePlaces;
                        SharedPreferencesHelper.getInstance().saveSafePlace(imei, safePlaceList);
                        // Sets the list on the adapter; setEnabledShared then locks the rows for a
                        // shared or disabled device.
                        safePlaceAdapter.setList(safePlaceList);
                        setEnabledShared();
                        LogUtils.i(TAG, "B safePlaceList: size " + safePlaceList.size() + "  " + safePlaceList.toString());
                    } catch (JSONException e) {

                    }
                }
            }

        });
    }

    /**
     * Sends a new safe place to the server. When the reply's result is true, the shown list is
     * replaced with the reply's safePlaces array. The SharedDeviceBean built first is only logged.
     */
    private void addSafePlaceDeviceInfo(String address,double lat,double lng,int safeplaceId,String wifi_mac,String wifi_name,int accuracy){
        SharedDeviceBean deviceBean = new SharedDeviceBean();
        deviceBean.imei = imei;
        deviceBean.address = address;
        deviceBean.safeplaceId = safeplaceId;
        deviceBean.wifi_mac = wifi_mac;
        deviceBean.wifi_name = wifi_name;
        deviceBean.accuracy = accuracy;
        deviceBean.lat = lat;
        deviceBean.lng = lng;
        LogUtils.i(TAG, "addSafePlaceDeviceInfo onActivityResult: bean " + deviceBean.toString());
        String jsonObjectStr = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("address", address);
            jsonObject.put("safeplaceId", safeplaceId);
            jsonObject.put("wifi_mac", wifi_mac);
            jsonObject.put("wifi_name", wifi_name);
            jsonObject.put("accuracy", accuracy);
            jsonObject.put("lat", lat);
            jsonObject.put("lng", lng);
            jsonObjectStr = jsonObject.toString();
        } catch (JSONException e) {

        }
        Api.addSafePlace(mContext, jsonObjectStr,new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // A JSON parse error or a result of false leaves the list unchanged.
                if (response.code() == 200) {
                    try {
                        String resultStr = response.body();
                        JSONObject jsonObject = new JSONObject(resultStr);
                        Gson gson = new Gson();
                        // The reply is read twice: once as SharedDeviceBean for its result flag,
                        // and once as raw JSON for the safePlaces array.
                        SharedDeviceBean deviceBean = gson.fromJson(jsonObject.toString(),SharedDeviceBean.class);
                        if(deviceBean.result){
                            JSONArray safePlacesFromResult = jsonObject.getJSONArray("safePlaces");
                            // The reply carries the full list, so clearing and refilling keeps the
                            // screen equal to the server. For example, a reply with three entries
                            // leaves exactly three rows.
                            safePlaceList.clear();
                            for(int i = 0;i < safePlacesFromResult.length();i++){
                                DeviceModel.SafePlaceBean st = gson.fromJson(safePlacesFromResult.getJSONObject(i).toString(),DeviceModel.SafePlaceBean.class);
                                safePlaceList.add(st);
                            }
                            // The redraw goes through EventBus so that it runs on the main thread
                            // in onRefreshStripe.
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.scannState = REQUEST_EVENT_REFRESH_UI;
                            EventBus.getDefault().post(deviceScannState);
                        }

                    } catch (JSONException e) {

                    }
                }
            }
        });
    }

    /**
     * Deletes the safe place with this id on the server after the device has confirmed its own
     * delete. The server's remaining list is then shown the same way as after an add.
     */
    private void deleteSafePlaceDeviceInfoByID(int safeplaceId, String wifiMac)
    {
        Api.deleteSafePlaceByID(mContext, imei, wifiMac, safeplaceId, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200) {
                    try {
                        String resultStr = response.body();
                        JSONObject jsonObject = new JSONObject(resultStr);
                        Gson gson = new Gson();
                        SharedDeviceBean deviceBean = gson.fromJson(jsonObject.toString(),SharedDeviceBean.class);
                        if(deviceBean.result){
                            JSONArray safePlacesFromResult = jsonObject.getJSONArray("safePlaces");
                            safePlaceList.clear();
                            for(int i = 0;i < safePlacesFromResult.length();i++){
                                DeviceModel.SafePlaceBean st = gson.fromJson(safePlacesFromResult.getJSONObject(i).toString(),DeviceModel.SafePlaceBean.class);
                                safePlaceList.add(st);
                                LogUtils.i("safePlaceList",st.toString());
                            }
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.scannState = REQUEST_EVENT_REFRESH_UI;
                            EventBus.getDefault().post(deviceScannState);
                        }else{
                            // A result of false leaves the list as it is; the not-found error gets
                            // no extra handling.
                            if(deviceBean.error.contains("SafePlace not found for this imei")){
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
            }
        });
    }

    /**
     * Deletes by Wi-Fi mac instead of by id, with the same reply handling as
     * deleteSafePlaceDeviceInfoByID.
     */
    private void deleteSafePlaceDeviceInfo(String wifiMac){
        Api.deleteSafePlace(mContext, imei, wifiMac, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200) {
                    try {
                        String resultStr = response.body();
                        JSONObject jsonObject = new JSONObject(resultStr);
                        Gson gson = new Gson();
                        SharedDeviceBean deviceBean = gson.fromJson(jsonObject.toString(),SharedDeviceBean.class);
                        if(deviceBean.result){
                            JSONArray safePlacesFromResult = jsonObject.getJSONArray("safePlaces");
                            safePlaceList.clear();
                                for(int i = 0;i < safePlacesFromResult.length();i++){
                                DeviceModel.SafePlaceBean st = gson.fromJson(safePlacesFromResult.getJSONObject(i).toString(),DeviceModel.SafePlaceBean.class);
                                safePlaceList.add(st);
                            }
                            DeviceScannState deviceScannState = new DeviceScannState();
                            deviceScannState.scannState = REQUEST_EVENT_REFRESH_UI;
                            EventBus.getDefault().post(deviceScannState);
                        }else{
                            if(deviceBean.error.contains("SafePlace not found for this imei")){
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            }
            
        });
    }

    /**
     * Sends the safe place switch for this imei to the server, with the saved token in the query
     * string.
     */
    private void updateDeviceInfo(boolean per){
        String url = "nb/api/device/updateDeviceInfo" + "?token=" +  SharedPreferencesHelper.getInstance().getToken();
        SharedDeviceBean sharedDeviceBean = new SharedDeviceBean();
        sharedDeviceBean.imei = imei;
        sharedDeviceBean.enableSafePlaceFlag = per;
        String jsonObjectStr = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei",imei);
            jsonObject.put("enableSafePlaceFlag",per);
            jsonObjectStr = jsonObject.toString();
        } catch (JSONException e) {

        }
        Api.updateDeviceInfo(mContext,url, jsonObjectStr ,new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 ) {
                    try {
                        String resultStr = response.body();
                        JSONObject jsonObject = new JSONObject(resultStr);
                        Gson gson = new Gson();
                        DeviceModel deviceModel = gson.fromJson(jsonObject.toString(),DeviceModel.class);
                        // Only a reply marked result true is applied. After a refused update, the
                        // toggle stays at the value the click restored.
                        if (deviceModel != null && deviceModel.result) {
                            mainDevice = deviceModel;
                            deviceModelDao.add(mainDevice);
                            // Stores the flag from the server reply.
                            SharedPreferencesHelper.getInstance().put("Safe Place"+imei,mainDevice.enableSafePlaceFlag);
                            tbSafePlaceClicButton.setChecked(mainDevice.enableSafePlaceFlag);
                            // The adapter's enabled state follows the new flag, so turning the
                            // feature off locks the rows.
                            setEnabledShared();
                            LogUtils.i(TAG,"getDeviceInfoByImeiA: B " + mainDevice.enableSafePlaceFlag);
                        }

                    } catch (JSONException e) {

                    }
                }
            }

           
        });
    }
    @Override
    public void onRemoveItem(int safeplaceId, String wifiMac) {
            // Kept for the MESSAGE_DELETE_WIFI answer, which uses it for the server delete.
            deleteid = safeplaceId;
            // closes the wait dialog and re-reads the list if the device does not answer in time
            mHandler.postDelayed(dialogRunnable, 20000);
            // Without a BLE connection no command is sent, and the need-connection dialog is shown
            // instead.
            if (mService.getNBConnectState(mac))
            {
                // Both branches show the wait dialog and send the same delete-by-id command, so
                // the id's sign does not change the path.
                if (safeplaceId > 0)
                {
                    showWaitDialog();
                    LogUtils.i("mac===", mac);
                    LogUtils.i("wifi_mac===", wifiMac);
                    mService.deleteDevSafePlaceWiFiById(mac, safeplaceId);
                }
                else
                {
                    showWaitDialog();
                    mService.deleteDevSafePlaceWiFiById(mac, safeplaceId);
                }

            }
        else
        {
            ShowNeedConnectedBLE();
        }
    }

    private SelfNoTitleSingleButtonDialog selfSignleButtonDialog;
    /**
     * The Wi-Fi the phone is on now, as a bssid without colons and an SSID. It is the candidate
     * for a new safe place, not a saved entry.
     */
    private DeviceModel.SafePlaceBean currentSafePlace;
    /**
     * Listens on the local broadcast manager for the action in interalIntentFilter. Losing Wi-Fi
     * empties the candidate and hides the add row; regaining it refills the candidate and shows
     * the row.
     */
    private BroadcastReceiver mInteralBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE")){
                if (!NetworkUtil.hasWifiConnection(activity)){
                    currentSafePlace.wifi_name = "";
                    currentSafePlace.wifi_mac = "";
                    rlSafePlace.setVisibility(View.INVISIBLE);
                }else {
                    currentSafePlace.wifi_mac = NetworkUtil.getConnectWifiBssidNoColon(activity);
                    currentSafePlace.wifi_name = NetworkUtil.getConnectWifiSsid(activity);
                    tvSafePlace.setText(currentSafePlace.wifi_name);
                    rlSafePlace.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Filter with the single action the receiver checks.
     */
    private IntentFilter interalIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE");
        return intentFilter;
    }

    /**
     * Checks a Wi-Fi mac against the shown list, ignoring case; for example "A1B2" matches a saved
     * "a1b2". A null or empty mac counts as contained.
     */
    private boolean isContainWifi(String wifi_mac){
        if(wifi_mac == null || "".equalsIgnoreCase(wifi_mac)){
            return true;
        }
        boolean isContain = false;
        if(safePlaceList == null || safePlaceList.size() == 0){
            return isContain;
        }
        for (DeviceModel.SafePlaceBean safePlaceBean: safePlaceList) {
            if (safePlaceBean.wifi_mac.equalsIgnoreCase(wifi_mac)) {
                isContain = true;
            }
        }
        return isContain;
    }

    /**
     * Checks an SSID against the list, ignoring case; doClick uses it to skip a network already
     * saved, such as "HomeNet" when "homenet" is listed. A null or empty name also returns true,
     * so it never opens the fence screen.
     */
    private boolean isContainWifiName(String wifi_name){
        if(wifi_name == null || "".equalsIgnoreCase(wifi_name)){
            return true;
        }
        boolean isContain = false;
        if(safePlaceList == null || safePlaceList.size() == 0){
            return isContain;
        }
        for (DeviceModel.SafePlaceBean safePlaceBean: safePlaceList) {
            if (safePlaceBean.wifi_name.equalsIgnoreCase(wifi_name)) {
                isContain = true;
            }
        }
        return isContain;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
            // The binder is the service's local binder, so the service object is reached directly.
            final BleProfileService.LocalBinder bleService = (BleProfileService.LocalBinder) service;
            mService = bleService.getService();
            // First request for the device's Wi-Fi list after binding; the answer comes back
            // through the service, not as this call's result.
            mService.getDevSafePlaceWiFi(mac);
            // mainDevice was already set in initData, so the adapter can be locked or unlocked
            // here.
            setEnabledShared();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
        }
    };
    /**
     * Can be called repeatedly: it unbinds only when mBound is set and always clears mService.
     */
    private void cancelService() {
        if (mBound) {
            LogUtils.i(TAG, "cancelService");
            unbindService(mServiceConnection);
            mBound = false;
        }
        mService = null;
    }

    private void setupService() {
        // Releases any earlier binding before a new one is made.
        cancelService();
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("buttonType", -1);
        serviceIntent.setClass(mContext, BleProfileService.class);
        startLocalService(mContext, serviceIntent);
        mBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Click handler shared by several layout views; the view id picks the action.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            // The back buttons return the toggle state as "switch" in a RESULT_OK intent, as
            // onKeyDown does for the back key.
            case R.id.nb_safeplace_backprox_button:
            case R.id.nb_safeplace_backprox_button_bg: {
                Intent intent = new Intent();
                intent.putExtra("switch", tbSafePlaceClicButton.isChecked());
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.nb_add_wifi:
            case R.id.rl_wifi_connected:
            case R.id.nb_addwifi_button:
                // Adding is blocked for a shared device and needs both Wi-Fi and a BLE connection.
                // A network whose name is already listed is skipped. Otherwise the fence screen
                // opens with the imei, the mac, the shown name and the bssid.
                if (mainDevice.owner != null)
                {
                    return;
                }
                if(NetworkUtil.hasWifiConnection(activity)){
                    if (mService.getNBConnectState(mac))
                    {
                        currentSafePlace.wifi_mac = NetworkUtil.getConnectWifiBssidNoColon(activity);
                        currentSafePlace.wifi_name = NetworkUtil.getConnectWifiSsid(activity);
                        if(!isContainWifiName(currentSafePlace.wifi_name)){
                            Intent intent = new Intent(activity, DeviceSafePlaceFenceActivity.class);
                            intent.putExtra("imei", imei);
                            intent.putExtra("mac", mac);
                            intent.putExtra("wifi_name", tvSafePlace.getText());
                            intent.putExtra("wifi_mac", currentSafePlace.wifi_mac);
                            startActivityForResult(intent, REQUEST_SAFE_PLACE_CLICK);
                        }
                    }
                    else
                    {
                        ShowNeedConnectedBLE();
                    }

                }
                break;
            case R.id.img_safeplace_click:
            {
                // This only warns when BLE is down; with a connection the click does nothing else.
                if (!mService.getNBConnectState(mac))
                {
                    ShowNeedConnectedBLE();
                }
            }
                break;
            // Ends a setup flow: it closes the earlier setup screens through their static
            // instances if they are still open, then closes this one.
            case R.id.safeplace_mode_done:
                if(DeviceWorkingModeActivity._instance != null){
                    DeviceWorkingModeActivity._instance.finish();
                }
                if(PetCategoryActivity._instance != null){
                    PetCategoryActivity._instance.finish();
                }
                if(NBRenameActivity._instance != null){
                    NBRenameActivity._instance.finish();
                }
                finish();
                break;
        }
        }

    /**
     * Keeps at most one BLE warning dialog: an open one is dismissed before a new one is shown.
     */
    private void ShowNeedConnectedBLE() {
        if (selfSignleButtonDialog != null && selfSignleButtonDialog.isShowing()) {
            selfSignleButtonDialog.dismiss();
        }
        selfSignleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfSignleButtonDialog.setMessage(R.string.need_connected_ble);
        selfSignleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSignleButtonDialog.dismiss();
            }
        });
        selfSignleButtonDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.putExtra("switch", tbSafePlaceClicButton.isChecked());
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                return super.onKeyDown(keyCode,event);
        }
        // Reached only after the back key has finished the activity.
        return false;
    }

    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    /**
     * Shows a one-button message dialog for a string resource and dismisses any open one first.
     */
    private void showDenyDialog(int res) {
        if (selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing()) {
            selfNoTitleSingleButtonDialog.dismiss();
        }
        selfNoTitleSingleButtonDialog = null;
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(getResources().getString(res));
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }

    List<WifiConfiguration> configuredNetworks;

    /**
     * Returns the current Wi-Fi's SSID by trying three sources in turn, and moves on while the
     * value is empty or the unknown marker. For example, if getSSID gives "\"Home\"", the quotes
     * are stripped and Home is returned at once.
     */
    public String getWifiSSID(Context context) {
        WifiManager manager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        String ssid = wifiInfo != null ? wifiInfo.getSSID() : null;
        ssid = ssid != null ? ssid.trim() : null;

        //1、wifiInfo.getSSID()字符读取
        if (!TextUtils.isEmpty(ssid)) {
            // Only a value quoted at both ends is stripped; an unquoted value is kept as it is.
            if (ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }

        //2、获取当前连接的networkInfo.getExtraInfo()字符读取
        if (TextUtils.isEmpty(ssid) || WIFISSID_UNKNOW.equalsIgnoreCase(ssid.trim())) {
            NetworkInfo networkInfo = getNetworkInfo(context);
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getExtraInfo() != null) {
                    ssid = networkInfo.getExtraInfo().replace("\"", "");
                }
            }
        }
        //3、获取wifi列表ssid
        if (TextUtils.isEmpty(ssid) || WIFISSID_UNKNOW.equalsIgnoreCase(ssid.trim())) {
            return getSSIDByNetworkId(context);
        }
        return ssid;
    }

    /**
     * Marker that WifiManager reports when it cannot read the SSID; getWifiSSID treats it like an
     * empty value.
     */
    private static final String WIFISSID_UNKNOW = "<unknown ssid>";

    /**
     * Returns the active network, or null if the service is missing or the call throws.
     */
    public NetworkInfo getNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                //获取当前网络状态
                return cm.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the connected network's id in the configured-networks list and returns its SSID. It
     * returns the unknown marker when there is no list or no matching entry.
     */
    private String getSSIDByNetworkId(Context context) {
        WifiManager mWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (mWifiMgr != null) {
            int ID = mWifiMgr.getConnectionInfo().getNetworkId();
            // without the location permission the last read list is used
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                configuredNetworks = mWifiMgr
                        .getConfiguredNetworks();
            }
            if (configuredNetworks == null) {
                return WIFISSID_UNKNOW;
            }
            Iterator<WifiConfiguration> iterator = configuredNetworks.iterator();
            while (iterator.hasNext()) {
                WifiConfiguration config = iterator.next();
                if (config.networkId == ID) {
                    // Quotes are removed from this SSID, as in the earlier paths.
                    return config.SSID != null ? config.SSID.replace("\"", "") : null;
                }
            }
        }
        return WIFISSID_UNKNOW;
    }

    /**
     * Rows are editable only when the device is not shared and has the feature on; a shared device
     * is always locked.
     */
    private void setEnabledShared()
    {
        if (mainDevice.owner != null)
        {
            safePlaceAdapter.setEnable(false);
        }
        else
        {
            safePlaceAdapter.setEnable(mainDevice.enableSafePlaceFlag);
        }
    }
}
