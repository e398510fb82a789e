/*
 * Shows a per-frame performance overlay as a vertical stack of two panels, one for frames per
 * second and one for milliseconds per frame. Each panel has a label, the current value, the
 * observed min-max range and a scrolling bar graph. Callers bracket each frame with begin() and
 * end(). end() sends the frame time to the ms panel every frame, and sends the frame rate to the
 * FPS panel once more than a second has passed since the last report. Panel.update stores values
 * on the calling thread and posts all view changes to the panel's container.
 */
package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.R;

public class FrameRating extends LinearLayout {

    /**
     * Set label and both colours before createViews, because they are read only there; setVisible
     * and update need the views that createViews assigns.
     */
    public static class Panel {

        public final int GRAPH_BAR_WIDTH = 2;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG) {
            {
                this.setStyle(Style.FILL);
            }
        };
        private LinearLayout container;
        private TextView tvValue;
        private TextView tvRange;
        private ImageView graph;
        private Bitmap graphBitmap;

        public String label = "";
        public int colorPrimary;
        public int colorAccent;
        public float value = 0.0f;
        /**
         * min starts at positive infinity and max at zero, so the first recorded value becomes
         * both bounds.
         */
        public float min = Float.POSITIVE_INFINITY;
        public float max = 0.0f;

        public void setVisible(final boolean visible) {
            // Posting runs the change on the view's UI thread, so a render thread can call this.
            container.post(new Runnable() {
                @Override
                public void run() {
                    if (visible) {
                        container.setVisibility(View.VISIBLE);
                    } else {
                        container.setVisibility(View.GONE);
                    }
                }
            });
        }

        public View createViews(Context context) {
            View view = LayoutInflater.from(context).inflate(R.layout.frame_rating_panel, null);

            container = view.findViewById(R.id.LLContainer);
            // Uses the primary colour at alpha 160 of 255, so the panel background is partly
            // see-through.
            container.setBackgroundColor(Color.argb(160, Color.red(colorPrimary), Color.green(colorPrimary), Color.blue(colorPrimary)));

            TextView tvLabel = view.findViewById(R.id.TVLabel);
            tvLabel.setTextColor(colorAccent);
            tvLabel.setText(label);

            tvValue = view.findViewById(R.id.TVValue);
            tvValue.setTextColor(colorAccent);

            tvRange = view.findViewById(R.id.TVRange);
            tvRange.setTextColor(colorAccent);

            graph = view.findViewById(R.id.IVGraph);
            graph.setBackgroundColor(colorPrimary);

            return view;
        }

        public void update(float value, float maxValue) {
            int iValue = Math.round(value);
            // Values that round to zero are dropped completely: no range update, no text and no
            // graph bar.
            if (iValue == 0) {
                return;
            }

            this.value = value;
            this.min = Math.min(this.min, value);
            this.max = Math.max(this.max, value);

            container.post(new Runnable() {
                @Override
                public void run() {
                    // Hidden panels skip drawing, but min and max above are still tracked.
                    if (container.getVisibility() == GONE) {
                        return;
                    }

                    tvRange.setText("(" + String.valueOf(Math.round(min)) + "-" + String.valueOf(Math.round(max)) + ")");

                    tvValue.setText(String.valueOf(Math.round(value)));

                    int width = graph.getWidth();
                    int height = graph.getHeight();

                    // Before layout the image view has zero size, so there is nothing to draw into
                    // yet.
                    if (width == 0 || height == 0) {
                        return;
                    }

                    boolean isReused = true;
                    if (graphBitmap == null) {
                        isReused = false;
                        // The bitmap is sized once, from the first nonzero view size, and reused
                        // for later frames.
                        graphBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    }
                    Canvas canvas = new Canvas(graphBitmap);
                    paint.setColor(colorPrimary);
                    // A reused bitmap is drawn onto itself shifted left by GRAPH_BAR_WIDTH pixels
                    // to scroll the history, and the freed right strip is cleared to the
                    // background colour. A new bitmap is filled with the background first.
                    if (isReused) {
                        canvas.drawBitmap(graphBitmap, -GRAPH_BAR_WIDTH, 0, paint);
                        canvas.drawRect(width - GRAPH_BAR_WIDTH, 0, width, height, paint);
                    } else {
                        canvas.drawRect(0, 0, width, height, paint);
                    }
                    paint.setColor(colorAccent);
                    // The bar rises from the bottom as a fraction of maxValue. For example, value
                    // 30, maxValue 100 and height 50 give top 35, a 15-pixel bar. Values above
                    // maxValue give a negative top and a full-height bar.
                    float top = height * (1.0f - value / maxValue);
                    canvas.drawRect(width - GRAPH_BAR_WIDTH, top, width, height, paint);

                    graph.setImageBitmap(graphBitmap);
                }
            });
        }
    }

    private Panel fpsPanel;
    private Panel msPanel;
    private long beginTime = 0;
    private long lastTime = 0;
    private int frameCount = 0;

    public FrameRating(Context context) {
        this(context, null);
    }

    public FrameRating(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameRating(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);

        fpsPanel = new Panel();
        fpsPanel.label = "FPS";
        fpsPanel.colorPrimary = 0xFF340002;
        fpsPanel.colorAccent = 0xFFD70C08;
        addView(fpsPanel.createViews(getContext()));

        msPanel = new Panel();
        msPanel.label = "MS";
        msPanel.colorPrimary = 0xFF023400;
        msPanel.colorAccent = 0xFF13D609;
        addView(msPanel.createViews(getContext()));
        // The ms panel starts hidden, and update still tracks its range while it is hidden.
        msPanel.setVisible(false);
    }

    public Panel getFPSPanel() {
        return fpsPanel;
    }

    public Panel getMSPanel() {
        return msPanel;
    }

    public void begin() {
        beginTime = SystemClock.elapsedRealtime();
    }

    /**
     * Must follow begin() in the same frame; otherwise the ms value is measured from a stale
     * beginTime, or from zero.
     */
    public void end() {
        frameCount++;

        long curTime = SystemClock.elapsedRealtime();
        // The clock counts whole milliseconds, so a frame that ends within the same millisecond
        // gives 0, which update skips.
        msPanel.update((float) (curTime - beginTime), 200f);

        if (curTime > lastTime + 1000) {
            // Divides the frames counted since the last report by that report's interval. For
            // example, 58 frames over 1004 ms gives about 57.8, shown as 58. On the first report
            // lastTime is 0, so the interval spans the whole clock value and the result can round
            // to 0 and be dropped.
            fpsPanel.update((frameCount * 1000.0f / (curTime - lastTime)), 100f);

            lastTime = curTime;

            frameCount = 0;
        }
    }
}
