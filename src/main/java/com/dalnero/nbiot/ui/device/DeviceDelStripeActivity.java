/*
 * Lets the user either keep an NB device's plan or remove the device entirely. onCreate reads
 * imei, mac and defaultCardID from the launching intent and loads the matching DeviceModel from
 * the local DAO. It also starts and binds BleProfileService, and once connected asks that service
 * for the fly mode of the mac. Two radio buttons act as exclusive choices, and the done button
 * acts on whichever is checked. It either opens NewDeviceStripeCurrentPlanActivity with the same
 * three extras, or, after two confirmation dialogs, removes the device on the server, deletes it
 * locally, posts a NetMessageEvent and returns to NewDeviceListActivity. A wait dialog covers the
 * removal and is dismissed on failures, on a matching device-category message, or by the timeout
 * event.
 */
package com.dalnero.nbiot.ui.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDeleteDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.cube.utility.bean.ResultMessageBean;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripeCurrentPlanActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class DeviceDelStripeActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rlDeleteCancel, rlDeleteContinue;
    private RadioButton rbDeleteCancel, rbDeleteContinue;
    private ServiceConnection mServiceConnection;
    private DeviceModel mainDevice;
    private TextView txtContinue;
    private String imei;

    private static final String TAG = "DeviceWorkingModeActivityA";

    protected Handler mHandler;
    private BleProfileService mService;
    /**
     * One shared instance, so removeCallbacks on it cancels exactly the timeout that waitSetDialog
     * posted.
     */
    protected WaitDialogCancelRunnable cancelDialogRunnable;
    /**
     * Points at the live activity from onCreate until onDestroy clears it.
     */
    public static DeviceDelStripeActivity _instance;
    private static final int FLYMODE_REQUEST_CODE = 1050;
    private String mac;
    private String defaultCardID;
    private boolean deviceBind;

    private DeviceModelDao deviceModelDao;
    /**
     * scannState value that marks a DeviceScannState as this screen's timeout signal, so
     * onRefreshStripe ignores every other scan state.
     */
    private static final int REQUEST_EVENT_CANCEL_DIALOG= 1800;

    private SelfNoTitleDoubleButtonDialog DeleteDeviceButtonDialog;
    private SelfNoTitleDoubleButtonDeleteDialog deleteConfirmDialog;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceBind=false;
        // Must be assigned before setupService, because bindService is handed this field.
        mServiceConnection=new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = ((BleProfileService.LocalBinder) service).getService();
                //send cmd get flymode
                mService.getFlayMode(mac);
                LogUtils.i(TAG, "onMessageEvent getFlayMode: "+mac);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        setContentView(R.layout.activity_nb_delete_stripe);
        mContext=this;
        applyInsets(findViewById(R.id.root));
        _instance=this;
        // initView has to come first, because initData attaches listeners to the radio buttons
        // that initView looks up.
        initView();
        initData();
        setupService();

        // Posting to the main looper makes the delayed timeout runnable run on the UI thread,
        // where the wait dialog can be dismissed.
        mHandler = new Handler(getMainLooper());
        cancelDialogRunnable = new WaitDialogCancelRunnable();
        // Registered last so that mHandler and cancelDialogRunnable already exist when a
        // subscriber method calls removeCallbacks.
        EventBus.getDefault().register(this);
    }


    /**
     * Ends the wait through EventBus rather than directly, so the timeout and event-driven
     * cancellation share onRefreshStripe; every registered DeviceScannState subscriber also
     * receives it.
     */
    protected class WaitDialogCancelRunnable implements Runnable{
        @Override
        public void run() {
            DeviceScannState state=new DeviceScannState();
            state.imei=imei;
            state.scannState=REQUEST_EVENT_CANCEL_DIALOG;
            EventBus.getDefault().post(state);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshStripe(DeviceScannState scann)
    {
        if(scann.scannState!=REQUEST_EVENT_CANCEL_DIALOG)return;
        // When the event came from the runnable itself, this removal finds nothing pending; it
        // matters only when another poster sends the same code early.
        mHandler.removeCallbacks(cancelDialogRunnable);
        cancelWaitDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NBMessageEvent messageEvent)
    {
        if(messageEvent.code.equals("MESSAGE_DEVICE_CATEGORY")) {
            // Only a category message for the device shown here ends the wait early; a null
            // mainDevice ignores every such message.
            if((mainDevice!=null)&&(mainDevice.imei.equals(messageEvent.imei))) {
                mHandler.removeCallbacks(cancelDialogRunnable);
                cancelWaitDialog();
            }
        } else if(messageEvent.code.equals("MESSAGE_FLY_MODE")) {
            // fly mode messages are not handled on this screen
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so it cannot post a cancel event after the screen is gone.
        mHandler.removeCallbacks(cancelDialogRunnable);
        // Binding happened in onCreate, so this unbind always pairs with it.
        cancelService();
        EventBus.getDefault().unregister(this);
        _instance =null;
    }

    private void initData() {
        imei = getIntent().getStringExtra("imei");
        mac=getIntent().getStringExtra("mac");
        defaultCardID=getIntent().getStringExtra("defaultCardID");

        String IMEI = getIntent().getStringExtra("imei");
        LogUtils.i("deviciiiiiii----", IMEI);

        deviceModelDao = new DeviceModelDao(this);
        // Looked up by the imei extra. The result is what removeNBBound later receives as the item
        // to delete.
        mainDevice = deviceModelDao.queryByImei(IMEI);
        // The three labels are read only to be logged; nothing else uses them.
        String label=getResources().getString(R.string.device_26);
        LogUtils.i("DeviceCategoryActivity","DeviceCategoryActivityABC "+label);

        label=getResources().getString(R.string.device_27);
        LogUtils.i("DeviceCategoryActivity","DeviceCategoryActivityABC "+label);

        label=getResources().getString(R.string.device_28);
        LogUtils.i("DeviceCategoryActivity","DeviceCategoryActivityABC "+label);

        // Each listener unchecks the other button when its own becomes checked, so at most one
        // choice is selected. The resulting unchecked callback does nothing, so the two listeners
        // never loop.
        rbDeleteCancel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbDeleteContinue.setChecked(false);
                }

            }
        });
        rbDeleteContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbDeleteCancel.setChecked(false);
                }
            }
        });
    }

    private void initView() {
        rlDeleteCancel = findViewById(R.id.nb_delete_cancel);
        rlDeleteContinue = findViewById(R.id.nb_delete_continue);
        rbDeleteCancel = findViewById(R.id.rb_delete_cancel);
        rbDeleteContinue = findViewById(R.id.rb_delete_continue);
        txtContinue = findViewById(R.id.delete_continue_done);
        ImageButton imgBack = findViewById(R.id.nb_delete_backprox_button);
        imgBack.setOnClickListener(this);
        ImageView imbButton = findViewById(R.id.nb_delete_button_bg);
        imbButton.setOnClickListener(this);
        rlDeleteCancel.setOnClickListener(this);
        rlDeleteContinue.setOnClickListener(this);
        txtContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tapping the cancel row checks its button directly. Tapping the continue row only opens
        // the confirmation dialog, whose yes button checks it. With neither button checked, the
        // done button does nothing.
        switch (v.getId()) {
            case R.id.nb_delete_cancel:
                rbDeleteCancel.setChecked(true);
                break;
            case R.id.nb_delete_continue:
                showDeleteNBNoStripe();
                break;
            case R.id.delete_continue_done:
                if(rbDeleteContinue.isChecked()){
                    showDeleteDeviceMsg();
                }else if(rbDeleteCancel.isChecked()){
                    // Forwards the same three extras unchanged. This screen is not finished, so it
                    // stays on the back stack.
                    Intent intent =new Intent();
                    intent.putExtra("mac",mac);
                    intent.putExtra("imei",imei);
                    intent.putExtra("defaultCardID",defaultCardID);
                    intent.setClass(mContext, NewDeviceStripeCurrentPlanActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.nb_delete_button_bg:
            case R.id.nb_delete_backprox_button:
                finish();
                break;
            default:
                break;

        }
    }
        private void setupService() {
            // The same intent both starts and binds the service, so both carry buttonType -1.
            // BIND_AUTO_CREATE creates the service if it is not yet running.
            Intent intent = new Intent();
            intent.putExtra("buttonType", -1);
            intent.setClass(mContext, BleProfileService.class);
            startLocalService(mContext, intent);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        private void cancelService() {
            unbindService(mServiceConnection);
            // Cleared here because onServiceDisconnected is not called for an ordinary unbind.
            mService = null;
        }

        protected void waitSetDialog()
        {
            showWaitDialog();
            // 60 * 1000 = 60000 ms. If no cancelling event arrives first, the runnable posts the
            // cancel event after one minute.
            mHandler.postDelayed(cancelDialogRunnable,60*1000);
        }
    /**
     * Picks the server call by ownership. With no owner, the device is unbound by mac through
     * api/status/unbind with a body like {"mac":"…"}. Otherwise the share is removed by owner.id,
     * and the mac argument goes unused. Both callbacks delete the device locally, post a
     * NetMessageEvent, open the device list and finish only on a confirmed result. Every other
     * outcome just dismisses the wait dialog and leaves the screen open.
     */
    private void removeNBBound(String mac, final DeviceModel removeItem) {
        if (removeItem.owner == null) {
            // If building the JSON fails, the request is still sent, with an empty body.
            String requestBodyStr = "";
            try {
                JSONObject jo = new JSONObject();
                jo.put("mac", mac);
                requestBodyStr = jo.toString();
            } catch (JSONException jsonException) {
            }

            Api.updateDeviceInfo(mContext, "api/status/unbind", requestBodyStr, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    // Both checks must pass. A response that succeeds with another code, such as
                    // 204, takes the else branch and is treated as a failure.
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            String reqStr = response.body();
                            Gson gson = new Gson();
                            ResultMessageBean resultMessageBean;
                            resultMessageBean = gson.fromJson(reqStr, ResultMessageBean.class);
                            // A body without a result counts as a rejected request, so nothing is
                            // deleted locally.
                            if (resultMessageBean == null || resultMessageBean.getResult() == null) {
                                cancelWaitDialog();
                                return;
                            }
                            LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                            // The local row is deleted only after the server confirms. The event
                            // carries the stored item's mac, not the mac argument.
                            deviceModelDao.delete(removeItem);
                            NetMessageEvent event = new NetMessageEvent();
                            event.setRequest("request unbound nb device ");
                            event.setMacAddress(removeItem.mac);
                            EventBus.getDefault().post(event);
                            Intent intent = new Intent(activity, NewDeviceListActivity.class);
                            startActivity(intent);
                            finish();
                        }catch (JsonSyntaxException e) {
                            // A body that is not valid JSON for ResultMessageBean ends the wait
                            // without deleting anything.
                            cancelWaitDialog();
                        }
                    } else {
                        cancelWaitDialog();
                    }
                }


                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    cancelWaitDialog();
                }
            });
        } else {
            // Removes a shared device by its owner's id instead of unbinding it by mac.
            Api.removeShareDeviceById(mContext, removeItem.owner.id, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            String reqStr = response.body();
                            Gson gson = new Gson();
                            ResultMessageBean resultMessageBean;
                            resultMessageBean = gson.fromJson(reqStr, ResultMessageBean.class);
                            if (resultMessageBean == null || resultMessageBean.getResult() == null) {
                                cancelWaitDialog();
                                return;
                            }
                            LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                            deviceModelDao.delete(removeItem);
                            NetMessageEvent event = new NetMessageEvent();
                            event.setRequest("request unbound nb device ");
                            event.setMacAddress(removeItem.mac);
                            EventBus.getDefault().post(event);
                            Intent intent = new Intent(activity, NewDeviceListActivity.class);
                            startActivity(intent);
                            finish();
                        }catch (JsonSyntaxException e) {
                            cancelWaitDialog();
                        }
                    } else {
                        cancelWaitDialog();
                    }
                }


                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    cancelWaitDialog();
                }
            });
        }
            // Runs right after the request is issued, before either callback can fire.
            showWaitDialog();
    }
        /**
         * Retrofit version of the same success handling. The converter has already parsed the
         * body, so there is no JSON error path here. Retrofit gives a null body for unsuccessful
         * responses, which falls into the early-cancel branch.
         */
        private Callback<ResultMessageBean> removeDeviceCallback(final DeviceModel removeItem) {
            return new Callback<ResultMessageBean>() {
                @Override
                public void onResponse(Call<ResultMessageBean> call, retrofit2.Response<ResultMessageBean> response) {
                    ResultMessageBean resultMessageBean;
                    resultMessageBean = response.body();
                    if (resultMessageBean == null || resultMessageBean.getResult() == null){
                        cancelWaitDialog();
                        return;
                    }
                    LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                    deviceModelDao.delete(removeItem);
                    // Notify listeners that the device was unbound
                    NetMessageEvent event = new NetMessageEvent();
                    event.setRequest("request unbound nb device ");
                    event.setMacAddress(removeItem.mac);
                    EventBus.getDefault().post(event);
                    Intent intent = new Intent(activity, NewDeviceListActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailure(Call<ResultMessageBean> call, Throwable t) {
                    cancelWaitDialog();
                }
            };
       }

    /**
     * Each call builds a new dialog and replaces the field. Yes checks the continue button, whose
     * listener then unchecks cancel. No closes the whole screen, not just the dialog.
     */
    private void showDeleteNBNoStripe() {
        deleteConfirmDialog = new SelfNoTitleDoubleButtonDeleteDialog(mContext);
        deleteConfirmDialog.setMessage(R.string.after_removing);
        deleteConfirmDialog.setYesOnclickListener(R.string.button_continue, new SelfNoTitleDoubleButtonDeleteDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                deleteConfirmDialog.dismiss();
                rbDeleteContinue.setChecked(true);
            }
        });
        deleteConfirmDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDeleteDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                deleteConfirmDialog.dismiss();
                finish();
            }
        });
        deleteConfirmDialog.show();
    }

    /**
     * Final confirmation before removal. Cancel only closes this dialog and keeps the current
     * selection.
     */
    private void showDeleteDeviceMsg() {
        DeleteDeviceButtonDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        DeleteDeviceButtonDialog.setMessage(R.string.del_device_dialog);
        DeleteDeviceButtonDialog.setYesOnclickListener(R.string.delete_button, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            public void onYesClick() {
                // deleteConfirmDialog is only created by showDeleteNBNoStripe, which runs when the
                // continue row is tapped; the continue button can also become checked without that
                // dialog, so it may not exist here.
                if (deleteConfirmDialog != null) {
                    deleteConfirmDialog.dismiss();
                }
                // Uses the mac extra and the DeviceModel loaded in initData. removeNBBound shows
                // the wait dialog itself.
                removeNBBound(mac, mainDevice);
                DeleteDeviceButtonDialog.dismiss();
            }
        });
        DeleteDeviceButtonDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            public void onNoClick() {
                DeleteDeviceButtonDialog.dismiss();
            }
        });
        DeleteDeviceButtonDialog.show();
    }
}
