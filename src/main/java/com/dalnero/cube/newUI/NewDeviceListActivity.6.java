/*
 * Implements the screen that shows the user's devices as a list tab and a map tab, and answers the
 * fragments' questions about a selected device, such as connection state, map marker, signal level
 * and network state, by querying mService. One fragment is shown at a time, tracked by mIndex.
 * deviceIndex picks which device the single-device queries read, and it falls back to 0 when no
 * device sits at that index. A Timer polls a stored sync flag and posts a device-list request on
 * EventBus once login is finished. The firmware-update helpers launch one of three update screens
 * with a shared set of extras, and they manage the progress and completion dialogs that
 * isDialogShow inspects.
 */
package com.dalnero.cube.newUI;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.domain.BleDeviceManager;
import com.dalnero.cube.fragment.DevicesDragListFragment;
import com.dalnero.cube.fragment.GoogleMapFragment;
import com.dalnero.cube.runtimepermissions.PermissionUtils;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.Self_ProgressDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.ui.device.DeviceFOTANBActivity;
import com.dalnero.nbiot.ui.device.DeviceGPSV2FOTANBActivity;
import com.dalnero.nbiot.ui.device.NCSFOTANBActivity;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

// Device list screen: list and map tabs, device state and signal lookups, alarms,
// firmware update launches and the progress and completion dialogs.
public class NewDeviceListActivity extends BaseFragmentActivity{

    private DevicesDragListFragment homeFragment;
    private GoogleMapFragment googleMapFragment;


    //底部切换
    RadioGroup mMapRadioGroup;
    private FrameLayout flLineList;
    private FrameLayout flLineMap;

    /**
     * Index into mFragments of the visible fragment; it starts at 0, which matches homeFragment
     * being added first in initFragment.
     */
    private int mIndex;
    private Fragment[] mFragments;

    private RadioButton mDevicesListRadio;
    private RadioButton mMapRadio;


    /**
     * Index of the device the single-device queries read from mService; reset to 0 whenever the
     * service has no device at this index.
     */
    private int deviceIndex;
    /**
     * Connection state seen when a marker was last handed out; devicesListActivityGetMarkOptions
     * compares against it.
     */
    private int oldMarkState;

    private Context mContext;

    private BleProfileService mService;

    /**
     * Polling timer for readDevicesListTask; null when polling is stopped, so at most one timer is
     * alive.
     */
    private Timer readDeviceList;

    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private SelfDoubleButtonDialog selfSingleDialog;


    private DeviceModelDao deviceModelDao;

    //DFU状态及显示
    private boolean dfuReadyflag = false;
    private String dfuDeviceName = "";


    private Self_ProgressDialog progressDialog = null; // 进度自定义一些的
    private SelfDoubleButtonDialog readyDfuDialog = null;
    private SelfNoTitleSingleButtonDialog completedDialog = null;
    /**
     * Sent as the dfuPosition extra to the update screens; -1 unless assigned elsewhere.
     */
    private int dfuPosition = -1;

    /**
     * Runs on the Timer's thread every 10 s; once the stored sync flag for the account is set and
     * getEmailLogInState() reports 0, it stops polling, clears the flag so a restart will not poll
     * again, and posts the old-devices-list request exactly once.
     */
    private class readDevicesListTask extends TimerTask {

        @Override
        public void run() {
            if (mService == null)
                return;
            if (DateUtil.readCreateEmailIDReadySync(mContext,
                    mService.emailID())) {
                // mService is checked again before its second use inside the same run.
                if (mService == null)
                    return;
                if (mService.getEmailLogInState() == 0) {
                    readyReadDevicesListTimerStop();
                    DateUtil.saveCreateEmailIDReadySync(mContext,
                            mService.emailID(), false);

                    MessageEvent messageEvent = new MessageEvent("");
                    messageEvent.setRequest("request get old devices list");
                    messageEvent.setType("DeviceListActivity_1");
                    EventBus.getDefault().post(messageEvent);
                }
            }
        }

    }


