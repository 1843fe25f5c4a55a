/*
 * Holds one location report read by Gson: identifiers, a nested GPSBean, mode and state strings,
 * time strings, a reporting interval and a safe-place flag. Every field has a matching getter and
 * setter, so callers can use either direct access or the accessors.
 */
package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

public class LocationBean {
    /**
     * Labels its output Location rather than LocationBean, and includes every field. gps is
     * printed through its own toString, or as null.
     */
    @Override
    public String toString() {
        return "Location{" +
                "_id='" + _id + '\'' +
                ", gps=" + gps +
                ", uploadBy='" + uploadBy + '\'' +
                ", reportingInterval=" + reportingInterval +
                ", workingMode='" + workingMode + '\'' +
                ", source='" + source + '\'' +
                ", imei='" + imei + '\'' +
                ", activeFlag='" + activeFlag + '\'' +
                ", s_state='" + s_state + '\'' +
                ", value='" + value + '\'' +
                ", start_time='" + start_time + '\'' +
                ", end_time='" + end_time + '\'' +
                ", inSafePlace=" + inSafePlace +
                ", create_time='" + create_time + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }


    @SerializedName("_id")
    public String _id;
    /**
     * Package-private, unlike the other fields. Gson still fills it by reflection, and code
     * outside the package reaches it only through getGps and setGps.
     */
    @SerializedName("gps")
    GPSBean gps;
    @SerializedName("uploadBy")
    public String uploadBy;
    /**
     * Primitive int: a missing key leaves 0, so an interval of zero looks the same as an absent
     * one.
     */
    @SerializedName("reportingInterval")
    public int reportingInterval;
    @SerializedName("workingMode")
    public String workingMode;
    @SerializedName("source")
    public String source;
    @SerializedName("imei")
    public String imei;
    @SerializedName("activeFlag")
    public String activeFlag;
    /**
     * Kept as a raw string, like the other mode and flag fields; this class does no mapping or
     * checking of the value.
     */
    @SerializedName("s_state")
    public String s_state;
    @SerializedName("value")
    public String value;
    @SerializedName("start_time")
    public String start_time;
    @SerializedName("end_time")
    public String end_time;
    /**
     * Primitive boolean: a missing key leaves false, the same as a report that is outside any safe
     * place.
     */
    @SerializedName("inSafePlace")
    public boolean inSafePlace;
    @SerializedName("create_time")
    public String create_time;
    /**
     * Like start_time, end_time and create_time, this is stored as an unparsed string, so any
     * ordering or time-zone handling has to happen in the caller.
     */
    @SerializedName("timestamp")
    public String timestamp;

    /**
     * The accessors below are plain pass-throughs with no validation; a null passed to a setter is
     * stored as is.
     */
    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public GPSBean getGps() {
        return gps;
    }

    public void setGps(GPSBean gps) {
        this.gps = gps;
    }

    public String getUploadBy() {
        return uploadBy;
    }

    public void setUploadBy(String uploadBy) {
        this.uploadBy = uploadBy;
    }

    public int getReportingInterval() {
        return reportingInterval;
    }

    public void setReportingInterval(int reportingInterval) {
        this.reportingInterval = reportingInterval;
    }

    public String getWorkingMode() {
        return workingMode;
    }

    public void setWorkingMode(String workingMode) {
        this.workingMode = workingMode;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(String activeFlag) {
        this.activeFlag = activeFlag;
    }

    public String getS_state() {
        return s_state;
    }

    public void setS_state(String s_state) {
        this.s_state = s_state;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    /**
     * Uses the is prefix because the field is a primitive boolean; it returns false whenever the
     * JSON did not set the flag.
     */
    public boolean isInSafePlace() {
        return inSafePlace;
    }

    public void setInSafePlace(boolean inSafePlace) {
        this.inSafePlace = inSafePlace;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

}
