/*
 * Shows the fences the server holds for one device, named by the "imei" extra, and lets the user
 * add, copy or leave. The entries live in datas, which the adapter displays. getFenceList refills
 * it when the screen opens, when the adapter reports a deletion and when the add screen returns
 * RESULT_OK. Leaving through the back views or the back key gives the caller RESULT_OK with a
 * "switch" extra computed from the loaded entries.
 */
package com.dalnero.nbiot.ui.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.FenceListAdapter;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.DeviceFenceBean;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceVirtualFenceListActivity extends BaseActivity {

    /**
     * Matched in onActivityResult to tell that the add-fence screen has returned.
     */
    public static int REQUEST_CODE_FENCE=0x4E22;
    /**
     * Shared by the adapter, the copy screen extra, the five-fence cap and isVirtualFlag;
     * getFenceList changes its contents in place and never replaces the reference.
     */
    private List<DeviceFenceBean>datas=new ArrayList<>();
    private ListView lvFence;
    private FenceListAdapter fenceListAdapter;
    private String imei;
    private DeviceModelDao deviceModelDao;
    private List<DeviceModel> deviceModelList;
    private LinearLayout nb_fence_copy_layout;
    /**
     * Kept so that a later message can dismiss this dialog first.
     */
    SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_fence_list);
        applyInsets(this.<View>findViewById(R.id.root));

        // initView must come first, since initData binds the adapter to the lvFence view found
        // there.
        initView();
        initData();
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so EventBus stops holding and calling this
        // activity once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    private void initView() {
        lvFence=findViewById(R.id.lv_fence);
        nb_fence_copy_layout=findViewById(R.id.nb_fence_copy_layout);
    }

    private void initData() {
        imei=getIntent().getStringExtra("imei");
        fenceListAdapter=new FenceListAdapter(activity,datas);
        fenceListAdapter.setOnDeviceDelListener(new FenceListAdapter.onDeviceDelListener() {
            @Override
            public void onDeviceDelete(int position) {
                getFenceList();
            }
        });
        lvFence.setAdapter(fenceListAdapter);

        deviceModelDao=new DeviceModelDao(this);
        deviceModelList=deviceModelDao.queryForAll();
        getFenceList();
    }
    /**
     * Runs on the main thread; the fence sync request is only logged and does not reload the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent event) {
        String request=event.getRequest();
        if (request==null){
            return;
        }
        if("com.shenzhen.android.cube.fence_data_sync".equals(request)){
            LogUtils.i("FENCE_DATA_SYNC","FENCE_DATA_SYNC");
        }
    }


    /**
     * Only a 200 reply is parsed. The body must be a JSON object with a "list" array, and Gson
     * maps each entry to DeviceFenceBean. The copy row is then shown or hidden and the adapter
     * redraws.
     */
    private void getFenceList() {
        Api.getFenseListByImei(activity, imei , new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if(response.code()==200){
                    try {
                        String result = response.body();
                        JSONObject jsonObject=new JSONObject(result);
                        Gson gson=new Gson();
                        JSONArray jsonArray=jsonObject.getJSONArray("list");
                        List<DeviceFenceBean> fetched=new ArrayList<>();
                        for (int i=0;i<jsonArray.length();i++){
                            JSONObject object= jsonArray.getJSONObject(i);
                            DeviceFenceBean deviceFenceBean= gson.fromJson(object.toString(),DeviceFenceBean.class);
                            fetched.add(deviceFenceBean);
                        }
                        // Cleared only after every entry of "list" was parsed, so a reply without
                        // it or with a bad entry leaves the old entries in place.
                        datas.clear();
                        datas.addAll(fetched);
                        LogUtils.i("datas==","datas"+datas.size());
                        // An empty "list" hides the copy row; with 3 entries it is shown.
                        if(datas.size()<=0){
                            nb_fence_copy_layout.setVisibility(View.GONE);
                        }else{
                            nb_fence_copy_layout.setVisibility(View.VISIBLE);
                        }
                        fenceListAdapter.notifyData(datas);
                    } catch (JSONException | JsonParseException e) {
                        LogUtils.i("getFenceList","parse error "+e.getMessage());
                    }
                }

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the add screen reloads; a cancel leaves the list
        // untouched.
        if(requestCode==REQUEST_CODE_FENCE){
            if(resultCode==RESULT_OK){
                LogUtils.i("DeviceFenceActivity","DeviceFenceActivity"+" onActivityResult");
                getFenceList();
            }

        }


    }

    @SuppressLint("NonConstantResourceId")
    public void doClick(View view){
        switch (view.getId()){

            case R.id.nb_fence_backprox_button:
            case R.id.nb_fence_backprox_button_bg:
                Intent intent = new Intent();
                // Tells the caller whether any fence is active; see isVirtualFlag.
                intent.putExtra("switch", isVirtualFlag());
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.nb_fence_add_layout:
            case R.id.nb_fence_add_txt:
            case R.id.nb_fence_add_button:
                // Caps a device at five fences, counted from the last fetch: with 5 entries loaded
                // the add screen is not opened and a notice appears instead.
                if(datas.size()<5){
                    Intent intent1 = new Intent (activity, DeviceVirtualFenceActivity.class);
                    intent1.putExtra("imei", imei);
                    startActivityForResult(intent1, DeviceVirtualFenceListActivity.REQUEST_CODE_FENCE);
                }else{
                    showNoTitleDialogInfo(getString(R.string.virtua_max));
                }

                break;
            case R.id.nb_fence_copy_layout:
            case R.id.nb_fence_copy_tx: {
                Intent intent1 = new Intent (activity, DeviceCopyVirtualFenceActivity.class);
                intent1.putExtra("imei", imei);
                // The copy screen is started without a result, so this list is not reloaded when
                // it returns.
                intent1.putExtra("virtualdata", (Serializable)datas);
                startActivity(intent1);
                break;
            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.putExtra("switch", isVirtualFlag());
                setResult(RESULT_OK, intent);
                finish();
                // The activity is already finishing, and super.onKeyDown is skipped for the back
                // key.
                return false;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    void showNoTitleDialogInfo(String msg) {
        // Only the newest message stays on screen.
        if(selfNoTitleSingleButtonDialog!=null&&selfNoTitleSingleButtonDialog.isShowing()){
            selfNoTitleSingleButtonDialog.dismiss();
        }
        selfNoTitleSingleButtonDialog=new SelfNoTitleSingleButtonDialog(this);
        selfNoTitleSingleButtonDialog.setMessage(msg);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();

    }


    /**
     * True when at least one enabled fence has enter or exit alerts on. For example, the entries
     * {enable false, enterEnable true} and {enable true, exitEnable true} give true through the
     * second entry. An empty list, or one with no enabled entry, gives false.
     */
    private boolean isVirtualFlag(){
        boolean flag=false;
        for (int i = 0; i < datas.size(); i++){
            DeviceFenceBean deviceFenceBean = datas.get(i);
            if(deviceFenceBean.enable){
                // This is a non-short-circuit OR on booleans; once true, the flag stays true for
                // the rest of the loop.
                flag = flag | deviceFenceBean.exitEnable | deviceFenceBean.enterEnable;
            }
        }
        return flag;
    }

}
