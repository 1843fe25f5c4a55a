/*
 * Binds a list of category names to rows; select holds the position of the checked row and mac the
 * device the choice applies to. getView reuses rows through ViewHolder and sets the check from
 * select on every bind. A tap updates select, redraws the list and posts a NetMessageEvent
 * carrying mac and the tapped name.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.NetMessageEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Category list of the category dialog: the current category carries the check icon. Tapping a
 * row moves the check there and asks for the device's category to be changed, with the same
 * "request change category" event the category screen posts (device mac, category text).
 */
public class CategoryListAdapter extends BaseAdapter {

    private static final String TAG = "CategoryListAdapter";
    private Context mContext;
    private List<String> list;
    private int select;
    private String mac;

    public CategoryListAdapter(Context context, List<String> list, int select, String mac) {
        this.mContext = context;
        this.list = list;
        this.select = select;
        this.mac = mac;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list never asks getItem or getView for a row.
        return list == null ? 0 : list.size();
    }

    @Override
    public String getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.category_list_item, null);
            holder = new ViewHolder();
            holder.ivIcon = convertView.findViewById(R.id.category_button);
            holder.tvText = convertView.findViewById(R.id.category_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String item = list.get(position);
        holder.tvText.setText(item);
        // Visibility is set on every bind because a recycled row may come from the checked
        // position. For example, with select 2, tapping row 0 sets select to 0 and
        // notifyDataSetChanged rebinds, so row 0 shows the icon and row 2 hides it.
        holder.ivIcon.setVisibility(position == select ? View.VISIBLE : View.INVISIBLE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check moves here before the change is posted, and nothing in the adapter
                // waits for an outcome. Tapping the row that is already checked posts the same
                // request again.
                select = position;
                notifyDataSetChanged();
                LogUtils.i(TAG, "change category: " + item + " mac " + mac);
                NetMessageEvent event = new NetMessageEvent();
                event.setMacAddress(mac);
                event.setRequest("request change category");
                event.setMessage(item);
                EventBus.getDefault().post(event);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView ivIcon;
        TextView tvText;
    }
}
