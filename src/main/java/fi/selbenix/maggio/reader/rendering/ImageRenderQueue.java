/*
 * Schedules page image renders, merges duplicate requests and delivers reference-counted bitmaps
 * to weakly held listeners. A public request first clamps its size on a background HandlerThread.
 * On the main handler it then checks the memory cache, splits sizes beyond the canvas limit into
 * tiles, and either joins an identical pending job or creates an ImageRenderJob and hands an
 * ImageRenderOperation to the RuleEngine. Completion and failure callbacks hop back to the main
 * handler, which caches the bitmap, drops the job from mJobs and notifies the listeners still
 * alive.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.util.BitmapTiler;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageRenderQueue implements Operation.Listener {
    private Handler mMainThreadHandler;
    private Handler mBackgroundThreadHandler;
    private RuleEngine mRuleEngine;

    /**
     * Called with a null bitmap on failure, and synchronous is true only for memory-cache hits
     * delivered inside the request. The reference is released right after the call returns, so a
     * listener that keeps the bitmap must hold its own count.
     */
    public interface RenderListener {
        void onRenderImage(PageOrientation pageOrientation, int width, int height, ReferenceCount<Bitmap> bitmap,
                           int imagePurpose, boolean synchronous, Rect rect);
    }

    /**
     * Bookkeeping for one pending render, shared between the queue and its operation through user
     * info. Listeners are held weakly so a request alone does not keep a listener alive.
     * isCancelled lets a late completion be dropped after the job has left mJobs.
     */
    static class ImageRenderJob {
        PageOrientation pageOrientation;
        int width;
        int height;

        int imagePurpose;
        ArrayList<WeakReference<RenderListener>> listeners;
        Operation operation;
        boolean isCancelled;
        String cacheKey;
        ImageCache imageCache;
        Rect rect;
    }

    /**
     * Pending jobs, searched linearly to merge duplicate requests; a job leaves the list when it
     * completes, fails, or loses its last listener.
     */
    private ArrayList<ImageRenderJob> mJobs;

    public ImageRenderQueue(RuleEngine ruleEngine) {
        this(ruleEngine, null);
    }

    public ImageRenderQueue(RuleEngine ruleEngine, ImageCache thumbnailCache) {
        mRuleEngine = ruleEngine;

        mJobs = new ArrayList<ImageRenderJob>();

        final HandlerThread handlerThread = new HandlerThread(this.toString());
        handlerThread.start();
        mBackgroundThreadHandler = new Handler(handlerThread.getLooper());
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // the queue must be built on the thread that is to own job bookkeeping and receive
        // listener callbacks.
        mMainThreadHandler = new Handler();
    }

    protected static Bitmap drawBitmapScaled(Bitmap sourceBitmap, int destWidth, int destHeight, boolean recyclable) {
        return ImagePageRenderer.renderPage(sourceBitmap, destWidth, destHeight, recyclable);
    }

    protected static Bitmap drawBitmapScaled(String mdfPath, String bitmapStorePath, String textBitmapStorePath,
                                             String commonBitmapStorePath, int destWidth, int destHeight) {
        return MDFPageRenderer.renderPage(mdfPath, bitmapStorePath, textBitmapStorePath, commonBitmapStorePath, destWidth, destHeight);
    }

    /**
     * Returns null when no relative path is resolved; otherwise the path is taken relative to the
     * issue base directory.
     */
    static File resolveImageFile(PageOrientation pageOrientation, int width, int height, boolean thumbnail) {
        String path = resolveRelativeImageFilename(pageOrientation, width, height, thumbnail);
        if (path == null) {
            return null;
        }

        return new File(pageOrientation.getPage().getIssue().getIssueBasePath(), path);
    }

    /**
     * Example: guid G, orientation int 1, size 800 by 1200 and purpose 4 with no rect give
     * G1:800:1200:4. A tile rect appends :left:top:right:bottom, so each tile gets its own cache
     * entry.
     */
    static String makeCacheKey(PageOrientation pageOrientation, int width, int height, int imagePurpose, Rect rect) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(pageOrientation.getPage().getGuid());
        stringBuilder.append(pageOrientation.getOrientation().toInt());
        stringBuilder.append(':');
        stringBuilder.append(width).append(':').append(height).append(':').append(imagePurpose);
        if (rect != null) {
            stringBuilder.append(':').append(rect.left).append(':').append(rect.top).append(':').append(rect.right)
                    .append(':').append(rect.bottom);
        }
        return stringBuilder.toString();
    }

    static String resolveRelativeImageFilename(PageOrientation pageOrientation, int width, int height,
                                                       boolean thumbnail) {
        // ads can only be rendered as thumbnails
        if (pageOrientation.getPage().getAdID() != null && !thumbnail) {
            throw new IllegalArgumentException("cannot render full size image for ads");
        }

        String path;
        if (thumbnail) {
            Assertions.assertTrue(pageOrientation.areThumbnailsProcessed());
            Assertions.assertTrue(pageOrientation.getThumbnails().size() > 0);

            // Keeps the last thumbnail in list order that is at least the requested size in both
            // dimensions, not the first. With thumbnails 200x300 then 400x600, a 300x450 request
            // gets 400x600, and so does a 100x150 request, since both thumbnails fit and the later
            // one wins.
            path = null;
            for (Thumbnail thumb : pageOrientation.getThumbnails()) {
                if (width <= thumb.getSize().width && height <= thumb.getSize().height) {
                    path = thumb.getFileReference().getFilePath();
                }
            }

            // Nothing is large enough, for example 800x1200 with the list above, so the last
            // thumbnail is used.
            if (path == null) {
                path = pageOrientation.getThumbnails().get(pageOrientation.getThumbnails().size() - 1).getFileReference().getFilePath();
            }
        } else {
            path = pageOrientation.getPageFileReference().getFilePath();
        }
        return path;
    }

    static ImageCache resolveImageCache(int imagePurpose) {
        Maggio maggio = Maggio.getInstance();
        int cacheID = resolveImageCacheId(imagePurpose);
        return maggio.getImageCache(cacheID);
    }

    // 1: thumbnail cache, 2: cache for measured page images
    static int resolveImageCacheId(int imagePurpose) {
        return ImagePurpose.isSizeThumbnail(imagePurpose) ? 1 : 2;
    }

    /**
     * This takes two hops. The size check reads the file on the background thread, then the render
     * is issued on the main thread, where all job bookkeeping happens. Exceptions from the render
     * are logged and reported to the listener as a null bitmap.
     */
    public void renderImage(final RenderListener listener, final PageOrientation pageOrientation, final IntSize size,
                            final int imagePurpose) {
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Probing runs on the background thread because it may read the image file.
                final IntSize checkedSize = checkImageSize(pageOrientation, size,
                        ImagePurpose.isSizeThumbnail(imagePurpose));

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            renderImageWithCheckedSize(listener, pageOrientation, checkedSize, imagePurpose);
                        } catch (Exception e) {
                            Log.error(e);
                            // Exceptions from the main-thread step, such as the m2017 tiling
                            // refusal or the size checks, reach the listener as a null bitmap at
                            // the checked size.
                            listener.onRenderImage(pageOrientation, checkedSize.width, checkedSize.height, null,
                                    imagePurpose, false, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * If either requested dimension exceeds the source, the whole source size is returned rather
     * than an aspect-scaled one. Example: 2000x3000 against a 1500x2100 file gives 1500x2100, as
     * does 1000x3000, while 1000x1500 is kept. With no resolved file, the page's maximum zoomed
     * render size is the limit; an unreadable file leaves the request unchanged.
     */
    private IntSize checkImageSize(PageOrientation pageOrientation, IntSize size, boolean isThumbnail) {
        File imageFile = resolveImageFile(pageOrientation, size.width, size.height, isThumbnail);
        try {
            IntSize imageSize;
            if (imageFile == null) {
                imageSize = pageOrientation.getPage().maximumZoomedRenderSizeForOrientation(pageOrientation.getOrientation());
            } else {
                imageSize = BitmapUtils.decodeSizeFromBitmapFile(imageFile.getAbsolutePath());
            }

            return (size.width > imageSize.width || size.height > imageSize.height) ? imageSize : size;

        } catch (IOException e) {
            Log.error(e);
            return size;
        }
    }

    private void renderImageWithCheckedSize(final RenderListener listener, final PageOrientation pageOrientation,
                                            IntSize size, int imagePurpose) {
        // An uninitialized canvas gives no limit to test against, so the page is rendered whole.
        if (!MaggioGlobals.CANVAS.isInitialized() ||
                MaggioGlobals.CANVAS.isWithinMaxDimensions(size.width, size.height)) {
            renderImage(listener, pageOrientation, size.width, size.height, imagePurpose, null);
        } else {
            if (pageOrientation.getPage().getIssue().isM2017Variant()){
                throw new IllegalStateException("m2017 variant is not supported in this device");
            }
            // Tiles are at most half the page in each dimension and never beyond the canvas
            // maximum. Example: with a 4096x4096 maximum, a 5000x7000 page gives 2500x3500 tiles.
            int tileWidth = Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH, size.width / 2);
            int tileHeight = Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT, size.height / 2);

            BitmapTiler tiling = new BitmapTiler(size.width, size.height, tileWidth, tileHeight);

            for (Rect rect : tiling.allTiles()) {
                if (Log.isDebug()) {
                    Log.debug("submitting rect " + rect + " for decoding");
                }
                // Each tile becomes its own job with the full page size plus its rect, so the rect
                // alone tells tiles apart in the cache key and in job matching.
                renderImage(listener, pageOrientation, size.width, size.height, imagePurpose, rect);
            }
        }
    }

    private void renderImage(RenderListener listener, PageOrientation pageOrientation, int width, int height, int imagePurpose, Rect rect) {
        if (pageOrientation.getPage().getIssue().getIssueBasePath() == null) {
            throw new IllegalStateException("Issue must have base path");
        }
        if (width <= 0 || height <= 0) {
            throw new UnsupportedOperationException("Width and height must be more than zero (" + width + ", "
                    + height + ")");
        }

        ImageCache cache = resolveImageCache(imagePurpose);
        String key = makeCacheKey(pageOrientation, width, height, imagePurpose, rect);
        ReferenceCount<Bitmap> cachedBitmapReference = cache.getBitmapFromMemCache(key);

        if (cachedBitmapReference != null) {
            // A hit is delivered synchronously inside this call, and the cache's reference is
            // released as soon as the listener returns.
            listener.onRenderImage(pageOrientation, width, height, cachedBitmapReference, imagePurpose, true, rect);
            cachedBitmapReference.release();

            // logging
            cache.getStats().log(width, height, null, null, true, null);

        } else {
            // check existing jobs
            for (ImageRenderJob job : mJobs) {
                // Jobs match on the same PageOrientation instance, the same size, and equal or
                // both-null rects, and the same imagePurpose. The job.rect == rect test covers
                // the both-null case.
                if ((job.pageOrientation == pageOrientation)
                        && (job.imagePurpose == imagePurpose)
                        && (job.width == width)
                        && (job.height == height)
                        && (((job.rect != null && job.rect.equals(rect))) || job.rect == rect)) {

                    Log.debug("identical job already submitted");
                    // Listeners are compared by reference. A listener already on the job is not
                    // added twice, and cleared references are skipped rather than removed here.
                    for (WeakReference<RenderListener> existingListener : job.listeners) {
                        RenderListener renderListener = existingListener.get();
                        if (renderListener == null || renderListener != listener) {
                            continue;
                        }
                        // found the listener, return
                        return;
                    }
                    // not found, add to job listeners, so we'll get updates
                    job.listeners.add(new WeakReference<RenderListener>(listener));
                    // Joining an existing job starts no new operation; this listener is notified
                    // when that job finishes.
                    return;
                }
            }

            // thumbnails must have been processed before they can be rendered
            if (ImagePurpose.isSizeThumbnail(imagePurpose)) {
                // Checked before queuing, so a missing thumbnail list throws to the caller, which
                // reports a null bitmap, instead of failing inside the operation.
                if (!pageOrientation.areThumbnailsProcessed() || pageOrientation.getThumbnails() == null) {
                    throw new IllegalStateException("Thumbnails must exist");
                }
            }

            ImageRenderJob job = new ImageRenderJob();
            job.pageOrientation = pageOrientation;
            job.width = width;
            job.height = height;
            job.listeners = new ArrayList<>();
            job.listeners.add(new WeakReference<>(listener));
            job.imagePurpose = imagePurpose;
            job.cacheKey = key;
            job.imageCache = cache;
            job.rect = rect;
            // The job is listed before it starts, so a duplicate request arriving before
            // completion finds it.
            mJobs.add(job);

            startJob(job);
        }

        if (Log.isDebug()) {
            Log.debug(cache.getStats().dumpToString());
        }
    }

    /**
     * Must be called on the main handler's thread, because the first pass changes mJobs directly.
     */
    public void cancelRenderings(final RenderListener listener) {
        cancelRegisteredRenderings(listener);
        // Requests still waiting in the handler queues register after the call above, so the
        // cancellation is repeated once they have run.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelRegisteredRenderings(listener);
                    }
                });
            }
        });
    }

    /**
     * Removes the listener, and any cleared weak reference, from every pending job. A job left
     * with no listeners has its operation cancelled, is flagged for a completion already on its
     * way, and is dropped from mJobs, so a later identical request starts a new job.
     */
    private void cancelRegisteredRenderings(RenderListener listener) {
        ArrayList<ImageRenderJob> cancelledJobs = new ArrayList<>();
        for (ImageRenderJob job : mJobs) {
            for (int i = 0; i < job.listeners.size(); i++) {
                WeakReference<RenderListener> ref = job.listeners.get(i);
                RenderListener checkedListener = ref.get();
                if (checkedListener == null || checkedListener == listener) {
                    job.listeners.remove(ref);
                    // Steps back so the element that shifted into slot i is not skipped.
                    i--;

                    if (job.listeners.size() == 0) {
                        cancelledJobs.add(job);
                        job.operation.cancel();
                        job.isCancelled = true;
                        Log.info("Cancelling job " + job);
                    }
                }
            }
        }

        if (Log.isDebug()) {
            Log.debug("found " + cancelledJobs.size() + " jobs to be cancelled");
        }
        mJobs.removeAll(cancelledJobs);
    }

    private void startJob(ImageRenderJob job) {
        if (Log.isVerbose()) {
            Log.verbose("startJob, width: " + job.width + ", height: " + job.height + ", imagePurpose: "
                    + ImagePurpose.toString(job.imagePurpose) + ", pageIndex: "
                    + job.pageOrientation.getPage().getIndexInIssue());
        }
        ImageRenderOperation op = new ImageRenderOperation(job.pageOrientation, job.width, job.height, job.imagePurpose);
        op.setListener(this);
        // Must precede addOperation, because the operation reads its cache and rect from this job
        // and both completion callbacks cast user info back to ImageRenderJob.
        op.setUserInfo(job);
        job.operation = op;

        mRuleEngine.addOperation(op);
    }

    @Override
    public void operationDidFinish(Operation op, final Object result) {
        final Operation operation = op;
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = (Bitmap) result;
                ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();
                ImageCache cache = job.imageCache;
                String key = job.cacheKey;
                ReferenceCount<Bitmap> bitmapReference = null;
                if (key != null && cache != null) {
                    // Cached even when the job was cancelled, so a later request can hit the
                    // cache; the returned reference is the one handed to listeners.
                    bitmapReference = cache.addBitmapToCache(key, bitmap);
                }

                // Removing the job first means a request made from within a listener callback
                // cannot join this finished job.
                mJobs.remove(job);

                if (job.isCancelled) {
                    if (bitmapReference != null) {
                        bitmapReference.release();
                    }
                    return;
                }

                for (WeakReference<RenderListener> ref : job.listeners) {
                    RenderListener listener = ref.get();
                    if (listener != null) {
                        listener.onRenderImage(job.pageOrientation, job.width, job.height, bitmapReference,
                                job.imagePurpose, false, job.rect);
                    }
                }

                if (bitmapReference != null) {
                    bitmapReference.release();
                }
            }
        });
    }

    @Override
    public void operationDidFailWithError(Operation op, Exception e) {
        final Operation operation = op;
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();
                // Removed before the cancel check, so a failed job never lingers in the list.
                mJobs.remove(job);

                // Cancelled jobs already lost their last listener, so no one is told of the
                // failure.
                if (job.isCancelled) {
                    return;
                }

                // A null bitmap tells the listeners that the rendering failed.
                for (WeakReference<RenderListener> ref : job.listeners) {
                    RenderListener listener = ref.get();
                    if (listener != null) {
                        listener.onRenderImage(job.pageOrientation, job.width, job.height, null, job.imagePurpose, false, job.rect);
                    }
                }
            }
        });
    }
}
