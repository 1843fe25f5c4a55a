/*
 * Writes DeviceModel objects into an ObjectBox store through a native cursor handle. Static ints
 * copy each property's id from the DeviceModel_ metadata, and per-cursor converter instances turn
 * nested beans and lists into strings. put reads every field once and sends the values to the
 * native side in a fixed run of collect calls: the first carries flag 1, the middle ones flag 0,
 * and the last carries flag 2 and the entity id. It then writes the returned id back, attaches the
 * store and applies the users relation. Factory builds one cursor for each cursor handle.
 */
package com.dalnero.nbiot.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.List;

/**
 * CAUTION: Generated code - do not modify.
 */
public final class DeviceModelCursor extends Cursor<DeviceModel> {
  /**
   * Reads the entity's long id, so getId can answer for the base Cursor without knowing
   * DeviceModel's fields.
   */
  private static final DeviceModel_.DeviceModelIdGetter ID_GETTER = DeviceModel_.__ID_GETTER;


  /**
   * Property ids are read once at class load from DeviceModel_; put passes each as the slot id
   * when its value is non-null and passes 0 when it is null.
   */
  private static final int __ID_name = DeviceModel_.name.id;

  /**
   * Converters are instance fields, so each cursor has its own set; put calls them only for
   * non-null values, so from here they never receive null.
   */
  private final DeviceModel.LocationBeanConverter lastLocationConverter = new DeviceModel.LocationBeanConverter();


  private final DeviceModel.ShareBeanConverter ownerConverter = new DeviceModel.ShareBeanConverter();


  private final DeviceModel.ShareBeanListConverter shareWithConverter = new DeviceModel.ShareBeanListConverter();

  private final DeviceModel.SafePlaceBeanConverter safePlaceConverter = new DeviceModel.SafePlaceBeanConverter();


  private final DeviceModel.SafePlaceBeanListConverter safePlacesConverter = new DeviceModel.SafePlaceBeanListConverter();


  private final DeviceModel.AlertLocationBeanConverter alertLocationConverter = new DeviceModel.AlertLocationBeanConverter();


  /**
   * Both subscription converters feed the string slots of the first collect313311 call, beside
   * thingspaceStatus.
   */
  private final DeviceModel.CurrentSubscriptionBeanConverter nbCurrentSubscriptionConverter = new DeviceModel.CurrentSubscriptionBeanConverter();


  private final DeviceModel.NextSubscriptionBeanConverter nbNextSubscriptionConverter = new DeviceModel.NextSubscriptionBeanConverter();

  private static final int __ID_image = DeviceModel_.image.id;

  private static final int __ID_lastBatteryAlertDate = DeviceModel_.lastBatteryAlertDate.id;

  /**
   * Boolean flags such as this one are sent in numeric slots as 1 for true and 0 for false.
   */
  private static final int __ID_enableHighTempAlert = DeviceModel_.enableHighTempAlert.id;

  private static final int __ID_enableCollisionAlert = DeviceModel_.enableCollisionAlert.id;

  private static final int __ID_enableLongPressAlert = DeviceModel_.enableLongPressAlert.id;

  private static final int __ID_enableDoubleClickAlert = DeviceModel_.enableDoubleClickAlert.id;

  private static final int __ID_enableTripleClickAlert = DeviceModel_.enableTripleClickAlert.id;

  private static final int __ID_longPressMessage = DeviceModel_.longPressMessage.id;

  private static final int __ID_doubleClickMessage = DeviceModel_.doubleClickMessage.id;

  private static final int __ID_tripleClickMessage = DeviceModel_.tripleClickMessage.id;

  /**
   * This id and those of __v, psmEnable, lastBatteryLevel, traceModeCmd and liveStatus go to
   * numeric slots, which need no null check.
   */
  private static final int __ID_wifiGPSFailedCnt = DeviceModel_.wifiGPSFailedCnt.id;

  private static final int __ID_activateTime = DeviceModel_.activateTime.id;


  private static final int __ID_category = DeviceModel_.category.id;

  private static final int __ID__id = DeviceModel_._id.id;

  private static final int __ID_updateTime = DeviceModel_.updateTime.id;

  private static final int __ID_createTime = DeviceModel_.createTime.id;


  private static final int __ID_imei = DeviceModel_.imei.id;


  private static final int __ID___v = DeviceModel_.__v.id;

  private static final int __ID_battery = DeviceModel_.battery.id;

  private static final int __ID_deviceImageURL = DeviceModel_.deviceImageURL.id;

