/*
 * Holds the per-device state for one Bluetooth device: the BluetoothDevice, its stored settings
 * record, lost-record and location data, and the timestamps, counters and flags used while
 * connecting and reconnecting. Connection state, address, name and several other values live in
 * the BleConnStateData superclass and are set through super calls. A device is attached by one of
 * the two setBleDevice overloads or by setDeviceMac. Each of these loads the settings record for
 * the address from BleSettingsRecordDBManager and resets the session values, and removeBleDevice
 * detaches the device and resets them again. getBleDeviceExist and isConnected read the inherited
 * connection state: non-zero and 4 respectively.
 */
package com.dalnero.cube.domain;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dalnero.cube.database.BleSettingsRecordDBManager;
import com.dalnero.cube.database.BleSettingsRecordData;
import com.dalnero.cube.database.LostRecordData;
import com.dalnero.cube.utility.bean.LocationInfo;

public class BleDeviceManager extends BleConnStateData {

    /**
     * Public constant of 10; the per-instance reconnectMax field is a separate value that every
     * reset path sets to 0.
     */
    public static final int RECCON_MAX = 10;
    private static final String TAG = "BleDeviceManager";

    private Context context;
    private BluetoothDevice device;
    private boolean settingsEnable;
    private boolean isCameraOpen;
    private boolean isAutoConnect;
    private BleSettingsRecordData settingsValue;
    private LostRecordData lostData;
    /**
     * Set back to true by the constructor and by every attach or remove; only setReconnectNotiFlag
     * can turn it false.
     */
    private boolean reconNotiFlag;
    private int rtrivrSettings;
    private long doublekeyInterval;
    private int disconnType;
    private boolean imageBackground;
    private int versionInfo;
    /**
     * Starts empty and is cleared to empty by removeBleDevice, but the attach methods leave it
     * untouched; it is separate from the inherited address set through super.setAddress.
     */
    private String mac = "";
    private long connectingGattTimeStamp;
    private long connecttimeStamp;
    private boolean isConnecting;
    /**
     * These counters are reset to 0 on every attach and remove; reconnectCount grows through the
     * no-argument setReconnectCount and ErrorCount through incErrorCount.
     */
    private int manualReconnectCount;
    private int reconnectCount;
    private int ErrorCount;
    private int readBattery;
    private boolean isOldDevice;
    /**
     * Null after construction and after removeBleDevice, and a fresh LocationInfo after any
     * attach; resetLastLocation dereferences it without a null check.
     */
    private LocationInfo lastLocation;
    private boolean needNewLocation;
    private boolean isNewLost;
    private boolean isCandfu;
    private String productionBatch;
    private boolean isDFUing;

    private long connectedtimeStamp;
    private boolean isAlarmDelay;
    private long AlarmTimeStamp;
    private long disconnectGattTimeStamp;
    private long gattErrorTimeStamp;
    private int reconnectMax;

    private boolean isRechargeNotifi;

    /**
     * Reset to 12 on every reset path; it is separate from the boolean isAlarmDelay, which the
     * other setAlarmDelay overload sets.
     */
    private int alarmDelay;

    /**
     * Puts the object in the no-device state: device and lastLocation are null and the connection
     * state is 0. settingsValue is a fresh empty BleSettingsRecordData with no database read,
     * unlike the attach methods, which load it by address.
     */
    public BleDeviceManager(Context context) {
        this.context = context;

        device = null;
        // getBleDeviceExist treats state 0 as no device present.
        super.setConnState(0);
        super.setIsNetMac(0);

        setCameraOpen(false);
        setAutoConnect(false);

        this.settingsValue = new BleSettingsRecordData();
        this.reconNotiFlag = true;
        this.doublekeyInterval = 0;

        this.setVersionInfo(0);
        this.setConnectingGattTimeStamp(0);
        this.setErrorCount(0);
        this.setManualReconnectCount(0);
        setRingtone(5);
        readBattery = 0;
        isOldDevice = false;
        this.setConnecttimeStamp(0);
        this.setConnecting(false);
        this.clearReconnectCount();
        lastLocation = null;

        setNewLost(false);
        setLostTime("");
        setDisconnectGattTimeStamp(0);
        setReconnectMax(0);
        setGattErrorTimeStamp(0);

        // The int literal selects the int overload, so this sets alarmDelay and leaves the
        // isAlarmDelay flag alone.
        setAlarmDelay(12);
        productionBatch = "";
        setImagePath("");
    }

