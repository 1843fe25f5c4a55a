package com.dalnero.cube.draglist;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.cube.domain.BleConnStateData;

import java.util.List;

/**
 * Base adapter of the draggable device list: keeps one LayoutInflater, created once from the
 * given context (the device-list twin of NotificatinoBaseAdapter).
 */
public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private LayoutInflater mInflater;

    public BaseAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * Subclasses replace their data with this list and refresh the display.
     */
    public abstract void notifyDataSetChanged(List<BleConnStateData> list);
}
