/*
 * Pairs a result flag with one DeviceModel, both read by Gson from the keys result and device.
 */
package com.dalnero.nbiot.model;

import com.dalnero.nbiot.db.DeviceModel;
import com.google.gson.annotations.SerializedName;

public class DeviceJson {
    @Override
    public String toString() {
        return "DeviceJson{" +
                "result=" + result +
                ", device=" + device +
                '}';
    }

    @SerializedName("result")
    public boolean result;
    @SerializedName("device")
    public DeviceModel device;

}
