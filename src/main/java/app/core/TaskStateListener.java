package app.core;

/**
 * What the caller of DownloadTaskManager.init hears about its tasks. stage is 0 for the check, 1
 * for the landing page and 2 for the download and install; code tells the step within it.
 */
public interface TaskStateListener {
    void onTaskStateChanged(int stage, int code, boolean ok, String message, DownloadTask task);

    void onDownloadProcess(DownloadTask task, long done, long total);
}
