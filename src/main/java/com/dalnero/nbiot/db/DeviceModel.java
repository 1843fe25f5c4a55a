/*
 * Holds one device as an ObjectBox entity: plain public fields for identity, alert settings,
 * state, location, sharing and subscription data, most with a getter and setter pair. Nested
 * static beans carry the structured parts and pin their JSON keys with Gson's SerializedName, so
 * the Java field can be renamed without changing the key. Paired PropertyConverter classes turn
 * each bean, or a list of beans, into a JSON string and back, building a new Gson on every call.
 * The users relation is the only ToMany here; it is bound to this object when the object is built
 * and loads its targets through the BoxStore that ObjectBox attaches to the entity.
 */
package com.dalnero.nbiot.db;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.converter.PropertyConverter;
import io.objectbox.relation.ToMany;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The class declares no constructor, so the implicit no-argument one is what ObjectBox and Gson
 * can use to create an empty instance before filling its fields; adding a constructor with
 * arguments removes it unless one is also written by hand.
 */
@Entity
public class DeviceModel {
    /**
     * ObjectBox treats an id of 0 as an object not yet stored and assigns a fresh id on the first
     * put; a nonzero id makes put overwrite the stored object with that id. This key is separate
     * from the String _id further down, which takes no part in ObjectBox lookups.
     */
    @Id
    public long id;
    public String name;
    public String image;
    public String lastBatteryAlertDate;
    /**
     * Primitive booleans default to false, and Gson leaves that false in place when a key is
     * absent from the JSON, so a missing flag reads the same as a disabled one.
     */
    public boolean enableHighTempAlert;
    public boolean enableCollisionAlert;
    public boolean enableLongPressAlert;
    public boolean enableDoubleClickAlert;
    public boolean enableTripleClickAlert;
    public String longPressMessage;
    public String doubleClickMessage;
    public String tripleClickMessage;
    /**
     * Primitive int counters and modes start at 0, and Gson keeps 0 when the key is absent, so a
     * missing value cannot be told apart from an explicit 0.
     */
    public int wifiGPSFailedCnt;
    public String activateTime;
    public String category;
    /**
     * This String is unrelated to the numeric ObjectBox key above; getId and get_id return
     * different fields.
     */
    public String _id;
    public String updateTime;
    public String createTime;
    public String imei;
    public int __v;
    public String battery;
    public String deviceImageURL;
    public String phoneName;
    public String button;
    public String s_state;
    public boolean isInSafePlace;
    public String firmware;
    public String hardware;
    /**
     * ncsVersion is read and written through getRv and setRv below, not through accessors named
     * after the field.
     */
    public String ncsVersion;
    public String iccid;
    public boolean isHaveTrial;
    public String imsi;
    public String type;
    public String mac;
    public String modemVersion;
    public int psmEnable;
    public int lastBatteryLevel;
    public String d;
    public String le;
    public String st;
    public String err;
    public String l;
    public int traceModeCmd;
    public boolean isBTConnectAlert;
    public boolean isBTDisconnectAlert;
    public String ncsFotaVersion;
    public boolean chargingSound;
    public String step;
    public String liveState;
    public int liveStatus;
    public String workingMode;
    public int reportingInterval;
    public int reportMode;
    public String production_date;
    public String lot_no;
    public String sn;
    public String carriers;
    public boolean isConnected;
    /**
     * The field holds a nested bean, not a column value; LocationBeanConverter is the converter in
     * this class that maps this type to and from a JSON string.
     */
    public LocationBean lastLocation;
    public String user;
    public ShareBean owner;
    /**
     * May be null as well as empty; ShareBeanListConverter keeps null as null in both directions
     * and turns an empty list into "[]".
     */
    public List<ShareBean> shareWith;
    /**
     * The ToMany is built with this object and the relation info DeviceModel_.users, which ties it
     * to this entity as owner. setUsers swaps in whatever ToMany is passed, together with the
     * owner that ToMany was built for.
     */
    public ToMany<UserModel> users = new ToMany<>(this, DeviceModel_.users);
    public boolean result;
    public String errMsg;
    public String error;
    public String errCode;
    public int charging;
    public boolean isUploadM2MData;
    public SafePlaceBean safePlace;
    /**
     * Sits beside the single safePlace field; the two are independent, and nothing in this class
     * keeps them in step.
     */
    public List<SafePlaceBean> safePlaces;
    public AlertLocationBean alertLocation;
    public CurrentSubscription nbCurrentSubscription;
    public NextSubscriptionBean nbNextSubscription;
    public boolean tm_updated;
    public boolean enableSafePlaceFlag;
    public boolean isInTraceMode;
    public int traceModeState;
    public String thingspaceStatus;

