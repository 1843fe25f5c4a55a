/*
 * Response holder with a success flag, error text and an ArrayList of DeviceMessageModel entries.
 */
package com.dalnero.nbiot.model;

import java.util.ArrayList;

public class DeviceMessageListBean {
    public boolean result;
    public String error;
    public ArrayList<DeviceMessageModel> list;
}
