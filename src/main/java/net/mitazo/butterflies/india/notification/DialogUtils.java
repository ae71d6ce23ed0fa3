package net.mitazo.butterflies.india.notification;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.mitazo.butterflies.india.R;

/**
 * Helpers that show popup dialogs to the user
 */
@SuppressWarnings("unused")
public class DialogUtils {

    /**
     * Show confirmation message popup
     *
     * @param ctx      Application context
     * @param title    Title of the popup. This is the string reference number.
     * @param message  Message to show. This is the string reference number.
     * @param listener Listener for the clicked result
     */
    public static void showConfirmDialogRes(Context ctx, int title, int message, View.OnClickListener listener) {
        // title and message are string resource ids resolved through ctx.getString; an id that
        // does not exist throws.
        showConfirmDialog(ctx, ctx.getString(title), ctx.getString(message), listener);
    }

    /**
     * Show confirmation dialog popup
     *
     * @param ctx      Application context
     * @param title    Title of popup
     * @param message  Message of popup
     * @param listener Listener for clicked result
     */
    public static void showConfirmDialog(Context ctx, String title, String message, final View.OnClickListener listener) {
        final MaterialDialog.Builder dialog = new MaterialDialog.Builder(ctx);
        dialog.title(title);
        dialog.content(message);
        dialog.cancelable(false);
        dialog.positiveText(android.R.string.yes);
        dialog.positiveColorRes(R.color.colorPrimary);
        dialog.negativeText(android.R.string.no);
        dialog.negativeColorRes(R.color.colorPrimary);
        // With a null listener no callback is set on the dialog.
        if (listener != null) {
            dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // The listener always receives the POSITIVE button, whatever value which holds.
                    listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                }
            });
        }
        dialog.show();
    }

    /**
     * Show "Ok" popup
     *
     * @param ctx     Application context
     * @param title   String reference of the title
     * @param message String reference of the message
     */
    public static void showOkDialogRes(Context ctx, int title, int message) {
        // Delegates with a null listener, so no action runs on click.
        showOkDialogWithAction(ctx, ctx.getString(title), ctx.getString(message), null);
    }

    /**
     * Show okay dialog popup
     *
     * @param ctx     Application context
     * @param title   Title of popup
     * @param message Message of popup
     */
    @SuppressWarnings("SameParameterValue")
    public static void showOkDialog(Context ctx, String title, String message) {
        showOkDialogWithAction(ctx, title, message, null);
    }

    /**
     * Show okay dialog popup with an action
     *
     * @param ctx      Application context
     * @param title    Title of popup
     * @param message  Message of popup
     * @param listener Listener for clicked result
     */
    public static void showOkDialogWithAction(Context ctx, String title, String message, final View.OnClickListener listener) {
        // Same setup as showConfirmDialog, but with a single ok button.
        final MaterialDialog.Builder dialog = new MaterialDialog.Builder(ctx);
        dialog.title(title);
        dialog.content(message);
        dialog.cancelable(false);
        dialog.positiveText(android.R.string.ok);
        dialog.positiveColorRes(R.color.colorPrimary);
        if (listener != null) {
            dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                }
            });
        }
        dialog.show();
    }
}
