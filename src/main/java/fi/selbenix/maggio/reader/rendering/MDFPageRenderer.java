package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

/**
 * Java entry point to the native MDF renderer. The native method draws into a bitmap allocated
 * here.
 */
public class MDFPageRenderer {
   static {
        System.loadLibrary("maggio_native");
    }

    /**
     * @param mdfDataPath           .mdf file
     * @param textBitmapStorePath   .store file containing bitmaps for current page
     * @param textStoreFilePath     path to the file containing the text metadata
     * @param commonBitmapStorePath path of the bitmaps common to the Issue
     * @return the rendered bitmap, or null if native rendering failed
     */
    public static Bitmap renderPage(String mdfDataPath, String textBitmapStorePath, String textStoreFilePath, String commonBitmapStorePath, int destWidth, int destHeight) {
        Bitmap outputBitmap = null;

        // The ordinal of this config tells native code the pixel layout. The config passed to
        // createBitmap and the ordinal must come from the same value.
        Bitmap.Config color_mode_format = Bitmap.Config.RGB_565;

        // Allocates 2 bytes per pixel before rendering. For example, 1536x2048 is 6,291,456 bytes
        // (6 MiB). An OutOfMemoryError here is handled in ImageRenderOperation.doOperation.
        outputBitmap = Bitmap.createBitmap(destWidth, destHeight, color_mode_format);

        // On failure the allocated bitmap is dropped and null is returned. ImageRenderOperation
        // reports that as an error.
        if (!renderPage(outputBitmap, mdfDataPath, textBitmapStorePath, textStoreFilePath, commonBitmapStorePath, destWidth, destHeight, color_mode_format.ordinal())) {
            outputBitmap = null;
        }

        return outputBitmap;
    }

    /**
     * @param bitmap                The bitmap to be rendered into.
     * @param mdfDataPath           .mdf file
     * @param textBitmapStorePath   .store file containing bitmaps for current page
     * @param textStoreFilePath     path to the file containing the text metadata
     * @param commonBitmapStorePath path of the bitmaps common to the Issue
     * @param colorModeFormat       ordinal of the bitmap's Bitmap.Config
     * @return true if rendering succeeded
     */
    public static native boolean renderPage(Bitmap bitmap, String mdfDataPath, String textBitmapStorePath,
                                             String textStoreFilePath, String commonBitmapStorePath,
                                             int destWidth, int destHeight, int colorModeFormat);

}
