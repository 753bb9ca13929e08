/*
 * Sets the status bar colour and its icon contrast on an activity's window.
 */
package com.telvatia.jhzlsy.yw.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class CutoutViewUtil {

    /**
     * Colours the status bar, darkened by alpha (0 keeps the colour, 255 gives black).
     */
    public static void transparentStatusBar(Activity activity, int color, int alpha) {
        Window window = activity.getWindow();
        // The translucent flag must be off and the bar-background flag on, or setStatusBarColor
        // shows no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // With alpha 51, keep is 0.8, so a red channel of 200 becomes 160; adding 0.5 rounds
        // instead of truncating, and Color.rgb makes the result opaque.
        float keep = 1 - alpha / 255f;
        window.setStatusBarColor(Color.rgb((int) (Color.red(color) * keep + 0.5),
                (int) (Color.green(color) * keep + 0.5), (int) (Color.blue(color) * keep + 0.5)));
    }

    public static void setStatusBarBlackText(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // OR keeps the flags already set, and the light-status-bar flag makes the bar's icons and
        // text dark.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
