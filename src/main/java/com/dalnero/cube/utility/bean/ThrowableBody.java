/*
 * Pairs a crash log text with an email address; both start null and are set on their own.
 */
package com.dalnero.cube.utility.bean;

public class ThrowableBody {

    private String crashLog;
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCrashLog() {
        return crashLog;
    }

    public void setCrashLog(String crashLog) {
        this.crashLog = crashLog;
    }

    /**
     * Prints email before crashLog with each in quotes, so a null field shows as 'null' inside the
     * quotes.
     */
    @Override
    public String toString() {
        return "ThrowableBody{" +
                "email='" + email + '\'' +
                ", crashLog='" + crashLog + '\'' +
                '}';
    }
}
