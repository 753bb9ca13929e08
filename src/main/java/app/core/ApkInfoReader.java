package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public final class ApkInfoReader {

    /** @return the package of the APK file at path, or null when it is missing or unreadable */
    public static PackageInfo getPackageInfo(Context context, String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageArchiveInfo(path, 0);
        } catch (Throwable e) {
            return null;
        }
    }

    /** @return the installed package, or null when it is not installed */
    public static PackageInfo getInstalledPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
