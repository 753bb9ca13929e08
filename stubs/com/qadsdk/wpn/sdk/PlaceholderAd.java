/*
 * Part of the stand-in for the ad network SDK: a loaded ad, shown as a plain dialog with the code
 * id and a Close button. Showing and closing are handed to the subclass, which tells its listener L.
 */
package com.qadsdk.wpn.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class PlaceholderAd<L> {
    private static int shown;
    final QAdSlot slot;
    L listener;
    private String showingAdId;

    PlaceholderAd(QAdSlot slot) {
        this.slot = slot;
    }

    public void setAdInteractionListener(L listener) {
        this.listener = listener;
    }

    public String getShowingAdId() {
        return showingAdId;
    }

    /** The caller passes its active flag before showing; this stand-in shows either way. */
    public void abandonAd(String active) {
    }

    public void showAd(Activity activity) {
        showingAdId = slot.codeId + "-" + (++shown);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(Color.rgb(0x37, 0x47, 0x4F));
        TextView text = new TextView(activity);
        text.setText("AD " + slot.codeId);
        text.setTextColor(Color.WHITE);
        content.addView(text);
        Button close = new Button(activity);
        close.setText("Close");
        content.addView(close);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> onClosed());
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        onShown();
    }

    abstract void onShown();

    abstract void onClosed();
}
