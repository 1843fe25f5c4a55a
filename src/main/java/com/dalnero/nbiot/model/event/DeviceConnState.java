/*
 * Holds a device's mac, imei and connection state, which defaults to 0.
 */
package com.dalnero.nbiot.model.event;

public class DeviceConnState {
  public String mac;
  public String imei;
  public int connState = 0;

}
