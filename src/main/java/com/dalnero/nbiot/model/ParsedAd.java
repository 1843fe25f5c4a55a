/*
 * Holds the parsed fields of an advertisement: flags, a UUID list, a local name, service and
 * manufacturer data as strings, a MAC and two command bytes.
 */
package com.dalnero.nbiot.model;

import java.util.List;
import java.util.UUID;

public class ParsedAd {
    //广播标志
    public byte flags;
    //广播设备的uuid
    public List<UUID> uuids;
    //本地广播的名称
    public String localName;
    //serviceData数据
    public String serviceData;
    //MAC地址
    public String mac;
    //设备型号
    public byte command1;
    public byte command2;
    //制造商数据
    public String manufacturer;

}