    /**
     * The transient modifier keeps this field out of the database columns, and Gson skips
     * transient fields by default too. ObjectBox sets it when the entity is put or loaded, which
     * lets the users ToMany fetch and store its targets; on a fresh object that has never been put
     * it is still null.
     */
    transient BoxStore __boxStore;

    public int getTraceModeCmd() {
        return traceModeCmd;
    }

    public void setTraceModeCmd(int traceModeCmd) {
        this.traceModeCmd = traceModeCmd;
    }

    public String getNcsFotaVersion() {
        return ncsFotaVersion;
    }

    public void setNcsFotaVersion(String ncsFotaVersion) {
        this.ncsFotaVersion = ncsFotaVersion;
    }

    /**
     * Builds a one-line dump of every field: String values are wrapped in single quotes, numbers
     * and booleans are not, nulls print as null, and nested beans and lists print through their
     * own toString. The output carries device identifiers such as imei, iccid, imsi and mac
     * wherever the string ends up.
     */
    @Override
    public String toString() {
        return "DeviceModel{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", image='" + image + '\'' +
                ", lastBatteryAlertDate='" + lastBatteryAlertDate + '\'' +
                ", enableHighTempAlert=" + enableHighTempAlert +
                ", enableCollisionAlert=" + enableCollisionAlert +
                ", enableLongPressAlert=" + enableLongPressAlert +
                ", enableDoubleClickAlert=" + enableDoubleClickAlert +
                ", enableTripleClickAlert=" + enableTripleClickAlert +
                ", longPressMessage='" + longPressMessage + '\'' +
                ", doubleClickMessage='" + doubleClickMessage + '\'' +
                ", tripleClickMessage='" + tripleClickMessage + '\'' +
                ", wifiGPSFailedCnt=" + wifiGPSFailedCnt +
                ", activateTime='" + activateTime + '\'' +
                ", category='" + category + '\'' +
                ", _id='" + _id + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", createTime='" + createTime + '\'' +
                ", imei='" + imei + '\'' +
                ", __v=" + __v +
                ", battery='" + battery + '\'' +
                ", deviceImageURL='" + deviceImageURL + '\'' +
                ", phoneName='" + phoneName + '\'' +
                ", button='" + button + '\'' +
                ", s_state='" + s_state + '\'' +
                ", isInSafePlace=" + isInSafePlace +
                ", firmware='" + firmware + '\'' +
                ", hardware='" + hardware + '\'' +
                ", ncsVersion='" + ncsVersion + '\'' +
                ", iccid='" + iccid + '\'' +
                ", isHaveTrial=" + isHaveTrial +
                ", imsi='" + imsi + '\'' +
                ", type='" + type + '\'' +
                ", mac='" + mac + '\'' +
                ", modemVersion='" + modemVersion + '\'' +
                ", psmEnable=" + psmEnable +
                ", lastBatteryLevel=" + lastBatteryLevel +
                ", d='" + d + '\'' +
                ", le='" + le + '\'' +
                ", st='" + st + '\'' +
                ", err='" + err + '\'' +
                ", l='" + l + '\'' +
                ", traceModeCmd=" + traceModeCmd +
                ", isBTConnectAlert=" + isBTConnectAlert +
                ", isBTDisconnectAlert=" + isBTDisconnectAlert +
                ", ncsFotaVersion='" + ncsFotaVersion + '\'' +
                ", chargingSound=" + chargingSound +
                ", step='" + step + '\'' +
                ", liveState='" + liveState + '\'' +
                ", liveStatus=" + liveStatus +
                ", workingMode='" + workingMode + '\'' +
                ", reportingInterval=" + reportingInterval +
                ", reportMode=" + reportMode +
                ", production_date='" + production_date + '\'' +
                ", lot_no='" + lot_no + '\'' +
                ", sn='" + sn + '\'' +
                ", carriers='" + carriers + '\'' +
                ", isConnected=" + isConnected +
                ", lastLocation=" + lastLocation +
                ", user='" + user + '\'' +
                ", owner=" + owner +
                ", shareWith=" + shareWith +
                ", users=" + users +
                ", result=" + result +
                ", errMsg='" + errMsg + '\'' +
                ", error='" + error + '\'' +
                ", errCode='" + errCode + '\'' +
                ", charging=" + charging +
                ", isUploadM2MData=" + isUploadM2MData +
                ", safePlace=" + safePlace +
                ", safePlaces=" + safePlaces +
                ", alertLocation=" + alertLocation +
                ", nbCurrentSubscription=" + nbCurrentSubscription +
                ", nbNextSubscription=" + nbNextSubscription +
                ", tm_updated=" + tm_updated +
                ", enableSafePlaceFlag=" + enableSafePlaceFlag +
                ", isInTraceMode=" + isInTraceMode +
                ", traceModeState=" + traceModeState +
                ", thingspaceStatus='" + thingspaceStatus + '\'' +
                '}';
    }

