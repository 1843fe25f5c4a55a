/*
 * Holds a mutable pair of address strings that start empty rather than null, with plain getters
 * and setters.
 */
package com.dalnero.cube.domain;

public class  AddrHolder {
    String Addr = "";
    String SubAddr = "";

    public String getAddr() {
        return Addr;
    }

    public void setAddr(String addr) {
        Addr = addr;
    }

    public String getSubAddr() {
        return SubAddr;
    }

    public void setSubAddr(String subAddr) {
        SubAddr = subAddr;
    }

}
