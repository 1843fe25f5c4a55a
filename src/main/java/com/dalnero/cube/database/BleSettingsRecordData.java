/*
 * Plain in-memory holder for one device's settings row, moved between the settings table and the
 * rest of the app by BleSettingsRecordDBManager. The constructor sets the values a caller sees
 * when no stored row matches. Getters and setters copy values without checks, and toString lists
 * every field.
 */
package com.dalnero.cube.database;

public class BleSettingsRecordData {
    /* Set up the blue CUBE related data of the database */
    /* Device address */
    private String address;
    /* Whether the device disconnection alarm is enabled */
    private boolean rtrivrNotification;
    /**
     * Read from and written to the MOBILELOSTENABLE column; the constructor sets it to true.
     */
    private boolean mobileNotification;
    /* Whether to be able to vibrate open */
    private boolean mobileVibrator;
    /* Whether to open the anti-theft device alarm and cell phone light */
    private boolean mobileLight;
    /**
     * Mapped to the MOBILEDISCNOTIFICATION column; the constructor does not set it, so it starts
     * as Java's default false.
     */
    private boolean mobileDisconnection;
    /**
     * Mapped to the CUBEMOBILEDISCNOTIFICATION column and also left false by the constructor;
     * writeSettingsData logs this value before each update.
     */
    private boolean cubeMobileDisconnection;
    /* Whether to activate the security zone function */
    private boolean antilostZoonEnable;
    /* Set the level of a secure zone */
    private int antilostLevel;
    /* Anti-theft alarm ringtone */
    private String mobileAlarmSrc;
    /* Equipment background picture */
    private String imageBackgroundPath;
    /* Wi-Fi used for the security zone */
    private String safezoon_wifi;
    /**
     * Start and stop are -1 in a new holder; values read through the manager have negatives
     * replaced by 1320 and 480.
     */
    private int safetime_start;
    private int safetime_stop;
    /**
     * Held as an int rather than a boolean; values read through the manager are always 0 or 1, but
     * the setter accepts any int.
     */
    private int safetime_enable;

    /**
     * The defaults are notification on, vibrator on, light off, zone off at level 6, empty text
     * fields and times at -1. A row inserted by saveNewSettings stores the light flag as 1, so a
     * holder read back from such a row has light true.
     */
    public BleSettingsRecordData() {
        super();
        setAddress(null);
        setRtrivrNotification(false);
        setMobileNotification(true);
        setMobileVibrator(true);
        setMobileLight(false);
        setAntilostZoonEnable(false);
        setAntilostLevel(6);
        setMobileAlarmSrc("");
        setImageBackgroundPath("");
        setSafezoon_wifi("");
        setSafetime_enable(0);
        setSafetime_start(-1);
        setSafetime_stop(-1);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isRtrivrNotification() {
        return rtrivrNotification;
    }

    public void setRtrivrNotification(boolean rtrivrNotification) {
        this.rtrivrNotification = rtrivrNotification;
    }

    public boolean isMobileNotification() {
        return mobileNotification;
    }

    public void setMobileNotification(boolean mobileNotification) {
        this.mobileNotification = mobileNotification;
    }

    public boolean isMobileVibrator() {
        return mobileVibrator;
    }

    public void setMobileVibrator(boolean mobileVibrator) {
        this.mobileVibrator = mobileVibrator;
    }

    public boolean isMobileLight() {
        return mobileLight;
    }

    public void setMobileLight(boolean mobileLight) {
        this.mobileLight = mobileLight;
    }

    public boolean isAntilostZoonEnable() {
        return antilostZoonEnable;
    }

    public void setAntilostZoonEnable(boolean antilostZoonEnable) {
        this.antilostZoonEnable = antilostZoonEnable;
    }

    public int getAntilostLevel() {
        return antilostLevel;
    }

    public void setAntilostLevel(int antilostLevel) {
        this.antilostLevel = antilostLevel;
    }

    public String getMobileAlarmSrc() {
        return mobileAlarmSrc;
    }

    public void setMobileAlarmSrc(String mobileAlarmSrc) {
        this.mobileAlarmSrc = mobileAlarmSrc;
    }

    public String getImageBackgroundPath() {
        return imageBackgroundPath;
    }

    public void setImageBackgroundPath(String imageBackgroundPath) {
        this.imageBackgroundPath = imageBackgroundPath;
    }

    public String getSafezoon_wifi() {
        return safezoon_wifi;
    }

    public void setSafezoon_wifi(String safezoon_wifi) {
        this.safezoon_wifi = safezoon_wifi;
    }

    /**
     * No range check; writeSettingsData stores whatever int is set here.
     */
    public void setSafetime_enable(int safetime_enable) {
        this.safetime_enable = safetime_enable;
    }

    public void setSafetime_start(int safetime_start)  {
        this.safetime_start = safetime_start;
    }
    public void setSafetime_stop(int safetime_stop) {
        this.safetime_stop = safetime_stop;
    }

    public int getSafetime_start() {
        return safetime_start;
    }

    public int getSafetime_stop() {
        return safetime_stop;
    }

    public int getSafetime_enable() {
        return safetime_enable;
    }

    public boolean isMobileDisconnection() {
        return mobileDisconnection;
    }

    public void setMobileDisconnection(boolean mobileDisconnection) {
        this.mobileDisconnection = mobileDisconnection;
    }

    public boolean isCubeMobileDisconnection() {
        return cubeMobileDisconnection;
    }

    public void setCubeMobileDisconnection(boolean cubeMobileDisconnection) {
        this.cubeMobileDisconnection = cubeMobileDisconnection;
    }

    /**
     * Lists every field, including the two disconnection flags that the constructor leaves false.
     */
    @Override
    public String toString() {
        return "BleSettingsRecordData{" +
                "address='" + address + '\'' +
                ", rtrivrNotification=" + rtrivrNotification +
                ", mobileNotification=" + mobileNotification +
                ", mobileVibrator=" + mobileVibrator +
                ", mobileLight=" + mobileLight +
                ", mobileDisconnection=" + mobileDisconnection +
                ", cubeMobileDisconnection=" + cubeMobileDisconnection +
                ", antilostZoonEnable=" + antilostZoonEnable +
                ", antilostLevel=" + antilostLevel +
                ", mobileAlarmSrc='" + mobileAlarmSrc + '\'' +
                ", imageBackgroundPath='" + imageBackgroundPath + '\'' +
                ", safezoon_wifi='" + safezoon_wifi + '\'' +
                ", safetime_start=" + safetime_start +
                ", safetime_stop=" + safetime_stop +
                ", safetime_enable=" + safetime_enable +
                '}';
    }
}
