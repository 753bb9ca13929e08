/*
 * Stand-in for the ad network SDK's download confirmation dialog, which no registry serves: a
 * plain dialog with a confirm and a cancel button that run the caller's two actions.
 */
package com.qadsdk.legacy.download;

import android.app.AlertDialog;
import android.content.Context;

public class DefaultDownloadDialog {
    private final Context context;
    private Runnable confirm;
    private Runnable cancel;
    private AlertDialog dialog;

    public DefaultDownloadDialog(Context context) {
        this.context = context;
    }

    public void setBtnClickListener(Runnable confirm, Runnable cancel) {
        this.confirm = confirm;
        this.cancel = cancel;
    }

    /** @return false when the dialog could not be shown */
    public boolean showDialog() {
        try {
            dialog = new AlertDialog.Builder(context)
                    .setMessage("Download the app?")
                    .setPositiveButton("Download", (d, which) -> confirm.run())
                    .setNegativeButton("Cancel", (d, which) -> cancel.run())
                    .show();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
