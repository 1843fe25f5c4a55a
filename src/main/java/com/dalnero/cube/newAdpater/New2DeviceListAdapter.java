/*
 * Adapter that feeds a list view with one row per tracked device, taken from a list of
 * BleConnStateData that the activity supplies through setList. getView inflates a row or reuses
 * one, then picks its look from two tests: whether the connection state equals 4, and whether the
 * device has an IMEI that differs from its address. The find button, disconnect label, signal icon
 * and last-seen text are shown, hidden or made to blink for each row. Taps on the find and
 * disconnect controls call back into the owning NewDeviceListActivity, while taps on the row or
 * the delete button go to a DeleteButtonListener set by the caller. Each row's image path comes
 * from shared preferences or a database record and is loaded with Glide over a default drawable.
 */
package com.dalnero.cube.newAdpater;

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
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.ui.SlideMenu;
import com.dalnero.cube.utility.BlinkAnimationUtils;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class New2DeviceListAdapter extends BaseAdapter {

    /**
     * Guards only the assignment in setList; the other members read and change list without taking
     * it.
     */
    private final Object mLock = new Object();
    /**
     * Starts null and holds the caller's own list once setList runs, so removals here also change
     * that list, and any read before the first setList throws NullPointerException.
     */
    private List<BleConnStateData> list;
    /**
     * The owning activity; it supplies resources, the guest-mode flag read through DateUtil, RSSI
     * levels and the two alarm calls, so the adapter works only with NewDeviceListActivity.
     */
    private final NewDeviceListActivity mContext;
    protected static final String TAG = "New2DeviceListAdapter";

    public New2DeviceListAdapter(final NewDeviceListActivity context) {
        mContext = context;
        // Blink template: fades from fully opaque to invisible over 500 ms and reverses forever,
        // a 1 s cycle; each blinking view gets its own copy (BlinkAnimationUtils.copyOf).
        mAnimation = new AlphaAnimation(1.0f, 0.0f);

        mAnimation.setDuration(500);

        mAnimation.setInterpolator(new LinearInterpolator());

        mAnimation.setRepeatCount(Animation.INFINITE);

        mAnimation.setRepeatMode(Animation.REVERSE);
    }


    /**
     * The parameter is a raw List, so elements are cast to BleConnStateData only when read; a list
     * of another type fails later in getView or the lookups, not here. The notify runs after the
     * lock is released.
     */
    public void setList(List devices) {
        synchronized (mLock) {
            list = devices;
        }
        notifyDataSetChanged();
    }

    public List<BleConnStateData> getList() {
        return list;
    }

    /**
     * Indexes outside 0 to size-1 are ignored without a notify; for a list of 3 items,
     * removeDevice(3) does nothing.
     */
    public void removeDevice(int i) {
        if ((i >= 0) && (i < list.size())) {
            list.remove(i);
            notifyDataSetChanged();
        }
    }

    /**
     * Drops every entry whose address matches case-insensitively and notifies once per removal;
     * address must be non-null, since equalsIgnoreCase is called on it.
     */
    public void removeDevice(String address) {
        // After a removal the loop index steps back, so an entry that shifts into the removed
        // slot is still checked against the address.
        for (int i = 0; i < list.size(); i++) {
            Log.i("softdfu2", "containsA  " + list.get(i).toString());
            Log.i("softdfu2", "containsA  adbc");
            if (address.equalsIgnoreCase(list.get(i).getAddress())) {
                list.remove(i);
                i--;
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Performs the same removal as removeDevice(String): a case-insensitive match, every matching
     * entry removed, and one notify per removal.
     */
    public void readyRemove(String address) {
        for (int i = 0; i < list.size(); i++) {
            Log.i("softdfu2", "containsA  " + list.get(i).toString());
            Log.i("softdfu2", "containsA  adbc");
            if (address.equalsIgnoreCase(list.get(i).getAddress())) {
                list.remove(i);
                i--;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the first entry whose address matches exactly, or null when none does; the match is
     * case-sensitive, unlike the removals, so a differently cased address misses here.
     */
    public BleConnStateData getDevice(String address) {
        for (int i = 0; i < list.size(); i++) {
            if (address.equals(list.get(i).getAddress())) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * Chooses the status drawable in priority order. State 4 gives the connected icon whatever
     * else holds; otherwise guest mode forces the disconnect icon even when getIsNetConnected is
     * positive; only after that does a positive net flag give the net-connected icon.
     */
    private int getSelectConnectIcon(BleConnStateData device) {
        if (device.getConnState() == 4) {
            return R.drawable.device_state_connected;
        } else if (DateUtil.readGuestMode(mContext)) {
            return R.drawable.device_state_disconnect;
        } else if (device.getIsNetConnected() > 0) {
            return R.drawable.device_state_netconnected;
        } else {
            return R.drawable.device_state_disconnect;
        }
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final BleConnStateData device = list.get(position);
        final ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // MyClickListener casts the row view to SlideMenu, so the root of item_listview_new_3 must
        // be a SlideMenu.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_listview_new_3, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.devName = view.findViewById(R.id.listview_dev_name);
            viewHolder.devAddress = view.findViewById(R.id.listview_dev_address);
            viewHolder.btnDelete = view.findViewById(R.id.btnDelete);
            viewHolder.linearLayout = view.findViewById(R.id.item_new_layout);
            viewHolder.listviewDevTime = view.findViewById(R.id.listview_dev_time);
            viewHolder.tvFindButton = view.findViewById(R.id.tv_find_button);
            viewHolder.tvDisconnect = view.findViewById(R.id.tv_disconnect);
            viewHolder.ivSignal = view.findViewById(R.id.iv_signal);
            viewHolder.circleImageView = view.findViewById(R.id.iv_dev_image);
            viewHolder.signalTxt = view.findViewById(R.id.txt_signal);

            // The tag is set only at inflation, so on a reused row it still holds the address of
            // the device the row was first built for.
            viewHolder.devName.setTag(device.getAddress());
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // New listeners are made on each bind so that the captured position follows the row's
        // current item; MyClickListener reads list with that position at tap time.
        viewHolder.devName.setOnClickListener(new MyClickListener(view, viewHolder, position));
        viewHolder.devAddress.setOnClickListener(new MyClickListener(view, viewHolder, position));
        viewHolder.btnDelete.setOnClickListener(new MyClickListener(view, viewHolder, position));
        viewHolder.linearLayout.setOnClickListener(new MyClickListener(view, viewHolder, position));


        viewHolder.devName.setText(device.getName());
        LogUtils.i(TAG, "locationAddress " + device.getLocationAddress());
        // Both branches set the same location-address text.
        if (device.getConnState() == 4) {
            viewHolder.devAddress.setText(device.getLocationAddress());
        } else {
            viewHolder.devAddress.setText(device.getLocationAddress());
        }

        viewHolder.devAddress.setVisibility(View.VISIBLE);
        LogUtils.i("NBDeviceBean", "ConnectState BLE: " + device.getConnState());
        // State 4 is the value that getSelectConnectIcon maps to the connected drawable; rows in
        // this state hide the last-seen time and show the find button.
        if (device.getConnState() == 4) {
            viewHolder.devName.setTextColor(mContext.getResources().getColor(R.color.text_color_white));
            viewHolder.devAddress.setTextColor(mContext.getResources().getColor(R.color.text_color_white));
            viewHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            viewHolder.tvFindButton.setBackground(mContext.getResources().getDrawable(R.drawable.find_button_shape_blue));
            viewHolder.listviewDevTime.setVisibility(View.GONE);
            viewHolder.tvFindButton.setVisibility(View.VISIBLE);
            viewHolder.tvDisconnect.setVisibility(View.GONE);
            viewHolder.tvDisconnect.clearAnimation();
            // This is the device-kind test used throughout: a non-empty, non-null IMEI that
            // differs from the address. Because "".equals(null) is false, the null check is still
            // needed before getImei().equals is called. An IMEI of "" or one equal to the address
            // takes the else branch.
            if (!"".equals(device.getImei()) && device.getImei() != null && !device.getImei().equals(device.getAddress())) {
                viewHolder.ivSignal.setImageResource(R.mipmap.gps_near_bg);
                viewHolder.signalTxt.setText(R.string.new_gps);
                LogUtils.i("NBDeviceBean", "setAlarmFlag ad device.getAlarmFlag(): " + device.getImei() + "  " + device.getAlarmFlag());
                LogUtils.i("NBDeviceBean", "device.getAddress() NB: " + device.getLocationAddress());
                // Any positive alarm flag counts as ringing here, whereas the other connected
                // branch accepts only 1 and 2.
                if (device.getAlarmFlag() > 0) {
                    // Each row gets its own copy of the blink; starting it only when none is
                    // attached keeps a rebind from restarting the blink on a row that is
                    // already ringing.
                    if (viewHolder.tvFindButton.getAnimation() == null) {
                        viewHolder.tvFindButton.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                    }
                    viewHolder.tvFindButton.setText(mContext.getString(R.string.ringing));
                    viewHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    viewHolder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                } else {
                    viewHolder.tvFindButton.clearAnimation();
                    viewHolder.tvFindButton.setText(mContext.getString(R.string.ring));
                    viewHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    viewHolder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue);
                }
                viewHolder.signalTxt.setVisibility(View.VISIBLE);
            } else {
                // Levels 0 to 6 each pick an icon and a far, middle or near label; any other value
                // sets neither, so the row keeps the icon and label from its previous bind.
                // getRSSIValueLevel is called again for each comparison.
                LogUtils.i("NBDeviceBean", "device.getRSSIValueLevelB " + mContext.getRSSIValueLevel(device));
                if (mContext.getRSSIValueLevel(device) == 0) {
                    viewHolder.ivSignal.setImageResource(R.drawable.icon_unlink);
                    viewHolder.signalTxt.setText(R.string.new_far);
                } else if (mContext.getRSSIValueLevel(device) == 1) {
                    viewHolder.ivSignal.setImageResource(R.drawable.icon_far_2);
                    viewHolder.signalTxt.setText(R.string.new_far);
                } else if (mContext.getRSSIValueLevel(device) == 2) {
                    viewHolder.ivSignal.setImageResource(R.drawable.icon_far_1);
                    viewHolder.signalTxt.setText(R.string.new_far);
                } else if (mContext.getRSSIValueLevel(device) == 3) {
                    viewHolder.ivSignal.setImageResource(R.drawable.icon_mid_2);
                    viewHolder.signalTxt.setText(R.string.new_middle);
                } else if (mContext.getRSSIValueLevel(device) == 4) {
                    viewHolder.ivSignal.setImageResource(R.drawable.icon_mid_1);
                    viewHolder.signalTxt.setText(R.string.new_middle);
                } else if (mContext.getRSSIValueLevel(device) == 5) {
                    viewHolder.ivSignal.setImageResource(R.drawable.icon_near_2);
                    viewHolder.signalTxt.setText(R.string.new_near);
                } else if (mContext.getRSSIValueLevel(device) == 6) {
                    viewHolder.ivSignal.setImageResource(R.drawable.icon_near_1);
                    viewHolder.signalTxt.setText(R.string.new_near);
                }
                // Flags 1 and 2 give the same ringing look; 0, negative values and values above 2
                // clear the blink and show the ring label.
                if (device.getAlarmFlag() == 1) {
                    viewHolder.tvFindButton.setText(mContext.getString(R.string.ringing));
                    viewHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    viewHolder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                    if (viewHolder.tvFindButton.getAnimation() == null) {
                        viewHolder.tvFindButton.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                    }
                } else if (device.getAlarmFlag() == 2) {
                    viewHolder.tvFindButton.setText(mContext.getString(R.string.ringing));
                    viewHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    viewHolder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                    if (viewHolder.tvFindButton.getAnimation() == null) {
                        viewHolder.tvFindButton.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                    }
                } else {
                    viewHolder.tvFindButton.clearAnimation();
                    viewHolder.tvFindButton.setText(mContext.getString(R.string.ring));
                    viewHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    viewHolder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue);
                }
                viewHolder.signalTxt.setVisibility(View.VISIBLE);
            }
        } else {
            // In every state other than 4 the time row is shown with last-seen text and the find
            // button is hidden, so its alarm look is not updated.
            viewHolder.devName.setTextColor(mContext.getResources().getColor(R.color.text_color_map));
            viewHolder.devAddress.setTextColor(mContext.getResources().getColor(R.color.text_color_map));
            viewHolder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            viewHolder.listviewDevTime.setVisibility(View.VISIBLE);


            // Rows that pass the IMEI test keep the signal label visible with the link icon and
            // show neither button.
            if (!"".equals(device.getImei()) && device.getImei() != null && !device.getImei().equals(device.getAddress())) {
                viewHolder.signalTxt.setText(R.string.new_gps);
                // gps disconnect ui
                viewHolder.signalTxt.setVisibility(View.VISIBLE);
                viewHolder.ivSignal.setImageResource(R.drawable.icon_nb_link);
                viewHolder.tvFindButton.clearAnimation();
                viewHolder.tvFindButton.setVisibility(View.GONE);
                viewHolder.tvDisconnect.setVisibility(View.GONE);
                String stringlastsee = mContext.getResources().getString(R.string.last_seen_at_nb);
                // A positive safe-place flag switches to the safe-place wording; either string is
                // formatted with getLostTime as its argument.
                if (device.getIsInSafePlace() > 0) { // in safe zone
                    stringlastsee = mContext.getResources().getString(R.string.last_seen_at_nb_safeplace);
                }

                viewHolder.listviewDevTime.setText(String.format(stringlastsee, device.getLostTime()));
            } else {
                // Other rows show only the disconnect label, with the unlink icon and no signal
                // text.
                viewHolder.tvFindButton.clearAnimation();
                viewHolder.tvFindButton.setVisibility(View.GONE);
                viewHolder.signalTxt.setVisibility(View.GONE);
                viewHolder.tvDisconnect.setVisibility(View.VISIBLE);
                viewHolder.ivSignal.setImageResource(R.drawable.icon_unlink);
                if (device.getAlarmFlag() > 0) {
                    // This starts a new blink on every bind while the alarm flag is set,
                    // unlike the find button, which first checks for an attached animation.
                    viewHolder.tvDisconnect.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                } else {
                    viewHolder.tvDisconnect.clearAnimation();
                }
                viewHolder.listviewDevTime.setText(String.format(mContext.getString(R.string.last_seen_at), device.getLostTime()));
            }
        }


        // The state is read once here, so a tap acts on the state the row had when it was bound: 4
        // calls sendDeviceAlarm and any other value calls sendDeviceAlarm1, even if the device has
        // changed since.
        final int state = device.getConnState();
        viewHolder.tvFindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == 4) {
                    mContext.sendDeviceAlarm(device);
                } else {
                    mContext.sendDeviceAlarm1(device);
                }
            }
        });
        // The disconnect label always calls sendDeviceAlarm1, which matches the find button's path
        // for states other than 4.
        viewHolder.tvDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.sendDeviceAlarm1(device);
            }
        });

        // An empty path means no stored image, and updateImage then loads the default drawable
        // directly.
        String imagePath = "";
        int imageDefaultRes = R.drawable.device_cube;
        if (!"".equals(device.getImei()) && device.getImei() != null && !device.getImei().equals(device.getAddress())) {
            // Devices that pass the IMEI test keep their image path in shared preferences, under
            // the address followed by ImagePath.
            imagePath = SharedPreferencesHelper.getInstance().getString(device.getAddress() + "ImagePath");
            imageDefaultRes = R.drawable.device_gps;
            // Two hardware values switch the GPS default to the pro icon; all others keep
            // device_gps.
            if ("CUBE_GPS_PRO".equals(device.getHardware()) || "CUBE_GPS_PRO_2".equals(device.getHardware())) {
                imageDefaultRes = R.mipmap.icon_gps_pro;
            }
        } else {
            // The database is opened and closed around a single query on every bind; an empty
            // address skips the query and leaves the path empty.
            BleConnectedRecordDBManager.getInstance().openDatabase();
            if (!TextUtils.isEmpty(device.getAddress())) {
                imagePath = BleConnectedRecordDBManager.getInstance().queryImagePath(device.getAddress());
            }
            BleConnectedRecordDBManager.getInstance().closeDatabase();
            // Each pair of hardware values picks its own default drawable; unmatched values keep
            // device_cube.
            if ("Dia_002".equals(device.getHardware()) || "cube pro-531".equals(device.getHardware())) {
                imageDefaultRes = R.drawable.device_pro;
            }
            if ("Dia_003".equals(device.getHardware()) || "shadow-531".equals(device.getHardware())) {
                imageDefaultRes = R.drawable.device_shadow;
            }
        }

        updateImage(imagePath, imageDefaultRes, viewHolder.circleImageView);
        return view;
    }

    /**
     * Caches the row's child views so that reuse skips findViewById; it is stored as the row
     * view's tag.
     */
    private class ViewHolder {
        private TextView devName;
        private TextView devAddress;
        private TextView listviewDevTime;
        private ImageView ivSignal;
        private CircleImageView circleImageView;
        private TextView btnDelete;
        private LinearLayout linearLayout;
        private TextView signalTxt;
        private TextView tvFindButton;

        private TextView tvDisconnect;
    }


    /**
     * Handles taps on the name, address, row layout and delete button for one bound position. It
     * closes the row's slide menu first, then reports the device to mDeleteButtonListener.
     */
    private class MyClickListener implements View.OnClickListener {

        private View view;
        private ViewHolder viewHolder;
        private int position;

        public MyClickListener(View view, ViewHolder viewHolder, int position) {
            this.view = view;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnDelete: {
                    ((SlideMenu) view).quickClose();
                    // The position is the one from the last bind, while the list is read at tap
                    // time.
                    BleConnStateData device = list.get(position);
                    // Devices that pass the IMEI test also hand their IMEI to the listener.
                    if (!"".equals(device.getImei()) && device.getImei() != null && !device.getImei().equals(device.getAddress())) {
                        mDeleteButtonListener.onDeleteItem(position, device.getAddress(), device.getImei());
                    } else {
                        mDeleteButtonListener.onDeleteItem(position, device.getAddress());
                    }
                    break;
                }
                case R.id.item_new_layout:
                case R.id.listview_dev_address:
                case R.id.listview_dev_name: {
                    ((SlideMenu) view).quickClose();
                    BleConnStateData device = list.get(position);
                    if (!"".equals(device.getImei()) && device.getImei() != null && !device.getImei().equals(device.getAddress())) {
                        mDeleteButtonListener.onClickItem(device.getAddress(), device.getImei());
                    } else {
                        mDeleteButtonListener.onClickItem(device.getAddress());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * MyClickListener calls it without a null check, so it must be set before any row can be
     * tapped.
     */
    private DeleteButtonListener mDeleteButtonListener;

    public void setDeleteButtonListener(DeleteButtonListener deleteButtonListener) {
        mDeleteButtonListener = deleteButtonListener;
    }

    /**
     * These are callbacks from MyClickListener. The overloads with imei serve rows that pass the
     * IMEI test; the others serve every other row.
     */
    public interface DeleteButtonListener {
        void onDeleteItem(int position, String address);

        void onDeleteItem(int position, String address, String imei);

        void onClickItem(String address);

        void onClickItem(String address, String imei);
    }

    /**
     * Assigned once, in the constructor, and not reassigned afterwards.
     */
    private Animation mAnimation;

    /**
     * Loads the stored path, or the default resource when the path is null or empty, into the
     * circle view. The default also serves as the placeholder while loading and as the error image
     * if the path fails, and dontAnimate turns off Glide's transition on each bind.
     */
    private void updateImage(String imagePath, int defaultRes, CircleImageView iv_dev_image) {
        if (!TextUtils.isEmpty(imagePath)) {
            // relative upload paths are served from the device image server
            if (imagePath.contains("modules/devices/img/uploads/")) {
                imagePath = "https://net.devicecloud.example/" + imagePath;
            }

            Glide.with(mContext)
                    .load(imagePath)
                    .dontAnimate()
                    .error(defaultRes)
                    .placeholder(defaultRes)
                    .into(iv_dev_image);
        } else {
            Glide.with(mContext)
                    .load(defaultRes)
                    .dontAnimate()
                    .error(defaultRes)
                    .placeholder(defaultRes)
                    .into(iv_dev_image);
        }
    }
}
