package com.dalnero.nbiot.model.event;

/**
 * EventBus 消息 of the tracker screens: scannState is the request/result code of the posting
 * screen (scan, bind, Stripe plan steps, ...); imei, name and advHexData (the advertisement data in
 * hex, or a server message) go with it. Also the body of the remove-device requests, where only
 * imei matters.
 */
public class DeviceScannState {
    public int scannState;
    public String imei;
    public String name;
    public String advHexData;

    @Override
    public String toString() {
        return "DeviceScannState{" +
                "scannState=" + scannState +
                ", imei='" + imei + '\'' +
                ", name='" + name + '\'' +
                ", advHexData='" + advHexData + '\'' +
                '}';
    }
}
