/*
 * Shows and edits the settings of one Bluetooth device. It takes the device from the launching
 * intent, loads the stored settings record, binds to BleProfileService, and fills the battery,
 * firmware, ringtone volume, ringtone and category rows once the binding connects. Clicks routed
 * through doClick open sub-screens or pickers, and their results come back through
 * onActivityResult to update labels, the device picture or the phone alarm ringtone. The rename
 * box and the settings record are pushed back to the service in onPause and on release, and
 * onDestroy also posts an EventBus settings-sync request. mService and index are set in
 * onServiceConnected and cleared on disconnect or release, and almost every method depends on
 * them.
 */
package com.dalnero.cube.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.smart_remider.NetQuietZoneActivity;
import com.dalnero.cube.activity.smart_remider.SmartReminderActivity;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.database.BleSettingsRecordDBManager;
import com.dalnero.cube.database.BleSettingsRecordData;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.model.SmartReminderBean;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.ActionSheetDialog;
import com.dalnero.cube.ui.LightEditText;
import com.dalnero.cube.ui.SelfCategoryDialog;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.SelfRingtoneDialog;
import com.dalnero.cube.ui.SelfSingleButtonDialog;
import com.dalnero.cube.ui.Self_ProgressDialog;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.cube.utility.PermissionsManager;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;
import com.dalnero.cube.utility.bean.DeviceInfoBean;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.ui.device.NBCameraPermissionActivity;
import com.bumptech.glide.Glide;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseFragmentActivity {

	/**
	 * Smart reminder entries, re-read on every resume from preferences stored under userName plus
	 * the device address. Only the enabled flag of the first entry is shown.
	 */
	private List<SmartReminderBean> beanList;
	private static final String LOG_TAG = "HelloCamera";

	/**
	 * Request code for the category screen. The result's "AlexaCategory" extra becomes the
	 * category label.
	 */
	private static final int REQUEST_CATEGORY_ACTIVITY_CODE = 101;

	/**
	 * Request code for the device ringtone screen. The result's "RingTone" code is mapped to a
	 * label in onActivityResult.
	 */
	private static final int REQUEST_RINGTONE_ACTIVITY_CODE = 102;

	private static final String TAG = "SettingsActivity";

	public static final int MEDIA_TYPE_IMAGE = 1;

	public static final int MEDIA_TYPE_VIDEO = 2;

	private static final int DIALOG_DFU_READY = 0;

	private static final int DIALOG_DFU_PROCESS = 1;

	private static final int DIALOG_DFU_COMPLETED = 2;

	/**
	 * Red threshold for the battery bar on most hardware. Dia_003 and shadow-531 use 15 instead
	 * (see onBatteryValueReceived).
	 */
	protected static final int BATTERY_MIN_LEVEL = 40;
	/**
	 * doClick starts the system picker with PHONE_RINGTONE_PICKED. All four picker codes share one
	 * handling path in the fallback switch of onActivityResult.
	 */
	private static final int PHONE_RINGTONE_PICKED = 2;
	private static final int SDCARD_RINGTONE_PICKED = 4;
	private static final int ALARM_RINGTONE_PICKED = 3;
	private static final int SMS_RINGTONE_PICKED = 1;
	/**
	 * Camera capture request code. Its thumbnail result is optionally rotated and written out as a
	 * PNG.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

	private ImageView imageView;// 拍照上传的图片
	/**
	 * Image grid picker request code. onActivityResult accepts its result only when the result
	 * code is 1004.
	 */
	private static final int REQUEST_CODE_PHOTO = 10089;// 拍照

	private TextView gsringtone_txt;

	private Self_ProgressDialog progressDialog = null;// 升级固件进度窗
	private SelfDoubleButtonDialog readyDfuDialog = null;// 更新固件准备窗
	private SelfNoTitleSingleButtonDialog completedDialog = null;

	/**
	 * Starts as the device from the "devAddress" extra and is replaced by the service's copy in
	 * onServiceConnected. Its address keys the database, the preferences and the service calls.
	 */
	private BleConnStateData devAddr;

	private CheckBox imgBox;// 图片旋转
	private TextView disconnectionText, mSafezone_txt, mSafetime_txt, mobile_smart_alert_txt, mFirmwareText,
			imgageCameraTxt, mobileRingName;

	private ToggleButton mNotifiSwitch;

	private ImageView batteryView, ivCharging;// 设备电池控件

	private RelativeLayout mSmartAlertLayout;

	private TextView mCategoryText; // category显示

	private TextView mSmartAlertTxt;// 智能智能提醒
	private TextView chargingTxt;

	/**
	 * Mirrors the RORATE_SETTINGS preference. When true, captured bitmaps are turned 90 degrees
	 * before being saved.
	 */
	private boolean isRorateDegree = false;// 是否旋转功能

	private Bitmap bitmap_Image = null;
	private CircleImageView ivDevImage;//设备图片
	private View new_versuin_tx;
	private BleSettingsRecordData settingsValue;

	/**
	 * The picked phone alarm ringtone. An empty name makes onCreateSettingsUI read the URI from
	 * the settings record; a non-empty name makes it write the URI back to the record.
	 */
	private String ringtoneURI,ringtoneNameStr = "";

	private LightEditText editCube;
	private String netMac = "";
	/**
	 * Position of this device in the service's list. Set to -1 on service disconnect so
	 * updateBattery does nothing.
	 */
	private int index;

	private ImageView ivClear;
	private TextView tvDelete;
	private FrameLayout llMainDevBattery;
	private View mainBatteryRemain;
	/**
	 * Prefix of the preferences key that holds the smart reminder list.
	 */
	private String userName;

	private RadioRealButtonGroup rbgRingtoneVol;
	private RadioRealButton rbRingtoneVol_1;
	private RadioRealButton rbRingtoneVol_2;
	private RadioRealButton rbRingtoneVol_3;
	private RelativeLayout mRingtonevolLayout;


	private Context mContext;

	/**
	 * isReset is raised when notifications are switched off. isGenSet suppresses the "switched on"
	 * dialog once and is cleared after every switch change.
	 */
	private boolean isReset = false, isGenSet = false;

	/**
	 * True from onCreate until the first onResume, so the stored device picture loads once per
	 * creation and a freshly picked picture is not overwritten on later resumes.
	 */
	private boolean isResume = false;

	private BleProfileService mService;
	private boolean mBound;
	private LinearLayout ringtone_select;
	protected FragmentActivity activity ;
	private SelfSingleButtonDialog selfSingleButtonDialog;

	private SelfCategoryDialog selfCategoryDialog = null;
	private SelfRingtoneDialog selfRingtoneDialog = null;

	private String categoryType;

	/**
	 * Runs on the main thread. Only the unbind result is handled: result 0 opens the device list
	 * and closes this screen, and any other result is ignored, so the screen stays open.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NetMessageEvent netMessageEvent) {
		String request = netMessageEvent.getRequest();
		if (request == null) return;

		if ("result unbound device".equals(request)) {
			int result = netMessageEvent.getResult();
			if (result == 0) {
				//解绑成功
				Intent intent = new Intent(activity, NewDeviceListActivity.class);
				startActivity(intent);
				activity.finish();
				Log.i("softdfu2", "containsA EVENTBUS_RESULT_UNBOUND_DEVICE_AUTO: " + netMessageEvent.getMacAddress());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		applyInsets(findViewById(R.id.root));
		setActionBarColor(R.color.toolbar_background_color);
		mContext = this;
		activity = SettingsActivity.this;
		Intent intent = getIntent();
		// Must be present, because the code below dereferences devAddr without a check.
		devAddr = intent.getParcelableExtra("devAddress");
		categoryType = intent.getStringExtra("category");
		intent.getStringExtra("com.dalnero.cube.EXTRA_LOGIN_EMAIL");
		userName = " smart zone";
		// Called after devAddr is read, because the rename box is filled from the device name.
		onCreateView(savedInstanceState);
		// The record is read here, before setupService, so onServiceConnected can push it to the
		// service.
		BleSettingsRecordDBManager.getInstance().openDatabase();
		settingsValue = BleSettingsRecordDBManager.getInstance().readSettingsData(devAddr.getAddress());
		BleSettingsRecordDBManager.getInstance().closeDatabase();
		mFirmwareText = findViewById(R.id.resettings_txt);

		mRingtoneSelect = findViewById(R.id.ringtone_select_txt);
		gsringtone_txt= findViewById(R.id.gs_ringtone_txt);
		mobile_smart_alert_txt = findViewById(R.id.mobile_smart_alert_txt);
		imgageCameraTxt = findViewById(R.id.device_imageselect_txt);
		chargingTxt = findViewById(R.id.gs_charging);

		ivClear = findViewById(R.id.iv_clear);
		ivClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editCube.setText("");
			}
		});
		mSmartAlertTxt = findViewById(R.id.mobile_smart_alert);
		mSmartAlertLayout = findViewById(R.id.mobile_smart_alert_enable);
		ivCharging = findViewById(R.id.iv_charging);
		llMainDevBattery = findViewById(R.id.ll_main_dev_battery);
		mainBatteryRemain = findViewById(R.id.main_battery_remain);
		tvDelete = findViewById(R.id.tv_delete);
		new_versuin_tx = findViewById(R.id.new_versuin_tx);

		// Confirming posts an unbind request for this address. The screen only closes later, when
		// onMessageEvent receives a successful result.
		tvDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteConfirmDialog = new SelfNoTitleDoubleButtonDialog(mContext);
				deleteConfirmDialog.setMessage(R.string.del_device_dialog);
				deleteConfirmDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
					@Override
					public void onYesClick() {
						NetMessageEvent netMessageEvent = new NetMessageEvent();
						netMessageEvent.setRequest("request unbound device");
						netMessageEvent.setMacAddress(settingsValue.getAddress());
						netMessageEvent.setArg1(-1);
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
		});
		// The binding callback arrives on the main thread after onCreate returns, so the views
		// found below are assigned before onServiceConnected uses them.
		setupService();

		ringtone_select=findViewById(R.id.ringtone_select);

		mCategoryText = findViewById(R.id.gs_category_txt);
		ivDevImage = findViewById(R.id.iv_dev_image);
		// Registers for the unbind result handled in onMessageEvent; onDestroy unregisters.
		EventBus.getDefault().register(this);
		isResume=true;


		mRingtonevolLayout= findViewById(R.id.ringtonevol_select);
		rbgRingtoneVol= findViewById(R.id.rbg_ringtonevol);
		rbRingtoneVol_1= findViewById(R.id.rb_ringtonevol_1);
		rbRingtoneVol_2= findViewById(R.id.rb_ringtonevol_2);
		rbRingtoneVol_3= findViewById(R.id.rb_ringtonevol_3);


		devAddr.getIsNetMac();
		// Turns the chosen volume button black and the other two grey, then sends the level to the
		// service as position plus one. For example, position 0 sends 1 and position 2 sends 3.
		rbgRingtoneVol.setOnPositionChangedListener(new RadioRealButtonGroup.OnPositionChangedListener() {
			@Override
			public void onPositionChanged(RadioRealButton button, int currentPosition, int lastPosition) {
				switch (currentPosition){
					case 0:
						rbRingtoneVol_1.setTextColor(getResources().getColor(R.color.black));
						rbRingtoneVol_2.setTextColor(getResources().getColor(R.color.history_txt_main_color));
						rbRingtoneVol_3.setTextColor(getResources().getColor(R.color.history_txt_main_color));
						break;
					case 1:
						rbRingtoneVol_1.setTextColor(getResources().getColor(R.color.history_txt_main_color));
						rbRingtoneVol_2.setTextColor(getResources().getColor(R.color.black));
						rbRingtoneVol_3.setTextColor(getResources().getColor(R.color.history_txt_main_color));
						break;
					case 2:
						rbRingtoneVol_3.setTextColor(getResources().getColor(R.color.black));
						rbRingtoneVol_1.setTextColor(getResources().getColor(R.color.history_txt_main_color));
						rbRingtoneVol_2.setTextColor(getResources().getColor(R.color.history_txt_main_color));
							break;


				}


				mService.setRingtoneVol(devAddr.getAddress(), currentPosition+1);

			}
		});
	}

	/**
	 * Returns true at most once per calendar day per device. A missing key defaults to now, so the
	 * first call stores the time and returns true. After that it returns true only when the stored
	 * time falls on a different year or day of year. For example, a stored 23:50 on day 100 and a
	 * call at 00:10 on day 101 gives true and updates the stored time, while a second call on day
	 * 101 gives false.
	 */
	private boolean getLessBatteryToastTimestamp(String deviceAddr) {
		SharedPreferences preferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
		long currentTime = System.currentTimeMillis();
		long latestToastTime = preferences.getLong(deviceAddr, currentTime);
		if (currentTime == latestToastTime) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(deviceAddr, currentTime);
			editor.commit();
			return true;
		} else if (!(getCurrentYear(latestToastTime) == getCurrentYear(currentTime)
				&& getCurrentDayofyear(latestToastTime) == getCurrentDayofyear(currentTime))) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(deviceAddr, currentTime);
			editor.commit();
			return true;
		}
		return false;
	}

	/**
	 * Uses the default time zone, so the day boundary follows the phone's local midnight.
	 */
	private int getCurrentDayofyear(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.DAY_OF_YEAR);
	}

	private int getCurrentYear(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Sizes the fill bar as a share of 72.5% of the icon width, rounded to the nearest pixel, and
	 * colours it red below tmp and green otherwise. For example, a 40 px icon at 50% gives
	 * 40*0.725*50/100+0.5 = 15 px.
	 */
	private void setBatteryLevel(int battery_num, View view, int tmp) {
		Resources resources = getResources();
		float factor = 0.725f;
		int baseWidth = resources.getDimensionPixelSize(R.dimen.ic_battery_width);
		int width = (int) (baseWidth * factor * battery_num / 100 + 0.5f);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.START;
		view.setLayoutParams(params);
		view.setBackgroundColor(battery_num < tmp ? getResources().getColor(R.color.battery_color_red)
				: getResources().getColor(R.color.battery_color_green));
		view.requestLayout();
	}

	/**
	 * Posted to the UI thread because it is reached from the broadcast and service paths. A
	 * negative level hides the text, bar and charging icon. Otherwise the percent is shown, with
	 * the charging icon when charging is positive and the bar when it is not. The two hardware
	 * branches differ only in the red threshold.
	 */
	private void onBatteryValueReceived(final int charging, final int level) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("Dia_003".equals(devAddr.getHardware()) || "shadow-531".equals(devAddr.getHardware())) {
					if (level < 0) {
						ivCharging.setVisibility(View.GONE);
						llMainDevBattery.setVisibility(View.GONE);
						chargingTxt.setVisibility(View.GONE);
					} else {
						chargingTxt.setVisibility(View.VISIBLE);
						chargingTxt.setText(level + "%");
						if (charging > 0) {
							llMainDevBattery.setVisibility(View.GONE);
							ivCharging.setVisibility(View.VISIBLE);
						} else {
							ivCharging.setVisibility(View.GONE);
							llMainDevBattery.setVisibility(View.VISIBLE);
							setBatteryLevel(level,  mainBatteryRemain, 15);
						}
					}
				} else {
					if (level < 0) {
						ivCharging.setVisibility(View.GONE);
						llMainDevBattery.setVisibility(View.GONE);
						chargingTxt.setVisibility(View.GONE);
					} else {
						chargingTxt.setVisibility(View.VISIBLE);
						chargingTxt.setText(level + "%");
						if (charging > 0) {
							llMainDevBattery.setVisibility(View.GONE);
							ivCharging.setVisibility(View.VISIBLE);
						} else {
							ivCharging.setVisibility(View.GONE);
							llMainDevBattery.setVisibility(View.VISIBLE);
							setBatteryLevel(level,  mainBatteryRemain, BATTERY_MIN_LEVEL);
						}
					}
				}

			}
		});
	}

	/**
	 * Ignores broadcasts for other device addresses. The index is looked up again on each battery
	 * broadcast rather than reusing the stored one.
	 */
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BleConnStateData cubeExtra = intent.getParcelableExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT");
			if (devAddr == null || !cubeExtra.getAddress().equals(devAddr.getAddress()))
				return;
			if ("com.shenzhen.android.cube.proximity.BROADCAST_BATTERY_LEVEL".equals(action) && mService != null) {
				index = mService.getBleDeviceIndex(devAddr.getAddress());
				updateBattery(index);

			}
		}
	};
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.shenzhen.android.cube.proximity.BROADCAST_BATTERY_LEVEL"); // 电池
		return intentFilter;
	}
	/**
	 * Does nothing for a negative index or when the service is not bound. When the device is not
	 * in state 4, the battery icon is hidden instead of being updated.
	 */
	private void updateBattery(int index) {
		if (index >= 0) {
			if (mService != null) {
				// 4: connected
				if (mService.getConnState(index) == 4) {
					onBatteryValueReceived(mService.getCharging(index), mService.getBattaryPercent(index));
				}else {
					runOnUiThread(new Runnable() {
						public void run() {
							batteryView.setVisibility(View.INVISIBLE);
						}
					});
				}
			}

		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			mService = ((BleProfileService.LocalBinder) service).getService();
			// The device record is swapped for the service's own copy. From here on, name,
			// hardware and ringtone values come from it.
			index = mService.getBleDeviceIndex(devAddr.getAddress());
			devAddr = mService.getDeviceManager(index);
			updateBattery(index);
			// Hands the stored settings record to the service so both work on the same values.
			mService.setSettingsValue(index, settingsValue);
			String firmWareInfo = mService.getFirmWareInfo(devAddr.getAddress());
			String firmWare = "";
			// An empty firmware string leaves firmWare empty, which hides the row. Otherwise the
			// row shows, for example, "v1.6.4".
			if (!"".equals(firmWareInfo)) {
				firmWare = "v" + firmWareInfo;
			}
			if (TextUtils.isEmpty(firmWare)) {
				mFirmwareText.setVisibility(View.GONE);
			} else {
				mFirmwareText.setVisibility(View.VISIBLE);
				mFirmwareText.setText(firmWare);
				try {
					Integer.parseInt(firmWare.replace("v", "").replace(".", ""));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// Hiding the ringtone label here also skips the label switch below, which only runs
			// while the label is visible.
			if ("Nor_001".equals(devAddr.getHardware())) {
				ringtone_select.setVisibility(View.GONE);
				gsringtone_txt.setVisibility(View.GONE);
			}
			LogUtils.i("SettingsActivity", "ringtone max "+devAddr.getRingToneMax() );

			// A volume below 1 hides the volume row. Levels 1 to 3 select buttons 0 to 2.
			if(mService.getRingtoneVol(devAddr.getAddress())<1){

				mRingtonevolLayout.setVisibility(View.GONE);
			}else {

				mRingtonevolLayout.setVisibility(View.VISIBLE);
				rbgRingtoneVol.setPosition(devAddr.getRingToneVol()-1,false);
			}

			if (gsringtone_txt.getVisibility()==View.VISIBLE){

				// Device ringtone codes 5 to 9 map to the labels ringtone_1 to ringtone_5. Any
				// other code leaves the label as it is.
				switch (mService.getRingtone(devAddr.getAddress())){
					case 5:
						gsringtone_txt.setText(R.string.ringtone_1);
						break;
					case 6:
						gsringtone_txt.setText(R.string.ringtone_2);
						break;
					case 7:
						gsringtone_txt.setText(R.string.ringtone_3);
						break;
					case 8:
						gsringtone_txt.setText(R.string.ringtone_4);
						break;
					case 9:
						gsringtone_txt.setText(R.string.ringtone_5);
						break;
					default:
						break;
				}

			}


			mCategoryText.setText(mService.getCategoryType(devAddr.getAddress()));
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mService = null;
			index = -1;
		}
	};


	@Override
	protected void onPause() {
		// Saves a non-empty name that differs from the current one. An empty box keeps the old
		// name.
		if (mService != null) {
			String deviceName = editCube.getText().toString();
			if (!"".equalsIgnoreCase(deviceName) && !devAddr.getName().equals(deviceName)) {
				mService.setDeviceNewName(index, deviceName);
				devAddr.setName(deviceName);
			}
		}
		super.onPause();
		// Pairs with the registration in onResume, so battery broadcasts only update a visible
		// screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Language groups from getLanguageEnv set text sizes. For example, "es" (group 3) sets the
		// ringtone labels to 16 and 14 sp and the camera label to 14 sp.
		if (getLanguageEnv()==1){
			mRingtoneSelect.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			gsringtone_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		}else if (getLanguageEnv()==2){
			mRingtoneSelect.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			gsringtone_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		}else if (getLanguageEnv()==3){
			mRingtoneSelect.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			gsringtone_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		}

		if (getLanguageEnv()==2){
			imgageCameraTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
		}else if (getLanguageEnv()==3){
			imgageCameraTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		}

		// Re-reads the record and the reminder list on every resume so the labels refresh after
		// returning from another screen.
		BleSettingsRecordDBManager.getInstance().openDatabase();
		settingsValue = BleSettingsRecordDBManager.getInstance().readSettingsData(devAddr.getAddress());
		BleSettingsRecordDBManager.getInstance().closeDatabase();
		beanList = SharedPrefsStrListUtil.getDataList(mContext, userName + devAddr.getAddress());
		// Runs after onActivityResult on return from the ringtone picker, so a newly picked
		// ringtone is written to the record here.
		onCreateSettingsUI();
		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());

		// Loads the stored picture only on the first resume after creation.
		if (isResume){
			isResume = false;
			BleConnectedRecordDBManager.getInstance().openDatabase();
			String devImagePath = BleConnectedRecordDBManager.getInstance().queryImagePath(devAddr.getAddress());
			BleConnectedRecordDBManager.getInstance().closeDatabase();
			updateImage(devImagePath);
		}


	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Posts the settings-sync request for this address, then saves the name and settings to
		// the service and unbinds before leaving EventBus.
		super.onDestroy();
		//change device settings data
		NetMessageEvent netMessageEvent = new NetMessageEvent();
		netMessageEvent.setRequest("request update device settings info");
		netMessageEvent.setMacAddress(devAddr.getAddress());
		EventBus.getDefault().post(netMessageEvent);
		cancelService();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Fills the rename box, makes the clear icon follow whether the box is empty, and restores the
	 * rotation checkbox from preferences.
	 */
	protected void onCreateView(Bundle savedInstanceState) {
		editCube = findViewById(R.id.edit_rename);
		editCube.setText(devAddr.getName());
		editCube.clearFocus();
		editCube.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (TextUtils.isEmpty(editable.toString())) {
					ivClear.setVisibility(View.GONE);

				} else {
					ivClear.setVisibility(View.VISIBLE);
				}
			}
		});

		imageView = findViewById(R.id.device_imageselect_image);
		batteryView = findViewById(R.id.device_battery_image);// 电池电量显示
		disconnectionText = findViewById(R.id.gs_disconnectionnotification_txt);
		mSafezone_txt = findViewById(R.id.gs_safezone_txt);
		mSafetime_txt = findViewById(R.id.gs_safetime_txt);
		mNotifiSwitch = findViewById(R.id.notifi_switcher);
		mobileRingName = findViewById(R.id.mobileringtone_name);

		imgBox = findViewById(R.id.device_image_rotate);
		// Writes the preference as soon as the box changes. setChecked below only fires this
		// listener when the stored value differs from the current state.
		imgBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences preferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("RORATE_SETTINGS", isChecked);
				editor.commit();
				isRorateDegree = isChecked;
			}

		});
		// 根据上次读取来设置当前选择状态
		SharedPreferences preferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
		isRorateDegree = preferences.getBoolean("RORATE_SETTINGS", false);
		imgBox.setChecked(isRorateDegree);

		LogUtils.i(TAG, "categoryType" + categoryType);
		// Only an empty category string hides the category row. A missing (null) extra leaves it
		// shown.
		if ("".equals(categoryType)) {
			LinearLayout devicecategory_select = findViewById(R.id.devicecategory_select);
			devicecategory_select.setVisibility(View.GONE);
		}

	}

	/**
	 * Sets every on/off label from the record and preferences. The smart alert label is left
	 * unchanged when the reminder list is null or empty.
	 */
	private void showInitial() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (settingsValue.isCubeMobileDisconnection()) {
					disconnectionText.setText(R.string.on);
				} else {
					disconnectionText.setText(R.string.off);
				}

				bitmap_Image = null;
				mNotifiSwitch.setChecked(getNotifiFlag());
				if (readSafeZoneState()) {
					mSafezone_txt.setText(R.string.on);
				} else {
					mSafezone_txt.setText(R.string.off);
				}

				if (settingsValue.getSafetime_enable() > 0) {
					mSafetime_txt.setText(R.string.on);
				} else {
					mSafetime_txt.setText(R.string.off);
				}

				if (beanList != null && beanList.size() > 0) {
					if (beanList.get(0).getIsEnable() == 1) {
						mobile_smart_alert_txt.setText(R.string.on);
					} else {
						mobile_smart_alert_txt.setText(R.string.off);
					}
				}
			}
		});
	}

	/**
	 * The key is the device address followed by "SafeZoneState", and a missing key reads as off.
	 */
	private boolean readSafeZoneState() {
		String key = devAddr.getAddress() + "SafeZoneState";
		SharedPreferences preferences = mContext.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		return preferences.getBoolean(key, false);
	}
	/**
	 * On the first pass the ringtone name is empty, so the title is looked up from the record's
	 * URI. After a pick, the chosen URI is written back to the record instead.
	 */
	private void onCreateSettingsUI() {
		showInitial();
		if (ringtoneNameStr.equals("")) {
			ringtoneURI = settingsValue.getMobileAlarmSrc();
			Ringtone rt = RingtoneManager.getRingtone(mContext, Uri.parse(ringtoneURI));
			ringtoneNameStr = rt != null ? rt.getTitle(mContext) : "";
			mobileRingName.setText(ringtoneNameStr);
		} else {
			mobileRingName.setText(ringtoneNameStr);
			setMobileAlarmSrc(ringtoneURI);
		}

			// Attached after showInitial. Called on the main thread, runOnUiThread runs its block
			// at once, so the first setChecked happens before any listener exists and shows no
			// dialog.
			SwitchListener switchListener = new SwitchListener();
			mNotifiSwitch.setOnCheckedChangeListener(switchListener);

		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
//图库成功结果回调
		if (requestCode == REQUEST_CODE_PHOTO && resultCode == 1004) {
			if (data != null) {
				// Only the first picked image is used. It is shown at once and uploaded when its
				// path is not empty.
				ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
				String srcPath1 = images.get(0).path;
				updateImage(srcPath1);
				if(!"".equals(images.get(0).path)){
					Command_UploadImage(devAddr.getAddress(),images.get(0).path);
				}

			}
		}
//拍照成功结果回调
		if (CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE == requestCode) {
			if (RESULT_OK == resultCode) {
				// Check if the result includes a thumbnail Bitmap
				String state = Environment.getExternalStorageState();

				// The capture is saved only when external storage is mounted.
				if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
					Bundle extras = data.getExtras();
					// Only the small thumbnail returned in the "data" extra is saved, not a
					// full-size photo.
					bitmap_Image = (Bitmap) extras.get("data");

					if (isRorateDegree) {
						// 旋转图片
						Matrix m = new Matrix();
						m.reset();
						m.setRotate(90);
						bitmap_Image = Bitmap.createBitmap(bitmap_Image, 0, 0, bitmap_Image.getWidth(),
								bitmap_Image.getHeight(), m, true);
					}

					if (bitmap_Image == null) {
						return;
					}
					// The target path comes from Constant and depends on the device address.
					File file = new File("/sdcard/myImage/");
					file.mkdirs();
					String fileName = Constant.getImagebackground_path(devAddr.getAddress().toString());
					FileOutputStream b = null;
					try {
						b = new FileOutputStream(fileName);
						// 创建png
						bitmap_Image.compress(Bitmap.CompressFormat.PNG, 72, b);// 把数据写入文件
						// After the file is written, the record gets the new path, the service is
						// flagged to refresh the background, and the record is saved to the
						// database.
						settingsValue.setImageBackgroundPath(fileName);
						mService.setUpdateBackground(index, true);
						BleSettingsRecordDBManager.getInstance().openDatabase();
						BleSettingsRecordDBManager.getInstance().writeSettingsData(settingsValue);
						BleSettingsRecordDBManager.getInstance().closeDatabase();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						// Flushes and closes the stream whether or not writing failed.
						try {
							if (b != null) {
								b.flush();
								b.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}

		}
		//**category**//
		else if (REQUEST_CATEGORY_ACTIVITY_CODE == requestCode) {
			if (RESULT_OK == resultCode) {
				String ret_Log = data.getStringExtra("AlexaCategory");
				mCategoryText.setText(ret_Log);
			}
		} else if (REQUEST_RINGTONE_ACTIVITY_CODE == requestCode) {
			if (RESULT_OK == resultCode) {
				// A missing extra falls back to code 5, which shows ringtone_1.
				int ringtone= data.getIntExtra("RingTone", 5);
				switch (ringtone){
					case 5:
						gsringtone_txt.setText(R.string.ringtone_1);
						break;
					case 6:
						gsringtone_txt.setText(R.string.ringtone_2);
						break;
					case 7:
						gsringtone_txt.setText(R.string.ringtone_3);
						break;
					case 8:
						gsringtone_txt.setText(R.string.ringtone_4);
						break;
					case 9:
						gsringtone_txt.setText(R.string.ringtone_5);
						break;
					default:
						break;
				}

			}
		} else {
			// Any other request code (the ringtone pickers) is handled only on RESULT_OK.
			if (resultCode != RESULT_OK) {
				return;
			}
			switch (requestCode) {
				// A null URI clears the name, so the next onCreateSettingsUI reloads the ringtone
				// from the record. A picked URI stores its title and URI for the record update on
				// resume.
				case SDCARD_RINGTONE_PICKED:
					Uri mySdUri = data.getData();
					if (mySdUri == null) {
						ringtoneNameStr = "";
					} else {
						Ringtone rt = RingtoneManager.getRingtone(mContext, mySdUri);
						ringtoneNameStr = rt != null ? rt.getTitle(mContext) : "";
						ringtoneURI = mySdUri.toString();
					}
					break;
				case ALARM_RINGTONE_PICKED:
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri == null) {
						ringtoneNameStr = "";
					} else {
						Ringtone rt = RingtoneManager.getRingtone(mContext, uri);
						ringtoneNameStr = rt != null ? rt.getTitle(mContext) : "";
						ringtoneURI = uri.toString();
					}
					break;
				case PHONE_RINGTONE_PICKED:
					Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (pickedUri == null) {
						ringtoneNameStr = "";
					} else {
						Ringtone rt = RingtoneManager.getRingtone(mContext, pickedUri);
						ringtoneNameStr = rt != null ? rt.getTitle(mContext) : "";
						ringtoneURI = pickedUri.toString();
					}
					break;
				case SMS_RINGTONE_PICKED:
					Uri pickedUri1 = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (pickedUri1 == null) {
						ringtoneNameStr = "";
					} else {
						Ringtone rt = RingtoneManager.getRingtone(mContext, pickedUri1);
						ringtoneNameStr = rt != null ? rt.getTitle(mContext) : "";
						ringtoneURI = pickedUri1.toString();
					}
					break;
				default:
			}
		}
	}


	/**
	 * These setters change only the in-memory record. It reaches the service through
	 * setSettingsValue in onServiceConnected or cancelService.
	 */
	private void setMobileFindNotification(boolean enable) {
		settingsValue.setMobileNotification(enable);
	}

	private void setMobileVibrator(boolean enable) {
		settingsValue.setMobileVibrator(enable);
	}

	private void setMobileFlashlight(boolean enable) {
		settingsValue.setMobileLight(enable);
	}

	private void setNotifi(String address, boolean enable) {
		mService.setNotifiEnable(address, enable);
	}

	private void setMobileAlarmSrc(String src) {
		settingsValue.setMobileAlarmSrc(src);
	}

	/**
	 * Does nothing when not bound. Otherwise it saves a changed, non-empty name and the settings
	 * record to the service before unbinding, and clears mService so a second call is a no-op.
	 */
	private void cancelService() {
		if (mService != null) {
			String deviceName = editCube.getText().toString();
			if (!"".equalsIgnoreCase(deviceName) && !devAddr.getName().equals(deviceName)) {
				mService.setDeviceNewName(index, deviceName);
				devAddr.setName(deviceName);
			}

			mService.setSettingsValue(index, settingsValue);
			mService = null;
		}
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
	}
	/**
	 * Releases any earlier binding first, then starts and binds the service with a buttonType
	 * extra of -1.
	 */
	private void setupService() {
		cancelService();
		int btnType = -1;
		Intent kickOffService = new Intent();
		kickOffService.putExtra("buttonType", btnType);
		kickOffService.setClass(mContext, BleProfileService.class);
		startLocalService(mContext, kickOffService);
		mBound = bindService(kickOffService, mServiceConnection, BIND_AUTO_CREATE);
	}

	@SuppressWarnings("deprecation")
	public void doClick(View view) {
		// Dispatches clicks by view id, so several views in a row share one action.
		switch (view.getId()) {
			case R.id.ringtone_select:
			case R.id.gs_ringtone_button:
			case R.id.gs_ringtone_txt:
			case R.id.ringtone_select_txt:
				Intent soundIntent = new Intent();
				soundIntent.putExtra("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS", devAddr.getAddress());
				// The ringtone screen receives the current code and the maximum so it can mark and
				// limit its choices.
				soundIntent.putExtra("RingTone", mService.getRingtone(devAddr.getAddress()));
				soundIntent.putExtra("RingToneMax", mService.getRingToneMax(devAddr.getAddress()));
				soundIntent.setClass(mContext, CubeRingtoneActivity.class);

				startActivityForResult(soundIntent, REQUEST_RINGTONE_ACTIVITY_CODE);
				break;
			case R.id.settings_backprox_button:
			case R.id.settings_backprox_button_bg:
				// Refuses to leave while the name box is empty and shows a toast instead.
				if (TextUtils.isEmpty(editCube.getText().toString())) {
					Toast.makeText(mContext, getString(R.string.setting_2), Toast.LENGTH_LONG).show();
					return;
				}
				finish();
				break;
			case R.id.devicecategory_select:
			case R.id.gs_category_txt:
			case R.id.gs_category_descript:
			case R.id.gs_category_button:
				Intent cate_intent = new Intent();
				cate_intent.putExtra("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS", devAddr.getAddress());
				cate_intent.putExtra("AlexaCategory", mCategoryText.getText());
				cate_intent.setClass(mContext, CubeAlexaCateoryActivity.class);
				startActivityForResult(cate_intent, REQUEST_CATEGORY_ACTIVITY_CODE);
				break;
			case R.id.gs_safezone_txt:
			case R.id.mobile_safezone_button:
			case R.id.mobile_safezoon_enable:
			case R.id.mobile_safezoon:
				Intent safezone_intent = new Intent();
				// The safe zone screen gets only the address string, while the safe time and
				// disconnection screens get the whole device object.
				safezone_intent.putExtra("devAddress", devAddr.getAddress());
				safezone_intent.setClass(mContext, NetQuietZoneActivity.class);
				startActivity(safezone_intent);
				break;
			case R.id.gs_safetime_txt:
			case R.id.mobile_safetime_button:
			case R.id.mobile_safetime_enable:
			case R.id.mobile_safetime_name:
				Intent safetime_intent = new Intent();
				safetime_intent.putExtra("devAddress", devAddr);
				safetime_intent.setClass(mContext, TimeActivity.class);
				startActivity(safetime_intent);
				break;
			case R.id.disconnectionnotification_button:
			case R.id.gs_disconnectionnotification_txt:
			case R.id.mobile_reconnotice_enable:
			case R.id.mobile_reconnotice:
				Intent disconnection_intent = new Intent();
				disconnection_intent.putExtra("devAddress", devAddr);
				disconnection_intent.putExtra("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS", devAddr.getAddress());
				disconnection_intent.setClass(mContext, DisconnectionNotificationActivity.class);
				startActivity(disconnection_intent);
				break;
			case R.id.iv_dev_image:
				//更换图片
				showImagePicker();//调用拍照功能
				break;
			case R.id.mobile_smart_alert_enable:
			case R.id.mobile_smart_alert:
				Intent smart_intent = new Intent();
				smart_intent.putExtra("devAddress", devAddr.getAddress());
				smart_intent.setClass(mContext, SmartReminderActivity.class);
				startActivity(smart_intent);
				
				break;
			case R.id.mobileringtone_tv:
			case R.id.mobileringtone_name:
			case R.id.mobileringtone:
				// Opens the system ringtone picker with no default or silent entries, preselecting
				// the current URI. The result returns under PHONE_RINGTONE_PICKED.
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,Uri.parse(ringtoneURI));
				startActivityForResult(intent, PHONE_RINGTONE_PICKED);
				
				break;

		}
	}

	/**
	 * Resolves the message resource to text and delegates to the CharSequence overload.
	 */
	void showDialogInfo(int id, int resource_id) {
		showDialogInfo(id, getResources().getText(resource_id));
	}

	/**
	 * Strips "v" and every dot from the firmware string and compares the digits with 164. For
	 * example, "v1.6.3" gives 163, so true, and "v1.6.4" gives 164, so false. A null or
	 * non-numeric string gives false.
	 */
	public  static boolean isNBOTAv164(DeviceModel nbDevice0) {
		if (nbDevice0.firmware == null) {
			return false;
		}
		int version = 0;
		try {
			version =  Integer.parseInt(nbDevice0.firmware.replace("v", "").replace(".", ""));
		} catch (NumberFormatException e) {
			version = 0;
		}

		if (version == 0) {
			return false;
		} else {
			return version < 164;
		}
	}
	/**
	 * Dismisses a dialog that is still showing before building a new one, so only one is visible.
	 */
	void showDialogInfo(int id, CharSequence resource_id) {
		if (selfSingleButtonDialog != null) {
			if (selfSingleButtonDialog.isShowing()) {
				selfSingleButtonDialog.dismiss();
			}
		}
		selfSingleButtonDialog = new SelfSingleButtonDialog(mContext);
		selfSingleButtonDialog.setTitle(id);
		selfSingleButtonDialog.setMessage(resource_id);
		selfSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfSingleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				selfSingleButtonDialog.dismiss();
			}
		});
		selfSingleButtonDialog.show();
	}



	/**
	 * Stores the SSID in netMac and returns false when Wi-Fi is off or no SSID is reported.
	 */
	private boolean getWiFiState() {
		netMac = "";
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		boolean wifiState = wm.isWifiEnabled();
		if (!wifiState) {
			return false;
		}
		WifiInfo wifiInfo = wm.getConnectionInfo();
		netMac = wifiInfo.getSSID();
		if (netMac != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the per-device flag stored under "szeureka_notifi" plus the address; a missing key
	 * reads as off.
	 */
	private boolean getNotifiFlag() {
		SharedPreferences mPref = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
		boolean falgInfo = mPref.getBoolean("szeureka_notifi" + settingsValue.getAddress(), false);
		mPref.edit().commit();
		return falgInfo;
	}

	private TextView mRingtoneSelect;

	private SelfNoTitleDoubleButtonDialog deleteConfirmDialog;

	final void selectRingtone() { // 此方法暂时不用
		if (selfRingtoneDialog != null) {
			if (selfRingtoneDialog.isShowing()) {
				selfRingtoneDialog.dismiss();
			}
		}
		// The dialog takes a zero-based choice, so code 5 becomes 0. Each choice updates the label
		// only when the service accepts the new code.
		int current = mService.getRingtone(devAddr.getAddress());
		selfRingtoneDialog = new SelfRingtoneDialog(mContext, current-5, mService.getRingToneMax(devAddr.getAddress()));
		selfRingtoneDialog.setRingtone1Listener(new SelfRingtoneDialog.onRingtone1OnclickListener() {

			@Override
			public void onRingtoneClick() {
				if (mService.setRingtone(devAddr.getAddress(), 5)) {
					gsringtone_txt.setText(R.string.ringtone_1);
				}
				selfRingtoneDialog.dismiss();
			}
		});

		selfRingtoneDialog.setRingtone2Listener(new SelfRingtoneDialog.onRingtone2OnclickListener() {
			@Override
			public void onRingtoneClick() {
				if (mService.setRingtone(devAddr.getAddress(),6)) {
					gsringtone_txt.setText(R.string.ringtone_2);
				}
				selfRingtoneDialog.dismiss();
			}
		});

		selfRingtoneDialog.setRingtone3Listener(new SelfRingtoneDialog.onRingtone3OnclickListener() {
			@Override
			public void onRingtoneClick() {
				if (mService.setRingtone(devAddr.getAddress(),7)) {
					gsringtone_txt.setText(R.string.ringtone_3);
				}
				selfRingtoneDialog.dismiss();
			}
		});
		selfRingtoneDialog.setRingtone4Listener(new SelfRingtoneDialog.onRingtone4OnclickListener() {
			@Override
			public void onRingtoneClick() {
				if (mService.setRingtone(devAddr.getAddress(),8)) {
					gsringtone_txt.setText(R.string.ringtone_4);
				}
				selfRingtoneDialog.dismiss();
			}
		});
		selfRingtoneDialog.setNoOnclickListener(new SelfRingtoneDialog.onNoOnclickListener() {
			@Override
			public void onNoClick() {
				selfRingtoneDialog.dismiss();
			}
		});
		selfRingtoneDialog.show();
	}

	/**
	 * Groups the locale language by substring match: es, it and fr give 3, ja or jp give 2, and
	 * everything else gives 0. onResume sizes text from the group.
	 */
	private int getLanguageEnv() {
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		if (language.toLowerCase().contains("es")) {
			return 3;
		} else if (language.toLowerCase().contains("it")) {
			return 3;
		} else if (language.toLowerCase().contains("pt")) {
			return 0;
		} else if (language.toLowerCase().contains("ja") || language.toLowerCase().contains("jp")) {
			return 2;
		} else if (language.toLowerCase().contains("de")) {
			return 0;
		} else if (language.toLowerCase().contains("fr")) {
			return 3;
		} else {
			return 0;
		}
	}

	/**
	 * Returns without the service. Otherwise it replaces a showing dialog with a new one prefilled
	 * with the current category.
	 */
	private void ShowCategoryDialog() {
		if (mService == null)
			return;

		if (selfCategoryDialog != null) {
			if (selfCategoryDialog.isShowing()) {
				selfCategoryDialog.dismiss();
				selfCategoryDialog = null;
			}
		}
		selfCategoryDialog = new SelfCategoryDialog(mContext, "" + mCategoryText.getText(), devAddr.getAddress());
		selfCategoryDialog.setNoOnclickListener(new SelfCategoryDialog.onNoOnclickListener() {
			@Override
			public void onNoClick() {
				selfCategoryDialog.dismiss();
			}
		});
		selfCategoryDialog.show();
	}


	/**
	 * Upload paths that contain the devices upload folder are turned into full server URLs. An
	 * empty path shows the add-photo placeholder, which also appears while loading and on error.
	 */
	private void updateImage(String imagePath) {

		if (!TextUtils.isEmpty(imagePath)) {
			if(imagePath.contains("modules/devices/img/uploads/")){
				imagePath = "https://net.devicehost.example/"+imagePath;
			}
			Glide.with(mContext)
					.load(imagePath)
					.dontAnimate()
					.error(R.drawable.addphoto)
					.placeholder(R.drawable.addphoto)
					.into(ivDevImage);

		} else {
			Glide.with(mContext)
					.load(R.drawable.addphoto)
					.dontAnimate()
					.error(R.drawable.addphoto)
					.placeholder(R.drawable.addphoto)
					.into(ivDevImage);
		}

	}


	/**
	 * Below API 33 it needs camera and storage permissions; from 33 it needs camera and
	 * READ_MEDIA_IMAGES. When any is missing, it opens the permission screen instead of the sheet.
	 * Sheet item 1 opens the grid in take mode and item 2 opens it for browsing; both return under
	 * REQUEST_CODE_PHOTO.
	 */
	private void showImagePicker() {
		String[] permissionAry = {
				Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
		};
		String[] permissionAry2 = {
				Manifest.permission.CAMERA,
				Manifest.permission.READ_MEDIA_IMAGES,

		};
		String[] strings = {
				getString(R.string.action_sheet_2),
				getString(R.string.action_sheet_3)
		};

		ActionSheetDialog.OnSheetItemClickListener itemClickListener = (which) -> {
			if (which == 1) {
				//拍照功能
				Intent intent = new Intent(activity, ImageGridActivity.class);
				intent.putExtra("TAKE", true);
				startActivityForResult(intent, REQUEST_CODE_PHOTO);
			}
			if (which == 2) {
				Intent intent2 = new Intent(activity, ImageGridActivity.class);
				startActivityForResult(intent2, REQUEST_CODE_PHOTO);

			}

		};

		if (Build.VERSION.SDK_INT < 33) {
			if (!PermissionsManager.hasSelfPermissions(activity, permissionAry)) {
				startActivity(new Intent(mContext, NBCameraPermissionActivity.class));
			} else {

				new ActionSheetDialog(activity)
						.builder()
						.setCancelable(true)
						.setTitle(getString(R.string.action_sheet_1))
						.setCanceledOnTouchOutside(true)
						.addSheetItem(strings[0], ActionSheetDialog.SheetItemColor.Red,
								itemClickListener)
						.addSheetItem(strings[1], ActionSheetDialog.SheetItemColor.Blue,
								itemClickListener)
						.show();
			}
		}else{
			if (!PermissionsManager.hasSelfPermissions(activity, permissionAry2)) {
				startActivity(new Intent(mContext, NBCameraPermissionActivity.class));
			} else {
				new ActionSheetDialog(activity)
						.builder()
						.setCancelable(true)
						.setTitle(getString(R.string.action_sheet_1))
						.setCanceledOnTouchOutside(true)
						.addSheetItem(strings[0], ActionSheetDialog.SheetItemColor.Red,
								itemClickListener)
						.addSheetItem(strings[1], ActionSheetDialog.SheetItemColor.Blue,
								itemClickListener)
						.show();
			}

		}

	}

	/**
	 * Saves the new path to the device record and database and passes it to the service. Without
	 * server device info it stops after a local save. Otherwise it uploads the file to
	 * api/devices/<id>/picture and ignores the response.
	 */
	private void Command_UploadImage(String address,String image_path){
		devAddr.setImagePath(image_path);
		BleConnectedRecordDBManager.getInstance().openDatabase();
		BleConnectedRecordDBManager.getInstance().updateDevImagePath(devAddr);
		BleConnectedRecordDBManager.getInstance().closeDatabase();
		if (mService != null)
			mService.setNewImagePath(index, devAddr);
		DeviceInfoBean deviceBeanInfo = mService != null ? mService.getDeviceBeanInfo(address) : null;
		if (deviceBeanInfo == null){
			devAddr.setImagePath(image_path);
			BleConnectedRecordDBManager.getInstance().openDatabase();
			BleConnectedRecordDBManager.getInstance().updateDevImagePath(devAddr);
			BleConnectedRecordDBManager.getInstance().closeDatabase();
			return;
		}

		String url = "api/devices/"+deviceBeanInfo.get_id()+"/picture";
		Api.uploadFile(mContext, url, image_path, new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
			}
		});	
	}

	/**
	 * Same rule as the DeviceModel overload for an already parsed number. For example, 163 gives
	 * true and 0 or 164 give false.
	 */
	public static boolean isNBOTAv164(int version) {
		if (version == 0) {
			return false;
		} else {
			return version < 164;
		}
	}

	/**
	 * Sends the new notification state to the service. Switching off always shows the explanation
	 * dialog. Switching on shows its dialog unless isGenSet was raised, and isGenSet is cleared
	 * after every change.
	 */
	private class SwitchListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (button.getId() == R.id.notifi_switcher) {
				setNotifi(settingsValue.getAddress(), isChecked);
				if (!isChecked) {
					isReset = true;
					showDialogInfo(R.string.notifi_notification, R.string.notifi_notification_context);// 屏蔽app使用不报警
				} else {
					if (!isGenSet) {
						showDialogInfo(R.string.mobile_notifi_txt, R.string.notifi_notification_on_context);// 屏蔽app使用不报警

					}
				}
				isGenSet = false;
			}

		}
	}
}
