/*
 * Shows the user's paired devices in a list and keeps it current from EventBus events, local
 * broadcasts and server calls. The host NewDeviceListActivity supplies two lists that the handlers
 * share: `list` (BLE connection states, keyed by address) and `nbList` (NB device records, keyed
 * by imei). Deleting a device goes through a confirm dialog. A plain device is unbound by posting
 * an EventBus request and waiting for a result event. An NB device is unbound by a server call,
 * then its database row and list entry are dropped. Pending push messages saved in
 * SharedPreferences are shown as one-time dialogs on resume. The bottom bar and unread-ticket
 * badge open Zendesk help or tickets. onCreate must run before onCreateView, because the view
 * setup uses the activity reference it sets.
 */
package com.dalnero.cube.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.NetReadyCreateSignInActivity;
import com.dalnero.cube.adapter.widget.MyListViewUtils;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.newAdpater.New2DeviceListAdapter;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.ActionSheetDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDeleteDialog;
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
import com.dalnero.nbiot.ui.newDevice.NewDeviceStripeCurrentPlanActivity;
import com.dalnero.nbiot.utils.JSONUtils;
import com.dalnero.nbiot.utils.PushUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.cookie.store.SPCookieStore;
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

import zendesk.configurations.Configuration;
import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.ViewArticleActivity;
import zendesk.support.requestlist.RequestListActivity;

/**
 * Fragment that acts as the adapter's delete and click listener, the list view's load listener,
 * the click handler for the bottom bar and logout image, and a location listener.
 */
public class NewDevicesListFragment extends Fragment implements New2DeviceListAdapter.DeleteButtonListener, MyListViewUtils.LoadListener, View.OnClickListener, LocationListener {

    private static final String TAG = "DevicesListFragment";

    private New2DeviceListAdapter mDeviceListAdapter;
    /**
     * Entries are matched by getAddress(). The host activity replaces this reference on list
     * events, and updateList and removeList change it in place; the adapter only sees a new
     * reference after setList is called.
     */
    private List<BleConnStateData> list;
    private MyListViewUtils mListView;
    private TextView mNodeviceTxt;
    private ImageView mNodevice;
    /**
     * Set in onCreate by casting the host, so attaching this fragment to any other activity throws
     * ClassCastException there.
     */
    public NewDeviceListActivity mActivity;

    /**
     * The dialog fields are kept so a dialog that is still showing can be dismissed before a new
     * one replaces it.
     */
    private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    private SelfSingleImageDialog selfSingleImageDialog;
    private SelfNoTitleDoubleButtonDialog selNoTitleDoubleButtonDialog;
    private SelfNoTitleDoubleButtonDeleteDialog deleteConfirmDialog;
    private FrameLayout sendesk_msg_tx;
    private ImageView zsd_msg_iv;
    private ImageView logout_img;
    private DeviceModelDao deviceModelDao;

    /**
     * NB device records from the host activity, searched linearly by imei when an NB row is
     * deleted.
     */
    private List<DeviceModel> nbList;

    public NewDevicesListFragment() {
        // Required empty public constructor
    }

    /**
     * Needs mActivity, so it depends on onCreate having run. Because it is called from
     * onCreateView, the DAO and an empty nbList are recreated each time the view is rebuilt.
     */
    private void initData() {
        deviceModelDao = new DeviceModelDao(mActivity);
        nbList = new ArrayList<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.e(TAG, "onViewCreated");
    }

