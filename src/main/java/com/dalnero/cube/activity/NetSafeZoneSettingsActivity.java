/*
 * Lets the user keep, for one device, a list of Wi-Fi network names that count as a safe zone,
 * along with an on/off switch for that zone. Every preference key starts with the device MAC taken
 * from the launching intent. The connected network is read from WifiManager and offered for adding
 * only when it is not already listed. Adds, removes and switch changes set a flag. On pause, the
 * activity posts one EventBus request carrying the device index it got from BleProfileService. The
 * service is bound in onResume and unbound in onPause.
 */
package com.dalnero.cube.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.adapter.SafeZoneListAdapter;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.ListViewForScrollView;
import com.dalnero.cube.ui.SelfSingleButtonDialog;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NetSafeZoneSettingsActivity extends BaseActivity implements
		SafeZoneListAdapter.RemoveListener {

	protected static final String TAG = "ZoneSettingsActivity";

	private Context mContext;

	private ToggleButton mSafeZoneToggleButton;
	private ImageView currentWiFibutton;
	private ListViewForScrollView mZoneListView;
	/**
	 * Loaded from the "SafeZoneWifi" preference list for this device. The add button appends to it
	 * and rewrites the whole list. Every visibility check tests the current network name against
	 * it.
	 */
	private List<String> mSafeZoneList;
	private SafeZoneListAdapter mZoneListAdapter;
	/**
	 * Holds the last name read from WifiManager; an empty string means Wi-Fi is off or no name was
	 * returned. Several methods re-read it rather than trust the old value.
	 */
	private String netSSID;
	private RelativeLayout currentWiFissidLayout;
	private TextView currentWiFissid;
	/**
	 * Also the prefix of every preference key this screen uses, through readSharedID.
	 */
	private String mac = "";

	private BleConnStateData deviceAddr;
	/**
	 * Stays at 0 until the service connects. It is then sent as arg1 of the update event in
	 * onPause.
	 */
	private int index;

	private BleProfileService mService;
	private boolean isBound = false;
	/**
	 * Set by an add, a remove or a switch change. It is cleared once onPause has posted the update
	 * event, so one event covers every edit made during a visit.
	 */
	private boolean isChanged = false;

	/**
	 * On connect, looks up the device state and index by the MAC that onCreate read, so the lookup
	 * relies on onCreate having run first.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mService = ((BleProfileService.LocalBinder) service).getService();
			deviceAddr = mService.getDeviceManager(mac);
			index = mService.getBleDeviceIndex(mac);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settingseparation);
		mContext = this;

		applyInsets(findViewById(R.id.activity_time_settings));

		// If the extra is absent this is null, and string concatenation then builds keys starting
		// with "null" (for example "nullSafeZoneWifi").
		mac = getIntent().getStringExtra("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS");

		mSafeZoneList = SharedPrefsStrListUtil.getStrListValue(mContext,
				readSharedID() + "SafeZoneWifi");

		/*
		 * Safe zone switch
		 */
		SwitchListener switchListener = new SwitchListener();
		mSafeZoneToggleButton = findViewById(R.id.settings_SafeZoo_switcher);
		// The saved state is applied before the listener is attached, so restoring it does not
		// save it again or set isChanged.
		mSafeZoneToggleButton.setChecked(readSafeZoneState());
		mSafeZoneToggleButton.setOnCheckedChangeListener(switchListener);

		currentWiFissidLayout = findViewById(R.id.settings_safezone_layout);
		currentWiFissid = findViewById(R.id.settings_add_wifi);
		currentWiFibutton = findViewById(R.id.gs_addwifi_button);

		currentWiFibutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding is ignored while the switch is off, even if the button could still be
				// tapped.
				if (mSafeZoneToggleButton.isChecked()) {
					String currentWiFi = String.valueOf(currentWiFissid
							.getText());
					// String.valueOf of the label is never null. The checks that matter are the
					// empty label, which means no network, and a name already in the list, which
					// prevents duplicates.
					if (currentWiFi != null && !"".equals(currentWiFi)
							&& !mSafeZoneList.contains(currentWiFi)) {
						mSafeZoneList.add(currentWiFi);
						SharedPrefsStrListUtil.putStrListValue(mContext,
								readSharedID() + "SafeZoneWifi", mSafeZoneList);
						mZoneListAdapter.addItem(currentWiFi);
						// Re-runs the visibility check; the name just added is now in the list, so
						// the add row is hidden.
						updateCurrentNetWork();

						isChanged = true;
					}
				}
			}
		});

		ImageButton notificationBack = findViewById(R.id.settingsSeparation_back);
		notificationBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The add button's click listener already uses this adapter. That is fine because clicks
		// can only arrive after onCreate has finished.
		mZoneListAdapter = new SafeZoneListAdapter(mContext);
		mZoneListView = findViewById(R.id.net_wifilistview);
		mZoneListAdapter.setList(mSafeZoneList);
		mZoneListView.setAdapter(mZoneListAdapter);

		netSSID = getWiFiState();

		// Styles the list and add controls to match the saved switch state. Passing true means the
		// saved state decides.
		enableSeparationAlarm(true);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The network may have changed while the screen was hidden, so the name is re-read and the
		// add row is rebuilt on every resume.
		netSSID = getWiFiState();
		setupService();

		updateCurrentNetWork();
	}

	@Override
	protected void onPause() {

		// The event is posted before cancelService drops the service, using the index captured
		// when the service connected.
		if (isChanged) {
			isChanged = false;
			MessageEvent mEventBus = new MessageEvent("update wifi zone");
			mEventBus.setRequest("request update wifi safe zone");
			mEventBus.setArg1(index);
			EventBus.getDefault().post(mEventBus);
		}

		super.onPause();
		cancelService();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Saves the new switch state first, then restyles the controls. readyEnableSafeZone handles
	 * the off state, not enableSafeZone(false).
	 */
	private class SwitchListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.settings_SafeZoo_switcher:
				saveSafeZoneState(isChecked);
				if (isChecked) {
					enableSafeZone(isChecked);
				} else {
					readyEnableSafeZone();
				}
				isChanged = true;
				break;
			}
		}
	}

	/**
	 * Stored in the same "szeureka_bleinstall" file under the MAC plus "SeparationAlarm"; reading
	 * it gives false when nothing is stored.
	 */
	private void saveSepeartionAlarm(boolean state) {
		String share = readSharedID() + "SeparationAlarm";
		SharedPreferences settings = mContext.getSharedPreferences(
				"szeureka_bleinstall", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(share, state);
		editor.apply();
	}

	private boolean readSepeartionAlarm() {
		String share = readSharedID() + "SeparationAlarm";
		SharedPreferences settings = mContext.getSharedPreferences(
				"szeureka_bleinstall", Context.MODE_PRIVATE);
		boolean value = settings.getBoolean(share, false);
		return value;
	}

	private void saveSafeZoneState(boolean state) {
		String share = readSharedID() + "SafeZoneState";
		SharedPreferences settings = mContext.getSharedPreferences(
				"szeureka_bleinstall", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(share, state);
		editor.apply();
	}

	/**
	 * Returns false when no state has been saved yet, so a new device starts with the switch off.
	 */
	private boolean readSafeZoneState() {
		String share = readSharedID() + "SafeZoneState";
		SharedPreferences settings = mContext.getSharedPreferences(
				"szeureka_bleinstall", Context.MODE_PRIVATE);
		boolean value = settings.getBoolean(share, false);
		return value;
	}

	/**
	 * At most one dialog is kept. A new request dismisses any dialog still showing before
	 * replacing it.
	 */
	private SelfSingleButtonDialog selfSignleButtonDialog;

	private String readSharedID() {
		return mac;
	}

	/**
	 * These overloads turn string resource IDs into text and pass it on, so only the String,
	 * String version builds the dialog.
	 */
	private final void showSignleButtonDialogInfo(int Title, int nRsID) {
		this.showSignleButtonDialogInfo(this.getResources()
				.getString(Title), this.getResources().getString(nRsID));
	}

	private final void showSignleButtonDialogInfo(int Title, String message) {
		this.showSignleButtonDialogInfo(
				this.getResources().getString(Title), message);
	}

	private final void showSignleButtonDialogInfo(String Title, int nRsID) {
		this.showSignleButtonDialogInfo(Title, this.getResources().getString(
				nRsID));
	}

	private final void showSignleButtonDialogInfo(String Title, String message) {
		if (selfSignleButtonDialog != null && selfSignleButtonDialog.isShowing()) {
			selfSignleButtonDialog.dismiss();
		}

		selfSignleButtonDialog = new SelfSingleButtonDialog(mContext);
		selfSignleButtonDialog.setTitle(Title);
		selfSignleButtonDialog.setMessage(message);
		selfSignleButtonDialog.setYesOnclickListener(R.string.ok,
				new SelfSingleButtonDialog.onYesOnclickListener() {
					@Override
					public void onYesClick() {
						selfSignleButtonDialog.dismiss();
					}
				});
		selfSignleButtonDialog.show();
	}

	/**
	 * Returns an empty string when Wi-Fi is disabled or the SSID is null or empty. Callers treat
	 * empty as "no current network".
	 */
	private String getWiFiState() {
		WifiManager wifiManager = (WifiManager) mContext .getSystemService(Context.WIFI_SERVICE);

		if (!wifiManager.isWifiEnabled()) {
			return "";
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		final String ssid = wifiInfo.getSSID();
		if (ssid != null && !"".equals(ssid)) {
			return ssid;
		}
		return "";
	}

	/**
	 * Refreshes netSSID as a side effect before testing whether it is in the list.
	 */
	private boolean getWiFiInList() {
		netSSID = getWiFiState();
		String sss = netSSID;
		return mSafeZoneList.contains(sss);
	}

	@Override
	public void onRemoveItem(String text) {
		// Removal is ignored while the switch is off. When it is allowed, the stored list and the
		// adapter are both updated, and the add row is re-checked because the removed name may be
		// the current network.
		if (mSafeZoneToggleButton.isChecked() == true) {
			SharedPrefsStrListUtil.removeStrListItem(mContext,
					readSharedID() + "SafeZoneWifi", text);
			mZoneListAdapter.removeItem(text);
			updateCurrentNetWork();
			isChanged = true;
		}
	}

	/**
	 * Any earlier binding is released first, so repeated resumes never hold two bindings. The
	 * service is started with buttonType -1 and then bound. isBound records whether bindService
	 * succeeded, and cancelService relies on it.
	 */
	private void setupService() {
		cancelService();
		Intent mServiceIntent = new Intent();
		mServiceIntent.putExtra("buttonType", -1);
		mServiceIntent.setClass(mContext, BleProfileService.class);

		startLocalService(mContext, mServiceIntent);
		isBound = bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Tells the service this screen is no longer current before dropping the reference. Unbinding
	 * happens only if a bind succeeded, because unbinding a connection that was never bound would
	 * throw.
	 */
	private void cancelService() {
		if (mService != null) {
			mService.setCurrActivity(false);
			mService = null;
		}
		if (isBound) {
			unbindService(mServiceConnection);
			isBound = false;
		}
	}

	/**
	 * Posted to the UI thread because it changes views. The add row appears only for a non-empty
	 * name that is not yet listed. For example, with the list ["Home"], connected to "Office"
	 * shows the row, connected to "Home" hides it, and Wi-Fi off gives "" and hides it.
	 */
	private void updateCurrentNetWork() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				netSSID = getWiFiState();
				currentWiFissid.setText(netSSID);

				if (!mSafeZoneList.contains(netSSID)
						&& !"".equals(netSSID)) {
					currentWiFissidLayout.setVisibility(View.VISIBLE);

					String cWiFiName = currentWiFissid.getText().toString();
					if ("".equals(cWiFiName)) {
						currentWiFibutton.setVisibility(View.INVISIBLE);
					} else {
						currentWiFibutton.setVisibility(View.VISIBLE);
					}
				} else {
					currentWiFissidLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Both branches make the switch visible. Only the true branch consults the saved switch state
	 * to choose the enabled or ready styling.
	 */
	private void enableSeparationAlarm(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (enabled) {
					mSafeZoneToggleButton.setVisibility(View.VISIBLE);
					if (readSafeZoneState()) {
						enableSafeZone(true);
					} else {
						readyEnableSafeZone();
					}
				} else {
					mSafeZoneToggleButton.setVisibility(View.VISIBLE);
					enableSafeZone(false);
				}
			}
		});
	}

	/**
	 * Shows the safe zone controls with the add button disabled while the
	 * switch is off, still listing the current network.
	 */
	private void readyEnableSafeZone() {
		// Adapter mode 1 is used for the switched-off state here; enableSafeZone uses 2 when on
		// and 0 when off.
		mZoneListAdapter.setEnabledType(1);
		currentWiFibutton.setEnabled(false);
		currentWiFibutton
				.setBackgroundResource(R.mipmap.settings_add_no);
		((TextView) findViewById(R.id.setting_add_wifi_txt))
				.setTextColor(getResources().getColor(R.color.prox_white));
		currentWiFissid
				.setTextColor(getResources().getColor(R.color.prox_white));

		// The current network is still shown while the switch is off, but the add button stays
		// disabled.
		netSSID = getWiFiState();
		currentWiFissid.setText(netSSID);

		if (!mSafeZoneList.contains(netSSID) && !"".equals(netSSID)) {
			currentWiFibutton.setVisibility(View.VISIBLE);
			currentWiFissidLayout.setVisibility(View.VISIBLE);
		} else {
			currentWiFissidLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Both branches set the same text colours and the same add-row visibility rule. They differ
	 * only in the adapter mode (2 or 0) and in whether the add button is enabled with its active
	 * or greyed background.
	 */
	private void enableSafeZone(final boolean enabled) {

		if (enabled) {
			mZoneListAdapter.setEnabledType(2);
		} else {
			mZoneListAdapter.setEnabledType(0);
		}

		if (enabled) {
			((TextView) findViewById(R.id.setting_add_wifi_txt))
					.setTextColor(getResources().getColor(R.color.prox_white));
			currentWiFissid.setTextColor(getResources()
					.getColor(R.color.prox_white));

			netSSID = getWiFiState();
			currentWiFissid.setText(netSSID);

			if (!mSafeZoneList.contains(netSSID)
					&& !"".equals(netSSID)) {
				currentWiFibutton.setVisibility(View.VISIBLE);
				currentWiFissidLayout.setVisibility(View.VISIBLE);
			} else {
				currentWiFissidLayout.setVisibility(View.GONE);
			}
			currentWiFibutton.setEnabled(true);
			currentWiFibutton
					.setBackgroundResource(R.mipmap.settings_add);
		} else {
			((TextView) findViewById(R.id.setting_add_wifi_txt))
					.setTextColor(getResources().getColor(R.color.prox_white));
			currentWiFissid.setTextColor(getResources()
					.getColor(R.color.prox_white));

			netSSID = getWiFiState();
			currentWiFissid.setText(netSSID);

			if (!mSafeZoneList.contains(netSSID)
					&& !"".equals(netSSID)) {
				currentWiFibutton.setVisibility(View.VISIBLE);
				currentWiFissidLayout.setVisibility(View.VISIBLE);
			} else {
				currentWiFissidLayout.setVisibility(View.GONE);
			}
			currentWiFibutton.setEnabled(false);
			currentWiFibutton
					.setBackgroundResource(R.mipmap.settings_add_no);
		}
	}

}
