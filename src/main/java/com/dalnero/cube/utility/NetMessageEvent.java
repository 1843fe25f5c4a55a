/*
 * Mutable EventBus payload about one device, built with the implicit no-argument constructor and
 * filled by setters. The device is named by macAddress or imei. The ints default to 0, so a result
 * that was never set reads as success.
 */
package com.dalnero.cube.utility;

import com.dalnero.cube.domain.BleConnStateData;

/**
 * EventBus 消息 about one device: request/result text, the device's MAC (or IMEI for trackers) and
 * its connection data. result 0 means success.
 */
public class NetMessageEvent {
    private String request;
    private String message;
    private String macAddress;
    private String imei;
    private int result;
    /**
     * Extra int with no fixed meaning here; like result it reads 0 until setArg1 is called.
     */
    private int arg1;
    /**
     * Stays null unless a sender attaches connection data, so readers must check it.
     */
    private BleConnStateData bleConnStateData;

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getArg1() {
        return arg1;
    }

    public void setArg1(int arg1) {
        this.arg1 = arg1;
    }

    public BleConnStateData getBleConnStateData() {
        return bleConnStateData;
    }

    public void setBleConnStateData(BleConnStateData bleConnStateData) {
        this.bleConnStateData = bleConnStateData;
    }

    @Override
    public String toString() {
        // Prints only request, message, macAddress, result and arg1. An event that names its
        // device by imei alone logs macAddress as null and shows neither the IMEI nor the
        // connection data.
        return "NetMessageEvent{" +
                "request='" + request + '\'' +
                ", message='" + message + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", result=" + result +
                ", arg1=" + arg1 +
                '}';
    }
}