    /**
     * Binds the views, builds the adapter over an empty list and registers this fragment as
     * delete, load and click listener; rows appear once a list event arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_deviceslist, container, false);

        mNodeviceTxt = view.findViewById(R.id.features_nodevice);
        mNodevice = view.findViewById(R.id.listview_divide_line);
        mListView = view.findViewById(R.id.features_listview);
        zsd_msg_iv = view.findViewById(R.id.zsd_msg_iv);
        logout_img = view.findViewById(R.id.logout_imageview);

        initData();
        list = new ArrayList<>();
        mDeviceListAdapter = new New2DeviceListAdapter(mActivity);

        // The adapter starts with the empty list, so the view shows no rows until an update event
        // hands it data.
        mDeviceListAdapter.setList(list);
        mListView.setAdapter(mDeviceListAdapter);
        mDeviceListAdapter.setDeleteButtonListener(this);
        mListView.setInteface(this);
        sendesk_msg_tx = view.findViewById(R.id.ll_bottom_bar);
        sendesk_msg_tx.setOnClickListener(this);
        logout_img.setOnClickListener(this);

        return view;
    }

    /**
     * Registering here and unregistering in onDestroy keeps the EventBus subscription for the
     * whole fragment lifetime, not just while the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(NewDevicesListFragment.this);
        mActivity = (NewDeviceListActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(NewDevicesListFragment.this);
    }

    /**
     * Only the transition to visible (hidden == false) refreshes the unread ticket count from the
     * server.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            Log.e("onHiddenChanged", hidden + "");
            getZendeskMsg();
        }
    }

    /**
     * Handlers are separate ifs, but the request strings differ, so at most one branch runs per
     * event; a null request is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        String request = event.getRequest();
        if (request == null) {
            return;
        }
        // Only the field is replaced here; the adapter gets the new list at the next setList call,
        // such as after a state update.
        if ("get devices list result".equals(request)) {
            list = mActivity.getDevicesList();
        }

        // The wait-over dialog takes precedence: the generic push message is shown only if no
        // wait-over message was pending. The message mark is set in both cases.
        if ("request NB FCM push phone".equals(request)) {
            boolean waitOver = showWaitOverActivity();
            if (!waitOver) {
                showNBPushMessage();
            }
            mActivity.showMessageMark();
        }

        if ("request NB FCM push activation".equals(request)) {
            mActivity.popActivationAlertActivity();
        }
        // arg1 carries the unread ticket count posted by getZendeskMsg or ReadZendeskTicketMsg.
        // Any count above 0 shows the badge, while 0 or a negative count hides it.
        if ("request update zendesk ticket".equals(request)) {
            if (event.getArg1() > 0) {
                zsd_msg_iv.setVisibility(View.VISIBLE);
            } else {
                zsd_msg_iv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same dispatch scheme as the other handler, for network and device-state events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetMessageEvent event) {
        String request = event.getRequest();

        if (request == null) {
            return;
        }
        // This request name and the next one are handled the same way: merge the single state into
        // list, then rebind the adapter.
        if ("request update device state".equals(request)) {
            if (event.getBleConnStateData() != null) {
                updateList(event.getBleConnStateData());
                mDeviceListAdapter.setList(list);
            }
        }
        if ("EVENTBUS_REQUEST_NB_UPDATE_DEVICE_STATE".equals(request)) {
            if (event.getBleConnStateData() != null) {
                updateList(event.getBleConnStateData());
                mDeviceListAdapter.setList(list);
            }
        }
        // Refreshes both lists from the host. Example: nbList has 2 entries and list has 0, so the
        // logout image shows and the list view hides; then the size-0 branch below also shows the
        // no-device text. When nbList is empty, the logout image's visibility is left unchanged.
        if ("request update devices list".equals(request)) {
            LogUtils.i(TAG, "UPDATE_DEVICES_LIST");
            list = mActivity.getDevicesList();

            nbList = mActivity.getNBDevicesList();  //获取本地nblist
            if (nbList.size() > 0) {
                if (list.size() == 0) {
                    logout_img.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    logout_img.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }

            // Reports the two counts to the server before the adapter is rebound; the reply is not
            // used.
            uploaDeviceSize(list.size(), nbList.size());//上报数据
            LogUtils.i("UPDATE_DEVICES_LIST", "listsize=" + list.size());
            mDeviceListAdapter.setList(list);
            // Empty state is decided from list alone; mNodevice is hidden in both branches.
            if (list.size() == 0) {
                mNodeviceTxt.setVisibility(View.VISIBLE);
                mNodevice.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
            } else {
                mNodeviceTxt.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mNodevice.setVisibility(View.GONE);
            }
        }

        // Only a result of 0 removes the row. arg1 is the position that onDeleteItem put into the
        // matching request event.
        if ("result unbound device".equals(request)) {
            if (event.getResult() == 0) {
                removeRecordedDevices(event.getArg1(), event.getMacAddress());
            }
        }

        // This variant carries no position, so the adapter removes the row by MAC instead.
        if ("result unbound device auto sync device".equals(request)) {
            if (event.getResult() == 0) {
                removeRecordedDevices(event.getMacAddress());
                Log.i("softdfu2", "containsA " + "EVENTBUS_RESULT_UNBOUND_DEVICE_AUTO: " + event.getMacAddress());
            }
        }

        if ("result broadcast fcm info".equals(request)) {
            if (event.getBleConnStateData() != null) {
                updateList(event.getBleConnStateData());
                mDeviceListAdapter.setList(list);
            }
        }

        if ("cube result delete more device".equals(request)) {

        }
        // Sends the user to sign-in and clears the Zendesk identity with a null JWT before
        // unregistering Zendesk push.
        if ("cookis_errey".equals(request)) {
            startActivity(new Intent(mActivity, NetReadyCreateSignInActivity.class));
            Zendesk.INSTANCE.setIdentity(new JwtIdentity(null));
            PushUtils.unregisterWithZendesk();
        }
    }

    /**
     * Removes the row at position through the adapter, then drops the first list entry with this
     * MAC. After that, the no-device text or the list view is shown depending on list's size.
     */
    private void removeRecordedDevices(int position, String macAddress) {
        mDeviceListAdapter.removeDevice(position);
        removeList(macAddress);
        if (list.size() == 0) {
            mNodeviceTxt.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mNodevice.setVisibility(View.GONE);
        } else {
            mNodeviceTxt.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mNodevice.setVisibility(View.GONE);
        }
    }

