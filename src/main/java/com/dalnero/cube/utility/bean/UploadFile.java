package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of a picture upload (api/devices/{_id}/picture): message "ok" and the new picture's URL.
 */
public class UploadFile {
    @SerializedName("message")
    private String message;
    @SerializedName("deviceImageURL")
    private String deviceImageURL;

    public String getMessage() {
        return message;
    }

    public String getDeviceImageURL() {
        return deviceImageURL;
    }

    @Override
    public String toString() {
        return "UploadFile{" +
                "message='" + message + '\'' +
                ", deviceImageURL='" + deviceImageURL + '\'' +
                '}';
    }
}
