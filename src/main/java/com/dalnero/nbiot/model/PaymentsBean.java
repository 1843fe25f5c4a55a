/*
 * Holds one payment entry read by Gson from the keys id, customer, livemode, type and is_default.
 * It implements Serializable, so an instance can go through Java serialization.
 */
package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentsBean implements Serializable {

    @SerializedName("id")
    public String id;
    @SerializedName("customer")
    public String customer;
    /**
     * Boxed Boolean, so livemode and is_default are null when their keys are missing.
     */
    @SerializedName("livemode")
    public Boolean livemode;
    @SerializedName("type")
    public String type;
    @SerializedName("is_default")
    public Boolean is_default;

    @Override
    public String toString() {
        return "PaymentsBean{" +
                "id='" + id + '\'' +
                ", customer='" + customer + '\'' +
                ", livemode=" + livemode +
                ", type='" + type + '\'' +
                ", is_default=" + is_default +
                '}';
    }
}
