/*
 * Stand-in for the ad network SDK's loader, which no registry serves. Every answer comes on the
 * main looper: an error without a network connection or without a code id, else a loaded ad.
 */
package com.qadsdk.wpn.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class QAdLoader {
    private final Context context;

    QAdLoader(Context context) {
        this.context = context;
    }

    public void loadInteractionAd(QAdSlot slot, InteractionAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = check(slot);
            if (error != null) {
                listener.onError(-1, error);
            } else {
                listener.onInteractionAdLoad(new QInteractionAd(slot));
            }
        });
    }

    public void loadRewardVideoAd(QAdSlot slot, RewardVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = check(slot);
            if (error != null) {
                listener.onError(-1, error);
            } else {
                listener.onRewardVideoAdLoad(new QRewardVideoAd(slot));
            }
        });
    }

    private String check(QAdSlot slot) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "no network";
        }
        return TextUtils.isEmpty(slot.codeId) ? "no code id" : null;
    }

    public interface InteractionAdListener {
        void onError(int code, String message);

        void onInteractionAdLoad(QInteractionAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(QRewardVideoAd ad);
    }
}
