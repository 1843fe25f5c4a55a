package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Body of api/status/location: where the phone last saw the tag.
 */
public class Positions {
    @SerializedName("mac")
    public String mac;
    @SerializedName("lat")
    public Double lat;
    @SerializedName("lng")
    public Double lng;
    @SerializedName("address")
    public String address;
}
