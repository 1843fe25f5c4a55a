/*
 * Persistent user record for ObjectBox. UserModelCursor writes its stored fields, and its devices
 * list is filled from the DeviceModel side of the users relation.
 */
package com.dalnero.nbiot.db;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Backlink;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Transient;
import io.objectbox.relation.ToMany;

import java.util.List;

@Entity
public class UserModel {
    @Id
    public long id;

    public boolean isVerified;

    public boolean isSendEmailAlert;

    public boolean isLocked;

    public String _id;


    public String created;

    public String email;

    public int __v;

    public boolean isHaveTrial;

    public String updated;

    public String profileImageURL;

    /**
     * Excluded from storage: UserModelCursor passes no value for roles, so it only lives in memory
     * on this object.
     */
    @Transient
    public List<String> roles;

    /**
     * Filled through the backlink of DeviceModel.users described in UserModel_.devices, not stored
     * as a column of this entity.
     */
    @Backlink()
    public ToMany<DeviceModel> devices = new ToMany<>(this, UserModel_.devices);

    /**
     * Set by UserModelCursor.attachEntity on every put.
     */
    transient BoxStore __boxStore;

    @Override
    public String toString() {
        return "UserModel{" +
                "id=" + id +
                ", isVerified=" + isVerified +
                ", _id='" + _id + '\'' +
                ", created='" + created + '\'' +
                ", email='" + email + '\'' +
                ", __v=" + __v +
                ", updated='" + updated + '\'' +
                ", roles=" + roles +
                ", devices=" + devices +
                ", profileImageURL=" + profileImageURL +
                '}';
    }
}
