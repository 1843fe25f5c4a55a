/*
 * Register reply holder: the result is kept as a String, plus error text.
 */
package com.dalnero.nbiot.model;

public class RegisterResponseBean {
    public String result;
    public String error;
}
