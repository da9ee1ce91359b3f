package fi.selbenix.maggio.library.util;

import fi.selbenix.richiekit.Helpers;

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
        Helpers.deleteDirectory(dir);
    }

    /**
     * The folder is moved aside at once and deleted on a new thread; null is allowed.
     */
    public static void deleteDirQuietlyInBackground(final File dir) {
        if (dir != null) {
            Helpers.deleteDirectoryInBackground(dir, dir.getParentFile(), command -> new Thread(command, "delete " + dir).start());
        }
    }
}
