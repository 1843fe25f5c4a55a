/*
 * Carries one history point from Gson to the history screens, with getters and setters wrapping
 * the public fields. The setters on coordinates, timestamp, source, accuracy, address and month
 * let a screen adjust or label a point after parsing. toString prints only position, time, source,
 * accuracy, speed and address, not the state, flag, interval or day-label fields.
 */
package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

/**
 * One point of a tracker's history (the "list" of nb/api/device/getLocationHistory). Times stay
 * ISO-8601 UTC strings; accuracy and speed arrive as strings. month is not sent by the server:
 * the history screens set it as the day label of a point.
 */
public class LocationHistoryBean {
    @Override
    public String toString() {
        return "LocationHistoryBean{" +
                "lat=" + lat +
                ", lng=" + lng +
                ", timestamp='" + timestamp + '\'' +
                ", source='" + source + '\'' +
                ", accuracy='" + accuracy + '\'' +
                ", speed='" + speed + '\'' +
                ", address='" + address + '\'' +
                '}';
    }

    /**
     * Boxed, so a point without coordinates reads as null.
     */
    @SerializedName("lat")
    public Double lat;
    @SerializedName("lng")
    public Double lng;
    @SerializedName("timestamp")
    public String timestamp;
    /**
     * GPS, WIFI, CELL or APP
     */
    @SerializedName("source")
    public String source;
    @SerializedName("accuracy")
    public String accuracy;
    @SerializedName("speed")
    public String speed;
    @SerializedName("address")
    public String address;
    /**
     * s_state, activeFlag, start_time and end_time stay raw strings and are only exposed by
     * getters; nothing in this class parses or checks them.
     */
    @SerializedName("s_state")
    public String s_state;
    @SerializedName("activeFlag")
    public String activeFlag;
    @SerializedName("start_time")
    public String start_time;
    @SerializedName("end_time")
    public String end_time;
    /**
     * This field is a primitive, so a reply without the key leaves it 0 rather than null, unlike
     * the boxed coordinates.
     */
    @SerializedName("reportingInterval")
    public int reportingInterval;
    public String month;

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getSpeed() {
        return speed;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getS_state() {
        return s_state;
    }

    public String getActiveFlag() {
        return activeFlag;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public int getReportingInterval() {
        return reportingInterval;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }
}
