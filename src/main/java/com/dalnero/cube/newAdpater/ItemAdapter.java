/*
 * Binds a list of BleConnStateData devices into RecyclerView rows owned by NewDeviceListActivity,
 * which also supplies signal levels and receives the alarm requests. setList installs the list,
 * and onBindViewHolder sets each row's colours, signal icon, ring button, last-seen text and
 * picture. Those choices depend on the connection state, on whether the device counts as NB (a
 * non-empty IMEI that differs from its address) and on its alarm flag. Row taps and delete taps
 * reach a DeleteButtonListener by current adapter position. removeDevice and onItemMove edit the
 * same list in place and send the matching single-item notifications, with onItemMove driven by
 * ItemTouchHelperCallback drags.
 */
package com.dalnero.cube.newAdpater;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.cube.R;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.utility.BlinkAnimationUtils;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder>  {
    private List<BleConnStateData> list;
    private final NewDeviceListActivity mContext;
    /**
     * Held only by setList while it swaps the list reference; the other methods read and edit list
     * without taking it.
     */
    private final Object mLock = new Object();
    /**
     * Row action callbacks; this adapter itself invokes only onClickItem(String) and
     * onDeleteItem(int, String).
     */
    public interface DeleteButtonListener {
        void onClickItem(String deviceAddress);

        void onClickItem(String deviceAddress,String name);

        void onDeleteItem(int position, String deviceAddress, String userid);

        void onDeleteItem(int position, String deviceAddress);
    }

    /**
     * Template for the blinking animation; each blinking view gets its own copy of it.
     */
    private Animation mAnimation;//动画效果
    /**
     * Null until setDeleteButtonListener is called, and clicks are dropped while it is null.
     */
    private DeleteButtonListener mDeleteButtonListener;

    /**
     * The activity serves as context for resources and Glide, and supplies getRSSIValueLevel and
     * the alarm sends. The blink template fades from opaque to invisible in 500 ms and then
     * reverses, forever, so one full blink takes one second.
     */
    public ItemAdapter(NewDeviceListActivity context) {
        mContext = context;
        // 创建一个闪烁的效果
        mAnimation = new AlphaAnimation(1.0f, 0.0f);// 第一个参数fromAlpha为动画开始时透明度，第二个参数toAlpha为动画结束时透明度
        mAnimation.setDuration(500);// 设置闪烁的时间
        mAnimation.setInterpolator(new LinearInterpolator());// 设置插值器，即设置动画变化的快慢
        mAnimation.setRepeatCount(-1);// -1表示设置动画无限循环
        mAnimation.setRepeatMode(Animation.REVERSE);// 这个属性有REverse和RESTART两个值REVERSE表示反方向执行动画，RESTART表示重新从头执行
    }


    /**
     * Stores the caller's list object itself, so later removeDevice and onItemMove calls change
     * that same list; notifyDataSetChanged then rebinds every row.
     */
    public void setList(List<BleConnStateData> list) {
        synchronized (mLock) {
            this.list= list;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, reflecting removals and drag reorders made through this adapter.
     */
    public List<BleConnStateData> getList() {
        return this.list;
    }

    // 删除设备方法
    public void removeDevice(int position) {
        // Out-of-range positions, including -1, are ignored; notifyItemRemoved animates only that
        // row and shifts later positions down by one.
        if (position >= 0 && position < list.size()) {
            list.remove(position);
            notifyItemRemoved(position);  // 通知适配器该项已经删除
        }
    }

    /**
     * Removes only the first device whose address matches ignoring letter case; address must be
     * non-null, while an item with a null address simply does not match, and no match changes
     * nothing.
     */
    public void removeDevice(String address) {
        for (int i = 0; i < list.size(); i++) {
            if (address.equalsIgnoreCase(list.get(i).getAddress())) {
                list.remove(i);
                notifyItemRemoved(i);
                // Stops after one removal; continuing the loop would also skip the item that slid
                // into index i.
                break;
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_listview_new_3, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Holders are reused across devices, so each branch below sets text colour, visibility, icon
     * and animation again rather than relying on what the holder showed before.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BleConnStateData device = list.get(position);
        holder.devName.setText(device.getName());
        holder.devAddress.setText(device.getLocationAddress());
        // The same state value is captured by the find-button listener below to choose between the
        // two alarm calls.
        int state = device.getConnState();
        // 根据状态更新UI
        if (state == 4) {
            holder.devName.setTextColor(mContext.getResources().getColor(R.color.text_color_white));
            holder.devAddress.setTextColor(mContext.getResources().getColor(R.color.text_color_white));
            holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            holder.tvFindButton.setBackground(mContext.getResources().getDrawable(R.drawable.find_button_shape_blue));
            holder.listviewDevTime.setVisibility(View.GONE);
            holder.tvFindButton.setVisibility(View.VISIBLE);
            holder.tvDisconnect.setVisibility(View.GONE);
            holder.tvDisconnect.clearAnimation();
            // NB test: "".equals comes first and is null-safe, and the null check then guards
            // equals; for example, a device whose IMEI equals its address goes to the signal-level
            // branch instead.
            if (!"".equals(device.getImei()) && device.getImei() != null && !device.getImei().equals(device.getAddress())) {          //NB
                holder.ivSignal.setImageResource(R.mipmap.gps_near_bg);
                holder.signalTxt.setText(R.string.new_gps);
                LogUtils.i("NBDeviceBean","setAlarmFlag ad device.getAlarmFlag(): " + device.getImei() + "  " + device.getAlarmFlag());
                LogUtils.i("NBDeviceBean","device.getAddress() NB: " + device.getLocationAddress());
                // Any positive flag shows the ringing label and blinks the button; zero or a
                // negative flag stops the blink and restores the ring label.
                if (device.getAlarmFlag() > 0) {
                    // Starting only when no animation is attached keeps an already blinking button
                    // from restarting on every rebind.
                    if (holder.tvFindButton.getAnimation() == null) {
                        holder.tvFindButton.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                    }
                    holder.tvFindButton.setText(mContext.getString(R.string.ringing));
                    holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    holder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                }else {
                    holder.tvFindButton.clearAnimation();
                    holder.tvFindButton.setText(mContext.getString(R.string.ring));
                    holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    holder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue);
                }
                holder.signalTxt.setVisibility(View.VISIBLE);
            }else {
                // getRSSIValueLevel is called again for each comparison; levels 0 to 6 map to
                // seven icons, labelled far for 0 to 2, middle for 3 and 4 and near for 5 and 6,
                // so level 4 shows icon_mid_1 with the middle label.
                LogUtils.i("NBDeviceBean","device.getRSSIValueLevelB " + mContext.getRSSIValueLevel(device));
                if (mContext.getRSSIValueLevel(device) == 0){
                    holder.ivSignal.setImageResource(R.drawable.icon_unlink);
                    holder.signalTxt.setText(R.string.new_far);
                }else if (mContext.getRSSIValueLevel(device) == 1){
                    holder.ivSignal.setImageResource(R.drawable.icon_far_2);
                    holder.signalTxt.setText(R.string.new_far);
                }else if (mContext.getRSSIValueLevel(device) == 2){
                    holder.ivSignal.setImageResource(R.drawable.icon_far_1);
                    holder.signalTxt.setText(R.string.new_far);
                }else if (mContext.getRSSIValueLevel(device) == 3){
                    holder.ivSignal.setImageResource(R.drawable.icon_mid_2);
                    holder.signalTxt.setText(R.string.new_middle);
                }else if (mContext.getRSSIValueLevel(device) == 4){
                    holder.ivSignal.setImageResource(R.drawable.icon_mid_1);
                    holder.signalTxt.setText(R.string.new_middle);
                }else if (mContext.getRSSIValueLevel(device) == 5){
                    holder.ivSignal.setImageResource(R.drawable.icon_near_2);
                    holder.signalTxt.setText(R.string.new_near);
                }else if (mContext.getRSSIValueLevel(device) == 6){
                    holder.ivSignal.setImageResource(R.drawable.icon_near_1);
                    holder.signalTxt.setText(R.string.new_near);
                }
                // Only flags 1 and 2 blink here, while the NB branch blinks for any positive flag;
                // a flag of 3 would show the plain ring button in this branch.
                if (device.getAlarmFlag() == 1) {
                    holder.tvFindButton.setText(mContext.getString(R.string.ringing));
                    holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    holder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                    if (holder.tvFindButton.getAnimation() == null) {
                        //展示闪烁动画
                        holder.tvFindButton.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                    }
                }else if (device.getAlarmFlag() == 2) {
                    holder.tvFindButton.setText(mContext.getString(R.string.ringing));
                    holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    holder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue_black);
                    if (holder.tvFindButton.getAnimation() == null) {
                        //展示闪烁动画
                        holder.tvFindButton.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                    }
                }else{
                    holder.tvFindButton.clearAnimation();
                    holder.tvFindButton.setText(mContext.getString(R.string.ring));
                    holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
                    holder.tvFindButton.setBackgroundResource(R.drawable.find_button_shape_blue);
                }
                holder.signalTxt.setVisibility(View.VISIBLE);
            }
        } else {
            // Any state other than 4 hides the find button and shows the last-seen line instead.
            holder.devName.setTextColor(mContext.getResources().getColor(R.color.text_color_map));
            holder.devAddress.setTextColor(mContext.getResources().getColor(R.color.text_color_map));
            holder.tvFindButton.setTextColor(mContext.getResources().getColor(R.color.prox_white));
            holder.listviewDevTime.setVisibility(View.VISIBLE);
            // An NB device shows the NB link icon and GPS label and hides both buttons.
            if (!"".equals(device.getImei()) && device.getImei() != null && !device.getImei().equals(device.getAddress())) {          //NB
                holder.signalTxt.setText(R.string.new_gps);
                holder.signalTxt.setVisibility(View.VISIBLE);
                holder.ivSignal.setImageResource(R.drawable.icon_nb_link);
                String seenTime, lastSeenTime;
                holder.tvFindButton.clearAnimation();
                holder.tvFindButton.setVisibility(View.GONE);
                holder.tvDisconnect.setVisibility(View.GONE);
                int safeplace = device.getIsInSafePlace();
                lastSeenTime = mContext.getResources().getString(R.string.last_seen_at_nb);
                // A positive safe-place value switches to the safe-place wording; both format
                // strings take the lost time as their argument.
                if (safeplace > 0) {
                    lastSeenTime = mContext.getResources().getString(R.string.last_seen_at_nb_safeplace);
                }
                seenTime = String.format(lastSeenTime, device.getLostTime());
                holder.listviewDevTime.setText(seenTime);
            }else {
                String lostTime;
                holder.tvFindButton.clearAnimation();
                holder.tvFindButton.setVisibility(View.GONE);
                holder.signalTxt.setVisibility(View.GONE);
                holder.tvDisconnect.setVisibility(View.VISIBLE);
                holder.ivSignal.setImageResource(R.drawable.icon_unlink);
                // The disconnect label gets a new blink copy on every bind, without the
                // getAnimation check used for the find button, so each rebind restarts its blink.
                if (device.getAlarmFlag() > 0) {
                    holder.tvDisconnect.startAnimation(BlinkAnimationUtils.copyOf(mAnimation));
                } else {
                    holder.tvDisconnect.clearAnimation();
                }
                lostTime = String.format(
                        mContext.getString(R.string.last_seen_at),
                        device.getLostTime());
                holder.listviewDevTime.setText(lostTime);
            }
        }

        // A new listener per bind captures this bind's device and state: state 4 sends through
        // sendDeviceAlarm, any other state through sendDeviceAlarm1.
        holder.tvFindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == 4){
                    mContext.sendDeviceAlarm(device);
                }else {
                    mContext.sendDeviceAlarm1(device);
                }
            }
        });

        // The disconnect label always sends through sendDeviceAlarm1 for the bound device.
        holder.tvDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.sendDeviceAlarm1(device);
            }
        });

        // 根据条件更新图片
        String imagePath = "";
        int defaultDrawable;
        // NB devices read their picture path from preferences under the address followed by
        // "ImagePath", and fall back to the GPS picture chosen by whether hardware equals
        // "CUBE_GPS_PRO".
        if (!"".equals(device.getImei()) && device.getImei() != null && !device.getImei().equals(device.getAddress())){
            imagePath = SharedPreferencesHelper.getInstance().getString(device.getAddress() + "ImagePath");
            defaultDrawable = "CUBE_GPS_PRO".equals(device.getHardware()) ? R.mipmap.icon_gps_pro : R.drawable.device_gps;
        } else {
            // The database is opened just around the query and closed right after it; an empty
            // address skips the query and leaves the path empty.
            BleConnectedRecordDBManager.getInstance().openDatabase();
            imagePath = !TextUtils.isEmpty(device.getAddress()) ? BleConnectedRecordDBManager.getInstance().queryImagePath(device.getAddress()) : "";
            BleConnectedRecordDBManager.getInstance().closeDatabase();
            // Fallback picture: "Dia_002" or "cube pro-531" give device_pro, "Dia_003" or
            // "shadow-531" give device_shadow, and anything else, including a null hardware value,
            // gives device_cube.
            defaultDrawable = "Dia_002".equals(device.getHardware()) || "cube pro-531".equals(device.getHardware()) ? R.drawable.device_pro :
                    "Dia_003".equals(device.getHardware()) || "shadow-531".equals(device.getHardware()) ? R.drawable.device_shadow : R.drawable.device_cube;
        }
        // 加载设备图片到 CircleImageView
        updateImage(imagePath, defaultDrawable, holder.circleImageView);
    }

    /**
     * setList must have run before the RecyclerView asks for the count, otherwise list.size()
     * throws on the null list.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Coarser version of the bind-time mapping: each pair of levels shares the icon ending in _1,
     * so 3 and 4 both give icon_mid_1 with the middle label, and any level outside 1 to 6,
     * including 0, shows icon_unlink labelled far.
     */
    private void updateSignalStrength(BleConnStateData device, ViewHolder holder) {
        int rssiValueLevel = mContext.getRSSIValueLevel(device);
        int imageRes, textRes;
        switch (rssiValueLevel) {
            case 1:
            case 2:
                imageRes = R.drawable.icon_far_1;
                textRes = R.string.new_far;
                break;
            case 3:
            case 4:
                imageRes = R.drawable.icon_mid_1;
                textRes = R.string.new_middle;
                break;
            case 5:
            case 6:
                imageRes = R.drawable.icon_near_1;
                textRes = R.string.new_near;
                break;
            default:
                imageRes = R.drawable.icon_unlink;
                textRes = R.string.new_far;
                break;
        }
        holder.ivSignal.setImageResource(imageRes);
        holder.signalTxt.setText(textRes);
    }

    /**
     * An empty or null path loads the fallback drawable itself; otherwise Glide loads the path
     * with the fallback as both placeholder and error image, and dontAnimate makes it set the
     * result without a transition.
     */
    private void updateImage(String imagePath, int defaultDrawable, CircleImageView circleImageView) {
        if (!TextUtils.isEmpty(imagePath)) {
            // Paths containing this upload segment get the media host prepended; any other string
            // is handed to Glide unchanged.
            if (imagePath.contains("modules/devices/img/uploads/")) {
                imagePath = "https://media.example/" + imagePath;
            }
            Glide.with(mContext)
                    .load(imagePath)
                    .dontAnimate()
                    .error(defaultDrawable)
                    .placeholder(defaultDrawable)
                    .into(circleImageView);
        } else {
            Glide.with(mContext)
                    .load(defaultDrawable)
                    .dontAnimate()
                    .error(defaultDrawable)
                    .placeholder(defaultDrawable)
                    .into(circleImageView);
        }
    }

    /**
     * Finds the row's views once per inflated layout; its click handlers look up the item through
     * getAdapterPosition at click time, so they follow moves and removals made after binding.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout linearLayout;
        private TextView devName, devAddress, btnDelete, listviewDevTime, tvFindButton, tvDisconnect;
        private CircleImageView circleImageView;
        private ImageView ivSignal;
        private TextView signalTxt;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.item_new_layout);
            devName = itemView.findViewById(R.id.listview_dev_name);
            devAddress = itemView.findViewById(R.id.listview_dev_address);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            listviewDevTime = itemView.findViewById(R.id.listview_dev_time);
            tvFindButton = itemView.findViewById(R.id.tv_find_button);
            tvDisconnect = itemView.findViewById(R.id.tv_disconnect);
            ivSignal = itemView.findViewById(R.id.iv_signal);
            circleImageView = itemView.findViewById(R.id.iv_dev_image);
            signalTxt = itemView.findViewById(R.id.txt_signal);

            // 设置点击监听器
            itemView.setOnClickListener(view -> {
                int pos = getAdapterPosition();
                // getAdapterPosition returns NO_POSITION while the row is being removed or adapter
                // changes are pending, so such clicks are ignored.
                if (pos != RecyclerView.NO_POSITION && mDeleteButtonListener != null) {
                    mDeleteButtonListener.onClickItem(list.get(pos).getAddress());
                }
            });

            btnDelete.setOnClickListener(view -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && mDeleteButtonListener != null) {
                    mDeleteButtonListener.onDeleteItem(pos, list.get(pos).getAddress());
                }
            });
        }
    }

    /**
     * Pass null to stop forwarding row and delete clicks.
     */
    public void setDeleteButtonListener(DeleteButtonListener listener) {
        mDeleteButtonListener = listener;
    }

    /**
     * Swaps the two entries and reports the row move; when a drag passes one row at a time,
     * dragging row 0 down two places becomes swaps 0 and 1, then 1 and 2.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        Collections.swap(list, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }
}
