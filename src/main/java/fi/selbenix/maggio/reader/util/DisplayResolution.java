/*
 * Works out the usable screen size in portrait and in landscape as four pixel values fixed at
 * construction. API 16 and newer use the display's current size range. Older versions sort the
 * display rectangle into short and long sides and take off the status bar. Both paths then take a
 * 60-dip navigation bar allowance off the long side of each orientation: portrait height and
 * landscape width.
 */
package fi.selbenix.maggio.reader.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class DisplayResolution {
    public final int portraitScreenWidth;
    public final int portraitScreenHeight;
    public final int landscapeScreenWidth;
    public final int landscapeScreenHeight;

    public DisplayResolution(
            final Display display,
            final Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final int kNavBarThicknessDips = 60;
        // At density 1.5 this is 90 pixels; the cast truncates any fraction.
        final int kNavBarThicknessPixels = (int)(kNavBarThicknessDips * metrics.density);

        final int portraitScreenWidth;
        int portraitScreenHeight;
        final int landscapeScreenWidth;
        int landscapeScreenHeight;
        if (Build.VERSION.SDK_INT >= 16) {
            final Point originalSizePoint = new Point();
            final Point biggestSizePoint = new Point();
            // The first point gets the smallest width and height reported and the second the
            // largest, so portrait pairs the short width with the long height and landscape does
            // the reverse.
            display.getCurrentSizeRange(originalSizePoint, biggestSizePoint);
            portraitScreenWidth = originalSizePoint.x;
            portraitScreenHeight = biggestSizePoint.y;
            landscapeScreenWidth = biggestSizePoint.x;
            landscapeScreenHeight = originalSizePoint.y;
        } else {
            final Rect realSize = new Rect();
            display.getRectSize(realSize);
            portraitScreenWidth = Math.min(realSize.width(), realSize.height());
            portraitScreenHeight = Math.max(realSize.width(), realSize.height());

            int statusBarHeight = 0;
            final int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // An id of 0 means the dimension was not found, leaving the status bar height at 0.
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            // Landscape is copied before the status bar is subtracted, so landscape width keeps
            // the full long side. Example: a 480x800 rectangle at top 0 with a 38-pixel status bar
            // gives portrait 480x762 and landscape 800x442.
            landscapeScreenWidth = portraitScreenHeight;
            landscapeScreenHeight = portraitScreenWidth;

            // If the rect is at the top of the screen, we should substract the value of the status bar from the height it returns
            if (realSize.top == 0) {
                portraitScreenHeight -= statusBarHeight;
                landscapeScreenHeight -= statusBarHeight;
            }
        }

        this.portraitScreenWidth = portraitScreenWidth;
        // Continuing the example at density 1.5, the 90-pixel allowance gives portrait 480x672 and
        // landscape 710x442.
        this.portraitScreenHeight = portraitScreenHeight - kNavBarThicknessPixels;
        this.landscapeScreenWidth = landscapeScreenWidth - kNavBarThicknessPixels;
        this.landscapeScreenHeight = landscapeScreenHeight;
    }

    @Override
    public String toString() {
        return "DisplayResolution{" +
               "portraitScreenWidth=" + portraitScreenWidth +
               ", portraitScreenHeight=" + portraitScreenHeight +
               ", landscapeScreenWidth=" + landscapeScreenWidth +
               ", landscapeScreenHeight=" + landscapeScreenHeight +
               '}';
    }
}
