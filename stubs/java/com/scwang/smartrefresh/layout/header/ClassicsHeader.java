/*
 * Replacement for the SmartRefreshLayout library's header.ClassicsHeader: the text header a
 * SmartRefreshLayout shows above its content while it is pulled ("Pull down to refresh",
 * "Release to refresh", "Refreshing...", "Refresh finished"), with the last update time below
 * unless setEnableLastTime(false).
 */
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class ClassicsHeader extends TextView {
    public static final int STATE_PULL = 0;
    public static final int STATE_RELEASE = 1;
    public static final int STATE_REFRESHING = 2;
    public static final int STATE_FINISHED = 3;
    public static final int STATE_FAILED = 4;

    private boolean enableLastTime = true;
    private Date lastTime;
    private int state = STATE_PULL;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        onStateChanged(STATE_PULL);
    }

    public ClassicsHeader setEnableLastTime(boolean enable) {
        enableLastTime = enable;
        onStateChanged(state);
        return this;
    }

    /** Called by SmartRefreshLayout as the pull goes on. */
    public void onStateChanged(int newState) {
        state = newState;
        String title;
        switch (newState) {
            case STATE_RELEASE:
                title = "Release to refresh";
                break;
            case STATE_REFRESHING:
                title = "Refreshing...";
                break;
            case STATE_FINISHED:
                title = "Refresh finished";
                lastTime = new Date();
                break;
            case STATE_FAILED:
                title = "Refresh failed";
                break;
            default:
                title = "Pull down to refresh";
        }
        if (enableLastTime && lastTime != null) {
            title += "\nLast update " + DateFormat.getTimeInstance(DateFormat.SHORT).format(lastTime);
        }
        setText(title);
    }
}
