/*
 * Lists safe places by wifi name, with a remove button on each row. The hosting Context must
 * implement RemoveListener, or the constructor throws ClassCastException. Each row keeps the
 * place's wifi_mac on its remove button and its safeplaceId on its name view as view tags, and a
 * click passes both to the listener. setEnable switches every remove button and arrow icon between
 * the enabled and disabled look, then redraws.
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
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;

import java.util.List;

public class SafePlaceAdapter extends BaseAdapter {

    private static final String TAG = "SafeZoneListAdapter";

    /**
     * Starts false, so remove buttons stay disabled until setEnable(true) is called.
     */
    private boolean enable;
    private List<DeviceModel.SafePlaceBean> list;
    private final Context mContext;

    public SafePlaceAdapter(Context context) {
        this.mContext = context;
        enable = false;

        try {
            // The Context passed in also serves as the target of remove callbacks.
            removeListener = (RemoveListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement onDeviceSettings");
        }

    }

    /**
     * A null list is allowed; getCount then returns 0 and no rows are drawn.
     */
    public void setList(List<DeviceModel.SafePlaceBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setEnable(boolean enable) {
        LogUtils.i("SafePlaceAdapter", "SafePlaceAdapter: " + enable);
        this.enable = enable;
        notifyDataSetChanged();
    }

    public List<DeviceModel.SafePlaceBean> getList() {
        return this.list;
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

    public interface RemoveListener {
        /**
         * Receives the place id and wifi mac of the row whose remove button was tapped.
         */
        void onRemoveItem(int id, String mac);
    }

    private RemoveListener removeListener;

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (view == null) {
            view = inflater.inflate(R.layout.safezone_list_item, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.safeZone_icon = view.findViewById(R.id.setting_remove_wifi_icon);
            viewHolder.safeZone_name = view.findViewById(R.id.settings_remove_wifi);
            viewHolder.safeZone_remove = view.findViewById(R.id.gs_removewifi_button);

            // Row data is bound on inflation and bound again each time the view is recycled.
            DeviceModel.SafePlaceBean item = list.get(i);

            // MyOnClickListener reads these tags at click time, so they must match the place the
            // row currently shows.
            viewHolder.safeZone_remove.setTag(item.wifi_mac);
            viewHolder.safeZone_name.setTag(item.safeplaceId);
            viewHolder.safeZone_name.setText(item.wifi_name);

            viewHolder.safeZone_remove.setOnClickListener(new MyOnClickListener(viewHolder));
            view.setTag(viewHolder);

        } else {
            //已存在的View 获取标签
            viewHolder = (ViewHolder) view.getTag();
            String tag = (String) viewHolder.safeZone_remove.getTag();
            DeviceModel.SafePlaceBean item = list.get(i);
            // A null item skips the rebind, which leaves the recycled row
            // showing another place's data.
            if (item != null) {
                // Each rebind attaches a fresh holder and listener, and the new holder replaces
                // the view's tag.
                viewHolder = new ViewHolder();
                viewHolder.safeZone_icon = view.findViewById(R.id.setting_remove_wifi_icon);
                viewHolder.safeZone_name = view.findViewById(R.id.settings_remove_wifi);
                viewHolder.safeZone_remove = view.findViewById(R.id.gs_removewifi_button);

                viewHolder.safeZone_remove.setTag(item.wifi_mac);
                viewHolder.safeZone_name.setTag(item.safeplaceId);
                viewHolder.safeZone_name.setText(item.wifi_name);

                viewHolder.safeZone_remove.setOnClickListener(new MyOnClickListener(viewHolder));
                view.setTag(viewHolder);
            }
        }

        // The enable flag is applied on every bind, so recycled rows follow the current setting.
        if (!enable) {
            viewHolder.safeZone_remove.setEnabled(false);
            viewHolder.safeZone_remove.setBackgroundResource(R.drawable.icon_delete_orbit_no);
            viewHolder.safeZone_icon.setBackgroundResource(R.drawable.settings_right_no);
        } else {
            viewHolder.safeZone_remove.setEnabled(true);
            viewHolder.safeZone_remove.setBackgroundResource(R.drawable.icon_delete_orbit);
            viewHolder.safeZone_icon.setBackgroundResource(R.drawable.settings_right);
        }

        return view;
    }

    private class ViewHolder {

        private ImageView safeZone_icon;
        private TextView safeZone_name;
        private ImageView safeZone_remove;
    }

    private class MyOnClickListener implements View.OnClickListener {

        private ViewHolder viewHolder;

        public MyOnClickListener(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.gs_removewifi_button:
                    // This cast succeeds only if the tag set from safeplaceId holds an Integer;
                    // the mac comes from the remove button's tag.
                    int id = (int) viewHolder.safeZone_name.getTag();
                    String mac = (String) viewHolder.safeZone_remove.getTag();
                    removeListener.onRemoveItem(id, mac);
                    break;
            }
        }
    }
}
