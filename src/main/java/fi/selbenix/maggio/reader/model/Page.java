/*
 * Models one page of an issue, built from a JSON dictionary: its index, GUID, optional analytics
 * and ad identifiers, and up to two PageOrientation objects for portrait and landscape. The JSON
 * constructor reads these fields, links each orientation back to this page with setPage, and
 * rebuilds the combined orientation list. jsonRepresentationInternal writes the same keys back
 * out. isValidJSON adds the rule that at least one orientation key must be non-null. The size
 * methods pick the orientation for a requested Issue.Orientation and scale its page size using the
 * owning Issue's screen size, zoom factors and display environment, so the Issue (and the Spread,
 * for thumbnails) must be set before they are called.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Page extends BaseModel {
    private Issue                    mIssue;
    private Spread                   mSpread;
    private Article                  mArticle;
    private int                      mIndexInIssue;
    private String                   mGuid;
    private String                   mAnalyticsID;
    private String                   mAdID;
    /**
     * Runtime-only flag; it is neither read from nor written to JSON.
     */
    private boolean                  mAdLoaded;
    private PageOrientation          mPortraitPageOrientation;
    private PageOrientation          mLandscapePageOrientation;
    private boolean                  mNoAdsAfter;
    /**
     * Set only through setSlotAdPage and never serialized; when true it makes isAdPage return true
     * even without an ad ID.
     */
    private boolean                  mIsSlotAdPage;
    /**
     * Derived list holding the non-null orientations, portrait first; it is rebuilt by
     * updatePageOrientations whenever either orientation changes.
     */
    private ArrayList<PageOrientation> mPageOrientations;

    public Page() {
    }

    public Page(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        // indexInIssue and guid are listed in requiredJSONKeys; getInt and getString throw
        // JSONException if the key is absent or has the wrong type.
        mIndexInIssue = dictionary.getInt("indexInIssue");
        mGuid = dictionary.getString("guid");
        if (dictionary.has("analyticsID")) {
            mAnalyticsID = dictionary.getString("analyticsID");
        }
        if (dictionary.has("adID")) {
            mAdID = dictionary.getString("adID");
        }
        // Each orientation is optional here, but isValidJSON rejects a dictionary in which both
        // are missing or null.
        if (dictionary.has("portraitPageOrientation")) {
            mPortraitPageOrientation = new PageOrientation(dictionary.getJSONObject("portraitPageOrientation"));
            mPortraitPageOrientation.setPage(this);
        }
        if (dictionary.has("landscapePageOrientation")) {
            mLandscapePageOrientation = new PageOrientation(dictionary.getJSONObject("landscapePageOrientation"));
            mLandscapePageOrientation.setPage(this);
        }
        // When the key is absent, mNoAdsAfter keeps its default of false.
        if (dictionary.has("noAdsAfter")) {
            mNoAdsAfter = dictionary.getBoolean("noAdsAfter");
        }

        // Runs after both orientations are assigned, so the list reflects whichever of them were
        // present.
        updatePageOrientations();
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();

        dictionary.put("indexInIssue", mIndexInIssue);
        if (mGuid != null) {
            dictionary.put("guid", mGuid);
        }
        if (mAnalyticsID != null) {
            dictionary.put("analyticsID", mAnalyticsID);
        }
        if (mAdID != null) {
            dictionary.put("adID", mAdID);
        }
        if (mPortraitPageOrientation != null) {
            dictionary.put("portraitPageOrientation", mPortraitPageOrientation.jsonRepresentation());
        }
        if (mLandscapePageOrientation != null) {
            dictionary.put("landscapePageOrientation", mLandscapePageOrientation.jsonRepresentation());
        }
        // noAdsAfter is always written, even when false, so it survives a round trip; mAdLoaded
        // and mIsSlotAdPage are not written at all.
        dictionary.put("noAdsAfter", mNoAdsAfter);

        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> list = super.requiredJSONKeys();
        list.add("indexInIssue");
        list.add("guid");
        // "portrait/landscapePageOrientation" handled in isValidJSON
        return list;
    }

    @Override
    protected boolean isValidJSON(JSONObject dictionary) throws JSONParsingException {
        boolean ret = super.isValidJSON(dictionary);

        if (ret) {
            // At least one of portrait/landscapePageOrientation is required.
            if (dictionary.isNull("portraitPageOrientation") && dictionary.isNull("landscapePageOrientation")) {
                ret = false;
                Log.error("Dictionary is missing keys 'portraitPageOrientation' and/or 'landscapePageOrientation'," +
                        " json: '" + dictionary + "'.");
            }
        }

        return ret;
    }

    @Override
    protected void awakeFromJSONRepresentation(JSONObject dictionary) {
        super.awakeFromJSONRepresentation(dictionary);

        // Each orientation is woken after the base class, and only if it was present in the JSON.
        if (mPortraitPageOrientation != null) {
            mPortraitPageOrientation.awakeFromJSONRepresentation();
        }
        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.awakeFromJSONRepresentation();
        }
    }

    // ------------------------------------------------------
    // Object: Public
    // ------------------------------------------------------

    @Override
    public String toString() {
        // Uses the inherited hashCode so the text identifies this instance.
        return "Page@" + Integer.toHexString(super.hashCode()) + "{ " +
                "indexInIssue=" + mIndexInIssue +
                ((mAdID != null) ? ", adID=" + mAdID : "") +
                ", noAdsAfter=" + mNoAdsAfter + " }";
    }

    // ------------------------------------------------------
    // Public: Properties
    // ------------------------------------------------------

    /**
     * @return Page GUID.
     */
    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getAnalyticsID() {
        return mAnalyticsID;
    }

    public void setAnalyticsID(String analyticsID) {
        mAnalyticsID = analyticsID;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public String getAdID() {
        return mAdID;
    }

    public void setAdID(String adID) {
        mAdID = adID;
    }

    public boolean isAdLoaded() {
        return mAdLoaded;
    }

    public void setAdLoaded(boolean adLoaded) {
        mAdLoaded = adLoaded;
    }

    public boolean isAdPage() {
        // A page counts as an ad page if it has an ad ID or is flagged as a slot ad page.
        return ((mAdID != null) || isSlotAdPage());
    }

    public PageOrientation getPortraitPageOrientation() {
        return mPortraitPageOrientation;
    }

    public void setPortraitPageOrientation(
            PageOrientation portraitPageOrientation) {
        // The previous orientation is detached from this page before the new one is attached. The
        // argument must be non-null because setPage is called on it.
        if (mPortraitPageOrientation != null) {
            mPortraitPageOrientation.setPage(null);
        }
        mPortraitPageOrientation = portraitPageOrientation;
        mPortraitPageOrientation.setPage(this);

        updatePageOrientations();
    }

    public PageOrientation getLandscapePageOrientation() {
        return mLandscapePageOrientation;
    }

    public void setLandscapePageOrientation(
            PageOrientation landscapePageOrientation) {
        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.setPage(null);
        }
        mLandscapePageOrientation = landscapePageOrientation;
        mLandscapePageOrientation.setPage(this);

        updatePageOrientations();
    }

    public ArrayList<PageOrientation> getPageOrientations() {
        // Returns the stored list itself. updatePageOrientations replaces it with a new list
        // rather than changing it, so a reference taken earlier keeps the old contents.
        return mPageOrientations;
    }

    public Article getArticle() {
        return mArticle;
    }

    public void setArticle(Article article) {
        mArticle = article;
    }

    public Spread getSpread() {
        return mSpread;
    }

    public void setSpread(Spread spread) {
        mSpread = spread;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public boolean isNoAdsAfter() {
        return mNoAdsAfter;
    }

    public void setNoAdsAfter(boolean noAdsAfter) {
        mNoAdsAfter = noAdsAfter;
    }

    public boolean isSlotAdPage() {
        return mIsSlotAdPage;
    }

    public void setSlotAdPage(boolean slotAdPage) {
        mIsSlotAdPage = slotAdPage;
    }

    public boolean wantsFullscreenLayout() {
        return (isAdPage());
    }

    public boolean hasPageOrientationForOrientation(Issue.Orientation orientation) {
        if (orientation == Issue.Orientation.PORTRAIT) {
            return (mPortraitPageOrientation != null);
        } else if (orientation == Issue.Orientation.LANDSCAPE) {
            return (mLandscapePageOrientation != null);
        } else {
            // Any orientation other than PORTRAIT or LANDSCAPE reports no orientation.
            return false;
        }
    }

    public PageOrientation getPageOrientation(Issue.Orientation orientation) {
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        // After the assertion, any value other than PORTRAIT returns the landscape orientation.
        return (orientation == Issue.Orientation.PORTRAIT) ? mPortraitPageOrientation : mLandscapePageOrientation;
    }

    // ------------------------------------------------------------------
    // Public: Sizes
    // ------------------------------------------------------------------

    public Size scaledImageSize(Size boundingSize, Issue.Orientation orientation, boolean allowUpscale) {
        // The float bounds are cast to int, which drops any fraction, e.g. 767.9 becomes 767.
        return scaledImageSize((int) boundingSize.width, (int) boundingSize.height, orientation, allowUpscale);
    }

    public Size scaledImageSize(int boundingWidth, int boundingHeight, Issue.Orientation orientation, boolean allowUpscale) {
        // The page's stored size must be positive in both dimensions.
        Size size = getPageOrientation(orientation).getPageSize();
        Assertions.assertTrue((size.width > 0) && (size.height > 0));

        if (!allowUpscale) {
            // Without upscaling, a page that already fits the bounds is returned at its own size.
            if ((size.width <= boundingWidth) && (size.height <= boundingHeight)) {
                return size;
            }
        }

        size = size.scaleToFitInSize(boundingWidth, boundingHeight);

        //
        // Bounds narrower than half the screen: fit the page size again into the first fit.
        //
        float breakPoint = getIssue().getScreenSizeForOrientation(orientation).width / 2;
        boolean wantToUseTablePad = boundingWidth < breakPoint;

        if (wantToUseTablePad) {
            // The page's own size is fitted into the size from the first fit, and the result
            // replaces it.
            size = getPageOrientation(orientation).getPageSize().scaleToFitInSize(size);
        }

        // The result must have whole-number width and height.
        Assertions.assertTrue(((int) size.width == size.width) && ((int) size.height == size.height));

        return size;
    }

    public Size maximumZoomedViewSizeForOrientation(Issue.Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        PageOrientation pageOrientation = getPageOrientation(orientation);
        Size pageSize = pageOrientation.getPageSize();

        // Fullscreen (ad) pages keep their page size. Other pages are scaled by a factor the
        // display environment derives from the issue's custom and default maximum zoom factors
        // together with the original and current page sizes.
        if (!wantsFullscreenLayout()) {
            float scaleFactor =
                    getIssue().getDisplayEnvironment().getMaxZoomedViewScaleFactor(
                            getIssue().getCustomMaximumZoomFactor(),
                            pageOrientation.getOriginalPageSize(),
                            pageSize,
                            getIssue().getMaximumZoomFactor());
            pageSize = pageSize.scale(scaleFactor);
        }
        return pageSize;
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Issue.Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        PageOrientation pageOrientation = getPageOrientation(orientation);
        Size pageSize = pageOrientation.getPageSize();

        // In the M2017 variant the scaled size is clamped twice. It is first fitted to the
        // canvas's maximum bitmap size and then to 4096 in both dimensions. For example, a scaled
        // size of 6000x3000 with a bitmap limit of 8192 skips the first clamp and is fitted into
        // 4096x4096 by the second. Unlike the view size above, this path does not check
        // wantsFullscreenLayout.
        if (getIssue().isM2017Variant()) {
            float scaleFactor =
                    getIssue().getDisplayEnvironment().getMaxZoomedRenderScaleFactor(
                            getIssue().getCustomMaximumZoomFactor(),
                            pageOrientation.getOriginalPageSize(),
                            pageSize,
                            getIssue().getMaximumZoomFactor());
            pageSize = pageSize.scale(scaleFactor);
            int maximumDimension = MaggioGlobals.CANVAS.getMaxBitmapSize();
            if (maximumDimension < pageSize.width || maximumDimension < pageSize.height) {
                pageSize = pageSize.scaleToFitInSize(maximumDimension, maximumDimension);
            }

            // set maximum size
            if (4096.0 < pageSize.width || 4096.0 < pageSize.height) {
                pageSize = pageSize.scaleToFitInSize(4096.0, 4096.0);
            }

            return pageSize.getIntSize();
        }
        // Other issues use the legacy sizing, which receives the unscaled page size.
        return maximumZoomedRenderSizeForOrientationLegacy(orientation, pageSize);
    }

    private IntSize maximumZoomedRenderSizeForOrientationLegacy(Issue.Orientation orientation, Size pageSize) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        if (!wantsFullscreenLayout()) {
            // Non-fullscreen pages are multiplied by the issue's maximum zoom factor. Ad pages
            // keep the page size.
            return pageSize.scale(getIssue().getMaximumZoomFactor()).getIntSize();
        }
        return pageSize.getIntSize();
    }

    public Size thumbnailSizeForSpreadOrientation(Issue.Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(getSpread() != null);

        Issue.Orientation usableOrientation = orientation;
        // A spread with a forced page orientation overrides the requested orientation when
        // choosing which PageOrientation supplies the thumbnails.
        if (getSpread().hasForcedPageOrientation()) {
            usableOrientation = getSpread().getForcedPageOrientation();
        }
        PageOrientation pageOrientation = getPageOrientation(usableOrientation);
        if (pageOrientation == null) {
            // If no orientation object is found, a warning is logged and null is returned.
            Log.warn("Page orientation is null.");
            return null;
        }

        java.util.ArrayList<Thumbnail> thumbnails = pageOrientation.getThumbnails();
        Assertions.assertTrue(thumbnails.size() > 0);

        Thumbnail thumbnail;

        boolean portraitPageOrientationAvailable = hasPageOrientationForOrientation(Issue.Orientation.PORTRAIT);
        boolean landscapePageOrientationAvailable = hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE);
        // For a portrait-only page in an issue that uses spread layout, the original requested
        // orientation decides the pick. PORTRAIT takes the last thumbnail and anything else takes
        // the first; with three thumbnails, that is index 2 versus index 0. All other pages take
        // the first thumbnail.
        if (portraitPageOrientationAvailable && !landscapePageOrientationAvailable && getIssue().usesSpreadLayout()) {
            //
            // Portrait-only page in a spread layout issue: portrait uses the last thumbnail.
            //
            if (orientation == Issue.Orientation.PORTRAIT) {
                thumbnail = thumbnails.get(thumbnails.size() - 1);
            } else {
                thumbnail = thumbnails.get(0);
            }
        } else {
            thumbnail = thumbnails.get(0);
        }

        return thumbnail.getSize();
    }

    private void updatePageOrientations() {
        // A fresh list is built on every call; it holds zero, one or two entries, with portrait
        // first.
        mPageOrientations = new ArrayList<PageOrientation>();

        if (mPortraitPageOrientation != null) {
            mPageOrientations.add(mPortraitPageOrientation);
        }
        if (mLandscapePageOrientation != null) {
            mPageOrientations.add(mLandscapePageOrientation);
        }
    }
}
