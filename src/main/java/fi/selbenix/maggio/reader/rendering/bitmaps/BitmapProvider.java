package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.model.Size;

/**
 * Source bitmap of a page orientation for making its thumbnails.
 */
public interface BitmapProvider {
    /**
     * @return the source bitmap, or null when it can't be had
     */
    Bitmap getBitmap();

    /**
     * @return the size the bitmap is scaled to for a thumbnail of the given size
     */
    Size getScaledSize(Bitmap bitmap, Size thumbnailSize);
}
