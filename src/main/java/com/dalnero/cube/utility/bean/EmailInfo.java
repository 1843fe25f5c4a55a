package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Body of api/users/emailSettings: the account's e-mail notification setting.
 */
public class EmailInfo {
    @SerializedName("email")
    public String email;
    @SerializedName("emailNotification")
    public Boolean emailNotification;
}
