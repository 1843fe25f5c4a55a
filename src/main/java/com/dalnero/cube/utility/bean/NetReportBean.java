/*
 * Mutable holder for one position date string, which stays null until setPositionDate is called.
 */
package com.dalnero.cube.utility.bean;

public class NetReportBean {

    private String positionDate;

    public String getPositionDate() {
        return positionDate;
    }

    public void setPositionDate(String positionDate) {
        this.positionDate = positionDate;
    }
}
