// Stand-in for outside code that no registry serves: the app maker's own library's two-button
// dialog.
package com.xinqidian.adcommon.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CommonDialog {
    private final Context context;
    private final String message;
    private final String cancelText;
    private final String confirmText;
    private final String title;
    private DialogCallback callback;

    public CommonDialog(Context context, String message, String cancelText, String confirmText, String title) {
        this.context = context;
        this.message = message;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.title = title;
    }

    public CommonDialog setCallback(DialogCallback callback) {
        this.callback = callback;
        return this;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .show();
    }

    public interface DialogCallback {
        void onConfirm();

        void onCancel();
    }
}
