/*
 * Stand-in for the ad network SDK's interstitial ad, which no registry serves: a placeholder
 * dialog whose close reports the dismiss.
 */
package com.qadsdk.wpn.sdk;

public final class QInteractionAd extends PlaceholderAd<QInteractionAd.AdInteractionListener> {

    QInteractionAd(QAdSlot slot) {
        super(slot);
    }

    @Override
    void onShown() {
        if (listener != null) listener.onAdShow();
    }

    @Override
    void onClosed() {
        if (listener != null) listener.onAdDismiss();
    }

    public interface AdInteractionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismiss();
    }
}
