/*
 * Binds DeviceModel rows to an inflated layout with the device name and a round image loaded by
 * Glide, reusing rows through ViewHolder. Each row's click handler reads the model at its position
 * and hands its mac and imei to the listener the screen set. Without a listener a tap does
 * nothing. updateImage picks between a network image and the bundled device_gps drawable, which
 * also shows while loading and on error.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnero.cube.R;
import com.dalnero.cube.api.Api;
import com.dalnero.nbiot.db.DeviceModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Lists the trackers whose virtual fences can be copied, with name and image; tapping a row
 * reports its mac and imei.
 */
public class FenceDeviceListAdapter extends BaseAdapter {

    protected static final String TAG = "FenceDeviceListAdapter";
    private List<DeviceModel> list;
    private onClickListener onClickListener;
    private final Context mContext;

    public interface onClickListener {
        void onClickItem(String mac, String imei);
    }

    public FenceDeviceListAdapter(Context context, List<DeviceModel> list) {
        this.mContext = context;
        this.list = list;
    }

    public void setOnClickListener(FenceDeviceListAdapter.onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        // list must not be null, because the count reads its size directly.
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
        DeviceModel model = list.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflating against parent with attachToRoot false keeps the item root's layout
            // params, while the ListView attaches the row itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_fence_devicelist, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.fence_device_item = convertView.findViewById(R.id.fence_device_item);
            viewHolder.devName = convertView.findViewById(R.id.fence_dev_name);
            viewHolder.circleImageView = convertView.findViewById(R.id.circle_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.devName.setText(model.name);
        updateImage(model.getDeviceImageURL(), R.drawable.device_gps, viewHolder.circleImageView);
        // The listener goes on the inner fence_device_item layout and is replaced on every bind,
        // so a recycled row reports the model at its new position.
        viewHolder.fence_device_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceModel bean = list.get(position);
                if (onClickListener != null) {
                    onClickListener.onClickItem(bean.mac, bean.imei);
                }
            }
        });
        return convertView;
    }

    /**
     * Server-relative upload paths get the server address prefixed; an empty URL shows the bundled image.
     */
    private void updateImage(String imageUrl, int imageRes, CircleImageView circleImageView) {
        if (!TextUtils.isEmpty(imageUrl)) {
            // For example, modules/devices/img/uploads/a.jpg becomes Api.API_BASE_URL followed by
            // that path; a URL without that segment is loaded as given.
            if (imageUrl.contains("modules/devices/img/uploads/")) {
                imageUrl = Api.API_BASE_URL + imageUrl;
            }
            Glide.with(mContext).load(imageUrl).dontAnimate().error(imageRes).placeholder(imageRes).into(circleImageView);
        } else {
            // The bundled image also goes through Glide instead of being set directly, so any
            // request still pending on a recycled row's view is replaced.
            Glide.with(mContext).load(imageRes).dontAnimate().error(imageRes).placeholder(imageRes).into(circleImageView);
        }
    }

    private class ViewHolder {
        private TextView devName;
        private LinearLayout fence_device_item;
        private CircleImageView circleImageView;
    }
}
