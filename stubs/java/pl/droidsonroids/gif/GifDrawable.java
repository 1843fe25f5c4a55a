/*
 * Stand-in for android-gif-drawable's GifDrawable (its native GIF decoder is built for Android
 * devices only and cannot load here): a Drawable that draws the image it wraps (a GIF shows its
 * first frame) and keeps the start/stop/loop-count state the app sets.
 */
package pl.droidsonroids.gif;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class GifDrawable extends Drawable implements Animatable {
    private final Drawable frame;
    private boolean running = true;
    private int loopCount = 0;

    GifDrawable(Drawable frame) {
        this.frame = frame;
    }

    @Override
    public void start() {
        running = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** How often the animation plays, 0 = forever. */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame != null) frame.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (frame != null) frame.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return frame != null ? frame.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return frame != null ? frame.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (frame != null) frame.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (frame != null) frame.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return frame != null ? frame.getOpacity() : PixelFormat.TRANSPARENT;
    }
}
