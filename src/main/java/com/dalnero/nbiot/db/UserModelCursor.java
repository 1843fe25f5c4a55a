/*
 * Writes a UserModel into its box through the collect calls of the ObjectBox Cursor base class.
 * put() sends the fields in two calls. The first opens the record with PUT_FLAG_FIRST, and the
 * second closes it with PUT_FLAG_COMPLETE and returns the stored id. put() then attaches the store
 * to the entity and passes the devices relation to the base class. The nested Factory is what
 * UserModel_ exposes for creating these cursors per transaction.
 */
package com.dalnero.nbiot.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class UserModelCursor extends Cursor<UserModel> {
  private static final UserModel_.UserModelIdGetter ID_GETTER = UserModel_.__ID_GETTER;


  /**
   * Property ids are taken from UserModel_, for example 11 for isSendEmailAlert, so every write
   * uses the model's ids rather than field order.
   */
  private static final int __ID_isVerified = UserModel_.isVerified.id;
  private static final int __ID_isSendEmailAlert = UserModel_.isSendEmailAlert.id;
  private static final int __ID_isLocked = UserModel_.isLocked.id;
  private static final int __ID__id = UserModel_._id.id;
  private static final int __ID_created = UserModel_.created.id;
  private static final int __ID_email = UserModel_.email.id;
  private static final int __ID_isHaveTrial = UserModel_.isHaveTrial.id;
  private static final int __ID___v = UserModel_.__v.id;
  private static final int __ID_updated = UserModel_.updated.id;
  private static final int __ID_profileImageURL = UserModel_.profileImageURL.id;

  public UserModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, UserModel_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(UserModel entity) {
    return ID_GETTER.getId(entity);
  }

  /**
   * Puts an object into its box.
   *
   * @return The ID of the object within its box.
   */
  @Override
  public long put(UserModel entity) {
    String _id = entity._id;
    // A null String is paired with property id 0 instead of its real id, so that slot carries no
    // value for the field; the same rule applies to the next three Strings and to profileImageURL.
    int __id = _id != null ? __ID__id : 0;
    String created = entity.created;
    int __id2 = created != null ? __ID_created : 0;
    String email = entity.email;
    int __id3 = email != null ? __ID_email : 0;
    String updated = entity.updated;
    int __id4 = updated != null ? __ID_updated : 0;

    collect400000(cursor, 0, PUT_FLAG_FIRST,
            __id, _id, __id2, created, __id3, email, __id4, updated);

    String profileImageURL = entity.profileImageURL;
    int __id5 = profileImageURL != null ? __ID_profileImageURL : 0;

    // Carries profileImageURL, the int __v and the four booleans encoded as 1 or 0, with the
    // remaining slots given id 0. The returned id is assigned back into entity.id as well as
    // returned, so the caller's object ends up holding its stored id.
    long __assignedId = entity.id = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
            __id5, profileImageURL, 0, null, 0, null, 0, null,
            __ID___v, entity.__v,
            __ID_isVerified, entity.isVerified ? 1 : 0,__ID_isSendEmailAlert, entity.isSendEmailAlert ? 1 : 0,
            __ID_isLocked, entity.isLocked ? 1 : 0,__ID_isHaveTrial, entity.isHaveTrial ? 1 : 0,
            0, 0, 0, 0.0f, 0, 0.0);

    // Runs after entity.id is set, storing this cursor's boxStoreForEntities reference on the
    // entity.
    attachEntity(entity);
    // Passes the devices relation and its target class to the base cursor once this entity has its
    // id.
    checkApplyToManyToDb(entity.devices, DeviceModel.class);
    return __assignedId;
  }

  private void attachEntity(UserModel entity) {
    entity.__boxStore = boxStoreForEntities;
  }

  @Internal
  static final class Factory implements CursorFactory<UserModel> {
    @Override
    @Internal
    public Cursor<UserModel> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
      return new UserModelCursor(tx, cursor, boxStoreForEntities);
    }
  }
}
