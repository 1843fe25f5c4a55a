package com.dalnero.cube.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * 列表条目的侧滑菜单：a row whose only child is a horizontal group of the content (first child,
 * made as wide as the row) and the menu behind it (second child, e.g. the delete button). Swiping
 * left reveals the menu; on release the row snaps fully open past half the menu width, otherwise
 * closed. quickClose() shuts it at once, without animation.
 */
public class SlideMenu extends HorizontalScrollView {

    private int mMenuWidth;

    public SlideMenu(Context context) {
        this(context, null);
    }

    public SlideMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup wrapper = (ViewGroup) getChildAt(0);
            if (wrapper.getChildCount() > 0) {
                View content = wrapper.getChildAt(0);
                content.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup wrapper = (ViewGroup) getChildAt(0);
            mMenuWidth = wrapper.getChildCount() > 1 ? wrapper.getChildAt(1).getMeasuredWidth() : 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // 超过菜单一半宽度则展开，否则收起
            if (getScrollX() >= mMenuWidth / 2) {
                smoothScrollTo(mMenuWidth, 0);
            } else {
                smoothScrollTo(0, 0);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Closes the menu at once (no animation), e.g. before the row's click is handled.
     */
    public void quickClose() {
        scrollTo(0, 0);
    }
}
