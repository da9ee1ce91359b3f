/*
 * Holds the device's screen sizes and density and turns them into zoom limits for pages. The
 * constructor works out, once, how far a portrait screen image can be scaled before a set of
 * rendered images would outgrow two thirds of the given memory. getMaxZoomedViewScaleFactor gives
 * the zoom a page may reach on screen, either from its print width and the device density or from
 * supplied factors. getMaxZoomedRenderScaleFactor caps that zoom by the stored memory limit.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.richiekit.Log;

public class DisplayEnvironment {
    private final Size mScreenPortraitSize;
    private final Size mScreenLandscapeSize;
    private final float mDeviceDpi;

    /**
     * Memory-based cap on render zoom, fixed at construction. It is a whole number from 1 to 8.
     */
    private final float mMaxZoomedRenderScaleFactor;

    public DisplayEnvironment(int screenPortraitWidth, int screenPortraitHeight,
                              int screenLandscapeWidth, int screenLandscapeHeight, long maxMemoryBytes, float deviceDpi) {
        mScreenPortraitSize = new Size(screenPortraitWidth, screenPortraitHeight);
        mScreenLandscapeSize = new Size(screenLandscapeWidth, screenLandscapeHeight);
        mDeviceDpi = deviceDpi;

        // Limit zooming so that the rendered images fit into the available memory.
        mMaxZoomedRenderScaleFactor = calculateMaxZoomedRenderScaleFactor(mScreenPortraitSize, maxMemoryBytes);
        // The logged memory figure is in whole megabytes of 1024 × 1024 bytes, truncated by
        // integer division.
        Log.debug("Max zoomed render scale factor: " + mMaxZoomedRenderScaleFactor +
                ", based on max memory: " + maxMemoryBytes / 1024L / 1024L);
    }

    public Size getScreenPortraitSize() {
        return mScreenPortraitSize;
    }

    public Size getScreenLandscapeSize() {
        return mScreenLandscapeSize;
    }

    public float getMaxZoomedViewScaleFactor(float customMaximumZoomFactor, Size originalPageSize, Size pageSize, float fallbackMaximumZoomFactor) {
        float scaleFactor;
        // With an original page size, the result is the zoom that shows the page at print size.
        // Screen width in inches is pixels over dpi, and the original width over 72 is the print
        // width in inches. Example: 640 px at 320 dpi is 2 in, and a 612-wide original is 8.5 in,
        // giving 4.25. That is multiplied by a positive custom factor, or else by 1. pageSize must
        // then be non-null.
        if (originalPageSize != null) {
            float pdfPageWidthInPixels = pageSize.width;
            float pdfPageWidthInInches = pdfPageWidthInPixels / mDeviceDpi;
            float pdfPageWidthInPoints = originalPageSize.width / 72.0F;
            float inverseDensityScaleFactor = pdfPageWidthInPoints / pdfPageWidthInInches;

            float biasFactor = (customMaximumZoomFactor > 0 ? customMaximumZoomFactor : 1);
            scaleFactor = inverseDensityScaleFactor * biasFactor;
        } else {
            // Without an original size, a positive custom factor wins; otherwise the fallback is
            // used.
            scaleFactor = (customMaximumZoomFactor > 0 ? customMaximumZoomFactor : fallbackMaximumZoomFactor);
        }

        return scaleFactor;
    }

    public float getMaxZoomedRenderScaleFactor(float customMaximumZoomFactor, Size originalPageSize, Size pageSize, float fallbackMaximumZoomFactor) {
        float scaleFactor = getMaxZoomedViewScaleFactor(customMaximumZoomFactor, originalPageSize, pageSize, fallbackMaximumZoomFactor);
        // The result is never above the memory cap, however large the view zoom is.
        return Math.min(mMaxZoomedRenderScaleFactor, scaleFactor);
    }

    private static float calculateMaxZoomedRenderScaleFactor(Size screenPortraitSize, long baseMemoryAllocationSize) {
        // The budget is two thirds of the given memory. Each loop step checks four screen-size
        // images plus two images at the candidate zoom against it.
        long memoryLimitSize = (long) (0.6666667F * baseMemoryAllocationSize);

        float scaleFactor = 8.0F;
        for (int zoomNumber = 2; zoomNumber <= 8; zoomNumber++) {
            float zoomFactor = zoomNumber * 1.0f;
            int zoomedImagesTotalSize = 2 * calculateImageByteSize(screenPortraitSize, zoomFactor);
            int previousImageSize = calculateImageByteSize(screenPortraitSize, 1.0f);

            // The first zoom that does not fit sets the result one lower. If zoom 2 fails the
            // result is 1, and if every zoom fits it stays 8. Example: a 1080×1920 portrait image
            // is 4,147,200 bytes; with 256 MiB the budget is about 179 million bytes. Zoom 4 needs
            // 149,299,200 and zoom 5 needs 223,948,800, so the result is 4.
            if (previousImageSize * 4 + zoomedImagesTotalSize > memoryLimitSize) {
                scaleFactor = zoomNumber - 1;
                break;
            }
        }
        return scaleFactor;
    }

    private static int calculateImageByteSize(Size imageSize, float zoomFactor) {
        // Both sides are scaled, so zoom 2 quadruples the byte size. The float product is
        // truncated to int.
        float zoomedWidth = zoomFactor * imageSize.width;
        float zoomedHeight = zoomFactor * imageSize.height;
        // 2 bytes per pixel
        return (int) (zoomedWidth * zoomedHeight * 2.0F);
    }
}
