/*
 * An edit field that shows a search icon at its right edge and runs a registered callback with a
 * cleaned query when a touch is released over that icon. The icon is loaded once in the
 * constructor. Each layout pass rescales it to the current height and attaches it as the right
 * compound drawable. A release inside the rightmost square of the view clears focus and calls the
 * callback. All other touches go to the normal text-editing handling.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.drawbricks.R;

/**
 * Um EditText com um icone de pesquisa localizado a direita.
 */
public class SearchEditText extends AppCompatEditText {
    private final Drawable iconDrawable;
    private Callback<String> searchCallback;

    public SearchEditText(Context context) {
        this(context, null);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // The hint is the localized search string followed by "...".
        String hint = getContext().getString(R.string.search) + "...";
        setHint(hint);

        Resources resources = getResources();
        iconDrawable = ResourcesCompat.getDrawable(resources, R.drawable.icon_search, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The icon is a square as tall as the view minus the 12-unit margin. Its bounds start at
        // the negative 5-unit value, so it sits that far in from where the right drawable would
        // normally begin.
        int iconSize = (int) (getHeight() - UnitUtils.dpToPx(12));
        int dp5 = (int) UnitUtils.dpToPx(5);
        Drawable drawable = DrawableCompat.wrap(iconDrawable);
        drawable.setBounds(-dp5, 0, iconSize - dp5, iconSize);
        setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Define um callback para ser executado quando o botão de pesquisa for pressionado.
     *
     * @param callback Um callback que recebe o texto do campo como parâmetro.
     */
    public void setSearchCallback(Callback<String> callback) {
        this.searchCallback = callback;
    }

    /**
     * Trims the text, and returns an empty string when one character or fewer remains. Otherwise
     * it deletes every run of ? # & = and quote characters. For example, "  a?b " trims to "a?b",
     * which is length 3 and becomes "ab", while " x " trims to "x" and yields "".
     */
    private String getQueryText() {
        Editable text = getText();
        String query = text != null ? text.toString().trim() : "";
        return query.length() > 1 ? query.replaceAll("[?#&=\"']+", "") : "";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The hit area is a square of the view's height at the right end. With width 300
                // and height 48, any release at x above 252 counts as a tap on the icon.
                float iconLeft = getWidth() - getHeight();
                if (event.getX() > iconLeft) {
                    clearFocus();
                    if (searchCallback != null) {
                        searchCallback.call(getQueryText());
                    }
                    // Returns without passing the release to the superclass, so the field does not
                    // also treat it as a text tap.
                    return false;
                }
        }
        // Other actions, and releases left of the icon, get the standard AppCompatEditText
        // handling.
        if (super.onTouchEvent(event)) {
            return true;
        }
        return false;
    }
}
