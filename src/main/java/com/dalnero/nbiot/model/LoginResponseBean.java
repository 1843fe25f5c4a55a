/*
 * Holds a login reply: a token, an expiry string, error text and a UserModel. toString prints all
 * four, with user printed through its own toString.
 */
package com.dalnero.nbiot.model;

import com.dalnero.nbiot.db.UserModel;

public class LoginResponseBean {
    public String token;
    public String expires;
    public String error;

    public UserModel user;

    @Override
    public String toString() {
        return "LoginResponseBean{" +
                "token='" + token + '\'' +
                ", expires='" + expires + '\'' +
                ", error='" + error + '\'' +
                ", user=" + user +
                '}';
    }
}
