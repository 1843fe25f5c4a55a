/*
 * Shows payment entries as a card-ending label followed by the entry's customer field, with an
 * icon visible only on the one selected row. setSelectItem stores the selected position and
 * redraws, and getSelectItem reads it back.
 */
package com.dalnero.cube.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.nbiot.model.PaymentsBean;

import java.util.List;

public class PaymentAdapter extends BaseAdapter {
    /**
     * -1 selects no row, since positions start at 0.
     */
    private int pos = -1;
    private List<PaymentsBean> dataList;
    private Context context;

    public PaymentAdapter(Context context, List<PaymentsBean> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public PaymentsBean getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.payment_list_item, null);
        }

        PaymentsBean item = dataList.get(position);
        ViewHolder holder = ViewHolder.getHolder(convertView);

        // The label is the card_ending string with item.customer appended directly, with no
        // separator added.
        holder.tvText.setText(context.getString(R.string.card_ending) + item.customer);

        // Every bind sets the visibility, so a recycled row that was selected loses its icon.
        if (position == pos) {
            holder.ivIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ivIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setSelectItem(int pos) {
        this.pos = pos;
        notifyDataSetChanged();
    }

    public int getSelectItem() {
        return pos;
    }

    static class ViewHolder {
        public ImageView ivIcon;
        public TextView tvText;

        public ViewHolder(View v) {
            ivIcon = v.findViewById(R.id.cuberingtone_button);
            tvText = v.findViewById(R.id.cuberingtone_txt);
        }

        /**
         * Creates the holder the first time a view is seen and keeps it in the view's tag, so
         * findViewById runs once per inflated row.
         */
        public static ViewHolder getHolder(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            return holder;
        }
    }
}
