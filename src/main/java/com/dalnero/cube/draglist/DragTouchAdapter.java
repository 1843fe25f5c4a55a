/*
 * Binds a list of BleConnStateData records to rows of a SwipeRecyclerView, each showing name,
 * location, a signal or GPS indicator, a ring button, a last-seen line and a picture. Each row's
 * look depends on two tests. The first is whether the connection state equals 4. The second is
 * whether the record is Bluetooth-only, meaning its IMEI is empty, null or equal to its address.
 * Taps on the ring and disconnect controls go to the owning NewDeviceListActivity, and delete taps
 * go to the listener set by setDeleteButtonListener. Pressing a row's drag handle starts a drag on
 * the shared SwipeRecyclerView, and SetShowState shows or hides the handle and the delete button
 * on every row.
 */
package com.dalnero.cube.draglist;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.cube.R;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.utility.BlinkAnimationUtils;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class DragTouchAdapter extends BaseAdapter<DragTouchAdapter.ViewHolder> {
    /**
     * Holds the caller's list object itself; updateData and both removeDevice overloads change it
     * in place, so the caller's list changes with them.
     */
    private List<BleConnStateData> list;
    /**
     * One flag for all rows, read only in onBindViewHolder, so a change shows only once rows are
     * rebound, which SetShowState forces.
     */
    boolean drag_btn_isshow = false;
    /**
     * setList is the only method that assigns the list while holding this lock.
     */
    private final Object mLock = new Object();
    private Animation mAnimation;
    private NewDeviceListActivity mContext;
    /**
     * Passed to every ViewHolder in onCreateViewHolder so that its drag handle can call startDrag.
     */
    private SwipeRecyclerView mMenuRecyclerView;
    private DeleteButtonListener mDeleteButtonListener;

    public DragTouchAdapter(NewDeviceListActivity context, SwipeRecyclerView recyclerView) {
        super(context);
        mMenuRecyclerView = recyclerView;
        mContext = context;
        // Blink template: alpha goes 1 to 0 over 500 ms, reverses, and repeats forever. Each
        // blinking view gets its own copy (BlinkAnimationUtils.copyOf).
        mAnimation = new AlphaAnimation(1.0f, 0.0f);
        mAnimation.setDuration(500);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
    }


    @Override
    public void notifyDataSetChanged(List<BleConnStateData> dataList) {
        // Replaces the list reference without taking mLock, then redraws every row.
        this.list = dataList;
        notifyDataSetChanged();
    }

    public void setList(List<BleConnStateData> data) {
        synchronized (mLock) {
            this.list = data;
        }
        notifyDataSetChanged();
    }

    /**
     * An index outside 0..size-1 is ignored; notifyItemRemoved animates only that row, and every
     * later row moves up one position.
     */
    public void removeDevice(int index) {
        if (index >= 0 && index < list.size()) {
            list.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void updateData(List<BleConnStateData> datas) {
        // The existing list object is emptied before refilling, so passing that same object as
        // datas leaves the adapter empty.
        list.clear();
        list.addAll(datas);
        notifyDataSetChanged();
    }

    public void SetShowState(boolean b) {
        this.drag_btn_isshow = b;
        notifyDataSetChanged();
    }

    /**
     * address must be non-null because equalsIgnoreCase is called on it. The match ignores case,
     * so "aa:bb" removes an entry stored as "AA:BB". Only the first match is removed, and any
     * duplicates stay.
     */
    public void removeDevice(String address) {
        for (int i = 0; i < list.size(); i++) {
            BleConnStateData dataBean = list.get(i);
            if (address.equalsIgnoreCase(dataBean.getAddress())) {
                list.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty, so the adapter can be attached before any
        // data arrives.
        return list == null ? 0 : list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the inflated root its layout params.
        ViewHolder holder = new ViewHolder(getInflater().inflate(R.layout.drag_list_item, parent, false));
        holder.mMenuRecyclerView = mMenuRecyclerView;
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        BleConnStateData deviceInfo = list.get(position);
        LogUtils.i("NBDeviceBean", "ConnectState BLE: " + deviceInfo.getLocationAddress());
        // Rows are recycled, so each branch below resets every view it touches; otherwise
        // visibility, colors and blinking from a previous device would stay on the row.
        holder.tvFindButton.setVisibility(View.VISIBLE);
        final int state = deviceInfo.getConnState();
        holder.devName.setText(deviceInfo.getName());
        if (drag_btn_isshow) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }
        // A null or empty location hides the address line, though its text is still set below.
        if (TextUtils.isEmpty(deviceInfo.getLocationAddress())) {
            holder.devAddress.setVisibility(View.GONE);
        } else {
            holder.devAddress.setVisibility(View.VISIBLE);
        }
        holder.devAddress.setText(deviceInfo.getLocationAddress());
        // State 4 styles the row as connected: white text, a blue ring button, and the last-seen
        // and disconnect views hidden, with any disconnect blink left from an earlier binding
        // stopped.
        if (state == 4) {
            holder.devName.setTextColor(mContext.getResources().getColor(R.color.text_color_white));
            holder.devAddress.setTextColor(mContext.getResources().getColor(R.color.text_color_white));
            holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            holder.tvFindButton.setBackground(mContext.getResources().getDrawable(R.drawable.find_button_shape_blue));

            holder.listviewDevTime.setVisibility(View.GONE);
            holder.tvFindButton.setVisibility(View.VISIBLE);
            holder.tvDisconnect.setVisibility(View.GONE);
            holder.tvDisconnect.clearAnimation();
            // The empty and null checks come before getImei().equals, so short-circuiting keeps a
            // null IMEI from throwing.
            if ("".equals(deviceInfo.getImei()) || (null == deviceInfo.getImei()) || (deviceInfo.getImei().equals(deviceInfo.getAddress()))) {
                // The level is fetched again in each else-if below. A value outside 0..6 sets no
                // icon or text, so the row keeps whatever the previous binding showed.
                LogUtils.i("NBDeviceBean", "device.getRSSIValueLevelB " + mContext.getRSSIValueLevel(deviceInfo));

                // signal level: 0 = unlinked ... 6 = nearest
                if (mContext.getRSSIValueLevel(deviceInfo) == 0) {
                    holder.ivSignal.setImageResource(R.drawable.icon_unlink);
                    holder.signalTxt.setText(R.string.new_far);
                } else if (mContext.getRSSIValueLevel(deviceInfo) == 1) {
                    holder.ivSignal.setImageResource(R.drawable.icon_far_2);
                    holder.signalTxt.setText(R.string.new_far);
                } else if (mContext.getRSSIValueLevel(deviceInfo) == 2) {
                    holder.ivSignal.setImageResource(R.drawable.icon_far_1);
                    holder.signalTxt.setText(R.string.new_far);
                } else if (mContext.getRSSIValueLevel(deviceInfo) == 3) {
                    holder.ivSignal.setImageResource(R.drawable.icon_mid_2);
                    holder.signalTxt.setText(R.string.new_middle);
                } else if (mContext.getRSSIValueLevel(deviceInfo) == 4) {
                    holder.ivSignal.setImageResource(R.drawable.icon_mid_1);
                    holder.signalTxt.setText(R.string.new_middle);
                } else if (mContext.getRSSIValueLevel(deviceInfo) == 5) {
                    holder.ivSignal.setImageResource(R.drawable.icon_near_2);
                    holder.signalTxt.setText(R.string.new_near);
                } else if (mContext.getRSSIValueLevel(deviceInfo) == 6) {
                    holder.ivSignal.setImageResource(R.drawable.icon_near_1);
                    holder.signalTxt.setText(R.string.new_near);
                }
                // Flags 1 and 2 look the same. The blink starts only when no animation is running,
                // so rebinding a row that is already ringing keeps one steady blink instead of
                // restarting it.
                if (deviceInfo.getAlarmFlag() == 1) {
                    holder.tvFindButton.setText(mContext.getString(R.string.ringing));
                    holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    holder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                    if (holder.tvFindButton.getAnimation() == null) {
                        holder.tvFindButton.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                    }
                } else if (deviceInfo.getAlarmFlag() == 2) {
                    holder.tvFindButton.setText(mContext.getString(R.string.ringing));
                    holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    holder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                    if (holder.tvFindButton.getAnimation() == null) {
                        holder.tvFindButton.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                    }
                } else {
                    // Any other flag, including 0, stops the blink and shows the idle ring label.
                    holder.tvFindButton.clearAnimation();
                    holder.tvFindButton.setText(mContext.getString(R.string.ring));
                    holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    holder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue);
                }
                holder.signalTxt.setVisibility(View.VISIBLE);
            } else {
                // A connected record with a distinct IMEI always gets the fixed icon and GPS
                // label; any positive alarm flag counts as ringing here, for example 3, which the
                // Bluetooth branch above would treat as idle.
                holder.ivSignal.setImageResource(R.mipmap.gps_near_bg);
                holder.signalTxt.setText(R.string.new_gps);
                LogUtils.i("NBDeviceBean", "setAlarmFlag ad device.getAlarmFlag(): " + deviceInfo.getImei() + "  " + deviceInfo.getAlarmFlag());
                LogUtils.i("NBDeviceBean", "device.getAddress() NB: " + deviceInfo.getLocationAddress());

                if (deviceInfo.getAlarmFlag() > 0) {
                    if (holder.tvFindButton.getAnimation() == null) {
                        holder.tvFindButton.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                    }
                    holder.tvFindButton.setText(mContext.getString(R.string.ringing));
                    holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    holder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                } else {
                    //响铃停表
                    holder.tvFindButton.clearAnimation();
                    holder.tvFindButton.setText(mContext.getString(R.string.ring));
                    holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    holder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue);
                }
                holder.signalTxt.setVisibility(View.VISIBLE);
            }

        } else {

            // Any state other than 4 is shown as not connected, with the last-seen line visible.
            holder.devName.setTextColor(mContext.getResources().getColor(R.color.text_color_map));
            holder.devAddress.setTextColor(mContext.getResources().getColor(R.color.text_color_map));
            holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            holder.listviewDevTime.setVisibility(View.VISIBLE);
            if ("".equals(deviceInfo.getImei()) || (null == deviceInfo.getImei()) || (deviceInfo.getImei().equals(deviceInfo.getAddress()))) {

                // The ring button is hidden and its blink cleared here, so a blink from a
                // connected binding cannot keep running on a hidden view.
                holder.tvFindButton.clearAnimation();
                holder.tvFindButton.setVisibility(View.GONE);
                holder.signalTxt.setVisibility(View.GONE);
                holder.tvDisconnect.setVisibility(View.VISIBLE);

                holder.ivSignal.setImageResource(R.drawable.icon_unlink);
                if (deviceInfo.getAlarmFlag() > 0) {
                    // Unlike the ring button, this starts a fresh copy on every bind, so the blink
                    // restarts each time the row is rebound.
                    holder.tvDisconnect.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                } else {
                    holder.tvDisconnect.clearAnimation();
                }
                // String.format fills the last-seen template with getLostTime using the default
                // locale.
                holder.listviewDevTime.setText(String.format(mContext.getString(R.string.last_seen_at), deviceInfo.getLostTime()));
            } else {
                holder.signalTxt.setText(R.string.new_gps);
                holder.signalTxt.setVisibility(View.VISIBLE);
                holder.ivSignal.setImageResource(R.drawable.icon_nb_link);

                holder.tvFindButton.clearAnimation();
                holder.tvFindButton.setVisibility(View.GONE);
                holder.tvDisconnect.setVisibility(View.GONE);

                String currentTime = mContext.getResources().getString(R.string.last_seen_at_nb);
                // Any positive value picks the safe-place template; for example, 1 selects
                // last_seen_at_nb_safeplace and 0 keeps last_seen_at_nb.
                if (deviceInfo.getIsInSafePlace() > 0) {
                    currentTime = mContext.getResources().getString(R.string.last_seen_at_nb_safeplace);
                }

                holder.listviewDevTime.setText(String.format(currentTime, deviceInfo.getLostTime()));
            }
        }
        // A new listener is made on every bind and captures this binding's state and deviceInfo:
        // state 4 calls sendDeviceAlarm, any other state calls sendDeviceAlarm1.
        holder.tvFindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == 4) {
                    //去找
                    mContext.sendDeviceAlarm(deviceInfo);
                } else {
                    mContext.sendDeviceAlarm1(deviceInfo);
                }
            }
        });

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The disconnect label is visible only when the state is not 4, so it always uses
        // sendDeviceAlarm1.
        holder.tvDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.sendDeviceAlarm1(deviceInfo);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current adapter position, read at click time; NO_POSITION while
                // the row is being removed or the list is being rebound.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // The same Bluetooth-only test chooses the overload: the two-argument form for
                // those records, and the three-argument form carrying the IMEI otherwise. pos can
                // differ from the bound position once rows have moved.
                if ("".equals(deviceInfo.getImei()) || (null == deviceInfo.getImei()) || (deviceInfo.getImei().equals(deviceInfo.getAddress()))) {
                    // It throws if no delete listener has been set.
                    mDeleteButtonListener.onDeleteItem(pos, deviceInfo.getAddress());
                } else {
                    mDeleteButtonListener.onDeleteItem(pos, deviceInfo.getAddress(), deviceInfo.getImei());
                }
            }
        });

        //default image path
        String imagePath = "";
        // Bluetooth-only records read their picture path from the database by address, opening and
        // closing it on every bind. Other records read SharedPreferences under the address plus
        // "ImagePath", for example "AA:BBImagePath".
        if ("".equals(deviceInfo.getImei()) || (null == deviceInfo.getImei()) || (deviceInfo.getImei().equals(deviceInfo.getAddress()))) {
            BleConnectedRecordDBManager.getInstance().openDatabase();
            // With an empty address no query is made, and imagePath stays empty so the default
            // image is used.
            if (!TextUtils.isEmpty(deviceInfo.getAddress())) {
                imagePath = BleConnectedRecordDBManager.getInstance().queryImagePath(deviceInfo.getAddress());
            }
            BleConnectedRecordDBManager.getInstance().closeDatabase();
        } else {
            imagePath = SharedPreferencesHelper.getInstance().getString(deviceInfo.getAddress() + "ImagePath");
        }
        // The fallback drawable depends on the hardware string. Calling equals on the literal
        // makes a null hardware value simply fall through to the default for that record kind.
        int defaultImage = R.drawable.device_cube;
        if ("".equals(deviceInfo.getImei()) || (null == deviceInfo.getImei()) || (deviceInfo.getImei().equals(deviceInfo.getAddress()))) {
            if ("Dia_002".equals(deviceInfo.getHardware()) || "cube pro-531".equals(deviceInfo.getHardware())) {
                defaultImage = R.drawable.device_pro;
            } else if ("Dia_003".equals(deviceInfo.getHardware()) || "shadow-531".equals(deviceInfo.getHardware())) {
                defaultImage = R.drawable.device_shadow;
            }
        } else {
            if ("CUBE_GPS_PRO".equals(deviceInfo.getHardware()) || "CUBE_GPS_PRO_2".equals(deviceInfo.getHardware()) || "CUBE_GPS_PRO_S_G32W".equals(deviceInfo.getHardware()) || "CUBE_GPS_PRO_S_G32".equals(deviceInfo.getHardware())) {
                defaultImage = R.mipmap.icon_gps_pro;
            } else {
                defaultImage = R.drawable.device_gps;
            }
        }
        // Runs on every bind, so a recycled row always gets this record's picture or default.
        updateImage(imagePath, defaultImage, holder.circleImageView);

    }

    /**
     * A non-empty path is loaded from the network, with the default drawable as both placeholder
     * and error image; an empty path loads the drawable resource directly. dontAnimate swaps
     * images without a transition. Glide.with(mContext) ties each request to the activity's
     * lifecycle.
     */
    private void updateImage(String imagePath, int defaultImage, CircleImageView circleImageView) {
        if (!TextUtils.isEmpty(imagePath)) {
            // uploaded images are stored as server-relative paths
            if (imagePath.contains("modules/devices/img/uploads/")) {
                imagePath = "https://images.devices.example/" + imagePath;
            }
            Glide.with(mContext)
                    .load(imagePath)
                    .dontAnimate()
                    .error(defaultImage)
                    .placeholder(defaultImage)
                    .into(circleImageView);
        } else {
            Glide.with(mContext)
                    .load(defaultImage)
                    .dontAnimate()
                    .error(defaultImage)
                    .placeholder(defaultImage)
                    .into(circleImageView);
        }
    }

    /**
     * Looks up the row's child views once; it is also the touch listener for the drag handle.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

        TextView tvTitle;
        /**
         * Set by onCreateViewHolder right after construction; onTouch needs it before any touch
         * arrives.
         */
        SwipeRecyclerView mMenuRecyclerView;
        ImageView imageView;
        private TextView devName;
        private TextView devAddress, listviewDevTime;
        private CircleImageView circleImageView;
        private TextView tvFindButton, signalTxt, tvDisconnect;
        private ImageView deleteButton, ivSignal;
        private LinearLayout device_list_layout;
        private LinearLayout linearLayout;
        private TextView btnDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_touch);
            imageView.setOnTouchListener(this);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.i("DragTouchAdapTER", "imageView点击了");
                }
            });
            // Row taps only log, and only while the drag handle has focus.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageView.hasFocus()) {
                        LogUtils.i("DragTouchAdapTER", "imageView被点击了");
                    }
                }
            });

            linearLayout = itemView.findViewById(R.id.item_new_layout);
            // Discards the logging listener set above, so the handle has no click action until
            // onBindViewHolder sets one.
            imageView.setOnClickListener(null);

            devName = itemView.findViewById(R.id.listview_dev_name);
            devAddress = itemView.findViewById(R.id.listview_dev_address);
            listviewDevTime = itemView.findViewById(R.id.listview_dev_time);
            tvFindButton = itemView.findViewById(R.id.tv_find_button);
            tvDisconnect = itemView.findViewById(R.id.tv_disconnect);
            ivSignal = itemView.findViewById(R.id.iv_signal);
            circleImageView = itemView.findViewById(R.id.iv_dev_image);
            signalTxt = itemView.findViewById(R.id.txt_signal);
            device_list_layout = itemView.findViewById(R.id.device_list_layout);
            deleteButton = itemView.findViewById(R.id.delete_iv);

        }

        public void setData(String s) {

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Dragging starts on the first touch-down, with no long press. Returning false lets
            // the same event continue to the handle's other handlers.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mMenuRecyclerView.startDrag(this);
            }
            return false;
        }

        public interface OnItemClickListener {
            void onItemClick(int position);
        }

        public interface OnButtonClickListener {
            void onButtonClick(int position);
        }


    }

    //删除按钮接口，实现相应的删除逻辑
    public interface DeleteButtonListener {
        /**
         * Called with the row position and address for Bluetooth-only records.
         */
        void onDeleteItem(int pos, String address);

        /**
         * Called for records with a distinct IMEI, which is passed as well.
         */
        void onDeleteItem(int pos, String address, String imei);

        void onClickItem(String address);

        void onClickItem(String address, String imei);
    }

    /**
     * Must be called before any delete tap, since the delete handler calls this listener without a
     * null check.
     */
    public void setDeleteButtonListener(DeleteButtonListener buttonListener) {
        mDeleteButtonListener = buttonListener;
    }
}
