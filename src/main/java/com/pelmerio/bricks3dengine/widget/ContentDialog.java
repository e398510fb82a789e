/*
 * Wraps a Dialog around either a caller's layout or the built-in content_dialog message layout,
 * and wires the optional BTConfirm and BTCancel buttons to the two listener interfaces. Confirm
 * closes the dialog when no confirm listener is set or when the listener returns true. Cancel
 * always closes it after running the cancel listener. The static show helpers build message
 * dialogs of the four Type values, either as a ContentDialog or as a plain Dialog whose inflated
 * view is returned. The show() override calls create() while created is false, so subclasses can
 * override create() to wire their own views and set created themselves.
 */
package com.pelmerio.bricks3dengine.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.drawbricks.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ContentDialog extends Dialog {

    /**
     * Null when the message-dialog constructor gets a Context that is not an AppCompatActivity, so
     * showOnUiThread() and loadAds() need an AppCompatActivity context.
     */
    protected final AppCompatActivity activity;
    protected OnConfirmListener onConfirmListener;
    protected OnCancelListener onCancelListener;
    /**
     * While false, every show() call runs create() first.
     */
    protected boolean created = false;

    public interface OnConfirmListener {
        boolean onConfirm(Object value);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public ContentDialog(final AppCompatActivity activity, final int layout, final boolean fullscreen) {
        // The fullscreen path uses a translucent no-title theme. Android rejects window feature
        // requests made after content is added, so the feature is requested before setContentView.
        super(activity, fullscreen ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : R.style.ContentDialog);
        if (fullscreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        this.activity = activity;

        final View view = activity.getLayoutInflater().inflate(layout, null);
        setContentView(view);
        setCancelable(true);

        // Both buttons are optional: a layout without BTConfirm or BTCancel simply gets no handler
        // for it.
        final View btConfirm = findViewById(R.id.BTConfirm);
        if (btConfirm != null) {
            btConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Here the listener receives the clicked button View as its value, not any
                    // text.
                    if (onConfirmListener == null || onConfirmListener.onConfirm(v)) {
                        dismiss();
                    }
                }
            });
        }

        final View btCancel = findViewById(R.id.BTCancel);
        if (btCancel != null) {
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (onCancelListener != null) {
                        onCancelListener.onCancel();
                    }
                    dismiss();
                }
            });
        }
    }

    public ContentDialog(final AppCompatActivity activity, final int layout) {
        this(activity, layout, false);
    }

    /**
     * The message dialog of the static show methods, built from content_dialog. The EditText shows
     * only for PROMPT, whose confirm is ignored while it is empty; ALERT has no cancel button.
     * Confirm passes the EditText's text to the listener. APP_RATING opens the app's store page
     * once confirm closes it.
     */
    protected ContentDialog(final Context context, final Type type, final String message,
                            final OnConfirmListener onConfirmListener) {
        super(context, R.style.ContentDialog);
        this.activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;
        this.onConfirmListener = onConfirmListener;
        setContentView(R.layout.content_dialog);
        setCancelable(true);
        created = true;

        ((TextView) findViewById(R.id.TextView)).setText(message);
        final EditText editText = findViewById(R.id.EditText);
        editText.setVisibility(type == Type.PROMPT ? View.VISIBLE : View.GONE);

        findViewById(R.id.BTConfirm).setOnClickListener(v -> {
            // A PROMPT with an empty field returns without calling the listener, so the dialog
            // stays open.
            if (type == Type.PROMPT && editText.getText().toString().isEmpty()) {
                return;
            }
            // The listener receives the EditText's Editable. For types other than PROMPT this
            // comes from the hidden field, which is normally empty.
            if (this.onConfirmListener == null || this.onConfirmListener.onConfirm(editText.getText())) {
                dismiss();
                if (type == Type.APP_RATING) {
                    openStorePage(getContext());
                }
            }
        });

        final View btCancel = findViewById(R.id.BTCancel);
        // The cancel button shows for CONFIRM, PROMPT and APP_RATING.
        btCancel.setVisibility(type == Type.ALERT ? View.GONE : View.VISIBLE);
        btCancel.setOnClickListener(v -> {
            if (onCancelListener != null) {
                onCancelListener.onCancel();
            }
            dismiss();
        });
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when no store app is
     * installed.
     */
    private static void openStorePage(final Context context) {
        final String packageName = context.getPackageName();
        // FLAG_ACTIVITY_NEW_TASK is added because the context passed in may not be an Activity.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * Shows a message dialog of the given type and returns it, e.g. for a PROMPT to prefill its
     * EditText.
     */
    public static ContentDialog show(final Context context, final Type type, final String message,
                                     final OnConfirmListener onConfirmListener) {
        final ContentDialog dialog = new ContentDialog(context, type, message, onConfirmListener);
        dialog.show();
        return dialog;
    }

    public static ContentDialog show(final Context context, final Type type, final String message) {
        return show(context, type, message, null);
    }

    public static ContentDialog show(final Context context, final Type type, final int message,
                                     final OnConfirmListener onConfirmListener) {
        // Resolves the string resource id before delegating, so the int and String overloads build
        // the same dialog.
        return show(context, type, context.getString(message), onConfirmListener);
    }

    public static ContentDialog show(final Context context, final Type type, final int message) {
        return show(context, type, context.getString(message), null);
    }

    /**
     * For worker threads: the dialog is built and shown on the activity's UI thread.
     */
    public static void showOnUiThread(final Activity activity, final Type type, final String message) {
        activity.runOnUiThread(() -> show(activity, type, message));
    }

    /**
     * A no-op in this class. For the layout constructors, created stays false, so show() calls
     * this on every show. Subclasses that override it set created to true.
     */
    @Override
    public void create() {
    }

    /**
     * The AdRequest is built on a new thread, and loading is posted to the activity's UI thread
     * because views may only be touched there. The layout must contain R.id.AdView.
     */
    protected void loadAds() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AdRequest adRequest = new AdRequest.Builder().build();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdView adView = findViewById(R.id.AdView);
                        adView.loadAd(adRequest);
                    }
                });
            }
        }).start();
    }

    public void setOnConfirmListener(final OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public void setOnCancelListener(final OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public enum Type {ALERT, CONFIRM, PROMPT, APP_RATING}

    /**
     * Builds a plain Dialog rather than a ContentDialog, so it has no cancel listener. The caller
     * gets the inflated view, for example to read or prefill the EditText. The parameter order
     * (message before type) separates this overload from the ContentDialog-returning ones.
     */
    public static View show(final Context context, final String message, final OnConfirmListener onConfirmListener,
                            final Type type) {
        final Dialog dialog = new Dialog(context, R.style.ContentDialog);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.content_dialog, null);
        ((TextView) view.findViewById(R.id.TextView)).setText(message);

        final EditText editText = view.findViewById(R.id.EditText);
        final View btConfirm = view.findViewById(R.id.BTConfirm);
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty prompt keeps the dialog open
                if (onConfirmListener == null || (!(type == Type.PROMPT && editText.getText().toString().equals("")) &&
                        onConfirmListener.onConfirm(editText.getText()))) {
                    // A null listener short-circuits the condition, so the dialog closes even on
                    // an empty PROMPT. Only when a listener exists does an empty prompt skip both
                    // the call and the dismiss.
                    dialog.dismiss();
                }
            }
        });

        final View btCancel = view.findViewById(R.id.BTCancel);
        // Hidden by default, so ALERT and APP_RATING have no cancel button on this path. Cancel
        // here only dismisses.
        btCancel.setVisibility(View.GONE);
        if (type == Type.CONFIRM || type == Type.PROMPT) {
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dialog.dismiss();
                }
            });
            btCancel.setVisibility(View.VISIBLE);
        }

        if (type == Type.PROMPT) {
            editText.setVisibility(View.VISIBLE);
        }

        // The view is attached only after all its children are configured, then shown at once.
        dialog.setContentView(view);
        dialog.show();

        return view;
    }

    /**
     * With no type given, the dialog is a CONFIRM with a cancel button.
     */
    public static View show(final Context context, final String message, final OnConfirmListener onConfirm) {
        return show(context, message, onConfirm, Type.CONFIRM);
    }

    public static View show(final Context context, final int message, final OnConfirmListener onConfirm,
                            final Type type) {
        return show(context, context.getString(message), onConfirm, type);
    }

    public static View show(final Context context, final int message, final OnConfirmListener onConfirm) {
        return show(context, message, onConfirm, Type.CONFIRM);
    }

    @Override
    public void show() {
        if (!created) {
            create();
        }
        super.show();
    }

    /**
     * Posts show() to the UI thread so it can be called from worker threads. It relies on activity
     * being non-null.
     */
    public void showOnUiThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }
}
