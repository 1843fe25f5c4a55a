/*
 * Describes the DeviceModel entity to ObjectBox: its database name and entity id, every stored
 * property with its position, model id, Java type and column name, plus the id getter, the cursor
 * factory and the to-many users relation. Queries such as those in DeviceModelDao use these
 * Property constants as conditions. The box reads the arrays and helpers through the EntityInfo
 * methods at the end. Each Property's ordinal must equal its place in __ALL_PROPERTIES, while its
 * model id is a separate number that does not follow that order.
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
 * Properties for entity "DeviceModel". Can be used for QueryBuilder and for referencing DB names.
 */
public final class DeviceModel_ implements EntityInfo<DeviceModel> {

    public static final String __DB_NAME = "DeviceModel";

    /**
     * Returned by getEntityId; it identifies the entity in the ObjectBox model, not any row.
     */
    public static final int __ENTITY_ID = 1;

    public static final String __ENTITY_NAME = "DeviceModel";

    public static final Class<DeviceModel> __ENTITY_CLASS = DeviceModel.class;

    /**
     * Handed out by getCursorFactory; the box uses it to create DeviceModelCursor instances that
     * read and write rows of this entity.
     */
    public static final CursorFactory<DeviceModel> __CURSOR_FACTORY = new DeviceModelCursor.Factory();

    /**
     * Package-private, so code outside this package reaches it only through getIdGetter.
     */
    static final DeviceModelIdGetter __ID_GETTER = new DeviceModelIdGetter();

    /**
     * The single instance passed as the owning entity to every Property and to the RelationInfo
     * below, and returned wherever ObjectBox needs this entity's metadata.
     */
    public final static DeviceModel_ __INSTANCE = new DeviceModel_();

    /**
     * Arguments are the owning entity, the ordinal (0), the model id (1), the Java type, the field
     * name, the id flag and the column name. This is the only property built with the id flag set
     * to true, and __ID_PROPERTY points to it.
     */
    public final static Property<DeviceModel> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<DeviceModel> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

    public final static Property<DeviceModel> image = new Property<>(__INSTANCE, 2, 3, String.class, "image");

    public final static Property<DeviceModel> lastBatteryAlertDate = new Property<>(__INSTANCE, 3, 4, String.class, "lastBatteryAlertDate");

    public final static Property<DeviceModel> enableHighTempAlert = new Property<>(__INSTANCE, 4, 5, boolean.class, "enableHighTempAlert");

    public final static Property<DeviceModel> enableCollisionAlert = new Property<>(__INSTANCE, 5, 6, boolean.class, "enableCollisionAlert");

    public final static Property<DeviceModel> enableLongPressAlert = new Property<>(__INSTANCE, 6, 7, boolean.class, "enableLongPressAlert");

    public final static Property<DeviceModel> enableDoubleClickAlert = new Property<>(__INSTANCE, 7, 8, boolean.class, "enableDoubleClickAlert");

    public final static Property<DeviceModel> enableTripleClickAlert = new Property<>(__INSTANCE, 8, 9, boolean.class, "enableTripleClickAlert");

    public final static Property<DeviceModel> longPressMessage = new Property<>(__INSTANCE, 9, 10, String.class, "longPressMessage");

    public final static Property<DeviceModel> doubleClickMessage = new Property<>(__INSTANCE, 10, 11, String.class, "doubleClickMessage");

    public final static Property<DeviceModel> tripleClickMessage = new Property<>(__INSTANCE, 11, 12, String.class, "tripleClickMessage");

    public final static Property<DeviceModel> wifiGPSFailedCnt = new Property<>(__INSTANCE, 12, 13, int.class, "wifiGPSFailedCnt");

    public final static Property<DeviceModel> activateTime = new Property<>(__INSTANCE, 13, 14, String.class, "activateTime");

    public final static Property<DeviceModel> category = new Property<>(__INSTANCE, 14, 15, String.class, "category");

    public final static Property<DeviceModel> _id = new Property<>(__INSTANCE, 15, 16, String.class, "_id");

    public final static Property<DeviceModel> updateTime = new Property<>(__INSTANCE, 16, 17, String.class, "updateTime");

    public final static Property<DeviceModel> createTime = new Property<>(__INSTANCE, 17, 18, String.class, "createTime");

