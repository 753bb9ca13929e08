package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Installs downloaded APKs through the system installer, in the context DownloadTaskManager was
 * initialised with. The APK is handed over as a content URI of the app's file provider, declared
 * under the authority "<package>.fileprovider".
 */
public final class ApkInstaller {
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static ApkInstaller instance;

    public static synchronized ApkInstaller getInstance() {
        if (instance == null) {
            instance = new ApkInstaller();
        }
        return instance;
    }

    private Context context() {
        return DownloadTaskManager.getInstance().context;
    }

    public boolean isInstalled(String packageName) {
        return ApkInfoReader.getInstalledPackageInfo(context(), packageName) != null;
    }

    /** Counts the attempt, then starts the installer for the task's file. */
    public boolean install(DownloadTask task) {
        task.attempts++;
        try {
            Context context = context();
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(task.filePath));
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            Logger.info("DMI", "install(), pkg=" + task.packageName + ",attempt=" + task.attempts);
            return true;
        } catch (Throwable e) {
            Logger.error("DMI", "install(), catch " + e.getMessage());
            return false;
        }
    }

    /** Installs on the main looper once the caller's work is done. */
    public void scheduleInstall(final DownloadTask task) {
        new Handler(Looper.getMainLooper()).post(() -> install(task));
    }
}
