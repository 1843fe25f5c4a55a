/*
 * Holds one release record for a device type: version, description, release date, download link
 * and two upgrade flags. Only getters are declared, so nothing in this class assigns the fields;
 * getId returns _id.
 */
package com.dalnero.cube.domain;

/**
 * 类描述：APP升级信息
 **/
public class VersionInfo {

    private String _id;
    private String deviceType;
    private String version;
    private String description;
    private String releaseDate;
    private String downloadUrl;
    private boolean isMandatory;
    private boolean isForce;//是否强制升级


    public String getId() {
        return _id;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public boolean isForce() {
        return isForce;
    }
}