    public boolean isChargingSound() {
        return chargingSound;
    }

    public void setChargingSound(boolean chargingSound) {
        this.chargingSound = chargingSound;
    }

    public int getPsmEnable() {
        return psmEnable;
    }

    public void setPsmEnable(int psmEnable) {
        this.psmEnable = psmEnable;
    }

    public int getTraceModeState() {
        return traceModeState;
    }

    public void setTraceModeState(int traceModeState) {
        this.traceModeState = traceModeState;
    }

    /**
     * Returns the ObjectBox key, not the _id string.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLastBatteryAlertDate() {
        return lastBatteryAlertDate;
    }

    public void setLastBatteryAlertDate(String lastBatteryAlertDate) {
        this.lastBatteryAlertDate = lastBatteryAlertDate;
    }

    public boolean isEnableHighTempAlert() {
        return enableHighTempAlert;
    }

    public void setEnableHighTempAlert(boolean enableHighTempAlert) {
        this.enableHighTempAlert = enableHighTempAlert;
    }

    public boolean isEnableCollisionAlert() {
        return enableCollisionAlert;
    }

    public void setEnableCollisionAlert(boolean enableCollisionAlert) {
        this.enableCollisionAlert = enableCollisionAlert;
    }

    public boolean isEnableLongPressAlert() {
        return enableLongPressAlert;
    }

    public void setEnableLongPressAlert(boolean enableLongPressAlert) {
        this.enableLongPressAlert = enableLongPressAlert;
    }

    public boolean isEnableDoubleClickAlert() {
        return enableDoubleClickAlert;
    }

    public void setEnableDoubleClickAlert(boolean enableDoubleClickAlert) {
        this.enableDoubleClickAlert = enableDoubleClickAlert;
    }

    public boolean isEnableTripleClickAlert() {
        return enableTripleClickAlert;
    }

    public void setEnableTripleClickAlert(boolean enableTripleClickAlert) {
        this.enableTripleClickAlert = enableTripleClickAlert;
    }

    public String getLongPressMessage() {
        return longPressMessage;
    }

    public void setLongPressMessage(String longPressMessage) {
        this.longPressMessage = longPressMessage;
    }

    public String getDoubleClickMessage() {
        return doubleClickMessage;
    }

    public void setDoubleClickMessage(String doubleClickMessage) {
        this.doubleClickMessage = doubleClickMessage;
    }

    public String getTripleClickMessage() {
        return tripleClickMessage;
    }

    public void setTripleClickMessage(String tripleClickMessage) {
        this.tripleClickMessage = tripleClickMessage;
    }

    public int getWifiGPSFailedCnt() {
        return wifiGPSFailedCnt;
    }

    public void setWifiGPSFailedCnt(int wifiGPSFailedCnt) {
        this.wifiGPSFailedCnt = wifiGPSFailedCnt;
    }

    public String getActivateTime() {
        return activateTime;
    }

    public void setActivateTime(String activateTime) {
        this.activateTime = activateTime;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public int get__v() {
        return __v;
    }

    public void set__v(int __v) {
        this.__v = __v;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getDeviceImageURL() {
        return deviceImageURL;
    }

    public void setDeviceImageURL(String deviceImageURL) {
        this.deviceImageURL = deviceImageURL;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getButton() {
        return button;
    }

    public void setButton(String button) {
        this.button = button;
    }

    public String getS_state() {
        return s_state;
    }

    public void setS_state(String s_state) {
        this.s_state = s_state;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    /**
     * Reads ncsVersion under the name Rv. Gson works on fields, so the JSON key stays ncsVersion,
     * while code that goes through accessors sees this value as Rv.
     */
    public String getRv() {
        return ncsVersion;
    }

