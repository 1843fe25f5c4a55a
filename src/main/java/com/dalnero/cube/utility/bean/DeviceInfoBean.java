package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A Bluetooth tag as the server keeps it (an entry of api/devices, the reply of api/status/bind);
 * also the body of the firmware/status reports (mac + firmware).
 */
public class DeviceInfoBean {
    @SerializedName("_id")
    private String _id;
    @SerializedName("mac")
    private String mac;
    @SerializedName("name")
    private String name;
    @SerializedName("firmware")
    private String firmware;
    @SerializedName("phoneName")
    private String phoneName;
    /**
     * Whether the tag is connected to one of the account's phones (phoneName).
     */
    @SerializedName("isConnected")
    private Boolean isConnected;

    public String get_id() {
        return _id;
    }

    public String getPhoneName() {
        return phoneName;
    }

    /**
     * false when the server did not say.
     */
    public boolean getConnected() {
        return isConnected != null && isConnected;
    }

    @Override
    public String toString() {
        return "DeviceInfoBean{" +
                "_id='" + _id + '\'' +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", firmware='" + firmware + '\'' +
                ", phoneName='" + phoneName + '\'' +
                ", isConnected=" + isConnected +
                '}';
    }
}
