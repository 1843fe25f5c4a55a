package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Server reply {"result":..., "message":...}. result is boxed: a reply without "result" (a
 * refusal) leaves it null, which the list screens read as "not done".
 */
public class ResultMessageBean {
    @SerializedName("result")
    private Boolean result;
    @SerializedName("message")
    private String message;

    public Boolean getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ResultMessageBean{" +
                "result=" + result +
                ", message='" + message + '\'' +
                '}';
    }
}
