/*
 * Converts between byte buffers and strings or streams; readString decodes as UTF-8 rather than
 * the platform default charset.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StreamUtil {

    public static String readString(ByteArrayOutputStream out) {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static InputStream toStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }
}
