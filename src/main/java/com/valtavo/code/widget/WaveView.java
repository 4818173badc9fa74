/*
 * Draws concentric rings that grow and fade. start() seeds the ring list with start times spaced
 * speed ms apart, so the first frame is already full. Each onDraw then adds at most one ring once
 * speed ms have passed, drops rings older than duration, and draws the rest with radius and alpha
 * taken from their interpolated age. While running, it posts the next frame itself. stop() clears
 * the list and redraws once, so the view goes blank and the frame loop ends.
 */
package com.valtavo.code.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Rings that grow from the centre and fade out. A new ring starts every speed ms and lives for
 * duration ms; while running the view redraws itself.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ring start times in uptime milliseconds, oldest first, one per visible ring.
     */
    private final List<Long> rings = new ArrayList<>();
    private long duration = 2000;
    private int speed = 500;
    private Interpolator interpolator = new LinearInterpolator();
    private boolean running;
    /**
     * Start time of the newest ring; onDraw compares it with speed to decide when to add the next.
     */
    private long lastRing;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Takes a colour resource id.
     */
    public void setColor(int colorResId) {
        paint.setColor(getResources().getColor(colorResId));
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Starts with the rings a running wave would have, so the first frame already shows them.
     */
    public void start() {
        if (!running) {
            running = true;
            lastRing = SystemClock.uptimeMillis();
            // With duration 2000 and speed 500 this adds ages 0, 500, 1000 and 1500: four rings,
            // but none at 2000, since that one would already be removed.
            for (long age = 0; age < duration; age += speed) {
                rings.add(lastRing - age);
            }
            invalidate();
        }
    }

    public void stop() {
        running = false;
        rings.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Only one ring is added per frame, so if frames come later than speed ms apart, the rings
        // are spaced by the frame time instead.
        if (running && now - lastRing >= speed) {
            rings.add(now);
            lastRing = now;
        }
        int alpha = Color.alpha(paint.getColor());
        float max = Math.min(getWidth(), getHeight()) / 2f;
        // Walks backwards so remove(i) does not shift rings that are still to be visited.
        for (int i = rings.size() - 1; i >= 0; i--) {
            // Age as a fraction of duration. For example, a ring 1000 ms old with duration 2000
            // gives 0.5: with the linear interpolator its radius is half of max and its alpha is
            // half the paint's alpha.
            float f = (now - rings.get(i)) / (float) duration;
            if (f >= 1f) {
                rings.remove(i);
                continue;
            }
            float v = interpolator.getInterpolation(f);
            // A copy, so the shared paint keeps its base alpha for the next ring and the next
            // frame.
            Paint p = new Paint(paint);
            p.setAlpha((int) (alpha * (1f - v)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * v, p);
        }
        if (running) {
            // Schedules the next frame about 16 ms later; after stop() nothing posts another, so
            // redrawing ends.
            postInvalidateDelayed(16);
        }
    }
}
