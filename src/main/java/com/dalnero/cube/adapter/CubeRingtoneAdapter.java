/*
 * Binds a list of strings to single-choice rows, where select is the checked position and the
 * owning screen decides when it changes. A tap does not touch select; it only passes position and
 * text to the ClickItemListener. The check moves when the screen calls setSelect, which rebinds
 * the visible rows.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnero.cube.R;

import java.util.List;

/**
 * Single-choice list of ringtones (or Alexa categories): each row shows its text, and the check
 * icon only on the selected row. Tapping a row reports its position and text to the listener; the
 * screen then calls setSelect to move the check. select -1 means nothing is selected.
 */
public class CubeRingtoneAdapter extends BaseAdapter {

    private static final String TAG = "CubeRingtoneAdapter";
    private Context mContext;
    private List<String> list;
    private int select;
    private ClickItemListener clickItemListener;

    public interface ClickItemListener {
        void onClickItem(int position, String item);
    }

    public CubeRingtoneAdapter(Context context, List<String> list, int select) {
        this.mContext = context;
        this.list = list;
        // select may be -1, or any value that matches no position, and then no row shows the
        // check.
        this.select = select;
    }

    public void setClickItemListener(ClickItemListener clickItemListener) {
        this.clickItemListener = clickItemListener;
    }

    public void setSelect(int select) {
        // notifyDataSetChanged makes getView run again for the visible rows, hiding the old check
        // and showing the new one. For example, with select 1, setSelect(3) hides the icon on row
        // 1 and shows it on row 3.
        this.select = select;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are never reached.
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
            convertView = View.inflate(mContext, R.layout.cuberingtone_list_item, null);
            holder = new ViewHolder();
            holder.ivIcon = convertView.findViewById(R.id.cuberingtone_button);
            holder.tvText = convertView.findViewById(R.id.cuberingtone_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String item = list.get(position);
        holder.tvText.setText(item);
        // 只有选中的条目显示勾选图标，回收的条目也要隐藏
        holder.ivIcon.setVisibility(position == select ? View.VISIBLE : View.INVISIBLE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap has no effect, since the adapter never changes
                // select on its own.
                if (clickItemListener != null) {
                    clickItemListener.onClickItem(position, item);
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView ivIcon;
        TextView tvText;
    }
}
