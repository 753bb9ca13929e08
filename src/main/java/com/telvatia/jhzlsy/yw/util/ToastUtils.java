/*
 * Shows a short toast through the application context, so XApplication.onCreate must have run
 * first.
 */
package com.telvatia.jhzlsy.yw.util;

import android.widget.Toast;

import com.telvatia.jhzlsy.yw.XApplication;

public class ToastUtils {

    public static void showToast(String msg) {
        Toast.makeText(XApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }
}
