/*
 * Shows the user's bound devices in a swipeable, reorderable list and handles taps, swipe deletes
 * and long-press edit mode. Device data arrives through main-thread EventBus events. A full list
 * reload is reordered by an address order saved in SharedPreferences, and a single-device state
 * update is merged into the fragment's list by address. A BLE delete posts an unbind request and
 * removes the row only when the result event comes back; an NB delete either opens a subscription
 * screen or calls the server and then removes the row locally. The bottom bar opens the Zendesk
 * ticket list or help center, chosen by a stored unread-ticket count that push events refresh.
 */
package com.dalnero.cube.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.cube.R;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.draglist.DragTouchAdapter;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.ui.ActionSheetDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.SelfSingleImageDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.cube.utility.bean.ResultMessageBean;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.ui.device.DeviceDelStripeActivity;
import com.dalnero.nbiot.ui.device.NBWaitOverWaitMessageActivity;
import com.dalnero.nbiot.utils.JSONUtils;
import com.dalnero.nbiot.utils.PushUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.lzy.okgo.model.Response;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemLongClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

import zendesk.configurations.Configuration;
import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.ViewArticleActivity;
import zendesk.support.requestlist.RequestListActivity;

/**
 * All user actions on the list land here: adapter delete and click callbacks, the swipe list's
 * item click, the host activity's edit-button callback and the bottom bar's click listener.
 */
