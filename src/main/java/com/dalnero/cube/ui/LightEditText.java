package com.dalnero.cube.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText for the light text style of the screens; layouts name it by class. No font asset is
 * bundled, so it keeps the default typeface.
 */
public class LightEditText extends EditText {
    public LightEditText(Context context) {
        super(context);
    }

    public LightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
