/*
 * Shows the user's devices as a RecyclerView of BleConnStateData rows and keeps it in step with
 * EventBus events. State events merge a row by address, the list event replaces list and nbList
 * from NewDeviceListActivity, and unbind results remove rows. Deleting a plain row posts an unbind
 * request and waits for its result event. Deleting an NB row finds its DeviceModel by IMEI and
 * either opens DeviceDelStripeActivity or calls the server, then removes it from nbList, the
 * database and the adapter. Pending push messages stored in SharedPreferences appear as one-shot
 * dialogs.
 */
package com.dalnero.cube.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.cube.R;
import com.dalnero.cube.adapter.widget.MyListViewUtils;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.newAdpater.ItemAdapter;
import com.dalnero.cube.newAdpater.ItemTouchHelperCallback;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.newUI.NewTutorialsActivity;
import com.dalnero.cube.ui.ActionSheetDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.SelfSingleImageDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.cube.utility.bean.ResultMessageBean;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.ui.device.DeviceDelStripeActivity;
import com.dalnero.nbiot.ui.device.NBWaitOverWaitMessageActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Registered with the adapter as its delete listener, so the adapter's delete buttons and item
 * clicks arrive at onDeleteItem and onClickItem.
 */
public class DevicesListFragmentNew extends Fragment implements ItemAdapter.DeleteButtonListener ,MyListViewUtils.LoadListener  {

    /**
     * Set in onCreate by a cast, so the host must be a NewDeviceListActivity or the cast throws
     * ClassCastException.
     */
    public NewDeviceListActivity mActivity;
    /**
     * Rows handed to the adapter; "request update devices list" replaces this reference with
     * whatever the activity's getDevicesList returns.
     */
    private List<BleConnStateData> list;
    /**
     * DeviceModel records searched by IMEI when an NB row is deleted; empty until the first
     * "request update devices list" event fills it.
     */
    private List<DeviceModel> nbList;
    private static final String TAG = "NewDevicesListFragment";
    private RecyclerView mRecyclerView;
    private TextView mNodeviceTxt;
    private ImageView mNodevice;
    private ItemAdapter mDeviceListAdapter;
    private boolean isEditdevice = false;
    private DeviceModelDao deviceModelDao;
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private  SelfSingleImageDialog selfSingleImageDialog;
    /**
     * deleteConfirmDialog is reused for both plain and NB delete confirmations; it is kept in a
     * field so the anonymous button listeners can dismiss it.
     */
    private SelfNoTitleDoubleButtonDialog deleteConfirmDialog, selNoTitleDoubleButtonDialog;

    /**
     * Must run after onCreate has set mActivity, because the DAO is built from that context.
     */
    private void initData() {
        deviceModelDao = new DeviceModelDao(mActivity);
        nbList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_deviceslist_new, container, false);

        mNodeviceTxt = view.findViewById(R.id.features_nodevice);
        mNodevice =  view.findViewById(R.id.listview_divide_line);
        // Starts empty; rows appear only once state or list events arrive.
        list = new ArrayList<BleConnStateData>();

        initData();

        mRecyclerView =  view.findViewById(R.id.recyclerView);
        // mActivity is already set here because onCreate runs before onCreateView.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(20));

        mDeviceListAdapter = new ItemAdapter(mActivity);
        mDeviceListAdapter.setList(list);
        mRecyclerView.setAdapter(mDeviceListAdapter);

        // drag and swipe handling for list items
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(mDeviceListAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);



        mDeviceListAdapter.setDeleteButtonListener(this);

        TextView troubleshoot = view.findViewById(R.id.tv_problem);
        troubleshoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, NewTutorialsActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void PullLoad() {

    }

    @Override
    public void onLoad() {

    }


