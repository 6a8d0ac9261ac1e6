/*
 * Helpers for streams: closing without propagating errors, and reading an input stream fully into
 * a byte array.
 */
package com.zendarel.data.android.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;

/**
 * Input/Output util object
 */
public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try{
                closeable.close();
            } catch (Exception exception) {
                exception.printStackTrace();
                Logger.error(exception.getLocalizedMessage());
            }
        }
    }

    public static byte[] readStream(InputStream is) {
        byte[] data = null;
        ByteArrayOutputStream outputStream = null;
        try {
             outputStream = new ByteArrayOutputStream();
             byte[] buffer = new byte[1024];
             int length = -1;
             // Copies up to 1024 bytes per read until end of stream; on any exception the method
             // returns null, even if some bytes were read.
             while (-1 != (length = is.read(buffer))) {
                 outputStream.write(buffer, 0, length);
             }
             data = outputStream.toByteArray();
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.error(exception.getLocalizedMessage());
        } finally {
            // Only the internal buffer is closed; the input stream stays open for the caller to
            // close.
            closeQuietly(outputStream);
        }
        return data;
    }
}
