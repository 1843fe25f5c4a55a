/*
 * Shows the user's other devices so one can be picked as the source for copying virtual fences
 * onto the device whose imei came in the intent. The list is built once from the local device
 * table, and tapping a row raises a yes/no dialog. Yes shows a wait dialog, posts a 60-second
 * timeout on the main-thread handler and calls the copy API. A successful response cancels the
 * timeout, hides the wait dialog and closes the screen. An error only cancels the timeout and
 * hides the dialog, and the timeout on its own just hides the dialog. onDestroy removes the
 * pending timeout and clears the static instance reference.
 */
package com.dalnero.nbiot.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.FenceDeviceListAdapter;
import com.dalnero.cube.adapter.widget.MyListViewUtils;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.DeviceFenceBean;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.List;

public class DeviceCopyVirtualFenceActivity extends BaseActivity implements View.OnClickListener, FenceDeviceListAdapter.onClickListener, MyListViewUtils.LoadListener {

    /**
     * Points at the live activity from onCreate until onDestroy and is null otherwise, so holders
     * must check it before use.
     */
    public static DeviceCopyVirtualFenceActivity _instance = null;
    private Context mContext;
    private static final String TAG = "DeviceCopyVirtualFenceActivity";
    private DeviceModel mainDevice;
    private DeviceModelDao deviceModelDao;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private String imei;
    private MyListViewUtils listView;
    private FenceDeviceListAdapter stripeDeviceListAdapter;
    private Handler mHandler;
    private MigratePlanCheckoutRunnable migrateRunnable;
    private List<DeviceFenceBean> datas = new ArrayList<>();
    /**
     * Fence list received in the intent under virtualdata; isLastFenceBean is its only reader
     * here.
     */
    List<DeviceFenceBean> fenceBeanslist;
    /**
     * Position in fenceBeanslist that isLastFenceBean compares against and resetIndex sets back to
     * 0.
     */
    int addindex=0;
    private SelfNoTitleDoubleButtonDialog selfNoTitleDoubleButtonDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_copy_virtualfencer);
        mContext = this;
        applyInsets(findViewById(R.id.root));
        _instance = this;
        initView();
        initData();
        // Created after initData, which works because list taps and the timeout post can only come
        // after onCreate returns.
        mHandler = new Handler(getMainLooper());
        migrateRunnable = new MigratePlanCheckoutRunnable();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(migrateRunnable);
        _instance = null;
    }


    private void initData() {
        imei = getIntent().getStringExtra("imei");
        // Raw cast of the serializable extra; a missing extra leaves the list null.
        fenceBeanslist= (ArrayList )getIntent().getSerializableExtra("virtualdata");
        deviceModelDao = new DeviceModelDao(this);
        mainDevice = deviceModelDao.queryByImei(imei);
        // The adapter receives the filtered list once; nothing in this class reloads it.
        stripeDeviceListAdapter = new FenceDeviceListAdapter(mContext, getMoveOutDeviceList(imei));
        stripeDeviceListAdapter.setOnClickListener(this);
        listView.setAdapter(stripeDeviceListAdapter);
    }

    private void initView() {
        ImageButton bt1 = findViewById(R.id.nb_copy_fence_backprox_button);
        bt1.setOnClickListener(this);
        ImageView imageButton = findViewById(R.id.nb_copy_fence_backprox_button_bg);
        imageButton.setOnClickListener(this);
        listView = findViewById(R.id.copy_fence_listview);
        listView.setInteface(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // No break: the back button falls through to the same finish() as its background view.
            case R.id.nb_copy_fence_backprox_button:

            case R.id.nb_copy_fence_backprox_button_bg:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickItem(String nimei,String fromimei) {
        LogUtils.i("getMoveOutDeviceList"," getMoveOutDeviceList onClickItem: " +fromimei);
               shoVirtuFence(fromimei);
    }

    public void shoVirtuFence(String fromimei) {

        if (selfNoTitleDoubleButtonDialog != null && selfNoTitleDoubleButtonDialog.isShowing()) {
            selfNoTitleDoubleButtonDialog.dismiss();
        }
        selfNoTitleDoubleButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        selfNoTitleDoubleButtonDialog.setMessage(R.string.cop_fene_01);
        selfNoTitleDoubleButtonDialog.setYesOnclickListener(R.string.answer_yes, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {

                showWaitDialog();
                // The 60 s timeout is posted before the request, so the wait dialog is hidden even
                // if neither callback arrives.
                mHandler.postDelayed(migrateRunnable, 60000);
                selfNoTitleDoubleButtonDialog.dismiss();
                // Copies from fromimei onto this screen's imei.
                saveDeviceFence(fromimei);
            }
        });
        selfNoTitleDoubleButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {

            @Override
            public void onNoClick() {
                selfNoTitleDoubleButtonDialog.dismiss();

            }
        });
        selfNoTitleDoubleButtonDialog.show();
    }

    private List<DeviceModel> getMoveOutDeviceList(String currentImei) {
        List<DeviceModel> deviceList = new ArrayList<>();
        List<DeviceModel> allDeviceList = deviceModelDao.queryForAll();
        // Example: devices A (the current imei), B with no owner and C with an owner give the list
        // [B]. Devices with an owner set are skipped, as is the current device.
        for (DeviceModel device : allDeviceList) {
            if (device.owner != null) {
                continue;
            }
            if (currentImei.equals(device.imei)) {
                continue;
            } else {
                LogUtils.i("getMoveOutDeviceListA","getMoveOutDeviceListA: "+device.toString());
                deviceList.add(device);
            }
        }
        LogUtils.i("getMoveOutDeviceListA","getMoveOutDeviceListA: size:  "+deviceList.size());
        return deviceList;
    }

    private void saveDeviceFence(String fromimei) {
            Api.copyFence(activity, imei,fromimei, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    // Only a non-null, successful response closes the screen; otherwise the wait
                    // dialog and timeout stay until the 60 s runnable fires.
                    if (response != null && response.isSuccessful()) {
                        mHandler.removeCallbacks(migrateRunnable);
                        cancelWaitDialog();
                            finish();

                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    // On failure the screen stays open, so the user can pick another device or try
                    // again.
                    mHandler.removeCallbacks(migrateRunnable);
                    cancelWaitDialog();
                }
            });
        }

        private boolean isLastFenceBean(){
        boolean isLast=false;
        // Example: with 3 beans, addindex 2 gives true; an empty list gives size-1 = -1, so
        // addindex 0 gives false.
        if (addindex==fenceBeanslist.size()-1){
            isLast=true;
        }
        return isLast;
        }
        private void resetIndex(){
            addindex=0;
        }
    @Override
    public void PullLoad() {


    }

    @Override
    public void onLoad() {

    }
    /**
     * Timeout for the copy request: it only hides the wait dialog and neither closes the screen
     * nor cancels the request.
     */
    protected class MigratePlanCheckoutRunnable implements Runnable {

        @Override
        public void run() {
            cancelWaitDialog();
        }
    }


}
