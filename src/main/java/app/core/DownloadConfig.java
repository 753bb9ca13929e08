package app.core;

public final class DownloadConfig {
    private static DownloadConfig instance;

    /** When set, a download that would ask first (off Wi-Fi) starts without asking. */
    public boolean directDownloadEnabled = false;

    public static synchronized DownloadConfig getInstance() {
        if (instance == null) {
            instance = new DownloadConfig();
        }
        return instance;
    }

    public boolean isDirectDownloadEnabled() {
        return directDownloadEnabled;
    }
}
