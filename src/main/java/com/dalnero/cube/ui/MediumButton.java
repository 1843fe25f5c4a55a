/*
 * Standard button whose every constructor ends by calling init, which loads the same medium-weight
 * asset font and sets it as the typeface.
 */
package com.dalnero.cube.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MediumButton extends Button {
        public MediumButton(Context context) {
            super(context);
            init();
        }

        public MediumButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public MediumButton(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init() {
            // The font file is read from assets once per button instance.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/DINPro_Medium.otf");
            setTypeface(tf);
        }

    }
