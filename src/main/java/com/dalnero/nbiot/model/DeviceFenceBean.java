/*
 * Holds one record of on/off flags, a place name and address, coordinates with a radius,
 * identifiers and time strings, each read by Gson under the key named in its SerializedName
 * annotation. It implements Serializable, so a whole instance can go through Java serialization,
 * for example to pass it between components.
 */
package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceFenceBean implements Serializable {
    /**
     * Builds a one-line dump of all sixteen fields. String values are wrapped in single quotes and
     * boxed values print bare; any null prints as the text null, so the method works on a partly
     * filled instance.
     */
    @Override
    public String toString() {
        return "DeviceFenceBean{" +
                "isOutOfRange=" + isOutOfRange +
                ", exitEnable=" + exitEnable +
                ", enable=" + enable +
                ", enterEnable=" + enterEnable +
                ", _id='" + _id + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", createTime='" + createTime + '\'' +
                ", placeName='" + placeName + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", radius=" + radius +
                ", imei='" + imei + '\'' +
                ", address='" + address + '\'' +
                ", __v=" + __v +
                ", id='" + id + '\'' +
                ", result='" + result + '\'' +
                '}';
    }

    /**
     * These fields use boxed Boolean, Double and Integer, so a key missing from the JSON leaves
     * null, not false or zero; unboxing one without a null check throws NullPointerException.
     */
    @SerializedName("isOutOfRange")
    public Boolean isOutOfRange;
    @SerializedName("exitEnable")
    public Boolean exitEnable;
    @SerializedName("enable")
    public Boolean enable;
    @SerializedName("enterEnable")
    public Boolean enterEnable;
    @SerializedName("_id")
    public String _id;
    @SerializedName("updateTime")
    public String updateTime;
    @SerializedName("createTime")
    public String createTime;
    @SerializedName("placeName")
    public String placeName;
    @SerializedName("lat")
    public Double lat;
    @SerializedName("lng")
    public Double lng;
    @SerializedName("radius")
    public Integer radius;
    @SerializedName("imei")
    public String imei;
    @SerializedName("address")
    public String address;
    @SerializedName("__v")
    public Integer __v;
    /**
     * Separate from _id above: each holds only what its own JSON key carries, so one can be set
     * while the other is null.
     */
    @SerializedName("id")
    public String id;
    @SerializedName("result")
    public Boolean result;
}
