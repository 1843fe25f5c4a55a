/*
 * Lists devices with their picture, name and current subscription, and reports a row tap to a
 * listener as the device's mac and imei. Each bind loads the picture with Glide from the device's
 * image URL, or from a default drawable when there is none. It also builds the plan text from the
 * plan code and the subscription's start and end dates. Rows are recycled through a ViewHolder
 * kept in the view's tag.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.bumptech.glide.Glide;
import com.belveria.baselibrary.util.TimeUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class StripeDeviceListAdapter extends BaseAdapter {

    private List<DeviceModel> list;
    private onClickListener onClickListener;
    private final Context mContext;

    protected static final String TAG = "StripeDeviceListAdapter";

    public interface onClickListener {
        void onClickItem(String mac, String imei);
    }

    /**
     * The list comes in as a raw List and its size is logged at once, so it must be non-null.
     */
    public StripeDeviceListAdapter(Context context, List list) {
        this.mContext = context;
        this.list = list;
        LogUtils.i(TAG, "getMoveOutDeviceList StripeDeviceListAdapter: " + list.size());
    }

    public List<DeviceModel> getList() {
        return list;
    }

    public StripeDeviceListAdapter.onClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(StripeDeviceListAdapter.onClickListener onClickListener) {
        this.onClickListener = onClickListener;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        DeviceModel model = list.get(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(
                    R.layout.item_stripe_devicelist, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.stripe_migrate_item = convertView.findViewById(R.id.stripe_migrate_item);
            viewHolder.devName = convertView.findViewById(R.id.stripe_dev_name);
            viewHolder.circleImageView = convertView.findViewById(R.id.circle_image);
            viewHolder.subscriptionPlan = (TextView) convertView.findViewById(R.id.stripe_dev_plan);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A new listener is attached on every bind so that it carries this row's current position
        // even when the view is recycled.
        viewHolder.stripe_migrate_item.setOnClickListener(new MyClickListener(convertView, viewHolder, position));
        viewHolder.devName.setText(model.name);

        // A missing or empty image URL falls back to the device_gps drawable, which also covers
        // loading and load errors.
        updateImage(model.getDeviceImageURL(), R.drawable.device_gps, viewHolder.circleImageView);

        // Stays empty when the device has no current subscription, which clears any plan text left
        // over from a recycled row.
        String subscriptionPlan = "";

        if (model.nbCurrentSubscription != null) {
            String showDateTime = TimeUtil.dateToMonthDayYear_YY(model.nbCurrentSubscription.startDate);
            String showDateTime1 = TimeUtil.dateToMonthDayYear_YY(model.nbCurrentSubscription.endDate);
            // Three known plan codes map to localized labels, and any other code is shown as it
            // is; for example, "Annual Plan" shows the stripe_currentsub_2 string followed by
            // "(start - end)" with both dates formatted by TimeUtil.
            if (model.nbCurrentSubscription.planCd.equals("Monthly Plan")) {
                subscriptionPlan = mContext.getString(R.string.strpe_monthly) + "(" + showDateTime + " - " + showDateTime1 + ")";
            } else if (model.nbCurrentSubscription.planCd.equals("Annual Plan")) {
                subscriptionPlan = mContext.getString(R.string.stripe_currentsub_2) + "(" + showDateTime + " - " + showDateTime1 + ")";
            } else if (model.nbCurrentSubscription.planCd.equals("Trial Plan")) {
                subscriptionPlan = mContext.getString(R.string.trial_subscription) + "(" + showDateTime + " - " + showDateTime1 + ")";
            } else {
                subscriptionPlan = model.nbCurrentSubscription.planCd + "(" + showDateTime + " - " + showDateTime1 + ")";
            }
        }

        viewHolder.subscriptionPlan.setText(subscriptionPlan);

        LogUtils.i(TAG, "getMoveOutDeviceList: " + model.imei + " position " + position);

        return convertView;
    }

    /**
     * Loads into the circle image with animation turned off, using the given drawable as both
     * placeholder and error image.
     */
    private void updateImage(String imageUrl, int imageRes, CircleImageView circleImageView) {
        if (!TextUtils.isEmpty(imageUrl)) {
            // uploaded images come as a server-relative path
            if (imageUrl.contains("modules/devices/img/uploads/")) {
                imageUrl = "https://net.devices.example/" + imageUrl;
            }
            Glide.with(mContext)
                    .load(imageUrl)
                    .dontAnimate()
                    .error(imageRes)
                    .placeholder(imageRes)
                    .into(circleImageView);
        } else {
            // With no URL, the default drawable itself is loaded through Glide so that the image
            // view is still reset on recycled rows.
            Glide.with(mContext)
                    .load(imageRes)
                    .dontAnimate()
                    .error(imageRes)
                    .placeholder(imageRes)
                    .into(circleImageView);
        }
    }

    private class MyClickListener implements View.OnClickListener {

        private ViewHolder viewHolder;
        private View view;
        private int position;

        public MyClickListener(View view, ViewHolder viewHolder, int position) {
            this.view = view;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        /**
         * The device is read from the list at the stored position when the tap happens, so it
         * reflects whatever the list holds at that index then.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.stripe_migrate_item:
                    DeviceModel bean;
                    bean = list.get(position);
                    onClickListener.onClickItem(bean.mac, bean.imei);
                    break;
            }
        }
    }

    /**
     * Caches the row's child views so that a recycled row needs no more findViewById lookups.
     */
    private class ViewHolder {
        private TextView devName;
        private ImageView ivSignal;
        private LinearLayout stripe_migrate_item;
        private CircleImageView circleImageView;
        private TextView subscriptionPlan;
    }
}
