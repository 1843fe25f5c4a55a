/*
 * Pairs an int safe-place id with a Wi-Fi MAC string; toString prints both for logging.
 */
package com.dalnero.cube.domain;

public class NBWifiBean {
    public int safeplaceId;
    public String wifi_mac;

    @Override
    public String toString() {
        return "NBWifiBean{" +
                "safeplaceId=" + safeplaceId +
                ", wifi_mac='" + wifi_mac + '\'' +
                '}';
    }
}
