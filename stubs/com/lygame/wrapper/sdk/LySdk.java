/*
 * Stand-in for the ad wrapper SDK's entry point, which no registry serves. It hands the game's
 * calls on to the project's own library: interstitials and rewarded videos to one shared loader
 * each in app.core, logs to RealtimeLogManager. A banner is a plain placeholder view. The
 * lifecycle hand-overs have nothing to forward to.
 */
package com.lygame.wrapper.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lygame.wrapper.interfaces.IBannerAdLoadCallback;
import com.lygame.wrapper.interfaces.IInterstitialAdLoadCallback;
import com.lygame.wrapper.interfaces.ILyEventListener;
import com.lygame.wrapper.interfaces.IRewardVideoLoadCallback;
import com.lygame.wrapper.interfaces.LySdkEvent;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.InterstitialAdLoader;
import app.core.RealtimeLogManager;
import app.core.RewardVideoAdLoader;

public final class LySdk {
    private static final int LOG_LEVEL = 3;
    private static final InterstitialAdLoader interstitialAdLoader = new InterstitialAdLoader();
    private static final RewardVideoAdLoader rewardVideoAdLoader = new RewardVideoAdLoader();

    public static void init(Activity activity, ILyEventListener listener) {
        RealtimeLogManager.getInstance().init(activity.getApplicationContext());
        listener.onReceiveEvent(LySdkEvent.EVENT_INIT_RESULT, "ok", true, "");
    }

    /** The listener hears only the init result, which init has already given. */
    public static void unregisterCallback(ILyEventListener listener) {
    }

    public static void sendLog(String action, String value1, String value2) {
        try {
            JSONObject params = new JSONObject();
            params.put("value1", value1);
            params.put("value2", value2);
            RealtimeLogManager.getInstance().addLog(LOG_LEVEL, action, params);
        } catch (JSONException ignored) {
        }
    }

    public static void loadBannerAd(Activity activity, ViewGroup container, String unitId, IBannerAdLoadCallback callback) {
        TextView banner = new TextView(activity);
        banner.setText("AD " + unitId);
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.rgb(0xFB, 0x8C, 0x00));
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        container.removeAllViews();
        container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        callback.onLoaded(showCallback -> showCallback.onAdShow());
    }

    public static void loadInterstitialAd(Activity activity, String unitId, int width, int height, IInterstitialAdLoadCallback callback) {
        interstitialAdLoader.loadAd(activity, unitId, width, height, callback);
    }

    public static void loadRewardVideo(Activity activity, String unitId, IRewardVideoLoadCallback callback) {
        rewardVideoAdLoader.loadAd(activity, unitId, callback);
    }

    public static boolean isCloudDevice() {
        return false;
    }

    public static void sendOpenAppCmd() {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }
}
