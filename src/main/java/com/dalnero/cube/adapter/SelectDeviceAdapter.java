/*
 * Lists BleConnStateData entries by name, with a product icon chosen from the hardware string. The
 * list starts empty, addItem adds to it and clear empties it, and each call redraws. getView keeps
 * the hardware string as a tag on the icon view to tell whether a recycled row needs a new holder.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.domain.BleConnStateData;

import java.util.ArrayList;
import java.util.List;

public class SelectDeviceAdapter extends BaseAdapter {

    private static final String TAG = "SelectDeviceAdapter";

    private List<BleConnStateData> list;
    private final Context mContext;

    public SelectDeviceAdapter(Context context) {
        this.mContext = context;
        // Created here so getCount and getView work before any item is added. getList returns this
        // same list, not a copy.
        this.list = new ArrayList<BleConnStateData>();
    }

    public List<BleConnStateData> getList() {
        return list;
    }

    /**
     * Appends without checking for an existing entry, so the same device can be listed twice.
     */
    public void addItem(BleConnStateData item) {
        list.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int i) {
        if (list != null) {
            return  list.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        BleConnStateData bleConnState;
        if (view == null) {
            view = inflater.inflate(R.layout.selectevice_list_item, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.deviceProduct = view.findViewById(R.id.selectdevice_type);
            viewHolder.deviceName = view.findViewById(R.id.selectdevice_name);

            bleConnState = list.get(i);

            // Kept as the tag so a later bind can compare hardware strings.
            viewHolder.deviceProduct.setTag(bleConnState.getHardware());
            viewHolder.deviceName.setText(bleConnState.getName());
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
            String hardware = (String) viewHolder.deviceProduct.getTag();

            bleConnState = list.get(i);
            // The holder is rebuilt only when the hardware string changes; the name is set on
            // every bind so a recycled view shows the current device. A null hardware value
            // throws here.
            if (!bleConnState.getHardware().equals(hardware)) {
                viewHolder = new ViewHolder();
                viewHolder.deviceProduct = view.findViewById(R.id.selectdevice_type);
                viewHolder.deviceName = view.findViewById(R.id.selectdevice_name);

                viewHolder.deviceProduct.setTag(bleConnState.getHardware());
                viewHolder.deviceName.setText(bleConnState.getName());

                view.setTag(viewHolder);
            }
            viewHolder.deviceName.setText(bleConnState.getName());
        }

        // The icon follows the exact hardware string: Dia_002 gives device_pro, Dia_003 gives
        // device_shadow, the three CUBE_GPS strings give device_gps, and anything else, null
        // included, gives device_cube. equals is called on the literals, so a null hardware value
        // does not throw here.
        if ("Dia_002".equals(bleConnState.getHardware())) {
            viewHolder.deviceProduct.setImageResource(R.drawable.device_pro);
        } else if ("Dia_003".equals(bleConnState.getHardware())) {
            viewHolder.deviceProduct.setImageResource(R.drawable.device_shadow);
        } else if ("CUBE_GPS_V1.0_A".equals(bleConnState.getHardware()) ||
                "CUBE_GPS_V1.0_B".equals(bleConnState.getHardware()) ||
                "CUBE_GPS_1.0_LB".equals(bleConnState.getHardware())) {
            viewHolder.deviceProduct.setImageResource(R.drawable.device_gps);
        } else {
            viewHolder.deviceProduct.setImageResource(R.drawable.device_cube);
        }

        return view;
    }

    private class ViewHolder {

        private ImageView deviceProduct;
        private TextView deviceName;
    }
}
