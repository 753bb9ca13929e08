package app.core;

/**
 * Settings the ad loaders read; the timeouts are in milliseconds.
 */
public final class RemoteConfig {
    public static final Timeouts timeouts = new Timeouts();

    public static final class Timeouts {
        public long interstitial = 10000;
        public long rewardVideo = 15000;

        public long interstitialTimeout() {
            return interstitial;
        }

        public long rewardVideoTimeout() {
            return rewardVideo;
        }
    }
}
