package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends ad events into the realtime log at the default level, so they pass its filter.
 */
public final class AdStatsReporter {
    public static final int LEVEL = 3;

    public static void report(String event, String type, String extra, boolean success) {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("extra", extra);
            params.put("success", success);
            RealtimeLogManager.getInstance().addLog(LEVEL, event, params);
        } catch (JSONException e) {
            Logger.log("AdStatsReporter: " + e.getMessage());
        }
    }
}
