/*
 * Deletes a file, returning true only when it existed and was removed.
 */
package app.core;

import java.io.File;

public final class FileUtils {

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }
}
