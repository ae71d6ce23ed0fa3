// Stand-in for material-dialogs' MaterialDialog, because the library is served only with pre-androidx dependencies that are not served.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.core.content.ContextCompat;

/**
 * A platform AlertDialog built from the Builder's title, content, buttons and button colours. A
 * button tap runs its callback, then the dialog closes.
 */
public class MaterialDialog extends AlertDialog {
    protected final Builder builder;

    protected MaterialDialog(final Builder builder) {
        super(builder.context);
        this.builder = builder;
        setTitle(builder.title);
        setMessage(builder.content);
        setCancelable(builder.cancelable);
        if (builder.positiveText != null) {
            setButton(BUTTON_POSITIVE, builder.positiveText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (builder.onPositiveCallback != null) {
                        builder.onPositiveCallback.onClick(MaterialDialog.this, DialogAction.POSITIVE);
                    }
                }
            });
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (OnClickListener) null);
        }
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (builder.positiveColorRes != 0 && getButton(BUTTON_POSITIVE) != null) {
                    getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(builder.context, builder.positiveColorRes));
                }
                if (builder.negativeColorRes != 0 && getButton(BUTTON_NEGATIVE) != null) {
                    getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(builder.context, builder.negativeColorRes));
                }
            }
        });
    }

    /** The button for the action, or null when the dialog has no such button or is not yet shown. */
    public final Button getActionButton(DialogAction which) {
        // Read through AlertDialog.getButton, so it is null until the dialog is shown, and it is
        // always null for NEUTRAL, which this Builder cannot set; the real method returns the
        // library's own button view, which exists as soon as the dialog is built.
        switch (which) {
            case POSITIVE:
                return getButton(BUTTON_POSITIVE);
            case NEGATIVE:
                return getButton(BUTTON_NEGATIVE);
            default:
                return getButton(BUTTON_NEUTRAL);
        }
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class Builder {
        protected final Context context;
        protected CharSequence title;
        protected CharSequence content;
        protected boolean cancelable = true;
        protected CharSequence positiveText;
        protected int positiveColorRes;
        protected CharSequence negativeText;
        protected int negativeColorRes;
        protected SingleButtonCallback onPositiveCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            positiveText = context.getText(positiveRes);
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            positiveColorRes = colorRes;
            return this;
        }

        public Builder negativeText(int negativeRes) {
            negativeText = context.getText(negativeRes);
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColorRes = colorRes;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositiveCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
