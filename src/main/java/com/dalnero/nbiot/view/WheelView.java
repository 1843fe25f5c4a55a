/*
 * Keeps the selection in currentItem and the unfinished drag in scrollingOffset. onTouchEvent adds
 * finger movement to the offset and turns each whole item height into a step of setCurrentItem,
 * which wraps or clamps and notifies the listeners. onDraw paints rows around currentItem, shifted
 * by the offset. Listeners hear every step during the drag, not one result on release; release
 * only drops the leftover offset. With an empty or missing adapter, only the two lines are drawn
 * and touch is ignored.
 */
package com.dalnero.nbiot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮选择控件: shows visibleItems texts of a StringWheelAdapter with the current item in the
 * middle between two lines. Dragging up or down moves one item per item height; on release the
 * wheel snaps to the nearest item. When cyclic, the index wraps around at both ends. Each change
 * of the current item is reported to the changing listeners with the old and new index.
 */
public class WheelView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int TEXT_SIZE_SP = 20;

    private StringWheelAdapter adapter;
    private int currentItem = 0;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean isCyclic = false;
    private final List<OnWheelChangedListener> changingListeners = new LinkedList<>();

    private final Paint itemPaint;
    private final Paint centerPaint;
    private final Paint linePaint;
    /**
     * Row height in pixels, twice the text size; it sets the step of a drag, the measured height
     * and the row spacing.
     */
    private final int itemHeight;
    /**
     * Pixel offset of the drag not yet turned into whole items; 0 when at rest.
     */
    private float scrollingOffset;
    private float lastTouchY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics());
        itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemPaint.setTextSize(textSize);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        itemPaint.setColor(Color.GRAY);
        centerPaint = new Paint(itemPaint);
        centerPaint.setColor(Color.BLACK);
        linePaint = new Paint();
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2);
        itemHeight = (int) (textSize * 2);
    }

    public void setAdapter(StringWheelAdapter adapter) {
        this.adapter = adapter;
        // Keeps the old index if it still fits, else clamps it: e.g. 50 with a 24-entry adapter
        // becomes 23, and an empty adapter gives 0. Listeners are not told.
        currentItem = Math.max(0, Math.min(currentItem, getItemsCount() - 1));
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Changes the measured height and the rows drawn; it does not move currentItem.
     */
    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /**
     * Moves to the given index (wrapped when cyclic, else clamped) and tells the listeners.
     */
    private void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (isCyclic) {
            // Wraps both ways, e.g. with 60 entries -1 becomes 59 and 60 becomes 0.
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(count - 1, index));
        }
        // No notification is sent when the index stays the same, e.g. when a non-cyclic wheel is
        // pushed past its last entry.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Three widths of "00" fits the two-digit texts of DateObject.
        int width = resolveSize((int) (itemPaint.measureText("00") * 3), widthMeasureSpec);
        int height = resolveSize(itemHeight * visibleItems, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        if (count == 0) {
            return;
        }
        // Text baseline offset so that a line of text is centred on its row.
        float baseline = -(itemPaint.descent() + itemPaint.ascent()) / 2f;
        // One row beyond the visible ones on each side, so rows sliding in during a drag are
        // drawn; 5 visible items give half 3 and rows -3..3.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (isCyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            // Row i sits i item heights from the centre plus the drag offset; only i == 0 gets the
            // dark paint, whatever the offset.
            float y = centerY + i * itemHeight + scrollingOffset + baseline;
            canvas.drawText(text, centerX, y, i == 0 ? centerPaint : itemPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getItemsCount() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                // Keeps a scrolling parent from taking the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollingOffset += event.getY() - lastTouchY;
                lastTouchY = event.getY();
                // Dragging down shows earlier items, dragging up later ones.
                while (scrollingOffset > itemHeight / 2f) {
                    // Each half item of offset steps one item and keeps the remainder: with
                    // itemHeight 100, an offset of 130 becomes 30 and the index drops by one.
                    scrollingOffset -= itemHeight;
                    setCurrentItem(currentItem - 1);
                }
                while (scrollingOffset < -itemHeight / 2f) {
                    scrollingOffset += itemHeight;
                    setCurrentItem(currentItem + 1);
                }
                // At the ends of a non-cyclic wheel setCurrentItem no longer moves, so the offset
                // is reset to 0 to stop the rows from drifting past the first or last entry.
                if (!isCyclic && ((currentItem == 0 && scrollingOffset > 0)
                        || (currentItem == getItemsCount() - 1 && scrollingOffset < 0))) {
                    scrollingOffset = 0;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // There is no settle animation: dropping the offset makes the current item jump
                // back to the centre.
                scrollingOffset = 0;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
