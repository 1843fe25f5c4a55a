/*
 * Abstract RecyclerView adapter base that creates one LayoutInflater from the given context for
 * subclasses to reuse, and requires them to accept a new DeviceMessageModel list for refreshing.
 */
package com.dalnero.cube.draglist;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.nbiot.model.DeviceMessageModel;

import java.util.List;

public abstract class NotificatinoBaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private LayoutInflater mInflater;

    public NotificatinoBaseAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }
    public abstract void notifyDataSetChanged(List<DeviceMessageModel> list);
}