    /**
     * Attaches dev, stores val as the user name through super.setUserName, and otherwise runs the
     * same reset as the one-argument overload. dev must be non-null because its address and name
     * are read straight away. The three attach methods lock on this instance, while the plain
     * getters and setters do not.
     */
    public synchronized void setBleDevice(BluetoothDevice dev, String val){
        device = dev;
        super.setAddress(dev.getAddress());
        super.setName(dev.getName());
        super.setUserName(val);
        // Attaching moves the state to 2, so getBleDeviceExist turns true while isConnected (state
        // 4) stays false.
        super.setConnState(2);

        setCameraOpen(false);
        setAutoConnect(false);
        this.setVersionInfo(0);
        super.setIsNetMac(0);
        // The singleton database is opened, read and closed in that order around each lookup; the
        // record is keyed by the device address and replaces whatever settingsValue held before.
        BleSettingsRecordDBManager.getInstance().openDatabase();
        settingsValue = BleSettingsRecordDBManager.getInstance().readSettingsData(dev.getAddress());
        BleSettingsRecordDBManager.getInstance().closeDatabase();


        reconNotiFlag = true;
        this.setConnectingGattTimeStamp(0);
        this.setErrorCount(0);
        this.setManualReconnectCount(0);
        setRingtone(5);
        readBattery = 0;
        isOldDevice = false;
        this.setConnecttimeStamp(0);
        this.setConnecting(false);
        this.clearReconnectCount();
        // Creating a new LocationInfo here means resetLastLocation does not meet a null after an
        // attach.
        lastLocation = new LocationInfo();

        setNewLost(false);
        setLostTime("");
        setDisconnectGattTimeStamp(0);
        setReconnectMax(0);
        setGattErrorTimeStamp(0);
        setAlarmDelay(12);
        productionBatch = "";
        setImagePath("");
    }

    /**
     * Same as the two-argument overload, except that the inherited user name is left unchanged.
     */
    public synchronized void setBleDevice(BluetoothDevice dev){
        device = dev;
        super.setAddress(dev.getAddress());
        super.setName(dev.getName());
        super.setConnState(2);

        setCameraOpen(false);
        setAutoConnect(false);
        this.setVersionInfo(0);
        super.setIsNetMac(0);
        BleSettingsRecordDBManager.getInstance().openDatabase();
        settingsValue = BleSettingsRecordDBManager.getInstance().readSettingsData(dev.getAddress());
        BleSettingsRecordDBManager.getInstance().closeDatabase();


        reconNotiFlag = true;
        this.setConnectingGattTimeStamp(0);
        this.setErrorCount(0);
        this.setManualReconnectCount(0);
        setRingtone(5);
        readBattery = 0;
        isOldDevice = false;
        this.setConnecttimeStamp(0);
        this.setConnecting(false);
        this.clearReconnectCount();
        lastLocation = new LocationInfo();

        setNewLost(false);
        setLostTime("");
        setDisconnectGattTimeStamp(0);
        setReconnectMax(0);
        setGattErrorTimeStamp(0);
        setAlarmDelay(12);

        productionBatch = "";
        setImagePath("");
    }

    /**
     * Attaches by address and name alone, with no BluetoothDevice; the stored device reference
     * stays as it was, so getDevice may return null or an earlier device.
     */
    public synchronized void setDeviceMac(String address, String name){
        device = device;
        super.setAddress(address);
        super.setName(name);
        super.setConnState(2);

        setCameraOpen(false);
        setAutoConnect(false);
        this.setVersionInfo(0);
        super.setIsNetMac(0);

        BleSettingsRecordDBManager.getInstance().openDatabase();
        // The settings lookup uses the passed address rather than a device's address.
        settingsValue = BleSettingsRecordDBManager.getInstance().readSettingsData(address);
        BleSettingsRecordDBManager.getInstance().closeDatabase();

        reconNotiFlag = true;
        this.setConnectingGattTimeStamp(0);
        this.setErrorCount(0);
        this.setManualReconnectCount(0);
        setRingtone(5);
        readBattery = 0;
        isOldDevice = false;
        this.setConnecttimeStamp(0);
        this.setConnecting(false);
        this.clearReconnectCount();
        lastLocation = new LocationInfo();

        setNewLost(false);
        setLostTime("");
        setDisconnectGattTimeStamp(0);
        setReconnectMax(0);
        setGattErrorTimeStamp(0);

        setAlarmDelay(12);

        productionBatch = "";
        setImagePath("");
    }

