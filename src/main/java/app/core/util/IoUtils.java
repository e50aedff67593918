/*
 * Stream helpers: read a whole stream as UTF-8 text, copy a stream into a file, close quietly.
 */
package app.core.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class IoUtils {

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The input stream is read to its end but not closed; the caller still owns it.
        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 将输入流写入文件，文件已存在时先删除；
     */
    public static void copy(InputStream in, File file) throws IOException {
        OutputStream out = FileUtils.openOutputStream(file);
        try {
            copy(in, out);
        } finally {
            // The file stream is closed even when the copy throws. The input stream is left open
            // for the caller.
            closeQuietly(out);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // The loop stops only when read returns -1 at end of stream; a read of 0 bytes just loops
        // again.
        while ((len = in.read(buffer)) > -1) {
            out.write(buffer, 0, len);
        }
    }
}