  private static final int __ID_phoneName = DeviceModel_.phoneName.id;

  private static final int __ID_button = DeviceModel_.button.id;

  private static final int __ID_s_state = DeviceModel_.s_state.id;


  private static final int __ID_isInSafePlace = DeviceModel_.isInSafePlace.id;

  private static final int __ID_firmware = DeviceModel_.firmware.id;

  private static final int __ID_hardware = DeviceModel_.hardware.id;

  private static final int __ID_ncsVersion = DeviceModel_.ncsVersion.id;

  private static final int __ID_iccid = DeviceModel_.iccid.id;

  private static final int __ID_isHaveTrial = DeviceModel_.isHaveTrial.id;

  private static final int __ID_imsi = DeviceModel_.imsi.id;

  private static final int __ID_type = DeviceModel_.type.id;

  private static final int __ID_mac = DeviceModel_.mac.id;

  private static final int __ID_modemVersion = DeviceModel_.modemVersion.id;


  private static final int __ID_psmEnable = DeviceModel_.psmEnable.id;

  private static final int __ID_lastBatteryLevel = DeviceModel_.lastBatteryLevel.id;

  private static final int __ID_d = DeviceModel_.d.id;

  private static final int __ID_le = DeviceModel_.le.id;

  private static final int __ID_st = DeviceModel_.st.id;


  private static final int __ID_err = DeviceModel_.err.id;

  private static final int __ID_l = DeviceModel_.l.id;

  private static final int __ID_traceModeCmd = DeviceModel_.traceModeCmd.id;


  private static final int __ID_isBTConnectAlert = DeviceModel_.isBTConnectAlert.id;

  private static final int __ID_isBTDisconnectAlert = DeviceModel_.isBTDisconnectAlert.id;

  private static final int __ID_ncsFotaVersion = DeviceModel_.ncsFotaVersion.id;

  private static final int __ID_chargingSound = DeviceModel_.chargingSound.id;

  private static final int __ID_step = DeviceModel_.step.id;


  private static final int __ID_liveState = DeviceModel_.liveState.id;

  private static final int __ID_liveStatus = DeviceModel_.liveStatus.id;

  private static final int __ID_workingMode = DeviceModel_.workingMode.id;

  private static final int __ID_reportingInterval = DeviceModel_.reportingInterval.id;

  private static final int __ID_reportMode = DeviceModel_.reportMode.id;


  private static final int __ID_production_date = DeviceModel_.production_date.id;

  private static final int __ID_lot_no = DeviceModel_.lot_no.id;

  private static final int __ID_sn = DeviceModel_.sn.id;

  private static final int __ID_carriers = DeviceModel_.carriers.id;

  private static final int __ID_isConnected = DeviceModel_.isConnected.id;


  /**
   * lastLocation and the other converted properties use string slots, because their converters'
   * output is passed where collect calls take strings.
   */
  private static final int __ID_lastLocation = DeviceModel_.lastLocation.id;

  private static final int __ID_user = DeviceModel_.user.id;

  private static final int __ID_owner = DeviceModel_.owner.id;

  private static final int __ID_shareWith = DeviceModel_.shareWith.id;

  private static final int __ID_result = DeviceModel_.result.id;


  private static final int __ID_errMsg = DeviceModel_.errMsg.id;

  private static final int __ID_error = DeviceModel_.error.id;

  private static final int __ID_errCode = DeviceModel_.errCode.id;

  private static final int __ID_isUploadM2MData = DeviceModel_.isUploadM2MData.id;

  private static final int __ID_safePlace = DeviceModel_.safePlace.id;

  private static final int __ID_safePlaces = DeviceModel_.safePlaces.id;

  private static final int __ID_alertLocation = DeviceModel_.alertLocation.id;

  private static final int __ID_nbCurrentSubscription = DeviceModel_.nbCurrentSubscription.id;

  private static final int __ID_nbNextSubscription = DeviceModel_.nbNextSubscription.id;


  /**
   * tm_updated, enableSafePlaceFlag and isInTraceMode travel in the last collect call, the one
   * that finishes the object.
   */
  private static final int __ID_tm_updated = DeviceModel_.tm_updated.id;

  private static final int __ID_enableSafePlaceFlag = DeviceModel_.enableSafePlaceFlag.id;

  private static final int __ID_isInTraceMode = DeviceModel_.isInTraceMode.id;

  private static final int __ID_traceModeState = DeviceModel_.traceModeState.id;

