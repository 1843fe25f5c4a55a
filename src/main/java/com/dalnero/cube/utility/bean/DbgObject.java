package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a debug report: one text message.
 */
public class DbgObject {
    @SerializedName("message")
    public String message;
}
