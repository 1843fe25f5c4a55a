package com.dalnero.cube.utility;

/**
 * Account e-mail and password (and the admin verification code, when given) carried by a
 * "request login" / "request signup" MessageEvent.
 */
public class EmailMessage {
    private String email;
    private String password;
    private String code;

    public EmailMessage(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public EmailMessage(String email, String password, String code) {
        this.email = email;
        this.password = password;
        this.code = code;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getCode() {
        return code;
    }
}