    /**
     * Registration here pairs with unregistration in onDestroy, so events are received for the
     * fragment's whole lifetime, not only while its view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Eventbus open
        EventBus.getDefault().register(this);
        mActivity = (NewDeviceListActivity) getActivity();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Eventbus close
        EventBus.getDefault().unregister(this);
    }


    /**
     * Runs on the main thread, so it can show dialogs directly. For a phone push it shows the
     * wait-over dialog if one is pending, otherwise the stored push message, and in both cases it
     * marks messages on the activity. An activation push is passed on to the activity's alert.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        String action = event.getRequest();
        if (action == null)
            return;

        if ( "request NB FCM push phone".equals(action) ) {
            if ( !showWaitOverActivity() )
                showNBPushMessage();
            mActivity.showMessageMark();
        } else if ( "request NB FCM push activation".equals(action) ) {
            mActivity.popActivationAlertActivity();
        }
    }

    /**
     * Dispatches NetMessageEvent by its request string on the main thread; a null request is
     * ignored, and so is any string that no branch matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent event) {

        String action = event.getRequest();
        if (action == null)
            return;

        if ( "request update device state".equals(action) ) {
            // Both state-update actions merge the event's row into list by address and then hand
            // list back to the adapter; an event without data changes nothing.
            BleConnStateData bleConnStateData = event.getBleConnStateData();
            if ( bleConnStateData != null ) {
                updateList(event.getBleConnStateData());
                mDeviceListAdapter.setList(list);
            }
        }

        else if ( "EVENTBUS_REQUEST_NB_UPDATE_DEVICE_STATE".equals(action) ) {
            BleConnStateData bleConnStateData = event.getBleConnStateData();
            if ( bleConnStateData != null ) {
                updateList(event.getBleConnStateData());
                mDeviceListAdapter.setList(list);
            }
        }

        // 修改当前list,传递新的list
        else if ( "request update devices list".equals(action) ) {
            // Replaces both lists with the activity's copies and toggles the empty state: with 0
            // rows the "no device" text shows and the RecyclerView hides; otherwise the reverse.
            // mNodevice is hidden in both cases.
            list = mActivity.getDevicesList();
            nbList = mActivity.getNBDevicesList();
            mDeviceListAdapter.setList(list);
            if ( list.size() == 0) {
                mNodeviceTxt.setVisibility(View.VISIBLE);
                mNodevice.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                mNodeviceTxt.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mNodevice.setVisibility(View.GONE);
            }
        }

        else if ( "result unbound device".equals(action) ) {
            // Only a result of 0 removes the row; arg1 holds the position that onDeleteItem put in
            // the request.
            if ( event.getResult() == 0 ) {
                removeRecordedDevices(event.getArg1(), event.getMacAddress()); // delete item
            }
        }

        else if ( "result unbound device auto sync device".equals(action) ) {
            if ( event.getResult() == 0 ) {
                // This result carries only a MAC address, so the row is removed by address instead
                // of by position.
                removeRecordedDevices(event.getMacAddress());
                Log.i("softdfu2", "containsA EVENTBUS_RESULT_UNBOUND_DEVICE_AUTO: "+event.getMacAddress());

            }
        }

        else if ( "result broadcast fcm info".equals(action) ) {
            // Handled like a state update: the row is merged by address, or appended when its
            // address is new.
            BleConnStateData bleConnStateData = event.getBleConnStateData();
            if ( bleConnStateData != null ) {
                updateList(event.getBleConnStateData());
                mDeviceListAdapter.setList(list);
            }
        }

        else if ( "cube result delete more device".equals(action) ) {
            // no action needed
        }

    }

    /**
     * Removes the row from the adapter by position and from list by address, then applies the same
     * empty-state visibility rules as the list-update event.
     */
    private void removeRecordedDevices(int position, String mac){
        mDeviceListAdapter.removeDevice(position);
        removeList(mac);

        if ( list.size() == 0) {
            mNodeviceTxt.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mNodevice.setVisibility(View.GONE);
        } else {
            mNodeviceTxt.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mNodevice.setVisibility(View.GONE);
        }
    }

