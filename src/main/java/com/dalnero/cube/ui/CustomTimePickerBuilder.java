/*
 * A time picker builder that behaves exactly like the library's TimePickerBuilder, because setType
 * only forwards to the superclass.
 */
package com.dalnero.cube.ui;

import android.content.Context;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

public class CustomTimePickerBuilder extends TimePickerBuilder {
    public CustomTimePickerBuilder(Context context, OnTimeSelectListener listener) {
        super(context, listener);
    }

    @Override
    public TimePickerBuilder setType(boolean[] type) {
        return super.setType(type);
    }
}
