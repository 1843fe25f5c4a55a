/*
 * Lists wifi MAC strings, each with a remove button. The hosting Context must implement
 * RemoveListener, or the constructor throws ClassCastException. addItem, updateItem, removeItem
 * and getPosition find entries through containsIndex, and each change redraws the list.
 * enabledType holds one of three states, and only the Enable state makes remove buttons clickable.
 * A tapped button passes the MAC stored in its tag to the listener.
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

import java.util.List;

public class SafeZoneListAdapter extends BaseAdapter {

    private static final String TAG = "SafeZoneListAdapter";

    /**
     * The three states that getView compares against enabledType; Disable and Ready both produce
     * the same disabled look.
     */
    private static int EnableType_Disable = 0;
    private static int EnableType_Ready = 1;
    private static int EnableType_Enable = 2;

    private List<String> list;
    private final Context mContext;
    /**
     * It is unboxed when compared with the int constants, so it must not be set to null while rows
     * are drawn.
     */
    private Integer enabledType;

    public SafeZoneListAdapter(Context context) {
        this.mContext = context;
        enabledType = EnableType_Disable;

        try {
            removeListener = (RemoveListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement onDeviceSettings");
        }

    }

    /**
     * When a different list replaces the current one, the old list object is cleared first, which
     * also empties it for any caller still holding it. Passing the same list again keeps its
     * contents.
     */
    public void setList(List<String> list) {
        if (this.list != null && this.list != list) {
            this.list.clear();
        }
        this.list = list;
        notifyDataSetChanged();
    }

    public Integer getEnabledType() {
        return enabledType;
    }

    public void setEnabledType(Integer enabledType) {
        this.enabledType = enabledType;
        notifyDataSetChanged();
    }

    public List<String> getList() {
        return list;
    }

    // Returns the index, -1 if not found, or -2 if the list or the key is null
    private int containsIndex(String wifiMac) {
        if (list == null || wifiMac == null) {
            return -2;
        } else {
            for (int i = 0; i < list.size(); i++) {
                if (wifiMac.equals(list.get(i))) {
                   return i;
                }
            }
        }

        return -1;
    }

    /**
     * -1 appends the MAC, 0 or more overwrites the equal entry so no duplicate is added, and -2
     * does nothing. With [A, B], addItem("B") leaves [A, B] and addItem("C") gives [A, B, C].
     */
    public void addItem(String wifiMac) {
        int index = containsIndex(wifiMac);
        if (index == -1) {
            list.add(wifiMac);
            notifyDataSetChanged();
        } else if (index >= 0) {
            list.set(index, wifiMac);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces only a MAC already present; a missing MAC, a null key or a null list is ignored.
     */
    public void updateItem(String wifiMac) {
        int index = containsIndex(wifiMac);
        if (index >= 0) {
            list.set(index, wifiMac);
            notifyDataSetChanged();
        }
    }

    /**
     * Needs a non-null list and an index in range, otherwise remove throws.
     */
    public void removeItem(int index) {
        list.remove(index);
        notifyDataSetChanged();
    }

    /**
     * A missing MAC and the -2 case are ignored.
     */
    public void removeItem(String wifiMac) {
        int index = containsIndex(wifiMac);
        if (index >= 0) {
            removeItem(index);
        }
    }

    /**
     * Needs a non-null list.
     */
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Passes on the -1 and -2 codes from containsIndex unchanged.
     */
    public int getPosition(String wifiMac) {
        return containsIndex(wifiMac);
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
        void onRemoveItem(String wifiMac);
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

            String wifiMac = list.get(i);

            viewHolder.safeZone_remove.setTag(wifiMac);
            viewHolder.safeZone_name.setText(wifiMac);

            viewHolder.safeZone_remove.setOnClickListener(new MyOnClickListener(viewHolder));
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
            String tag = (String) viewHolder.safeZone_remove.getTag();
            String wifiMac = list.get(i);
            // The row is rebound only when the MAC differs from the one tagged on the recycled
            // view. A null entry in the list throws at equals.
            if (!wifiMac.equals(tag)) {
                viewHolder = new ViewHolder();
                viewHolder.safeZone_icon = view.findViewById(R.id.setting_remove_wifi_icon);
                viewHolder.safeZone_name = view.findViewById(R.id.settings_remove_wifi);
                viewHolder.safeZone_remove = view.findViewById(R.id.gs_removewifi_button);

                viewHolder.safeZone_remove.setTag(wifiMac);
                viewHolder.safeZone_name.setText(wifiMac);

                viewHolder.safeZone_remove.setOnClickListener(new MyOnClickListener(viewHolder));
                view.setTag(viewHolder);
            }
        }

        // A value outside the three states matches no branch, so the row keeps whatever look it
        // had last.
        if (enabledType == EnableType_Disable) {
            viewHolder.safeZone_remove.setEnabled(false);
            viewHolder.safeZone_remove.setBackgroundResource(R.drawable.icon_delete_orbit_no);
            viewHolder.safeZone_icon.setBackgroundResource(R.drawable.settings_right_no);
        } else if (enabledType == EnableType_Ready) {
            viewHolder.safeZone_remove.setEnabled(false);
            viewHolder.safeZone_remove.setBackgroundResource(R.drawable.icon_delete_orbit_no);
            viewHolder.safeZone_icon.setBackgroundResource(R.drawable.settings_right_no);
        } else if (enabledType == EnableType_Enable) {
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
                    // Read at click time, so it is the MAC bound to this row most recently.
                    String wifiMac = (String) viewHolder.safeZone_remove.getTag();
                    removeListener.onRemoveItem(wifiMac);
                    break;
            }
        }
    }
}