  private static final int __ID_thingspaceStatus = DeviceModel_.thingspaceStatus.id;


  /**
   * Binds the native cursor handle of this transaction to DeviceModel_'s entity info; Factory
   * calls this once for each handle.
   */
  public DeviceModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, DeviceModel_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(DeviceModel entity) {
    // Delegates to the static getter, so the id comes from the entity's own id field.
    return ID_GETTER.getId(entity);
  }

  /**
   * Puts an object into its ObjectBox instance.
   *
   * @param entity to put.
   * @return resulting ID (also stored in the entity's id field)
   */
  @Override
  public long put(DeviceModel entity) {
    // Each field is read once into a local, and its slot id is the property id when the value is
    // non-null and 0 when it is null; a 0 id leaves the slot unset, so a null field is stored as
    // absent rather than as a value.
    String name = entity.name;
    int __id = name != null ? __ID_name : 0;
    String image = entity.image;
    int __id2 = image != null ? __ID_image : 0;
    String lastBatteryAlertDate = entity.lastBatteryAlertDate;
    int __id3 = lastBatteryAlertDate != null ? __ID_lastBatteryAlertDate : 0;
    String longPressMessage = entity.longPressMessage;
    int __id4 = longPressMessage != null ? __ID_longPressMessage : 0;
    // Flag 1 opens a new object. The key stays 0 here because the id is passed only on the last
    // call, and this call fills four string slots.
    collect400000(cursor, 0, 1, __id, name, __id2, image, __id3, lastBatteryAlertDate, __id4, longPressMessage);
    String doubleClickMessage = entity.doubleClickMessage;
    int __id5 = doubleClickMessage != null ? __ID_doubleClickMessage : 0;
    String tripleClickMessage = entity.tripleClickMessage;
    int __id6 = tripleClickMessage != null ? __ID_tripleClickMessage : 0;
    String activateTime = entity.activateTime;
    int __id7 = activateTime != null ? __ID_activateTime : 0;
    String category = entity.category;
    int __id8 = category != null ? __ID_category : 0;
    // Middle calls pass key 0 and flag 0, so they only add more strings to the object the first
    // call opened.
    collect400000(cursor, 0, 0, __id5, doubleClickMessage, __id6, tripleClickMessage, __id7, activateTime, __id8, category);
    String _id = entity._id;
    int __id9 = _id != null ? __ID__id : 0;
    String updateTime = entity.updateTime;
    int __id10 = updateTime != null ? __ID_updateTime : 0;
    String createTime = entity.createTime;
    int __id11 = createTime != null ? __ID_createTime : 0;
    String imei = entity.imei;
    int __id12 = imei != null ? __ID_imei : 0;
    collect400000(cursor, 0, 0, __id9, _id, __id10, updateTime, __id11, createTime, __id12, imei);
    String battery = entity.battery;
    int __id13 = battery != null ? __ID_battery : 0;
    String deviceImageURL = entity.deviceImageURL;
    int __id14 = deviceImageURL != null ? __ID_deviceImageURL : 0;
    String phoneName = entity.phoneName;
    int __id15 = phoneName != null ? __ID_phoneName : 0;
    String button = entity.button;
    int __id16 = button != null ? __ID_button : 0;
    collect400000(cursor, 0, 0, __id13, battery, __id14, deviceImageURL, __id15, phoneName, __id16, button);
    String s_state = entity.s_state;
    int __id17 = s_state != null ? __ID_s_state : 0;
    String firmware = entity.firmware;
    int __id18 = firmware != null ? __ID_firmware : 0;
    String hardware = entity.hardware;
    int __id19 = hardware != null ? __ID_hardware : 0;
    String ncsVersion = entity.ncsVersion;
    int __id20 = ncsVersion != null ? __ID_ncsVersion : 0;
    collect400000(cursor, 0, 0, __id17, s_state, __id18, firmware, __id19, hardware, __id20, ncsVersion);
    String iccid = entity.iccid;
    int __id21 = iccid != null ? __ID_iccid : 0;
    String imsi = entity.imsi;
    int __id22 = imsi != null ? __ID_imsi : 0;
    String type = entity.type;
    int __id23 = type != null ? __ID_type : 0;
    String mac = entity.mac;
    int __id24 = mac != null ? __ID_mac : 0;
    collect400000(cursor, 0, 0, __id21, iccid, __id22, imsi, __id23, type, __id24, mac);
    String modemVersion = entity.modemVersion;
    int __id25 = modemVersion != null ? __ID_modemVersion : 0;
    String d = entity.d;
    int __id26 = d != null ? __ID_d : 0;
    String le = entity.le;
    int __id27 = le != null ? __ID_le : 0;
    String st = entity.st;
    int __id28 = st != null ? __ID_st : 0;
    collect400000(cursor, 0, 0, __id25, modemVersion, __id26, d, __id27, le, __id28, st);
    String err = entity.err;
    int __id29 = err != null ? __ID_err : 0;
    String l = entity.l;
    int __id30 = l != null ? __ID_l : 0;
    String ncsFotaVersion = entity.ncsFotaVersion;
    int __id31 = ncsFotaVersion != null ? __ID_ncsFotaVersion : 0;
    String step = entity.step;
    int __id32 = step != null ? __ID_step : 0;
    collect400000(cursor, 0, 0, __id29, err, __id30, l, __id31, ncsFotaVersion, __id32, step);
    String liveState = entity.liveState;
    int __id33 = liveState != null ? __ID_liveState : 0;
    String workingMode = entity.workingMode;
    int __id34 = workingMode != null ? __ID_workingMode : 0;
    String production_date = entity.production_date;
    int __id35 = production_date != null ? __ID_production_date : 0;
    String lot_no = entity.lot_no;
    int __id36 = lot_no != null ? __ID_lot_no : 0;
    collect400000(cursor, 0, 0, __id33, liveState, __id34, workingMode, __id35, production_date, __id36, lot_no);
    String sn = entity.sn;
    int __id37 = sn != null ? __ID_sn : 0;
    String carriers = entity.carriers;
    int __id38 = carriers != null ? __ID_carriers : 0;

    DeviceModel.LocationBean lastLocation = entity.lastLocation;
    int __id39 = lastLocation != null ? __ID_lastLocation : 0;
    String user1 = entity.user;
    int __id40 = user1 != null ? __ID_user : 0;
    // The ternary on __id39 guards the converter: a null lastLocation gives __id39 = 0, so null is
    // passed and convertToDatabaseValue is never called.
    collect400000(cursor, 0, 0, __id37, sn, __id38, carriers, __id39, __id39 != 0 ? lastLocationConverter.convertToDatabaseValue(lastLocation) : null, __id40, user1);
    DeviceModel.ShareBean owner = entity.owner;
    int __id41 = owner != null ? __ID_owner : 0;
    List<DeviceModel.ShareBean> shareWith = entity.shareWith;
    int __id42 = shareWith != null ? __ID_shareWith : 0;
    String errMsg = entity.errMsg;
    int __id43 = errMsg != null ? __ID_errMsg : 0;
    String error = entity.error;
    int __id44 = error != null ? __ID_error : 0;
    // owner and the shareWith list are turned into strings here; an empty but non-null list still
    // gets a non-zero id, so it goes through shareWithConverter.
    collect400000(cursor, 0, 0, __id41, __id41 != 0 ? ownerConverter.convertToDatabaseValue(owner) : null, __id42, __id42 != 0 ? shareWithConverter.convertToDatabaseValue(shareWith) : null, __id43, errMsg, __id44, error);
    String errCode = entity.errCode;
    int __id45 = errCode != null ? __ID_errCode : 0;
    DeviceModel.SafePlaceBean safePlace = entity.safePlace;
    int __id46 = safePlace != null ? __ID_safePlace : 0;
    List<DeviceModel.SafePlaceBean> safePlaces = entity.safePlaces;
    int __id47 = safePlaces != null ? __ID_safePlaces : 0;
    DeviceModel.AlertLocationBean alertLocation = entity.alertLocation;
    int __id48 = alertLocation != null ? __ID_alertLocation : 0;
    // This group mixes one plain string, errCode, with three converted values, each skipped when
    // its id is 0.
    collect400000(cursor, 0, 0, __id45, errCode, __id46, __id46 != 0 ? safePlaceConverter.convertToDatabaseValue(safePlace) : null, __id47, __id47 != 0 ? safePlacesConverter.convertToDatabaseValue(safePlaces) : null, __id48, __id48 != 0 ? alertLocationConverter.convertToDatabaseValue(alertLocation) : null);
    DeviceModel.CurrentSubscription nbCurrentSubscription = entity.nbCurrentSubscription;
    int __id49 = nbCurrentSubscription != null ? __ID_nbCurrentSubscription : 0;
    DeviceModel.NextSubscriptionBean nbNextSubscription = entity.nbNextSubscription;
    int __id50 = nbNextSubscription != null ? __ID_nbNextSubscription : 0;
    String thingspaceStatus = entity.thingspaceStatus;
    int __id51 = thingspaceStatus != null ? __ID_thingspaceStatus : 0;
    // After three string slots, the first of them a converted subscription, this call fills six
    // numeric slots straight from entity fields and leaves its other slots at id 0 with a null or
    // zero value.
    collect313311(cursor, 0, 0, __id49, __id49 != 0 ? nbCurrentSubscriptionConverter.convertToDatabaseValue(nbCurrentSubscription) : null, __id50, __id50 != 0 ? nbNextSubscriptionConverter.convertToDatabaseValue(nbNextSubscription) : null, __id51, thingspaceStatus, 0, null, __ID_wifiGPSFailedCnt, entity.wifiGPSFailedCnt, __ID___v, entity.__v, __ID_psmEnable, entity.psmEnable, __ID_lastBatteryLevel, entity.lastBatteryLevel, __ID_traceModeCmd, entity.traceModeCmd, __ID_liveStatus, entity.liveStatus, 0, 0, 0, 0);
    // Its string slots are all 0, so this call carries only numbers: three numeric fields and
    // three booleans as 1 or 0, so enableHighTempAlert true becomes 1.
    collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null, __ID_reportingInterval, entity.reportingInterval, __ID_reportMode, entity.reportMode, __ID_traceModeState, entity.traceModeState, __ID_enableHighTempAlert, entity.enableHighTempAlert ? 1 : 0, __ID_enableCollisionAlert, entity.enableCollisionAlert ? 1 : 0, __ID_enableLongPressAlert, entity.enableLongPressAlert ? 1 : 0, 0, 0, 0, 0);
    // Six more booleans in the same 1 or 0 form, filling every numeric slot this call offers.
    collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null, __ID_enableDoubleClickAlert, entity.enableDoubleClickAlert ? 1 : 0, __ID_enableTripleClickAlert, entity.enableTripleClickAlert ? 1 : 0, __ID_isInSafePlace, entity.isInSafePlace ? 1 : 0, __ID_isHaveTrial, entity.isHaveTrial ? 1 : 0, __ID_isBTConnectAlert, entity.isBTConnectAlert ? 1 : 0, __ID_isBTDisconnectAlert, entity.isBTDisconnectAlert ? 1 : 0, 0, 0, 0, 0);
    // collect004000 carries only four numeric slots; flag 0 keeps the object open for the final
    // call.
    collect004000(cursor, 0, 0, __ID_chargingSound, entity.chargingSound ? 1 : 0, __ID_isConnected, entity.isConnected ? 1 : 0, __ID_result, entity.result ? 1 : 0, __ID_isUploadM2MData, entity.isUploadM2MData ? 1 : 0);
    // The last call passes the entity's current id as key and flag 2 to finish the object, and
    // returns the id the store used; an id of 0 makes ObjectBox assign a new id, and its final
    // slot pair is unused.
    long __insertedId = collect004000(cursor, entity.id, 2, __ID_tm_updated, entity.tm_updated ? 1 : 0, __ID_enableSafePlaceFlag, entity.enableSafePlaceFlag ? 1 : 0, __ID_isInTraceMode, entity.isInTraceMode ? 1 : 0, 0, 0);
    // Writing the returned id back means a later put of the same instance reuses that id instead
    // of adding another record.
    entity.id = __insertedId;
    // Gives the entity this cursor's BoxStore, which ObjectBox relation fields on the entity rely
    // on to reach the store.
    attachEntity(entity);
    // Runs only after the id is written back, so any pending changes in the users relation to
    // UserModel are applied against the entity's final id.
    checkApplyToManyToDb(entity.users, UserModel.class);
    // Callers get the same id that now sits in entity.id.
    return __insertedId;
  }

  private void attachEntity(DeviceModel entity) {
    // boxStoreForEntities is the base Cursor's field, filled from the boxStore passed to the
    // constructor.
    entity.__boxStore = boxStoreForEntities;
  }

  /**
   * The store uses this to open DeviceModel cursors, and each createCursor call wraps the given
   * handle in a new DeviceModelCursor.
   */
  static final class Factory implements CursorFactory<DeviceModel> {
    @Override
    public Cursor<DeviceModel> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      // The boxStore passed here becomes the store that attachEntity later sets on each entity it
      // writes.
      return new DeviceModelCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }



}
