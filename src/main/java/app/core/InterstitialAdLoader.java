/*
 * Loads one interstitial ad through the QAdSdk loader and hands the game a callback that shows it
 * on demand. A timeout on the main looper, the SDK error callback and the load callback race
 * through one AtomicBoolean, so the game gets exactly one onFailed or onLoaded. Once the ad is
 * shown, its interaction events are forwarded to the game's play callback and recorded through
 * AdTrackUtil.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lygame.wrapper.interfaces.IInterstitialAdLoadCallback;
import com.lygame.wrapper.interfaces.IInterstitialAdPlayCallback;
import com.qadsdk.wpn.sdk.QAdLoader;
import com.qadsdk.wpn.sdk.QAdSdk;
import com.qadsdk.wpn.sdk.QAdSlot;
import com.qadsdk.wpn.sdk.QInteractionAd;

import java.util.concurrent.atomic.AtomicBoolean;

public final class InterstitialAdLoader {

    /**
     * Shared by every load on this loader; each load starts it true and its timeout sets it false.
     */
    public boolean active = true;

    public void loadAd(final Activity context, String unitId, int width, int height, final IInterstitialAdLoadCallback loadCallback) {
        if (TextUtils.isEmpty(unitId)) {
            // Fails at once without contacting the SDK.
            loadCallback.onFailed(-1, "unitId is Empty");
            return;
        }
        QAdLoader qAdLoader = QAdSdk.getAdManager().createAdLoader(context);
        QAdSlot adParams = new QAdSlot.Builder()
                .setWidth(width)
                .setHeight(height)
                .setCodeId(unitId)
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
        }, RemoteConfig.timeouts.interstitialTimeout());
        AdStatsReporter.report("ad_request", AdTypes.INTERSTITIAL, "", true);
        qAdLoader.loadInteractionAd(adParams, new QAdLoader.InteractionAdListener() {
            @Override
            public void onError(int code, String message) {
                if (!haveLoaded.getAndSet(true)) {
                    loadCallback.onFailed(code, message);
                }
            }

            @Override
            public void onInteractionAdLoad(QInteractionAd qInteractionAd) {
                if (haveLoaded.getAndSet(true))
                    return;
                // The ad is shown only when the game invokes the callback it receives here.
                loadCallback.onLoaded(playCallback -> {
                    show(qInteractionAd, context, playCallback);
                });
            }

            private void show(QInteractionAd ad, Activity activity, final IInterstitialAdPlayCallback playCallback) {
                // A one-element array lets the anonymous listener store the tracking id in
                // onAdShow and read it in onAdDismiss.
                final String[] currentAdId = new String[1];
                ad.setAdInteractionListener(new QInteractionAd.AdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        // A tracking failure is swallowed so onAdShow still reaches the game; the
                        // id then stays null for trackClose.
                        try {
                            String showingAdId = ad != null ? ad.getShowingAdId() : "";
                            currentAdId[0] = AdTrackUtil.trackShow(showingAdId, AdTypes.INTERSTITIAL);
                        } catch (Exception e) {
                        }
                        playCallback.onAdShow();
                    }

                    @Override
                    public void onAdClicked() {
                        playCallback.onAdClick();
                    }

                    @Override
                    public void onAdDismiss() {
                        AdTrackUtil.trackClose(currentAdId[0]);
                        playCallback.onAdClose();
                    }
                });
                // Passes the active flag as the string "true" or "false" just before showing.
                ad.abandonAd(String.valueOf(active));
                ad.showAd(activity);
            }
        });
    }

}
