/*
 * Holds RSSI tracking state: a three-slot sample buffer with its index, the last reading and a
 * counter; clearRssiValue resets them, setting lastRssi and newRSSIBack to -200.
 */
package com.dalnero.cube.service;

class RssiManager {
    public int nowZoonLevel;
    public int setZoonLevel;
    public int lastRssi = 0;
    public int[] rssiBuffer = new int[3];
    public int rssiindex = 0;
    public int newRSSIBack = -200;
    public int newRSSICnt = 0;

    public RssiManager() {}

    void clearRssiValue() {
        lastRssi = -200;
        rssiindex = 0;
        newRSSICnt = 0;
        newRSSIBack = -200;
        for (int i = 0; i < rssiBuffer.length; i++)
            rssiBuffer[i] = 0;
    }

}
