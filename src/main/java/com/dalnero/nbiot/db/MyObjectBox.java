/*
 * Builds the ObjectBox schema for DeviceModel and UserModel as a byte array and hands it, with
 * each entity's info singleton, to a BoxStoreBuilder. builder() calls getModel(). That method
 * first sets the last-used entity, index and relation ids. It then fills in DeviceModel and
 * UserModel through their own helpers, in that order, before build() serializes the result. Every
 * entity, property, index and relation is declared as a pair of a small id and a long uid. The
 * pairs given to the last-id markers repeat pairs declared further down.
 */
package com.dalnero.nbiot.db;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    /**
     * The model bytes go into the BoxStoreBuilder constructor first, and the two entity info
     * singletons are registered afterwards; they correspond to the two entities that getModel()
     * declares.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(DeviceModel_.__INSTANCE);
        builder.entity(UserModel_.__INSTANCE);
        return builder;
    }
    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Each last-id marker repeats the highest pair declared below. Entity 2 with this uid is
        // UserModel, and relation 1 with its uid reappears on DeviceModel's users relation.
        modelBuilder.lastEntityId(2, 1087751701814954504L);
        // Index 9 with this uid is the index on UserModel's _id; DeviceModel declares index ids 1
        // to 8.
        modelBuilder.lastIndexId(9, 257789652238137279L);
        modelBuilder.lastRelationId(1, 7301750557714144169L);
        // DeviceModel is declared first even though its users relation targets entity 2, which
        // only buildEntityUserModel() declares; the relation names its target purely by id and uid
        // numbers.
        buildEntityDeviceModel(modelBuilder);
        buildEntityUserModel(modelBuilder);
        // The serialized model returned here is what builder() passes to the BoxStoreBuilder
        // constructor.
        return modelBuilder.build();
    }
    private static void buildEntityDeviceModel(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("DeviceModel");
        // lastPropertyId repeats the pair of chargingSound, the highest property id in this
        // entity. Property ids are not declared in ascending order; for example isInSafePlace has
        // id 64 and sits between ids 25 and 26.
        entityBuilder.id(1, 3200536273911819058L).lastPropertyId(80, 2769100765193348632L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 8589803245881297548L).flags(129);
        entityBuilder.property("name", 9).id(2, 3628560525023387354L);
        entityBuilder.property("image", 9).id(3, 4190936845852093871L);
        entityBuilder.property("lastBatteryAlertDate", 9).id(4, 7552609983784539788L);
        entityBuilder.property("enableHighTempAlert", 1).id(5, 5638454810165354517L);
        entityBuilder.property("enableCollisionAlert", 1).id(6, 5820519170290805891L);
        entityBuilder.property("enableLongPressAlert", 1).id(7, 7746494955674861020L);
        entityBuilder.property("enableDoubleClickAlert", 1).id(8, 1131106456728446544L);
        entityBuilder.property("enableTripleClickAlert", 1).id(9, 7384004055601883673L);
        entityBuilder.property("longPressMessage", 9).id(10, 6962387427889336867L);
        entityBuilder.property("doubleClickMessage", 9).id(11, 8398129307274869264L);
        entityBuilder.property("tripleClickMessage", 9).id(12, 4205666932568223800L);
        entityBuilder.property("wifiGPSFailedCnt", 5).id(13, 3345914204255678198L);
        entityBuilder.property("activateTime", 9).id(14, 1711261114455248339L);
        entityBuilder.property("category", 9).id(15, 1581545915699895321L);
        // Only some String properties, such as _id, imei, user and owner, get an indexId call.
        // Index ids are numbered separately from property ids and run 1 to 8 within this entity.
        entityBuilder.property("_id", 9).id(16, 123303091287611656L).flags(2080).indexId(1, 2519403593593407586L);
        entityBuilder.property("updateTime", 9).id(17, 6704854784286199852L);
        entityBuilder.property("createTime", 9).id(18, 2144551288184832400L);
        entityBuilder.property("imei", 9).id(19, 1819591101163339566L).flags(2048).indexId(2, 6613270571401545058L);
        entityBuilder.property("__v", 5).id(20, 1700954707243867542L);
        entityBuilder.property("battery", 9).id(21, 4987096839784847781L);
        entityBuilder.property("deviceImageURL", 9).id(22, 5256855687091962766L);
        entityBuilder.property("phoneName", 9).id(23, 9180797099754632306L);
        entityBuilder.property("button", 9).id(24, 8305429444096863225L);
        entityBuilder.property("s_state", 9).id(25, 2465888644915017098L);
        entityBuilder.property("isInSafePlace", 1).id(64, 1637670714875462689L);
        entityBuilder.property("firmware", 9).id(26, 3444569111207804097L);
        entityBuilder.property("hardware", 9).id(27, 2536942116321740381L);
        entityBuilder.property("ncsVersion", 9).id(73, 866301669652621623L);
        entityBuilder.property("iccid", 9).id(29, 4672885954429984726L);
        entityBuilder.property("isHaveTrial", 1).id(79, 8676825257708034589L);
        entityBuilder.property("imsi", 9).id(30, 3461232049589807344L);
        entityBuilder.property("type", 9).id(31, 4300327990749559080L);
        entityBuilder.property("mac", 9).id(32, 5626607621300618379L);
        entityBuilder.property("modemVersion", 9).id(68, 3797703397111110427L);
        entityBuilder.property("psmEnable", 5).id(74, 7377002160089633236L);
        entityBuilder.property("lastBatteryLevel", 5).id(33, 1243236252904508831L);
        entityBuilder.property("d", 9).id(34, 5508364835874867115L);
        entityBuilder.property("le", 9).id(35, 2889361579672721577L);
        entityBuilder.property("st", 9).id(36, 6912088769072095681L);
        entityBuilder.property("err", 9).id(37, 4453478765664076579L);
        entityBuilder.property("l", 9).id(38, 6095776035026429388L);
        entityBuilder.property("traceModeCmd", 5).id(77, 8033338027414451615L);
        entityBuilder.property("isBTConnectAlert", 1).id(75, 7073987932719124558L);
        entityBuilder.property("isBTDisconnectAlert", 1).id(76, 3641041248768232638L);
        entityBuilder.property("ncsFotaVersion", 9).id(70, 2192541532054829986L);
        entityBuilder.property("chargingSound", 1).id(80, 2769100765193348632L);
        entityBuilder.property("step", 9).id(39, 800849661483879941L);
        entityBuilder.property("liveState", 9).id(40, 2740981454540108898L);
        entityBuilder.property("liveStatus", 5).id(41, 7389815024492082056L);
        entityBuilder.property("workingMode", 9).id(42, 4262745471072293167L);
        entityBuilder.property("reportingInterval", 5).id(43, 8809307945998898866L);
        entityBuilder.property("reportMode", 5).id(44, 7714641302072850231L);
        entityBuilder.property("production_date", 9).id(45, 6072160998784066993L);
        entityBuilder.property("lot_no", 9).id(46, 5415955378450810021L);
        entityBuilder.property("sn", 9).id(47, 3865432890456414386L);
        entityBuilder.property("carriers", 9).id(69, 1465986675551395571L);
        entityBuilder.property("isConnected", 1).id(63, 1930915526661541318L);
        entityBuilder.property("lastLocation", 9).id(48, 8332482302728821885L).flags(2);
        entityBuilder.property("user", 9).id(49, 1070427824356184904L).flags(2048).indexId(3, 1179159554359803788L);
        entityBuilder.property("owner", 9).id(50, 3808913552620897054L).flags(2050).indexId(4, 234664786108546833L);
        entityBuilder.property("shareWith", 9).id(51, 7583900415293292438L).flags(2);
        entityBuilder.property("result", 1).id(52, 3680817714869006515L);
        entityBuilder.property("errMsg", 9).id(53, 5592299420974489393L);
        entityBuilder.property("error", 9).id(54, 2798556372886388643L);
        entityBuilder.property("errCode", 9).id(55, 7566727464844239618L);
        entityBuilder.property("isUploadM2MData", 1).id(65, 4446426824165415823L);
        entityBuilder.property("safePlace", 9).id(56, 5706489289498266046L).flags(2050).indexId(5, 1788592402783147732L);
        entityBuilder.property("safePlaces", 9).id(57, 4418301632599171853L).flags(2);
        entityBuilder.property("alertLocation", 9).id(58, 5478974253557831534L).flags(2050).indexId(6, 404294750290879675L);
        entityBuilder.property("nbCurrentSubscription", 9).id(59, 4164090952900610401L).flags(2050).indexId(7, 8019897815706674487L);
        entityBuilder.property("nbNextSubscription", 9).id(60, 620459036035619873L).flags(2050).indexId(8, 2722601555646541234L);
        entityBuilder.property("tm_updated", 1).id(61, 1489225878368454516L);
        entityBuilder.property("enableSafePlaceFlag", 1).id(62, 72955005835944324L);
        entityBuilder.property("isInTraceMode", 1).id(66, 1375801658914102156L);
        entityBuilder.property("traceModeState", 5).id(78, 6776345843831659200L);
        entityBuilder.property("thingspaceStatus", 9).id(67, 3634292350239898900L);
        // Declares the to-many relation users with relation id 1 and its uid. It then names target
        // entity 2 with exactly the uid that buildEntityUserModel() uses. UserModel_.devices reads
        // the opposite side through DeviceModel.users.
        entityBuilder.relation("users", 1, 7301750557714144169L, 2, 1087751701814954504L);
        // Closes DeviceModel so that buildEntityUserModel() can open the next entity on the same
        // ModelBuilder.
        entityBuilder.entityDone();
    }
    private static void buildEntityUserModel(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("UserModel");
        // Entity id 2 and lastPropertyId 12 (isHaveTrial) line up with UserModel_, whose
        // __ENTITY_ID is 2 and whose Property objects carry these same property ids.
        entityBuilder.id(2, 1087751701814954504L).lastPropertyId(12, 2143753767521644371L);
        entityBuilder.flags(1);
        // The second argument of property() is a type code that follows the Java field type in
        // UserModel: 6 for the long id, 1 for each boolean, 5 for the int __v and 9 for each
        // String.
        entityBuilder.property("id", 6).id(1, 3870186316648103103L).flags(129);
        entityBuilder.property("isVerified", 1).id(2, 4952170639023617005L);
        entityBuilder.property("isSendEmailAlert", 1).id(11, 1950230030725099193L);
        entityBuilder.property("isLocked", 1).id(9, 5380980430275656847L);
        // _id is the only indexed property of UserModel. Its index id 9 is the value given to
        // lastIndexId, and UserModelDao looks users up and resolves duplicate puts through this
        // property.
        entityBuilder.property("_id", 9).id(3, 7986272063801907288L).flags(2080).indexId(9, 257789652238137279L);
        entityBuilder.property("created", 9).id(4, 4693679720244736845L);
        entityBuilder.property("email", 9).id(5, 1721988753347264265L);
        entityBuilder.property("isHaveTrial", 1).id(12, 2143753767521644371L);
        entityBuilder.property("__v", 5).id(6, 4293911815144786855L);
        entityBuilder.property("updated", 9).id(8, 3292288359649955495L);
        entityBuilder.property("profileImageURL", 9).id(10, 6851720936060984400L);
        entityBuilder.entityDone();
    }
}
