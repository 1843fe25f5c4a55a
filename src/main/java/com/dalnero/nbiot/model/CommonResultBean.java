/*
 * Plain holder of a success flag plus error text and code.
 */
package com.dalnero.nbiot.model;

public class CommonResultBean {
    public boolean result;//是否成功
    public String error;
    public String errCode;
}
