/*
 * Holds one device record mapped by Gson. It covers identity fields, working mode and reporting
 * options, alert toggles with their messages, safe-place data, location, hardware and network
 * details, paging fields, a result flag and error text. Every non-string field is boxed, so any
 * key missing from the JSON leaves null rather than false or zero. Each of these fields must be
 * null-checked before it is unboxed.
 */
package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

public class SharedDeviceBean {
    /**
     * Dumps all 46 fields in an order that differs from declaration order. String values are
     * single-quoted, boxed values print bare and nulls print as null, so the method works on a
     * partly filled instance.
     */
    @Override
    public String toString() {
        return "SharedDeviceBean{" +
                "imei='" + imei + '\'' +
                ", id='" + id + '\'' +
                ", shareId='" + shareId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", category='" + category + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", workingMode='" + workingMode + '\'' +
                ", payload='" + payload + '\'' +
                ", petSize='" + petSize + '\'' +
                ", reportingInterval=" + reportingInterval +
                ", reportMode=" + reportMode +
                ", enableHighTempAlert=" + enableHighTempAlert +
                ", enableCollisionAlert=" + enableCollisionAlert +
                ", enableLongPressAlert=" + enableLongPressAlert +
                ", longPressMessage='" + longPressMessage + '\'' +
                ", enableDoubleClickAlert=" + enableDoubleClickAlert +
                ", doubleClickMessage='" + doubleClickMessage + '\'' +
                ", enableTripleClickAlert=" + enableTripleClickAlert +
                ", tripleClickMessage='" + tripleClickMessage + '\'' +
                ", enableSafePlaceFlag=" + enableSafePlaceFlag +
                ", safeplaceId='" + safeplaceId + '\'' +
                ", wifi_mac='" + wifi_mac + '\'' +
                ", android='" + android + '\'' +
                ", wifi_name='" + wifi_name + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", accuracy=" + accuracy +
                ", address='" + address + '\'' +
                ", result=" + result +
                ", error='" + error + '\'' +
                ", carriers='" + carriers + '\'' +
                ", iccid='" + iccid + '\'' +
                ", battery=" + battery +
                ", firmware='" + firmware + '\'' +
                ", hardware='" + hardware + '\'' +
                ", imsi='" + imsi + '\'' +
                ", Rv='" + Rv + '\'' +
                ", modemVersion='" + modemVersion + '\'' +
                ", phoneIdentifier='" + phoneIdentifier + '\'' +
                ", pageSize=" + pageSize +
                ", page=" + page +
                ", isRead=" + isRead +
                ", timeZone=" + timeZone +
                ", traceModeCmd=" + traceModeCmd +
                ", traceRunTime=" + traceRunTime +
                '}';
    }

    @SerializedName("workingMode")
    public String workingMode;//设备工作状态
    @SerializedName("payload")
    public String payload;//MAC地址
    /**
     * Boxed Integer here, unlike the primitive reportingInterval in LocationBean, so an absent
     * value reads as null, not 0.
     */
    @SerializedName("reportingInterval")
    public Integer reportingInterval;
    /**
     * Null when absent, which is distinct from 0, the first mode in the list beside it; the listed
     * codes go from 2 to 4 with no 3.
     */
    @SerializedName("reportMode")
    public Integer reportMode;//定位方式（int） 0：GPS 1：WIFI 2：基站 4：GPS&wifi&基站 5：GPS& wifi 6：wifi&基站  7：GPS&基站
    @SerializedName("category")
    public String category;
    @SerializedName("petSize")
    public String petSize;//设备型号

    //以下是设备的设置里的内容
    @SerializedName("accuracy")
    public Integer accuracy;
    @SerializedName("address")
    public String address;
    @SerializedName("android")
    public String android;
    /**
     * Null when absent; assigning it to an int without a check throws NullPointerException.
     */
    @SerializedName("battery")
    public Integer battery;
    @SerializedName("carriers")
    public String carriers;
    @SerializedName("deviceId")
    public String deviceId;
    @SerializedName("doubleClickMessage")
    public String doubleClickMessage;
    @SerializedName("enableCollisionAlert")
    public Boolean enableCollisionAlert;
    @SerializedName("enableDoubleClickAlert")
    public Boolean enableDoubleClickAlert;
    @SerializedName("enableHighTempAlert")
    public Boolean enableHighTempAlert;
    @SerializedName("enableLongPressAlert")
    public Boolean enableLongPressAlert;
    /**
     * This Boolean toggle and the Integer safeplaceId below are separate keys, so either can be
     * null while the other is set.
     */
    @SerializedName("enableSafePlaceFlag")
    public Boolean enableSafePlaceFlag;
    @SerializedName("enableTripleClickAlert")
    public Boolean enableTripleClickAlert;
    @SerializedName("endTime")
    public String endTime;
    @SerializedName("error")
    public String error;
    @SerializedName("firmware")
    public String firmware;
    @SerializedName("hardware")
    public String hardware;
    @SerializedName("iccid")
    public String iccid;
    @SerializedName("id")
    public String id;
    @SerializedName("imei")
    public String imei;
    @SerializedName("imsi")
    public String imsi;
    @SerializedName("isRead")
    public Boolean isRead;
    /**
     * lat and lng are boxed Doubles, so each can be null on its own; a null check is needed before
     * building a position from them.
     */
    @SerializedName("lat")
    public Double lat;
    @SerializedName("lng")
    public Double lng;
    @SerializedName("longPressMessage")
    public String longPressMessage;
    @SerializedName("modemVersion")
    public String modemVersion;
    /**
     * page and pageSize are boxed, so either one can be left null while the other is set.
     */
    @SerializedName("page")
    public Integer page;
    @SerializedName("pageSize")
    public Integer pageSize;
    @SerializedName("phoneIdentifier")
    public String phoneIdentifier;
    /**
     * Boxed, so a reply without a result key gives null; a check of result == true is needed to
     * separate a missing result from a failure.
     */
    @SerializedName("result")
    public Boolean result;
    @SerializedName("safeplaceId")
    public Integer safeplaceId;
    @SerializedName("shareId")
    public String shareId;
    @SerializedName("startTime")
    public String startTime;
    /**
     * An Integer, stored as received; this class does no conversion or range check on it.
     */
    @SerializedName("timeZone")
    public Integer timeZone;
    @SerializedName("traceModeCmd")
    public Integer traceModeCmd;
    @SerializedName("traceRunTime")
    public Integer traceRunTime;
    @SerializedName("tripleClickMessage")
    public String tripleClickMessage;
    /**
     * Gson matches keys by exact case, so only a key spelled Rv with a capital R fills this field;
     * rv would be ignored.
     */
    @SerializedName("Rv")
    public String Rv;
    /**
     * Mapped by the snake_case keys wifi_mac and wifi_name exactly as written.
     */
    @SerializedName("wifi_mac")
    public String wifi_mac;
    @SerializedName("wifi_name")
    public String wifi_name;

}
