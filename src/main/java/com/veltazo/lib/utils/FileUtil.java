/*
 * File and raw-resource helpers that turn errors into false or null; readStream is shared with
 * SignalUtil for its file reads.
 */
package com.veltazo.lib.utils;

import android.content.Context;
import android.support.annotation.RawRes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class FileUtil {

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // False for a missing file as well as for a failed delete.
        return file.exists() && file.delete();
    }

    /**
     * The raw resource as UTF-8 text, or null when it cannot be read.
     */
    public static String readRawFile(Context context, @RawRes int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            return readStream(in);
        } catch (Exception e) {
            Log.printException(e);
            return null;
        }
    }

    /**
     * The caller closes the stream; all chunks are buffered before decoding, so a UTF-8 character
     * split across two 4096-byte reads still decodes whole.
     */
    static String readStream(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