    /**
     * Writes ncsVersion; the paired getter is getRv, so both halves of this property use the Rv
     * name.
     */
    public void setRv(String ncsVersion) {
        this.ncsVersion = ncsVersion;
    }

    public String getModemVersion() {
        return modemVersion;
    }

    public void setModemVersion(String modemVersion) {
        this.modemVersion = modemVersion;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getLastBatteryLevel() {
        return lastBatteryLevel;
    }

    public void setLastBatteryLevel(int lastBatteryLevel) {
        this.lastBatteryLevel = lastBatteryLevel;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getLe() {
        return le;
    }

    public void setLe(String le) {
        this.le = le;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public int getReportMode() {
        return reportMode;
    }

    public void setReportMode(int reportMode) {
        this.reportMode = reportMode;
    }

    public String getLiveState() {
        return liveState;
    }

    public void setLiveState(String liveState) {
        this.liveState = liveState;
    }

    public int getLiveStatus() {
        return liveStatus;
    }

    public void setLiveStatus(int liveStatus) {
        this.liveStatus = liveStatus;
    }

    public String getWorkingMode() {
        return workingMode;
    }

    public void setWorkingMode(String workingMode) {
        this.workingMode = workingMode;
    }

    public int getReportingInterval() {
        return reportingInterval;
    }

    public void setReportingInterval(int reportingInterval) {
        this.reportingInterval = reportingInterval;
    }

    public String getProduction_date() {
        return production_date;
    }

    public void setProduction_date(String production_date) {
        this.production_date = production_date;
    }

    public String getLot_no() {
        return lot_no;
    }

    public void setLot_no(String lot_no) {
        this.lot_no = lot_no;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getCarriers() {
        return carriers;
    }

    public void setCarriers(String carriers) {
        this.carriers = carriers;
    }

    public LocationBean getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(LocationBean lastLocation) {
        this.lastLocation = lastLocation;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public ShareBean getOwner() {
        return owner;
    }

    public void setOwner(ShareBean owner) {
        this.owner = owner;
    }

    public List<ShareBean> getShareWith() {
        return shareWith;
    }

    public void setShareWith(List<ShareBean> shareWith) {
        this.shareWith = shareWith;
    }

    /**
     * Returns the live ToMany itself, not a copy. Adding or removing users changes only the
     * in-memory list until the owning entity or the ToMany is put.
     */
    public ToMany<UserModel> getUsers() {
        return users;
    }

    public void setUsers(ToMany<UserModel> users) {
        this.users = users;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public int getCharging() {
        return charging;
    }

    public void setCharging(int charging) {
        this.charging = charging;
    }

    public SafePlaceBean getSafePlace() {
        return safePlace;
    }

    public void setSafePlace(SafePlaceBean safePlace) {
        this.safePlace = safePlace;
    }


    public List<SafePlaceBean> getSafePlaces() {
        return safePlaces;
    }

    public void setSafePlaces(List<SafePlaceBean> safePlaces) {
        this.safePlaces = safePlaces;
    }

    public AlertLocationBean getAlertLocation() {
        return alertLocation;
    }

    public void setAlertLocation(AlertLocationBean alertLocation) {
        this.alertLocation = alertLocation;
    }

    public CurrentSubscription getNbCurrentSubscription() {
        return nbCurrentSubscription;
    }

    public void setNbCurrentSubscription(CurrentSubscription nbCurrentSubscription) {
        this.nbCurrentSubscription = nbCurrentSubscription;
    }

    public NextSubscriptionBean getNbNextSubscription() {
        return nbNextSubscription;
    }

    public void setNbNextSubscription(NextSubscriptionBean nbNextSubscription) {
        this.nbNextSubscription = nbNextSubscription;
    }

    public boolean isTm_updated() {
        return tm_updated;
    }

    public void setTm_updated(boolean tm_updated) {
        this.tm_updated = tm_updated;
    }

    public boolean isEnableSafePlaceFlag() {
        return enableSafePlaceFlag;
    }

    public void setEnableSafePlaceFlag(boolean enableSafePlaceFlag) {
        this.enableSafePlaceFlag = enableSafePlaceFlag;
    }


    /**
     * The coordinates are boxed Double, so a key missing from the JSON leaves null, and unboxing
     * that null into a double throws NullPointerException. Both latitude/longitude and lat/lng
     * exist as separate keys: for {"lat":1.5,"lng":2.0}, Gson sets lat to 1.5 and lng to 2.0 and
     * leaves latitude and longitude null.
     */
    public static class LocationBean {
        /**
         * Each SerializedName here matches its field name, so the annotation only fixes the JSON
         * key against later renames of the Java field.
         */
        @SerializedName("latitude")
        public Double latitude;
        @SerializedName("longitude")
        public Double longitude;
        @SerializedName("lat")
        public Double lat;
        @SerializedName("lng")
        public Double lng;
        @SerializedName("address")
        public String address;
        @SerializedName("updateTime")
        public String updateTime;
        @SerializedName("lastUpdated")
        public String lastUpdated;
        @SerializedName("source")
        public String source;
        @SerializedName("s_db")
        public String s_db;
        /**
         * accuracy and speed are Strings, and Gson's String reading also accepts a bare JSON
         * number, so an accuracy of 12.5 in the JSON is stored as the text "12.5".
         */
        @SerializedName("accuracy")
        public String accuracy;
        @SerializedName("wifi_mac")
        public String wifi_mac;
        @SerializedName("wifi_name")
        public String wifi_name;
        @SerializedName("date")
        public String date;
        @SerializedName("s_state")
        public String s_state;
        @SerializedName("activeFlag")
        public String activeFlag;
        @SerializedName("speed")
        public String speed;

        /**
         * Unlike the other String fields, accuracy is printed without quotes.
         */
        @Override
        public String toString() {
            return "LocationBean{" +
                    "latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", lat=" + lat +
                    ", lng=" + lng +
                    ", address='" + address + '\'' +
                    ", updateTime='" + updateTime + '\'' +
                    ", lastUpdated='" + lastUpdated + '\'' +
                    ", source='" + source + '\'' +
                    ", s_db='" + s_db + '\'' +
                    ", accuracy=" + accuracy +
                    ", wifi_mac='" + wifi_mac + '\'' +
                    ", wifi_name='" + wifi_name + '\'' +
                    ", date='" + date + '\'' +
                    ", s_state='" + s_state + '\'' +
                    ", activeFlag='" + activeFlag + '\'' +
                    ", speed='" + speed + '\'' +
                    '}';
        }
    }

    /**
     * With the default Gson settings, serialising leaves out null fields, so a bean holding only
     * lat 1.5 becomes {"lat":1.5}. Reading a null or empty string gives null, and malformed JSON
     * throws JsonSyntaxException out of the converter.
     */
    public static class LocationBeanConverter implements PropertyConverter<LocationBean, String> {
        @Override
        public LocationBean convertToEntityProperty(String s) {
            return new Gson().fromJson(s, LocationBean.class);
        }

        @Override
        public String convertToDatabaseValue(LocationBean vo) {
            // A null bean is written as the four-character text null, which fromJson reads back as
            // null, so null survives the round trip.
            return new Gson().toJson(vo);
        }
    }

    /**
     * Here id is a String from the JSON, not an ObjectBox key; equals and hashCode are not
     * overridden, so two beans with the same id are still distinct objects in a list.
     */
    public static class ShareBean {
        @SerializedName("email")
        public String email;
        @SerializedName("id")
        public String id;

        @Override
        public String toString() {
            return "ShareBean{" +
                    "email='" + email + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    /**
     * Works like LocationBeanConverter: keys follow the SerializedName values, and a null
     * ShareBean is stored as the text null.
     */
    public static class ShareBeanConverter implements PropertyConverter<ShareBean, String> {
        @Override
        public ShareBean convertToEntityProperty(String s) {
            return new Gson().fromJson(s, ShareBean.class);
        }

        @Override
        public String convertToDatabaseValue(ShareBean vo) {
            return new Gson().toJson(vo);
        }
    }

    /**
     * Both directions check for null explicitly, so a null list is stored as a null value instead
     * of a string. The anonymous TypeToken subclass keeps the List<ShareBean> element type past
     * erasure; with a plain List.class, Gson would fill the list with maps instead of ShareBean
     * objects.
     */
    public static class ShareBeanListConverter implements PropertyConverter<List<ShareBean>, String> {
        @Override
        public List<ShareBean> convertToEntityProperty(String s) {
            if (s == null) {
                return null;
            }
            Type listType = new TypeToken<List<ShareBean>>() {
            }.getType();
            // Reading [{"id":"7"}] gives a one-element list whose ShareBean has id "7" and email
            // null; reading "[]" gives an empty list.
            return new Gson().fromJson(s, listType);
        }

        @Override
        public String convertToDatabaseValue(List<ShareBean> vo) {
            return vo == null ? null : new Gson().toJson(vo);
        }
    }

    /**
     * Gson creates this bean through its implicit no-argument constructor, so the field
     * initialisers run first. A key missing from the JSON keeps "" or 0, but a key present with a
     * JSON null overwrites the default with null. For {"lat":"1.5"}, lat is "1.5", address is ""
     * and safeplaceId is 0. Here lat and lng are Strings, unlike the Double coordinates in
     * LocationBean.
     */
    public static class SafePlaceBean {
        @SerializedName("address")
        public String address = "";
        @SerializedName("wifi_mac")
        public String wifi_mac = "";
        @SerializedName("lat")
        public String lat = "";
        @SerializedName("lng")
        public String lng = "";
        @SerializedName("wifi_name")
        public String wifi_name = "";
        @SerializedName("accuracy")
        public String accuracy = "";
        /**
         * Boxed Integer, so an explicit JSON null sets it to null despite the 0 default, and
         * unboxing it would then throw.
         */
        @SerializedName("safeplaceId")
        public Integer safeplaceId = 0;

        /**
         * safeplaceId is printed inside quotes even though it is numeric.
         */
        @Override
        public String toString() {
            return "SafePlaceBean{" +
                    "address='" + address + '\'' +
                    ", wifi_mac='" + wifi_mac + '\'' +
                    ", lat='" + lat + '\'' +
                    ", lng='" + lng + '\'' +
                    ", wifi_name='" + wifi_name + '\'' +
                    ", accuracy='" + accuracy + '\'' +
                    ", safeplaceId='" + safeplaceId + '\'' +
                    '}';
        }
    }

    /**
     * All seven fields are Strings with no defaults, so every key missing from the JSON stays
     * null, and numeric coordinates arrive as text.
     */
    public static class AlertLocationBean {
        @SerializedName("image")
        public String image;
        @SerializedName("latitude")
        public String latitude;
        @SerializedName("longitude")
        public String longitude;
        @SerializedName("accuracy")
        public String accuracy;
        @SerializedName("updateTime")
        public String updateTime;
        @SerializedName("msg")
        public String msg;
        @SerializedName("btn")
        public String btn;

        @Override
        public String toString() {
            return "AlertLocationBean{" +
                    "image='" + image + '\'' +
                    ", latitude='" + latitude + '\'' +
                    ", longitude='" + longitude + '\'' +
                    ", accuracy='" + accuracy + '\'' +
                    ", updateTime='" + updateTime + '\'' +
                    ", msg='" + msg + '\'' +
                    ", btn='" + btn + '\'' +
                    '}';
        }
    }

    /**
     * Because the default "" and 0 values are non-null, serialising a fresh SafePlaceBean writes
     * all seven keys instead of an empty object.
     */
    public static class SafePlaceBeanConverter implements PropertyConverter<SafePlaceBean, String> {
        @Override
        public SafePlaceBean convertToEntityProperty(String s) {
            return new Gson().fromJson(s, SafePlaceBean.class);
        }

        @Override
        public String convertToDatabaseValue(SafePlaceBean vo) {
            return new Gson().toJson(vo);
        }
    }

    /**
     * Same null handling and TypeToken use as ShareBeanListConverter, so null stays null, an empty
     * list round-trips through "[]", and each element is read as a SafePlaceBean with its defaults
     * applied first.
     */
    public static class SafePlaceBeanListConverter implements PropertyConverter<List<SafePlaceBean>, String> {
        @Override
        public List<SafePlaceBean> convertToEntityProperty(String s) {
            if (s == null) {
                return null;
            }
            Type listType = new TypeToken<List<SafePlaceBean>>() {
            }.getType();
            return new Gson().fromJson(s, listType);
        }

        @Override
        public String convertToDatabaseValue(List<SafePlaceBean> vo) {
            return vo == null ? null : new Gson().toJson(vo);
        }
    }

    /**
     * Same shape as the other single-bean converters: a fresh Gson per call, null fields omitted
     * on write, and a null bean stored as the text null.
     */
    public static class AlertLocationBeanConverter implements PropertyConverter<AlertLocationBean, String> {
        @Override
        public AlertLocationBean convertToEntityProperty(String s) {
            return new Gson().fromJson(s, AlertLocationBean.class);
        }

        @Override
        public String convertToDatabaseValue(AlertLocationBean vo) {
            return new Gson().toJson(vo);
        }
    }

    /**
     * The flags are boxed Boolean, so a missing key leaves null, which stays distinct from false;
     * using one directly in a condition while it is null throws NullPointerException.
     */
    public static class CurrentSubscription {
        @SerializedName("id")
        public String id;
        @SerializedName("createDate")
        public String createDate;
        @SerializedName("endDate")
        public String endDate;
        @SerializedName("startDate")
        public String startDate;
        @SerializedName("cancelAtPeriodEnd")
        public Boolean cancelAtPeriodEnd;
        @SerializedName("planCd")
        public String planCd;
        @SerializedName("status")
        public String status;
        @SerializedName("isCanceled")
        public Boolean isCanceled;
        @SerializedName("isCurrent")
        public Boolean isCurrent;

        @Override
        public String toString() {
            return "CurrentSubscription{" +
                    "id='" + id + '\'' +
                    ", createDate='" + createDate + '\'' +
                    ", endDate='" + endDate + '\'' +
                    ", startDate='" + startDate + '\'' +
                    ", cancelAtPeriodEnd=" + cancelAtPeriodEnd +
                    ", planCd='" + planCd + '\'' +
                    ", status='" + status + '\'' +
                    ", isCanceled=" + isCanceled +
                    ", isCurrent=" + isCurrent +
                    '}';
        }
    }

    /**
     * Holds a subset of the CurrentSubscription keys, without status or the Boolean flags. Unlike
     * the other beans it also has accessors, though Gson still reads and writes the fields
     * directly.
     */
    public static class NextSubscriptionBean {

        @SerializedName("id")
        public String id;
        @SerializedName("createDate")
        public String createDate;
        @SerializedName("endDate")
        public String endDate;
        @SerializedName("startDate")
        public String startDate;
        @SerializedName("planCd")
        public String planCd;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCreateDate() {
            return createDate;
        }

        public void setCreateDate(String createDate) {
            this.createDate = createDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getPlanCd() {
            return planCd;
        }

        public void setPlanCd(String planCd) {
            this.planCd = planCd;
        }

        @Override
        public String toString() {
            return "NextSubscriptionBean{" +
                    "id='" + id + '\'' +
                    ", createDate='" + createDate + '\'' +
                    ", endDate='" + endDate + '\'' +
                    ", startDate='" + startDate + '\'' +
                    ", planCd='" + planCd + '\'' +
                    '}';
        }
    }

    /**
     * Converts NextSubscriptionBean with the same rules as the other single-bean converters.
     */
    public static class NextSubscriptionBeanConverter implements PropertyConverter<NextSubscriptionBean, String> {
        @Override
        public NextSubscriptionBean convertToEntityProperty(String s) {
            return new Gson().fromJson(s, NextSubscriptionBean.class);
        }

        @Override
        public String convertToDatabaseValue(NextSubscriptionBean vo) {
            return new Gson().toJson(vo);
        }
    }

    /**
     * Pairs with the CurrentSubscription class. Its Boolean fields are written only when non-null,
     * so a flag left null disappears from the stored JSON and reads back as null.
     */
    public static class CurrentSubscriptionBeanConverter implements PropertyConverter<CurrentSubscription, String> {
        @Override
        public CurrentSubscription convertToEntityProperty(String s) {
            return new Gson().fromJson(s, CurrentSubscription.class);
        }

        @Override
        public String convertToDatabaseValue(CurrentSubscription vo) {
            return new Gson().toJson(vo);
        }
    }
}