    /**
     * Removes by address through the adapter only, then decides the empty state from the size of
     * list.
     */
    private void removeRecordedDevices(String mac){
        mDeviceListAdapter.removeDevice(mac);
        if ( list.size() == 0) {
            mNodeviceTxt.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mNodevice.setVisibility(View.GONE);
        } else {
            mNodeviceTxt.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mNodevice.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDeleteItem(int position, final String mac) {
        deleteConfirmDialog = new SelfNoTitleDoubleButtonDialog(getActivity());
        deleteConfirmDialog.setMessage(R.string.del_device_dialog);
        deleteConfirmDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                NetMessageEvent netMessageEvent = new NetMessageEvent();
                netMessageEvent.setRequest("request unbound device");
                netMessageEvent.setMacAddress(mac);
                netMessageEvent.setArg1(position);

                EventBus.getDefault().post(netMessageEvent);

                deleteConfirmDialog.dismiss();
            }
        });
        deleteConfirmDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                deleteConfirmDialog.dismiss();
            }
        });
        deleteConfirmDialog.show();

    }

    @Override
    public void onDeleteItem(int position, String mac, final String imei) {
        DeviceModel deviceModel = getNBListDeviceModel(imei);
        if (deviceModel != null){
            if (deviceModel.nbCurrentSubscription != null && (deviceModel.nbCurrentSubscription.isCanceled == null || !deviceModel.nbCurrentSubscription.isCanceled) && !"canceled".equals(deviceModel.nbCurrentSubscription.status)) {
                Intent intent = new Intent(mActivity, DeviceDelStripeActivity.class);
                intent.putExtra("imei", imei);
                intent.putExtra("mac", mac);
                startActivity(intent);
            }else {
                showDeleteNBNoStripe(position, mac,deviceModel);
            }
        }
    }

    @Override
    public void onClickItem(String address) {
        Log.i(TAG, "onClickItem: " + address);
        // getListDevice returns null when the address is not in list, and that null is passed to
        // enterMainActivity unchanged.
        mActivity.enterMainActivity(getListDevice(address));
    }
    @Override
    public void onClickItem(String address, String imei) {
        LogUtils.i(TAG, "onClickItem: " + address);
        // NB rows are opened by IMEI and address instead of by a list entry.
        mActivity.enterNBTrackerMapActivity(imei, address);
    }

    /**
     * Linear search by address. On a match, it copies the stored isInSafePlace flag (as 1 or 0)
     * onto the incoming item and replaces the old row at that index. Otherwise it appends the
     * item. For example, with rows [A, B], an update for B replaces index 1, and one for C makes
     * the size 3.
     */
    private void updateList(BleConnStateData item) {
        for ( int i = 0; i < list.size(); i++ ) {
            BleConnStateData entity = list.get(i);
            if ( entity.getAddress().equals(item.getAddress()) ) {

                // Looks up by the existing row's IMEI rather than the incoming item's; when no
                // DeviceModel is found, the incoming item keeps whatever safe-place value it
                // already had.
                DeviceModel deviceModel = deviceModelDao.queryByImei(entity.getImei());

                if ( deviceModel != null )
                    item.setIsInSafePlace(deviceModel.isInSafePlace ? 1 : 0);

                list.set(i, item);

                return;
            }
        }


        // not found add dose not exist item
        list.add(item);
    }

    /**
     * Removes only the first row whose address matches; an unknown address leaves list unchanged.
     */
    private void removeList(String address) {

        for ( int i = 0; i < list.size(); i++ ) {
            if ( list.get(i).getAddress().equals(address)) {
                list.remove(i);
                break;
            }
        }
    }

    /**
     * Returns the first row with this address, or null when none matches.
     */
    BleConnStateData getListDevice(final String address) {

        for ( int i = 0; i < list.size(); i++ ) {
            if ( list.get(i).getAddress().equals(address)) {
                return list.get(i);
            }
        }

        return null;
    }

    /**
     * imei must be non-null, because equals is called on it; returns null when nothing matches.
     */
    private DeviceModel getNBListDeviceModel(String imei) {
        DeviceModel deviceModel;
        for ( int i = 0; i < nbList.size(); i++ ) {
            deviceModel = nbList.get(i);

            if ( imei.equals(deviceModel.imei) ) {
                return deviceModel;
            }
        }
        return null;
    }

    /**
     * Order: the in-memory model, then the database row, then the visible row, and last the event
     * that asks other components to unbind by MAC.
     */
    private void removeNBList(int position, DeviceModel deviceModel) {
        nbList.remove(deviceModel);   // 删除bean数据
        deviceModelDao.delete(deviceModel); // 删除sql数据
        removeRecordedDevices(position, deviceModel.mac);   // 删除RecyclerView item
        NetMessageEvent event = new NetMessageEvent();      // 发送事件通知解绑
        event.setRequest("request unbound nb device ");
        event.setMacAddress(deviceModel.mac);
        EventBus.getDefault().post(event);
    }

    /**
     * A device with no owner is unbound through "api/status/unbind" with the body {"mac": mac}; a
     * shared device has its share removed by the owner's id. Either way removeNBList runs only for
     * a successful HTTP 200 whose body parses to a ResultMessageBean with a non-null result. Any
     * other outcome, including a parse error, leaves the list unchanged without feedback.
     */
    private void removeNBBound(final int position, final String mac, final DeviceModel deviceModel) {
        if (deviceModel.owner == null) {     // 如果设备属于自己，解绑
            // Stays "" if building the JSON throws, and that empty body is still sent.
            String res = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mac", mac);
                res = jsonObject.toString();
            } catch (JSONException ignored) {}
            Api.updateDeviceInfo(mActivity, "api/status/unbind", res, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if ( response.isSuccessful() ) {
                        if ( response.code() == 200 ) {
                            try {
                                Gson gson = new Gson();
                                ResultMessageBean result = gson.fromJson(response.body(), ResultMessageBean.class);
                                if (result != null && result.getResult() != null) {
                                    LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                                    removeNBList(position, deviceModel);

                                }
                            } catch (JsonSyntaxException e) {
                            }
                        }
                    }
                }
            });

        } else {    // 如果设备共享，取消共享
            Api.removeShareDeviceById(mActivity, deviceModel.owner.id, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if ( response.isSuccessful() ) {
                        if ( response.code() == 200 ) {
                            try {
                                Gson gson = new Gson();
                                ResultMessageBean result = gson.fromJson(response.body(), ResultMessageBean.class);
                                if (result != null && result.getResult() != null) {
                                    LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                                    removeNBList(position, deviceModel);

                                }
                            } catch (JsonSyntaxException e) {
                            }
                        }
                    }
                }
            });
        }
    }

    // 删除设备的回调
    private Callback<ResultMessageBean> removeDeviceCallback(final int position, final DeviceModel deviceModel) {
        return new Callback<ResultMessageBean>() {      // 异步消息
            @Override
            public void onResponse(Call<ResultMessageBean> call, retrofit2.Response<ResultMessageBean> response) {
                ResultMessageBean result = response.body();
                if ( result != null && result.getResult() != null ) {
                    LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                    removeNBList(position, deviceModel);
                }
            }

            @Override
            public void onFailure(Call<ResultMessageBean> call, Throwable t) {
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( !showWaitOverActivity() )
            showNBPushMessage();

        LogUtils.i(TAG, "onResumeA ShowOpenLocationPermissions");
        LogUtils.i(TAG, "onResumeA showCanLocationDialog");
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The dialog is dismissed before the network call starts, so it is not left open while the
     * request is in flight.
     */
    private void showDeleteNBNoStripe(final int position, final String mac, final DeviceModel deviceModel) {
        deleteConfirmDialog = new SelfNoTitleDoubleButtonDialog(getActivity());
        deleteConfirmDialog.setMessage(R.string.del_device_dialog);
        deleteConfirmDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                deleteConfirmDialog.dismiss();
                removeNBBound(position, mac, deviceModel);
            }
        });
        deleteConfirmDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                deleteConfirmDialog.dismiss();
            }
        });
        deleteConfirmDialog.show();
    }

    /**
     * Builds a two-item action sheet sharing one listener that tells the items apart by the which
     * value it receives; which equal to 1 unbinds through removeNBBound.
     */
    private void showDeleteNBStripe(final int position, final String mac, final DeviceModel deviceModel) {
        String[] items;
        items = new String[]{getString(R.string.del_nb_device_dialog),
                getString(R.string.del_nb_device_continue)};

        ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                if ( which == 1 ) {
                    removeNBBound(position, mac, deviceModel);
                }
                if (which == 2) {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", deviceModel.imei);
                    startActivity(intent);
                }
            }
        };
        new ActionSheetDialog(getActivity())
                .builder()
                .setCancelable(true)
                .setTitle(getString(R.string.del_nb_device_title))
                .setCanceledOnTouchOutside(true)
                .addSheetItem(items[0], ActionSheetDialog.SheetItemColor.Red, listener)
                .addSheetItem(items[1], ActionSheetDialog.SheetItemColor.Blue, listener)
                .show();
    }

    /**
     * Shows the stored NB push message once. An empty stored value returns early, any dialog still
     * showing is dismissed first, and the key is cleared before the new dialog opens, so the same
     * message is not shown again.
     */
    private void showNBPushMessage() {
        String nbPushMsg = SharedPreferencesHelper.getInstance().getString("KEY_NB_PUSH_MSG");

        LogUtils.d(TAG, "onResume read msg: " + nbPushMsg);

        if ( "".equals(nbPushMsg) )
            return;

        // dismiss & destroy previous dialog
        if ( selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing() ) {
            selfNoTitleSingleButtonDialog.dismiss();
            selfNoTitleSingleButtonDialog = null;
        }

        SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_MSG", "");

        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(getActivity());
        selfNoTitleSingleButtonDialog.setMessage(nbPushMsg);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();

            }
        });
        selfNoTitleSingleButtonDialog.show();
    }


    /**
     * Returns true and shows the image dialog only when the stored text contains "The wait is
     * over!"; the key is cleared first so it shows once. "How to" opens
     * NBWaitOverWaitMessageActivity with the URL from resources. Otherwise it returns false and
     * leaves the key as it was.
     */
    private boolean showWaitOverActivity() {
        String pushMsg = SharedPreferencesHelper.getInstance().getString("KEY_NB_PUSH_WAIT_OVER_MSG");
        if ( pushMsg.contains("The wait is over!")) {
            SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_WAIT_OVER_MSG", "");
            // dismiss & destroy previous dialog
            if ( selfSingleImageDialog != null && selfSingleImageDialog.isShowing() ) {
                selfSingleImageDialog.dismiss();
                selfSingleImageDialog = null;
            }

            selfSingleImageDialog = new SelfSingleImageDialog(mActivity);
            selfSingleImageDialog.setHowToOnclickListener(new SelfSingleImageDialog.onHowToOnclickListener() {
                @Override
                public void onHowToClick() {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, NBWaitOverWaitMessageActivity.class);
                    intent.putExtra("url", getResources().getString(R.string.nb_wait_over_url));
                    startActivity(intent);
                    selfSingleImageDialog.dismiss();
                }
            });
            selfSingleImageDialog.setYesOnclickListener(R.string.ok, new SelfSingleImageDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    selfSingleImageDialog.dismiss();

                }
            });

            selfSingleImageDialog.show();
            return true;
        }

        return false;
    }
}
