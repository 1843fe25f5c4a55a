/*
 * Carries a device's name, MAC and IMEI plus a display flag, isShow, so it can pass between
 * Android components as a Parcelable. writeToParcel writes the fields, and the Parcel constructor,
 * reached through CREATOR, reads them back in the same order.
 */
package com.dalnero.cube.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceBean implements Parcelable {
    public String name;
    public String mac;
    public String imei;
    public boolean isShow = false;

    public DeviceBean() {
    }

    /**
     * Must read in the same order that writeToParcel writes: mac, name, imei, then one byte in
     * which any non-zero value means true.
     */
    public DeviceBean(Parcel in) {
        mac = in.readString();
        name = in.readString();
        imei = in.readString();
        isShow = in.readByte() != 0;
    }

    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel in) {
            return new DeviceBean(in);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };

    @Override
    public String toString() {
        return "DeviceBean{" +
                "mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", ime='" + imei + '\'' +
                ", isShow=" + isShow +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.imei);
        // isShow is written as 1 or 0.
        dest.writeByte((byte) (this.isShow ? 1 : 0));
    }
}
