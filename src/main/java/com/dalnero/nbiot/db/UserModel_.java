/*
 * Static description of UserModel for ObjectBox: its name and entity id, one Property per stored
 * field, the id getter, the cursor factory and the devices relation. UserModelCursor reads its
 * property ids from here, UserModelDao queries on _id, and MyObjectBox registers __INSTANCE. The
 * entity id and property ids repeat those declared for UserModel in MyObjectBox.
 */
package com.dalnero.nbiot.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.relation.RelationInfo;

import java.util.List;

/**
 * Properties for entity "UserModel". Can be used for QueryBuilder and for referencing DB names.
 */
public final class UserModel_ implements EntityInfo<UserModel> {

  public static final String __DB_NAME = "UserModel";

  /**
   * Same entity id as id(2, ...) in buildEntityUserModel.
   */
  public static final int __ENTITY_ID = 2;

  public static final String __ENTITY_NAME = "UserModel";

  public static final Class<UserModel> __ENTITY_CLASS = UserModel.class;

  public static final CursorFactory<UserModel> __CURSOR_FACTORY = new UserModelCursor.Factory();
  static final UserModelIdGetter __ID_GETTER = new UserModelIdGetter();

  /**
   * Created before the Property fields below in the static initializer, so each of them receives a
   * non-null entity. Moving this line after them would hand them null.
   */
  public static final UserModel_ __INSTANCE = new UserModel_();



  static final class UserModelIdGetter implements IdGetter<UserModel> {

    @Override
    public long getId(UserModel entity) {
      return entity.id;
    }
  }

  /**
   * The arguments are the entity, the position in __ALL_PROPERTIES, the model property id and the
   * Java type. true marks this as the id property, matching __ID_PROPERTY.
   */
  public final static Property<UserModel> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true,
      "id");

  public final static Property<UserModel> isVerified = new Property<>(__INSTANCE, 1, 2, boolean.class, "isVerified");

  /**
   * Ordinal 2 but model id 11: ordinals follow the field order here, while ids come from
   * buildEntityUserModel.
   */
  public final static Property<UserModel> isSendEmailAlert = new Property<>(__INSTANCE, 2, 11, boolean.class, "isSendEmailAlert");

  public final static Property<UserModel> isLocked = new Property<>(__INSTANCE, 3, 9, boolean.class, "isLocked");

  public final static Property<UserModel> _id = new Property<>(__INSTANCE, 4, 3, String.class, "_id");

  public final static Property<UserModel> created = new Property<>(__INSTANCE, 5, 4, String.class, "created");

  public final static Property<UserModel> email = new Property<>(__INSTANCE, 6, 5, String.class, "email");

  public final static Property<UserModel> isHaveTrial = new Property<>(__INSTANCE, 7, 12, boolean.class, "isHaveTrial");

  public final static Property<UserModel> __v = new Property<>(__INSTANCE, 8, 6, int.class, "__v");

  public final static Property<UserModel> updated = new Property<>(__INSTANCE, 9, 8, String.class, "updated");

  public final static Property<UserModel> profileImageURL = new Property<>(__INSTANCE, 10, 10, String.class, "profileImageURL");

  /**
   * Listed in ordinal order, so index i holds the property built with ordinal i; for example index
   * 4 is _id.
   */
  @SuppressWarnings("unchecked")
  public final static Property<UserModel>[] __ALL_PROPERTIES = new Property[]{
      id,
      isVerified,
      isSendEmailAlert,
      isLocked,
      _id,
      created,
      email,
      isHaveTrial,
      __v,
      updated,
      profileImageURL
  };

  public final static Property<UserModel> __ID_PROPERTY = id;
  /**
   * Relation id 1 is the users relation declared on DeviceModel in MyObjectBox. The first getter
   * returns this side's devices list, and the second returns DeviceModel.users for the opposite
   * direction.
   */
  public static final RelationInfo<UserModel, DeviceModel> devices = new RelationInfo<>(__INSTANCE,
	 DeviceModel_.__INSTANCE,
      new ToManyGetter<UserModel, DeviceModel>() {
        @Override
        public List<DeviceModel> getToMany(UserModel entity) {
          return entity.devices;

        }
      },
      new ToManyGetter<DeviceModel, UserModel>() {
        @Override
        public List<UserModel> getToMany(DeviceModel entity) {
          return entity.users;
        }
      }, 1);

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public Class<UserModel> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Property<UserModel>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<UserModel> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<UserModel> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<UserModel> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }
}
