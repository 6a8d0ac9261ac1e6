/*
 * Compresses a byte array into gzip format in memory, logging the sizes before and after, and
 * returns null on empty input or on failure.
 */
package com.zendarel.data.android.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip utils object
 */
public class GzipUtils {

    public static byte[] compress(byte[] content) {
        // Null and empty input return null rather than a gzip stream of nothing.
        if (content == null || content.length == 0) {
            return null;
        }
        byte[] compressedBytes = null;
        GZIPOutputStream gzipOS = null;
        ByteArrayOutputStream bytesOS = null;
        try {
            bytesOS = new ByteArrayOutputStream();
            gzipOS = new GZIPOutputStream(bytesOS);
            gzipOS.write(content);
            // Closing the gzip stream writes the final compressed block and trailer; reading the
            // bytes before this would give an incomplete stream.
            gzipOS.close();
            compressedBytes = bytesOS.toByteArray();
            bytesOS.flush();
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.error(exception.getLocalizedMessage());
        } finally {
            IoUtils.closeQuietly(bytesOS);
            IoUtils.closeQuietly(gzipOS);
        }
        if (compressedBytes != null) {
            Logger.verbose("compressWithGzip, beforeSize:" + content.length + ", afterSize:" + compressedBytes.length);
        } else {
            Logger.verbose("compressedBytes is null");
        }
        return compressedBytes;
    }
}
