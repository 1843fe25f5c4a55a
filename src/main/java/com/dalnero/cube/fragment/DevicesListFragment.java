/*
 * Shows the user's bound devices in a list inside NewDeviceListActivity and keeps that list
 * current from EventBus events and a local broadcast. State events replace or append rows by
 * address, list-refresh events reload rows from the activity and switch the empty-state views, and
 * unbind results remove rows from both the adapter and the backing list. Deleting a plain device
 * posts an unbind request and waits for its result event, while deleting an NB device either opens
 * a subscription screen or calls the server and then cleans up the local database. It also drives
 * the help-desk entry: the first stored cookie becomes a Zendesk JWT identity, and an
 * unread-ticket count is fetched and posted as an event that switches a badge. mActivity is set in
 * onCreate and must be set before onCreateView uses it.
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

import okhttp3.Cookie;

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
 * Acts as the adapter's delete and click listener, the list view's load listener and the click
 * handler for the logout image and the bottom bar.
 */
public class DevicesListFragment extends Fragment implements New2DeviceListAdapter.DeleteButtonListener, MyListViewUtils.LoadListener, View.OnClickListener,
       LocationListener {

	private static final String TAG = "DevicesListFragment";
	public NewDeviceListActivity mActivity;
	private TextView mNodeviceTxt;
	private ImageView mNodevice;
	private MyListViewUtils mListView;
	private New2DeviceListAdapter mDeviceListAdapter;
	/**
	 * Rows handed to the adapter; the activity's list replaces it on refresh events, and
	 * updateList and removeList edit it in place, so adapter.setList is called again after each
	 * change.
	 */
	private List<BleConnStateData> list;
	private ImageView zsd_msg_iv;
	/**
	 * Shared by the plain and NB delete flows; the dialog's button callbacks dismiss whichever
	 * instance this field holds at click time.
	 */
	private SelfNoTitleDoubleButtonDeleteDialog deleteConfirmDialog ;
	/**
	 * Stores the bound BleProfileService when binding succeeds and clears it on disconnect;
	 * cancelService checks it before unbinding.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, final IBinder service) {

			mService = ((BleProfileService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			mService = null;
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause; of the actions in makeIntentFilter only
	 * the NB connection-state action triggers a redraw, and the rest are received and ignored.
	 */
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB".equals(action)) {
				mDeviceListAdapter.notifyDataSetChanged();
			}
		}
	};
	private BleProfileService mService;


	private SelfNoTitleDoubleButtonDialog selNoTitleDoubleButtonDialog;
	private SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
	private SelfSingleImageDialog selfSingleImageDialog;

	private DeviceModelDao deviceModelDao;
	/**
	 * NB devices as last supplied by the activity; searched by IMEI when an NB row is deleted and
	 * shrunk by removeNBList.
	 */
	private List<DeviceModel> nbList;

	private FrameLayout sendesk_msg_tx;
	private ImageView logout_img;

	/**
	 * Needs mActivity, so it only works after onCreate has assigned it; onCreateView calls it
	 * before building the adapter.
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_deviceslist, container, false);

		mNodeviceTxt = v.findViewById(R.id.features_nodevice);
		mNodevice =  v.findViewById(R.id.listview_divide_line);
		mListView =  v.findViewById(R.id.features_listview);
		zsd_msg_iv = v.findViewById(R.id.zsd_msg_iv);
		logout_img = v.findViewById(R.id.logout_imageview);

		initData();

		// Starts empty; rows arrive through the devices-list refresh and the state-update events.
		list = new ArrayList<BleConnStateData>();
		mDeviceListAdapter = new New2DeviceListAdapter(mActivity);
		mDeviceListAdapter.setList(list);
		mListView.setAdapter(mDeviceListAdapter);
		mDeviceListAdapter.setDeleteButtonListener(this);

		mListView.setInteface(this);

		sendesk_msg_tx = v.findViewById(R.id.ll_bottom_bar);
		sendesk_msg_tx.setOnClickListener(this);
		logout_img.setOnClickListener(this);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so events reach this fragment from
		// onCreate to onDestroy, including while it is hidden.
		EventBus.getDefault().register(this);
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		mActivity = (NewDeviceListActivity) getActivity();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs when the host shows the fragment again, refreshing the unread-ticket badge through
		// getZendeskMsg.
		if (!hidden){
			Log.e("onHiddenChanged", hidden +"");
			getZendeskMsg();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		String request = event.getRequest();
		if (request == null) {
			return;
		}

		// Not part of the else-if chain below, so it is checked on its own; it only swaps the
		// backing list and does not call setList.
		if ("get devices list result".equals(request)){
			list = mActivity.getDevicesList();
		}

		if ("request NB FCM push phone".equals(request)){
			//1、dialog提示
			if (!showWaitOverActivity()) {//showWaiOverDialog。
				showNBPushMessage();
			}
			mActivity.showMessageMark();
		}else if ("request NB FCM push activation".equals(request)){
			mActivity.popActivationAlertActivity();
		}else if ("request update zendesk ticket".equals(request)){
			// arg1 carries the unread ticket count from getZendeskMsg, or 0 from
			// ReadZendeskTicketMsg; for example 3 shows the badge and 0 hides it.
			if (event.getArg1() > 0){
				zsd_msg_iv.setVisibility(View.VISIBLE);
			}else {
				zsd_msg_iv.setVisibility(View.GONE);
			}
		}
	}
	
	
	@Subscribe(threadMode= ThreadMode.MAIN)
	public void onMessageEvent(NetMessageEvent event) {
		String request = event.getRequest();
		if (request == null) {
			return;
		}

		// The plain and NB state requests are handled the same way: the row with the same address
		// is replaced or the data appended, then the adapter is given the list again.
		if ("request update device state".equals(request)){

			if (event.getBleConnStateData()!=null) {
				updateList(event.getBleConnStateData());
				mDeviceListAdapter.setList(list);
			}
		}else if("EVENTBUS_REQUEST_NB_UPDATE_DEVICE_STATE".equals(request)) {
			if (event.getBleConnStateData() != null) {
				updateList(event.getBleConnStateData());
				mDeviceListAdapter.setList(list);

			}
		}else if ("request update devices list".equals(request)){

			LogUtils.i(TAG, "UPDATE_DEVICES_LIST");
			// Both lists come from the activity; the logout image is only touched when at least
			// one NB device exists, so 0 plain and 2 NB devices shows it and hides the list, while
			// 0 NB devices leaves it as it was.
			list = mActivity.getDevicesList();
			nbList = mActivity.getNBDevicesList();
			if(nbList.size()>0) {
				if (list.size()==0){
					logout_img.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}
				else {
					logout_img.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
			}
			// Counts are reported before the adapter is refreshed.
			uploaDeviceSize(list.size(),nbList.size());
			LogUtils.i("UPDATE_DEVICES_LIST", "listsize="+ list.size());
			mDeviceListAdapter.setList(list);
			// Empty-state switch: with 0 rows the no-device text replaces the list view; mNodevice
			// stays hidden in both branches.
			if (list.size() == 0) {

				mNodeviceTxt.setVisibility(View.VISIBLE);
				mNodevice.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);

			} else {
				mNodeviceTxt.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mNodevice.setVisibility(View.GONE);

			}
		}else if ("result unbound device".equals(request)) {
			// Result 0 counts as success; arg1 carries the position that onDeleteItem put in the
			// request, so both the adapter row and the backing entry can be dropped.
			if (event.getResult() == 0) {
				removeRecordedDevices(event.getArg1(), event.getMacAddress());
			}
		}else if ("result unbound device auto sync device".equals(request)) {
			if (event.getResult() == 0) {
				// This result carries only the MAC, so removal goes through the adapter's
				// readyRemove instead of a position.
				removeRecordedDevices(event.getMacAddress());
				Log.i("softdfu2","containsA EVENTBUS_RESULT_UNBOUND_DEVICE_AUTO: " + event.getMacAddress());
			}
		}else if ("result broadcast fcm info".equals(request)){
			if (event.getBleConnStateData()!=null) {
				updateList(event.getBleConnStateData());
				mDeviceListAdapter.setList(list);
			}
		}else if ("cube result delete more device".equals(request)) {
		}else if ("cookis_errey".equals(request)){
			// On a cookie error the user is sent to sign-in, the help-desk identity is replaced
			// with an empty JWT identity and its push registration is removed.
			startActivity(new Intent(mActivity, NetReadyCreateSignInActivity.class));
			Zendesk.INSTANCE.setIdentity(new JwtIdentity(null));
			PushUtils.unregisterWithZendesk();
		}
	}

	/**
	 * Removes by position from the adapter and by MAC from the backing list, then chooses between
	 * the list and the empty text from the remaining count.
	 */
	private void removeRecordedDevices(int arg1, String macAddress) {
		mDeviceListAdapter.removeDevice(arg1);
		removeList(macAddress);
		
		if (list.size()==0) {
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
	 * Leaves the backing list to the adapter's readyRemove; the empty-state check still reads
	 * list.size().
	 */
	private void removeRecordedDevices(String macAddress){

		mDeviceListAdapter.readyRemove(macAddress);
		if (list.size()==0) {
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
	 * Plain device delete: confirming posts a "request unbound device" event with the MAC and the
	 * row position in arg1, and the row is only removed when the matching result event comes back
	 * with result 0.
	 */
	@Override
	public void onDeleteItem(final int position, final String mac) {

		deleteConfirmDialog = new SelfNoTitleDoubleButtonDeleteDialog(getActivity());
		deleteConfirmDialog.setMessage(R.string.del_device_dialog);
		deleteConfirmDialog.setYesOnclickListener(R.string.ok,
				new SelfNoTitleDoubleButtonDeleteDialog.onYesOnclickListener() {
					@Override
					public void onYesClick() {
						NetMessageEvent event = new NetMessageEvent();
						event.setRequest("request unbound device");
						event.setMacAddress(mac);
						event.setArg1(position);
						EventBus.getDefault().post(event);
						deleteConfirmDialog.dismiss();
					}
				});
		deleteConfirmDialog.setNoOnclickListener(R.string.cancel,
				new SelfNoTitleDoubleButtonDeleteDialog.onNoOnclickListener() {
					@Override
					public void onNoClick() {
						deleteConfirmDialog.dismiss();
					}
				});
		deleteConfirmDialog.show();
	}

	/**
	 * NB delete: with no subscription, or one canceled by flag or by status, the user confirms and
	 * the device is unbound directly; any other subscription opens DeviceDelStripeActivity with
	 * the IMEI and MAC. An IMEI not found in nbList does nothing.
	 */
	@Override
	public void onDeleteItem(final int position, final String mac,final String imei) {
		DeviceModel nbListDeviceModel = getNBListDeviceModel(imei);
		if (nbListDeviceModel != null) {
			if (nbListDeviceModel.nbCurrentSubscription == null
					|| (nbListDeviceModel.nbCurrentSubscription.isCanceled != null && nbListDeviceModel.nbCurrentSubscription.isCanceled)
					|| "canceled".equals(nbListDeviceModel.nbCurrentSubscription.status)) {
				showDeleteNBNoStripe(position, mac, nbListDeviceModel);
			} else {
				Intent intent = new Intent(mActivity, DeviceDelStripeActivity.class);
				intent.putExtra("imei",imei );
				intent.putExtra("mac",mac);
				startActivity(intent);
			}
		}
	}

	/**
	 * Looks up the row by MAC; the activity receives null when no row has that address.
	 */
	@Override
	public void onClickItem(String mac) {
		Log.i(TAG, "onClickItem: "+mac);
		mActivity.enterMainActivity(getListDevice(mac));
	}

	/**
	 * NB rows open the tracker map by IMEI and MAC without consulting the backing list.
	 */
	@Override
	public void onClickItem(String mac,String imei) {
		LogUtils.i(TAG, "onClickItem: "+mac);
		mActivity.enterNBTrackerMapActivity(imei,mac);
	}

	
	
	
	/**
	 * Upserts by address: a match is replaced at its index after copying the safe-place flag from
	 * the database record found by the old row's IMEI, otherwise the data is appended. For example
	 * with rows A and B, data for B replaces index 1 and data for C makes the list three long.
	 * Appended rows keep whatever safe-place value they came with.
	 */
	private void updateList(BleConnStateData data) {

		for (int i=0; i<list.size(); i++) {
			BleConnStateData data2= list.get(i);
			if (data2.getAddress().equals(data.getAddress())) {
				DeviceModel deviceModel = deviceModelDao.queryByImei(data2.getImei());
				if(deviceModel!=null){
					data.setIsInSafePlace(deviceModel.isInSafePlace?1:0);
				}
				list.set(i, data);
				return;
			}
		}

		list.add(data);
	}
	
	/**
	 * Removes only the first row whose address equals the MAC; the break ends the loop right after
	 * the removal shifts later rows down.
	 */
	private void removeList(String macAddress) {
		for (int i=0; i<list.size(); i++) {
			BleConnStateData data= list.get(i);
			if (data.getAddress().equals(macAddress)) {
				list.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Linear search by address; returns the first match or null.
	 */
	BleConnStateData getListDevice(String macAddress) {

		for (int i=0; i<list.size(); i++) {
			BleConnStateData data = list.get(i);
			if (data.getAddress().equals(macAddress)) {
				return list.get(i);
			}
		}

		return null;
	}

	/**
	 * Returns the first NB model whose IMEI matches, or null; imei itself must not be null because
	 * equals is called on it.
	 */
	private DeviceModel getNBListDeviceModel(String imei) {
		for (int i=0; i<nbList.size(); i++) {
			DeviceModel deviceModel = nbList.get(i);
			if (imei.equals(deviceModel.imei)) {
				return deviceModel;
			}
		}

		return null;
	}


	/**
	 * Local cleanup once the server accepted the unbind: drops the model from nbList and the
	 * database, removes the row, then announces it. The request text ends in a space, so a
	 * subscriber must compare against exactly that string.
	 */
	private void removeNBList(int position, DeviceModel deviceModel) {
		nbList.remove(deviceModel);
		deviceModelDao.delete(deviceModel);
		removeRecordedDevices(position, deviceModel.mac);
		NetMessageEvent event = new NetMessageEvent();
		event.setRequest("request unbound nb device ");
		event.setMacAddress(deviceModel.mac);
		EventBus.getDefault().post(event);
	}

	private void removeNBBound(final int position, final String mac, final DeviceModel deviceModel) {

		// A device with no owner is unbound through api/status/unbind with a body like
		// {"mac":"..."}; one with an owner is removed as a shared device by the owner's id. Both
		// succeed only on HTTP 200 whose body parses to a bean with a non-null result; parse
		// errors and other responses leave everything unchanged.
		if (deviceModel.owner == null) {
			String pbs = "";
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("mac", mac);
				pbs = jsonObject.toString();
			} catch (JSONException e) {
			}
			Api.updateDeviceInfo(mActivity, "api/status/unbind", pbs, new StringCallback() {
				@Override
				public void onSuccess(Response<String> response) {
					if (response.isSuccessful() && response.code() == 200) {
						try {
							ResultMessageBean resultMessageBean = new Gson().fromJson(response.body(), ResultMessageBean.class);
							if (resultMessageBean != null && resultMessageBean.getResult() != null) {
								LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
								removeNBList(position, deviceModel);
							}
						} catch (JsonSyntaxException jsonSyntaxException) {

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
							ResultMessageBean resultMessageBean = new Gson().fromJson(response.body(), ResultMessageBean.class);
							if (resultMessageBean != null && resultMessageBean.getResult() != null) {
								LogUtils.e("onDeleteItem", "onDeleteItem getNBListDeviceModel : " + response.body().toString());
								removeNBList(position, deviceModel);
							}
						} catch (JsonSyntaxException jsonSyntaxException) {

						}
					}
				}
			});
		}
	}


	/**
	 * Retrofit form of the same success rule: a non-null body with a non-null result triggers
	 * removeNBList, and failures are ignored.
	 */
	private Callback<ResultMessageBean> removeDeviceCallback(final int position, final DeviceModel deviceModel) {
		return new Callback<ResultMessageBean>() {
			@Override
			public void onResponse(Call<ResultMessageBean> call, retrofit2.Response<ResultMessageBean> response) {
				ResultMessageBean resultMessageBean = response.body();
				if (resultMessageBean != null && resultMessageBean.getResult() != null) {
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
		// At most one dialog per resume: the wait-over dialog when its message is pending,
		// otherwise any stored NB push message.
		if (!showWaitOverActivity()) {//showWaiOverDialog。
			showNBPushMessage();
		}

		LogUtils.i(TAG,"onResumeA ShowOpenLocationPermissions");

		LogUtils.i(TAG,"onResumeA showCanLocationDialog");

		// Paired with the unregister in onPause, so the receiver only runs while the fragment is
		// resumed.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
	}

	/**
	 * Lists five actions; only the NB connection-state action has a handler in
	 * mCommonBroadcastReceiver.
	 */
	private static IntentFilter makeIntentFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE");
		intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB");
		intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_RSSI_VALUE");
		intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_FINBUTTON_STATE");
		intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_GOOGLEPLAY_RATE");
		return intentFilter;
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mCommonBroadcastReceiver);
	}

	/**
	 * Turns off the service's current-activity flag before unbinding and forgets the reference;
	 * does nothing when no service is bound.
	 */
	private void cancelService() {
		if (mService!=null) {
			mService.setCurrActivity(false);
			getActivity().unbindService(mServiceConnection);
			mService = null;
		}

	}
	
	/**
	 * Binds with BIND_AUTO_CREATE and a buttonType extra of -1; mService is filled later by
	 * mServiceConnection, not by this call.
	 */
	private void setupService() {
		Intent intent = new Intent();
		intent.putExtra("buttonType", -1);
		intent.setClass(mActivity, BleProfileService.class);
		getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}



	/**
	 * Confirmation for the direct NB unbind; the dialog is dismissed before the network call
	 * starts.
	 */
	private void showDeleteNBNoStripe(final int position, final String mac, final DeviceModel deviceModel) {
		deleteConfirmDialog = new SelfNoTitleDoubleButtonDeleteDialog(getActivity());
		deleteConfirmDialog.setMessage(R.string.del_device_dialog);
		deleteConfirmDialog.setYesOnclickListener(R.string.ok,
				new SelfNoTitleDoubleButtonDeleteDialog.onYesOnclickListener() {
					@Override
					public void onYesClick() {
						deleteConfirmDialog.dismiss();
						removeNBBound(position, mac, deviceModel);
					}
				});
		deleteConfirmDialog.setNoOnclickListener(R.string.cancel,
				new SelfNoTitleDoubleButtonDeleteDialog.onNoOnclickListener() {
					@Override
					public void onNoClick() {
						deleteConfirmDialog.dismiss();
					}
				});
		deleteConfirmDialog.show();
	}

	/**
	 * Action sheet for NB deletion: a which of 1 unbinds directly, 2 opens
	 * NewDeviceStripeCurrentPlanActivity with the MAC and IMEI, and any other value does nothing.
	 */
	private void showDeleteNBStripe(final int position, final String mac, final DeviceModel deviceModel) {
		//提示信息
		final String[] stringItems = {getString(R.string.del_nb_device_dialog), getString(R.string.del_nb_device_continue)};
		ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				if (which == 1) {
					//删除当前
					removeNBBound(position, mac, deviceModel);
				}
				if (which == 2) {
					//2、进入checkout
					Intent intent = new Intent();
					intent.putExtra("mac", mac);
					intent.putExtra("imei", deviceModel.imei);
					intent.setClass(getActivity(), NewDeviceStripeCurrentPlanActivity.class);
					startActivity(intent);
				}
			}
		};

		new ActionSheetDialog(getActivity()).builder().setCancelable(true).setTitle(getString(R.string.del_nb_device_title))
				.setCanceledOnTouchOutside(true)
				.addSheetItem(stringItems[0], ActionSheetDialog.SheetItemColor.Red, listener)
				.addSheetItem(stringItems[1], ActionSheetDialog.SheetItemColor.Blue, listener)
				.show();

	}

	/**
	 * Sets the identity first; if the SDK is not initialized or still has no identity it tries
	 * again and returns, so the help center only opens once an identity is present.
	 */
	private void openHelpCenter(Context context) {
		setMsgZendeskLogin();
		if (Zendesk.INSTANCE.isInitialized()) {
			if (Zendesk.INSTANCE.getIdentity() != null) {
				LogUtils.e("llll",Zendesk.INSTANCE.getIdentity().toString());
			} else {
				setMsgZendeskLogin();
				return;
			}
		}else {
			setMsgZendeskLogin();
			return;
		}
		// Define the configuration
		Configuration config = ViewArticleActivity.builder()
				.withContactUsButtonVisible(false)
				.config();

		HelpCenterActivity.builder()
				.show(context, config);
	}

	/**
	 * Uses the value of the first stored cookie as the JWT, then registers for help-desk push;
	 * with no cookies the identity is left unchanged.
	 */
	public void  setMsgZendeskLogin() {
		SPCookieStore spCookieStore = new SPCookieStore(mActivity);
		LogUtils.i(TAG,"spCookieStore=="+spCookieStore.getAllCookie().size());
		List<Cookie> cookieList = spCookieStore.getAllCookie();



		String Cookie = null;
		if (cookieList.size() != 0) {
			Cookie = spCookieStore.getAllCookie().get(0).value();
		}
		if (Cookie == null){
			return;
		}
		Zendesk.INSTANCE.setIdentity(new JwtIdentity(Cookie));
		PushUtils.registerWithZendesk();
	}

	/**
	 * Same identity step as setMsgZendeskLogin, without the push registration.
	 */
	public void setJWT(){
		SPCookieStore spCookieStore = new SPCookieStore(mActivity);
		LogUtils.i(TAG,"spCookieStore=="+spCookieStore.getAllCookie().size());
		List<Cookie> cookieList = spCookieStore.getAllCookie();

		String Cookie = null;
		if (cookieList.size() != 0) {
			Cookie = spCookieStore.getAllCookie().get(0).value();
		}
		if (Cookie == null){
			return;
		}
		Zendesk.INSTANCE.setIdentity(new JwtIdentity(Cookie));
	}

	/**
	 * Opens the ticket list only when the SDK is initialized and has an identity; otherwise it
	 * only sets the identity, so the list opens on a later tap.
	 */
	public void openTikets() {

		if (Zendesk.INSTANCE.isInitialized()) {
			if(Zendesk.INSTANCE.getIdentity() != null) {
				RequestListActivity.builder().show(getActivity());

			} else{
				//refresh jwt
				setMsgZendeskLogin();
			}
		} else{
			//refresh jwt
			setMsgZendeskLogin();
		}
	}

	/**
	 * Fetches the unread count, stores it through DateUtil so onClick can read it later, and posts
	 * it as a "request update zendesk ticket" event that the MessageEvent handler turns into the
	 * badge state.
	 */
	public void getZendeskMsg(){
		Api.getUnreadTicketCnt(mActivity, new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
				if (response.code() == 200 &&  response.isSuccessful()) {
					String result = response.body();
					Log.e("getZendeskMsgonESuccess", response.body());
					final int var = JSONUtils.getZendeskUnReadTicket(result);

					DateUtil.saveUnReadTicket(mActivity, var);
					Log.e("COUNT", DateUtil.readUnReadTicket(mActivity)+"");
					MessageEvent messageEvent = new MessageEvent();
					messageEvent.setRequest("request update zendesk ticket");
					messageEvent.setArg1(var);
					EventBus.getDefault().post(messageEvent);

				}
			}

			@Override
			public void onError(Response<String> response) {
				super.onError(response);
				Log.e("getZendeskMsgonError", response.code()+"");
			}
		});
	}

	/**
	 * After the server accepts the read request, stores 0 and posts the same event with 0 so the
	 * badge hides.
	 */
	public void ReadZendeskTicketMsg(){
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
	 * Shows a stored NB push message once: the preference is cleared before the dialog opens, and
	 * a previous dialog still on screen is dismissed so only one is visible. Nothing happens when
	 * the stored text is empty.
	 */
	private void showNBPushMessage() {
		String sMsg = SharedPreferencesHelper.getInstance().getString("KEY_NB_PUSH_MSG");
		LogUtils.d(TAG, "onResume read msg: " + sMsg);
		if (!"".equals(sMsg)) {
			if (selfNoTitleSingleButtonDialog != null) {
				if (selfNoTitleSingleButtonDialog.isShowing()) {
					selfNoTitleSingleButtonDialog.dismiss();
					selfNoTitleSingleButtonDialog = null;
				}
			}

			SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_MSG", "");
			selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(getActivity());
			selfNoTitleSingleButtonDialog.setMessage(sMsg);
			selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok,
					new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
						@Override
						public void onYesClick() {
							selfNoTitleSingleButtonDialog.dismiss();
						}
					});
			selfNoTitleSingleButtonDialog.show();
		}
	}

	/**
	 * Looks for the keyword in the stored wait-over message; when found it clears the preference,
	 * replaces any visible dialog and shows one whose how-to button opens
	 * NBWaitOverWaitMessageActivity with the URL from resources. Returns whether the dialog was
	 * shown so callers skip the generic message.
	 */
	private boolean showWaitOverActivity(){
		boolean isFind =false;
		String sMsg_WaitOver = SharedPreferencesHelper.getInstance().getString("KEY_NB_PUSH_WAIT_OVER_MSG");
		if (sMsg_WaitOver.contains("The wait is over!")) {//用keyword查找
			isFind = true;
			SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_WAIT_OVER_MSG", "");

			if (selfSingleImageDialog != null) {
				if (selfSingleImageDialog.isShowing()) {
					selfSingleImageDialog.dismiss();
					selfSingleImageDialog = null;
				}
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
			selfSingleImageDialog.setYesOnclickListener(R.string.ok,
					new SelfSingleImageDialog.onYesOnclickListener() {
						@Override
						public void onYesClick() {
							selfSingleImageDialog.dismiss();
						}
					});
			selfSingleImageDialog.show();

		}



		return isFind;
	}

	/**
	 * Required by MyListViewUtils.LoadListener; both load callbacks do nothing here.
	 */
	@Override
	public void PullLoad() {

	}

	@Override
	public void onLoad() {

	}

	/**
	 * The bottom bar sets the identity, then marks tickets read and opens the ticket list when the
	 * stored unread count is above 0, or opens the help center otherwise; the logout image opens
	 * sign-in.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.logout_imageview:
				startActivity(new Intent(getActivity(), NetReadyCreateSignInActivity.class));
				break;

			case R.id.ll_bottom_bar:
				setMsgZendeskLogin();
				int unReadTicket = DateUtil.readUnReadTicket(mActivity);
				if (unReadTicket > 0){
					ReadZendeskTicketMsg();
					openTikets();
				}else {
					openHelpCenter(getActivity());
				}

				break;
		}
	}

	/**
	 * Reports both counts in the query string, e.g. 3 and 1 give
	 * api/device/getalldevicesize?allsise=3&nbsize=1; the body passed is null and the response is
	 * ignored.
	 */
	void uploaDeviceSize(int size,int nbsize) {

		String url = "api/device/getalldevicesize?allsise=" + size + "&nbsize=" + nbsize;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("getDevice", size);
		} catch (JSONException e) {
		}
		Api.updateNBHistoryLog(getActivity(), url, null, new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
			}
		});
	}

	/**
	 * Logs the provider of each location update.
	 */
	@Override
	public void onLocationChanged(Location location) {
		LogUtils.i(TAG,"location"+location.getProvider());
		for(int i=0;i< list.size();i++){
			BleConnStateData dev = list.get(i);
			int connState = dev.getConnState();
		}
	}

}
