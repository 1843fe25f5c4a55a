package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Body of api/status/claimLocation: a lost tag of another user seen by this phone, and where.
 */
public class FoundLostDeviceInfo {
    @SerializedName("mac")
    public String mac;
    @SerializedName("lat")
    public Double lat;
    @SerializedName("lng")
    public Double lng;
    @SerializedName("address")
    public String address;
}
