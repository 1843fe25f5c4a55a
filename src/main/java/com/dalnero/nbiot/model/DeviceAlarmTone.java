package com.dalnero.nbiot.model;

/**
 * 设备告警时，手机播放铃声
 */

public class DeviceAlarmTone {
    //铃声编号
    public int ringTone = 0;
    //ringTone的总数量
    public int ringToneSum = 0;
}
