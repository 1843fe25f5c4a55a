package com.dalnero.cube.utility;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The list adapters' blink (alpha 1 to 0, repeated): each blinking view gets its own animation, so
 * clearing one row's blink does not end the others.
 */
public class BlinkAnimationUtils {

    /** A new blink with the duration, interpolator and repeat settings of the adapter's template. */
    public static Animation copyOf(Animation template) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(template.getDuration());
        animation.setInterpolator(template.getInterpolator());
        animation.setRepeatCount(template.getRepeatCount());
        animation.setRepeatMode(template.getRepeatMode());
        return animation;
    }
}
