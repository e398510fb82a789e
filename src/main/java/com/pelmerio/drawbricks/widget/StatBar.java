/*
 * A horizontal rating bar that draws a value from 0 to 10 as five full, half or empty blocks.
 * setRate stores the target, and animate runs an integer animator from 0 up to it. The animator's
 * listener writes each intermediate value back into rate and invalidates, so onDraw always paints
 * the current frame. The block bitmaps are decoded and scaled once, on the first draw with a
 * non-zero size.
 */
package com.pelmerio.drawbricks.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.pelmerio.drawbricks.R;

public class StatBar extends View {
    private Bitmap emptyBlockBitmap;
    private Bitmap filledHalfBlockBitmap;
    private Bitmap filledBlockBitmap;
    private ValueAnimator valueAnimator;
    private float margin;
    private int rate = 9;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Set by onDraw once the bitmaps are scaled; they are not rescaled after that.
     */
    private boolean initialized = false;

    public StatBar(final Context context) {
        super(context);
    }

    public StatBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public StatBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getRate() {
        return rate;
    }

    /**
     * RATE: 0 to 10
     * 0 ▯▯▯▯▯
     * 1 ◧▯▯▯▯
     * 2 ▮▯▯▯▯
     * 3 ▮◧▯▯▯
     * 4 ▮▮▯▯▯
     * 5 ▮▮◧▯▯
     * 6 ▮▮▮▯▯
     * 7 ▮▮▮◧▯
     * 8 ▮▮▮▮▯
     * 9 ▮▮▮▮◧
     * 10 ▮▮▮▮▮
     */
    public void setRate(int rate) {
        this.rate = rate;
        animate();
    }

    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            // Overwrites the target with the current frame, so getRate returns intermediate values
            // while the animation runs and the target only at its end.
            rate = (int) animation.getAnimatedValue();
            invalidate();
        }
    };

    @Override
    public ViewPropertyAnimator animate() {
        // Cancelling first stops two animators from writing rate at once.
        if (valueAnimator != null && valueAnimator.isRunning()) valueAnimator.cancel();
        // Always starts at 0, so lowering the rate also replays the fill from empty.
        valueAnimator = ValueAnimator.ofInt(0, rate);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.setDuration(250);
        valueAnimator.addUpdateListener(animatorUpdateListener);
        valueAnimator.start();
        return null;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (width == 0 || height == 0) return;
        if (!initialized) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the empty block's dimensions, without allocating pixels; all three
            // bitmaps are scaled to that one size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.stat_bar_empty_block, options);
            float imageWidth = options.outWidth;
            float imageHeight = options.outHeight;
            emptyBlockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stat_bar_empty_block);
            filledBlockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stat_bar_filled_block);
            filledHalfBlockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stat_bar_filled_half_block);
            // A width of 320 gives each block a width of 80 and a margin of 60. The five
            // overlapping blocks then start at 0, 60, 120, 180 and 240, and the last ends at 320.
            final float sx = width / (imageWidth * 4);
            this.margin = imageWidth * 0.75f * sx;
            final int newWidth = (int) (imageWidth * sx);
            // This reduces to the view height, so the blocks are stretched vertically to fill the
            // view.
            final int newHeight = (int) (imageHeight * (height / imageHeight));
            emptyBlockBitmap = Bitmap.createScaledBitmap(emptyBlockBitmap, newWidth, newHeight, true);
            filledBlockBitmap = Bitmap.createScaledBitmap(filledBlockBitmap, newWidth, newHeight, true);
            filledHalfBlockBitmap = Bitmap.createScaledBitmap(filledHalfBlockBitmap, newWidth, newHeight, true);
            initialized = true;
        }
        // each of the five blocks covers two rate points
        for (int i = 0, x = 0; i < 5; i++, x += margin) {
            // With rate 5, blocks 0 and 1 are full, block 2 is half and the rest are empty.
            float firstRatePoint = i * 2;
            if (firstRatePoint < rate - 1) {
                // x is an int, so the running position is truncated to whole pixels at each step.
                canvas.drawBitmap(filledBlockBitmap, x, 0, null);
            } else if (firstRatePoint == rate - 1) {
                // Equality needs an odd rate, since firstRatePoint is even; rate 7 reaches here at
                // block 3 and draws the half block.
                canvas.drawBitmap((rate - 1) % 2 > 0 ? filledBlockBitmap : filledHalfBlockBitmap, x, 0, null);
            } else {
                canvas.drawBitmap(emptyBlockBitmap, x, 0, null);
            }
        }
    }
}
