package com.pelmerio.drawbricks.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * A full-screen black cover laid over the activity that fades in before a scene change (entering
 * play mode, a vehicle or a minigame) and fades out once the new scene has drawn a frame. While it
 * is disabled (the vehicle creator has its own preloader) it never shows: animateIn runs its
 * callback at once and animateOut does nothing. Both may be called from any thread.
 */
public class CrossfadeView extends View {
    public static final long DURATION = 300;

    private float opacity = 0;
    private ValueAnimator animator;

    public CrossfadeView(Context context) {
        this(context, null);
    }

    public CrossfadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        // Touches are swallowed while the cover is shown, so nothing behind it is pressed
        // mid-fade.
        setClickable(true);
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * Fades the cover in and runs onEnd on the UI thread once the screen is black.
     */
    public void animateIn(Runnable onEnd) {
        post(() -> {
            if (!isEnabled()) {
                if (onEnd != null) onEnd.run();
                return;
            }
            setVisibility(VISIBLE);
            animate(opacity, 1, onEnd);
        });
    }

    /**
     * Fades the cover out and hides it.
     */
    public void animateOut() {
        post(() -> {
            if (getVisibility() != VISIBLE) return;
            animate(opacity, 0, () -> setVisibility(GONE));
        });
    }

    private void animate(float from, float to, Runnable onEnd) {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            opacity = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                opacity = to;
                animator = null;
                invalidate();
                if (onEnd != null) onEnd.run();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.argb(Math.round(opacity * 255), 0, 0, 0));
    }
}
