package app.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks each shown ad from show to close under an id of its own.
 */
public final class AdTrackUtil {
    private static final Map<String, Shown> shown = new ConcurrentHashMap<>();

    private static final class Shown {
        final String type;
        final long time = System.currentTimeMillis();

        Shown(String type) {
            this.type = type;
        }
    }

    /** Reports the show and returns the id that trackClose takes. */
    public static String trackShow(String adId, String type) {
        String trackId = UUID.randomUUID().toString();
        shown.put(trackId, new Shown(type));
        AdStatsReporter.report("ad_show", type, adId, true);
        return trackId;
    }

    /** Reports the close with how long the ad showed, in milliseconds. */
    public static void trackClose(String trackId) {
        if (trackId == null) {
            return;
        }
        Shown show = shown.remove(trackId);
        if (show != null) {
            AdStatsReporter.report("ad_close", show.type, String.valueOf(System.currentTimeMillis() - show.time), true);
        }
    }
}
