package fi.selbenix.maggio.library.util;

import org.apache.commons.io.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IOUtils {
    private IOUtils() {
    }

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void deleteDirQuietly(File dir) {
        FileUtils.deleteQuietly(dir);
    }

    public static void deleteDirQuietlyInBackground(final File dir) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteDirQuietly(dir);
            }
        }, "delete " + dir).start();
    }
}