public class DevicesDragListFragment extends Fragment implements
        DragTouchAdapter.DeleteButtonListener,
        OnItemClickListener,
        NewDeviceListActivity.OnDeviceListener, View.OnClickListener {
	
	private static final String TAG = "DevicesDragListFragment";

	/**
	 * Both the BLE and the NB delete flows create a new dialog into this one field. Their button
	 * listeners dismiss through the field, so they act on the most recently created dialog.
	 */
	private SelfNoTitleDoubleButtonDialog deleteConfirmDialog;
	/**
	 * Set in onCreate by casting getActivity(). It supplies the context for the DAO, dialogs,
	 * preferences and API calls, and it carries out navigation and edit-mode display.
	 */
	public NewDeviceListActivity mActivity;
    private TextView mNodeviceTxt;
    private ImageView mNodevice;

    private SwipeRecyclerView mRecyclerView;
    protected RecyclerView.ItemDecoration mItemDecoration;
    private DragTouchAdapter mDeviceListAdapter;
    private FrameLayout sendesk_msg_tx;
    /**
     * The fragment's working copy of the rows. Swipe-menu and item-click positions index into it,
     * the move listener swaps entries in it, and saveSortedOrder persists its order. It is created
     * empty in onCreateView and replaced on each "request update devices list" event.
     */
    private List<BleConnStateData> list;
    private DeviceModelDao deviceModelDao;
    /**
     * NB device models taken from the activity on each full reload. The NB delete path searches it
     * by IMEI, so it is empty until the first reload event arrives.
     */
    private List<DeviceModel> nbList;

    /**
     * These dialog fields are kept so that a newer push message can dismiss a dialog that is still
     * showing before it builds a replacement.
     */
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private SelfNoTitleDoubleButtonDialog selNoTitleDoubleButtonDialog;
    private SelfSingleImageDialog selfSingleImageDialog;

    /**
     * True while the list is in edit mode. Device state events still update the fragment's list
     * but do not push it to the adapter, so incoming events cannot reorder or replace rows under
     * the user. It is set by a long press and cleared in onEditeDevice and onPause.
     */
    private boolean isEditdevice = false;
    
    /**
     * The DAO is built from mActivity, so this must run after onCreate has set that field;
     * onCreateView calls it.
     */
    private void initData() {
        deviceModelDao = new DeviceModelDao(mActivity);
        nbList = new ArrayList<>();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_deviceslist_new, container, false);
 		mNodeviceTxt = view.findViewById(R.id.features_nodevice);
        mNodevice = view.findViewById(R.id.listview_divide_line);

        // The list is created before the adapter so that the first notifyDataSetChanged below
        // receives an empty list rather than null.
        list = new ArrayList<BleConnStateData>();
        
        initData();

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(20));

        mRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        mRecyclerView.setOnItemMoveListener(onItemMoveListener);
        sendesk_msg_tx =  view.findViewById(R.id.ll_bottom_bar);
        sendesk_msg_tx.setOnClickListener(this);
        mRecyclerView.setOnItemMenuClickListener(mItemMenuClickListener);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // The built-in long-press drag and swipe-to-dismiss are switched off, which leaves long
        // press free to enter edit mode in the listener below.
        mRecyclerView.setLongPressDragEnabled(false);
        mRecyclerView.setItemViewSwipeEnabled(false);
        mDeviceListAdapter = new DragTouchAdapter(mActivity, mRecyclerView);
        mRecyclerView.setOnItemClickListener(this);
        // A long press on any row turns on edit controls in both the activity and the adapter. It
        // also sets isEditdevice, which blocks row taps and stops state events from calling
        // setList.
        mRecyclerView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int adapterPosition) {
                mActivity.setShow(true);
                mDeviceListAdapter.SetShowState(true);
                isEditdevice = true;
            }
        });
        mRecyclerView.setAdapter(mDeviceListAdapter);
        mDeviceListAdapter.notifyDataSetChanged(list);
        // Registers this fragment as the activity's edit listener, so onEditeDevice runs when the
        // user finishes editing.
        mActivity.setEditButtonListener(this);
        mDeviceListAdapter.setDeleteButtonListener(this);
        return view;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Registration lasts from onCreate until onDestroy, so events are delivered while the
		// fragment is paused as well. Handlers are marked ThreadMode.MAIN and therefore run on the
		// main thread.
		EventBus.getDefault().register(this);
		// The cast throws ClassCastException unless the host is a NewDeviceListActivity; every
		// later call to mActivity depends on this.
		mActivity = (NewDeviceListActivity) getActivity();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

    /**
     * Dispatches on the request string. A null request, or any string not listed here, is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        String request = event.getRequest();
        if (request == null) {
            return;
        }

        if ("request NB FCM push phone".equals(request)) { //收到NB的push, 弹出text msg
            // A pending wait-over message takes priority. The stored text message is shown only
            // when no wait-over dialog was opened; otherwise it stays stored until the next
            // onResume or push.
            if (! showWaitOverActivity()) {
                showNBPushMessage();
            }
            // The message mark is shown whether or not a dialog opened.
            mActivity.showMessageMark();
        } else if ("request NB FCM push activation".equals(request)) { //收到NB的push, 弹出激活push
            mActivity.popActivationAlertActivity();
        } else if ("request FCM push zendesk ticket".equals(request)) { //客服回复的push, 刷新未读工单数
            getZendeskMsg();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NetMessageEvent event) {
        String request = event.getRequest();
        if (request == null) {
            return;
        } else if ("request update device state".equals(request)) {
            if (event.getBleConnStateData() != null) {
                updateList(event.getBleConnStateData());
                if (!isEditdevice) {
                    mDeviceListAdapter.setList(list);
                }
            }
        } else if ("EVENTBUS_REQUEST_NB_UPDATE_DEVICE_STATE".equals(request)) {
            if (event.getBleConnStateData() != null) {
                updateList(event.getBleConnStateData());
                if (!isEditdevice) {
                    mDeviceListAdapter.setList(list);
                }
            }
        } else if ("request update devices list".equals(request)) {
            // In edit mode a full reload is dropped, not deferred. The next reload event outside
            // edit mode rebuilds the list from the activity.
            if (!isEditdevice) {
                // The activity's device list is reordered by the saved address order before it
                // reaches the adapter. nbList is refreshed at the same moment, so NB lookups match
                // the rows shown.
                list = loadSortedOrder(mActivity.getDevicesList());
                nbList = mActivity.getNBDevicesList();
                mDeviceListAdapter.setList(list);
                // An empty list hides the recycler and shows the no-device text. In both branches
                // the divider image is hidden.
                if (list.size() == 0) {
                    mNodeviceTxt.setVisibility(View.VISIBLE);
                    mNodevice.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mNodeviceTxt.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mNodevice.setVisibility(View.GONE);
                }
            }
        } else if ("result unbound device".equals(request)) {
            // The row is removed only when the result is 0. arg1 is used as the adapter position,
            // and onDeleteItem puts the row position in arg1 of its request; for example, deleting
            // row 3 posts arg1 = 3, and a result carrying 3 removes adapter row 3.
            if (event.getResult() == 0) {
                removeRecordedDevices(event.getArg1(), event.getMacAddress());
            }
        } else if ("result unbound device auto sync device".equals(request)) {
            // This auto-sync variant carries no usable position, so the row is removed by MAC
            // address alone.
            if (event.getResult() == 0) {
                removeRecordedDevices(event.getMacAddress());
                Log.i("softdfu2", "containsA EVENTBUS_RESULT_UNBOUND_DEVICE_AUTO: " + event.getMacAddress());
            }
        } else if ("result broadcast fcm info".equals(request)) {
            if (event.getBleConnStateData() != null) {
                updateList(event.getBleConnStateData());
                if (!isEditdevice) {
                    mDeviceListAdapter.setList(list);
                }
            }
        } else if ("cube result delete more device".equals(request)) {

        }
	}

    /**
     * The adapter row is removed by position, but the fragment list is searched by MAC. The
     * empty-state check then reads the fragment list.
     */
    private void removeRecordedDevices(int position, String mac) {
        mDeviceListAdapter.removeDevice(position);
        removeList(mac);
        if (list.size() == 0) {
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
     * Removes the row from the adapter and from the fragment list, by MAC. The empty check then
     * reads the fragment list.
     */
    private void removeRecordedDevices(String mac) {
        mDeviceListAdapter.removeDevice(mac);
        removeList(mac);
        if (list.size() == 0) {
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
     * The BLE delete path. Confirming only posts "request unbound device" with the MAC and the row
     * position; the row stays until a "result unbound device" event with result 0 arrives.
     */
    @Override
    public void onDeleteItem(final int position, final String mac) {
        deleteConfirmDialog = new SelfNoTitleDoubleButtonDialog(getActivity());
        deleteConfirmDialog.setMessage(R.string.del_device_dialog);
        deleteConfirmDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                NetMessageEvent eventPack = new NetMessageEvent();
                eventPack.setRequest("request unbound device");
                eventPack.setMacAddress(mac);
                eventPack.setArg1(position);
                EventBus.getDefault().post(eventPack);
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

    /**
     * The NB delete path. The model is looked up by IMEI in nbList, and if no model matches,
     * nothing happens.
     */
    @Override
    public void onDeleteItem(final int position, final String mac, final String imei) {
        final DeviceModel deviceModel = getNBListDeviceModel(imei);
        if (deviceModel != null) {
            // A subscription counts as active when it exists, isCanceled is null or false, and
            // status is not "canceled". For example, isCanceled null with status "active" opens
            // DeviceDelStripeActivity with imei and mac. Status "canceled", or no subscription at
            // all, leads to the plain confirm dialog.
            if (deviceModel.nbCurrentSubscription != null &&
                    (deviceModel.nbCurrentSubscription.isCanceled == null ||
                            !deviceModel.nbCurrentSubscription.isCanceled) &&
                    !"canceled".equals(deviceModel.nbCurrentSubscription.status)) { //(2)当有stripe订阅则
                Intent intent = new Intent(mActivity, DeviceDelStripeActivity.class);
                intent.putExtra("imei", imei);
                intent.putExtra("mac", mac);
                startActivity(intent);
            } else {
                showDeleteNBNoStripe(position, mac, deviceModel);
            }
        }
    }

    /**
     * Taps are ignored in edit mode. getListDevice returns null when the address is not in the
     * list, and that result is passed to the activity as it is.
     */
    @Override
    public void onClickItem(String address) {
        Log.i(TAG, "onClickItem: " + address);
        if (!isEditdevice) {
            mActivity.enterMainActivity(getListDevice(address));
        }
    }

    /**
     * The NB version opens the tracker map with both the IMEI and the address, also only outside
     * edit mode.
     */
    @Override
    public void onClickItem(String address, String imei) {
        LogUtils.i(TAG, "onClickItem: " + address);
        if (!isEditdevice) {
            mActivity.enterNBTrackerMapActivity(imei, address);
        }
    }

	/**
	 * The match is by address, and the incoming object replaces the stored entry whole. Before the
	 * swap, the safe-place flag is copied from the database model found by the stored entry's
	 * IMEI. An unknown address is appended without that lookup. For example, with [A, B], an event
	 * for B replaces index 1, and an event for C gives [A, B, C].
	 */
	private void updateList(BleConnStateData data) {
        for (int i = 0; i < list.size(); i++) {
            BleConnStateData sourceData = list.get(i);
            if (sourceData.getAddress().equals(data.getAddress())) {
                DeviceModel deviceModel = deviceModelDao.queryByImei(sourceData.getImei());
                if (deviceModel != null) {
                    data.setIsInSafePlace(deviceModel.isInSafePlace ? 1 : 0);
                }
                list.set(i, data);
                return;
            }
        }
        list.add(data);
	}

    //保存排序后的列表到SharedPreferences
    private void saveSortedOrder(List<BleConnStateData> list) {
        // 获取SharedPreferences
        SharedPreferences prefs = mActivity.getSharedPreferences("SortedPreferences", Context.MODE_PRIVATE);
        // Each address is written followed by a comma, so [B, A] is stored as "B,A,". apply()
        // commits the write in the background.
        SharedPreferences.Editor editor = prefs.edit();

        // 将排序顺序保存为字符串
        StringBuilder orderString = new StringBuilder();
        for (BleConnStateData item : list) {
            orderString.append(item.getAddress()).append(","); // 假设每个item都有一个唯一的id
        }
        // The key is "device_order" plus the value of DateUtil.readEmailID, so every such value
        // has its own saved order, which loadSortedOrder reads back under the same key.
        editor.putString("device_order"+DateUtil.readEmailID(mActivity), orderString.toString());
        editor.apply();
    }

    /**
     * 从SharedPreferences读取自定义排序的列表
     *
     * @param defaultList 默认顺序的列表
     * @return 自定义排序的列表
     */
    private List<BleConnStateData> loadSortedOrder(List<BleConnStateData> defaultList) {
        // The key must be built exactly as in saveSortedOrder. An empty default means no order has
        // been saved yet.
        SharedPreferences prefs = mActivity.getSharedPreferences("SortedPreferences", Context.MODE_PRIVATE);
        String orderString = prefs.getString("device_order"+DateUtil.readEmailID(mActivity), "");

        if (!orderString.isEmpty()) {
            List<BleConnStateData> sortedList = new ArrayList<>();
            // String.split drops trailing empty strings, so the trailing comma written by
            // saveSortedOrder adds no blank id.
            String[] ids = orderString.split(",");

            // 根据保存的顺序重新排列
            for (String id : ids) {
                for (BleConnStateData item : defaultList) {
                    if (item.getAddress().equals(id)) {
                        sortedList.add(item);
                        break;
                    }
                }
            }

            // 添加新增的项
            for (BleConnStateData item : defaultList) {
                if (!sortedList.contains(item)) {
                    sortedList.add(item);
                }
            }

            return sortedList;
        }
        // With no saved order the caller's own list object is returned, not a copy.
        return defaultList;
    }

    /**
     * Removes only the first entry whose address matches; when nothing matches, the list is
     * unchanged.
     */
    private void removeList(String data) {
        for (int i = 0; i < list.size(); i++) {
            BleConnStateData sourceData = list.get(i);
            if (sourceData.getAddress().equals(data)) {
                list.remove(i);
                break;
            }
        }
    }

    /**
     * A linear search by address that returns the stored object, or null when no entry matches.
     */
    BleConnStateData getListDevice(String address) {
        for (int i = 0; i < list.size(); i++) {
            BleConnStateData sourceData = list.get(i);
            if (sourceData.getAddress().equals(address)) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * A linear search of nbList by IMEI that returns null when no model matches.
     */
    private DeviceModel getNBListDeviceModel(String imei) {
	    for (int i = 0; i < nbList.size(); i++) {
            DeviceModel deviceModel = nbList.get(i);
            if (imei.equals(deviceModel.imei)) {
                return deviceModel;
            }
        }
        return null;
    }

    /**
     * The device is removed from memory, then from the local database, then from the visible list.
     * Finally an event carrying the MAC is posted so that other subscribers can react to the
     * unbind.
     */
    private void removeNBList(int position, DeviceModel dst) {
        nbList.remove(dst);
        deviceModelDao.delete(dst);

        removeRecordedDevices(position, dst.mac);

        NetMessageEvent eventPack = new NetMessageEvent();
        eventPack.setRequest("request unbound nb device ");
        eventPack.setMacAddress(dst.mac);
        EventBus.getDefault().post(eventPack);
    }

    /**
     * A device with no owner is unbound by posting {"mac": mac} to "api/status/unbind". A device
     * with an owner is removed through removeShareDeviceById with the owner's id. In both cases
     * local removal happens only after HTTP 200 and a body that parses to a bean with a non-null
     * result; any other outcome leaves the row in place.
     */
    private void removeNBBound(int position, String mac, DeviceModel deviceModel) {
        if (deviceModel.owner == null) {
            JSONObject jsonObjData = new JSONObject();
            String jsonStr = "";
            try {
                jsonObjData.put("mac", mac);
                jsonStr = jsonObjData.toString();
            } catch (JSONException e) {
            }
            Api.updateDeviceInfo(mActivity, "api/status/unbind", jsonStr, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            try {
                                // A body that does not parse as ResultMessageBean throws
                                // JsonSyntaxException, and the device is then kept.
                                ResultMessageBean msg = new Gson().fromJson(response.body(), ResultMessageBean.class);
                                if (msg != null && msg.getResult() != null) {
                                    LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                                    removeNBList(position, deviceModel);
                                }
                            } catch (JsonSyntaxException e) {
                            }
                        }
                    }
                }
            });
        } else {
            Api.removeShareDeviceById(mActivity, deviceModel.owner.id, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            try {
                                ResultMessageBean msg = new Gson().fromJson(response.body(), ResultMessageBean.class);
                                if (msg != null && msg.getResult() != null) {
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

    private Callback<ResultMessageBean> removeDeviceCallback(final int position, final DeviceModel deviceModel) {
        return new Callback<ResultMessageBean>() {

            @Override
            public void onResponse(Call<ResultMessageBean> call, retrofit2.Response<ResultMessageBean> response) {
                ResultMessageBean resultBean = response.body();
                if (resultBean != null && resultBean.getResult() != null) {
                    LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                    removeNBList(position, deviceModel);
                }
            }

            @Override
            public void onFailure(Call<ResultMessageBean> call, Throwable t) {
            }
        };
    }

    /**
     * Coming back to the screen shows push messages that were stored while it was hidden, with the
     * same wait-over-first priority as the push handler.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (! showWaitOverActivity()) { //收到NB的push, 弹出text msg
            showNBPushMessage();
        }

        LogUtils.i(TAG, "onResumeA ShowOpenLocationPermissions");
        LogUtils.i(TAG, "onResumeA showCanLocationDialog");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen hides edit controls in the adapter and activity and leaves edit mode,
        // keeping the dragged order as the edit button (onEditeDevice) does.
        mDeviceListAdapter.SetShowState(false);
        mActivity.setShow(false);
        if (isEditdevice) {
            saveSortedOrder(list);
        }
        isEditdevice = false;
    }

    /**
     * The NB confirm dialog is dismissed before the server call starts, and the row disappears
     * later, only if that call succeeds.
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

    private void showDeleteNBStripe(final int position, final String mac, final DeviceModel deviceModel) {
        String[] items = new String[]{
                getString(R.string.del_nb_device_dialog),
        getString(R.string.del_nb_device_continue)};
        ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                if (which == 1) {
                    removeNBBound(position, mac, deviceModel);
                }

                if (which == 2) {
                    Intent intent = new Intent();
                    intent.putExtra("mac", mac);
                    intent.putExtra("imei", deviceModel.imei);
                    DevicesDragListFragment.this.startActivity(intent);
                }
            }
        };
        new ActionSheetDialog(getActivity())
            .builder()
            .setCancelable(true)
            .setTitle(getString(R.string.del_nb_device_title))
            .setCanceledOnTouchOutside(true)
            .addSheetItem(items[0], ActionSheetDialog.SheetItemColor.Red, listener)
            .addSheetItem(items[1], ActionSheetDialog.SheetItemColor.Blue, listener).show();
    }

    /**
     * An empty stored string means no message is pending. The key is cleared before the dialog is
     * shown, so each message appears once even if the fragment resumes again.
     */
    private void showNBPushMessage() {
        String msg = SharedPreferencesHelper.getInstance().getString("KEY_NB_PUSH_MSG");
        LogUtils.d(TAG, "onResume read msg: " + msg);
        //1.将接收到的字符空，则不检测
        if ("".equals(msg)) {
            return;
        }
        //2.不为空则检测，清空键值
        if (selfNoTitleSingleButtonDialog != null) {
            if (selfNoTitleSingleButtonDialog.isShowing()) {
                selfNoTitleSingleButtonDialog.dismiss();
                selfNoTitleSingleButtonDialog = null;
            }
        }
        SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_MSG", "");
        //3.启动对话框显示提示
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(getActivity());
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
     * Returns true, and shows an image dialog, only when the stored wait-over text contains the
     * marker phrase. The key is cleared first so that the dialog is not shown again. Callers use
     * the return value to skip the plain text message.
     */
    private boolean showWaitOverActivity() {
        String msg = SharedPreferencesHelper.getInstance().getString("KEY_NB_PUSH_WAIT_OVER_MSG");
        if (msg.contains("The wait is over!")) {
            SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_WAIT_OVER_MSG", "");
            if (selfSingleImageDialog != null) {
                if (selfSingleImageDialog.isShowing()) {
                    selfSingleImageDialog.dismiss();
                    selfSingleImageDialog = null;
                }
            }
            selfSingleImageDialog = new SelfSingleImageDialog(mActivity);
            // The how-to button opens NBWaitOverWaitMessageActivity with the URL from the
            // nb_wait_over_url string resource, then closes the dialog.
            selfSingleImageDialog.setHowToOnclickListener(new SelfSingleImageDialog.onHowToOnclickListener() {
                @Override
                public void onHowToClick() {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, NBWaitOverWaitMessageActivity.class);
                    String url = getResources().getString(R.string.nb_wait_over_url);
                    intent.putExtra("url", url);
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
    
    /**
     * Every row gets one delete item on its right side, width taken from the dp_70 dimension and
     * height matching the row, so any swipe menu click means delete.
     */
    private SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
            int width = getResources().getDimensionPixelSize(R.dimen.dp_70);
            SwipeMenuItem deleteItem = new SwipeMenuItem(mActivity)
                    .setBackground(R.drawable.device_list_item_delete_shape)
                    .setImage(R.drawable.ic_action_delete)
                    .setText("删除")
                    .setTextColor(Color.WHITE)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            rightMenu.addMenuItem(deleteItem);// 添加菜单到右侧。
        }
    };

    /**
     * The menu is closed first so that it does not stay open after the row is removed. Only
     * right-side clicks are handled, and position indexes the fragment list.
     */
    private OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int position) {
            menuBridge.closeMenu();
            int direction = menuBridge.getDirection();
            int menuPosition = menuBridge.getPosition();
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                final BleConnStateData device = list.get(position);
                // A row is treated as BLE when its IMEI is empty, null, or equal to its address;
                // otherwise it is NB. The null test comes before getImei().equals, which keeps
                // that call from throwing. For example, an IMEI that differs from the address
                // takes the NB path.
                if ("".equals(device.getImei()) || null == device.getImei()
                        || device.getImei().equals(device.getAddress())) {
                    onDeleteItem(position, device.getAddress());
                } else {
                    onDeleteItem(position, device.getAddress(), device.getImei());
                }
            }
        }
    };

    /**
     * move item listener.
     */
    private OnItemMoveListener onItemMoveListener = new OnItemMoveListener() {
        @Override
        public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
            if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                return false;
            }
            int fromPosition = srcHolder.getAdapterPosition();
            int toPosition = targetHolder.getAdapterPosition();
            Collections.swap(list, fromPosition, toPosition);
            mDeviceListAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;// 返回true表示处理了并可以换位置，返回false表示你没有处理并不能换位置。
        }

        @Override
        public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {
        }
    };

    /**
     * item state change listener.
     */
    private OnItemStateChangedListener mOnItemStateChangedListener = new OnItemStateChangedListener() {
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState == OnItemStateChangedListener.ACTION_STATE_DRAG) {
                viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.white_pressed));
            }
        }
    };

    @Override
    public void onItemClick(View itemView, int position) {
        LogUtils.i(TAG, position + "onItemClick");
        if (isEditdevice) {
            return;
        }
            // position indexes the fragment list, the same list the swipe menu handler reads.
            BleConnStateData data = list.get(position);
            // Opens the device screen for BLE devices and the tracker map for NB devices, using
            // the IMEI rule above. Like onClickItem, taps are ignored in edit mode.
            if ("".equals(data.getImei()) || null == data.getImei() || data.getImei().equals(data.getAddress())) {
                mActivity.enterMainActivity(data);
            } else {
                mActivity.enterNBTrackerMapActivity(data.getImei(), data.getAddress());
            }

    }

    /**
     * Sets the identity from the stored cookie first. The help center opens only when Zendesk is
     * initialized and has an identity, with the contact-us button hidden on article screens;
     * otherwise the identity setup runs again and nothing opens.
     */
    private void openHelpCenter(final Context context) {
        setMsgZendeskLogin();
        if (Zendesk.INSTANCE.isInitialized() && Zendesk.INSTANCE.getIdentity() != null) {
            LogUtils.e("llll", Zendesk.INSTANCE.getIdentity().toString());
            final Configuration helpCenterConfig = ViewArticleActivity.builder()
                    .withContactUsButtonVisible(false)
                    .config();
            HelpCenterActivity.builder()
                    .show(context, helpCenterConfig);
        } else {
            setMsgZendeskLogin();
        }
    }

    /**
     * The value of the first stored cookie becomes the JwtIdentity. With no cookies, the method
     * returns before touching the identity or registering the push token.
     */
    public void setMsgZendeskLogin() {
        SPCookieStore spCookieStore = new SPCookieStore(mActivity);
        LogUtils.i(TAG, "spCookieStore==" + spCookieStore.getAllCookie().size());
        String Cookie = null;
        if (spCookieStore.getAllCookie().size() != 0) {
            Cookie = spCookieStore.getAllCookie().get(0).value();
        }
        if (Cookie == null) {
            return;
        }
        Zendesk.INSTANCE.setIdentity(new JwtIdentity(Cookie));

        //this registers the push token with your Zendesk instance
        PushUtils.registerWithZendesk();
    }

    /**
     * Does the same as setMsgZendeskLogin but without registering for push.
     */
    public void setJWT() {
        SPCookieStore spCookieStore = new SPCookieStore(mActivity);
        LogUtils.i(TAG, "spCookieStore==" + spCookieStore.getAllCookie().size());
        String Cookie = null;
        if (spCookieStore.getAllCookie().size() != 0) {
            Cookie = spCookieStore.getAllCookie().get(0).value();
        }
        if (Cookie == null) {
            return;
        }
        Zendesk.INSTANCE.setIdentity(new JwtIdentity(Cookie));
    }

    /**
     * When Zendesk is not ready, this only sets up the identity, so the ticket list opens on a
     * later tap.
     */
    public void openTikets() {
        if (Zendesk.INSTANCE.isInitialized() && Zendesk.INSTANCE.getIdentity() != null) {
            RequestListActivity.builder().show(getActivity());
        } else {
            setMsgZendeskLogin();
        }
    }

    //GetZendesk Ticket Msg
    public void getZendeskMsg() {
        // On success the unread count is parsed from the body, stored through DateUtil, and posted
        // as "request update zendesk ticket" with the count in arg1, so subscribers can update
        // their badges. On error it is only logged, and the stored count keeps its old value.
        Api.getUnreadTicketCnt(mActivity, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    String json = response.body();
                    Log.e("getZendeskMsgonESuccess",response.body());
                    int count = JSONUtils.getZendeskUnReadTicket(json);
                    DateUtil.saveUnReadTicket(mActivity, count);
                    Log.e("COUNT",""+DateUtil.readUnReadTicket(mActivity));
                    MessageEvent msgPack = new MessageEvent();
                    msgPack.setRequest("request update zendesk ticket");
                    msgPack.setArg1(count);
                    EventBus.getDefault().post(msgPack);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                Log.e("getZendeskMsgonError",""+response.code());
            }
        });
    }

    //Read Zendesk Ticket Msg
    public void ReadZendeskTicketMsg() {
        // Only a successful response resets the stored count to 0 and posts the update event with
        // arg1 set to 0; a failure leaves the count unchanged.
        Api.setReadZendeskTicket(mActivity, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        DateUtil.saveUnReadTicket(mActivity, 0);

                        MessageEvent msgPack = new MessageEvent();
                        msgPack.setRequest("request update zendesk ticket");
                        msgPack.setArg1(0);
                        EventBus.getDefault().post(msgPack);
                    }
                }
            }

        });
    }

    /**
     * Finishing edit mode through the activity's button hides the edit controls and always saves
     * the current list order under the per-value key. Clearing isEditdevice lets taps and setList
     * calls work again.
     */
    @Override
    public void onEditeDevice() {
        LogUtils.i("onEditeDevice", "onEditeDevice");
        mDeviceListAdapter.SetShowState(false);
        mActivity.setShow(false);
        saveSortedOrder(list);
        isEditdevice = false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_bottom_bar) {
            setMsgZendeskLogin();
            // With unread tickets, the server is told they are read and the ticket list opens;
            // with none, the help center opens. The read call is asynchronous, so the list may
            // open before the stored count is reset to 0.
            if (DateUtil.readUnReadTicket(mActivity) > 0) { //有未读就进list，没有进 welcome界面
                ReadZendeskTicketMsg();//上报已读
                openTikets();
            } else {
                openHelpCenter(getActivity());
            }
        }
    }

    public void savaDragList(BleConnStateData state) {
    }
}
