/*
 * Checks the interstitial and reward video loaders under Robolectric. Both callbacks write each
 * result into results as "code reason" or "loaded", so a test compares the whole sequence of
 * calls. JUnit builds a fresh instance for each test, so results starts empty and the activity is
 * new each time. Timeouts are forced by zeroing the shared RemoteConfig.timeouts fields, which
 * finally restores because other tests read the same static object.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lygame.wrapper.interfaces.IInterstitialAdLoadCallback;
import com.lygame.wrapper.interfaces.IInterstitialAdController;
import com.lygame.wrapper.interfaces.IRewardVideoController;
import com.lygame.wrapper.interfaces.IRewardVideoLoadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdLoadersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> results = new ArrayList<>();

    private final IInterstitialAdLoadCallback interstitial = new IInterstitialAdLoadCallback() {
        @Override
        public void onFailed(int errCode, String reason) {
            results.add(errCode + " " + reason);
        }

        @Override
        public void onLoaded(IInterstitialAdController controller) {
            results.add("loaded");
        }
    };

    private final IRewardVideoLoadCallback rewardVideo = new IRewardVideoLoadCallback() {
        @Override
        public void onFailed(int errCode, String errMsg) {
            results.add(errCode + " " + errMsg);
        }

        @Override
        public void onLoaded(IRewardVideoController controller) {
            results.add("loaded");
        }
    };

    @Test
    public void anEmptyUnitIdFailsAtOnce() {
        // Both an empty and a null unit id fail with -1 before the main looper runs, so this test
        // needs no idle.
        new InterstitialAdLoader().loadAd(activity, "", 1, 1, interstitial);
        new RewardVideoAdLoader().loadAd(activity, null, rewardVideo);
        assertEquals(List.of("-1 unitId is Empty", "-1 unitId is Empty"), results);
    }

    @Test
    public void anAdArrivingAfterTheTimeoutIsDroppedAndTheLoaderTurnsInactive() {
        long timeout = RemoteConfig.timeouts.interstitial;
        RemoteConfig.timeouts.interstitial = 0;
        try {
            InterstitialAdLoader loader = new InterstitialAdLoader();
            loader.loadAd(activity, "unit", 1, 1, interstitial);
            // Runs the tasks posted to the main looper, which lets the zero timeout fire.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("-1 time out"), results);
            // After the timeout the loader is inactive and no ad dialog appeared, so the late ad
            // is dropped.
            assertFalse(loader.active);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            RemoteConfig.timeouts.interstitial = timeout;
        }
    }

    @Test
    public void aLoadAfterATimedOutOneIsActiveAgain() {
        RewardVideoAdLoader loader = new RewardVideoAdLoader();
        long timeout = RemoteConfig.timeouts.rewardVideo;
        RemoteConfig.timeouts.rewardVideo = 0;
        try {
            loader.loadAd(activity, "unit", rewardVideo);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored before the second load, which then runs with the normal timeout. Its ad
            // arrives in time, adding "loaded" after the earlier "time out" and leaving the loader
            // active again.
            RemoteConfig.timeouts.rewardVideo = timeout;
        }
        loader.loadAd(activity, "unit", rewardVideo);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-1 time out", "loaded"), results);
        assertTrue(loader.active);
    }
}
