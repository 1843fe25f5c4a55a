package com.dalnero.nbiot.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tracker screens' name for the full-height list; same behaviour as the cube one.
 */
public class ListViewForScrollView extends com.dalnero.cube.ui.ListViewForScrollView {
    public ListViewForScrollView(Context context) {
        super(context);
    }

    public ListViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewForScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
