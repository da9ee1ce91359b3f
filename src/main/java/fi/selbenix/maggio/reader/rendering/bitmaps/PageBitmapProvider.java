/*
 * Supplies the thumbnail source for a regular page by resolving the page file reference against
 * the issue base path, decoding that file once and keeping the result.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

import java.io.File;

/**
 * Decodes the page image of a page orientation from the issue's extracted contents, once.
 */
public class PageBitmapProvider implements BitmapProvider {
    private final PageOrientation mPageOrientation;
    private Bitmap mBitmap;

    public PageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        if (mBitmap == null) {
            File file = new File(mPageOrientation.getPage().getIssue().getIssueBasePath(),
                    mPageOrientation.getPageFileReference().getFilePath());
            // decodeFile returns null when the file is missing or can't be decoded; null is not
            // kept, so the next call tries again.
            mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return mBitmap;
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size thumbnailSize) {
        return new Size(bitmap.getWidth(), bitmap.getHeight()).scaleToFitInSize(thumbnailSize);
    }
}
