package pl.com.norveno.android.libs.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHelper {
    private static final int BUFFER_SIZE = 64 * 1024;

    public interface CopyProgress {
        /**
         * Bytes copied so far, of total (null when the size is unknown).
         */
        void publishProgress(long progress, Long total);
    }

    private StreamHelper() {
    }

    /**
     * The whole stream as UTF-8 text.
     */
    public static String readText(InputStream in) throws IOException {
        return readText(in, "UTF-8");
    }

    public static String readText(InputStream in, String charset) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        copyStream(in, out, null, null);
        return out.toString(charset);
    }

    /**
     * Copies until the end of in, reporting after each buffer when copyProgress is given. A
     * thread interrupted meanwhile stops the copy with an IOException.
     */
    public static void copyStream(InputStream in, OutputStream out, CopyProgress copyProgress, Long total) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Copy interrupted");
            }
            out.write(buffer, 0, n);
            copied += n;
            if (copyProgress != null) {
                copyProgress.publishProgress(copied, total);
            }
        }
    }
}
