/*
 * Feeds a list view with share entries, one row each, showing the entry's email and a delete
 * button that passes the row's position to a registered listener. The caller swaps in a whole new
 * list through notifyData, and rows are recycled by keeping a ViewHolder in each view's tag.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.nbiot.db.DeviceModel;

import java.util.List;

public class ShareListAdapter extends BaseAdapter {

    private List<DeviceModel.ShareBean> beans;

    private Context context;
    private LayoutInflater inflater;
    private onDeviceDelListener delListener;

    public interface onDeviceDelListener {
        void onDeviceDelete(int position);
    }

    public ShareListAdapter(Context context, List<DeviceModel.ShareBean> beans) {
        this.beans = beans;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnDeviceDelListener(onDeviceDelListener delListener) {
        this.delListener = delListener;
    }

    public void notifyData(List<DeviceModel.ShareBean> beans) {
        this.beans = beans;
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView tvDevName;
        Button btnDelete;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so an adapter built or refreshed with null shows an
        // empty list instead of failing here.
        return beans == null ? 0 : beans.size();
    }

    @Override
    public Object getItem(int position) {
        return beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        DeviceModel.ShareBean bean = beans.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_device_share, null);
            viewHolder = new ViewHolder();
            viewHolder.tvDevName = convertView.findViewById(R.id.tv_dev_name);
            viewHolder.btnDelete = convertView.findViewById(R.id.btnDelete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvDevName.setText(bean.email);

        // The click listener is attached again on every bind so that the position it captures
        // matches the entry now shown, even when a recycled view held another entry before.
        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delListener.onDeviceDelete(position);
            }
        });

        return convertView;
    }

}