    /**
     * DeviceModelDao queries this property ignoring case in queryByImei and isDeviceExit, and add
     * falls back to it after a unique-constraint failure.
     */
    public final static Property<DeviceModel> imei = new Property<>(__INSTANCE, 18, 19, String.class, "imei");

    public final static Property<DeviceModel> __v = new Property<>(__INSTANCE, 19, 20, int.class, "__v");

    public final static Property<DeviceModel> battery = new Property<>(__INSTANCE, 20, 21, String.class, "battery");

    public final static Property<DeviceModel> deviceImageURL = new Property<>(__INSTANCE, 21, 22, String.class, "deviceImageURL");

    public final static Property<DeviceModel> phoneName = new Property<>(__INSTANCE, 22, 23, String.class, "phoneName");

    public final static Property<DeviceModel> button = new Property<>(__INSTANCE, 23, 24, String.class, "button");

    public final static Property<DeviceModel> s_state = new Property<>(__INSTANCE, 24, 25, String.class, "s_state");

    /**
     * Ordinal 25 but model id 64: the two numbers are independent. Inserting a property means
     * renumbering the ordinals after it, but not touching existing model ids.
     */
    public final static Property<DeviceModel> isInSafePlace = new Property<>(__INSTANCE, 25, 64, boolean.class, "isInSafePlace");

    public final static Property<DeviceModel> firmware = new Property<>(__INSTANCE, 26, 26, String.class, "firmware");

    public final static Property<DeviceModel> hardware = new Property<>(__INSTANCE, 27, 27, String.class, "hardware");

    public final static Property<DeviceModel> ncsVersion = new Property<>(__INSTANCE, 28, 73, String.class, "ncsVersion");

    public final static Property<DeviceModel> iccid = new Property<>(__INSTANCE, 29, 29, String.class, "iccid");

    public final static Property<DeviceModel> isHaveTrial = new Property<>(__INSTANCE, 30, 79, boolean.class, "isHaveTrial");

    public final static Property<DeviceModel> imsi = new Property<>(__INSTANCE, 31, 30, String.class, "imsi");

    public final static Property<DeviceModel> type = new Property<>(__INSTANCE, 32, 31, String.class, "type");

    /**
     * Queried ignoring case by DeviceModelDao.queryByMac.
     */
    public final static Property<DeviceModel> mac = new Property<>(__INSTANCE, 33, 32, String.class, "mac");

    public final static Property<DeviceModel> modemVersion = new Property<>(__INSTANCE, 34, 68, String.class, "modemVersion");

    public final static Property<DeviceModel> psmEnable = new Property<>(__INSTANCE, 35, 74, int.class, "psmEnable");

    public final static Property<DeviceModel> lastBatteryLevel = new Property<>(__INSTANCE, 36, 33, int.class, "lastBatteryLevel");

    public final static Property<DeviceModel> d = new Property<>(__INSTANCE, 37, 34, String.class, "d");

    public final static Property<DeviceModel> le = new Property<>(__INSTANCE, 38, 35, String.class, "le");

    public final static Property<DeviceModel> st = new Property<>(__INSTANCE, 39, 36, String.class, "st");

    public final static Property<DeviceModel> err = new Property<>(__INSTANCE, 40, 37, String.class, "err");

    public final static Property<DeviceModel> l = new Property<>(__INSTANCE, 41, 38, String.class, "l");

    public final static Property<DeviceModel> traceModeCmd = new Property<>(__INSTANCE, 42, 77, int.class, "traceModeCmd");

    public final static Property<DeviceModel> isBTConnectAlert = new Property<>(__INSTANCE, 43, 75, boolean.class, "isBTConnectAlert");

    public final static Property<DeviceModel> isBTDisconnectAlert = new Property<>(__INSTANCE, 44, 76, boolean.class, "isBTDisconnectAlert");

    public final static Property<DeviceModel> ncsFotaVersion = new Property<>(__INSTANCE, 45, 70, String.class, "ncsFotaVersion");

    public final static Property<DeviceModel> chargingSound = new Property<>(__INSTANCE, 46, 80, boolean.class, "chargingSound");

    public final static Property<DeviceModel> step = new Property<>(__INSTANCE, 47, 39, String.class, "step");

    public final static Property<DeviceModel> liveState = new Property<>(__INSTANCE, 48, 40, String.class, "liveState");

    public final static Property<DeviceModel> liveStatus = new Property<>(__INSTANCE, 49, 41, int.class, "liveStatus");

    public final static Property<DeviceModel> workingMode = new Property<>(__INSTANCE, 50, 42, String.class, "workingMode");

