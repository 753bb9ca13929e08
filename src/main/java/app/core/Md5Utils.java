/*
 * Computes a file's MD5 as lower-case hex by streaming it through MessageDigest in 8 KB chunks, so
 * large APKs need not fit in memory.
 */
package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class Md5Utils {

    /** @return the lower-case hex MD5 of the file, or null when it cannot be read */
    public static String computeMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // %02x prints a byte's unsigned value with a leading zero: -1 gives ff and 10
                // gives 0a, so 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
