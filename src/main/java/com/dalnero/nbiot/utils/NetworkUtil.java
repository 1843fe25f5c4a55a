/*
 * Reads the active network from ConnectivityManager for the two connection checks, and the
 * connected Wi-Fi from WifiManager for its name and BSSID. Each missing service, network or value
 * becomes false or "".
 */
package com.dalnero.nbiot.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * 网络状态: connection checks and the connected Wi-Fi's name and BSSID.
 */
public class NetworkUtil {

    public static boolean hasNetWorkConnection(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean hasWifiConnection(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // False for a connected mobile network; true only when the active network is Wi-Fi.
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * SSID of the connected Wi-Fi without the quotes the system puts around it; "" when none.
     */
    public static String getConnectWifiSsid(Context context) {
        WifiInfo wifiInfo = getWifiInfo(context);
        String ssid = wifiInfo != null ? wifiInfo.getSSID() : null;
        // UNKNOWN_SSID is the system's placeholder text when the name cannot be given; it is
        // mapped to "" like no Wi-Fi at all.
        if (TextUtils.isEmpty(ssid) || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // The length check matters for an SSID that is a single quote: it both starts and ends
        // with a quote, and substring(1, 0) would throw. A quoted "Home" becomes Home.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * BSSID (router MAC) of the connected Wi-Fi without colons, e.g. "a1b2c3d4e5f6"; "" when none.
     */
    public static String getConnectWifiBssidNoColon(Context context) {
        WifiInfo wifiInfo = getWifiInfo(context);
        String bssid = wifiInfo != null ? wifiInfo.getBSSID() : null;
        if (TextUtils.isEmpty(bssid)) {
            return "";
        }
        return bssid.replace(":", "");
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null ? wifiManager.getConnectionInfo() : null;
    }
}