    public final static Property<DeviceModel> reportingInterval = new Property<>(__INSTANCE, 51, 43, int.class, "reportingInterval");

    public final static Property<DeviceModel> reportMode = new Property<>(__INSTANCE, 52, 44, int.class, "reportMode");

    public final static Property<DeviceModel> production_date = new Property<>(__INSTANCE, 53, 45, String.class, "production_date");

    public final static Property<DeviceModel> lot_no = new Property<>(__INSTANCE, 54, 46, String.class, "lot_no");

    public final static Property<DeviceModel> sn = new Property<>(__INSTANCE, 55, 47, String.class, "sn");

    public final static Property<DeviceModel> carriers = new Property<>(__INSTANCE, 56, 69, String.class, "carriers");

    public final static Property<DeviceModel> isConnected = new Property<>(__INSTANCE, 57, 63, boolean.class, "isConnected");

    /**
     * Converted properties take three more arguments: the column name, a converter class and the
     * Java type of the field. Here a LocationBean field is stored in a String column, with
     * LocationBeanConverter translating between the two on each read and write.
     */
    public final static Property<DeviceModel> lastLocation = new Property<>(__INSTANCE, 58, 48, String.class, "lastLocation", false, "lastLocation", DeviceModel.LocationBeanConverter.class, DeviceModel.LocationBean.class);

    public final static Property<DeviceModel> user = new Property<>(__INSTANCE, 59, 49, String.class, "user");

    public final static Property<DeviceModel> owner = new Property<>(__INSTANCE, 60, 50, String.class, "owner", false, "owner", DeviceModel.ShareBeanConverter.class, DeviceModel.ShareBean.class);

    /**
     * The field type is given as the raw List class, so the element type is not recorded here;
     * ShareBeanListConverter alone decides how the list is turned into the stored String and back.
     */
    public final static Property<DeviceModel> shareWith = new Property<>(__INSTANCE, 61, 51, String.class, "shareWith", false, "shareWith", DeviceModel.ShareBeanListConverter.class, List.class);

    public final static Property<DeviceModel> result = new Property<>(__INSTANCE, 62, 52, boolean.class, "result");

    public final static Property<DeviceModel> errMsg = new Property<>(__INSTANCE, 63, 53, String.class, "errMsg");

    public final static Property<DeviceModel> error = new Property<>(__INSTANCE, 64, 54, String.class, "error");

    public final static Property<DeviceModel> errCode = new Property<>(__INSTANCE, 65, 55, String.class, "errCode");

    public final static Property<DeviceModel> isUploadM2MData = new Property<>(__INSTANCE, 66, 65, boolean.class, "isUploadM2MData");

    /**
     * Same pattern as lastLocation: a SafePlaceBean field kept in a String column through
     * SafePlaceBeanConverter.
     */
    public final static Property<DeviceModel> safePlace = new Property<>(__INSTANCE, 67, 56, String.class, "safePlace", false, "safePlace", DeviceModel.SafePlaceBeanConverter.class, DeviceModel.SafePlaceBean.class);

    /**
     * Like shareWith, a raw List field whose stored String form is produced and read by
     * SafePlaceBeanListConverter.
     */
    public final static Property<DeviceModel> safePlaces = new Property<>(__INSTANCE, 68, 57, String.class, "safePlaces", false, "safePlaces", DeviceModel.SafePlaceBeanListConverter.class, List.class);

    public final static Property<DeviceModel> alertLocation = new Property<>(__INSTANCE, 69, 58, String.class, "alertLocation", false, "alertLocation", DeviceModel.AlertLocationBeanConverter.class, DeviceModel.AlertLocationBean.class);

    /**
     * The field type here is DeviceModel.CurrentSubscription while the converter is
     * CurrentSubscriptionBeanConverter; the converter has to accept exactly that type.
     */
    public final static Property<DeviceModel> nbCurrentSubscription = new Property<>(__INSTANCE, 70, 59, String.class, "nbCurrentSubscription", false, "nbCurrentSubscription", DeviceModel.CurrentSubscriptionBeanConverter.class, DeviceModel.CurrentSubscription.class);

    public final static Property<DeviceModel> nbNextSubscription = new Property<>(__INSTANCE, 71, 60, String.class, "nbNextSubscription", false, "nbNextSubscription", DeviceModel.NextSubscriptionBeanConverter.class, DeviceModel.NextSubscriptionBean.class);

