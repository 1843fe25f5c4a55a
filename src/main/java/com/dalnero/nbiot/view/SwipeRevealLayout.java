/*
 * Moves the last child sideways with setTranslationX. onInterceptTouchEvent watches for a mainly
 * horizontal move and then takes the gesture from the children, onTouchEvent drags and snaps, and
 * close resets. mDownX, mStartOffset and mDragging are shared by both touch methods, so a drag
 * that begins on an already open row continues from its current offset.
 */
package com.dalnero.nbiot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 左滑显示删除按钮的条目容器. Children: the secondary view first (e.g. the delete button, placed at
 * the end with layout_gravity), the main view last, drawn on top of it. A horizontal swipe moves
 * the main view left by at most the secondary view's width; on release it snaps open past half of
 * that width, otherwise closed.
 */
public class SwipeRevealLayout extends FrameLayout {

    private static final int ANIMATION_MS = 200;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private float mStartOffset;
    /**
     * True once a horizontal drag has begun; the release snap only runs when it is set.
     */
    private boolean mDragging;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View getMainView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getRevealWidth() {
        // With one child the width is 0, so the clamp in onTouchEvent pins the main view at 0 and
        // nothing moves.
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                View main = getMainView();
                // Remembers where the row starts, e.g. -200 when already open, so the drag is
                // relative to that.
                mStartOffset = main == null ? 0 : main.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // The move must be both past the touch slop and more horizontal than vertical:
                // e.g. dx 30, dy 10 with a slop of 24 takes the gesture, while vertical moves go
                // to the parent list.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning true sends the rest of the gesture to onTouchEvent and a cancel to
                    // the child that had it.
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View main = getMainView();
        if (main == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartOffset = main.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float offset = mStartOffset + ev.getX() - mDownX;
                // Keeps the offset in [-revealWidth, 0]: with width 200 and an open start of -200,
                // a move of +50 gives -150, and any move right of closed stays 0.
                offset = Math.max(-getRevealWidth(), Math.min(0, offset));
                main.setTranslationX(offset);
                mDragging = true;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // Snaps open past half: with width 200, a translation of -120 opens fully and
                    // -80 closes.
                    if (main.getTranslationX() < -getRevealWidth() / 2f) {
                        main.animate().translationX(-getRevealWidth()).setDuration(ANIMATION_MS).start();
                    } else {
                        close(true);
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    public boolean isClosed() {
        View main = getMainView();
        // Only an exact 0 counts as closed; a row still animating closed counts as open.
        return main == null || main.getTranslationX() == 0;
    }

    /**
     * @param animation false closes at once, e.g. for a recycled row
     */
    public void close(boolean animation) {
        View main = getMainView();
        if (main == null) {
            return;
        }
        main.animate().cancel();
        if (animation) {
            main.animate().translationX(0).setDuration(ANIMATION_MS).start();
        } else {
            main.setTranslationX(0);
        }
    }
}
