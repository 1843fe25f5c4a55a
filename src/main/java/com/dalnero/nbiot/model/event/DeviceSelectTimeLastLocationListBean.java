/*
 * Gson maps a reply's result flag and its list of LocationHistoryBean entries into this bean, and
 * toString labels its output DeviceHistoryListBean.
 */
package com.dalnero.nbiot.model.event;

import com.dalnero.nbiot.model.LocationHistoryBean;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceSelectTimeLastLocationListBean {

  /**
   * result : true
   * list : [{.....}]
   */

  @SerializedName("result")
  public boolean result;
  @SerializedName("list")
  public List<LocationHistoryBean> list;

  @Override
  public String toString() {
    return "DeviceHistoryListBean{" +
        "result=" + result +
        ", list=" + list +
        '}';
  }
}
