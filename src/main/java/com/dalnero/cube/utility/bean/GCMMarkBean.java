/*
 * Holds an int state, a position date string and a connection flag, all set together by the
 * constructor and changeable later through setters, with no checks on the values.
 */
package com.dalnero.cube.utility.bean;

public class GCMMarkBean {

    private int state;
    private String positionDate;
    private boolean isConnected;



    public GCMMarkBean(int state, String positionDate, boolean isConnected) {
        this.state = state;
        this.positionDate = positionDate;
        this.isConnected = isConnected;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPositionDate() {
        return positionDate;
    }

    public void setPositionDate(String positionDate) {
        this.positionDate = positionDate;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Named setConnected to pair with the isConnected getter, yet it writes the isConnected field.
     */
    public void setConnected(boolean connected) {
        isConnected = connected;
    }
}
