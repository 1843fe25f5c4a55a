/*
 * Builds its two wheels in code in init, so both constructors give the same layout. Each wheel's
 * own callback only triggers change(), which reads both wheels afresh and passes the combined time
 * to one listener.
 */
package com.dalnero.nbiot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 时分选择器: an HourPicker and a MinutePicker side by side. Each wheel change reports the selected
 * time of day to the listener, the hour wrapped to 0..23 and the minute to 0..59.
 */
public class HourMinutePicker extends LinearLayout {

    private HourPicker hourPicker;
    private MinutePicker minutePicker;
    /**
     * Null until setOnChangeListener is called; wheel changes before then are dropped, not
     * replayed.
     */
    private OnChangeListener onChangeListener;

    public HourMinutePicker(Context context) {
        super(context);
        init(context);
    }

    public HourMinutePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        hourPicker = new HourPicker(context);
        minutePicker = new MinutePicker(context);
        addView(hourPicker);
        addView(minutePicker);
        hourPicker.setOnChangeListener(new HourPicker.OnChangeListener() {
            @Override
            public void onChange(int hour, int min) {
                // The hour and minute this callback gets are ignored; change() asks both wheels,
                // so a minute change still reports the current hour.
                change();
            }
        });
        minutePicker.setOnChangeListener(new MinutePicker.OnChangeListener() {
            @Override
            public void onChange(int hour, int min) {
                change();
            }
        });
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    private void change() {
        if (onChangeListener != null) {
            // Wrapped because wheel values can pass the range, e.g. hour 25 is reported as 1 and
            // minute 60 as 0.
            onChangeListener.onChange(hourPicker.getHourOfDay() % 24, minutePicker.getMinute() % 60);
        }
    }

    public interface OnChangeListener {
        public void onChange(int hour, int minute);
    }
}
