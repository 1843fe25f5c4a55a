/*
 * Mutable EventBus payload that pairs a request text with an android Location fix and an int
 * index, each filled only through its setter.
 */
package com.dalnero.cube.utility;

import android.location.Location;

/**
 * EventBus 消息 carrying a phone location fix from the location services.
 */
public class LocationMessageEvent {
    private String request;
    private Location location;
    /**
     * Reads 0 until setIndex is called, so an unset index looks the same as index 0.
     */
    private int index;

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
