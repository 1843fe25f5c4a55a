/*
 * Carries a message identified by code, with the optional payload fields data and data1 to data4,
 * plus device identifiers. The constructors set only code, or code and data, and leave the rest at
 * null, 0 or false for the sender to fill. toString lists every field for logging.
 */
package com.dalnero.nbiot.model.event;

public class NBMessageEvent {
	public NBMessageEvent(){}
	public NBMessageEvent(String code) {
		this.code = code;
	}
	public NBMessageEvent(String code, String data) {
		this.code = code;
		this.data = data;
	}

  public String code;
  public String data;
  public String data1;
  public int data2;
  public int data3;
  public int data4;
  public String imei;
  public String mac;
  public String version;
  public Long timeStamp;
  public String dbgString;
	public boolean isEnable;
	@Override
  public String toString() {
    return "NBMessageEvent{" +
        "code='" + code + '\'' +
        ", data='" + data + '\'' +
        ", data1='" + data1 + '\'' +
        ", data2=" + data2 +
			  ", data3=" + data3 +
			  ", data4=" + data4 +
			  ", imei='" + imei + '\'' +
			  ", mac='" + mac + '\'' +
        ", version='" + version + '\'' +
        ", timeStamp='" + timeStamp + '\'' +
        ", dbgString='" + dbgString + '\'' +
        ", isEnable='" + isEnable + '\'' +
        '}';
  }
}
