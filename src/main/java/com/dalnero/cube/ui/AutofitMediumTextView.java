/*
 * Autofit text view whose every constructor ends by calling init, which loads a medium-weight font
 * from the app's assets and sets it as the typeface.
 */
package com.dalnero.cube.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

public class AutofitMediumTextView extends AutofitTextView {
        public AutofitMediumTextView(Context context) {
            super(context);
            init();
        }

        public AutofitMediumTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public AutofitMediumTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init() {
            // A new Typeface is created for each instance, so every view reads the font file from
            // assets again.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/DINPro_Medium.otf");
            setTypeface(tf);
        }

    }
