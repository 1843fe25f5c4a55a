/*
 * Response holder with a success flag, a DeviceModel list and error text.
 */
package com.dalnero.nbiot.model;

import com.dalnero.nbiot.db.DeviceModel;

import java.util.List;

//设备列表
public class DeviceListBean {
    public boolean result;
    public List<DeviceModel> list;
    public String error;
}
