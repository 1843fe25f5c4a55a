/*
 * Shows and edits the three SOS button alerts of one device (hold for three seconds, double click,
 * triple click), each with an on/off toggle and a message. initData first fills the screen from
 * the locally stored DeviceModel for the IMEI in the Intent. getDeviceInfoByImei then fetches the
 * server copy, stores it, refreshes the screen and only then attaches the toggle listeners.
 * Tapping a row opens EditMessageActivity, and an OK result updates that message and pushes it
 * with updateDeviceInfo, as does any later toggle change. Leaving returns whether any of the three
 * alerts is on.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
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

public class DeviceSOSActivity extends BaseActivity {
    private static final String TAG = "DeviceSOSActivityA";
    private ToggleButton tbHold3SecondsClick;
    private ToggleButton tbDoubleClick;
    private ToggleButton tbTripleClick;
    private TextView tvHold3SecondsClick;
    private TextView tvDoubleClick;
    private TextView tvTripleClick;
    private Context mContext;
    private String imei;
    private DeviceModelDao deviceModelDao;
    /**
     * Last known device record. Each server reply replaces it, and the new record is written back
     * through deviceModelDao.
     */
    private DeviceModel mainDevice;
    /**
     * Messages shown and sent for each gesture. initData replaces them with defaults when the
     * stored message is empty.
     */
    private String longPressMessage = "";
    private String doubleMessage = "";
    private String tripleMessage = "";
    /**
     * Request codes that tell onActivityResult which gesture's message came back.
     */
    private final int REQUEST_CODE_HOLD_3_SECOND_CLICK = 10021;
    private final int REQUEST_CODE_DOUBLE_CLICK = 10022;
    private final int REQUEST_CODE_TRIPLE_CLICK = 10023;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sos);
        applyInsets(findViewById(R.id.root));
        mContext = this;
        // initView must run first, because initData sets the toggles and texts it looks up.
        initView();
        initData();
    }

    private void initView() {
        RelativeLayout rlHold3SecondsClick = findViewById(R.id.rl_hold_3_second);
        tvHold3SecondsClick = findViewById(R.id.tv_hold_3_second_click);
        tbHold3SecondsClick = findViewById(R.id.tb_hold_3_second_click);

        RelativeLayout rlDoubleClick = findViewById(R.id.rl_double_click);
        tvDoubleClick = findViewById(R.id.tv_double_click);
        tbDoubleClick = findViewById(R.id.tb_double_click);

        RelativeLayout rlTripleClick = findViewById(R.id.rl_triple_click);
        tvTripleClick = findViewById(R.id.tv_triple_click);
        tbTripleClick = findViewById(R.id.tb_triple_click);


        // Each row passes its current message as content so the editor opens on it, and the
        // request code tags the result.
        rlHold3SecondsClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceSOSActivity.this.activity, EditMessageActivity.class);
                intent.putExtra("name", getString(R.string.sos_settings_3));
                intent.putExtra("description", getString(R.string.edit_message));
                intent.putExtra("content", longPressMessage);
                startActivityForResult(intent, REQUEST_CODE_HOLD_3_SECOND_CLICK);
            }
        });

        rlDoubleClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceSOSActivity.this.activity, EditMessageActivity.class);
                intent.putExtra("name", getString(R.string.device_40));
                intent.putExtra("description", getString(R.string.edit_message));
                intent.putExtra("content", doubleMessage);

                startActivityForResult(intent, REQUEST_CODE_DOUBLE_CLICK);
            }
        });

        rlTripleClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(DeviceSOSActivity.this.activity, EditMessageActivity.class);
                intent.putExtra("name", getString(R.string.device_41));
                intent.putExtra("description", getString(R.string.edit_message));
                intent.putExtra("content", tripleMessage);
                startActivityForResult(intent, REQUEST_CODE_TRIPLE_CLICK);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data changes anything: the new message is shown and sent together
        // with that toggle's current state. A cancelled editor leaves the message as it was.
        if (requestCode == REQUEST_CODE_HOLD_3_SECOND_CLICK && resultCode == RESULT_OK) {
            if (data != null) {
                longPressMessage = data.getStringExtra("message");
                tvHold3SecondsClick.setText(String.format(getString(R.string.device_42), longPressMessage));
                updateDeviceInfo(2);
            }
        }
        else if (requestCode == REQUEST_CODE_DOUBLE_CLICK && resultCode == RESULT_OK) {
            if (data != null) {
                doubleMessage = data.getStringExtra("message");
                tvDoubleClick.setText(String.format(getString(R.string.device_42), doubleMessage));
                updateDeviceInfo(3);
            }
        } else if (requestCode == REQUEST_CODE_TRIPLE_CLICK && resultCode == RESULT_OK) {
            if (data != null) {
                tripleMessage = data.getStringExtra("message");
                tvTripleClick.setText(String.format(getString(R.string.device_42), tripleMessage));
                updateDeviceInfo(4);
            }
        }
    }

    /**
     * Called only from a successful device fetch, so the setChecked calls made while loading never
     * trigger an update. Until a fetch succeeds, toggle changes send nothing.
     */
    private void initListener() {
        tbHold3SecondsClick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Type 2 sends the long-press flag and message, and types 3 and 4 do the same for
                // double and triple click.
                updateDeviceInfo(2);
            }
        });

        tbDoubleClick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateDeviceInfo(3);
            }
        });

        tbTripleClick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateDeviceInfo(4);
            }
        });
    }

    private void initData() {
        imei = getIntent().getStringExtra("imei");
        deviceModelDao = new DeviceModelDao(this);
        mainDevice = deviceModelDao.queryByImei(imei);
        // Shows the stored values at once, before the server answers.
        tbHold3SecondsClick.setChecked(mainDevice.enableLongPressAlert);
        tbDoubleClick.setChecked(mainDevice.enableDoubleClickAlert);
        tbTripleClick.setChecked(mainDevice.enableTripleClickAlert);

        // An empty or null stored message falls back to device_43 for hold and double click and to
        // device_44 for triple click.
        longPressMessage = TextUtils.isEmpty(mainDevice.longPressMessage) ? getString(R.string.device_43) : mainDevice.longPressMessage;
        doubleMessage = TextUtils.isEmpty(mainDevice.doubleClickMessage) ? getString(R.string.device_43) : mainDevice.doubleClickMessage;
        tripleMessage = TextUtils.isEmpty(mainDevice.tripleClickMessage) ? getString(R.string.device_44) : mainDevice.tripleClickMessage;

        // device_42 is a format string that takes the message as its argument.
        tvHold3SecondsClick.setText(String.format(getString(R.string.device_42), longPressMessage));
        tvDoubleClick.setText(String.format(getString(R.string.device_42), doubleMessage));
        tvTripleClick.setText(String.format(getString(R.string.device_42), tripleMessage));


        getDeviceInfoByImei(imei);
    }

    /**
     * 获取设备信息
     *
     * @param imei
     */
    private void getDeviceInfoByImei(String imei) {
        // The IMEI and the time-zone offset from DateUtil are passed both in the query string and
        // in the JSON body.
        String url = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + DateUtil.getCurrentTimeZoneSecOffset();
        String JSONBody = "";

        JSONObject JSONParameter = new JSONObject();
        try {
            JSONParameter.put("imei", imei);
            JSONParameter.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
            JSONBody = JSONParameter.toString();
        } catch (JSONException e) {

        }

        Api.getDeviceInfoByImeiAPI(mContext, url, JSONBody, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Requires both code 200 and isSuccessful before the body is parsed.
                if (response.code() == 200) {
                    if (response.isSuccessful()) {
                        try {
                            String bodyString = response.body();
                            // Parsing into a JSONObject first checks that the body is a JSON
                            // object. A JSONException skips the whole refresh and leaves the
                            // toggle listeners unattached.
                            JSONObject jsonObject = new JSONObject(bodyString);

                            //设备数据
                            Gson gson = new Gson();
                            // Gson maps the reply's fields onto DeviceModel, which then replaces
                            // mainDevice and is saved through deviceModelDao.add.
                            DeviceModel deviceModel = gson.fromJson(jsonObject.toString(), DeviceModel.class);

                            mainDevice = deviceModel;
                            deviceModelDao.add(mainDevice);
                            // Same refresh as in initData, now with server values. No listeners
                            // are attached yet, so these setChecked calls send nothing.
                            tbHold3SecondsClick.setChecked(mainDevice.enableLongPressAlert);
                            tbDoubleClick.setChecked(mainDevice.enableDoubleClickAlert);
                            tbTripleClick.setChecked(mainDevice.enableTripleClickAlert);

                           longPressMessage = TextUtils.isEmpty(mainDevice.longPressMessage) ? getString(R.string.device_43) : mainDevice.longPressMessage;

                            doubleMessage = TextUtils.isEmpty(mainDevice.doubleClickMessage) ? getString(R.string.device_43) : mainDevice.doubleClickMessage;

                            tripleMessage = TextUtils.isEmpty(mainDevice.tripleClickMessage) ? getString(R.string.device_44) : mainDevice.tripleClickMessage;

                            tvHold3SecondsClick.setText(String.format(getString(R.string.device_42), longPressMessage));
                            tvDoubleClick.setText(String.format(getString(R.string.device_42), doubleMessage));
                            tvTripleClick.setText(String.format(getString(R.string.device_42), tripleMessage));

                            //在查询完后注册监听
                            initListener();
                        } catch (JSONException e) {

                        }

                    }
                }
            }
        });
    }

    /**
     * 更新设备信息
     */
    private void updateDeviceInfo(int type) {

        // The session token from SharedPreferencesHelper goes in the query string.
        String url = "nb/api/device/updateDeviceInfo?token=" + SharedPreferencesHelper.getInstance().getToken();
        LogUtils.i(TAG, "DeviceSOSActivityA ready");
        String JSONBody = "";
        JSONObject JSONParameter = new JSONObject();
        try {
            JSONParameter.put("imei", imei);
            // Sends only the fields of the gesture named by type, plus imei. For example, triple
            // click switched on with message X gives {"imei":…, "enableTripleClickAlert":true,
            // "tripleClickMessage":"X"}. Any other type sends just the imei.
            if (type == 2) {
                JSONParameter.put("enableLongPressAlert", tbHold3SecondsClick.isChecked());
                JSONParameter.put("longPressMessage", longPressMessage);
            } else if (type == 3) {
                JSONParameter.put("enableDoubleClickAlert", tbDoubleClick.isChecked());
                JSONParameter.put("doubleClickMessage", doubleMessage);
            } else if (type == 4) {
                JSONParameter.put("enableTripleClickAlert", tbTripleClick.isChecked());
                JSONParameter.put("tripleClickMessage", tripleMessage);
            }
            JSONBody = JSONParameter.toString();
        } catch (JSONException e) {

        }
        Api.updateDeviceInfo(mContext, url, JSONBody, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, "DeviceSOSActivityA onSuccess");
                if (response.code() == 200) {
                    if (response.isSuccessful()) {
                        try {
                            String bodyString = response.body();
                            JSONObject jsonObject = new JSONObject(bodyString);

                            //设备数据
                            Gson gson = new Gson();
                            // The server's reply replaces mainDevice and is stored, but the
                            // toggles and texts on screen are not refreshed from it.
                            DeviceModel deviceModel = gson.fromJson(jsonObject.toString(), DeviceModel.class);
                            mainDevice = deviceModel;
                            deviceModelDao.add(mainDevice);
                        } catch (JSONException e) {

                        }

                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtils.i(TAG, "DeviceSOSActivityA onError");
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                LogUtils.i(TAG, "DeviceSOSActivityA start");
            }
        });

    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.nb_sos_backprox_button:

                // The non-short-circuit | on booleans gives the same result as ||, so switch is
                // true if at least one alert is on. With only double click on, it is true.
                boolean switchIsOn = tbHold3SecondsClick.isChecked() | tbDoubleClick.isChecked() | tbTripleClick.isChecked();
                Intent i = new Intent();
                i.putExtra("switch", switchIsOn);
                setResult(RESULT_OK, i);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key returns the same result as the back button and reports the event as
                // unhandled after finishing. Other keys fall through to the superclass.
                boolean switchIsOn = tbHold3SecondsClick.isChecked() | tbDoubleClick.isChecked() | tbTripleClick.isChecked();
                Intent i = new Intent();
                i.putExtra("switch", switchIsOn);
                setResult(RESULT_OK, i);
                finish();
                return false;

        }

        return super.onKeyDown(keyCode, event);
    }
}