    /**
     * Removal by MAC is left to the adapter's readyRemove; visibility is still chosen from list's
     * size.
     */
    private void removeRecordedDevices(String macAddress) {
        mDeviceListAdapter.readyRemove(macAddress);
        if (list.size() == 0) {
            mNodeviceTxt.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mNodevice.setVisibility(View.GONE);
        } else {
            mNodeviceTxt.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mNodevice.setVisibility(View.GONE);
        }
    }

    @Override
    public void PullLoad() {

    }

    @Override
    public void onLoad() {

    }

    /**
     * For a plain device, Yes only posts a "request unbound device" event with MAC and position;
     * the row is removed later, when a "result unbound device" event with result 0 comes back. No
     * just closes the dialog.
     */
    @Override
    public void onDeleteItem(final int position, final String macAddress) {
        deleteConfirmDialog = new SelfNoTitleDoubleButtonDeleteDialog(getActivity());
        deleteConfirmDialog.setMessage(R.string.del_device_dialog);
        deleteConfirmDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDeleteDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                NetMessageEvent event = new NetMessageEvent();
                event.setRequest("request unbound device");
                event.setMacAddress(macAddress);
                event.setArg1(position);
                EventBus.getDefault().post(event);
                deleteConfirmDialog.dismiss();
            }
        });
        deleteConfirmDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDeleteDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                deleteConfirmDialog.dismiss();
            }
        });
        deleteConfirmDialog.show();
    }

    /**
     * NB delete path. If no nbList entry has this imei, nothing happens. A missing or canceled
     * subscription gets the simple confirm dialog, while an active one opens
     * DeviceDelStripeActivity with imei and mac.
     */
    @Override
    public void onDeleteItem(final int position, final String macAddress, final String imei) {
        final DeviceModel deviceModel = getNBListDeviceModel(imei);
        if (deviceModel != null) {
            if (deviceModel.nbCurrentSubscription != null) {
                // && binds tighter than ||, so this reads: (isCanceled is non-null and true) or
                // status equals "canceled". Either one counts as canceled.
                if (deviceModel.nbCurrentSubscription.isCanceled != null && deviceModel.nbCurrentSubscription.isCanceled ||
                        "canceled".equals(deviceModel.nbCurrentSubscription.status)) {
                    showDeleteNBNoStripe(position, macAddress, deviceModel);
                } else {
                    Intent intent = new Intent(mActivity, DeviceDelStripeActivity.class);
                    intent.putExtra("imei", imei);
                    intent.putExtra("mac", macAddress);
                    startActivity(intent);
                }
            } else {
                showDeleteNBNoStripe(position, macAddress, deviceModel);
            }
        }
    }

    /**
     * Passes the entry whose address matches, or null if list has none, straight to the host
     * activity.
     */
    @Override
    public void onClickItem(String address) {

        Log.i(TAG, "onClickItem: " + address);
        mActivity.enterMainActivity(getListDevice(address));
    }


    /**
     * NB rows open the map screen with imei and address instead of the BLE main screen.
     */
    @Override
    public void onClickItem(String address, String imie) {

        LogUtils.i(TAG, "onClickItem: " + address);
        mActivity.enterNBTrackerMapActivity(imie, address);
    }


    /**
     * Merges one state into list by address. Example: list is [A, B] and data is for B, so index 1
     * is replaced; data for C is appended at index 2. Only the first match is used. A null address
     * in list throws NullPointerException.
     */
    private void updateList(BleConnStateData data) {
        boolean contains = false;
        for (int i = 0; i < list.size(); i++) {
            BleConnStateData stateData = list.get(i);
            if (stateData.getAddress().equals(data.getAddress())) {
                contains = true;

                // The safe-place flag comes from the database record for the old entry's imei and
                // is copied onto the incoming data, so a state update does not lose it; with no
                // record the incoming flag is kept.
                DeviceModel model = deviceModelDao.queryByImei(stateData.getImei());
                if (model != null) {
                    data.setIsInSafePlace(model.isInSafePlace ? 1 : 0);
                }
                list.set(i, data);
                break;
            }
        }
        if (!contains) {
            list.add(data);
        }
    }

    /**
     * Removes only the first entry with this MAC. The break also stops the loop right after remove
     * shifts the later indices.
     */
    private void removeList(String macAddress) {
        for (int i = 0; i < list.size(); i++) {
            BleConnStateData stateData = list.get(i);
            if (stateData.getAddress().equals(macAddress)) {
                list.remove(i);
                break;
            }
        }
    }

    /**
     * Linear search by address that returns null when nothing matches; callers must handle null.
     */
    BleConnStateData getListDevice(String macAddress) {

        BleConnStateData conn = null;
        for (int i = 0; i < list.size(); i++) {
            conn = list.get(i);
            if (conn.getAddress().equals(macAddress)) {
                return conn;
            }
        }
        return null;
    }

    /**
     * Calls imei.equals, so a null imei argument throws; records whose imei is null just never
     * match.
     */
    private DeviceModel getNBListDeviceModel(String imei) {
        DeviceModel devices = null;
        for (int i = 0; i < nbList.size(); i++) {
            devices = nbList.get(i);
            if (imei.equals(devices.imei)) {
                return devices;
            }
        }
        return null;
    }

    /**
     * Set while the service is bound and cleared both on disconnect and in cancelService.
     */
    private BleProfileService mService;

    /**
     * The cast to BleProfileService.LocalBinder only holds for a binder from that service running
     * in the same process.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            mService = ((BleProfileService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    /**
     * Of the actions in the filter, only the NB connection-state one is acted on: it redraws every
     * row from the adapter's current data. The other actions are received and ignored.
     */
    private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB".equals(action)) {
                mDeviceListAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * Builds a new filter with five actions each time it is called. Registration happens in
     * onResume.
     */
    private static IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_RSSI_VALUE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_FINBUTTON_STATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE");
        intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB");
        return intentFilter;
    }


    /**
     * Pending push dialogs are checked on every resume. The receiver registered here is removed in
     * onPause, so it only runs while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean waitOver = showWaitOverActivity();
        if (!waitOver) {
            showNBPushMessage();
        }

        LogUtils.i(TAG, "onResumeA ShowOpenLocationPermissions");
        LogUtils.i(TAG, "onResumeA showCanLocationDialog");

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mCommonBroadcastReceiver);
    }

    /**
     * The null check makes repeated calls harmless, since unbinding a connection that is not bound
     * throws IllegalArgumentException. The service's current-activity flag is cleared before
     * unbinding.
     */
    private void cancelService() {
        if (mService != null) {

            mService.setCurrActivity(false);
            getActivity().unbindService(mServiceConnection);
            mService = null;
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; mService is only filled later, in
     * onServiceConnected, so it is still null right after this call returns.
     */
    private void setupService() {

        Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(mActivity, BleProfileService.class);
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Confirm dialog for an NB device without an active subscription. Yes dismisses the dialog
     * first, then starts the server unbind.
     */
    private void showDeleteNBNoStripe(int position, String macAddress, DeviceModel deviceModel) {
        deleteConfirmDialog = new SelfNoTitleDoubleButtonDeleteDialog(getActivity());
        deleteConfirmDialog.setMessage(R.string.del_device_dialog);
        deleteConfirmDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDeleteDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                deleteConfirmDialog.dismiss();
                removeNBBound(position, macAddress, deviceModel);
            }
        });
        deleteConfirmDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDeleteDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                deleteConfirmDialog.dismiss();
            }
        });
        deleteConfirmDialog.show();
    }

    /**
     * Offers unbinding and a plan screen in an action sheet. The listener branches on which == 1
     * (unbind) and which == 2 (open NewDeviceStripeCurrentPlanActivity with mac and imei); any
     * other value does nothing.
     */
    private void showDeleteNBStripe(int position, String macAddress, DeviceModel deviceModel) {
        String[] strings = new String[]{
                getString(R.string.del_nb_device_dialog), getString(R.string.del_nb_device_continue)
        };
        ActionSheetDialog.OnSheetItemClickListener itemClickListener = new ActionSheetDialog.OnSheetItemClickListener() {

            @Override
            public void onClick(int which) {
                if (which == 1) {
                    removeNBBound(position, macAddress, deviceModel);

                }
                if (which == 2) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("mac", macAddress);
                    resultIntent.putExtra("imei", deviceModel.imei);
                    resultIntent.setClass(getActivity(), NewDeviceStripeCurrentPlanActivity.class);
                    startActivity(resultIntent);
                }
            }
        };

        ActionSheetDialog dialog = new ActionSheetDialog(getActivity()).builder()
                .setCancelable(true)
                .setTitle(getString(R.string.del_nb_device_title))
                .setCanceledOnTouchOutside(true);
        dialog.addSheetItem(strings[0], ActionSheetDialog.SheetItemColor.Red, itemClickListener);
        dialog.addSheetItem(strings[1], ActionSheetDialog.SheetItemColor.Blue, itemClickListener);
        dialog.show();
    }

    /**
     * A device without an owner is unbound through "api/status/unbind" with a JSON body of the
     * form {"mac": ...}; a device with an owner is removed by the owner's share id. In both paths,
     * removal needs HTTP 200, a body Gson can parse and a non-null result. Otherwise, including on
     * a parse error, the row stays and nothing is shown.
     */
    private void removeNBBound(final int position, final String macAddress, final DeviceModel deviceModel) {
        if (deviceModel.owner == null) {
            String body = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mac", macAddress);
                body = jsonObject.toString();
            } catch (JSONException e) {
            }
            Api.updateDeviceInfo(mActivity, "api/status/unbind", body, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            Gson gson = new Gson();
                            ResultMessageBean messageBean = gson.fromJson(response.body(), ResultMessageBean.class);
                            if (messageBean != null) {
                                if (messageBean.getResult() != null) {
                                    LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                                    removeNBList(position, deviceModel);
                                }
                            }
                        } catch (JsonSyntaxException ignored) {
                        }
                    }
                }
            });
        } else {
            Api.removeShareDeviceById(mActivity, deviceModel.owner.id, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            Gson gson = new Gson();
                            ResultMessageBean messageBean = gson.fromJson(response.body(), ResultMessageBean.class);
                            if (messageBean != null) {
                                if (messageBean.getResult() != null) {
                                    LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                                    removeNBList(position, deviceModel);
                                }
                            }
                        } catch (JsonSyntaxException ignored) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Retrofit callback using the same success rule: a non-null body with a non-null result leads
     * to removeNBList. onFailure does nothing, so failures leave the row in place.
     */
    private Callback<ResultMessageBean> removeDeviceCallback(final int position, final DeviceModel deviceModel) {
        return new Callback<ResultMessageBean>() {
            @Override
            public void onResponse(Call<ResultMessageBean> call, retrofit2.Response<ResultMessageBean> response) {
                ResultMessageBean resultMessageBean = response.body();
                if (resultMessageBean != null) {
                    if (resultMessageBean.getResult() != null) {
                        LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
                        removeNBList(position, deviceModel);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultMessageBean> call, Throwable t) {
            }
        };
    }

    /**
     * Order: drop the record from nbList, delete its database row, remove the visible row by
     * position and MAC, then announce the removal. The request string ends with a space, so
     * subscribers must match it exactly.
     */
    private void removeNBList(int position, DeviceModel deviceModel) {
        nbList.remove(deviceModel);
        deviceModelDao.delete(deviceModel);//删除数据库的nb DeviceModel
        removeRecordedDevices(position, deviceModel.mac);
        NetMessageEvent event = new NetMessageEvent();
        event.setRequest("request unbound nb device ");
        event.setMacAddress(deviceModel.mac);
        EventBus.getDefault().post(event);
    }

    /**
     * Open Help Center
     *
     * @param context activity context
     */
    private void openHelpCenter(final Context context) {
        setMsgZendeskLogin();

        // Opens the Help Center, with the contact-us button hidden, only when Zendesk is
        // initialized and has an identity. Otherwise it just retries the login, and the user has
        // to tap again.
        if (Zendesk.INSTANCE.isInitialized() && Zendesk.INSTANCE.getIdentity() != null) {
            LogUtils.e("llll", Zendesk.INSTANCE.getIdentity().toString());

            Configuration uiConfig = ViewArticleActivity.builder()
                    .withContactUsButtonVisible(false).config();

            HelpCenterActivity.builder().show(context, uiConfig);

        } else {
            setMsgZendeskLogin();
        }
    }

    /**
     * Sets the Zendesk JWT identity from the stored session cookie and registers for Zendesk push.
     */
    public void setMsgZendeskLogin() {
        SPCookieStore spCookieStore = new SPCookieStore(mActivity);
        LogUtils.i(TAG, "spCookieStore==" + spCookieStore.getAllCookie().size());
        String Cookie = null;
        // The first stored cookie's value is used as the JWT. With no cookies, the method returns
        // without changing the identity or registering push.
        if (spCookieStore.getAllCookie().size() != 0) {
            Cookie = spCookieStore.getAllCookie().get(0).value();
        }
        if (Cookie == null) {
            return;
        }
        Zendesk.INSTANCE.setIdentity(new JwtIdentity(Cookie));
        // Update the push token
        PushUtils.registerWithZendesk();
    }

    /**
     * Sets the Zendesk JWT identity from the stored session cookie.
     */
    public void setJWT() {
        // Same lookup as setMsgZendeskLogin, but without registering for Zendesk push.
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
     * Opens the ticket list only when Zendesk is ready; otherwise it sets the login and shows
     * nothing.
     */
    public void openTikets() {

        if (Zendesk.INSTANCE.isInitialized() && Zendesk.INSTANCE.getIdentity() != null) {
            RequestListActivity.builder().show(getActivity());
        } else {
            setMsgZendeskLogin();
        }
    }

    /**
     * The bottom bar sets the Zendesk login first. With any unread tickets it marks them read on
     * the server and opens the ticket list; otherwise it opens the Help Center, which sets the
     * login again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_bottom_bar:
                setMsgZendeskLogin();
                if (DateUtil.readUnReadTicket(mActivity) > 0) {
                    ReadZendeskTicketMsg();
                    // ReadZendeskTicketMsg is asynchronous, so the ticket list opens without
                    // waiting for the read mark to succeed.
                    openTikets();
                } else {
                    openHelpCenter(getActivity());
                }
                break;
            case R.id.logout_imageview:
                // The logout image only opens the sign-in screen; no session state is cleared
                // here.
                startActivity(new Intent(getActivity(), NetReadyCreateSignInActivity.class));
                break;
            default:
                break;

        }

    }

    /**
     * Fetches the unread count, stores it through DateUtil and posts it as a "request update
     * zendesk ticket" event, which toggles the badge. On error the code is only logged and the
     * stored count is left as it was.
     */
    public void getZendeskMsg() {
        Api.getUnreadTicketCnt(mActivity, new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    String str = response.body();
                    Log.e("getZendeskMsgonESuccess", response.body());
                    int zendesck_msg = JSONUtils.getZendeskUnReadTicket(str);
                    DateUtil.saveUnReadTicket(mActivity, zendesck_msg);
                    Log.e("COUNT", DateUtil.readUnReadTicket(mActivity) + "");
                    MessageEvent messageEvent = new MessageEvent();
                    messageEvent.setRequest("request update zendesk ticket");
                    messageEvent.setArg1(zendesck_msg);
                    EventBus.getDefault().post(messageEvent);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                Log.e("getZendeskMsgonError", response.code() + "");
            }
        });

    }

    /**
     * On success the stored count and the posted event are both 0, which hides the badge; failure
     * leaves both unchanged.
     */
    public void ReadZendeskTicketMsg() {
        Api.setReadZendeskTicket(mActivity, new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    DateUtil.saveUnReadTicket(mActivity, 0);
                    MessageEvent messageEvent = new MessageEvent();
                    messageEvent.setRequest("request update zendesk ticket");
                    messageEvent.setArg1(0);
                    EventBus.getDefault().post(messageEvent);
                }

            }
        });

    }

    /**
     * Reports the device count and the NB device count to the server.
     */
    void uploaDeviceSize(int devicedevice, int nb_device) {
        // The counts go in the query string, e.g. 3 and 1 give
        // "api/device/getalldevicesize?allsise=3&nbsize=1".
        final String uri = "api/device/getalldevicesize?" + "allsise=" + devicedevice + "&nbsize=" + nb_device;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("getDevice", devicedevice);
        } catch (JSONException e) {
        }

        // Sent with a null body, and the success callback is empty, so the result has no effect.
        Api.updateNBHistoryLog(getActivity(), uri, null, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }
        });
    }

    /**
     * show Push Messge
     */
    private void showNBPushMessage() {
        // An empty stored message means nothing is pending, and the method returns.
        String readMsg = SharedPreferencesHelper.getInstance().getString("KEY_NB_PUSH_MSG");
        LogUtils.d(TAG, "onResume read msg: " + readMsg);
        if (("").equals(readMsg)) {
            return;
        }
        // Any previous message dialog still showing is closed first, so dialogs do not stack.
        if (selfNoTitleSingleButtonDialog != null && selfNoTitleSingleButtonDialog.isShowing()) {
            selfNoTitleSingleButtonDialog.dismiss();
            selfNoTitleSingleButtonDialog = null;
        }
        // The key is cleared before the dialog is built, so each message is shown only once even
        // if the fragment resumes again.
        SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_MSG", "");
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(getActivity());
        selfNoTitleSingleButtonDialog.setMessage(readMsg);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();

    }

    /**
     * @return true if the wait-over dialog was shown
     */
    private boolean showWaitOverActivity() {
        // Only a stored text containing "The wait is over!" triggers the dialog. The key is
        // cleared first so the message is shown once, and true tells callers to skip the generic
        // push message.
        String readMsg = SharedPreferencesHelper.getInstance().getString("KEY_NB_PUSH_WAIT_OVER_MSG");
        if (readMsg.contains("The wait is over!")) {
            SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_WAIT_OVER_MSG", "");
            if (selfSingleImageDialog != null && selfSingleImageDialog.isShowing()) {
                selfSingleImageDialog.dismiss();
                selfSingleImageDialog = null;
            }
            selfSingleImageDialog = new SelfSingleImageDialog(mActivity);
            // The how-to button opens NBWaitOverWaitMessageActivity with the URL from a string
            // resource, then closes the dialog.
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

    @Override
    public void onLocationChanged(Location location) {
        LogUtils.i(TAG, "location" + location.getProvider());
        for (int i = 0; i < list.size(); i++) {
            list.get(i).getConnState();
        }
    }
}