    /**
     * True for any non-zero inherited state, including the 2 set on attach, and not only when the
     * device is connected.
     */
    public boolean getBleDeviceExist(){
        boolean rVal = false;
        if(super.getConnState() != 0){
            rVal = true;
        }

        return rVal;
    }
    /**
     * Returns the object to the no-device state and, unlike the constructor, also clears the
     * address and mac. It does not replace settingsValue, lostData or the inherited name, so these
     * keep the last device's values. Unlike the attach methods it is not synchronized.
     */
    public void removeBleDevice(){
        device = null;
        super.setConnState(0);
        super.setAddress("");
        super.setIsNetMac(0);

        // resetChara only sets versionInfo back to 0.
        resetChara();
        mac = "";
        reconNotiFlag = true;
        this.setConnectingGattTimeStamp(0);
        this.setErrorCount(0);
        this.setManualReconnectCount(0);
        setRingtone(5);
        readBattery = 0;
        isOldDevice = false;
        this.setConnecttimeStamp(0);
        this.setConnecting(false);
        this.clearReconnectCount();
        lastLocation = null;

        setNewLost(false);
        setLostTime("");
        setDisconnectGattTimeStamp(0);
        setReconnectMax(0);
        setGattErrorTimeStamp(0);

        setAlarmDelay(12);
        productionBatch = "";
        setImagePath("");
    }

    public BluetoothDevice getDevice(){
        return device;
    }

    public void setDevice(BluetoothDevice dev) {
        this.device = dev;
    }

    /**
     * Only state 4 counts as connected; no method in this class sets 4, so that value arrives
     * through the inherited setter.
     */
    public boolean isConnected(){
        return getConnState() == 4;
    }

    public boolean getAutoConnect() {
        return isAutoConnect;
    }
    public boolean isAutoConnect() {
        return isAutoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        isAutoConnect = autoConnect;
    }


    public int getDisconnType() {
        return disconnType;
    }

    public void setDisconnType(int disconnType) {
        this.disconnType = disconnType;
    }

    public void setSettingsEnable(boolean value){
        settingsEnable = value;
    }

    public boolean getSettingsEnable(){
        return settingsEnable;
    }

    public int getRtrivrSettings() {
        return rtrivrSettings;
    }

    public void setRtrivrSettings(int rtrivrSettings) {
        this.rtrivrSettings = rtrivrSettings;
    }

    public boolean isCameraOpen() {
        return isCameraOpen;
    }

    public void setCameraOpen(boolean cameraOpen) {
        isCameraOpen = cameraOpen;
    }


    public BleSettingsRecordData getSettingsValue() {
        return settingsValue;
    }

    public void setSettingsValue(BleSettingsRecordData settingsValue) {
        this.settingsValue = settingsValue;
    }

    public LostRecordData getLostData() {
        return lostData;
    }

    public void setLostData(LostRecordData lostData) {
        this.lostData = lostData;
    }

    private void resetChara(){
        setVersionInfo(0);
    }

    public boolean getUpdateBackground() {
        return imageBackground;
    }

    public void setUpdateBackground(boolean imageBackground){
        this.imageBackground = imageBackground;
    }

    public void setReconnectNotiFlag(boolean flag){
        reconNotiFlag = flag;
    }
    public boolean getReconnectNotiFlag() {
        return reconNotiFlag;
    }


    public int getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(int versionInfo) {
        this.versionInfo = versionInfo;
    }

    public long getDoublekeyInterval() {
        return doublekeyInterval;
    }

    public void setDoublekeyInterval(long doublekeyInterval) {
        this.doublekeyInterval = doublekeyInterval;
    }

    public int getManualReconnectCount() {
        return manualReconnectCount;
    }
    public void setManualReconnectCount(int manualReconnectCount) {
        this.manualReconnectCount = manualReconnectCount;
    }
    public void incManualReconnectCount() {
        this.manualReconnectCount++;
    }

    public long getConnectingGattTimeStamp() {
        return connectingGattTimeStamp;
    }

    public void setConnectingGattTimeStamp(long connectingGattTimeStamp) {
        this.connectingGattTimeStamp = connectingGattTimeStamp;
    }

    public long getConnecttimeStamp() {
        return connecttimeStamp;
    }

    public void setConnecttimeStamp(long connecttimeStamp) {
        this.connecttimeStamp = connecttimeStamp;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
    }

