package com.dodola.listview.extlib;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * 弹性拖动效果 for ListViewExt: pulling the list further down at its top (or further up at its
 * bottom) moves the rows with the finger, damped by scrollFactor (0.5 when unset), instead of
 * scrolling; when the finger lifts or the gesture is cancelled they spring back (250 ms).
 * ListViewExt calls startDrag on press and on moves while not dragging, handleDrag on each move,
 * cancelDrag on cancel and draw after its children.
 */
final class DragEffect {

    private static final float DEFAULT_SCROLL_FACTOR = 0.5f;
    private static final long SPRING_BACK_MS = 250;

    private DragEffect() {
    }

    /**
     * On a press: stops a running spring-back and lets ListViewExt measure the travel from this
     * press. On a move: starts a drag when the list is at its top or bottom edge, from the current
     * finger position.
     */
    static void startDrag(ListViewExt list, MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (list.animatorSet != null) {
                list.animatorSet.cancel();
                list.animatorSet = null;
            }
            // ListViewExt then does offsetY -= lastTouchY - touchY, which makes offsetY the press y.
            list.offsetY = list.lastTouchY;
            list.isDragging = false;
            return;
        }
        if (isAtTop(list) || isAtBottom(list)) {
            list.isDragging = true;
            // Equals the adjustedY that ListViewExt computes right after this call.
            list.initialOffset = (int) ev.getY() - list.offsetY - (int) (getShift(list) / getFactor(list));
        }
    }

    /**
     * Moves the rows while the pull goes past an edge and returns true (the list must not scroll).
     * Returns false, and ends the drag, when the finger is back inside the edge.
     */
    static boolean handleDrag(final ListViewExt list, int deltaY) {
        if (!list.isDragging) {
            return false;
        }
        int pull = list.adjustedY - list.initialOffset;
        float shift = 0;
        if (pull > 0 && isAtTop(list)) {
            shift = pull * getFactor(list);
        } else if (pull < 0 && isAtBottom(list)) {
            shift = pull * getFactor(list);
        }
        setShift(list, shift);
        if (shift == 0) {
            list.isDragging = false;
            return false;
        }
        scheduleRelease(list);
        return true;
    }

    static void cancelDrag(ListViewExt list) {
        springBack(list);
    }

    /**
     * Nothing is painted over the rows; a frame drawn after the finger lifted starts the
     * spring-back if the rows are still moved.
     */
    static void draw(ListViewExt list, Canvas canvas) {
        if (!list.isDragging && getShift(list) != 0 && list.animatorSet == null) {
            springBack(list);
        }
    }

    /**
     * ListViewExt only clears isDragging when the finger lifts, so a check runs every frame
     * during a drag and springs the rows back once it is over.
     */
    private static void scheduleRelease(final ListViewExt list) {
        if (list.isScrolling) {
            return;
        }
        list.isScrolling = true;
        list.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                if (list.isDragging) {
                    list.postOnAnimation(this);
                    return;
                }
                list.isScrolling = false;
                springBack(list);
            }
        });
    }

    private static void springBack(final ListViewExt list) {
        float shift = getShift(list);
        if (list.animatorSet != null) {
            list.animatorSet.cancel();
            list.animatorSet = null;
        }
        if (shift == 0) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(shift, 0);
        animator.setDuration(SPRING_BACK_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setShift(list, (Float) animation.getAnimatedValue());
            }
        });
        final AnimatorSet set = new AnimatorSet();
        set.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (list.animatorSet == set) {
                    list.animatorSet = null;
                }
            }
        });
        set.play(animator);
        list.animatorSet = set;
        set.start();
    }

    private static float getFactor(ListViewExt list) {
        return list.scrollFactor > 0 ? list.scrollFactor : DEFAULT_SCROLL_FACTOR;
    }

    private static float getShift(ListViewExt list) {
        return list.getChildCount() > 0 ? list.getChildAt(0).getTranslationY() : 0;
    }

    private static void setShift(ListViewExt list, float shift) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            child.setTranslationY(shift);
        }
        list.invalidate();
    }

    private static boolean isAtTop(ListViewExt list) {
        return list.getFirstVisiblePosition() == 0
                && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    private static boolean isAtBottom(ListViewExt list) {
        int count = list.getChildCount();
        return list.getLastVisiblePosition() == list.getCount() - 1
                && (count == 0 || list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom());
    }
}
