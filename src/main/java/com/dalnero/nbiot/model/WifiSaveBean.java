/*
 * Holds a network's SSID, BSSID and password as plain public strings.
 */
package com.dalnero.nbiot.model;

public class WifiSaveBean {
    public String SSID;
    public String BSSID;
    public String password;
}
