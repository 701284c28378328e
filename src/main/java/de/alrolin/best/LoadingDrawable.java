/*
 * A drawable arc that spins by rescheduling itself: start queues tick, each tick advances the
 * angle, redraws and queues itself again, and stop removes it from the queue.
 */
package de.alrolin.best;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A spinning arc for the progress bars.
 */
public class LoadingDrawable extends Drawable implements Animatable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float angle;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // 30 degrees every 50 ms makes a full turn in 12 ticks, 600 ms; the modulo keeps angle
            // between 0 and 359.
            angle = (angle + 30) % 360;
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + 50);
        }
    };

    public LoadingDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(0xFFFF9800);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = new RectF(getBounds());
        // The 4-pixel inset keeps the 6-pixel stroke, which is drawn centred on the arc's edge,
        // inside the bounds.
        bounds.inset(4, 4);
        // A 270-degree sweep leaves a 90-degree gap, which is what makes the turning visible.
        canvas.drawArc(bounds, angle, 270, false, paint);
    }

    @Override
    public void start() {
        // Guards against queuing a second tick chain, which would double the speed.
        if (running) return;
        running = true;
        // scheduleSelf goes through the drawable's callback, so nothing spins until a
        // Drawable.Callback such as a host view is set.
        scheduleSelf(tick, SystemClock.uptimeMillis() + 50);
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(tick);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
