/*
 * Wraps a result flag and a list of LocationHistoryBean entries, read by Gson from the keys result
 * and list.
 */
package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceHistoryListBean {
    @Override
    public String toString() {
        return "DeviceHistoryListBean{" +
                "result=" + result +
                ", list=" + list +
                '}';
    }

    @SerializedName("result")
    public boolean result;
    /**
     * Stays null when the JSON has no list key.
     */
    @SerializedName("list")
    public List<LocationHistoryBean> list;

}
