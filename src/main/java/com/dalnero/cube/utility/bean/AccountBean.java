package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the account requests (sign-in/up, guest, forgot/change password, service kill count).
 * Null fields are left out of the JSON.
 */
public class AccountBean {
    @SerializedName("email")
    public String email;
    @SerializedName("password")
    public String password;
    /**
     * 管理员登录验证码.
     */
    @SerializedName("code")
    public String code;
    @SerializedName("phoneIdentifier")
    public String phoneIdentifier;
    @SerializedName("currentPassword")
    public String currentPassword;
    @SerializedName("newPassword")
    public String newPassword;
    @SerializedName("verifyPassword")
    public String verifyPassword;
    @SerializedName("count")
    public Integer count;
}
