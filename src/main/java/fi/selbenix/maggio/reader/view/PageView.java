package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

/**
 * Shows one page: it asks the render queue for the page image at its image size and shows it, or
 * the tiles of it when the size is past the canvas limits. The bitmaps it shows are retained until
 * they are replaced. An ad page read interactively is shown through an AdView laid over it. The
 * page's MRAID overlays are held here and told when the page appears and disappears.
 */
@SuppressLint("ViewConstructor")
public class PageView extends TilingImageView implements ImageRenderQueue.RenderListener {
    private final ImageRenderQueue mRenderQueue;

    private PageViewModel mPage;
    private Issue.Orientation mPageOrientation;
    private Issue.Orientation mSpreadOrientation;
    private boolean mInteractive;

    private IntSize mImageSize;
    private int mImagePurpose;

    private ReferenceCount<Bitmap> mBitmap;
    private final ArrayList<ReferenceCount<Bitmap>> mTileBitmaps = new ArrayList<>();

    private ArrayList<MraidWebViewWrapper> mWebViewWrappers;
    private AdView mAdView;
    private boolean mAppeared;

    public PageView(Context context, ImageRenderQueue renderQueue) {
        super(context);
        mRenderQueue = renderQueue;
        setScaleType(ScaleType.FIT_XY);
    }

    public void set(PageViewModel page, Issue.Orientation pageOrientation, Issue.Orientation spreadOrientation,
                    boolean interactive) {
        if (page != mPage || pageOrientation != mPageOrientation || interactive != mInteractive) {
            // What was shown belongs to another page; the image is asked again at the next size.
            clearContent();
            mImageSize = null;
        }
        mPage = page;
        mPageOrientation = pageOrientation;
        mSpreadOrientation = spreadOrientation;
        mInteractive = interactive;
    }

    public PageViewModel getPage() {
        return mPage;
    }

    public Issue.Orientation getPageOrientation() {
        return mPageOrientation;
    }

    public Issue.Orientation getSpreadOrientation() {
        return mSpreadOrientation;
    }

    public IntSize getImageSize() {
        return mImageSize;
    }

    public void setImageSize(IntSize size, int imagePurpose) {
        if (size != null) {
            setImageSize(size.width, size.height, imagePurpose);
        }
    }

    public void setImageSize(int width, int height, int imagePurpose) {
        if (mImageSize != null && mImageSize.equals(width, height) && mImagePurpose == imagePurpose) {
            return;
        }
        mImageSize = new IntSize(width, height);
        mImagePurpose = imagePurpose;
        updateImage();
    }

    /**
     * The thumbnail that fits the page in a grid cell of the spread's orientation.
     */
    public Size optimalThumbnailSize() {
        return (mPage != null && mSpreadOrientation != null) ? mPage.thumbnailSizeForSpreadOrientation(mSpreadOrientation) : null;
    }

    /**
     * Asks for the page image at the current size. The image shown stays until the new one comes.
     */
    public void updateImage() {
        if (mPage == null || mPageOrientation == null || mImageSize == null || mImageSize.width <= 0 || mImageSize.height <= 0) {
            return;
        }

        if (mInteractive && mPage.isAdPage()) {
            showAd();
            return;
        }

        mRenderQueue.cancelRenderings(this);
        mRenderQueue.renderImage(this, mPage.getPageOrientation(mPageOrientation), mImageSize, mImagePurpose);
    }

    @Override
    public void onRenderImage(PageOrientation pageOrientation, int width, int height, ReferenceCount<Bitmap> bitmap,
                              int imagePurpose, boolean synchronous, Rect rect) {
        // A late answer for another page or purpose is dropped.
        if (bitmap == null || mPage == null || pageOrientation != mPage.getPageOrientation(mPageOrientation) || imagePurpose != mImagePurpose) {
            return;
        }

        bitmap.retain();
        if (rect == null) {
            ReferenceCount<Bitmap> previous = mBitmap;
            mBitmap = bitmap;
            clearTileBitmaps();
            setImageBitmap(bitmap.get());
            if (previous != null) {
                previous.release();
            }
        } else {
            setFullSize(width, height);
            mTileBitmaps.add(bitmap);
            addTile(rect, bitmap.get(), true);
        }
    }

