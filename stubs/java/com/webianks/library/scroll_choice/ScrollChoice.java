/*
 * Replacement for the scroll-choice library's ScrollChoice, not served by any registry here:
 * own code written from the app's calls. A vertical, scrollable list of text choices with one
 * selected row (bold, dark); tapping a row selects it and calls OnItemSelectedListener.
 */
package com.webianks.library.scroll_choice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ScrollChoice extends ScrollView {

    public interface OnItemSelectedListener {
        void onItemSelected(ScrollChoice scrollChoice, int position, String name);
    }

    private final LinearLayout list;
    private final List<String> items = new ArrayList<>();
    private int selected = -1;
    private OnItemSelectedListener listener;

    public ScrollChoice(Context context) {
        this(context, null);
    }

    public ScrollChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the items, with defaultIndex selected. */
    public void addItems(List<String> newItems, int defaultIndex) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        list.removeAllViews();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < items.size(); i++) {
            TextView row = new TextView(getContext());
            row.setText(items.get(i));
            row.setGravity(Gravity.CENTER);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            row.setPadding(pad, pad, pad, pad);
            final int position = i;
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                    if (listener != null) listener.onItemSelected(ScrollChoice.this, position, items.get(position));
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        select(defaultIndex >= 0 && defaultIndex < items.size() ? defaultIndex : (items.isEmpty() ? -1 : 0));
        if (selected >= 0) {
            final int target = selected;
            post(new Runnable() {
                @Override
                public void run() {
                    View row = list.getChildAt(target);
                    if (row != null) smoothScrollTo(0, Math.max(0, row.getTop() - (getHeight() - row.getHeight()) / 2));
                }
            });
        }
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            boolean on = i == position;
            row.setSelected(on);
            row.setTextColor(on ? Color.BLACK : Color.GRAY);
            row.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
