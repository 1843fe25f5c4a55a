/*
 * Public fields hold a first name, a last name and a profile image URL with no accessors; toString
 * quotes each, so null prints as 'null'.
 */
package com.dalnero.cube.utility.bean;

public class UploadUserImg {
    public String firstName;
    public String lastName;
    public String profileImageURL;

    @Override
    public String toString() {
        return "UploadUserImg{" +
                "firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", profileImageURL='" + profileImageURL + '\'' +
                '}';
    }
}
