/*
 * Runs one page image render and wraps either the bitmap or a failure exception in
 * OperationResults. Thumbnails and pages not stored as VP9 are decoded from their image file,
 * either sampled to the requested size or as one tile rect. Full-size VP9 pages are rendered
 * natively from the issue's mdf and store files. The cache and tile rect are not constructor
 * arguments: they are read from the ImageRenderJob that ImageRenderQueue attaches as user info
 * before queuing, so an instance cannot run without that job.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.IOException;

public class ImageRenderOperation extends Operation {
    private PageOrientation mPageOrientation;
    private int mWidth;
    private int mHeight;
    /**
     * Image purpose flags; ImagePurpose decides from them whether the thumbnail path is taken.
     */
    private int mPurpose;

    public ImageRenderOperation(PageOrientation pageOrientation, int width, int height, int purpose) {
        super(true);
        mPageOrientation = pageOrientation;
        mWidth = width;
        mHeight = height;
        mPurpose = purpose;
    }

    @Override
    protected OperationResults doOperation() {
        OperationResults result;
        try {
            Bitmap bitmap;
            boolean isThumbnail = ImagePurpose.isSizeThumbnail(mPurpose);

            boolean isVP9 = mPageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.VP9;

            // Thumbnails always come from image files, even for VP9 pages; only full-size VP9
            // renders go through the native renderer.
            if (isThumbnail || !isVP9) {
                bitmap = loadBitmap(isThumbnail, getImageCache());
            } else {
                bitmap = renderVp9Bitmap(mPageOrientation, mWidth, mHeight);
            }
            // Both paths can yield null, from a failed decode or a failed native render, and that
            // is reported as a failure rather than as a result.
            if (bitmap == null) {
                return new OperationResults(new Exception("null bitmap decoded"));
            }
            result = new OperationResults(bitmap);
        } catch (Exception e) {
            Log.error("Exception while rendering bitmap", e);
            result = new OperationResults(new Exception("Exception while rendering bitmap"));
        } catch (OutOfMemoryError oom) {
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
            Log.error("OOM while rendering bitmap, cleared caches", oom);
            result = new OperationResults(new Exception("Out of memory while rendering bitmap"));
        }
        return result;
    }

    private static Bitmap renderVp9Bitmap(PageOrientation pageOrientation, int width, int height) {
        PageFileReference pageFileReference = pageOrientation.getPageFileReference();
        File issueBasePath = pageOrientation.getPage().getIssue().getIssueBasePath();
        String mdfPath = new File(issueBasePath, pageFileReference.getMdfPath()).getAbsolutePath();
        String bitmapStorePath = new File(issueBasePath, pageFileReference.getBitmapStorePath()).getAbsolutePath();
        String textStorePath = new File(issueBasePath, pageFileReference.getTextStorePath()).getAbsolutePath();
        String commonBitmapStorePath;

        // Without a common store path, the issue base directory itself is handed to the native
        // renderer.
        if (pageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null){
            commonBitmapStorePath = new File(issueBasePath, pageOrientation.getPage().getIssue().getCommonBitmapStorePath()).getAbsolutePath();
        } else {
            commonBitmapStorePath = issueBasePath.getAbsolutePath();
        }

        return ImageRenderQueue.drawBitmapScaled(mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, width, height);
    }

    private Bitmap loadBitmap(boolean isThumbnail, ImageCache imageCache) throws IOException {
        File imageFile = ImageRenderQueue.resolveImageFile(mPageOrientation, mWidth, mHeight, isThumbnail);
        String absolutePath = imageFile.getAbsolutePath();

        Bitmap bitmap;
        Rect rect = getRect();
        // A null rect means the whole page: it is decoded in RGB_565 and sampled toward the
        // requested size. Full-size pages are then scaled to exactly mWidth by mHeight, while
        // thumbnails keep the sampled size.
        if (rect == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapUtils.decodeSampledBitmapFromFile(absolutePath, mWidth, mHeight, imageCache, opts);
            if (bitmap == null) {
                bitmap = null;
            } else if (!isThumbnail) {
                bitmap = ImageRenderQueue.drawBitmapScaled(bitmap, mWidth, mHeight, true);
            }
        } else {
            Log.debug("decoding region: " + rect);
            // Tile renders decode only the rect's area, and this method applies no further scaling
            // to it.
            bitmap = BitmapUtils.decodeBitmapRegionFromFile(absolutePath, rect, imageCache);
        }
        return bitmap;
    }

    @Override
    public String getIssueID() {
        return getIssue().getID();
    }

    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @Override
    public int getPageIndex() {
        return getPage().getIndexInIssue();
    }

    @Override
    public Page getPage() {
        return mPageOrientation.getPage();
    }

    @Override
    public int getIntraPagePriority() {
        return 0;
    }

    @Override
    public Issue.Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }

    ImageCache getImageCache() {
        // Throws ClassCastException unless the user info is the ImageRenderJob set by
        // ImageRenderQueue.startJob.
        return ((ImageRenderQueue.ImageRenderJob)getUserInfo()).imageCache;
    }

    Rect getRect() {
        return ((ImageRenderQueue.ImageRenderJob)getUserInfo()).rect;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        // Inserts the size two characters before the end of the base description.
        buffer.insert(buffer.length() - 2, ", size=(" + mWidth + ", " + mHeight + ")");
        return buffer.toString();
    }
}
