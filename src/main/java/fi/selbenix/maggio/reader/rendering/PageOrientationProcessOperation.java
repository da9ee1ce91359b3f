/*
 * Renders and saves the JPEG thumbnails for one page orientation as a queued operation. The
 * constructor picks how page pixels are obtained: no bitmap provider for VP9 page files, an ad
 * provider for loaded ad pages, and a regular page provider otherwise. doOperation resolves the
 * issue's base directory and processThumbnails writes each thumbnail beneath it, then marks the
 * orientation as processed. The remaining overrides expose the page's issue, index and orientation
 * taken from the wrapped page orientation.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.support.v4.util.AtomicFile;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.bitmaps.AdPageBitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.BitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.PageBitmapProvider;
import fi.selbenix.maggio.reader.util.IOUtils;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PageOrientationProcessOperation extends Operation {

    private final BitmapProvider mBitmapProvider;
    private final PageOrientation mPageOrientation;

    public PageOrientationProcessOperation(PageOrientation pageOrientation) {
        // Ad pages are passed to the superclass as not required; every other page is required.
        this(pageOrientation, !pageOrientation.getPage().isAdPage()); // Only non-ad pages are required.
    }

    private PageOrientationProcessOperation(PageOrientation pageOrientation, boolean required) {
        super(required);

        mPageOrientation = pageOrientation;

        // mBitmapProvider stays null for VP9 files, which is safe only because processThumbnails
        // checks the same file reference type and then renders from the store paths instead of
        // calling the provider.
        if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.VP9) {
            mBitmapProvider = null;
        } else if (pageOrientation.getPage().isAdPage() && pageOrientation.getPage().isAdLoaded()) {
            mBitmapProvider = new AdPageBitmapProvider(pageOrientation);
        } else {
            mBitmapProvider = new PageBitmapProvider(pageOrientation);
        }
    }

    @Override
    protected OperationResults doOperation() {
        File issueBaseDir = mPageOrientation.getPage().getIssue().getIssueBasePath();
        return processThumbnails(mPageOrientation, issueBaseDir);
    }

    private OperationResults processThumbnails(PageOrientation pageOrientation, File issueBasePath) {
        // The processed flag is set only after every thumbnail is written, so a failure partway
        // through leaves it false and a later run regenerates all thumbnails.
        if (!pageOrientation.areThumbnailsProcessed()) {
            Bitmap scaledBitmap;

            for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                if (mPageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.VP9) {
                    Size scaledSize = thumbnail.getSize();
                    PageFileReference pageFile = mPageOrientation.getPageFileReference();
                    File baseIssuePath = mPageOrientation.getPage().getIssue().getIssueBasePath();
                    String mdfFile = new File(baseIssuePath, pageFile.getMdfPath()).getAbsolutePath();
                    String bitmapstore = new File(baseIssuePath, pageFile.getBitmapStorePath()).getAbsolutePath();
                    String textstore = new File(baseIssuePath, pageFile.getTextStorePath()).getAbsolutePath();
                    String commonBitampStorePath;

                    // The common bitmap store path is resolved against the issue base directory;
                    // without one, the base directory itself is used.
                    if (mPageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null) {
                        commonBitampStorePath = new File(baseIssuePath, mPageOrientation.getPage().getIssue().getCommonBitmapStorePath()).getAbsolutePath();
                    } else {
                        commonBitampStorePath = baseIssuePath.getAbsolutePath();
                    }

                    scaledBitmap = ImageRenderQueue.drawBitmapScaled(mdfFile, bitmapstore, textstore, commonBitampStorePath, (int) scaledSize.width, (int) scaledSize.height);
                } else {
                    // The provider is asked for a bitmap for each thumbnail in turn; a null result
                    // stops the whole operation.
                    Bitmap bitmap = mBitmapProvider.getBitmap();

                    if (bitmap == null) {
                        // something failed badly. Abort the operation.
                        return new OperationResults(new Exception("decoding image returned null"));
                    }

                    // Unlike the VP9 branch, which draws at the thumbnail's size directly, the
                    // provider works out the target size from the decoded bitmap and the thumbnail
                    // size.
                    Size scaledSize = mBitmapProvider.getScaledSize(bitmap, thumbnail.getSize());
                    scaledBitmap = ImageRenderQueue.drawBitmapScaled(bitmap, (int) scaledSize.width, (int) scaledSize.height, false);
                }

                File thumbnailFile = new File(issueBasePath, thumbnail.getFileReference().getFilePath());
                // Any existing thumbnail is removed before the new one is written.
                if (thumbnailFile.exists()) {
                    thumbnailFile.delete();
                }

                final AtomicFile atomicFile = new AtomicFile(thumbnailFile);
                FileOutputStream fos = null;
                try {
                    fos = atomicFile.startWrite();
                    // Thumbnails are always encoded as JPEG at quality 90.
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    atomicFile.finishWrite(fos);
                } catch (IOException e) {
                    Log.error(e);
                    // On a write error the partial atomic write is abandoned, and the operation
                    // returns a failed result.
                    IOUtils.failSilently(atomicFile, fos);
                    // something failed badly. Abort the operation.
                    return new OperationResults(new Exception(e));
                }
            }

            pageOrientation.setThumbnailsProcessed(true);
        }

        // Success is reported as a result holding a plain Object; this result is also returned
        // when the thumbnails were already processed.
        return new OperationResults(new Object());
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
        // All operations of this kind report the same intra-page priority.
        return 0;
    }

    @Override
    public Issue.Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        // The page file path is inserted before the last two characters of the superclass string,
        // so that string must be at least two characters long, or insert throws
        // StringIndexOutOfBoundsException.
        sb.insert(sb.length() - 2, ", pageFile='" + mPageOrientation.getPageFileReference().getFilePath() + "'");
        return sb.toString();
    }


}
