/*
 * Holds a safe-place list reply: result flag, error text and the SafePlaceBean entries.
 */
package com.dalnero.nbiot.model.event;

import com.dalnero.nbiot.db.DeviceModel;

import java.util.List;

public class SafePlaceListBean {

  /**
   * result : true
   * safePlaces : [{.....}]
   * error : Authentication failed.
   */

  public boolean result;
  public String error;
  public List<DeviceModel.SafePlaceBean> safePlaces;

}
