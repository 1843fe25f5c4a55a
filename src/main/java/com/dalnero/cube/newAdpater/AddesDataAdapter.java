/*
 * Backs an ArrayAdapter with a list of AddesInfoBean items, passing the constructor's resource id
 * to ArrayAdapter and keeping it in resourceId. getView looks up the item at the position but
 * returns a newly created, empty LinearLayout for every row, never reusing convertView.
 */
package com.dalnero.cube.newAdpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.dalnero.cube.domain.AddesInfoBean;

import java.util.List;

public class AddesDataAdapter extends ArrayAdapter<AddesInfoBean> {
    private int resourceId;

    public AddesDataAdapter(Context context, int textViewResourceId, List<AddesInfoBean> objects){
        super(context,textViewResourceId,objects);
        resourceId=textViewResourceId;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        AddesInfoBean addesInfoBean = getItem(position);
        LinearLayout view = new LinearLayout(getContext());
        LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return view;
    }
}
