/*
 * Backs DeviceListActivity's ListView with BleConnStateData rows. getView styles each row by two
 * tests: whether the connection state is 4, and whether the device counts as BLE-only (imei empty,
 * null or equal to its address) or NB. From these it picks the signal icon from the activity's
 * RSSI level, the find or ring button with its animated gif, a blinking disconnect label,
 * last-seen text, and a device image from the BLE record database or from preferences. Taps on the
 * row, name, address or delete button close the row's SlideMenu and go to the
 * DeleteButtonListener, which must be set before any click. Taps on find or disconnect call the
 * activity's sendDeviceAlarm or sendDeviceAlarm1. The list returned by getList is the one
 * removeDevice and readyRemove change in place.
 */
package com.dalnero.cube.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.DeviceListActivity;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.ui.SlideMenu;
import com.dalnero.cube.utility.BlinkAnimationUtils;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class NewDeviceListAdapter extends BaseAdapter {
	protected static final String TAG = "DeviceListAdapter";

    private DeleteButtonListener mDeleteButtonListener;
	private final Object mLock = new Object();

	/**
	 * Held as the activity itself, not a plain Context, because rows call its getRSSIValueLevel
	 * and alarm methods.
	 */
	private final DeviceListActivity mContext;
	private List<BleConnStateData> list;
	private Animation mAnimation;

	public NewDeviceListAdapter(DeviceListActivity context) {
		mContext = context;
		// Blink template: alpha from 1 to 0 over 500 ms, then reverses and repeats forever
		// (repeat count -1); each blinking view gets its own copy (BlinkAnimationUtils.copyOf).
		mAnimation = new AlphaAnimation(1.0f, 0.0f);
		mAnimation.setDuration(500);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(-1);
		mAnimation.setRepeatMode(Animation.REVERSE);
	}

    
    /**
     * Takes a raw List and stores it unchecked as List<BleConnStateData>; only the assignment is
     * done under mLock.
     */
    public  void setList(List list)
    {
		synchronized (mLock) {
			this.list = list;
		}
		notifyDataSetChanged();
    }

	/**
	 * Returns the adapter's own list, so callers that change it should call notifyDataSetChanged.
	 */
	public List<BleConnStateData> getList()
	{
		return list;
	}

    /**
     * Positions outside 0..size-1 are ignored without a refresh.
     */
    public void removeDevice(int position) {
    	if (position >= 0 && position < list.size()) {
    		list.remove(position);
    		notifyDataSetChanged();
    	}
    }

	public void removeDevice(String address) {
		// After a removal the index steps back, so an entry that shifts into the removed slot is
		// still checked; matching ignores case, unlike getDevice.
		for (int pos = 0; pos < list.size(); pos++) {
			Log.i("softdfu2", "containsA  "+list.get(pos).toString());
			Log.i("softdfu2","containsA  adbc");
			if (address.equalsIgnoreCase(list.get(pos).getAddress())) {
				list.remove(pos);
				pos--;
				// Refreshes once per match, so two rows with the same address trigger two
				// refreshes.
				notifyDataSetChanged();
			}
		}
	}
    /**
     * Runs the same case-insensitive remove-all loop as removeDevice(String).
     */
    public void readyRemove(String address)
    {
		for (int pos = 0; pos < list.size(); pos++) {
			Log.i("softdfu2", "containsA  "+list.get(pos).toString());
			Log.i("softdfu2","containsA  adbc");
			if (address.equalsIgnoreCase(list.get(pos).getAddress())) {
				list.remove(pos);
				pos--;
				notifyDataSetChanged();
			}
		}
    }

    /**
     * Matches case-sensitively and returns the first device with that address, or null when none
     * matches.
     */
    public BleConnStateData getDevice(String address){
    	for (int pos = 0; pos < list.size(); pos++) {
			if (address.equals(list.get(pos).getAddress())) {
				return list.get(pos);
			}
   	 	}
    	return null;
    }

	/**
	 * Only state 4 yields the connected icon. For any other state, guest mode forces the
	 * disconnect icon; otherwise a positive net-connected count gives the net-connected icon, else
	 * the disconnect icon.
	 */
	private int getSelectConnectIcon(BleConnStateData device) {
		if (device.getConnState() != 4) {
			if(DateUtil.readGuestMode(mContext))
				return R.drawable.device_state_disconnect;
			if(device.getIsNetConnected() > 0)
				return R.drawable.device_state_netconnected;
			return R.drawable.device_state_disconnect;
		}
		return R.drawable.device_state_connected;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the row position as the id, so ids shift when rows are removed.
		return position;
	}

	private class ViewHolder {
		private TextView devName;		
		private TextView devAddress;
		private TextView btnDelete;
		private LinearLayout linearLayout;
		private TextView listviewDevTime;
		private RelativeLayout find_disconncect_layout;
		private TextView tvFindButton;
		private TextView tvDisconnect;
		private GifImageView gifImageView;
		private ImageView ivSignal;
		 private CircleImageView circleImageView;
		private TextView signalTxt;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {			
		LayoutInflater inflater = LayoutInflater.from(mContext);
		ViewHolder vHolder = null;
		View view = null;
		final BleConnStateData device = (BleConnStateData) this.list.get(position);
		// A fresh row is inflated and its holder cached in the view tag; a recycled convertView
		// takes its holder from that tag.
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_listview_new, parent, false);
			vHolder = new ViewHolder();

			vHolder.devName = (TextView) view
					.findViewById(R.id.listview_dev_name);
			vHolder.devAddress = view.findViewById(R.id.listview_dev_address);
			vHolder.btnDelete = view.findViewById(R.id.btnDelete);
			vHolder.linearLayout = (LinearLayout) view
					.findViewById(R.id.item_new_layout);
			vHolder.listviewDevTime = (TextView) view
					.findViewById(R.id.listview_dev_time);
			vHolder.find_disconncect_layout = view.findViewById(R.id.find_disconnect_layout);
			vHolder.tvFindButton = view.findViewById(R.id.tv_find_button);
			vHolder.tvDisconnect = view.findViewById(R.id.tv_disconnect);
			vHolder.gifImageView = view.findViewById(R.id.gif_iamge_find);
			vHolder.ivSignal = view.findViewById(R.id.iv_signal);
			vHolder.circleImageView = view.findViewById(R.id.iv_dev_image);
			vHolder.signalTxt = view.findViewById(R.id.txt_signal);

			vHolder.devName.setTag(device.getAddress());
			view.setTag(vHolder);
		} else {
			view = convertView;
			vHolder = (ViewHolder) view.getTag();
		}

		// New listeners are attached on every bind so a recycled view acts on its current
		// position, not the one it was first inflated for.
		vHolder.devName.setOnClickListener(new MyClickListener(view, vHolder, position));
		vHolder.devAddress.setOnClickListener(new MyClickListener(view, vHolder, position));
		vHolder.btnDelete.setOnClickListener(new MyClickListener(view, vHolder, position));
		vHolder.linearLayout.setOnClickListener((new MyClickListener(view, vHolder, position)));

		vHolder.devName.setText(device.getName());
		vHolder.devAddress.setText(device.getLocationAddress());
		int state = device.getConnState();
		//blue
		if (state == 4) {
			vHolder.devName.setTextColor(mContext.getResources().getColor(R.color.prox_white));
			vHolder.devAddress.setTextColor(mContext.getResources().getColor(R.color.prox_white));
			vHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_black));
			vHolder.tvFindButton.setBackground(mContext.getResources().getDrawable(R.drawable.find_button_shape_blue));
			vHolder.listviewDevTime.setVisibility(View.GONE);
			vHolder.find_disconncect_layout.setVisibility(View.VISIBLE);
			vHolder.tvFindButton.setVisibility(View.VISIBLE);
			vHolder.tvDisconnect.setVisibility(View.GONE);
			vHolder.tvDisconnect.clearAnimation();
			// "".equals tolerates a null imei, and the null test short-circuits before
			// imei.equals, so a null imei counts as BLE-only.
			if ("".equals(device.getImei()) || device.getImei() == null || device.getImei().equals(device.getAddress())) {
				//BLE
				LogUtils.i("NBDeviceBean", "device.getAddress() BLE: " + device.getLocationAddress());
				// Levels map to icons and labels as follows: 0 is unlinked and far, 1-2 far, 3-4
				// middle, 5-6 near. Any other value leaves the recycled view's previous icon and
				// text. getRSSIValueLevel is called again for each comparison.
				if (mContext.getRSSIValueLevel(device) == 0) {
					vHolder.ivSignal.setImageResource(R.drawable.icon_unlink);
					vHolder.signalTxt.setText(R.string.new_far);
				} else if (mContext.getRSSIValueLevel(device) == 1) {
					vHolder.ivSignal.setImageResource(R.drawable.icon_far_2);
					vHolder.signalTxt.setText(R.string.new_far);
				} else if (mContext.getRSSIValueLevel(device) == 2) {
					vHolder.ivSignal.setImageResource(R.drawable.icon_far_1);
					vHolder.signalTxt.setText(R.string.new_far);
				} else if (mContext.getRSSIValueLevel(device) == 3) {
					vHolder.ivSignal.setImageResource(R.drawable.icon_mid_2);
					vHolder.signalTxt.setText(R.string.new_middle);
				} else if (mContext.getRSSIValueLevel(device) == 4) {
					vHolder.ivSignal.setImageResource(R.drawable.icon_mid_1);
					vHolder.signalTxt.setText(R.string.new_middle);
				} else if (mContext.getRSSIValueLevel(device) == 5) {
					vHolder.ivSignal.setImageResource(R.drawable.icon_near_2);
					vHolder.signalTxt.setText(R.string.new_near);
				} else if (mContext.getRSSIValueLevel(device) == 6) {
					vHolder.ivSignal.setImageResource(R.drawable.icon_near_1);
					vHolder.signalTxt.setText(R.string.new_near);
				}
				// The cast assumes the layout gives this view a GifDrawable. Loop count 0 makes it
				// repeat without end.
				GifDrawable gifDrawable = (GifDrawable) vHolder.gifImageView.getDrawable();
				// Alarm flags 1 and 2 render the same "finding" state; any other value shows the
				// idle find button with the gif hidden.
				if (device.getAlarmFlag() == 1) {
					vHolder.tvFindButton.clearAnimation();
					vHolder.tvFindButton.setText(mContext.getString(R.string.finding));
					vHolder.gifImageView.setVisibility(View.VISIBLE);
					gifDrawable.setLoopCount(0);
					gifDrawable.start();
					vHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
					vHolder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
				} else if (device.getAlarmFlag() == 2) {//BLE alerting finding
					vHolder.tvFindButton.clearAnimation();
					vHolder.tvFindButton.setText(mContext.getString(R.string.finding));
					vHolder.gifImageView.setVisibility(View.VISIBLE);
					gifDrawable.setLoopCount(0);
					gifDrawable.start();
					vHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
					vHolder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
				} else {
					vHolder.tvFindButton.clearAnimation();
					vHolder.tvFindButton.setText(mContext.getString(R.string.find));
					vHolder.gifImageView.setVisibility(View.INVISIBLE);
					vHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_black));
					vHolder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue);
				}
				vHolder.signalTxt.setVisibility(View.VISIBLE);
			} else {
				//NB
				vHolder.ivSignal.setImageResource(R.drawable.icon_nb_link);
				vHolder.signalTxt.setText(R.string.new_gps);
				GifDrawable gifDrawable = (GifDrawable) vHolder.gifImageView.getDrawable();
				LogUtils.i("NBDeviceBean", "setAlarmFlag ad device.getAlarmFlag(): " + device.getImei() + "  " + device.getAlarmFlag());
				LogUtils.i("NBDeviceBean", "device.getAddress() NB: " + device.getLocationAddress());
				// For NB devices any positive alarm flag shows the ringing state, using the ring
				// strings instead of the find strings.
				if (device.getAlarmFlag() > 0) {
					vHolder.tvFindButton.clearAnimation();
					vHolder.tvFindButton.setText(mContext.getString(R.string.ringing));
					vHolder.gifImageView.setVisibility(View.VISIBLE);
					gifDrawable.setLoopCount(0);
					gifDrawable.start();
					vHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
					vHolder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
				} else {
					vHolder.tvFindButton.clearAnimation();
					vHolder.tvFindButton.setText(mContext.getString(R.string.ring));
					vHolder.gifImageView.setVisibility(View.INVISIBLE);
					vHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_black));
					vHolder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue);
				}
				vHolder.signalTxt.setVisibility(View.VISIBLE);
			}
		} else {//gray
			vHolder.devName.setTextColor(mContext.getResources().getColor(R.color.text_color_map));
			vHolder.devAddress.setTextColor(mContext.getResources().getColor(R.color.text_color_map));
			vHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_black));
			// Hides the gif at once, so no animation carries over from the connected style when a
			// row is recycled.
			vHolder.gifImageView.setVisibility(View.INVISIBLE);
			vHolder.listviewDevTime.setVisibility(View.VISIBLE);
			if ("".equals(device.getImei()) || device.getImei() == null || device.getImei().equals(device.getAddress())) {
				//BLE disconnect
				vHolder.tvFindButton.clearAnimation();
				vHolder.tvFindButton.setVisibility(View.GONE);
				vHolder.gifImageView.setVisibility(View.GONE);
				vHolder.signalTxt.setVisibility(View.GONE);
				vHolder.tvDisconnect.setVisibility(View.VISIBLE);
				vHolder.ivSignal.setImageResource(R.drawable.icon_unlink);
				//may be alerting circle
				if (device.getAlarmFlag() > 0) {
					vHolder.tvDisconnect.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
				} else {
					vHolder.tvDisconnect.clearAnimation();
				}
				vHolder.find_disconncect_layout.setVisibility(View.VISIBLE);
				// The lost time fills the last_seen_at format string.
				vHolder.listviewDevTime.setText(String.format(mContext.getString(R.string.last_seen_at), device.getLostTime()));
			} else {
				//nb disconnected
				vHolder.signalTxt.setText(R.string.new_gps);
				vHolder.signalTxt.setVisibility(View.VISIBLE);
				vHolder.find_disconncect_layout.setVisibility(View.GONE);
				vHolder.ivSignal.setImageResource(R.drawable.icon_nb_link);
				vHolder.tvFindButton.clearAnimation();
				vHolder.tvFindButton.setVisibility(View.GONE);
				vHolder.gifImageView.setVisibility(View.GONE);
				vHolder.tvDisconnect.clearAnimation();
				String show = mContext.getResources().getString(R.string.last_seen_at_nb);
				// A positive safe-place flag swaps in the safe-place variant of the last-seen
				// text.
				if (device.getIsInSafePlace() > 0) {
					show = mContext.getResources().getString(R.string.last_seen_at_nb_safeplace);
				}
				vHolder.listviewDevTime.setText(String.format(show, device.getLostTime()));
			}
		}

        // state is read at bind time: a connected row calls sendDeviceAlarm, any other state calls
        // sendDeviceAlarm1.
        vHolder.tvFindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == 4) {
					mContext.sendDeviceAlarm(device);
				} else {
					mContext.sendDeviceAlarm1(device);
				}
			}
		});
		vHolder.tvDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.sendDeviceAlarm1(device);
			}
		});

		// BLE-only devices take the image path from the connection-record database by address; NB
		// devices read the preference key address + "ImagePath".
		String imagePath = "";
		if ("".equals(device.getImei()) || device.getImei() == null || device.getImei().equals(device.getAddress())) {
			// The database is opened and closed around this single query on each bind.
			BleConnectedRecordDBManager.getInstance().openDatabase();
			imagePath = BleConnectedRecordDBManager.getInstance().queryImagePath(device.getAddress());
			BleConnectedRecordDBManager.getInstance().closeDatabase();
		} else {
			imagePath = SharedPreferencesHelper.getInstance().getString(device.getAddress() + "ImagePath");
		}
		// The fallback icon for BLE-only devices is chosen by hardware name: two names give
		// device_pro, two others give device_shadow, and anything else gives device_cube. NB
		// devices fall back to device_gps.
		updateImage(imagePath, "".equals(device.getImei()) || device.getImei() == null || device.getImei().equals(device.getAddress()) ?
				("Dia_002".equals(device.getHardware()) || "cube pro-531".equals(device.getHardware()) ? R.drawable.device_pro :
						("Dia_003".equals(device.getHardware()) || "shadow-531".equals(device.getHardware()) ? R.drawable.device_shadow : R.drawable.device_cube)):
				R.drawable.device_gps
				, vHolder.circleImageView);

		return view;
	}

	/**
	 * 删除Item的回调。
	 */
    public interface DeleteButtonListener {
    	/**
    	 * The overloads with imei are used for NB devices, and the address-only ones for BLE-only
    	 * devices.
    	 */
    	void onDeleteItem(int position, String address);
    	void onDeleteItem(int position, String address, String imei);
    	void onClickItem(String address);
		void onClickItem(String address, String imei);
    }

    /**
     * Keeps the row view so clicks can close it; the cast in onClick requires the inflated row
     * root to be a SlideMenu.
     */
    private class MyClickListener implements View.OnClickListener
    {
    	private View view;
    	private ViewHolder viewHolder;
    	private int position;

		public MyClickListener(View view, ViewHolder viewHolder, int position)
		{
			this.view = view;
			this.viewHolder = viewHolder;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			BleConnStateData device;
			// Dispatches on the clicked view's id, so one listener class serves the row, name,
			// address and delete button; other ids do nothing.
			switch (v.getId()) {
			case R.id.item_new_layout:
			case R.id.listview_dev_name:	
			case R.id.listview_dev_address:		
				((SlideMenu) this.view).quickClose();
				device = (BleConnStateData) list.get(position);
				if ("".equals(device.getImei()) || device.getImei() == null || device.getImei().equals(device.getAddress())) {
					mDeleteButtonListener.onClickItem(device.getAddress());
				} else {
					mDeleteButtonListener.onClickItem(device.getAddress(), device.getImei());
				}
				break;
			case R.id.btnDelete:
				((SlideMenu) this.view).quickClose();
				device = (BleConnStateData) NewDeviceListAdapter.this.list.get(position);
				if ("".equals(device.getImei()) || device.getImei() == null || device.getImei().equals(device.getAddress())) {
					mDeleteButtonListener.onDeleteItem(position, device.getAddress());
				} else {
					mDeleteButtonListener.onDeleteItem(position, device.getAddress(), device.getImei());
				}
				break;
			default:
				break;
			}
		}
    }

    public void setDeleteButtonListener(DeleteButtonListener listener) {
    	this.mDeleteButtonListener = listener;
    }

    /**
     * Upload-relative paths get a fixed host prepended. An empty path loads defaultIcon, which is
     * also the placeholder and error image.
     */
    private void updateImage(String path, int defaultIcon, CircleImageView circleImageView) {
		if (!TextUtils.isEmpty(path)) {
			if (path.contains("modules/devices/img/uploads/")) {
				path="https://net.devices.example/"+path;
			}
			RequestBuilder<Drawable> apply =
					Glide.with(mContext).load(path).dontAnimate().error(defaultIcon).placeholder(defaultIcon);
			apply.into(circleImageView);
		} else {
			RequestBuilder<Drawable> apply = Glide.with(mContext).load(defaultIcon).dontAnimate().error(defaultIcon).placeholder(defaultIcon);
			apply.into(circleImageView);
		}
	}
}
