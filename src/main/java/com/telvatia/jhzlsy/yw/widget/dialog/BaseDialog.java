/*
 * Wraps an Android Dialog that subclasses create in initDialog; until dialog is set, show and
 * dismiss do nothing.
 */
package com.telvatia.jhzlsy.yw.widget.dialog;

import android.app.Dialog;

public abstract class BaseDialog {
    protected Dialog dialog;

    public abstract void initDialog();

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
