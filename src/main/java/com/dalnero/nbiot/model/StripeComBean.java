/*
 * Holds a body carrying ids, subscription and plan codes, fromImei and toImei fields, a session
 * id, an API version, messages and a result flag, mapped by Gson.
 */
package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

public class StripeComBean {

    @SerializedName("mac")
    public String mac;
    @SerializedName("Fota")
    public String Fota;
    /**
     * Error and error are two different JSON keys that differ only in case; each lands in its own
     * field.
     */
    @SerializedName("Error")
    public String Error;
    @SerializedName("id")
    public String id;
    @SerializedName("imei")
    public String imei;
    @SerializedName("planCd")
    public String planCd;
    @SerializedName("sessionId")
    public String sessionId;
    @SerializedName("error")
    public String error;
    @SerializedName("message")
    public String message;
    /**
     * Boxed Boolean: null when the key is missing; toString wraps it in quotes like a string.
     */
    @SerializedName("result")
    public Boolean result;
    @SerializedName("subscriptionId")
    public String subscriptionId;
    @SerializedName("fromImei")
    public String fromImei;
    @SerializedName("toImei")
    public String toImei;
    @SerializedName("apiVersion")
    public String apiVersion;


    /**
     * Prints all fourteen fields, with id first and the first three declared fields last.
     */
    @Override
    public String toString() {
        return "StripeComBean{" +
                "id='" + id + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", fromImei='" + fromImei + '\'' +
                ", toImei='" + toImei + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", imei='" + imei + '\'' +
                ", planCd='" + planCd + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", error='" + error + '\'' +
                ", message='" + message + '\'' +
                ", result='" + result + '\'' +
                ", mac='" + mac + '\'' +
                ", Fota='" + Fota + '\'' +
                ", Error='" + Error + '\'' +
                '}';
    }
}
