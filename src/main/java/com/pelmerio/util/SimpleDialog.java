/*
 * Builds and shows a dialog from one layout with a message and an OK button, plus Cancel handling
 * and a text field depending on the type. OK passes the entered text to the confirm listener in
 * prompt mode, or null otherwise, then closes the dialog. The inflated view is returned so callers
 * can reach its widgets after it is shown.
 */
package com.pelmerio.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmerio.drawbricks.R;

public class SimpleDialog {
    public static final int TYPE_OK_CANCEL = 1;
    public static final int TYPE_PROMPT = 2;
    public static View show(Context context, int msgResID, final OnConfirmListener onConfirmListener, final int type)
    {
        final Dialog dialog = new Dialog(context, R.style.DarkDialog);
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.simple_dialog, null);
        ((TextView) dialogView.findViewById(R.id.TVMessage)).setText(msgResID);
        dialogView.findViewById(R.id.BTOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, OK does nothing and does not even dismiss the dialog.
                if (onConfirmListener != null)
                {
                    String val = null;
                    if (type == TYPE_PROMPT)
                    {
                        val = ((EditText) dialogView.findViewById(R.id.EditText)).getText().toString();
                        // An empty prompt keeps the dialog open and skips the listener, so
                        // onConfirm never receives an empty string.
                        if (val == null || val.equals("")) return;
                    }

                    onConfirmListener.onConfirm(val);
                    dialog.dismiss();
                }
            }
        });
        // Any type value other than these two leaves Cancel with no click handler.
        if (type == TYPE_OK_CANCEL || type == TYPE_PROMPT)
        {
            dialogView.findViewById(R.id.BTCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        // The field is shown only in prompt mode; for other types it keeps the visibility set in
        // the layout.
        if (type == TYPE_PROMPT) dialogView.findViewById(R.id.EditText).setVisibility(View.VISIBLE);
        dialog.setContentView(dialogView);
        dialog.show();

        return dialogView;
    }

    public static View show(Context context, int msgResID, final OnConfirmListener onConfirmListener)
    {
        return show(context, msgResID, onConfirmListener, TYPE_OK_CANCEL);
    }

    public interface OnConfirmListener {
        void onConfirm(String value);
    }
}
