/*
 * Replacement for the Android-PickerView library's builder.TimePickerBuilder, not served by
 * any registry here: own code written from the app's calls. Collects the options of a
 * TimePickerView (which fields, start date, range, custom layout, labels, text size) and
 * builds it.
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {
    /** The options, read by TimePickerView. */
    public static class Options {
        public Context context;
        public OnTimeSelectListener timeSelectListener;
        /** year, month, day, hour, minute, second */
        public boolean[] type = {true, true, true, false, false, false};
        public Calendar date;
        public Calendar startDate;
        public Calendar endDate;
        public int layoutRes;
        public CustomListener customListener;
        public int textSizeContent = 18;
        public String[] labels = {"", "", "", "", "", ""};
        public float lineSpacingMultiplier = 1.6f;
        public int[] textXOffsets = new int[6];
        public boolean isCenterLabel = true;
        public int dividerColor = 0xFFd5d5d5;
    }

    private final Options options = new Options();

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        options.context = context;
        options.timeSelectListener = listener;
    }

    /** The date shown when the picker opens. */
    public TimePickerBuilder setDate(Calendar date) {
        options.date = date;
        return this;
    }

    /** The earliest and latest date that can be picked. */
    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        options.startDate = startDate;
        options.endDate = endDate;
        return this;
    }

    /** The caller's layout for the dialog; customListener gets it after inflating. */
    public TimePickerBuilder setLayoutRes(int res, CustomListener customListener) {
        options.layoutRes = res;
        options.customListener = customListener;
        return this;
    }

    public TimePickerBuilder setContentTextSize(int textSizeContent) {
        options.textSizeContent = textSizeContent;
        return this;
    }

    /** Which of year, month, day, hour, minute, second are shown. */
    public TimePickerBuilder setType(boolean[] type) {
        options.type = type;
        return this;
    }

    /** The unit labels shown after each field. */
    public TimePickerBuilder setLabel(String label_year, String label_month, String label_day,
                                      String label_hours, String label_mins, String label_seconds) {
        options.labels = new String[]{label_year, label_month, label_day, label_hours, label_mins, label_seconds};
        return this;
    }

    public TimePickerBuilder setLineSpacingMultiplier(float lineSpacingMultiplier) {
        options.lineSpacingMultiplier = lineSpacingMultiplier;
        return this;
    }

    public TimePickerBuilder setTextXOffset(int xoffset_year, int xoffset_month, int xoffset_day,
                                            int xoffset_hours, int xoffset_minutes, int xoffset_seconds) {
        options.textXOffsets = new int[]{xoffset_year, xoffset_month, xoffset_day, xoffset_hours, xoffset_minutes, xoffset_seconds};
        return this;
    }

    /** true: labels only beside the selected row; here the label is always beside the field. */
    public TimePickerBuilder isCenterLabel(boolean isCenterLabel) {
        options.isCenterLabel = isCenterLabel;
        return this;
    }

    public TimePickerBuilder setDividerColor(int dividerColor) {
        options.dividerColor = dividerColor;
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(options);
    }
}
