/*
 * Feeds a ListView with a list of Address objects and shows each one as a single line of text
 * produced by StringUtils.decodeAddress. choose stores a chosen index and redraws the list.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalnero.cube.R;
import com.dalnero.cube.ui.RegularTextView;
import com.dalnero.cube.utility.StringUtils;

import java.util.List;

public class MapLocationListAdapter extends BaseAdapter {

    protected static final String TAG = "SmartListAdapter";

    private final Context mContext;
    private List<Address> list;
    /**
     * Starts at 0 and is changed only by choose.
     */
    private int chooseId = 0;

    public MapLocationListAdapter(Context context, List<Address> list) {
        mContext = context;
        this.list = list;
    }

    /**
     * Replaces the list reference and redraws; a null list shows no rows.
     */
    public void notifyData(List<Address> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void choose(int idx) {
        this.chooseId = idx;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView with its cached holder when one is given, and otherwise inflates a new
     * row without a parent and stores the holder in its tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        LayoutInflater lif = LayoutInflater.from(mContext);
        Address item = list.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            view = lif.inflate(R.layout.list_item_map_location, null);

            holder.tvName = view.findViewById(R.id.tv_name);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        holder.tvName.setText(StringUtils.decodeAddress(item));

        return view;
    }

    private class ViewHolder {

        RegularTextView tvName;
    }

}
