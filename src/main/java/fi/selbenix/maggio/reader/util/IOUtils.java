package fi.selbenix.maggio.reader.util;

import android.support.v4.util.AtomicFile;

import fi.selbenix.richiekit.Log;

import java.io.FileOutputStream;

public class IOUtils {
    private IOUtils() {
    }

    /**
     * Abandons an atomic write without throwing; the file keeps its previous contents.
     */
    public static void failSilently(AtomicFile atomicFile, FileOutputStream fos) {
        try {
            atomicFile.failWrite(fos);
        } catch (Exception e) {
            Log.warn("failWrite failed: " + e);
        }
    }
}
