/*
 * Pull-to-refresh and load-more list. A touch that starts and ends with the first row at the top,
 * and moves down more than pullDistance, calls PullLoad on release. Coming to rest with the last
 * row visible calls onLoad. The view is its own scroll listener, and every touch is still passed
 * on to ListView.
 */
package com.dalnero.cube.adapter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 支持下拉刷新和上拉加载的 ListView: pulling down while the first row is at the top calls
 * PullLoad() on release; scrolling to the last row and letting the list come to rest calls
 * onLoad(). The screen that owns the list implements LoadListener and registers with setInteface.
 */
public class MyListViewUtils extends ListView implements AbsListView.OnScrollListener {

    private LoadListener loadListener;
    private int lastVisibleItem;
    private int totalItemCount;
    private float downY;
    private boolean atTopOnDown;
    private final int pullDistance;

    public interface LoadListener {
        /** 下拉刷新 */
        void PullLoad();

        /** 上拉加载更多 */
        void onLoad();
    }

    public MyListViewUtils(Context context) {
        this(context, null);
    }

    public MyListViewUtils(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public MyListViewUtils(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Six times the touch slop; for example, a slop of 8 px gives a 48 px pull.
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 6;
        setOnScrollListener(this);
    }

    public void setInteface(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    private boolean isAtTop() {
        // At the top means row 0 is the first visible row and its top is not above the top
        // padding, or the list has no children.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                atTopOnDown = isAtTop();
                break;
            case MotionEvent.ACTION_UP:
                // Both the press and the release must find the list at the top, so a drag that
                // scrolled the list down and back does not refresh.
                if (atTopOnDown && isAtTop() && ev.getY() - downY > pullDistance && loadListener != null) {
                    loadListener.PullLoad();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Uses the values saved by onScroll; an empty list never triggers onLoad.
        if (scrollState == SCROLL_STATE_IDLE && totalItemCount > 0
                && lastVisibleItem == totalItemCount - 1 && loadListener != null) {
            loadListener.onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Position of the last visible row; for example, first 10 with 5 visible gives 14.
        this.lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        this.totalItemCount = totalItemCount;
    }
}
