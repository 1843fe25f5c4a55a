/*
 * Holds one device message: a read flag, identifier and text fields, and a nested MsgBean payload
 * that itself nests an ApsBean with alert, badge and sound. The fields are public, and only _id
 * and sendDate also have a getter and setter. The nested classes are static, so each can be
 * created without an outer instance.
 */
package com.dalnero.nbiot.model;

public class DeviceMessageModel {

    public boolean isRead;
    public String _id;
    public String sendDate;
    public String imei;
    public String user;
    public String phoneIdentifier;
    public MsgBean msg;
    public String subject;
    /**
     * Primitive int, so it reads as 0 when the key is missing.
     */
    public int __v;
    public String deviceImageURL;
    public String mac;
    public String message;
    public String name;


    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    /**
     * Covers only the first nine fields. deviceImageURL, mac, message and name are left out of the
     * output, so those values do not show up when the object is printed.
     */
    @Override
    public String toString() {
        return "DeviceMessageModel{" +
                "isRead=" + isRead +
                ", _id='" + _id + '\'' +
                ", sendDate='" + sendDate + '\'' +
                ", imei='" + imei + '\'' +
                ", user='" + user + '\'' +
                ", phoneIdentifier='" + phoneIdentifier + '\'' +
                ", msg=" + msg +
                ", subject='" + subject + '\'' +
                ", __v=" + __v +
                '}';
    }

    public static class MsgBean {
        @Override
        public String toString() {
            // Prints all seven payload fields; aps prints through ApsBean's own toString, or as
            // null.
            return "MsgBean{" +
                    "mac='" + mac + '\'' +
                    ", image='" + image + '\'' +
                    ", address='" + address + '\'' +
                    ", accuracy='" + accuracy + '\'' +
                    ", latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", aps=" + aps +
                    '}';
        }

        public String mac;
        public String image;
        public String address;
        public String accuracy;
        /**
         * Boxed, so a missing coordinate stays null instead of 0.0; a null check is needed before
         * doing arithmetic with it.
         */
        public Double latitude;
        public Double longitude;
        /**
         * Null when the payload has no aps object.
         */
        public ApsBean aps;

        public static class ApsBean {
            @Override
            public String toString() {
                return "ApsBean{" +
                        "alert='" + alert + '\'' +
                        ", badge=" + badge +
                        ", sound=" + sound +
                        '}';
            }

            /**
             * alert : Alerter Invasion!
             * badge : 0
             * sound : deep
             */

            public String alert;
            /**
             * Primitive int, so an absent badge cannot be told apart from a badge of 0.
             */
            public int badge;
            public String sound;
        }
    }
}
