package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of api/devices/addByBatch: several tags bound at once.
 */
public class DevicesBatchBean {
    @SerializedName("devices")
    public List<BoundDevice> devices = new ArrayList<>();
}
