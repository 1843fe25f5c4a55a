/*
 * Holds three strings: departure, arrival and flight time.
 */
package com.dalnero.nbiot.model;

public class FlyModeBean {

    public String flyDeparture;
    public String arrival;
    public String flightTime;

}
