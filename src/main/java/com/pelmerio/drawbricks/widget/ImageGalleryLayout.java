/*
 * A horizontally scrolling strip of image thumbnails that follows a ViewPager. Images passed to
 * addImage are only collected into viewGroups; they are placed in the inner LinearLayout by
 * notifyDataSetChanged, which setViewPager calls. So the pager must be set before thumbnails
 * appear, and the click handlers and the first-layout scroll both use it. The pager's scroll
 * callbacks update currentPosition and currentPositionOffset, scroll the strip so the active
 * thumbnail stays centred, and trigger onDraw. onDraw paints an indicator bar under the thumbnail,
 * sliding it toward the next one as the page is dragged.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.pelmerio.drawbricks.R;

import java.util.ArrayList;

public class ImageGalleryLayout extends HorizontalScrollView {
    private final LinearLayout container;
    private final Paint rectPaint;
    /**
     * Thumbnails waiting to be shown. They are attached to container only by notifyDataSetChanged,
     * which first clears the container and then re-adds all of them.
     */
    private final ArrayList<ViewGroup> viewGroups = new ArrayList<>();
    private ViewPager viewPager;
    private int currentPosition = 0;
    /**
     * Last scroll offset applied, used to skip scrollTo calls that would not move the strip.
     */
    private int lastScrollX = 0;
    private int indicatorHeight = 6;
    private int imageMargin = 4;
    private int indicatorColor = 0xFF666666;
    /**
     * Fraction from 0 to 1 of the way from currentPosition to the next page, as reported by the
     * pager while it is dragged.
     */
    private float currentPositionOffset = 0f;

    public ImageGalleryLayout(Context context) {
        this(context, null);
    }

    public ImageGalleryLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageGalleryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stretches the container to the full viewport even when the thumbnails are narrower than
        // it.
        setFillViewport(true);
        // ViewGroups skip onDraw by default; this is needed for the indicator bar to be painted.
        setWillNotDraw(false);

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageGalleryLayout);
            indicatorColor = typedArray.getColor(R.styleable.ImageGalleryLayout_indicatorColor, indicatorColor);
            indicatorHeight = typedArray.getDimensionPixelSize(R.styleable.ImageGalleryLayout_indicatorHeight, indicatorHeight);
            imageMargin = typedArray.getDimensionPixelSize(R.styleable.ImageGalleryLayout_imageMargin, imageMargin);
            typedArray.recycle();
        }

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Bottom padding keeps the thumbnails clear of the strip where onDraw paints the indicator
        // bar.
        container.setPadding(0, 0, 0, indicatorHeight);
        addView(container);
    }

    /**
     * Returns the scroll offset that centres a point moving from the middle of the selected
     * thumbnail toward the middle of the next one. At offset 0 the result is left + width/2 -
     * viewport/2. Example: left 300, width 80, next width 120, viewport 400, offset 0.5 gives 300
     * + 200·0.5·0.5 + 40 - 200 = 190.
     */
    private int calculateScrollXForTab(int position, float positionOffset) {
        View selectedView = container.getChildAt(position);
        View nextView = position + 1 < container.getChildCount() ? container.getChildAt(position + 1) : null;
        int selectedWidth = selectedView != null ? selectedView.getWidth() : 0;
        int nextWidth = nextView != null ? nextView.getWidth() : 0;
        return (int) (selectedView.getLeft() + (selectedWidth + nextWidth) * positionOffset * 0.5F + selectedView.getWidth() * 0.5F - getWidth() * 0.5F);
    }

    private void setScrollPosition(int position, float positionOffset) {
        // Does nothing before any thumbnail exists or for a negative position.
        if (position >= 0 && !viewGroups.isEmpty()) {
            final int newScrollX = calculateScrollXForTab(position, positionOffset);
            if (newScrollX != lastScrollX) {
                lastScrollX = newScrollX;
                scrollTo(lastScrollX, 0);
            }
        }
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
        // Jumps the pager without animation. The strip itself scrolls once the pager reports the
        // move through the listener added in setViewPager.
        if (viewPager != null) viewPager.setCurrentItem(position, false);
        invalidate();
    }

    public void addImage(Bitmap bitmap) {
        RelativeLayout thumbnail = new RelativeLayout(getContext());
        // The thumbnail fills the strip's height; its width follows the image through
        // adjustViewBounds below.
        thumbnail.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        thumbnail.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
        thumbnail.setClickable(true);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        thumbnail.addView(imageView);

        // Not yet visible: the thumbnail is only shown after the next notifyDataSetChanged.
        viewGroups.add(thumbnail);
    }

    public void setViewPager(final ViewPager viewPager) {
        // A null pager is ignored, leaving any earlier pager and its listener in place.
        if (viewPager == null) return;

        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentPositionOffset = positionOffset;
                // Called repeatedly while a page is dragged, so the strip scrolls and the bar
                // slides continuously rather than jumping at the end.
                setScrollPosition(position, positionOffset);
                invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // When the pager settles, the strip snaps to the final page with zero offset,
                    // dropping any fractional position left from the drag.
                    setScrollPosition(viewPager.getCurrentItem(), 0f);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        container.removeAllViews();

        for (int i = 0; i < viewGroups.size(); i++) {
            final int position = i;
            View view = viewGroups.get(i);
            view.setBackgroundResource(R.drawable.image_gallery_layout);
            // Each thumbnail captures its own index, so a tap selects that page of the pager with
            // animation.
            view.setOnClickListener(v -> viewPager.setCurrentItem(position));
            container.addView(view, i);
        }

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so it runs once, after the new children have been
                // laid out and their positions and widths can be read.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                currentPosition = viewPager.getCurrentItem();
                setScrollPosition(currentPosition, 0f);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing in the layout editor and while the strip is empty, since there is no
        // thumbnail to place the bar under.
        if (isInEditMode() || container.getChildCount() == 0) return;

        int height = getHeight();
        View currentTab = container.getChildAt(currentPosition);
        rectPaint.setColor(indicatorColor);

        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();

        if (currentPositionOffset > 0f && currentPosition < container.getChildCount() - 1) {
            View nextTab = container.getChildAt(currentPosition + 1);
            float nextTabLeft = nextTab.getLeft();
            float nextTabRight = nextTab.getRight();
            // Linear interpolation between the two thumbnails. Example: current spans 0–100, next
            // spans 100–220, offset 0.25 gives a bar from 25 to 75 + 55 = 130.
            lineLeft = currentPositionOffset * nextTabLeft + (1.0f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTabRight + (1.0f - currentPositionOffset) * lineRight;
        }

        // The bar is indicatorHeight tall and sits at the bottom edge, inside the padding the
        // container reserves.
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
    }
}
