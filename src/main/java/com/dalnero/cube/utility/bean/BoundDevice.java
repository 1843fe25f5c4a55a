package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the tag requests on api/status/... (bind, unbind, rename, lost/found, category,
 * settings): mac plus the fields of that request. Null fields are left out of the JSON.
 */
public class BoundDevice {
    @SerializedName("mac")
    public String mac;
    @SerializedName("name")
    public String name;
    @SerializedName("productName")
    public String productName;
    @SerializedName("hardware")
    public String hardware;
    @SerializedName("category")
    public String category;
    @SerializedName("lat")
    public Double lat;
    @SerializedName("lng")
    public Double lng;
    @SerializedName("ringtone")
    public Integer ringtone;
    @SerializedName("ringToneVol")
    public Integer ringToneVol;
    @SerializedName("imagePath")
    public String imagePath;
}
