/*
 * Replacement for the SmartRefreshLayout library (com.scwang.smartrefresh.layout), not served
 * by any registry here: own code written from the app's calls. A ViewGroup holding one content
 * view (and a ClassicsHeader, added when the layout has none). Pulling the content down from
 * its top past the header's height and letting go calls OnRefreshListener.onRefresh; the header
 * stays shown until finishRefresh. No pull-up loading.
 */
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private static final float DRAG_RATE = 0.5f;
    private static final long FINISH_DELAY_MS = 300;

    private final int touchSlop;
    private ClassicsHeader header;
    private View content;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private int spinner; // how far the content is pulled down, px
    private ValueAnimator animator;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipToPadding(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findParts();
    }

    private void findParts() {
        header = null;
        content = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ClassicsHeader) {
                if (header == null) header = (ClassicsHeader) child;
            } else if (content == null) {
                content = child;
            }
        }
        // When the layout holds no header, this stub always adds a ClassicsHeader, where the
        // library takes its header from the default header creator.
        if (header == null) {
            header = new ClassicsHeader(getContext());
            addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (content == null && !(child instanceof ClassicsHeader)) content = child;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    @Override
    public RefreshLayout finishRefresh(final boolean success) {
        if (!refreshing) return this;
        if (header != null) header.onStateChanged(success ? ClassicsHeader.STATE_FINISHED : ClassicsHeader.STATE_FAILED);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
                animateSpinner(0);
            }
        }, FINISH_DELAY_MS);
        return this;
    }

    /** This layout offers no pull-up loading, so there is nothing to end. */
    public RefreshLayout finishLoadMore(boolean success) {
        return this;
    }

    // ---- measuring and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (header == null) findParts();
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int contentW = 0, contentH = 0;
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            contentW = content.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            contentH = content.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        }
        int width = resolveSize(Math.max(contentW, getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = resolveSize(Math.max(contentH, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (content != null) {
            content.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != content) {
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w > 0 ? width : 0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(h, 0), MeasureSpec.UNSPECIFIED));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft(), top = getPaddingTop();
        if (content != null) {
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != content) {
                // above the top edge, pulled into view with the content
                child.layout(0, top - child.getMeasuredHeight(), child.getMeasuredWidth(), top);
            }
        }
        applySpinner();
    }

    private int headerHeight() {
        int h = header != null ? header.getMeasuredHeight() : 0;
        return h > 0 ? h : (int) (60 * getResources().getDisplayMetrics().density);
    }

    private void setSpinner(int value) {
        spinner = value;
        applySpinner();
    }

    private void applySpinner() {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setTranslationY(spinner);
    }

    private void animateSpinner(int to) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(spinner, to);
        animator.setDuration(250);
        animator.addUpdateListener(a -> setSpinner((Integer) a.getAnimatedValue()));
        animator.start();
    }

    // ---- touch ----

    private boolean canContentScrollUp() {
        return content != null && content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getY() - downY > touchSlop && !canContentScrollUp()) {
                    dragging = true;
                    downY += touchSlop;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                if (!dragging && dy > touchSlop && !canContentScrollUp()) {
                    dragging = true;
                    downY += touchSlop;
                    dy -= touchSlop;
                }
                if (dragging) {
                    int max = headerHeight() * 5 / 2;
                    // The pull follows the finger linearly at half rate and stops hard at two and
                    // a half header heights, where the library damps it smoothly toward its limit.
                    setSpinner((int) Math.max(0, Math.min(max, dy * DRAG_RATE)));
                    if (header != null) {
                        header.onStateChanged(spinner >= headerHeight() ? ClassicsHeader.STATE_RELEASE : ClassicsHeader.STATE_PULL);
                    }
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && spinner >= headerHeight()) {
                        refreshing = true;
                        if (header != null) header.onStateChanged(ClassicsHeader.STATE_REFRESHING);
                        animateSpinner(headerHeight());
                        if (onRefreshListener != null) onRefreshListener.onRefresh(this);
                    } else {
                        animateSpinner(0);
                    }
                    return true;
                }
                break;
        }
        return dragging;
    }
}
