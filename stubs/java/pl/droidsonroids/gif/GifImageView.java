/*
 * Stand-in for android-gif-drawable's GifImageView (its native GIF decoder is built for Android
 * devices only): an ImageView whose image (android:src or setImageResource) is always held as
 * a GifDrawable, so the app's (GifDrawable) getDrawable() casts work.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        setImageDrawable(resId == 0 ? null : getContext().getDrawable(resId));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null && !(drawable instanceof GifDrawable)) drawable = new GifDrawable(drawable);
        super.setImageDrawable(drawable);
    }
}
