package com.dalnero.nbiot.view;

/**
 * Hears the current item of a WheelView change.
 */
public interface OnWheelChangedListener {
    /**
     * @param wheel    the wheel whose item changed
     * @param oldValue the old current item index
     * @param newValue the new current item index
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
