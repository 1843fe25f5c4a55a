/*
 * Gson maps a phone's location report into this bean by the JSON key in each SerializedName, and
 * toString prints every field for logging. Most values are kept as strings. lat, lng, battery and
 * isInTraceMode use boxed types, so a key missing from the JSON leaves them null rather than 0 or
 * false, and readers must check before unboxing.
 */
package com.dalnero.nbiot.model.event;

import com.google.gson.annotations.SerializedName;

public class MobileLocationBean {

  @SerializedName("imei")
  public String imei;
  @SerializedName("address")
  public String address;
  @SerializedName("accuracy")
  public String accuracy;
  @SerializedName("s_db")
  public String s_db;
  @SerializedName("s_state")
  public String s_state;
  @SerializedName("updateTime")
  public String updateTime;
  @SerializedName("lat")
  public Double lat;
  @SerializedName("lng")
  public Double lng;
  @SerializedName("phoneModel")
  public String phoneModel;
  @SerializedName("keyValue")
  public String keyValue;
  @SerializedName("speed")
  public String speed;
  @SerializedName("version")
  public String version;
  @SerializedName("battery")
  public Integer battery;
  @SerializedName("dbgString")
  public String dbgString;
  @SerializedName("isInTraceMode")
  public Boolean isInTraceMode;

  /**
   * Quotes go around the fields up to lng but not around the fields from speed onward.
   */
  @Override
  public String toString() {
    return "MobileLocationBean{" +
        "imei='" + imei + '\'' +
        ", address='" + address + '\'' +
        ", accuracy='" + accuracy + '\'' +
        ", s_db='" + s_db + '\'' +
        ", s_state='" + s_state + '\'' +
        ", updateTime='" + updateTime + '\'' +
        ", lat='" + lat + '\'' +
        ", lng='" + lng + '\'' +
        ", phoneModel='" + phoneModel + '\'' +
        ", keyValue='" + keyValue + '\'' +
        ", speed=" + speed +
        ", version=" + version +
        ", battery=" + battery +
        ", dbgString=" + dbgString +
        ", isInTraceMode=" + isInTraceMode +
        '}';
  }
}
