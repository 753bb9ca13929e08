/*
 * Holds one APK download's settings and progress as public fields that other classes read and
 * change, and saves the lasting part to JSON and back so a task survives a restart. toJson writes
 * and fromJson reads the same keys. actualMd5, dialog, cancelled, stopped and loadedFromStorage
 * are left out, so a restored task starts with them at their defaults.
 */
package app.core;

import android.os.Environment;

import com.qadsdk.legacy.download.DefaultDownloadDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One APK download. state: 0 waiting, 1 downloading, 2 downloaded, 3 installing, 4 installed.
 */
public class DownloadTask {
    public String url;
    public String adKey;
    public String title;
    public String packageName;
    public String originalPackageName;
    public String md5;
    public String actualMd5;
    /** the download folder under external storage before Android 10 */
    public String subDir = Environment.DIRECTORY_DOWNLOADS;
    public String fileName;
    public String filePath;
    public int state;
    public int versionCode;
    public int retryCount;
    /** a negative value retries without end */
    public int maxRetries = 3;
    /**
     * ApkInstaller.install raises this on each try, before it knows whether the installer started.
     */
    public int attempts;
    public int maxAttempts = 3;
    public long startTime;
    public long nextCheckTime;
    public long downloadId;
    public long contentLength;
    public long lastModified;
    public boolean needDialog;
    public boolean wifiOnly;
    public boolean h5Download;
    public boolean notifyVisible;
    public boolean loadedFromStorage;
    /**
     * volatile, so a flag set on one thread is seen by another thread that checks it.
     */
    public volatile boolean cancelled;
    public volatile boolean stopped;
    public DefaultDownloadDialog dialog;

    /** Writes the fields that outlive the process. */
    public void toJson(JSONObject json) throws JSONException {
        // org.json's put drops the key when the value is null, so null strings are absent from the
        // saved JSON and come back as null through fromJson's fallback.
        json.put("url", url);
        json.put("adKey", adKey);
        json.put("title", title);
        json.put("packageName", packageName);
        json.put("originalPackageName", originalPackageName);
        json.put("md5", md5);
        json.put("subDir", subDir);
        json.put("fileName", fileName);
        json.put("filePath", filePath);
        json.put("state", state);
        json.put("versionCode", versionCode);
        json.put("retryCount", retryCount);
        json.put("maxRetries", maxRetries);
        json.put("attempts", attempts);
        json.put("maxAttempts", maxAttempts);
        json.put("startTime", startTime);
        json.put("nextCheckTime", nextCheckTime);
        json.put("downloadId", downloadId);
        json.put("contentLength", contentLength);
        json.put("lastModified", lastModified);
        json.put("needDialog", needDialog);
        json.put("wifiOnly", wifiOnly);
        json.put("h5Download", h5Download);
        json.put("notifyVisible", notifyVisible);
    }

    public void fromJson(JSONObject json) {
        // Missing strings come back as null. subDir, maxRetries and maxAttempts fall back to the
        // value the field already holds, so a fresh task keeps Environment.DIRECTORY_DOWNLOADS and
        // 3.
        url = json.optString("url", null);
        adKey = json.optString("adKey", null);
        title = json.optString("title", null);
        packageName = json.optString("packageName", null);
        originalPackageName = json.optString("originalPackageName", null);
        md5 = json.optString("md5", null);
        subDir = json.optString("subDir", subDir);
        fileName = json.optString("fileName", null);
        filePath = json.optString("filePath", null);
        // Missing numbers read as 0 and missing flags as false.
        state = json.optInt("state");
        versionCode = json.optInt("versionCode");
        retryCount = json.optInt("retryCount");
        maxRetries = json.optInt("maxRetries", maxRetries);
        attempts = json.optInt("attempts");
        maxAttempts = json.optInt("maxAttempts", maxAttempts);
        startTime = json.optLong("startTime");
        nextCheckTime = json.optLong("nextCheckTime");
        downloadId = json.optLong("downloadId");
        contentLength = json.optLong("contentLength");
        lastModified = json.optLong("lastModified");
        needDialog = json.optBoolean("needDialog");
        wifiOnly = json.optBoolean("wifiOnly");
        h5Download = json.optBoolean("h5Download");
        notifyVisible = json.optBoolean("notifyVisible");
    }

    @Override
    public String toString() {
        // Only the url, package and state, for log lines.
        return "DownloadTask{url=" + url + ",pkg=" + packageName + ",state=" + state + "}";
    }
}
