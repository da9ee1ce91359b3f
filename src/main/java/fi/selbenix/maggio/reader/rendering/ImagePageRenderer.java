/*
 * Downscales a decoded page bitmap to an exact destination size. If the target is larger than the
 * source in either dimension, the source itself is returned. Otherwise, on Jelly Bean or later,
 * the bitmap is first halved repeatedly so that the final bilinear scale never shrinks the width
 * by more than half.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.os.Build;

import fi.selbenix.richiekit.Log;

public class ImagePageRenderer {
    public static Bitmap renderPage(Bitmap sourceBitmap, int destWidth, int destHeight, boolean recyclable) {
        if (sourceBitmap == null) {
            throw new IllegalArgumentException("sourceBitmap must be non null");
        }

        Bitmap outputBitmap;

        boolean targetLargerThanSource = destWidth > sourceBitmap.getWidth() || destHeight > sourceBitmap.getHeight();

        if (targetLargerThanSource == true) {
            outputBitmap = sourceBitmap;
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Example: a source 4000 px wide with a destination width of 900 halves to 2000,
                // then to 1000, and stops because 1000 is not above 1800; the last step scales
                // 1000 to 900.
                while (sourceBitmap.getWidth() > destWidth * 2) {

                    Bitmap tempBitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceBitmap.getWidth() / 2, sourceBitmap
                            .getHeight() / 2, true);
                    sourceBitmap = tempBitmap;

                    Log.verbose("drawBitmapScaled create created new bitmap of size: %d x %d", tempBitmap.getWidth(), tempBitmap.getHeight());
                }
            }

            if (sourceBitmap.getWidth() > destWidth) {
                outputBitmap = Bitmap.createScaledBitmap(sourceBitmap, destWidth, destHeight, true);
            } else {
                outputBitmap = Bitmap.createScaledBitmap(sourceBitmap, destWidth, destHeight, true);
            }
        }

        return outputBitmap;
    }
}
