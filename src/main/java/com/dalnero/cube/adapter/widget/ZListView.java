package com.dalnero.cube.adapter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ringtone / category / payment lists. A plain ListView: the screens use only setAdapter and
 * setSelectionFromTop; no overscroll glow.
 */
public class ZListView extends ListView {
    public ZListView(Context context) {
        super(context);
        init();
    }

    public ZListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
    }
}
