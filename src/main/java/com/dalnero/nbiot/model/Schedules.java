/*
 * Describes one schedule record: private fields filled by Gson through SerializedName keys and
 * reached through paired setters and getters. The inner SchdulesData wraps a result flag and a
 * list of these records, so a reply holding many schedules is read as one SchdulesData whose list
 * elements are Schedules objects.
 */
package com.dalnero.nbiot.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Schedules {
    /**
     * Prints all ten fields, with each string single-quoted and __v as a bare number.
     */
    @Override
    public String toString() {
        return "Schedules{" +
                "_id='" + _id + '\'' +
                ", imei='" + imei + '\'' +
                ", iccid='" + iccid + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", nbActivatedBy='" + nbActivatedBy + '\'' +
                ", note='" + note + '\'' +
                ", __v=" + __v +
                ", carrier='" + carrier + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

    @SerializedName("_id")
    private String _id;
    @SerializedName("imei")
    private String imei;
    @SerializedName("iccid")
    private String iccid;
    @SerializedName("startTime")
    private String startTime;
    @SerializedName("endTime")
    private String endTime;
    @SerializedName("nbActivatedBy")
    private String nbActivatedBy;
    @SerializedName("note")
    private String note;
    /**
     * Primitive int, so a missing __v key leaves 0.
     */
    @SerializedName("__v")
    private int __v;
    @SerializedName("carrier")
    private String carrier;
    @SerializedName("status")
    private String status;

    /**
     * Each setter below stores its argument unchanged, null included, and each getter returns the
     * stored value; there is no validation.
     */
    public void set_id(String _id) {
        this._id = _id;
    }
    public String get_id() {
        return _id;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
    public String getImei() {
        return imei;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }
    public String getIccid() {
        return iccid;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
    public String getStartTime() {
        return startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
    public String getEndTime() {
        return endTime;
    }

    public void setNbActivatedBy(String nbActivatedBy) {
        this.nbActivatedBy = nbActivatedBy;
    }
    public String getNbActivatedBy() {
        return nbActivatedBy;
    }

    public void setNote(String note) {
        this.note = note;
    }
    public String getNote() {
        return note;
    }

    public void set__v(int __v) {
        this.__v = __v;
    }
    public int get__v() {
        return __v;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }
    public String getCarrier() {
        return carrier;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    public String getStatus() {
        return status;
    }

    /**
     * Declared without static, so creating one in code needs an enclosing Schedules, as in
     * outer.new SchdulesData(), and each instance holds a hidden reference to that outer object.
     */
    public class SchdulesData {

        @SerializedName("result")
        private boolean result;
        /**
         * Null until it is set or filled from the schedules key.
         */
        @SerializedName("schedules")
        private List<Schedules> schedules;

        public void setResult(boolean result) {
            this.result = result;
        }
        /**
         * Returns a primitive boolean, which is false until set.
         */
        public boolean getResult() {
            return result;
        }

        public void setSchedules(List<Schedules> schedules) {
            this.schedules = schedules;
        }

        /**
         * The nested list prints each element through Schedules' own toString.
         */
        @Override
        public String toString() {
            return "SchdulesData{" +
                    "result=" + result +
                    ", schedules=" + schedules +
                    '}';
        }

        /**
         * Returns the stored list reference itself, so changes the caller makes to the list also
         * change this object.
         */
        public List<Schedules> getSchedules() {
            return schedules;
        }
    }
}
