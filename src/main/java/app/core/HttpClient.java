/*
 * Runs blocking HTTP transfers over HttpURLConnection. download streams a GET body into an
 * OutputStream with progress and cancel checks, and upload POSTs a stream and copies the answer
 * back. Both open through HttpDownloader's connection settings, set headers before the request
 * goes out, reject non-2xx answers through checked and disconnect in a finally. Neither closes the
 * streams the caller passes in.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public final class HttpClient {

    /**
     * GETs url into out. callback, when given, sees the progress and may cancel or stop.
     *
     * @return false when the callback cancelled or stopped the transfer
     * @throws IOException when the server does not answer 2xx or the transfer breaks
     */
    public static boolean download(String url, Map<String, String> headers, OutputStream out,
                                   HttpDownloader.DownloadCallback callback) throws IOException {
        HttpURLConnection connection = open(url, headers);
        try {
            // -1 when the server sends no length, so onDownloading can report done above total.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = checked(connection).getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so the chunk just read is
                    // thrown away; cancel wins over stop when both are set.
                    if (callback != null && callback.isCancel()) {
                        callback.cancel();
                        return false;
                    }
                    if (callback != null && callback.isStop()) {
                        callback.stop();
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (callback != null) {
                        callback.onDownloading(done, total);
                    }
                }
            }
            // Reached only when the stream ends normally; a thrown IOException skips it.
            if (callback != null) {
                callback.onDownloadComplete();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * POSTs body to url; the answer goes to response when one is given.
     *
     * @throws IOException when the server does not answer 2xx
     */
    public static void upload(String url, InputStream body, OutputStream response, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = open(url, headers);
        try {
            // Method and output must be set before getOutputStream connects.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The request body is closed, which ends the upload, before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                copy(body, out);
            }
            try (InputStream in = checked(connection).getInputStream()) {
                // With no response stream the answer is opened and closed unread.
                if (response != null) {
                    copy(in, response);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = HttpDownloader.getHttpURLConnection(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static HttpURLConnection checked(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Integer division keeps the hundreds digit: 204 gives 2 and passes, 304 gives 3 and 404
        // gives 4 and fail, and -1 for an invalid answer gives 0 and fails.
        if (code / 100 != 2) {
            throw new IOException("HTTP " + code + " from " + connection.getURL());
        }
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
