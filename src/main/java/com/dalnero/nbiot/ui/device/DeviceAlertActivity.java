/*
 * Lets the user switch three alerts for the device named by the imei extra. Approach and
 * separation are stored in shared preferences under keys suffixed with the imei, and high
 * temperature is kept on mainDevice. The local DeviceModelDao copy fills the toggles at once, then
 * getDeviceInfoByImei refreshes from the server, and only after that is the temperature listener
 * attached. Each toggle change posts the new flag to the updateDeviceInfo endpoint. Leaving by the
 * back key or the back views returns RESULT_OK with a "switch" extra that is true when any of the
 * three alerts is on.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.belveria.baselibrary.util.DateUtil;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAlertActivity extends BaseActivity {
  private static final String TAG = "DeviceAlertActivityA";
  private Context mContext;
  private ToggleButton tbAlertApproach;
  private ToggleButton tbAlertSeparation;
  private ToggleButton tbTemperature;
  private String imei;
  private DeviceModel mainDevice;
  private DeviceModelDao deviceModelDao ;
  private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_device_alert);
    applyInsets(findViewById(R.id.root));
    mContext = this;
    // initData runs before initListener2, so its setChecked calls on the approach and separation
    // toggles fire no listener. Otherwise they would post an update, and show the dialog whenever
    // a stored flag is on.
    initView();
    initData();
    initListener2();
  }

  private void initView() {
    tbAlertApproach = findViewById(R.id.tb_alert_approach);
    tbAlertSeparation = findViewById(R.id.tb_alert_separation);
    tbTemperature = findViewById(R.id.tb_temperature);
  }

  /**
   * Example: approach off in preferences, separation on and temperature off gives switch true,
   * while all three off gives false. Approach and separation are read from preferences, which the
   * listeners write before any server reply.
   */
  public void doClick(View v) {
    switch (v.getId()) {
      case R.id.nb_alert_backprox_button:
      case R.id.nb_alert_backprox_button_bg:
      {
        // Report back whether any alert is enabled
        boolean isTest = SharedPreferencesHelper.getInstance().getBoolean("DEVICE_ALERT_APPROACH" + imei);
        isTest |= SharedPreferencesHelper.getInstance().getBoolean("DEVICE_ALERT_SEPARATION" + imei);
        isTest |= mainDevice.enableHighTempAlert;
        Intent testIntent = new Intent();
        testIntent.putExtra("switch", isTest);
        setResult(RESULT_OK, testIntent);
        finish();
      }
        break;
      default:
        break;
    }
  }

  /**
   * Approach and separation follow one pattern. Each saves the flag in preferences, posts only
   * that flag with the imei and the time-zone offset, stores the returned DeviceModel in the local
   * DAO, and shows the notice dialog when switched on.
   */
  private void initListener2() {
    LogUtils.i(TAG, " initListener2");
    tbAlertApproach.setOnCheckedChangeListener((buttonView, isChecked) -> {
      LogUtils.i(TAG, " tbAlertApproach " + isChecked);
      // Written before the request, so the returned switch extra follows the toggle even if the
      // post fails.
      SharedPreferencesHelper.getInstance().put("DEVICE_ALERT_APPROACH" + imei, isChecked);

      String nburl;
      // The session token travels in the query string, and the body holds only the changed flag,
      // imei and timeZone.
      nburl = "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance().getToken();
      String body = "";
      JSONObject mjson = new JSONObject();
      try {
        mjson.put("isBTConnectAlert", isChecked);
        mjson.put("imei", imei);
        mjson.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
        body = mjson.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      Api.updateDeviceInfo(mContext, nburl, body, new StringCallback() {
        @Override
        public void onSuccess(Response<String> response) {
          boolean success = response.code() == 200;
          if (success && response.isSuccessful()) {
            try {
              String s = response.body();
              JSONObject jsonObject = new JSONObject(s);
              Gson gson = new Gson();
              LogUtils.i("updateOneNBInfo", jsonObject.toString());
              DeviceModel deviceModels = gson.fromJson(jsonObject.toString(), DeviceModel.class);
              // A body that is not a JSON object is ignored, which leaves the local copy as it
              // was.
              deviceModelDao.add(deviceModels);
            } catch (JSONException e) {
            }
          }
        }
      });

      // The dialog appears only when an alert is turned on, not when it is turned off.
      if(isChecked == true) {
        alertSwitchDialog();
      }
    });
    tbAlertSeparation.setOnCheckedChangeListener((buttonView, isChecked) -> {
      LogUtils.i(TAG, " tbAlertSeparation " + isChecked);
      SharedPreferencesHelper.getInstance().put("DEVICE_ALERT_SEPARATION" + imei, isChecked);
      String nburl;
      nburl = "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance().getToken();
      String body = "";
      JSONObject mjson = new JSONObject();
      try {
        mjson.put("isBTDisconnectAlert", isChecked);
        mjson.put("imei", imei);
        mjson.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
        body = mjson.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      Api.updateDeviceInfo(mContext, nburl, body, new StringCallback() {
        @Override
        public void onSuccess(Response<String> response) {
          boolean success = response.code() == 200;
          if (success && response.isSuccessful()) {
            try {
              String s = response.body();
              JSONObject jsonObject = new JSONObject(s);
              Gson gson = new Gson();
              LogUtils.i("updateOneNBInfo", jsonObject.toString());
              DeviceModel deviceModels = gson.fromJson(jsonObject.toString(), DeviceModel.class);
              deviceModelDao.add(deviceModels);
            } catch (JSONException e) {
            }
          }
        }
      });

      if(isChecked == true) {
        alertSwitchDialog();
      }
    });
  }

  private void initListener() {
    // Attached only after a successful server fetch, so a temperature toggle sends nothing before
    // then or when the fetch fails.
    tbTemperature.setOnCheckedChangeListener((buttonView, isChecked) -> {
      LogUtils.i(TAG, " tbTemperature " + isChecked);
      // mainDevice is updated first so the switch result reflects the toggle at once, and
      // updateDeviceInfo(1) reads the toggle itself.
      mainDevice.enableHighTempAlert = isChecked;
      updateDeviceInfo(1);
    });
  }

  private void initData() {
    // mainDevice is loaded from the local database by imei, so the toggles show stored values
    // before the server answers.
    imei = getIntent().getStringExtra("imei");
    deviceModelDao = new DeviceModelDao(this);
    mainDevice = deviceModelDao.queryByImei(imei);
    tbTemperature.setChecked(mainDevice.enableHighTempAlert);
      // The fetch is asynchronous, so the two lines below still use the local copy.
      getDeviceInfoByImei(imei);
    tbAlertApproach.setChecked(mainDevice.isBTConnectAlert);
    tbAlertSeparation.setChecked(mainDevice.isBTDisconnectAlert);
  }

  private void getDeviceInfoByImei(String imei) {
    String nburl;
    // The imei and the time-zone offset in seconds go both in the query string and in the JSON
    // body.
    nburl = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + DateUtil.getCurrentTimeZoneSecOffset();
    LogUtils.i(TAG, "getDeviceInfoByImei ready");
    String body = "";
    JSONObject mjson = new JSONObject();
    try {
      mjson.put("imei", imei);
      mjson.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
      body = mjson.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Api.getDeviceInfoByImeiAPI(mContext, nburl, body, new StringCallback() {
      @Override
      public void onStart(Request<String, ? extends Request> request) {
        super.onStart(request);
        LogUtils.i(TAG, "getDeviceInfoByImei onStart ");

      }

      @Override
      public void onSuccess(Response<String> response) {
        LogUtils.i(TAG, "getDeviceInfoByImei onSuccess " + response.code());
        boolean success = response.code() == 200;
        if (success && response.isSuccessful()) {
          try {
            String s = response.body();
            JSONObject jsonObject = new JSONObject(s);
            Gson gson = new Gson();
            DeviceModel deviceModels = gson.fromJson(jsonObject.toString(), DeviceModel.class);
            // The server copy replaces both mainDevice and the local row, so the switch result
            // then uses the server's temperature flag.
            mainDevice = deviceModels;
            deviceModelDao.add(deviceModels);
            // setChecked runs before initListener attaches the temperature listener, so showing
            // the server value posts no update.
            tbTemperature.setChecked(mainDevice.enableHighTempAlert);
            initListener();
          } catch (JSONException e) {
          }
        }
      }

      @Override
      public void onError(Response<String> response) {
        super.onError(response);
        LogUtils.i(TAG, "getDeviceInfoByImei onError " + response.code());

      }

    });
  }

  /**
   * type picks which setting joins the imei in the body. Only 1, the high-temperature flag, is
   * handled, and any other value posts the imei alone.
   */
  private void updateDeviceInfo(int type) {
    String nburl;
    nburl = "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance().getToken();
    LogUtils.i(TAG, "updateDeviceInfoA ready");
    String body = "";

    JSONObject mjson = new JSONObject();
    try {
      mjson.put("imei", imei);
      // type 1: high temperature alert setting
      if (type == 1) {
        mjson.put("enableHighTempAlert", tbTemperature.isChecked());
      }
      body = mjson.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Api.updateDeviceInfo(mContext, nburl, body, new StringCallback() {
      @Override
      public void onStart(Request<String, ? extends Request> request) {
        super.onStart(request);
        LogUtils.i(TAG, "updateDeviceInfoA onStart ");
      }

      @Override
      public void onSuccess(Response<String> response) {
        // The outcome is only logged, and the toggle is not reverted when the post fails.
        boolean success = response.isSuccessful();
        LogUtils.i(TAG, "updateDeviceInfoA onSuccess " + success);

      }

      @Override
      public void onError(Response<String> response) {
        super.onError(response);
        LogUtils.i(TAG, "updateDeviceInfoA onError ");
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK: {
        boolean isTest = SharedPreferencesHelper.getInstance().getBoolean("DEVICE_ALERT_APPROACH" + imei);
        isTest |= SharedPreferencesHelper.getInstance().getBoolean("DEVICE_ALERT_SEPARATION" + imei);
        isTest |= mainDevice.enableHighTempAlert;
        Intent testIntent = new Intent();
        testIntent.putExtra("switch", isTest);
        setResult(RESULT_OK, testIntent);
        finish();
      }
      return false;
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  private void alertSwitchDialog() {
    // Any open notice is dismissed before a new one is made, so this method leaves at most one
    // showing.
    if (selfNoTitleSingleButtonDialog != null) {
      selfNoTitleSingleButtonDialog.dismiss();
      selfNoTitleSingleButtonDialog = null;
    }
    selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
    selfNoTitleSingleButtonDialog.setMessage(R.string.device_alert_switch);
    selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
      @Override
      public void onYesClick() {
        selfNoTitleSingleButtonDialog.dismiss();
      }
    });
    selfNoTitleSingleButtonDialog.show();
  }

}
