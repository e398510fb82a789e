/*
 * A FrameLayout that, when declared in XML, inflates a help row and fills its icon, title and
 * description from the toolIcon, toolTitle and toolDescription attributes.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.drawbricks.R;

public class ToolButtonHelp extends FrameLayout {
    public ToolButtonHelp(Context context) {
        this(context, null);
    }

    public ToolButtonHelp(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolButtonHelp(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // When built from code without attributes, nothing is inflated, so the view stays empty.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolButtonHelp);
            Drawable icon = a.getDrawable(R.styleable.ToolButtonHelp_toolIcon);
            // The layout must be inflated into this view before the findViewById lookups below can
            // find its children.
            LayoutInflater.from(context).inflate(R.layout.tool_button_help, this);
            // Without a toolIcon, the layout's own image is left in place.
            if (icon != null) {
                ImageView iconView = findViewById(R.id.IVIcon);
                iconView.setImageDrawable(icon);
            }
            String title = a.getString(R.styleable.ToolButtonHelp_toolTitle);
            String description = a.getString(R.styleable.ToolButtonHelp_toolDescription);
            TextView titleView = findViewById(R.id.TVTitle);
            titleView.setText(title);
            TextView descriptionView = findViewById(R.id.TVDescription);
            descriptionView.setText(description);
            // Recycled only after every attribute has been read, since the TypedArray cannot be
            // used afterwards.
            a.recycle();
        }
    }
}
