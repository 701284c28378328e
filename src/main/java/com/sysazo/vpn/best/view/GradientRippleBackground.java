/*
 * A tinted view that stays invisible until started, then pulses its own alpha until stopped; the
 * live animator doubles as the running flag that isRippleAnimationRunning reports.
 */
package com.sysazo.vpn.best.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pulsing backdrop behind the connect button, shown while its animation runs.
 */
public class GradientRippleBackground extends View {
    private ObjectAnimator animator;

    public GradientRippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0x4026A69A);
        setVisibility(INVISIBLE);
    }

    public void startRippleAnimation() {
        setVisibility(VISIBLE);
        // Alpha goes from 1 to 0.3 in 800 ms, then back in reverse, forever, so one full pulse
        // takes 1600 ms.
        animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.3f);
        animator.setDuration(800);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    public void stopRippleAnimation() {
        // Cancelling leaves alpha wherever the pulse was; hiding the view covers that until the
        // next start.
        if (animator != null) animator.cancel();
        animator = null;
        setVisibility(INVISIBLE);
    }

    public boolean isRippleAnimationRunning() {
        return animator != null;
    }
}
