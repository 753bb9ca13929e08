package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process monitor's data: the start of the current 12-hour period, which the summary reports
 * and which is saved so that a restart keeps the period.
 */
public class LogCache {
    public long lastReportTime = System.currentTimeMillis();

    public void writeTo(JSONObject json) throws JSONException {
        json.put("start", lastReportTime);
        json.put("end", System.currentTimeMillis());
    }

    /** The period start is all it holds, and clearing keeps it. */
    public void clear() {
    }

    /** @return true when json holds saved monitor data */
    public boolean load(JSONObject json) {
        if (!json.has("lrt")) {
            return false;
        }
        lastReportTime = json.optLong("lrt", lastReportTime);
        return true;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("lrt", lastReportTime).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
