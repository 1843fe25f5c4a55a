package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of nb/api/device/getSelectTimeLastLocation: the last location before the chosen time, as a
 * list of at most one. location is never null (empty when the key is missing).
 */
public class SelectTimeLastLocationBean {
    @SerializedName("result")
    public boolean result;
    @SerializedName("location")
    public List<LocationBean> location = new ArrayList<>();

    public List<LocationBean> getLocation() {
        if (location == null) {
            location = new ArrayList<>();
        }
        return location;
    }

    @Override
    public String toString() {
        return "SelectTimeLastLocationBean{" +
                "result=" + result +
                ", location=" + location +
                '}';
    }
}