    public final static Property<DeviceModel> tm_updated = new Property<>(__INSTANCE, 72, 61, boolean.class, "tm_updated");

    public final static Property<DeviceModel> enableSafePlaceFlag = new Property<>(__INSTANCE, 73, 62, boolean.class, "enableSafePlaceFlag");

    public final static Property<DeviceModel> isInTraceMode = new Property<>(__INSTANCE, 74, 66, boolean.class, "isInTraceMode");

    public final static Property<DeviceModel> traceModeState = new Property<>(__INSTANCE, 75, 78, int.class, "traceModeState");

    /**
     * Highest ordinal, 76, so the entity has 77 properties, and __ALL_PROPERTIES has the same 77
     * entries.
     */
    public final static Property<DeviceModel> thingspaceStatus = new Property<>(__INSTANCE, 76, 67, String.class, "thingspaceStatus");

    /**
     * Entries are listed in ordinal order, so the property with ordinal n sits at index n; for
     * example imei has ordinal 18 and is the nineteenth entry. The warning is suppressed because
     * Java cannot create a generic array directly.
     */
    @SuppressWarnings("unchecked")
    public final static Property<DeviceModel>[] __ALL_PROPERTIES = new Property[]{
        id,
        name,
        image,
        lastBatteryAlertDate,
        enableHighTempAlert,
        enableCollisionAlert,
        enableLongPressAlert,
        enableDoubleClickAlert,
        enableTripleClickAlert,
        longPressMessage,
        doubleClickMessage,
        tripleClickMessage,
        wifiGPSFailedCnt,
        activateTime,
        category,
        _id,
        updateTime,
        createTime,
        imei,
        __v,
        battery,
        deviceImageURL,
        phoneName,
        button,
        s_state,
        isInSafePlace,
        firmware,
        hardware,
        ncsVersion,
        iccid,
        isHaveTrial,
        imsi,
        type,
        mac,
        modemVersion,
        psmEnable,
        lastBatteryLevel,
        d,
        le,
        st,
        err,
        l,
        traceModeCmd,
        isBTConnectAlert,
        isBTDisconnectAlert,
        ncsFotaVersion,
        chargingSound,
        step,
        liveState,
        liveStatus,
        workingMode,
        reportingInterval,
        reportMode,
        production_date,
        lot_no,
        sn,
        carriers,
        isConnected,
        lastLocation,
        user,
        owner,
        shareWith,
        result,
        errMsg,
        error,
        errCode,
        isUploadM2MData,
        safePlace,
        safePlaces,
        alertLocation,
        nbCurrentSubscription,
        nbNextSubscription,
        tm_updated,
        enableSafePlaceFlag,
        isInTraceMode,
        traceModeState,
        thingspaceStatus
    };

    /**
     * Points to the same object as id, so getIdProperty and code using id refer to one Property.
     */
    public final static Property<DeviceModel> __ID_PROPERTY = id;

    /**
     * Declares the to-many link from DeviceModel to UserModel with relation id 1. The getter lets
     * ObjectBox reach a device's users list, so the link changes that DeviceModelDao makes on
     * users are saved through this relation.
     */
    public static final RelationInfo<DeviceModel, UserModel> users =
        new RelationInfo<>(__INSTANCE, UserModel_.__INSTANCE,
            new ToManyGetter<DeviceModel, UserModel>() {
                @Override
            public List<UserModel> getToMany(DeviceModel entity) {
                // Returns the entity's own list rather than a copy, so the links ObjectBox stores
                // are exactly what has been added to or removed from that field.
                return entity.users;
                }
            }, 1);

    @SuppressWarnings("unchecked")
    @Override
    public Property<DeviceModel>[] getAllProperties() {
        // Hands back the shared static array itself, so any caller that wrote into it would change
        // it for every later caller.
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DeviceModel> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<DeviceModel> getIdGetter() {
        // The getter reads ids straight from entities, letting the box tell which row an object
        // belongs to.
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<DeviceModel> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<DeviceModel> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    static final class DeviceModelIdGetter implements IdGetter<DeviceModel> {
        @Override
        public long getId(DeviceModel object) {
            // Reads the field directly; a DeviceModel that has never been put has id 0 here, which
            // ObjectBox treats as a new object, so DeviceModelDao.add copies a stored id first to
            // make put overwrite that row.
            return object.id;
        }
    }

}
