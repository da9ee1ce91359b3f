package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.util.DisplayResolution;

/**
 * What the reader knows of the device's drawing limits. CANVAS starts with a safe maximum bitmap
 * size (below the 4096 px that the m2017 variant needs) and is not initialized until a view has
 * read the real limits of its Canvas and passed them to setMaxBitmapSize. getMaxBitmapSize stays
 * at the safe size until the native MDF renderer, which draws m2017 pages, has loaded.
 */
public class MaggioGlobals {
    public static final MaggioGlobals CANVAS = new MaggioGlobals();

    private static final int DEFAULT_MAX_BITMAP_SIZE = 2048;

    public int MAX_BITMAP_WIDTH = DEFAULT_MAX_BITMAP_SIZE;
    public int MAX_BITMAP_HEIGHT = DEFAULT_MAX_BITMAP_SIZE;

    private boolean mInitialized;
    private boolean mLowMemory;
    private boolean mNativeRendererLoaded;

    MaggioGlobals() {
    }

    public void setDeviceInfo(boolean lowMemory, DisplayResolution displayResolution) {
        mLowMemory = lowMemory;
    }

    /**
     * From Canvas.getMaximumBitmapWidth/Height. A low-memory device keeps the default limits.
     */
    public void setMaxBitmapSize(int width, int height) {
        MAX_BITMAP_WIDTH = mLowMemory ? Math.min(width, DEFAULT_MAX_BITMAP_SIZE) : width;
        MAX_BITMAP_HEIGHT = mLowMemory ? Math.min(height, DEFAULT_MAX_BITMAP_SIZE) : height;
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isWithinMaxDimensions(int width, int height) {
        return width <= MAX_BITMAP_WIDTH && height <= MAX_BITMAP_HEIGHT;
    }

    /**
     * Called when the native renderer's libraries (vpx, maggio_native) have loaded.
     */
    public void setNativeRendererLoaded(boolean loaded) {
        mNativeRendererLoaded = loaded;
    }

    public int getMaxBitmapSize() {
        int size = Math.min(MAX_BITMAP_WIDTH, MAX_BITMAP_HEIGHT);
        return mNativeRendererLoaded ? size : Math.min(size, DEFAULT_MAX_BITMAP_SIZE);
    }
}
