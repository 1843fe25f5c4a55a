/*
 * Carries the state of one device as a mutable bean that Android can pass between components as a
 * Parcelable: identity, location, connection, battery, alarm, sound and network flags. Three
 * constructors set up the fields. The no-arg and two-argument ones fill in fixed defaults, and the
 * Parcel one restores a copy written by writeToParcel. That constructor and writeToParcel share
 * one field order, so the two must always change together. Most status values are plain ints whose
 * meanings appear only in the field comments, and no setter checks them.
 */
package com.dalnero.cube.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class BleConnStateData implements Parcelable {

    /**
     * 通讯地址，如mac
     */
    private String address;
    private String mac;
    /**
     * 昵称
     */
    private String name;

    private String productName;
    /**
     * 硬件信息
     */
    private String hardware;
    /**
     * 位置信息
     */
    private String locationAddress;
    /**
     * 图片路径
     */
    private String imagePath;
    /**
     * 最后定位的 时间戳
     */
    private long lastLocationStamp;
    /**
     * 时间戳
     */
    private long timeStamp;
    /**
     * 连接状态
     */
    private int connState;
    /**
     * 备用报警状态
     */
    private int alarmFlag;
    /**
     * 电量
     */
    private int batteryPercent;
    /**
     * 0=正常未丢失，1=有丢失，2=解绑，3=被丢设备未丢失
     */
    private int markstate;
    /**
     * 是否在连接中 0=断开，1=已连接，2=链接中
     */
    private int isConnecting = 0;

    /**
     * 直连充电状态
     */
    private int isRecharge = 0;

    /**
     * 门禁生效开关状态，打开1，关闭0
     */
    private int isPhoneNear;

    /**
     * 空蓝MAC 0,否定，1肯定
     */
    private int isNetMac = 0;

    /**
     * 链接网络: 0  没链接网络， 1 链接网络
     */
    private int isNetConnected = 0;

    /**
     * 设备类型 归属 （寻物设备、耳机、手环 、 手表 手机）
     */
    private String category;

    /**
     *  丢失时间
     */
    private String lostTime = "";

    /**
     * Serialized as the last slot of the parcel, after isInSafePlace, so it must stay last in both
     * the Parcel constructor and writeToParcel.
     */
    private String UserName;
    /**
     * 0: 无信号 <25   1 : 弱信号 >=25 且<55   2 ：中信号 >=55 且 <66  3：强信号 >=66
     */
    private int signalLevel;

    /**
     * notification 最大音量
     */
    private int ringToneMax = 3;
    /**
     * notification 当前音量
     */
    private int ringtone = 5;
    /**
     * STREAM_MUSIC 当前音量（Request音量）
     */
    private int ringToneVol;

    /**
     * 手机IMEI
     */
    private String imei;

    /**
     * 运营商信息
     */
    private String carriers;

    /**
     * 活动状态 0No, 1Yes
     */
    private int liveState;

    /**
     * 最后解锁或者更改设备状态的时间戳
     */
    private long liveStateTimeStamp;

    /**
     * 是否在安全点
     */
    private int isInSafePlace;

    /**
     * Builds a one-line dump of every field for logs. String values are wrapped in single quotes,
     * so a null prints as 'null' and an empty value as '', which tells the two apart. The field
     * order here is free and has no link to the parcel order.
     */
    @Override
    public String toString() {
        return "BleConnStateData{" +
                "address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", productName='" + productName + '\'' +
                ", hardware='" + hardware + '\'' +
                ", locationAddress='" + locationAddress + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", lastLocationStamp=" + lastLocationStamp +
                ", timeStamp=" + timeStamp +
                ", connState=" + connState +
                ", alarmFlag=" + alarmFlag +
                ", batteryPercent=" + batteryPercent +
                ", markstate=" + markstate +
                ", isConnecting=" + isConnecting +
                ", isRecharge=" + isRecharge +
                ", isPhoneNear=" + isPhoneNear +
                ", isNetMac=" + isNetMac +
                ", isNetConnected=" + isNetConnected +
                ", lostTime='" + lostTime + '\'' +
                ", UserName='" + UserName + '\'' +
                ", signalLevel=" + signalLevel +
                ", category='" + category + '\'' +
                ", ringtone=" + ringtone +
                ", ringToneMax=" + ringToneMax +
                ", ringToneVol=" + ringToneVol +
                ", imei='" + imei + '\'' +
                ", carriers='" + carriers + '\'' +
                ", mac='" + mac + '\'' +
                ", liveState=" + liveState +
                ", liveStateTimeStamp=" + liveStateTimeStamp +
                ", isInSafePlace=" + isInSafePlace +
                '}';
    }

    /**
     * 构造方法
     */
    public BleConnStateData() {
        // address, name, productName and hardware start null, while locationAddress, imagePath,
        // category, lostTime, UserName, imei and carriers start empty, so callers must handle null
        // from those four getters until they are set.
        this.address = null;
        this.name = null;
        this.productName = null;
        this.hardware = null;
        this.locationAddress = "";
        this.imagePath = "";
        this.lastLocationStamp = 0;
        this.timeStamp = 0;
        this.connState = 0;
        this.alarmFlag = 0;
        // -1 lies below any percentage value, so a fresh object can be told apart from one whose
        // level has been set, even to 0.
        this.batteryPercent = -1;
        this.markstate = 0;
        this.isConnecting = 0;
        this.isRecharge = 0;
        this.isPhoneNear = 0;
        this.isNetConnected = 0;
        this.isNetMac = 0;
        this.UserName="";
        this.isNetConnected = 0;
        this.category = "";
        this.lostTime = "";
        this.signalLevel = 0;
        // These repeat the field initializers (3 and 5), so the sound values end up the same
        // whichever constructor runs.
        this.ringToneMax = 3;
        this.ringtone = 5;
        this.ringToneVol = 0;
        this.imei = "";
        this.carriers = "";
        this.liveState = 0;
        this.liveStateTimeStamp = 0;
        this.isInSafePlace = 0;
    }

    /**
     * 构造
     *
     * @param address 通讯地址
     * @param name 昵称
     */
    public BleConnStateData(String address, String name) {
        // super() only runs Object's constructor. The field initializers run next, and the
        // assignments below then overwrite them.
        super();
        // Uses the same defaults as the no-arg constructor for the fields it sets, with address
        // and name taken from the arguments. Either may be null, since nothing checks them.
        this.address = address;
        this.name = name;
        this.productName = null;
        this.imagePath = "";
        this.hardware = null;
        this.locationAddress = "";
        this.lastLocationStamp = 0;
        this.timeStamp = 0;
        this.connState = 0;
        this.alarmFlag = 0;
        this.batteryPercent = -1;
        this.markstate = 0;
        this.isConnecting = 0;
        this.isRecharge = 0;
        this.isPhoneNear = 0;
        this.isNetMac = 0;
        this.isNetConnected = 0;
        this.category = "";
        this.lostTime = "";
        this.signalLevel = 0;
        this.ringToneMax = 3;
        this.ringtone = 5;
        this.ringToneVol = 0;
        this.imei = "";
        this.carriers = "";
        this.liveState = 0;
        this.liveStateTimeStamp = 0;
        this.isInSafePlace = 0;
    }

    /**
     * 从Parcel构造，读取顺序与writeToParcel一致
     *
     * @param in 数据来源
     */
    public BleConnStateData(Parcel in) {
        // Reads values back in the exact order writeToParcel wrote them. A Parcel stores no field
        // names, so moving, adding or removing one read without the matching write shifts every
        // later value. For example, reading category before isNetConnected would take an int slot
        // as a string and misalign everything after it.
        this.address = in.readString();
        this.name = in.readString();
        this.productName = in.readString();
        this.locationAddress = in.readString();
        this.imagePath = in.readString();
        this.hardware = in.readString();
        this.lastLocationStamp = in.readLong();
        this.timeStamp = in.readLong();
        // Ints and longs come back exactly as written, with no range check, so an out-of-range
        // markstate or isConnecting code passes straight through.
        this.connState = in.readInt();
        this.alarmFlag = in.readInt();
        this.batteryPercent = in.readInt();
        this.markstate = in.readInt();
        this.isConnecting = in.readInt();
        this.isRecharge = in.readInt();
        this.isPhoneNear = in.readInt();
        this.isNetMac = in.readInt();
        this.isNetConnected = in.readInt();
        this.category = in.readString();
        this.lostTime = in.readString();
        this.signalLevel = in.readInt();
        this.ringToneMax = in.readInt();
        this.ringtone = in.readInt();
        this.ringToneVol = in.readInt();
        this.imei = in.readString();
        this.carriers = in.readString();
        this.liveState = in.readInt();
        this.liveStateTimeStamp = in.readLong();
        this.isInSafePlace = in.readInt();
        // UserName is the final slot and matches the last writeString in writeToParcel.
        this.UserName = in.readString();
    }

    /**
     * May return null, since both the no-arg constructor and a parcel written with a null address
     * leave it null.
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public long getLastLocationStamp() {
        return lastLocationStamp;
    }

    public void setLastLocationStamp(long lastLocationStamp) {
        this.lastLocationStamp = lastLocationStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getConnState() {
        return connState;
    }

    public void setConnState(int connState) {
        this.connState = connState;
    }

    public int getAlarmFlag() {
        return alarmFlag;
    }

    public void setAlarmFlag(int alarmFlag) {
        this.alarmFlag = alarmFlag;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    /**
     * Stores any int as given. The caller owns the range, and -1 is the value every non-parcel
     * constructor starts with.
     */
    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public int getMarkstate() {
        return markstate;
    }

    /**
     * Does not check the value against the 0–3 codes listed on the field, so any int is kept.
     */
    public void setMarkstate(int markstate) {
        this.markstate = markstate;
    }

    /**
     * 0=断开，1=已连接，2=链接中
     */
    public int getIsConnecting() {
        return isConnecting;
    }

    /**
     * 0=断开，1=已连接，2=链接中
     */
    public void setIsConnecting(int isConnecting) {
        // Takes the raw code, for example 2 while a connection is in progress, without checking
        // that it lies in 0–2.
        this.isConnecting = isConnecting;
    }

    /**
     * 直连充电状态
     */
    public int getIsRecharge() {
        return isRecharge;
    }

    /**
     * 直连充电状态
     */
    public void setIsRecharge(int isRecharge) {
        this.isRecharge = isRecharge;
    }

    /**
     * 门禁生效开关状态，打开1，关闭0
     */
    public int getIsPhoneNear() {
        return isPhoneNear;
    }


    /**
     * 门禁生效开关状态，打开1，关闭0
     */
    public void setIsPhoneNear(int isPhoneNear) {
        this.isPhoneNear = isPhoneNear;
    }


    public int getIsNetMac() {
        return isNetMac;
    }

    public void setIsNetMac(int isNetMac) {
        this.isNetMac = isNetMac;
    }

    public int getIsNetConnected() {
        return isNetConnected;
    }

    public void setIsNetConnected(int isNetConnected) {
        this.isNetConnected = isNetConnected;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLostTime() {
        return lostTime;
    }

    /**
     * lostTime is held as text rather than a long like the other timestamps, so no parsing or
     * format check happens here.
     */
    public void setLostTime(String lostTime) {
        this.lostTime = lostTime;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        // Expects the 0–3 band already worked out by the caller. A reading of 60, for instance,
        // falls in band 2 under the field comment's thresholds, but this setter does no such
        // mapping itself.
        this.signalLevel = signalLevel;
    }
    /**
     * notification 最大音量
     */
    public int getRingToneMax() {
        return ringToneMax;
    }

    /**
     * notification 最大音量
     */
    public void setRingToneMax(int ringToneMax) {
        // Nothing keeps ringtone at or below this value; the two are stored independently.
        this.ringToneMax = ringToneMax;
    }

    /**
     * notification 当前音量
     */
    public int getRingtone() {
        return ringtone;
    }

    /**
     * notification 当前音量
     */
    public void setRingtone(int ringtone) {
        this.ringtone = ringtone;
    }

    /**
     * STREAM_MUSIC 当前音量（Request音量）
     */
    public int getRingToneVol() {
        return ringToneVol;
    }

    /**
     * STREAM_MUSIC 当前音量（Request音量）
     */
    public void setRingToneVol(int ringToneVol) {
        this.ringToneVol = ringToneVol;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getCarriers() {
        return carriers;
    }

    public void setCarriers(String carriers) {
        this.carriers = carriers;
    }

    public int getLiveState() {
        return liveState;
    }

    /**
     * Changes only the state code. liveStateTimeStamp is a separate field that this setter leaves
     * untouched, so callers that track when the state changed must set both.
     */
    public void setLiveState(int liveState) {
        this.liveState = liveState;
    }

    public long getLiveStateTimeStamp() {
        return liveStateTimeStamp;
    }

    public void setLiveStateTimeStamp(long liveStateTimeStamp) {
        // Stored as given, with no link to liveState or to the clock.
        this.liveStateTimeStamp = liveStateTimeStamp;
    }

    public int getIsInSafePlace() {
        return isInSafePlace;
    }

    public void setIsInSafePlace(int isInSafePlace) {
        this.isInSafePlace = isInSafePlace;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        this.UserName = userName;
    }

    /**
     * Android looks this static field up by name to rebuild objects from a Parcel.
     * createFromParcel hands the Parcel to the matching constructor, and newArray returns an array
     * of the requested size filled with nulls.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public BleConnStateData[] newArray(int size) {
            return new BleConnStateData[size];
        }

        @Override
        public BleConnStateData createFromParcel(Parcel in) {
            return new BleConnStateData(in);
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that no file descriptors are in the parcel, which fits because writeToParcel
        // writes only strings and numbers.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in a fixed order that the Parcel constructor reads back one for one,
        // and the flags argument is ignored. Each write type must match its read, for example
        // lastLocationStamp as writeLong and readLong; otherwise the offsets drift and every later
        // field is read from the wrong bytes.
        dest.writeString(address);
        dest.writeString(name);
        dest.writeString(productName);
        dest.writeString(locationAddress);
        dest.writeString(imagePath);
        dest.writeString(hardware);
        dest.writeLong(lastLocationStamp);
        dest.writeLong(timeStamp);
        dest.writeInt(connState);
        dest.writeInt(alarmFlag);
        dest.writeInt(batteryPercent);
        dest.writeInt(markstate);
        dest.writeInt(isConnecting);
        dest.writeInt(isRecharge);
        dest.writeInt(isPhoneNear);
        dest.writeInt(isNetMac);
        dest.writeInt(isNetConnected);
        // Strings written as null here come back as null from readString, so category and lostTime
        // can round-trip as null even though the constructors start them empty.
        dest.writeString(category);
        dest.writeString(lostTime);
        dest.writeInt(signalLevel);
        dest.writeInt(ringToneMax);
        dest.writeInt(ringtone);
        dest.writeInt(ringToneVol);
        dest.writeString(imei);
        dest.writeString(carriers);
        dest.writeInt(liveState);
        dest.writeLong(liveStateTimeStamp);
        dest.writeInt(isInSafePlace);
        // Kept last so it lines up with the final readString in the Parcel constructor. A new
        // field would go after it on both sides.
        dest.writeString(UserName);
    }
}
