/*
 * Stand-in for the ad network SDK's rewarded video, which no registry serves: a placeholder
 * dialog whose close reports the video complete, a verified reward, then the close.
 */
package com.qadsdk.wpn.sdk;

public final class QRewardVideoAd extends PlaceholderAd<QRewardVideoAd.AdInteractionListener> {

    QRewardVideoAd(QAdSlot slot) {
        super(slot);
    }

    @Override
    void onShown() {
        if (listener != null) listener.onAdShow();
    }

    @Override
    void onClosed() {
        if (listener != null) {
            listener.onVideoComplete();
            listener.onRewardVerify(true, 1, "reward");
            listener.onAdClose();
        }
    }

    public interface AdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onInterTriggered();

        void onRewardVerify(boolean verified, int rewardAmount, String rewardName);

        void onVideoComplete();
    }
}
