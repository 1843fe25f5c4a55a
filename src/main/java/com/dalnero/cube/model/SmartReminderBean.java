/*
 * Carries one location reminder for a device: an id string, device MAC, place label, latitude and
 * longitude, radius, enabled flag, account name and street address, each with a getter and setter.
 * It is Parcelable, so it can travel inside an Intent or Bundle. writeToParcel writes the nine
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. Any field that is added or moved must change in both places together.
 */
package com.dalnero.cube.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SmartReminderBean implements Parcelable {// 唯一标识
    private String idTimeStamp = "0";
    // 设备mac
    private String deviceMac = "";
    //家或者公司
    private String locationName = "";
    //纬度
    private double lat = 0.0d;
    //经度
    private double lon = 0.0d;
    //半径
    private int radius = 100;
    //是否打开
    private int isEnable = 0;
    //主账号
    private String username = "";
    //具体地址
    private String addressName = "";
    /**
     * Raw Creator used by the framework to unparcel. newArray sizes typed arrays, and
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public SmartReminderBean[] newArray(int size) {
            return new SmartReminderBean[size];
        }
        public SmartReminderBean createFromParcel(Parcel in) {
            return new SmartReminderBean(in);
        }
    };
    /**
     * Keeps the defaults: id "0", empty strings, coordinates 0.0, radius 100 and isEnable 0.
     */
    public SmartReminderBean() {
    }
    /**
     * Reads must mirror writeToParcel exactly: string, string, string, double, double, int, int,
     * string, string. Swapping the two double reads would still compile and run but would exchange
     * lat and lon.
     */
    public SmartReminderBean(Parcel in) {
        this.idTimeStamp = in.readString();
        this.deviceMac = in.readString();
        this.locationName = in.readString();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.radius = in.readInt();
        this.isEnable = in.readInt();
        this.username = in.readString();
        this.addressName = in.readString();
    }
    public String getIdTimeStamp() {
        return idTimeStamp;
    }
    public void setIdTimeStamp(String idTimeStamp) {
        this.idTimeStamp = idTimeStamp;
    }
    public String getDeviceMac() {
        return deviceMac;
    }
    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }
    public String getLocationName() {
        return locationName;
    }
    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
    public double getLat() {
        return lat;
    }
    public void setLat(double lat) {
        this.lat = lat;
    }
    public double getLon() {
        return lon;
    }
    public void setLon(double lon) {
        this.lon = lon;
    }
    public int getRadius() {
        return radius;
    }
    public void setRadius(int radius) {
        this.radius = radius;
    }
    public int getIsEnable() {
        return isEnable;
    }
    public void setIsEnable(int isEnable) {
        this.isEnable = isEnable;
    }
    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }
    /**
     * Static accessor returning the same CREATOR object.
     */
    public static Creator getCREATOR() {
        return CREATOR;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    /**
     * The order here defines the layout that the Parcel constructor expects. The flags argument is
     * ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idTimeStamp);
        dest.writeString(this.deviceMac);
        dest.writeString(this.locationName);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeInt(this.radius);
        dest.writeInt(this.isEnable);
        dest.writeString(this.username);
        dest.writeString(this.addressName);
    }

    @Override
    public String toString() {
        // Lists all nine fields and quotes the strings, e.g. radius=100 for a default object.
        return "SmartReminderBean{" +
                "idTimeStamp='" + idTimeStamp + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", locationName='" + locationName + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", radius=" + radius +
                ", isEnable=" + isEnable +
                ", username='" + username + '\'' +
                ", addressName='" + addressName + '\'' +
                '}';
    }
}
