/*
 * Holds per-device settings as ints with field defaults. Because the class has a no-argument
 * constructor, those defaults survive when Gson reads JSON that lacks a key.
 */
package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

/**
 * 当前设备的配置
 */

public class DeviceLocalSetting {


    @SerializedName("mapType")
    public int mapType = 0;

    /**
     * Defaults to 1, while the other three settings default to 0.
     */
    @SerializedName("reporting")
    public int reporting = 1;


    /**
     * 1--wifi方式定位 0--是GPS定位
     */
    @SerializedName("positionMethod")
    public int positionMethod = 0;

    /**
     * only reporting with this frequency
     */
    @SerializedName("reportingInterval")
    public int reportingInterval = 0;

    /**
     * Prints all four settings, with positionMethod first.
     */
    @Override
    public String toString() {
        return "DeviceLocalSetting{" +
                "positionMethod=" + positionMethod +
                ", reporting=" + reporting +
                ", mapType=" + mapType +
                ", reportingInterval=" + reportingInterval +
                '}';
    }
}
