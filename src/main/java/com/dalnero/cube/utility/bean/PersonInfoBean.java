/*
 * Plain data holder for a person's account record, filled by Gson from JSON. Gson matches each
 * JSON key to the field in the @SerializedName beside it, so the field names are not what the JSON
 * must contain. Getters and setters only read and write those fields with no checks, and toString
 * prints every field for logging or debugging.
 */
package com.dalnero.cube.utility.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PersonInfoBean {
    /**
     * Each annotation value matches its field name, so renaming a field in Java leaves the JSON
     * key the same only while the annotation stays.
     */
    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    @SerializedName("profileImageURL")
    private String profileImageURL;
    @SerializedName("roles")
    private List<String> roles;
    @SerializedName("created")
    private String created;
    /**
     * Primitive booleans stay false when the key is missing from the JSON, so an absent flag reads
     * the same as an explicit false.
     */
    @SerializedName("isVerified")
    private boolean isVerified;
    @SerializedName("isLocked")
    private boolean isLocked;
    /**
     * Integer fields stay null when the key is absent, so callers that unbox them into int must
     * check for null first.
     */
    @SerializedName("passwordRetryCount")
    private Integer passwordRetryCount;
    @SerializedName("oldDeviceNumber")
    private Integer oldDeviceNumber;
    @SerializedName("lang")
    private String lang;
    /**
     * The underscore-prefixed keys are kept verbatim as both the JSON key and the Java field name.
     */
    @SerializedName("__v")
    private Integer __v;
    @SerializedName("email")
    private String email;
    @SerializedName("provider")
    private String provider;
    @SerializedName("displayName")
    private String displayName;
    @SerializedName("_id")
    private String _id;

    public String getCreated() {
        return created;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLang() {
        return lang;
    }

    public String getLastName() {
        return lastName;
    }

    public Integer getOldDeviceNumber() {
        return oldDeviceNumber;
    }

    public Integer getPasswordRetryCount() {
        return passwordRetryCount;
    }

    public String getProfileImageURL() {
        return profileImageURL;
    }

    public String getProvider() {
        return provider;
    }

    public List<String> getRoles() {
        return roles;
    }

    public Integer get__v() {
        return __v;
    }

    public String get_id() {
        return _id;
    }

    /**
     * Boolean getters drop the "get" prefix and the field's "is"; Gson reads and writes the fields
     * directly, so these names do not affect parsing.
     */
    public boolean isLocked() {
        return isLocked;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * The setter parameter has a different name from the field, so the assignment needs no "this."
     * qualifier.
     */
    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public void setOldDeviceNumber(Integer oldDeviceNumber) {
        this.oldDeviceNumber = oldDeviceNumber;
    }

    public void setPasswordRetryCount(Integer passwordRetryCount) {
        this.passwordRetryCount = passwordRetryCount;
    }

    public void setProfileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Stores the given list reference as it is, so later changes to that list show up in this
     * bean.
     */
    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public void set__v(Integer __v) {
        this.__v = __v;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * Strings are wrapped in single quotes and numbers, booleans and the roles list are not, so a
     * null string prints as 'null' and a null number as null.
     */
    @Override
    public String toString() {
        return "PersonInfoBean{" + "firstName='" + firstName + '\'' + ", lastName='" + lastName +
                '\'' + ", profileImageURL='" + profileImageURL + '\'' + ", roles=" + roles +
                ", created='" + created + '\'' + ", isVerified=" + isVerified + ", isLocked=" +
                isLocked + ", passwordRetryCount=" + passwordRetryCount + ", oldDeviceNumber=" +
                oldDeviceNumber + ", lang='" + lang + '\'' + ", __v=" + __v + ", email='" + email +
                '\'' + ", provider='" + provider + '\'' + ", displayName='" + displayName + '\'' +
                ", _id='" + _id + '\'' + '}';
    }
}
