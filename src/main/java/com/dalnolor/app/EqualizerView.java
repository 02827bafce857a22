/*
 * Draws seven rounded bars whose heights drift toward random targets as a looping equalizer
 * animation. startAnim builds one infinite animator on first use; each tick eases every bar toward
 * its target and redraws, onDraw reads the shared amps array, and stopAnim or detaching from the
 * window cancels the loop.
 */
package com.dalnolor.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class EqualizerView extends View {
    private static final int BARS = 7;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] amps = new float[BARS];
    private final float[] target = new float[BARS];
    private final Random rnd = new Random();
    private ValueAnimator anim;

    public EqualizerView(Context c, AttributeSet a) {
        super(c, a);
        paint.setColor(0xFF4FC3F7);
        for (int i = 0; i < BARS; i++) { amps[i] = 0.2f; target[i] = 0.2f; }
    }

    public void startAnim() {
        if (anim == null) {
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(280);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(a -> {
                for (int i = 0; i < BARS; i++) {
                    // Once a bar is within 0.03 of its target it gets a new target in [0.15, 1.0),
                    // so the bars never settle.
                    if (Math.abs(amps[i] - target[i]) < 0.03f) target[i] = 0.15f + rnd.nextFloat() * 0.85f;
                    // Each tick closes 45% of the gap, e.g. 0.2 heading for 0.8 becomes 0.47.
                    amps[i] += (target[i] - amps[i]) * 0.45f;
                }
                invalidate();
            });
        }
        if (!anim.isStarted()) anim.start();
    }

    public void stopAnim() { if (anim != null) anim.cancel(); }

    @Override
    protected void onDetachedFromWindow() { super.onDetachedFromWindow(); stopAnim(); }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // Each bar is half its slot wide and centred, e.g. a 70 px view gives 10 px slots with 5
        // px bars starting 2.5 px in.
        float slot = w / (float) BARS, gap = slot * 0.5f;
        for (int i = 0; i < BARS; i++) {
            float left = i * slot + (slot - gap) / 2f;
            // The 8 px floor keeps a bar visible even when its amplitude times the height is tiny.
            float top = h - Math.max(8f, amps[i] * h);
            c.drawRoundRect(left, top, left + gap, h, gap / 2f, gap / 2f, paint);
        }
    }
}
