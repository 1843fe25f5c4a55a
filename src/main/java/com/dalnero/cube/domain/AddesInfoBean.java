package com.dalnero.cube.domain;

/**
 * 地址信息: one place in an address list (name, address text, position).
 */
public class AddesInfoBean {
    public String name;
    public String address;
    public double latitude;
    public double longitude;
}
