package com.dalnero.cube.model;

/**
 * Proximity of one tag, kept in ProximityMapBean by its index: address, last signal strength and
 * the level shown for it.
 */
public class ProximityBean {
    public String mac;
    public int rssi;
    public int level;
}
