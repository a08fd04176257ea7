/*
 * Stream helpers that read a whole stream as UTF-8 text, copy one stream into another through a
 * fixed-size buffer, and close without throwing IOException. streamToString builds on copy with an
 * 8 KB buffer and closes the input in a finally block, even when reading fails.
 */
package games.my.mrgs.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class MRGSStreamUtils {
    private MRGSStreamUtils() {
    }

    public static String streamToString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out, 8192);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            closeSilently(in);
        }
    }

    public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        int read;
        // read returns -1 only at the end of the stream. The running total is a long, so copies
        // over 2 GB don't overflow.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
