package app.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpDownloader {

    /** An unconnected connection: request headers may still be set. */
    public static HttpURLConnection getHttpURLConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    /**
     * Downloads url into file, reporting progress to callback.
     *
     * @return true when the whole body arrived; false on an error, a cancel or a stop
     */
    public static boolean download(String url, Map<String, String> headers, File file, DownloadCallback callback) {
        try (OutputStream out = new FileOutputStream(file)) {
            return HttpClient.download(url, headers, out, callback);
        } catch (IOException e) {
            callback.onDownloadFailed(e.getMessage());
            return false;
        }
    }

    public interface DownloadCallback {
        void cancel();

        boolean isCancel();

        boolean isStop();

        void onDownloadComplete();

        void onDownloadFailed(String errMsg);

        void onDownloading(long downLen, long totalLen);

        void stop();
    }
}
