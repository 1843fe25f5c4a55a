/*
 * Gson-mapped record of a tag's last seen position; each SerializedName key ties a field to its
 * JSON name, and plain setters let the app fill one locally. Coordinates are primitive doubles, so
 * a fresh instance or JSON lacking them yields 0.0 rather than null.
 */
package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 标签最后位置: where and when the phone last saw a tag (kept per device by BleDeviceManager).
 */
public class LocationInfo {
    /**
     * Gson still reads and writes this under "_id" through field reflection even though only a
     * setter is exposed; toString also prints it.
     */
    @SerializedName("_id")
    private String _id;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("address")
    private String address;
    /**
     * Both timestamps stay as the raw strings from JSON or the setter; nothing here parses or
     * compares them.
     */
    @SerializedName("positionDate")
    private String positionDate;
    @SerializedName("lastUpdated")
    private String lastUpdated;

    public void set_id(String _id) {
        this._id = _id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPositionDate() {
        return positionDate;
    }

    public void setPositionDate(String positionDate) {
        this.positionDate = positionDate;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public String toString() {
        return "LocationInfo{" +
                "_id='" + _id + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", address='" + address + '\'' +
                ", positionDate='" + positionDate + '\'' +
                ", lastUpdated='" + lastUpdated + '\'' +
                '}';
    }
}
