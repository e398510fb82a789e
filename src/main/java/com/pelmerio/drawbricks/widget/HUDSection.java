package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.drawbricks.R;

import java.util.Locale;

/**
 * One section of a minigame scoreboard: a small label over a value, and a "xN" badge while the
 * multiplier is above 1. The value is a number, or seconds shown as m:ss when the format attribute
 * is "time". Setters may be called from the game thread; the view redraws itself on the UI
 * thread.
 */
public class HUDSection extends View {
    private static final int FORMAT_NUMBER = 0;
    private static final int FORMAT_TIME = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String label;
    private final int format;
    private final float labelSize = UnitUtils.dpToPx(10);
    private final float valueSize = UnitUtils.dpToPx(20);
    private final float padding = UnitUtils.dpToPx(4);
    private volatile float value = 0;
    private volatile int multiplier = 1;

    public HUDSection(Context context) {
        this(context, null);
    }

    public HUDSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HUDSection);
        String text = a.getString(R.styleable.HUDSection_sectionLabel);
        label = text != null ? text : "";
        format = a.getInt(R.styleable.HUDSection_sectionFormat, FORMAT_NUMBER);
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(FontUtils.getTypeface(context, "BebasNeue"));
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        postInvalidate();
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
        postInvalidate();
    }

    /**
     * The value as shown: a whole number, or m:ss with the seconds rounded up, so 59.2 shows 1:00
     * and 0 shows 0:00.
     */
    public String getText() {
        if (format == FORMAT_TIME) {
            int seconds = (int) Math.ceil(value);
            return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
        }
        return String.valueOf(Math.round(value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(valueSize);
        float width = paint.measureText(format == FORMAT_TIME ? "00:00" : "000000");
        paint.setTextSize(labelSize);
        width = Math.max(width, paint.measureText(label)) + 2 * padding;
        float height = labelSize + valueSize + 3 * padding;
        setMeasuredDimension(resolveSize(Math.round(width), widthMeasureSpec),
                resolveSize(Math.round(height), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(labelSize);
        canvas.drawText(label, cx, padding + labelSize, paint);
        paint.setTextSize(valueSize);
        canvas.drawText(getText(), cx, 2 * padding + labelSize + valueSize, paint);
        if (multiplier > 1) {
            paint.setTextSize(labelSize);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("x" + multiplier, getWidth() - padding, padding + labelSize, paint);
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }
}
