/*
 * Holds the mutable state of one device as public fields: its MAC and Bluetooth handle, GATT
 * connection timestamps and retry counters, SIM, modem and firmware identifiers, several
 * upgrade-permission and upgrading flags, and a list of Wi-Fi entries. Callers read and write the
 * fields directly or through the paired getters and setters, which only read or assign. Trace
 * state is kept in two private enum fields, TRACEMODE and TRACEICON, with accessors. toString
 * lists every field declared here for logging, but not any state inherited from BleConnStateData.
 */
package com.dalnero.cube.domain;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class NBDeviceBean extends BleConnStateData {

    /**
     * Defaults to an empty string, not null; dbgString, s_db and s_state have no initializer and
     * start null, which toString prints as null.
     */
    public String mac = "";//设备MAC

    public String dbgString;

    public int reconCount = 0;

    public boolean isAutoConnect = false;
    /**
     * All timestamp fields start at 0, the value they hold before any assignment.
     */
    public long connectingGattTimeStamp = 0;

    public long connectedGattTimeStamp = 0;

    public long disconnectGattTimeStamp = 0;

    public long gattErrorTimeStamp = 0;

    public int reconMax = 3;

    public int errorCount = 0;

    /**
     * isDFU and isDFUing are separate fields; setDFUing changes only isDFUing.
     */
    public boolean isDFU = false;//是否在升级


    //设备的sim卡标识
    public String iccid = "";

    //modem 版本
    public String modemVersion = "";

    public String Rv = "";

    //mcu 版本
    public String firmware = "";

    public long timeStamp = 0;


    public boolean isForceUpdate;
    public BluetoothDevice bleDevice = null;
    public boolean isDeleteOldSafePlace = false;

    public boolean isCandfu = false;//是否能升级


    public boolean isDFUing = false;//是否在升级

    public long connectedtimeStamp = 0;

    // 正在升级中的  位置
    public int dfuPosition = -1;


    public boolean isN91DFUing = false;
    public boolean isN91Candfu = false;
    public boolean isN91ModemCandfu = false;
    public boolean isN91ModemDFUing = false;
    public boolean isN91NetState = false;
    public long n91ConnectedtimeStamp = 0;
    public boolean isN91DFUingState = false;
    public String s_db;
    public String s_state;
    public String _id = "";
    /**
     * Created empty with each instance, so callers can add to it without a null check; toString
     * prints each entry through NBWifiBean.toString.
     */
    public List<NBWifiBean> nbWifiBeanList = new ArrayList<NBWifiBean>();



    /**
     * Public, yet also reached through isNBTraceBit and setNBTraceBit, which read and write this
     * same field.
     */
    public boolean isNBTraceBit = false;
    public TRACEMODE getTraceMode() {
        return traceMode;
    }

    public void setTraceMode(TRACEMODE traceMode) {
        this.traceMode = traceMode;
    }
    public TRACEICON getTraceIcon() {
        return traceIcon;
    }

    public void setTraceIcon(TRACEICON traceIcon) {
        this.traceIcon = traceIcon;
    }
    /**
     * Declared order fixes the ordinals, from NO_TRACE at 0 to OVERTIME at 5.
     */
    public enum TRACEMODE {
       NO_TRACE,
       IDLE_TRACE,
       EXITING_TRACE,
       ENTERING_TRACE,
       ENTERED_TRACE,
        OVERTIME
    }

    /**
     * Declared order fixes the ordinals, from ICON_NULL at 0 to ICON_OVERTIME at 6.
     */
    public enum TRACEICON {
        ICON_NULL,
        ICON_IDLE,
        ICON_ENTERING,
        ICON_ENTERINGED,
        ICON_EXITING,
        ICON_ENTERED,
        ICON_OVERTIME
    }
    /**
     * Trace state starts at NO_TRACE and ICON_NULL; the setters accept any value, null included.
     */
    private TRACEMODE traceMode = TRACEMODE.NO_TRACE;

    private TRACEICON traceIcon = TRACEICON.ICON_NULL;

    public boolean isNBTraceBit() {
        return isNBTraceBit;
    }

    public void setNBTraceBit(boolean NBTraceBit) {
        isNBTraceBit = NBTraceBit;
    }




    public long getN91ConnectedtimeStamp() {
        return n91ConnectedtimeStamp;
    }

    public void setN91ConnectedtimeStamp(long n91ConnectedtimeStamp) {
        this.n91ConnectedtimeStamp = n91ConnectedtimeStamp;
    }

    public boolean isN91Candfu() {
        return isN91Candfu;
    }

    public void setN91Candfu(boolean n91Candfu) {
        isN91Candfu = n91Candfu;
    }

    public boolean isN91ModemCandfu() {
        return isN91ModemCandfu;
    }

    public void setN91ModemCandfu(boolean n91ModemCandfu) {
        isN91ModemCandfu = n91ModemCandfu;
    }

    public boolean isN91NetState() {
        return isN91NetState;
    }

    public void setN91NetState(boolean n91NetState) {
        isN91NetState = n91NetState;
    }






    public long getConnectedtimeStamp() {
        return connectedtimeStamp;
    }

    public void setConnectedtimeStamp(long connectedtimeStamp) {
        this.connectedtimeStamp = connectedtimeStamp;
    }

    public boolean isCandfu() {
        return isCandfu;
    }

    public void setCandfu(boolean candfu) {
        isCandfu = candfu;
    }

    public boolean isDeleteOldSafePlace() {
        return isDeleteOldSafePlace;
    }

    public void setDeleteOldSafePlace(boolean deleteOldSafePlace) {
        isDeleteOldSafePlace = deleteOldSafePlace;
    }

    public boolean isDFUing() {
        return isDFUing;
    }

    public void setDFUing(boolean DFUing) {
        isDFUing = DFUing;
    }

    /**
     * String fields are wrapped in single quotes, so an empty value shows as '' and a null one as
     * 'null'.
     */
    @Override
    public String toString() {
        return "NBDeviceBean{" +
                "mac='" + mac + '\'' +
                ", dbgString='" + dbgString + '\'' +
                ", reconCount=" + reconCount +
                ", isAutoConnect=" + isAutoConnect +
                ", connectingGattTimeStamp=" + connectingGattTimeStamp +
                ", connectedGattTimeStamp=" + connectedGattTimeStamp +
                ", disconnectGattTimeStamp=" + disconnectGattTimeStamp +
                ", gattErrorTimeStamp=" + gattErrorTimeStamp +
                ", reconMax=" + reconMax +
                ", errorCount=" + errorCount +
                ", isDFU=" + isDFU +
                ", iccid='" + iccid + '\'' +
                ", modemVersion='" + modemVersion + '\'' +
                ", Rv='" + Rv + '\'' +
                ", firmware='" + firmware + '\'' +
                ", timeStamp=" + timeStamp +
                ", isForceUpdate=" + isForceUpdate +
                ", bleDevice=" + bleDevice +
                ", isDeleteOldSafePlace=" + isDeleteOldSafePlace +
                ", isCandfu=" + isCandfu +
                ", isDFUing=" + isDFUing +
                ", connectedtimeStamp=" + connectedtimeStamp +
                ", dfuPosition=" + dfuPosition +
                ", isN91DFUing=" + isN91DFUing +
                ", isN91Candfu=" + isN91Candfu +
                ", isN91NetState=" + isN91NetState +
                ", isN91ModemCandfu=" + isN91ModemCandfu +
                ", isN91ModemDFUing=" + isN91ModemDFUing +
                ", n91ConnectedtimeStamp=" + n91ConnectedtimeStamp +
                ", isN91DFUingState=" + isN91DFUingState + ", s_db='" + s_db + '\'' + ", s_state='" + s_state + '\'' + ", _id='" + _id + '\'' + ", nbWifiBeanList=" + nbWifiBeanList + ", isNBTraceBit=" + isNBTraceBit +
                ", traceMode=" + traceMode + ", traceIcon=" + traceIcon +
                '}';
    }
}
