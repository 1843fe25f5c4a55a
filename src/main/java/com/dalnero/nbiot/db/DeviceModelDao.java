/*
 * Stores and looks up DeviceModel rows in an ObjectBox box, tying each device to the user whose
 * uid is held in SharedPreferencesHelper through the to-many users relation. Adding links that
 * user, deleting unlinks them and drops the row once no user remains, and listing returns that
 * user's device relation.
 */
package com.dalnero.nbiot.db;

import android.content.Context;
import android.util.Log;

import com.dalnero.cube.application.MyApplication;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

import io.objectbox.Box;
import io.objectbox.exception.UniqueViolationException;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class DeviceModelDao {
    private static final String TAG = "DeviceModelDao";
    private Box<DeviceModel> deviceModelBox;
    private UserModelDao userModelDao;
    public DeviceModelDao(Context context){
        deviceModelBox = MyApplication.getBoxStore().boxFor(DeviceModel.class);
        userModelDao = new UserModelDao(context);
    }

    /**
     * Looks up the current user by the stored uid, adds them to the device's users relation and
     * puts the device, which also writes the new link. If no user has that uid, the null result is
     * still added as given.
     */
    public void add(DeviceModel deviceModel){
        UserModel userModel = userModelDao.queryByUid(SharedPreferencesHelper.getInstance().getUid());
        try {
            deviceModel.users.add(userModel);
            deviceModelBox.put(deviceModel);
        }catch (UniqueViolationException e){
            // A unique-constraint failure is handled by finding the stored row with this imei. Its
            // id is copied onto the new object so the second put overwrites that row, and its user
            // links are kept with the current user added. If no row matches, nothing is written.
            DeviceModel q = queryByImei(deviceModel.imei);
            if(q!=null){
                deviceModel.id = q.id;
                deviceModelBox.attach(deviceModel);
                deviceModel.users = q.users;
                deviceModel.users.add(userModel);
                deviceModelBox.put(deviceModel);
            }

        }
    }

    /**
     * Unlinks the current user and writes that change to the relation, then removes the device row
     * itself once no user is linked to it any more.
     */
    public void delete(DeviceModel deviceModel){
        UserModel userModel = userModelDao.queryByUid(SharedPreferencesHelper.getInstance().getUid());

        if(userModel!=null){
            deviceModel.users.removeById(userModel.id);
        }
        deviceModel.users.applyChangesToDb();
        if(deviceModel.users.isEmpty()){
            deviceModelBox.remove(deviceModel);
        }
    }

    public DeviceModel queryByImei(String imei){
        if(imei == null){
            return null;
        }
        Log.i(TAG, "DeviceModelDao queryByImei: " +imei);
        // Matches ignoring case. When several rows match, the last one in the list from find is
        // returned.
        Query<DeviceModel> query = deviceModelBox.query()
                .equal(DeviceModel_.imei, imei, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build();
        List<DeviceModel> deviceModels = query.find();
        query.close();
        if(deviceModels!=null&&deviceModels.size()>0){
            return deviceModels.get(deviceModels.size()-1);
        }

        return null;
    }

    public DeviceModel queryByMac(String mac){
        if(mac == null){
            return null;
        }
        Log.i(TAG, "DeviceModelDao queryByMac: " +mac);
        Query<DeviceModel> query = deviceModelBox.query()
                .equal(DeviceModel_.mac, mac, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build();
        List<DeviceModel> deviceModels = query.find();
        query.close();
        if(deviceModels!=null&&deviceModels.size()>0){
            DeviceModel deviceModel = deviceModels.get(deviceModels.size()-1);
            Log.i(TAG, "DeviceModelDao authors: " + deviceModel.toString());
            return  deviceModel;
        }
        return null;
    }

    /**
     * Returns the current user's devices relation list itself rather than running a query, or a
     * new empty list when no user matches the stored uid.
     */
    public List<DeviceModel> queryForAll(){
        UserModel userModel = userModelDao.queryByUid(SharedPreferencesHelper.getInstance().getUid());
        if(userModel!=null&&userModel.devices!=null){
            return userModel.devices;
        }else{
            return new ArrayList<>();
        }


    }

    public boolean isDeviceExit(String imei){
        Query<DeviceModel> query = deviceModelBox.query()
                .equal(DeviceModel_.imei,imei, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build();
       List<DeviceModel> deviceModels = query.find();
       query.close();
       // True only when exactly one row matches the imei ignoring case; no match, or two or more
       // matches, gives false.
       if(deviceModels != null && deviceModels.size() == 1 ){
           return true;
       }
        return false;
    }

    public void deleteAll(){
        userModelDao.deleteAll();
    }

}
