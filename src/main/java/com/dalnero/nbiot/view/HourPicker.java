/*
 * Shows one cyclic wheel of 24 hour entries, three visible at a time, and reports the selected
 * hour to an optional listener. init builds the DateObject list starting at the current hour of
 * day, wraps it in a StringWheelAdapter and registers the hour change listener. Each wheel change
 * updates the private Calendar and calls change, which passes getHourOfDay and a minute of 0 to
 * the listener. The reported hour comes from the selected list entry, not from the Calendar.
 */
package com.dalnero.nbiot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

public class HourPicker extends LinearLayout {

	private Calendar calendar = Calendar.getInstance();

	private final int MARGIN_RIGHT = 30;

	private WheelView hours;

	private ArrayList<DateObject> hourList;

	private OnChangeListener onChangeListener;

	private DateObject dateObject;

	public HourPicker(Context context) {
		super(context);
		init(context);
	}

	public HourPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.get(Calendar.MINUTE);

		/*** HOUR ADAPTER ***/
		hourList = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			// Entry i is built from the current hour plus i, so the wheel's first item is the hour
			// at construction time.
			dateObject = new DateObject(hour + i, -1, true, true);
			hourList.add(dateObject);
		}

		hours = new WheelView(context);
		LayoutParams hoursLayoutParams = new LinearLayout.LayoutParams(160, LayoutParams.WRAP_CONTENT);
		hoursLayoutParams.gravity = Gravity.START;
		hoursLayoutParams.setMargins(0, 0, 0, 0);
		hours.setLayoutParams(hoursLayoutParams);
		hours.setAdapter(new StringWheelAdapter(hourList, hourList.size()));
		hours.setVisibleItems(3);
		hours.setCyclic(true);
		// Field initializers run before the constructor body, so this listener field is already
		// set when init registers it.
		hours.addChangingListener(onHoursChangedListener);
		addView(hours);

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
			onChangeListener.onChange(getHourOfDay(), 0);
		}
	}

	public int getHourOfDay() {
		return hourList.get(hours.getCurrentItem()).getHour();
	}

	public interface OnChangeListener {

		public void onChange(int hour, int min);
	}
	 @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	 }
}
