/*
 * Gson maps each of the four JSON keys straight onto a public field. The boxed Double coordinates
 * stay null when a key is missing, and accuracy is kept as the server's text rather than parsed.
 * Only lat, lng and address have getters, so accuracy is read from the field directly.
 */
package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "gps" block of a tracker location: position, its address text and accuracy in metres.
 */
public class GPSBean {
    @SerializedName("lat")
    public Double lat;
    @SerializedName("lng")
    public Double lng;
    @SerializedName("address")
    public String address;
    @SerializedName("accuracy")
    public String accuracy;

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "GPSBean{" +
                "lat=" + lat +
                ", lng=" + lng +
                ", address='" + address + '\'' +
                ", accuracy='" + accuracy + '\'' +
                '}';
    }
}
