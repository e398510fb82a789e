/*
 * Text view that takes an icon padding, an icon tint and a font name from its styleable
 * attributes. The font is loaded through FontLoader, and only when the attribute is present and
 * not empty. On every layout each compound drawable is tinted with the icon colour and sized to a
 * square whose side is the view height minus iconPadding.
 */
package com.pelmerio.bricks3dengine.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.FontLoader;

/**
 * A custom styled text view.
 */
@SuppressLint("AppCompatCustomView")
public class CustomTextView extends TextView {
    private float iconPadding = 0;
    private int iconColor;

    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        // Load styleable attributes.

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        iconPadding = typedArray.getDimension(R.styleable.CustomTextView_iconPadding, 0);
        // Falls back to the app's primary colour when no icon colour is set.
        iconColor = typedArray.getColor(R.styleable.CustomTextView_iconColor, ContextCompat.getColor(
                getContext(), R.color.colorPrimary));

        String fontName = typedArray.getString(R.styleable.CustomTextView_font);
        if (fontName != null && !fontName.equals(""))
            setTypeface(FontLoader.get(context, fontName));

        typedArray.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Adjust drawables.

        Drawable[] drawables = getCompoundDrawables();
        // Side of each icon square, e.g. a 48 px tall view with 8 px padding gives 40 x 40 icons.
        int iconWidth = (int) (getHeight() - iconPadding);
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) {
                // mutate() keeps the tint from spreading to other users of the same drawable.
                drawables[i] = DrawableCompat.wrap(drawables[i]).mutate();
                DrawableCompat.setTint(drawables[i], iconColor);
                drawables[i].setBounds(0, 0, iconWidth, iconWidth);
            }
        }

        // getCompoundDrawables returns left, top, right, bottom, and the drawables are put back in
        // that order so their new bounds are applied.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
}
