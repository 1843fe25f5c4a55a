/*
 * Works like the hour picker, but for minutes: one cyclic wheel of 60 DateObject entries, three
 * visible at a time, starting at the current minute. Each wheel change updates the private
 * Calendar and calls change. change sends 0 as the hour and the selected entry's minute to the
 * listener, if one was set through setOnChangeListener.
 */
package com.dalnero.nbiot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

public class MinutePicker extends LinearLayout {

    private Calendar calendar = Calendar.getInstance();

    private final int MARGIN_RIGHT = 30;

    private ArrayList<DateObject> minuteList;

    private WheelView mins;

    private OnChangeListener onChangeListener;

    private DateObject dateObject;

    public MinutePicker(Context context) {
        super(context);
        init(context);
    }


    public MinutePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        int min = calendar.get(Calendar.MINUTE);

        minuteList = new ArrayList<>();

        for (int k = 0; k < 60; k++) {
            // Entry k holds the current minute plus k and -1 in the hour position, so the first
            // item is the minute at construction time.
            dateObject = new DateObject(-1, min + k, false, true);
            minuteList.add(dateObject);
        }
        mins = new WheelView(context);
        LayoutParams minsLayoutParams = new LinearLayout.LayoutParams(160, LayoutParams.WRAP_CONTENT);
        minsLayoutParams.gravity = Gravity.START;
        minsLayoutParams.setMargins(0, 0, 0, 0);
        mins.setLayoutParams(minsLayoutParams);
        mins.setAdapter(new StringWheelAdapter(minuteList, minuteList.size()));
        mins.setVisibleItems(3);
        mins.setCyclic(true);
        // Field initializers run before the constructor body, so this listener is already set when
        // init registers it.
        mins.addChangingListener(onMinsChangedListener);
        addView(mins);

    }

    private OnWheelChangedListener onHoursChangedListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            calendar.set(Calendar.HOUR_OF_DAY, newValue);

            change();
        }
    };

    private OnWheelChangedListener onMinsChangedListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            calendar.set(Calendar.MINUTE, newValue);

            change();
        }
    };

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    private void change() {
        if (onChangeListener != null) {
            onChangeListener.onChange(0, getMinute());
        }
    }

    public int getMinute() {
        // Reads the minute from the list entry at the wheel's current item rather than from the
        // Calendar; it relies on init having filled the list.
        return minuteList.get(mins.getCurrentItem()).getMinute();
    }

    public interface OnChangeListener {

        public void onChange(int hour, int min);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
