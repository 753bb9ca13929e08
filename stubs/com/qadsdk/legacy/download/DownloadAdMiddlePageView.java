/*
 * Stand-in for the ad network SDK's download landing page, which no registry serves (the SDK's
 * obfuscated names a and f kept). It has no page to show: it starts the download at once.
 */
package com.qadsdk.legacy.download;

import android.content.Context;

public class DownloadAdMiddlePageView {

    /** @return true when the page took over; the listener then starts the download */
    public static boolean a(Context context, String url, long timeoutMillis, f listener) {
        listener.onStartDownload(url, 0, null);
        return true;
    }

    public interface f {
        void onStartDownload(String url, long delaySecond, Object extra);

        void onTimeOut(Object extra);
    }
}
