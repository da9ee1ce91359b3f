/*
 * Shows one spread of an issue, with one or two page views, inside a zoomable container, and draws
 * a selection frame, a bookmark button and optional HTML overlays on top. set binds a spread model
 * and reuses existing page views in order, creating or removing views so their count matches the
 * spread's pages, then configures overlays and buttons and requests layout. Layout runs on two
 * levels: the outer view sizes the container and derives the zoom range, while the inner container
 * places each page at the frame the spread model gives and reports their union as the content
 * rect. Zoom callbacks raise page image sizes for the length of a gesture and restore them
 * afterwards. Touches are also forwarded, converted to page coordinates, to pages that handle
 * links, and the mAppeared flag turns repeated didAppear or didDisappear calls into no-ops and
 * gates zooming.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import fi.selbenix.ads.DoubleTapListener;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class SpreadView extends ZoomView {
    /**
     * Bound spread; it is null until set is first called, so getSpread and toString may see null.
     */
    private SpreadViewModel mSpread;
    private Issue.Orientation mOrientation;
    /**
     * True between didAppear and didDisappear; canBeZoomed also requires it.
     */
    private boolean mAppeared;
    private boolean mInteractive;

    /**
     * Page image sizes saved by onZoomingBegan and put back by onZoomingEnded; null outside a zoom
     * gesture or when that side has no page view.
     */
    private IntSize mPreZoomLeftPageImageSize;
    private IntSize mPreZoomRightPageImageSize;

    /**
     * Passed to frameForPage as the one-page flag, with its negation as the two-page flag, so
     * toggling it changes every page frame.
     */
    private boolean mForceOnePageLayout;
    /**
     * Set by set so the next layout pass runs even if bounds didn't change; only an unzoomed outer
     * layout clears it.
     */
    private boolean mForceLayout;

    private View mButtonsContainer;

    private Paint mSelectedFramePainter = new Paint();
    private boolean mSelected = false;
    /**
     * Tint for the selection frame and for the bookmark button of a bookmarked spread; 0 when
     * built with the two-argument constructor.
     */
    private int mSelectedColor;

    /**
     * Base image purpose, combined with a normal or thumbnail size marker whenever a page image
     * size is set.
     */
    private int mImagePurpose;

    /**
     * Page views for the spread model's left and right pages; each is null when the model's left
     * or right page matches none of its pages.
     */
    private PageView mLeftPageView;
    private PageView mRightPageView;
    /**
     * All page views in the spread's page order; replaced on each set and nulled by recycle.
     */
    private ArrayList<PageView> mPageViews;
    private ZoomContainerView mZoomContainerView;

    private ImageButton mBookmarksButton;
    private ImageButton mShareButton;

    private final DisplayMetrics mDisplayMetrics;
    /**
     * A null gateway disables bookmarks, because areBookmarksEnabled checks only for null, and the
     * bookmark button is then hidden.
     */
    private BookmarksGateway mBookmarksGateway;


    /**
     * Uses selected color 0 and no bookmarks gateway, so no bookmark button appears.
     */
    public SpreadView(Context context, int imagePurpose) {
        this(context, imagePurpose, 0, null);
    }

    public SpreadView(Context context, int imagePurpose, int selectedColor, BookmarksGateway bookmarksGateway) {
        super(context);

        mImagePurpose = imagePurpose;
        mSelectedColor = selectedColor;
        mBookmarksGateway = bookmarksGateway;

        // The container fills this view and is handed to ZoomView as the zoomed view; page views
        // are added to it, not to this view.
        mZoomContainerView = new ZoomContainerView(context);
        mZoomContainerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mZoomContainerView);
        setZoomedView(mZoomContainerView);

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            setBackgroundColor(0xff00ff88);
            mZoomContainerView.setBackgroundColor(0xffff0000);
        }

        mDisplayMetrics = getResources().getDisplayMetrics();

        // Inflated without a parent and added directly to this view, so the buttons sit beside the
        // zoomed container rather than inside it.
        mButtonsContainer = inflate(context, R.layout.spread_buttons, null);
        addView(mButtonsContainer);
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        requestLayout();
    }

    @Override
    public String toString() {
        SpreadViewModel spread = getSpread();
        return super.toString() + "{ spreadIndex = " + (spread != null ? spread.getIndexInIssue() : "unknown") + " }";
    }

    public void setForceOnePageLayout(boolean forceOnePageLayout) {
        if (mForceOnePageLayout != forceOnePageLayout) {
            mForceOnePageLayout = forceOnePageLayout;
            // isInLayout exists only from API 18 (JELLY_BEAN_MR2), so older versions always
            // request layout, while newer ones skip the request during a running layout pass.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !isInLayout()) {
                requestLayout();
            }
        }
    }

    public void set(SpreadViewModel spread, Issue.Orientation orientation, boolean interactive) {
        if (Log.isDebug()) {
            Log.debug("set, spread: " + spread);
        }

        // Rebinding the same spread object with the same orientation and interactivity is a no-op;
        // any single difference rebinds everything.
        if (!(mSpread != spread || mOrientation != orientation || mInteractive != interactive)) {
            return;
        }

        mSpread = spread;
        mOrientation = orientation;
        mInteractive = interactive;

        setClickable(mInteractive);

        // A forced page orientation from the spread overrides the given one for page images and
        // overlays, while mOrientation still goes to each page as its spread orientation.
        Issue.Orientation pageOrientation = mOrientation;
        if (mSpread.hasForcedPageOrientation()) {
            pageOrientation = mSpread.getForcedPageOrientation();
        }

        // Copy of the current views; reused ones are taken from its front, so whatever remains
        // after the loop gets removed.
        ArrayList<PageView> oldPageViews = null;
        if (mPageViews != null) {
            oldPageViews = new ArrayList<>();
            for (PageView pageView : mPageViews) {
                oldPageViews.add(pageView);
            }
        }

        PageView leftPageView = null;
        PageView rightPageView = null;

        mLeftPageView = null;
        mRightPageView = null;

        ArrayList<PageView> pageViews = new ArrayList<>();
        for (PageViewModel page : mSpread.getPages()) {
            PageView pageView;

            boolean needsAdding;

            // Reuse goes in order: with two old views and a one-page spread, the first old view
            // shows the new page and the second is removed; with no old views every page gets a
            // new view.
            if (oldPageViews == null || oldPageViews.size() <= 0) {
                pageView = new PageView(getContext(), Maggio.getInstance().getImageRenderQueue());
                needsAdding = true;

            } else {
                pageView = oldPageViews.get(0);
                oldPageViews.remove(0);

                needsAdding = false;
            }

            pageView.set(page, pageOrientation, mOrientation, mInteractive);
            pageView.setBackgroundColor(0xffffffff);

            if (mSpread.getLeftPage() == page) {
                mLeftPageView = pageView;
                // These locals stay non-null only for reused views, which need an explicit image
                // refresh below; new views are added to the container instead.
                leftPageView = needsAdding ? null : pageView;

            } else if (mSpread.getRightPage() == page) {
                mRightPageView = pageView;
                rightPageView = needsAdding ? null : pageView;
            }

            pageViews.add(pageView);

            if (needsAdding) {
                mZoomContainerView.addView(pageView);
            }

            // A non-interactive spread drops all auxiliary views, so thumbnails show no overlays.
            if (interactive) {
                configureOverlay(pageOrientation, page, pageView);
            } else {
                removeAllAuxiliaryViews();
            }
        }

        // Views that were not reused are told they disappeared before they leave the container.
        if (oldPageViews != null) {
            for (PageView pageView : oldPageViews) {
                pageView.didDisappear();
                mZoomContainerView.removeView(pageView);
            }
        }

        // If we reused page view, we need to make sure page image is updated, otherwise may show
        // the old page content.
        if (leftPageView != null) {
            mLeftPageView.updateImage();
        }

        if (rightPageView != null) {
            mRightPageView.updateImage();
        }

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            if (mLeftPageView != null) {
                mLeftPageView.setBackgroundColor(0xff8f7845);
            }
            if (mRightPageView != null) {
                mRightPageView.setBackgroundColor(0xff45788f);
            }
        }

        mPageViews = pageViews;
        // Makes the next outer and inner onLayout passes re-place the pages even when this view's
        // bounds are unchanged.
        mForceLayout = true;

        configureButtons();

        // Same API 18 guard as in setForceOnePageLayout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !isInLayout()) {
            requestLayout();
        }
    }

    /**
     * Looks the buttons up on every call and reads bookmark state from the gateway each time, so
     * rebinding to another spread updates the tint.
     */
    private void configureButtons() {
        mBookmarksButton = (ImageButton) mButtonsContainer.findViewById(R.id.bookmarkButton);

        if (!areBookmarksEnabled()) {
            mBookmarksButton.setVisibility(View.GONE);

        } else {
            mBookmarksButton.setVisibility(View.VISIBLE);
            // A bookmarked first page tints the icon with the selected color; otherwise the filter
            // is cleared.
            if (isBookmark()) {
                mBookmarksButton.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                mBookmarksButton.clearColorFilter();
            }
            configureBookmarkClickListener(mBookmarksButton);
        }

        mShareButton = (ImageButton) mButtonsContainer.findViewById(R.id.shareButton);

        // isShareEnabled returns false, so this branch always hides the share button.
        if (!isShareEnabled()) {
            mShareButton.setVisibility(View.GONE);

        } else {
            mShareButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Toggles the bookmark of the spread's first page, keyed by its external index and the issue
     * GUID. The button is dimmed and disabled while the request runs and re-enabled in the
     * callback whatever the outcome.
     */
    private void configureBookmarkClickListener(ImageButton bookmarkView) {
        bookmarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isBookmark is asked again at click time, so the action follows the gateway's
                // current state rather than the icon's tint.
                if (isBookmark()) {
                    mBookmarksButton.setAlpha(0.5f);
                    mBookmarksButton.setEnabled(false);
                    mBookmarksGateway.removeBookmark(
                            mSpread.getFirstPage().getIndexForExternalUse(),
                            mSpread.getSpread().getIssue().getGUID(),
                            new BookmarksGateway.BookmarksGatewayCallback() {
                                @Override
                                public void onRequestFinished(boolean succeeded) {
                                    mBookmarksButton.setAlpha(1f);
                                    mBookmarksButton.setEnabled(true);
                                    if (succeeded) {
                                        // After a successful removal the icon is tinted white
                                        // instead of having its filter cleared.
                                        mBookmarksButton.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        Toast.makeText(getContext(), getResources().getString(R.string.ui_error_removing_bookmark), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                    );
                } else {
                    mBookmarksButton.setAlpha(0.5f);
                    mBookmarksButton.setEnabled(false);
                    // The bookmark title is a string template filled with the issue's product name
                    // and this page number.
                    int pageNumber = mSpread.getFirstPage().getIndexForExternalUse();
                    String title = getResources().getString(R.string.ui_bookmark_description_template,
                            mSpread.getSpread().getIssue().getProductName(), pageNumber);
                    mBookmarksGateway.addBookmark(pageNumber, title, mSpread.getSpread().getIssue().getGUID(),
                            new BookmarksGateway.BookmarksGatewayCallback() {
                                @Override
                                public void onRequestFinished(boolean succeeded) {
                                    mBookmarksButton.setAlpha(1f);
                                    mBookmarksButton.setEnabled(true);
                                    if (succeeded) {
                                        mBookmarksButton.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        Toast.makeText(getContext(), getResources().getString(R.string.ui_error_adding_bookmark), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Keeps a page showing the first HTML overlay of its current orientation in one web view. With
     * no overlay, the page's existing web views are removed from the auxiliary views. With an
     * overlay whose URL equals that of the page's first wrapper, that view is only raised;
     * otherwise the old view is removed and a new one loading the URL becomes the page's only
     * wrapper.
     */
    private void configureOverlay(Issue.Orientation pageOrientation, PageViewModel page, PageView pageView) {
        PageOrientation currentPageOrientation = page.getPageOrientation(pageOrientation);

        HtmlOverlay overlay = getHtmlOverlay(currentPageOrientation);

        ArrayList<MraidWebViewWrapper> webViewWrappers = pageView.getWebViewWrappers();

        if (overlay == null) {
            if (webViewWrappers != null) {
                for (MraidWebViewWrapper wrapper : webViewWrappers) {
                    removeAuxiliaryView(wrapper.getWebView());
                }
            }

        } else {
            String url = page.getIndexHtmlPathUrl(overlay);

            MraidWebViewWrapper existingWrapper = null;
            boolean existingWrapperForUrl = false;

            if (webViewWrappers != null) {
                existingWrapper = webViewWrappers.get(0);
            }

            if ((existingWrapper != null && existingWrapper.getUrl() != null) &&
                    existingWrapper.getUrl().equals(url)) {
                existingWrapperForUrl = true;
            }

            if (existingWrapperForUrl) {
                // Reusing the matching wrapper keeps its loaded content; bringToFront puts it
                // above sibling views.
                existingWrapper.getWebView().bringToFront();

            } else {
                if (existingWrapper != null) {
                    removeAuxiliaryView(existingWrapper.getWebView());
                }

                final MraidWebViewWrapper webViewWrapper = createWebViewWrapper(url);

                AuxiliaryView auxiliaryView = new AuxiliaryView(webViewWrapper.getWebView());
                addAuxiliaryView(auxiliaryView);

                ArrayList<MraidWebViewWrapper> wrappersOnPage = new ArrayList<>();
                wrappersOnPage.add(webViewWrapper);

                pageView.setWebViewWrappers(wrappersOnPage);
            }
        }
    }

    /**
     * Returns the first overlay of the given orientation, or null when the orientation or its
     * overlay list is null; a null orientation is also logged as an error.
     */
    private HtmlOverlay getHtmlOverlay(PageOrientation pageOrientation) {
        HtmlOverlay overlay = null;

        if (pageOrientation == null) {
            Log.error("pageOrientation is null");

        } else {
            List<HtmlOverlay> htmlOverlays = pageOrientation.getHtmlOverlays();
            if (htmlOverlays != null) {
                overlay = htmlOverlays.get(0);
            }
        }

        return overlay;
    }

    /**
     * Builds a web view wrapper for an overlay URL and starts loading it; every wrapper shares one
     * global parameters file in the app's cache directory.
     */
    private MraidWebViewWrapper createWebViewWrapper(String url) {
        Context context = getContext();

        File globalParametersStoreFile = new File(context.getCacheDir(), "maggio-globalparameters.json");
        final MraidWebViewWrapper webViewWrapper = new MraidWebViewWrapper(context, true, globalParametersStoreFile);
        // Double taps inside the overlay are converted to this view's coordinates and passed to
        // this view's own double-tap handling, as if they had landed on the page.
        webViewWrapper.setDoubleTapListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(MotionEvent event) {
                MotionEvent convertedEvent = convertAuxiliaryViewEventCoordinatesToZoomView(webViewWrapper.getWebView(), event);
                SpreadView.this.onDoubleTap(convertedEvent);
            }
        });

        // A transparent background leaves the page image under the overlay visible.
        webViewWrapper.getWebView().setBackgroundColor(Color.TRANSPARENT);

        webViewWrapper.getWebView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewWrapper.setUrl(url);
        webViewWrapper.load();
        return webViewWrapper;
    }

    public SpreadViewModel getSpread() {
        return mSpread;
    }

    /**
     * Iterates mPageViews, so it expects set to have run and recycle not to have cleared the list.
     */
    public void dispose() {
        for (PageView view : mPageViews) {
            view.dispose();
        }
    }

    /**
     * Only the first call after a disappearance marks the spread visible and notifies each page
     * view.
     */
    public void didAppear() {
        if (mAppeared) {
            return;
        }

        Log.info("didAppear() " + this);

        mAppeared = true;

        for (PageView view : mPageViews) {
            view.didAppear();
        }
    }

    public void didDisappear() {
        if (!mAppeared) {
            return;
        }

        Log.info("didDisappear() " + this);

        mAppeared = false;

        // Zoom is reset unless the context is an activity that is finishing, so a spread that
        // merely leaves the screen returns unzoomed.
        boolean resetZoomStatus = true;
        final Class<Activity> activityClass = Activity.class;
        final Context context = getContext();
        if (activityClass.isInstance(context)) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                resetZoomStatus = false;
            }
        }

        if (resetZoomStatus) {
            resetZoom();
        }

        for (PageView view : mPageViews) {
            view.didDisappear();
        }
    }

    /**
     * Empties and detaches the zoom container, drops the zoom listener, recycles each page view
     * and clears the list, so getPageViews returns null afterwards.
     */
    public void recycle() {
        mZoomContainerView.recycle();
        removeView(mZoomContainerView);
        setZoomViewListener(null);
        for (PageView pageView : getPageViews()) {
            pageView.recycle();
        }
        mPageViews = null;
    }


    @Override
    public boolean canBeZoomed() {
        // A spread that hasn't appeared, or has since disappeared, refuses to zoom.
        return mAppeared && super.canBeZoomed();
    }


    public ArrayList<PageView> getPageViews() {
        return mPageViews;
    }

    public PageView getLeftPageView() {
        return mLeftPageView;
    }

    public PageView getRightPageView() {
        return mRightPageView;
    }

    /**
     * Picks the page view nearest the horizontal middle in screen terms, using the current scale
     * and translation; with one side null the other is returned. The left page wins if its right
     * edge or the right page's left edge lies past the midline. Example: width 1000, scale 2,
     * translate -300, left page at x 0 and 500 wide: its right edge is -300 + 2*500 = 700 > 500,
     * so left is chosen; at translate -700 both edges are at 300, so right is chosen.
     */
    public PageView getCentermostPageView() {
        PageView centerPageView;

        if (getLeftPageView() == null) {
            centerPageView = getRightPageView();

        } else if (getRightPageView() == null) {
            centerPageView = getLeftPageView();

        } else {
            float viewMidLine = getWidth() * 0.5f;

            float leftPageViewRightX = getCurrentTranslateX() + getCurrentScale() *
                    (getLeftPageView().getX() + getLeftPageView().getWidth());

            float rightPageViewLeftX = getCurrentTranslateX() + getCurrentScale() *
                    getRightPageView().getX();

            boolean isLeftPageAfterLine = (leftPageViewRightX > viewMidLine);
            boolean isRightPageAfterLine = (rightPageViewLeftX > viewMidLine);
            if (isLeftPageAfterLine || isRightPageAfterLine) {
                centerPageView = getLeftPageView();
            } else {
                centerPageView = getRightPageView();
            }
        }

        return centerPageView;
    }

    @Override
    protected void onZoomingBegan() {
        if (getLeftPageView() != null) {
            mPreZoomLeftPageImageSize = getLeftPageView().getImageSize();
        } else {
            mPreZoomLeftPageImageSize = null;
        }

        if (getRightPageView() != null) {
            mPreZoomRightPageImageSize = getRightPageView().getImageSize();
        } else {
            mPreZoomRightPageImageSize = null;
        }

        for (PageView pageView : mPageViews) {
            PageViewModel page = pageView.getPage();
            Issue.Orientation pageOrientation = pageView.getPageOrientation();

            // Pages missing a model or orientation are skipped and keep their current image size.
            if (page == null || pageOrientation == null) {
                Log.warn("Page or orientation is null.");
                continue;
            }

            IntSize maxZoomedImageSize = page.maximumZoomedRenderSizeForOrientation(pageOrientation);
            pageView.setImageSize(maxZoomedImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
        }
    }

    @Override
    protected void onZoomingWillEnd() {
    }

    @Override
    protected void onZoomingEnded() {
        if (getLeftPageView() != null) {
            getLeftPageView().setImageSize(mPreZoomLeftPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
        }

        if (getRightPageView() != null) {
            getRightPageView().setImageSize(mPreZoomRightPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
        }

        mPreZoomLeftPageImageSize = null;
        mPreZoomRightPageImageSize = null;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes come straight from the specs, whatever their mode.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // While zoomed, the container is not re-measured and keeps the size it already had.
        if (!isZoomed()) {
            measureChild(mZoomContainerView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        if (mButtonsContainer != null) {
            // A 0 spec means UNSPECIFIED, so the buttons take their own wrap size, which onLayout
            // reads back.
            mButtonsContainer.measure(0, 0);
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int width = r - l;
        int height = b - t;

        // An unchanged and unforced layout stops here, so zoom limits and overlay positions are
        // recomputed only on size changes or after set.
        if (!changed && !mForceLayout) {
            return;
        }

        // The container is placed only when unzoomed; mForceLayout stays set while zoomed, so the
        // forced pass repeats on a later layout.
        if (!isZoomed()) {
            mZoomContainerView.layout(0, 0, width, height);
            mForceLayout = false;
        }

        if (mPageViews != null) {
            // Max zoom is the largest ratio of a page's maximum zoomed view width to its current
            // width, never below 1. Example: a 500 px wide page whose maximum zoomed width is 2000
            // gives 4, so zoom ranges from 1 to 4.
            float maxZoom = 1.0f;

            for (PageView pageView : mPageViews) {
                PageViewModel page = pageView.getPage();
                Issue.Orientation pageOrientation = pageView.getPageOrientation();
                if (page == null || pageOrientation == null) {
                    Log.warn("Page or orientation is null.");
                    continue;
                }

                Size maxZoomedViewSize = page.maximumZoomedViewSizeForOrientation(pageOrientation);
                maxZoom = Math.max(maxZoom, maxZoomedViewSize.width / pageView.getWidth());

                layoutWebViews(pageView);
            }

            setMinZoom(1.0f);
            setMaxZoom(maxZoom);
        } else {
            setMinZoom(1.0f);
            setMaxZoom(1.0f);
        }

        // Buttons are placed only on a selected spread with at least one button enabled, centered
        // horizontally and resting above the bottom frame stroke. Example: width 1080, buttons 200
        // by 96, frame 8, height 1920 gives left 440 and top 1920 - 8 - 96 = 1816.
        if (mSelected && mButtonsContainer != null && (areBookmarksEnabled() || isShareEnabled())) {
            int viewWidth = mButtonsContainer.getMeasuredWidth();
            int viewHeight = mButtonsContainer.getMeasuredHeight();

            int buttonsLeft = (width - viewWidth) / 2;
            int buttonsTop = Math.round(height - getResources().getDimension(R.dimen.maggio_selected_spread_frame_width) - viewHeight);

            mButtonsContainer.layout(buttonsLeft, buttonsTop, buttonsLeft + viewWidth, buttonsTop + viewHeight);
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The frame is drawn after the children, so it lies over the pages.
        super.dispatchDraw(canvas);

        if (mSelected) {
            mSelectedFramePainter.setColor(mSelectedColor);
            mSelectedFramePainter.setStyle(Paint.Style.STROKE);
            // The stroke width is the same dimension onLayout uses to lift the buttons clear of
            // the frame.
            mSelectedFramePainter.setStrokeWidth(getResources().getDimension(R.dimen.maggio_selected_spread_frame_width));

            int width = canvas.getWidth();
            int height = canvas.getHeight();
            canvas.drawRect(0, 0, width, height, mSelectedFramePainter);
        }
    }

    /**
     * Sizes a page's first web view to its overlay's intrinsic size in pixels and records the
     * factor that maps that width onto the page. The page width multiplied by the inverse of
     * widthRatio gives back the overlay width, so right - left is about the overlay width.
     * Example: a 768 dp overlay at density 2 is 1536 px; on a 768 px page widthRatio is 0.5, the
     * view is laid out 1536 px wide at the page origin, and 0.5 becomes its original scale.
     */
    private void layoutWebViews(PageView pageView) {
        if (pageView.getWebViewWrappers() == null || pageView.getWebViewWrappers().size() == 0) {
            return;
        }

        MraidWebViewWrapper wrapper = pageView.getWebViewWrappers().get(0);

        Issue.Orientation orientation = pageView.getPageOrientation();

        PageViewModel page = pageView.getPage();
        if (page == null || orientation == null) {
            Log.warn("Page or orientation is null.");
            return;
        }

        PageOrientation pageOrientation = page.getPageOrientation(orientation);

        HtmlOverlay overlay = getHtmlOverlay(pageOrientation);
        if (overlay == null) {
            Log.error("No overlay found.");
            return;
        }

        float overlayWidth = overlay.getIntrinsicSize().width * mDisplayMetrics.density;
        float overlayHeight = overlay.getIntrinsicSize().height * mDisplayMetrics.density;

        float widthRatio = pageView.getWidth() / overlayWidth;
        float heightRatio = pageView.getHeight() / overlayHeight;

        float scaleX = 1 / widthRatio;
        float scaleY = 1 / heightRatio;

        int left = pageView.getLeft();
        int top = pageView.getTop();
        int right = left + (int) (pageView.getWidth() * scaleX);
        int bottom = top + (int) (pageView.getHeight() * scaleY);

        wrapper.getWebView().layout(left, top, right, bottom);

        AuxiliaryView auxiliaryView = getAuxiliaryView(wrapper.getWebView());
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.");
            return;
        }

        // Only the width ratio is stored as scale; heightRatio affects the laid-out height alone.
        auxiliaryView.setOriginalScale(widthRatio);
        auxiliaryView.setOriginalPosition(left, top);
        updateContentTransform();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each page that handles links receives its own converted copy before normal dispatch, so
        // link taps and zoom gestures both see the same event.
        if (mLeftPageView != null && mLeftPageView.handlesLinks()) {
            forwardTouchEvent(mLeftPageView, ev);
        }

        if (mRightPageView != null && mRightPageView.handlesLinks()) {
            forwardTouchEvent(mRightPageView, ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    /**
     * Maps an event from this view's coordinates into the page view's local space: it adds scroll
     * and subtracts the container's offset, undoes the container's transform, then repeats both
     * steps for the page view. The page gets the copy only if the point lands inside its bounds.
     */
    private void forwardTouchEvent(PageView pageView, MotionEvent ev) {
        MotionEvent event = MotionEvent.obtain(ev);
        event.offsetLocation(getScrollX() - mZoomContainerView.getLeft(),
                getScrollY() - mZoomContainerView.getTop());

        Matrix inverseMatrix;

        Matrix matrix = mZoomContainerView.getMatrix();
        // An identity matrix needs no inversion; a matrix that can't be inverted is logged and the
        // event goes on untransformed.
        if (!matrix.isIdentity()) {
            inverseMatrix = new Matrix();

            if (matrix.invert(inverseMatrix)) {
                event.transform(inverseMatrix);

            } else {
                Log.error("Matrix cannot be inverted for PageView '" + pageView + "'.");
            }
        }

        event.offsetLocation(mZoomContainerView.getScrollX() - pageView.getLeft(),
                mZoomContainerView.getScrollY() - pageView.getTop());

        matrix = pageView.getMatrix();
        if (!matrix.isIdentity()) {
            inverseMatrix = new Matrix();

            if (matrix.invert(inverseMatrix)) {
                event.transform(inverseMatrix);

            } else {
                Log.error("Matrix cannot be inverted for PageView '" + pageView + "'.");
            }
        }

        // The bounds are half-open, so a point exactly at the page's width or height counts as
        // outside.
        if (0 <= event.getX() && event.getX() < pageView.getWidth() &&
                0 <= event.getY() && event.getY() < pageView.getHeight()) {
            pageView.onSpreadViewTouchEvent(event);
        }
    }

    /**
     * Bookmark state is keyed by the first page's external index and the issue GUID; it needs a
     * non-null gateway, which configureButtons checks first.
     */
    private boolean isBookmark() {
        return mBookmarksGateway.isPageBookmarked(
                mSpread.getFirstPage().getIndexForExternalUse(),
                mSpread.getSpread().getIssue().getGUID()
        );
    }

    private boolean areBookmarksEnabled() {
        return mBookmarksGateway != null;
    }

    private boolean isShareEnabled() {
        return false;
    }


    /**
     * Holds the page views; it measures each to the frame the spread model gives and, when
     * unzoomed, lays them out there and reports the union of the frames as the content rect.
     */
    private class ZoomContainerView extends ViewGroup {
        public ZoomContainerView(Context context) {
            super(context);
        }

        public void recycle() {
            // Iterate backwards so removals don't shift the remaining children past the index.
            for (int i = this.getChildCount() - 1; i >= 0; --i) {
                View childView = this.getChildAt(i);
                this.removeView(childView);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(width, height);

            ArrayList<PageView> pageViews = getPageViews();
            if (pageViews == null) {
                return;
            }

            for (PageView pageView : pageViews) {
                PageViewModel page = pageView.getPage();
                // The frame flags come from the one-page flag and interactivity, and the
                // container's own size is the space each frame is fitted into.
                Rect pageFrame = mSpread.frameForPage(page, new Size(width, height), pageView.getSpreadOrientation(),
                        !mForceOnePageLayout, mForceOnePageLayout, true, !mInteractive);

                measureChild(pageView, MeasureSpec.makeMeasureSpec(pageFrame.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(pageFrame.height(), MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Same skip rule as the outer onLayout; the shared flag is still set here because the
            // outer onLayout clears it only after this view's layout call returns.
            if (!changed && !mForceLayout) {
                return;
            }

            int width = r - l;
            int height = b - t;

            // While zoomed, pages keep their frames and image sizes.
            if (isZoomed()) {
                return;
            }

            Rect contentRect = null;

            for (PageView pageView : getPageViews()) {
                PageViewModel page = pageView.getPage();

                Rect pageFrame = mSpread.frameForPage(page, new Size(width, height), pageView.getSpreadOrientation(),
                        !mForceOnePageLayout, mForceOnePageLayout, true, !mInteractive);

                // Interactive spreads render images at the frame size; others ask the page for a
                // thumbnail size and keep the old size if it has none.
                if (mInteractive) {
                    pageView.setImageSize(pageFrame.width(), pageFrame.height(), ImagePurpose.withSizeNormal(mImagePurpose));

                } else {
                    Size optimalSize = pageView.optimalThumbnailSize();
                    if (optimalSize != null) {
                        pageView.setImageSize(optimalSize.getIntSize(), ImagePurpose.withSizeThumbnail(mImagePurpose));

                    } else {
                        Log.warn("Optimal thumbnail size is null.");
                    }
                }

                pageView.layout(pageFrame.left, pageFrame.top, pageFrame.right, pageFrame.bottom);

                // The first frame object doubles as the accumulator, which union grows to cover
                // every page; with no pages the content rect is null.
                if (contentRect == null) {
                    contentRect = pageFrame;
                } else {
                    contentRect.union(pageFrame);
                }
            }

            setContentRect(contentRect);
        }
    }
}
