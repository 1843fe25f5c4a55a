package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Server reply {"result":true|false}, e.g. whether a tag is marked lost.
 */
public class ResultBooleanBean {
    @SerializedName("result")
    private boolean result;

    public boolean getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "ResultBooleanBean{" +
                "result=" + result +
                '}';
    }
}