    private void showAd() {
        if (mAdView != null) {
            return;
        }
        AdView adView = new AdView(getContext());
        if (mPage.getSlotAdFlight() != null) {
            adView.configure(mPage.getSlotAdFlight(), null);
        } else {
            Ad ad = Maggio.getInstance().getAdManager().getAd(mPage.getAdID(), mPage.getIssue().getAdsContainerPath());
            if (ad == null) {
                Log.warn("Ad '" + mPage.getAdID() + "' is not loaded.");
                return;
            }
            adView.configure(ad, null);
        }
        mAdView = adView;
        // The ad lies over this page in the same parent, where onLayout places it.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).addView(mAdView);
        }
        if (mAppeared) {
            mAdView.didAppear();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdView != null) {
            mAdView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            mAdView.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap limits are known only from a canvas that draws.
        if (!MaggioGlobals.CANVAS.isInitialized()) {
            MaggioGlobals.CANVAS.setMaxBitmapSize(canvas.getMaximumBitmapWidth(), canvas.getMaximumBitmapHeight());
        }
        super.onDraw(canvas);
    }

    public ArrayList<MraidWebViewWrapper> getWebViewWrappers() {
        return mWebViewWrappers;
    }

    public void setWebViewWrappers(ArrayList<MraidWebViewWrapper> webViewWrappers) {
        mWebViewWrappers = webViewWrappers;
        if (mAppeared && webViewWrappers != null) {
            for (MraidWebViewWrapper wrapper : webViewWrappers) {
                wrapper.didAppear();
            }
        }
    }

    /**
     * Pages carry no link data that the reader can read, so no touch is taken from the spread.
     */
    public boolean handlesLinks() {
        return false;
    }

    public void onSpreadViewTouchEvent(MotionEvent event) {
    }

    public void didAppear() {
        if (mAppeared) {
            return;
        }
        mAppeared = true;
        if (mAdView != null) {
            mAdView.didAppear();
        }
        if (mWebViewWrappers != null) {
            for (MraidWebViewWrapper wrapper : mWebViewWrappers) {
                wrapper.didAppear();
            }
        }
    }

    public void didDisappear() {
        if (!mAppeared) {
            return;
        }
        mAppeared = false;
        if (mAdView != null) {
            mAdView.didDisappear();
        }
        if (mWebViewWrappers != null) {
            for (MraidWebViewWrapper wrapper : mWebViewWrappers) {
                wrapper.didDisappear();
            }
        }
    }

    /**
     * Stops the renderings and lets go of the ad and the overlays.
     */
    public void dispose() {
        didDisappear();
        mRenderQueue.cancelRenderings(this);
        disposeAd();
        if (mWebViewWrappers != null) {
            for (MraidWebViewWrapper wrapper : mWebViewWrappers) {
                wrapper.dispose();
            }
            mWebViewWrappers = null;
        }
    }

    /**
     * Lets go of the page and the bitmaps shown.
     */
    public void recycle() {
        dispose();
        clearContent();
        mPage = null;
        mImageSize = null;
    }

    private void clearContent() {
        mRenderQueue.cancelRenderings(this);
        disposeAd();
        setImageDrawable(null);
        clearTileBitmaps();
        if (mBitmap != null) {
            mBitmap.release();
            mBitmap = null;
        }
    }

    private void clearTileBitmaps() {
        clearTiles(true);
        for (ReferenceCount<Bitmap> tile : mTileBitmaps) {
            tile.release();
        }
        mTileBitmaps.clear();
    }

    private void disposeAd() {
        if (mAdView != null) {
            if (mAdView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            }
            mAdView.dispose();
            mAdView = null;
        }
    }
}
