package com.dalnero.nbiot.view;

import java.util.ArrayList;

/**
 * Gives a WheelView the texts of a DateObject list.
 */
public class StringWheelAdapter {
    private ArrayList<DateObject> list;
    private int length;

    /**
     * @param length number of entries the wheel offers (the callers pass the list size)
     */
    public StringWheelAdapter(ArrayList<DateObject> list, int length) {
        this.list = list;
        this.length = length;
    }

    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return list.get(index).getListItem();
        }
        return null;
    }

    public int getItemsCount() {
        return Math.min(length, list.size());
    }
}
