/*
 * Loads one rewarded video ad through QAdSdk, sized to the full screen, and hands the game a
 * callback that shows it on demand. A timeout on the main looper, the SDK error callback and the
 * load callback race through one AtomicBoolean, so the game gets exactly one onFailed or onLoaded.
 * While the ad plays, its show, close, trigger, reward and completion events go to the game's play
 * callback, with show and close also recorded through AdTrackUtil.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lygame.wrapper.interfaces.IRewardVideoLoadCallback;
import com.lygame.wrapper.interfaces.IRewardVideoPlayCallback;
import com.qadsdk.wpn.sdk.QAdLoader;
import com.qadsdk.wpn.sdk.QAdSdk;
import com.qadsdk.wpn.sdk.QAdSlot;
import com.qadsdk.wpn.sdk.QRewardVideoAd;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RewardVideoAdLoader {

    /**
     * Shared by every load on this loader; each load starts it true and its timeout sets it false.
     */
    public boolean active = true;

    public void loadAd(final Activity context, String unitId, final IRewardVideoLoadCallback loadCallback) {
        if (TextUtils.isEmpty(unitId)) {
            loadCallback.onFailed(-1, "unitId is Empty");
            return;
        }
        // The display's pixel size becomes the ad size, for example 1080 by 2340 on such a screen.
        DisplayMetrics outMetrics = new DisplayMetrics();
        context.getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int adWidth = outMetrics.widthPixels;
        int adHeight = outMetrics.heightPixels;
        QAdSlot adParams = new QAdSlot.Builder()
                .setCodeId(unitId)
                .setWidth(adWidth)
                .setHeight(adHeight)
                .build();

        active = true;
        // Whichever of timeout, error or load flips this first wins and the other two become
        // no-ops, so an ad arriving after the timeout is never shown.
        final AtomicBoolean haveLoaded = new AtomicBoolean(false);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (!haveLoaded.getAndSet(true)) {
                active = false;
                loadCallback.onFailed(-1, "time out");
            }
        }, RemoteConfig.timeouts.rewardVideoTimeout());
        AdStatsReporter.report("ad_request", AdTypes.REWARD_VIDEO, "", true);
        QAdLoader qAdLoader = QAdSdk.getAdManager().createAdLoader(context);
        qAdLoader.loadRewardVideoAd(adParams, new QAdLoader.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                if (!haveLoaded.getAndSet(true)) {
                    loadCallback.onFailed(code, message);
                }
            }

            @Override
            public void onRewardVideoAdLoad(QRewardVideoAd qRewardVideoAd) {
                if (haveLoaded.getAndSet(true))
                    return;
                // The video is shown only when the game invokes the callback it receives here.
                loadCallback.onLoaded(playCallback -> {
                    show(qRewardVideoAd, context, playCallback);
                });
            }

            private void show(QRewardVideoAd ad, Activity activity, final IRewardVideoPlayCallback playCallback) {
                // A one-element array lets the anonymous listener store the tracking id in
                // onAdShow and read it in onAdClose.
                final String[] currentAdId = new String[1];
                ad.setAdInteractionListener(new QRewardVideoAd.AdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        // A tracking failure is swallowed so onAdShow still reaches the game; the
                        // id then stays null for trackClose.
                        try {
                            String showingAdId = ad != null ? ad.getShowingAdId() : "";
                            currentAdId[0] = AdTrackUtil.trackShow(showingAdId, AdTypes.REWARD_VIDEO);
                        } catch (Exception e) {
                        }
                        playCallback.onAdShow();
                    }

                    @Override
                    public void onAdClose() {
                        Log.e("adlog", "onAdClose");
                        // Records the close with the id saved in onAdShow before telling the game.
                        AdTrackUtil.trackClose(currentAdId[0]);
                        playCallback.onAdClose();
                    }

                    @Override
                    public void onInterTriggered() {
                        playCallback.onInterTriggered();
                    }

                    @Override
                    public void onRewardVerify(boolean verified, int rewardAmount, String rewardName) {
                        // Only a verified reward reaches the game, and the amount and name are not
                        // forwarded.
                        if (verified) {
                            playCallback.onRewarded();
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        playCallback.onVideoComplete();
                    }
                });
                // Passes the active flag as the string "true" or "false" just before showing.
                ad.abandonAd(String.valueOf(active));
                ad.showAd(activity);
            }
        });
    }

}
