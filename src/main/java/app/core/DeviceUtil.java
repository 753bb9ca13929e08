/*
 * Reads device and network facts from Android system services and gzips bytes for sending, with
 * each method standing alone on the caller's context. Most lookups that can fail return null,
 * false or an empty string instead of throwing; getAndroidId passes on what the settings provider
 * returns, and compress throws IOException.
 */
package app.core;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public final class DeviceUtil {

    /**
     * Null when the connectivity service is missing or no network is active, and both checks below
     * treat null as offline.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Empty where the IMEI may not be read, as for every app since Android 10. */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service leaves tm null, and the resulting exception lands in the
            // catch, which gives "".
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Matches this process's pid against the running app processes, and returns null when that
     * list is unavailable or holds no match.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static String hash(String text) {
        // A short tag usable as a folder name, not a digest: the hex of String.hashCode, so "a"
        // gives "61" and a negative code gives eight digits, and different names can share a tag.
        return Integer.toHexString(text.hashCode());
    }

    /** gzip */
    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        // The try block has already closed the gzip stream, which writes its trailer; reading out
        // before that would give a cut-off archive.
        return out.toByteArray();
    }
}
