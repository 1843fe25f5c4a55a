/*
 * Holds status strings for permissions, services and NB fields, plus an imei and a list of device
 * ids, all read by Gson. Every field except deviceIds starts as null.
 */
package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PermissionsBean {
    /**
     * Lists deviceIds first, out of declaration order. The list prints through ArrayList's own
     * toString, for example [a, b].
     */
    @Override
    public String toString() {
        return "PermissionsBean{" +
                "deviceIds=" + deviceIds +
                ", locationPermission='" + locationPermission + '\'' +
                ", bluetoothPermission='" + bluetoothPermission + '\'' +
                ", notificationsPermission='" + notificationsPermission + '\'' +
                ", externalStoragePermission='" + externalStoragePermission + '\'' +
                ", locationService='" + locationService + '\'' +
                ", nbStatus='" + nbStatus + '\'' +
                ", imei='" + imei + '\'' +
                ", nb3DStatus='" + nb3DStatus + '\'' +
                ", nbData='" + nbData + '\'' +
                '}';
    }

    /**
     * locationPermission : granted
     * bluetoothPermission : granted
     * notificationsPermission : granted
     * externalStoragePermission : denied
     * locationService : denied
     */

    @SerializedName("locationPermission")
    public String locationPermission;
    @SerializedName("bluetoothPermission")
    public String bluetoothPermission;
    @SerializedName("notificationsPermission")
    public String notificationsPermission;
    @SerializedName("externalStoragePermission")
    public String externalStoragePermission;
    @SerializedName("locationService")
    public String locationService;
    @SerializedName("nbStatus")
    public String nbStatus;
    @SerializedName("imei")
    public String imei;
    @SerializedName("nb3DStatus")
    public String nb3DStatus;
    @SerializedName("nbData")
    public String nbData;
    /**
     * Initialised here so a new instance, or JSON without a deviceIds key, gives an empty list
     * rather than null.
     */
    @SerializedName("deviceIds")
    public List<String> deviceIds = new ArrayList<>();



}