    public void clearReconnectCount() {
        this.reconnectCount = 0;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    /**
     * Takes no argument and adds one to reconnectCount; setReconnectCount(int) further down
     * assigns the value instead.
     */
    public void setReconnectCount() {
        this.reconnectCount++;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getErrorCount() {
        return ErrorCount;
    }

    public void setErrorCount(int errorCount) {
        ErrorCount = errorCount;
    }

    public void incErrorCount() {
        ErrorCount++;
    }

    public int getReadBattery() {
        return readBattery;
    }

    public void setReadBattery(int readBattery) {
        this.readBattery = readBattery;
    }

    public boolean isOldDevice() {
        return isOldDevice;
    }

    public void setOldDevice(boolean oldDevice) {
        isOldDevice = oldDevice;
    }

    public LocationInfo getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(LocationInfo lastLocation) {
        this.lastLocation = lastLocation;
    }

    public boolean isNeedNewLocation() {
        return needNewLocation;
    }

    public void setNeedNewLocation(boolean needNewLocation) {
        this.needNewLocation = needNewLocation;
    }

    public String getProductionBatch() {
        return productionBatch;
    }
    public void setProductionBatch(String val){
        productionBatch = val;
    }

    /**
     * Zeroes the coordinates and blanks the id, address and date strings of the existing
     * LocationInfo in place, then clears the inherited lost time. Because the object is not
     * replaced, any reference taken earlier from getLastLocation sees the change. lastLocation
     * must be non-null, which holds after an attach, or after setLastLocation with a non-null
     * value.
     */
    public void resetLastLocation(){
        lastLocation.setLongitude(0.0);
        lastLocation.setLatitude(0.0);
        lastLocation.set_id("");
        lastLocation.setAddress("");
        lastLocation.setPositionDate("");
        lastLocation.setLastUpdated("");
        setLostTime("");
    }

    public boolean isNewLost() {
        return isNewLost;
    }

    public void setNewLost(boolean newLost) {
        isNewLost = newLost;
    }

    public boolean isCandfu() {
        return isCandfu;
    }

    public void setCandfu(boolean candfu) {
        isCandfu = candfu;
    }

    public boolean isDFUing() {
        return isDFUing;
    }

    public void setDFUing(boolean DFUing) {
        isDFUing = DFUing;
    }

    public long getConnectedtimeStamp() {
        return connectedtimeStamp;
    }

    public void setConnectedtimeStamp(long connectedtimeStamp) {
        this.connectedtimeStamp = connectedtimeStamp;
    }

    public boolean isAlarmDelay() {
        return isAlarmDelay;
    }

    public void setAlarmDelay(boolean alarmDelay) {
        isAlarmDelay = alarmDelay;
    }

    public long getAlarmTimeStamp() {
        return AlarmTimeStamp;
    }

    public void setAlarmTimeStamp(long alarmTimeStamp) {
        AlarmTimeStamp = alarmTimeStamp;
    }

    public long getDisconnectGattTimeStamp() {
        return disconnectGattTimeStamp;
    }

    public void setDisconnectGattTimeStamp(long disconnectGattTimeStamp) {
        this.disconnectGattTimeStamp = disconnectGattTimeStamp;
    }

    public long getGattErrorTimeStamp() {
        return gattErrorTimeStamp;
    }

    // Stored in seconds; the argument is in milliseconds.
    public void setGattErrorTimeStamp(long gattErrorTimeStamp) {
        // Every reset path passes 0, which stays 0 after the division; a call with 1500 stores 1,
        // because integer division drops the remainder.
        this.gattErrorTimeStamp = gattErrorTimeStamp / 1000;
    }

    public int getReconnectMax() {
        return reconnectMax;
    }

    public void setReconnectMax(int reconnectMax) {
        this.reconnectMax = reconnectMax;
    }

    /**
     * Assigns the count directly, whereas setReconnectCount() increments it and
     * clearReconnectCount sets it to 0.
     */
    public void setReconnectCount(int reconnectCount) {
        this.reconnectCount = reconnectCount;
    }

    public boolean isRechargeNotifi() {
        return isRechargeNotifi;
    }

    public void setRechargeNotifi(boolean rechargeNotifi) {
        isRechargeNotifi = rechargeNotifi;
    }

    public int getAlarmDelay() {
        return alarmDelay;
    }

    /**
     * This int overload holds the value that every reset path sets to 12; the boolean overload
     * above sets only the flag.
     */
    public void setAlarmDelay(int alarmDelay) {
        this.alarmDelay = alarmDelay;
    }
}
