/*
 * Builds an AlertDialog whose two buttons pass the dialog to a ClickCallback instead of closing
 * it. The button listeners are attached inside onShow, because the buttons can only be fetched
 * once the dialog is shown.
 */
package com.galtenor.kxqp.market;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DialogUtils {

    /**
     * Both methods receive the dialog that createDialog returned, so the implementer decides
     * whether to dismiss it or keep it open.
     */
    public interface ClickCallback {
        void onCancel(Dialog dialog);

        void onConfirm(Dialog dialog);
    }

    /**
     * Builds a prompt with the message and two buttons; it is not shown yet. The buttons only call
     * the callback, which dismisses the dialog itself. A null cancel text gives the system's own.
     */
    public static Dialog createDialog(Context context, String message, boolean cancelable, String cancelText,
                                      String confirmText, final ClickCallback callback) {
        // The builder gets null listeners. Buttons wired through the builder close the dialog on
        // every click, but the View listeners set later replace that handler.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(cancelText != null ? cancelText : context.getString(android.R.string.cancel), null)
                .setPositiveButton(confirmText, null)
                .create();
        // getButton gives no button before the dialog is shown. onShow runs on each show, so the
        // listeners are set again each time.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onCancel(dialog);
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onConfirm(dialog);
                    }
                });
            }
        });
        return dialog;
    }
}
