/*
 * Turns a display's current pixel size into an Android orientation constant and maps such
 * constants to the strings sent with analytics events.
 */
package fi.selbenix.maggio.reader.util;

import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;

/**
 * Orientation values for analytics events.
 */
public class AnalyticsUtils {
    private AnalyticsUtils() {
    }

    /**
     * @return Configuration.ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE or ORIENTATION_UNDEFINED
     */
    public static int getOrientationFromResolution(Display display) {
        Point size = new Point();
        display.getSize(size);
        // Compares the two sides directly: 1080x1920 gives portrait, 1920x1080 gives landscape,
        // and a square display gives undefined.
        if (size.x < size.y) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else if (size.x > size.y) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }

    public static String getAnalyticsOrientation(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            default:
                // Any other value, ORIENTATION_UNDEFINED included, ends up here.
                return "unknown";
        }
    }
}
