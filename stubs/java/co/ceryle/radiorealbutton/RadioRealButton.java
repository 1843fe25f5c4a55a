/*
 * Replacement for the RadioRealButton library's co.ceryle.radiorealbutton.RadioRealButton,
 * not served by any registry here: one button of a RadioRealButtonGroup, a centred text
 * (android:text, setTextColor...) that is "selected" while it is the group's position.
 */
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class RadioRealButton extends TextView {

    public RadioRealButton(Context context) {
        this(context, null);
    }

    public RadioRealButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }
}
