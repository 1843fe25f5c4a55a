/*
 * Carries one background-run flag, which Gson maps to and from the JSON key isBackgroundRun.
 */
package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

public class PhoneInfo {

    /**
     * A boxed Boolean so it stays null when the JSON lacks the key; the primitive setter can never
     * store null.
     */
    @SerializedName("isBackgroundRun")
    private Boolean isBackgroundRun;

    public Boolean getBackgroundRun() {
        return isBackgroundRun;
    }

    public void setBackgroundRun(boolean backgroundRun) {
        isBackgroundRun = backgroundRun;
    }

    @Override
    public String toString() {
        return "PhoneInfo{" +
                "isBackgroundRun=" + isBackgroundRun +
                '}';
    }
}