    private void initFragment() {
        homeFragment = new DevicesDragListFragment();
        googleMapFragment = new GoogleMapFragment();
        mFragments = new Fragment[]{homeFragment, googleMapFragment};
        // homeFragment is added here directly because setIndexSelected(0) returns early while
        // mIndex is still 0.
        getSupportFragmentManager().beginTransaction().add(R.id.content, homeFragment).commit();
        setIndexSelected(0);//进去默认主页


        mMapRadioGroup = (RadioGroup) findViewById(R.id.rgTools);

        mDevicesListRadio = (RadioButton) findViewById(R.id.rg_list);
        mMapRadio = (RadioButton) findViewById(R.id.rg_map);


        mMapRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup arg0, int id) {
                switch (id) {
                    case R.id.rg_list:
                        setIndexSelected(0);
                        mDevicesListRadio.setTextColor(getResources().getColor(R.color.text_color_white));
                        mMapRadio.setTextColor(getResources().getColor(R.color.text_color_map));


                        mDevicesListRadio.setBackground(mContext.getDrawable(R.drawable.button_devicelist_shape));
                        mMapRadio.setBackground(mContext.getDrawable(android.R.color.transparent));

                        flLineList.setVisibility(View.VISIBLE);
                        flLineMap.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.rg_map:
                        setIndexSelected(1);
                        mDevicesListRadio.setTextColor(getResources().getColor(R.color.text_color_map));
                        mMapRadio.setTextColor(getResources().getColor(R.color.text_color_white));

                        mMapRadio.setBackground(mContext.getDrawable(R.drawable.button_devicelist_shape));
                        mDevicesListRadio.setBackground(mContext.getDrawable(android.R.color.transparent));

                        flLineList.setVisibility(View.INVISIBLE);
                        flLineMap.setVisibility(View.VISIBLE);

                        break;
                    default:
                        break;

                }

            }
        });

        // Checking the list button fires the listener when it was not already checked, which
        // applies the list styling; flLineList and flLineMap must be assigned before this call
        // because the listener uses them.
        mDevicesListRadio.setChecked(true);
    }

    /**
     * Switches tabs by hiding the current fragment and showing the target, adding it the first
     * time. For example, going from 0 to 1 hides homeFragment, adds and shows googleMapFragment,
     * then sets mIndex to 1; selecting the current index does nothing.
     */
    private void setIndexSelected(int index) {
        if (mIndex == index) {
            return;
        }
        //切换Fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        //隐藏
        ft.hide(mFragments[mIndex]);
        //判断Fragment是否添加，如果没有则添加
        if (!mFragments[index].isAdded()) {
            ft.add(R.id.content, mFragments[index]).show(mFragments[index]);
        } else {
            ft.show(mFragments[index]);
        }
        ft.commit();

        //再次赋值
        mIndex = index;
    }






    /**
     * Returns true when the service has a device at deviceIndex; otherwise it resets deviceIndex
     * to 0 and returns false, as it does when mService is null.
     */
    public boolean setCurrentLocation(Location location) {
        if (mService != null) {
            BleConnStateData deviceManager = mService.getDeviceManager(deviceIndex);
            if (deviceManager != null) {
                return true;
            } else {
                deviceIndex = 0;

            }
        }
        return false;
    }

    public boolean devicesListActivityIsConnected() {
        if (mService != null) {
            BleDeviceManager deviceManager = mService.getDeviceManager(deviceIndex);
            if (deviceManager != null) {
                return deviceManager.isConnected();
            }
        }
        return false;
    }

    public BleDeviceManager devicesListActivityBleDeviceManager() {
        if (mService != null) {
            BleDeviceManager ConnstateData = mService.getDeviceManager(deviceIndex);
            return ConnstateData;
        }
        return null;
    }

    /**
     * Hands out the marker only when the device's connection state differs from oldMarkState, or
     * when oldMarkState is 4, and records the new state. For example, state 3 after 1 returns the
     * marker and stores 3, and a second call with 3 returns null. A missing device resets
     * deviceIndex to 0.
     */
    public MarkerOptions devicesListActivityGetMarkOptions() {
        if (mService != null) {
            BleConnStateData deviceManager = mService.getDeviceManager(deviceIndex);
            if (deviceManager != null) {
                MarkerOptions markerOptions = mService.getMarkerOptions(deviceManager.getAddress());
                if (markerOptions != null) {
                    int state = mService.getConnectState(deviceManager.getAddress());
                    if (state != oldMarkState || oldMarkState == 4) {
                        oldMarkState = state;
                        return markerOptions;
                    } else {
                        return null;
                    }
                }
            } else {
                deviceIndex = 0;

            }
        }
        return null;
    }

    /**
     * Requires mService to be non-null; there is no null check here, nor in isCurrentDevice or
     * isCurrentNBDevice.
     */
    public MarkerOptions deviceMarkOption(String macaddress)
    {
        return mService.getMarkerOptions(macaddress);
    }

    // 判断是否是当前需要显示的设备
    public boolean isCurrentDevice(String currentMac) {
        BleConnStateData deviceManager = mService.getDeviceManager(deviceIndex);
        boolean isCurrentDevice = false;
        if (deviceManager != null) {
            // The stored address is null-checked, but currentMac itself must not be null.
            if (deviceManager.getAddress() != null && currentMac.equals(deviceManager.getAddress())) {
                isCurrentDevice = true;
            }
        }

        return isCurrentDevice;
    }

    public boolean isCurrentNBDevice(String imei) {
        return mService.getNBConnectState(imei);
    }


    /**
     * Expects a stored DeviceModel for the address, because the query result is dereferenced
     * directly.
     */
    public DeviceModel.LocationBean getNBLastLocation(String address)
    {
        DeviceModel deviceserviceData = deviceModelDao.queryByMac(address);
        return deviceserviceData.lastLocation;
    }



    private void openRequestPermissions(){
        if (android.os.Build.VERSION.SDK_INT == 29){
            openRequestPermissionsAPI29();
        }else {
            openRequestPermissionsAPI29();
        }
    }

    private void openRequestPermissionsAPI28(){
        PermissionUtils.OpenAppRequestPermissions(this,PermissionUtils.openAppRequestPermissionsArray, mPermissionGrant);
    }
    /**
     * mPermissionGrant receives the permission result callback.
     */
    private void openRequestPermissionsAPI29(){
        PermissionUtils.OpenAppRequestPermissionsAPI29(this,PermissionUtils.openAppRequestPermissionsArrayAPI29, mPermissionGrant);
    }



    public PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
        }
    };


    /**
     * True when the default ringtone URI string contains "external"; an empty URI from
     * getDefaultRingtoneUri gives false.
     */
    private boolean getMultiPermission() {
        String settingRingType = this.getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
        if (settingRingType.contains("external")) {
            return true;
        }
        return false;
    }

    /**
     * Tries the user's default ringtone first and then any valid ringtone; exceptions from either
     * lookup are ignored, and the result is "" when neither yields a URI.
     */
    private String getDefaultRingtoneUri(int type) {
        Uri uri = null;
        String ringtoneUri = "";
        try {
            uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, type);
        } catch (Exception e) {
        }
        if (uri == null) {
            try {
                uri = RingtoneManager.getValidRingtoneUri(mContext);
            } catch (Exception e) {
            }
        }
        if ((uri != null) && (uri.toString() != null)) {
            ringtoneUri = uri.toString();
        }

        return ringtoneUri;
    }


    /**
     * Cancels any existing timer first so two polls never run together, then starts a new one only
     * if the account's sync flag is set; mService must be non-null here. The first run is
     * immediate and repeats every 10 000 ms.
     */
    private void readyReadDevicesListTimerStart() {
        if (readDeviceList != null) {
            readDeviceList.cancel();
            readDeviceList = null;
        }
        LogUtils.i("readylist", "readyReadDevicesListTimerStart");
        if (DateUtil.readCreateEmailIDReadySync(mContext, mService
                .emailID())) {
            LogUtils.i("readylist", "readyReadDevicesListTimerStart start");
            if (readDeviceList == null) {
                readDeviceList = new Timer();
                readDeviceList.schedule(new readDevicesListTask(), 0, 10000);
            }
        }
    }

    private void readyReadDevicesListTimerStop() {

        if (readDeviceList != null) {
            readDeviceList.cancel();
            readDeviceList = null;
        }

    }

    /**
     * Maps advertised device names to a display label, defaulting to "Cube". For example,
     * "shadow-531" gives "Cube Shadow" and any unlisted name gives "Cube"; the matches are exact
     * and case-sensitive.
     */
    private String getProductType(String deviceName)
    {
        String sengLingType = "Cube";
        if ("Dia_002".equals(deviceName) || "cube pro-531".equals(deviceName)) {
            sengLingType = "Cube Pro";
        }else if ("Dia_003".equals(deviceName) || "shadow-531".equals(deviceName)) {
            sengLingType = "Cube Shadow";
        }else if ("CUBE_GPS_V1.0_A".equals(deviceName) || "CUBE_GPS_V1.0_B".equals(deviceName)|| "CUBE_GPS_1.0_LB".equals(deviceName)) {
            sengLingType = "GPS Tracker";
        }
        return sengLingType;
    }

    public int getNetDeviceState(BleConnStateData data)
    {

        // Returns 2 as the fallback whenever the data, its name, the service or the service's
        // stored info for the address is missing.
        if (data == null || data.getName() == null || mService == null || mService.getDeviceBeanInfo(data.getAddress()) == null){
            return 2;
        }
        int nbState = mService.getNetDeviceState(data.getAddress());

        return nbState;
    }

    /**
     * True only when the service is present and no longer lists the address (index -1); a null
     * service or empty address gives false.
     */
    public boolean isNetDeviceDeleteFromService(BleConnStateData data)
    {
        boolean delete = false;
        if (data == null || TextUtils.isEmpty(data.getAddress()))
        {
            return delete;
        }
        if (mService != null )
        {
            int index = mService.getDeviceListIndex(data.getAddress());
            if (index == -1)
            {
                delete = true;
            }else {
                delete = false;
            }
        }
        return delete;
    }

    /**
     * Turns the service's RSSI reading into a level from 0 to 6. A missing service or an unknown
     * address gives 0. For example, 40 falls in [35, 55) and gives 2, 72 gives 4 and 85 gives 6;
     * level 5 is never produced.
     */
    public int getRSSIValueLevel(BleConnStateData data) {
        int imageId ;
        if (mService == null )
        {
            return 0;
        }

        int position = mService.getBleDeviceIndex(data.getAddress());
        if (position == -1)
        {
            return 0;
        }

        int rssi = mService.getRSSIValue(position);
        LogUtils.i("EXTRA_RSSI_VALUE==", "rssi==" + rssi);

        if (rssi < 0) {
            imageId = 0;
        } else if ((rssi >= 0) && (rssi < 20)) {
            imageId = 0;
        } else if ((rssi >= 20) && (rssi < 35)) {
            imageId = 1;
        } else if ((rssi >= 35) && (rssi < 55)) {
            imageId = 2;
        } else if ((rssi >= 55) && (rssi < 70)) {
            imageId = 3;
        } else if ((rssi >= 70) && (rssi < 80)) {
            imageId = 4;
        } else  {
            imageId = 6;
        }
        return imageId;
    }

    public void sendDeviceAlarm(final BleConnStateData data)
    {
        if (mService == null || data == null || data.getAddress() == null)
        {
            return;
        }
        // Devices without their own IMEI, meaning empty, null or equal to the MAC, use the
        // Bluetooth alarm path; all others go through targetNBAlarm.
        if ("".equals(data.getImei()) || data.getImei() == null || data.getImei().equals(data.getAddress()))
        {
            //open local remote alarm
            boolean isVibrator = mService.isRemoteAlarmOpen(data.getAddress());
            // The phone vibrates only when the remote alarm is not already open, and
            // targetAlarmButton is called only when the local alarm is not already open.
            if (!isVibrator)
            {
                openVibrator();
            }
            boolean isRing = mService.isLocalAlarmOpen(data.getAddress());
            if (!isRing)
            {
                mService.targetAlarmButton(data.getAddress());
            }

        }else
        {
            mService.targetNBAlarm(data.getAddress());
        }
    }

    /**
     * Posts one MESSAGE_GETLOCATION event per stored device whose isUploadM2MData is false,
     * carrying its IMEI and MAC for whoever subscribes.
     */
    public void upLicateion(){
            List<DeviceModel> models = deviceModelDao.queryForAll();
            for (DeviceModel model : models){
                if (!model.isUploadM2MData){
                    NBMessageEvent nbMessageEvent1 = new NBMessageEvent();
                    nbMessageEvent1.imei = model.imei;
                    nbMessageEvent1.mac = model.mac;
                    nbMessageEvent1.code = "MESSAGE_GETLOCATION";
                    EventBus.getDefault().post(nbMessageEvent1);
                }
            }
    }

    /**
     * Unlike sendDeviceAlarm, this calls targetAlarmButton unconditionally, without checking the
     * IMEI or alarm state.
     */
    public void sendDeviceAlarm1(final BleConnStateData data)
    {
        if (mService == null || data == null || data.getAddress() == null)
        {
            return;
        }

            mService.targetAlarmButton(data.getAddress());


    }

    /**
     * data must be non-null, because its address is read once mService is present.
     */
    public void markLost(BleConnStateData data)
    {
        // 7: device already marked as lost
        if (mService != null && mService.getNetDeviceState(data.getAddress()) != 7)
        {
            NetMessageEvent messageEvent1 = new  NetMessageEvent();
            messageEvent1.setRequest("broadcast current mac address mark lost");
            messageEvent1.setMacAddress(data.getAddress());
            EventBus.getDefault().post(messageEvent1);
        }
    }

    /**
     * With repeat index -1 the pattern plays once: a 10 ms pause, then 100 ms of vibration.
     */
    private void openVibrator() {
        long pattern[] = new long[2];//操作数组
        pattern[0] = 10;//静止时长
        pattern[1] = 100;//震动时长
        Vibrator vibrator = (Vibrator) mContext.getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);//震动
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * An empty or null dfuDeviceName is normalised to "" so the dfuName extra is never null. The
     * extra keys, including "ugpradetype", must match what the target screen reads.
     */
    private void showN91FOTA(String targetAddress, String imei, int progressBarValue, String type)
    {
        if (TextUtils.isEmpty(dfuDeviceName))
        {
            dfuDeviceName = "";
        }
        final Intent service = new Intent(mContext, DeviceFOTANBActivity.class);
        service.putExtra("mac", targetAddress);
        service.putExtra("imei", imei);
        service.putExtra("progressBarValue", progressBarValue);
        service.putExtra("dfuName", dfuDeviceName);
        service.putExtra("fotaType", type);
        service.putExtra("dfuPosition", dfuPosition);
       service.putExtra("ugpradetype", 1);
        startActivity(service);
    }

    /**
     * Same extras as showN91FOTA, but it opens the GPS V2 update screen.
     */
    private void showV2N91FOTA(String targetAddress, String imei, int progressBarValue, String type)
    {
        if (TextUtils.isEmpty(dfuDeviceName))
        {
            dfuDeviceName = "";
        }
        final Intent service = new Intent(mContext, DeviceGPSV2FOTANBActivity.class);
        service.putExtra("mac", targetAddress);
        service.putExtra("imei", imei);
        service.putExtra("progressBarValue", progressBarValue);
        service.putExtra("dfuName", dfuDeviceName);
        service.putExtra("fotaType", type);
        service.putExtra("dfuPosition", dfuPosition);
        service.putExtra("ugpradetype", 1);
        startActivity(service);
    }

    /**
     * Sends no progress, type or position extras; only the address, IMEI, name and the NscVersion
     * value are passed.
     */
    private void showNcsFota(String targetAddress, String imei, String nscVersion)
    {
        final Intent service = new Intent(mContext, NCSFOTANBActivity.class);
        service.putExtra("mac", targetAddress);
        service.putExtra("imei", imei);
        service.putExtra("dfuName", dfuDeviceName);
        service.putExtra("NscVersion", nscVersion);
        startActivity(service);
    }

    /**
     * Any previous progress dialog is dismissed and dropped first, so only one is on screen.
     */
    void showNBDFUDialog() {
        if (progressDialog != null )
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        progressDialog = new Self_ProgressDialog(mContext);
        String title = getResources().getString(R.string.update_tips_title) + " " +getResources().getString(R.string.title_activity_dfu);
        // Replaces every case-sensitive "CUBE" in the combined title with dfuDeviceName; a title
        // without "CUBE" is left unchanged.
        title = title.replace("CUBE", dfuDeviceName);
        progressDialog.setTitle(title);
        progressDialog.show();
    }

    /**
     * Closes the progress dialog and any earlier completion dialog before showing a new one;
     * pressing OK closes it and clears dfuReadyflag.
     */
    void showNBDFUCompleteDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        if (completedDialog !=null && completedDialog.isShowing())
        {
            completedDialog.dismiss();
        }
        progressDialog = null;
        completedDialog = null;

        completedDialog = new SelfNoTitleSingleButtonDialog(mContext);
        completedDialog.setMessage(R.string.dfu_status_completed);
        completedDialog.setYesOnclickListener(R.string.update_ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {

                completedDialog.dismiss();
                dfuReadyflag = false;
            }
        });
        completedDialog.show();
    }

    /**
     * Reports only whether the GPS provider is enabled, and returns true when the location service
     * is unavailable.
     */
    public boolean isCanLocation()
    {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager ==null )
        {
            return true;
        }

        boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGps )
        {
            return true;
        }else
        {
            return false;
        }
    }

    /**
     * Before Android 12 (API S) there is no runtime BLUETOOTH_CONNECT permission, so it returns
     * true; from S on, it checks the grant against the activity reference.
     */
    public boolean isBleConnPermission()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S )
        {
            return true;
        }else {
           if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }else {
                return false;
            }
        }

    }


    /**
     * Returns true at the first of the five tracked dialogs that is currently showing, and false
     * when all are null or hidden.
     */
    public boolean isDialogShow()
    {
        boolean dialogflag = false;
        if (selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing())
        {
            dialogflag = true;
            return dialogflag;
        }
        if (selfSingleDialog != null && selfSingleDialog.isShowing())
        {
            dialogflag = true;
            return dialogflag;
        }
        if (progressDialog != null && progressDialog.isShowing())
        {
            dialogflag = true;
            return dialogflag;
        }
        if (readyDfuDialog != null && readyDfuDialog.isShowing())
        {
            dialogflag = true;
            return dialogflag;
        }

        if (completedDialog != null && completedDialog.isShowing())
        {
            dialogflag = true;
            return dialogflag;
        }
        return dialogflag;
    }



}
