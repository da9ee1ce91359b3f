/*
 * Loads an ad page's placeholder bitmap through AdManager on first request, keyed by the page's ad
 * ID and the issue's ads container, and sizes thumbnails from the bitmap's own pixels.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

/**
 * The placeholder image of a loaded ad page, from the issue's ads container.
 */
public class AdPageBitmapProvider implements BitmapProvider {
    private final PageOrientation mPageOrientation;
    private Bitmap mBitmap;

    public AdPageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        // A null result is not cached, so each later call asks again.
        if (mBitmap == null) {
            Issue issue = mPageOrientation.getPage().getIssue();
            mBitmap = AdManager.getPlaceholderImage(mPageOrientation.getPage().getAdID(), issue.getAdsContainerPath(),
                    mPageOrientation.getOrientation() == Issue.Orientation.PORTRAIT);
        }
        return mBitmap;
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size thumbnailSize) {
        return new Size(bitmap.getWidth(), bitmap.getHeight()).scaleToFitInSize(thumbnailSize);
    }
}
