/*
 * ListView that turns off overscroll and fading edges and hands drawing and touch moves to
 * DragEffect. Its own scroll listener records the scroll state and passes every callback on to an
 * optional caller listener. onTouchEvent tracks touch Y in fields DragEffect can reach from the
 * same package. ACTION_MOVE reads the last recorded scroll state, and if DragEffect.handleDrag
 * claims the move, the ListView never sees it.
 */
package com.dodola.listview.extlib;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 带拖动效果的 ListView，绘制和触摸交给 DragEffect 处理
 */
public class ListViewExt extends ListView {


    private static final String TAG = ListViewExt.class.getName();

    public ListViewExt(Context context) {
        super(context);
        initView();
    }

    public ListViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ListViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    protected int initialOffset;
    protected float scrollFactor;
    protected AnimatorSet animatorSet;
    protected boolean isScrolling;
    protected boolean flingEnabled;


    /**
     * Holds the listener passed to setOnScrollListener; the list itself always reports to
     * internalScrollListener, which forwards to this one.
     */
    private OnScrollListener userScrollListener;

    /**
     * Registers through super because this class's setOnScrollListener override only stores the
     * caller's listener.
     */
    private void initView() {
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFadingEdgeLength(0);//no fading edges
        //internal listener, forwards to the user's listener
        super.setOnScrollListener(internalScrollListener);

    }


    /**
     * Assigned during instance field initialization, after the ListView constructor returns but
     * before initView runs, so it is not null when registered.
     */
    private OnScrollListener internalScrollListener = new OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);//应用用户自定义的 滑动监听器
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
            // Saved after the caller's callback so ACTION_MOVE can tell whether the list is
            // currently being touch-scrolled.
            ListViewExt.this.scrollState = scrollState;
        }
    };

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The effect is drawn after the children, so it appears on top of the list items.
        if (canvas != null) {
            DragEffect.draw(this, canvas);
        }
    }

    /**
     * Cleared on up and cancel; ACTION_MOVE calls DragEffect.startDrag while this is false.
     */
    protected boolean isDragging;
    protected int lastTouchY;
    protected int offsetY;
    protected int adjustedY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The masked action drops the pointer index, so secondary-finger down and up events match
        // the POINTER cases below.
        final int action = ev.getActionMasked();
        int touchY = (int) ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                DragEffect.startDrag(this, ev);
                // Shifts offsetY by the jump between the old and new finger position so deltaY
                // stays continuous: lastTouchY 300 and a new down at 120 lower offsetY by 180, so
                // a move at 120 gives the same deltaY as the earlier move at 300.
                offsetY -= lastTouchY - touchY;
                lastTouchY = touchY;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                lastTouchY = touchY;
                if (isDragging) {
                    isDragging = false;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int deltaY = touchY - offsetY;//默认这个 deltaY 和正常情况下，滑动时手指走的距离一致。

                if (!isDragging) {
                    DragEffect.startDrag(this, ev);
                }

                // Holds the same value as deltaY, kept in a field for code outside this method.
                adjustedY = touchY - offsetY;

                // When DragEffect consumes the move, returning true skips super, so the list does
                // not scroll for that event.
                if (DragEffect.handleDrag(this, deltaY)) {
                    lastTouchY = touchY;
                    return true;
                }
                // lastTouchY is updated only while the list is in a touch scroll and the finger
                // has moved.
                if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && touchY != lastTouchY) {
                    lastTouchY = touchY;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // DragEffect is told to cancel only if a drag is in progress.
                if (isDragging) {
                    isDragging = false;
                    DragEffect.cancelDrag(this);
                }
                break;
            }
        }
        // Any event not consumed above goes on to ListView for normal scrolling and clicks.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
        super.onTouchModeChanged(isInTouchMode);

    }

    private int scrollState;


    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        this.userScrollListener = listener;
    }
}
