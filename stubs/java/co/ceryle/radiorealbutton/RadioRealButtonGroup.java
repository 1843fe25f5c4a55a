/*
 * Replacement for the RadioRealButton library's co.ceryle.radiorealbutton.RadioRealButtonGroup,
 * not served by any registry here: own code written from the app's calls. A horizontal row of
 * RadioRealButtons with one selected position; a tap on another button selects it and calls
 * OnPositionChangedListener. setPosition selects without calling the listener.
 */
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RadioRealButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(RadioRealButton button, int currentPosition, int lastPosition);
    }

    private final List<RadioRealButton> buttons = new ArrayList<>();
    private int position = 0;
    private OnPositionChangedListener onPositionChangedListener;

    public RadioRealButtonGroup(Context context) {
        this(context, null);
    }

    public RadioRealButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (!(child instanceof RadioRealButton)) return;
        final RadioRealButton button = (RadioRealButton) child;
        buttons.add(button);
        button.setSelected(buttons.size() - 1 == position);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = buttons.indexOf(button);
                if (index < 0 || index == position) return;
                int last = position;
                select(index);
                if (onPositionChangedListener != null) onPositionChangedListener.onPositionChanged(button, index, last);
            }
        });
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        buttons.remove(child);
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        onPositionChangedListener = listener;
    }

    public void setPosition(int position) {
        select(position);
    }

    /** hasAnimation: the selection is shown at once either way. */
    public void setPosition(int position, boolean hasAnimation) {
        select(position);
    }

    private void select(int index) {
        position = index;
        for (int i = 0; i < buttons.size(); i++) buttons.get(i).setSelected(i == index);
    }
}
