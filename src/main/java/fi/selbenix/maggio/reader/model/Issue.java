/*
 * Represents one issue: it reads its settings, spreads, articles and ad infos from a JSON
 * dictionary, links each page to its article and issue, and can write the same tree back. When
 * loading, the pages come from the spreads; setArticles instead takes them from the articles,
 * renumbers them and rebuilds the spreads. The static display environment, set through configure,
 * supplies the screen sizes from which grid thumbnail sizes are computed. Loading runs the
 * BaseModel key check first, then the reads, then awakeFromJSONRepresentation to link the
 * children.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.richiekit.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An issue: its settings from the metadata XML, its articles, and the pages and spreads built
 * from them. Kept on disk as JSON (issue-<metadata version>.json). The base path, the ads path and
 * the custom zoom factor belong to the device and are set again after loading.
 */
public class Issue extends BaseModel {
    public static final int METADATA_VERSION_MINIMUM = 1;
    public static final int ARCHIVE_VERSION_MINIMUM = 1;
    public static final int CURRENT_FILE_FORMAT_VERSION = 1;

    /**
     * INVALID stands for no usable orientation, and getOtherOrientation maps it to itself.
     */
    public enum Orientation {
        INVALID,
        PORTRAIT,
        LANDSCAPE;

        public boolean isValid() {
            return this != INVALID;
        }

        public Orientation getOtherOrientation() {
            return (this == PORTRAIT) ? LANDSCAPE : (this == LANDSCAPE) ? PORTRAIT : INVALID;
        }

        /**
         * Stored in JSON and in cache keys: 0 invalid, 1 portrait, 2 landscape.
         */
        public int toInt() {
            return (this == PORTRAIT) ? 1 : (this == LANDSCAPE) ? 2 : 0;
        }

        public static Orientation fromInt(int i) {
            // Any number other than 1 or 2, for example 3 or -1, gives INVALID.
            return (i == 1) ? PORTRAIT : (i == 2) ? LANDSCAPE : INVALID;
        }
    }

    /**
     * Shared by all issues; configure must have run before any screen-size getter, since those
     * call into this field directly.
     */
    private static DisplayEnvironment sDisplayEnvironment;

    private String mID;
    private String mGUID;
    private int mMetadataVersion;
    private int mPackageVersion;
    private String mVariantName;
    private String mProductName;
    private Date mPublishDate;
    private int mGridPortraitColumns;
    private int mGridCellSpacing;
    private boolean mSupportsZooming;
    private float mMaximumZoomFactor;
    private float mCustomMaximumZoomFactor;
    private boolean mUsesSpreadLayout;
    private String mAdSlotName;
    private boolean mSupportsPortrait;
    private boolean mSupportsLandscape;
    private String mTitle;
    private String mLongDescription;
    private String mCommonBitmapStorePath;
    private ArrayList<Article> mArticles = new ArrayList<>();
    private ArrayList<Page> mPages = new ArrayList<>();
    private ArrayList<Spread> mSpreads = new ArrayList<>();
    /**
     * Keyed by AdInfo identifier; two entries with the same identifier keep only the last one
     * read.
     */
    private HashMap<String, AdInfo> mAdInfos = new HashMap<>();
    private File mIssueBasePath;
    private File mAdsContainerPath;

    public static void configure(DisplayEnvironment displayEnvironment) {
        sDisplayEnvironment = displayEnvironment;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks, decodes it as UTF-8 and parses it; the
     * finally block closes the stream whether parsing succeeds or throws.
     */
    public static Issue loadIssue(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // A JSONException from malformed text or a JSONParsingException from a failed key
            // check goes to the caller.
            return new Issue(new JSONObject(out.toString("UTF-8")));
        } finally {
            in.close();
        }
    }

    public Issue() {
    }

    public Issue(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        // These optional strings default to null rather than "", unlike Article's texts.
        mID = dictionary.optString("id", null);
        mGUID = dictionary.getString("guid");
        mMetadataVersion = dictionary.getInt("metadataVersion");
        mPackageVersion = dictionary.getInt("packageVersion");
        mVariantName = dictionary.optString("variantName", null);
        mProductName = dictionary.optString("productName", null);
        if (dictionary.has("publishDate")) {
            // Stored as milliseconds since the epoch; without the key the date stays null.
            mPublishDate = new Date(dictionary.getLong("publishDate"));
        }
        mGridPortraitColumns = dictionary.getInt("gridPortraitColumns");
        mGridCellSpacing = dictionary.getInt("gridCellSpacing");
        // optBoolean gives false for a missing key; isValidJSON has already refused the case where
        // both orientation flags are false.
        mSupportsZooming = dictionary.optBoolean("supportsZooming");
        mMaximumZoomFactor = (float) dictionary.getDouble("maximumZoomFactor");
        mUsesSpreadLayout = dictionary.getBoolean("usesSpreadLayout");
        mAdSlotName = dictionary.optString("adSlotName", null);
        mSupportsPortrait = dictionary.optBoolean("supportsPortrait");
        mSupportsLandscape = dictionary.optBoolean("supportsLandscape");
        mTitle = dictionary.optString("title", null);
        mLongDescription = dictionary.optString("longDescription", null);
        mCommonBitmapStorePath = dictionary.optString("commonBitmapStorePath", null);

        // Each spread hands over its own pages, and the sort below puts the combined list in issue
        // order whatever order the spreads listed them in.
        JSONArray spreads = dictionary.getJSONArray("spreads");
        for (int i = 0; i < spreads.length(); i++) {
            Spread spread = new Spread(spreads.getJSONObject(i));
            mSpreads.add(spread);
            mPages.addAll(spread.getPages());
        }
        Collections.sort(mPages, new Comparator<Page>() {
            @Override
            public int compare(Page a, Page b) {
                return Integer.compare(a.getIndexInIssue(), b.getIndexInIssue());
            }
        });

        JSONArray articles = dictionary.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            JSONObject articleDictionary = articles.getJSONObject(i);
            Article article = new Article(articleDictionary);
            ArrayList<Page> pages = new ArrayList<>();
            JSONArray pageIndexes = articleDictionary.getJSONArray("pageIndexes");
            for (int j = 0; j < pageIndexes.length(); j++) {
                // The stored page index is used as a position in mPages, so this relies on the
                // pages' indexes running 0, 1, 2 and so on without gaps; an index past the end
                // throws IndexOutOfBoundsException.
                Page page = mPages.get(pageIndexes.getInt(j));
                page.setArticle(article);
                pages.add(page);
            }
            article.setPages(pages);
            article.setIssue(this);
            mArticles.add(article);
        }

        JSONArray adInfos = dictionary.getJSONArray("adInfos");
        for (int i = 0; i < adInfos.length(); i++) {
            AdInfo adInfo = new AdInfo(adInfos.getJSONObject(i));
            mAdInfos.put(adInfo.getIdentifier(), adInfo);
        }

        // Runs only after spreads, articles and ad infos are all read, so linking sees the
        // complete tree.
        awakeFromJSONRepresentation(dictionary);
    }

    @Override
    protected void awakeFromJSONRepresentation(JSONObject dictionary) {
        super.awakeFromJSONRepresentation(dictionary);

        // Pages are linked before any spread is told to awake, so that step runs with every page
        // already pointing at this issue.
        for (Page page : mPages) {
            page.setIssue(this);
        }
        for (Spread spread : mSpreads) {
            spread.setIssue(this);
            spread.awakeFromJSONRepresentation();
        }
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();

        // org.json's put removes the key when the value is null, so a null id, variant name, title
        // or similar field is simply absent, which the optString reads in the constructor accept.
        dictionary.put("id", mID);
        dictionary.put("guid", mGUID);
        dictionary.put("metadataVersion", mMetadataVersion);
        dictionary.put("packageVersion", mPackageVersion);
        dictionary.put("variantName", mVariantName);
        dictionary.put("productName", mProductName);
        if (mPublishDate != null) {
            dictionary.put("publishDate", mPublishDate.getTime());
        }
        dictionary.put("gridPortraitColumns", mGridPortraitColumns);
        dictionary.put("gridCellSpacing", mGridCellSpacing);
        dictionary.put("supportsZooming", mSupportsZooming);
        dictionary.put("maximumZoomFactor", mMaximumZoomFactor);
        dictionary.put("usesSpreadLayout", mUsesSpreadLayout);
        dictionary.put("adSlotName", mAdSlotName);
        dictionary.put("supportsPortrait", mSupportsPortrait);
        dictionary.put("supportsLandscape", mSupportsLandscape);
        dictionary.put("title", mTitle);
        dictionary.put("longDescription", mLongDescription);
        dictionary.put("commonBitmapStorePath", mCommonBitmapStorePath);

        JSONArray spreads = new JSONArray();
        for (Spread spread : mSpreads) {
            spreads.put(spread.jsonRepresentation());
        }
        dictionary.put("spreads", spreads);

        JSONArray articles = new JSONArray();
        for (Article article : mArticles) {
            JSONObject articleDictionary = article.jsonRepresentation();
            // Article's own JSON has no page list; the pages are written here as their issue
            // indexes, which the constructor turns back into Page objects.
            JSONArray pageIndexes = new JSONArray();
            for (Page page : article.getPages()) {
                pageIndexes.put(page.getIndexInIssue());
            }
            articleDictionary.put("pageIndexes", pageIndexes);
            articles.put(articleDictionary);
        }
        dictionary.put("articles", articles);

        JSONArray adInfos = new JSONArray();
        // HashMap iteration order is not fixed, so the order of the adInfos array can differ
        // between writes; the reader keys the entries by identifier and does not depend on that
        // order.
        for (AdInfo adInfo : mAdInfos.values()) {
            adInfos.put(adInfo.jsonRepresentation());
        }
        dictionary.put("adInfos", adInfos);

        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> list = super.requiredJSONKeys();
        list.add("guid");
        list.add("metadataVersion");
        list.add("packageVersion");
        list.add("gridPortraitColumns");
        list.add("gridCellSpacing");
        list.add("maximumZoomFactor");
        list.add("usesSpreadLayout");
        list.add("spreads");
        list.add("articles");
        list.add("adInfos");
        return list;
    }

    /**
     * An issue that supports neither orientation can't be shown and is refused.
     */
    @Override
    protected boolean isValidJSON(JSONObject dictionary) throws JSONParsingException {
        // The orientation check runs only when the required keys are present; a missing flag
        // counts as false.
        boolean ret = super.isValidJSON(dictionary);

        if (ret && !dictionary.optBoolean("supportsPortrait") && !dictionary.optBoolean("supportsLandscape")) {
            Log.error("Issue supports neither portrait nor landscape, json: '" + dictionary + "'.");
            ret = false;
        }

        return ret;
    }

    @Override
    public String toString() {
        // Uses the identity hash, so two issues with equal fields still print differently.
        return "Issue@" + Integer.toHexString(super.hashCode()) + "{ id=" + mID + ", guid=" + mGUID +
                ", pages=" + mPages.size() + ", spreads=" + mSpreads.size() + " }";
    }

    // ------------------------------------------------------
    // Pages and spreads
    // ------------------------------------------------------

    /**
     * Takes the articles in order and builds the pages and spreads from them.
     */
    public void setArticles(ArrayList<Article> articles) {
        // The given list is kept as the issue's own; each article's pages must already be set,
        // since they are read here.
        mArticles = articles;
        mPages = new ArrayList<>();
        for (Article article : articles) {
            article.setIssue(this);
            for (Page page : article.getPages()) {
                // Renumbers from 0 in article order, replacing any earlier index; two articles of
                // 3 and 2 pages get indexes 0 to 2 and 3 to 4.
                page.setIndexInIssue(mPages.size());
                page.setIssue(this);
                mPages.add(page);
            }
        }
        // buildSpreads reads each page's article, which this loop does not assign, so the
        // first-page-on-right rule only applies to pages already linked to their article.
        buildSpreads();
    }

    /**
     * Without spread layout each page is a spread. With it, pages pair up left and right; the
     * cover and full-screen (ad) pages stand alone, and an article that wants its first page on
     * the right leaves the left side empty when that page would fall on the left.
     */
    private void buildSpreads() {
        mSpreads = new ArrayList<>();
        // The spread whose left side holds a page and whose right side is still free, or null when
        // the next page must start a new spread.
        Spread open = null;

        for (Page page : mPages) {
            if (!mUsesSpreadLayout) {
                addSpread(new Spread()).setLeftPage(page);
                continue;
            }

            // Index 0 is the cover and goes on the right; a full-screen page goes alone on the
            // left. Both close any open spread, leaving its right side empty.
            if (page.getIndexInIssue() == 0 || page.wantsFullscreenLayout()) {
                open = null;
                Spread spread = addSpread(new Spread());
                if (page.getIndexInIssue() == 0) {
                    spread.setRightPage(page);
                } else {
                    spread.setLeftPage(page);
                }
                continue;
            }

            Article article = page.getArticle();
            // True only when this page is, by identity, the first of its article's pages and that
            // article is set to FIRST_PAGE_ON_RIGHT.
            boolean firstOnRight = article != null && article.getSpreadLayoutMode() == Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT
                    && article.getPages().get(0) == page;

            // Trace with spread layout, pages 0 to 4, and page 3 starting a FIRST_PAGE_ON_RIGHT
            // article: page 0 goes on the right of spread 0; page 1 on the left of spread 1; page
            // 2 on the right of spread 1; page 3 finds no spread open, so it goes alone on the
            // right of spread 2; page 4 goes on the left of spread 3. Had a spread been open when
            // page 3 arrived, page 3 would simply fill that spread's right side.
            if (open != null) {
                open.setRightPage(page);
                open = null;
            } else if (firstOnRight) {
                addSpread(new Spread()).setRightPage(page);
            } else {
                open = addSpread(new Spread());
                open.setLeftPage(page);
            }
        }
    }

    private Spread addSpread(Spread spread) {
        // A spread's index is its position in mSpreads, so indexes run 0, 1, 2 and so on in build
        // order.
        spread.setIndexInIssue(mSpreads.size());
        spread.setIssue(this);
        mSpreads.add(spread);
        return spread;
    }

    public ArrayList<Page> getPages() {
        return mPages;
    }

    public ArrayList<Spread> getSpreads() {
        return mSpreads;
    }

    /**
     * The articles shown in the table of contents: those not marked hidden that kept a page.
     */
    public ArrayList<Article> getArticlesForToc() {
        // Builds a new list on each call, so changing it does not change the issue's articles.
        ArrayList<Article> articles = new ArrayList<>();
        for (Article article : mArticles) {
            if (article.isShownInToc() && !article.getPages().isEmpty()) {
                articles.add(article);
            }
        }
        return articles;
    }

    public void setAdInfos(HashMap<String, AdInfo> adInfos) {
        mAdInfos = adInfos;
    }

    public HashMap<String, AdInfo> getAdInfos() {
        return mAdInfos;
    }

    public ArrayList<String> getAdIdentifiers() {
        // A new list of the map's keys, in HashMap order, which is not fixed.
        return new ArrayList<>(mAdInfos.keySet());
    }

    // ------------------------------------------------------
    // Display
    // ------------------------------------------------------

    public DisplayEnvironment getDisplayEnvironment() {
        return sDisplayEnvironment;
    }

    public Size getScreenPortraitSize() {
        return sDisplayEnvironment.getScreenPortraitSize().copy();
    }

    public Size getScreenLandscapeSize() {
        return sDisplayEnvironment.getScreenLandscapeSize().copy();
    }

    public Size getScreenSizeForOrientation(Orientation orientation) {
        // Every orientation other than LANDSCAPE, INVALID included, gets the portrait size.
        return (orientation == Orientation.LANDSCAPE) ? getScreenLandscapeSize() : getScreenPortraitSize();
    }

    public boolean supportsOrientation(Orientation orientation) {
        // INVALID is never supported.
        return (orientation == Orientation.PORTRAIT && mSupportsPortrait) || (orientation == Orientation.LANDSCAPE && mSupportsLandscape);
    }

    /**
     * A grid cell: the screen width split into the portrait column count, as high as a spread
     * shown full screen in that orientation would be at that width.
     */
    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        Size screen = getScreenSizeForOrientation(orientation);
        // With spread layout in a supported orientation the full-screen reference is two screens
        // wide, which halves the cell height; otherwise it is one screen wide.
        float spreadWidth = (mUsesSpreadLayout && supportsOrientation(orientation)) ? screen.width * 2.0f : screen.width;
        float width = (float) Math.floor(screen.width / mGridPortraitColumns);
        // Example: a portrait screen of 768 × 1024, 3 columns and spread layout give width =
        // floor(768 / 3) = 256 and height = floor(256 × 1024 / 1536) = 170; without spread layout,
        // height = floor(256 × 1024 / 768) = 341.
        float height = (float) Math.floor(width * screen.height / spreadWidth);
        return new Size(width, height);
    }

    /**
     * The room a spread thumbnail gets inside its grid cell, the cell spacing left free around it.
     */
    public Size boundingSizeForSpreadGridThumbnailsInOrientation(Orientation orientation) {
        Size cell = sizeOfGridThumbnailInOrientation(orientation);
        // Example: a 256 × 170 cell with spacing 8 gives 240 × 154; a spacing of 200 would take
        // both dimensions below zero, so the result is clamped to 1 × 1.
        return new Size(Math.max(1.0f, cell.width - 2 * mGridCellSpacing), Math.max(1.0f, cell.height - 2 * mGridCellSpacing));
    }

    // ------------------------------------------------------
    // Properties
    // ------------------------------------------------------

    public String getID() {
        return mID;
    }

    public void setID(String id) {
        mID = id;
    }

    public String getGUID() {
        return mGUID;
    }

    public void setGUID(String guid) {
        mGUID = guid;
    }

    public void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public void setPackageVersion(int packageVersion) {
        mPackageVersion = packageVersion;
    }

    public void setVariantName(String variantName) {
        mVariantName = variantName;
    }

    public boolean isM2017Variant() {
        // An exact, case-sensitive match; a null variant name gives false.
        return "m2017".equals(mVariantName);
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    public void setPublishDate(Date publishDate) {
        mPublishDate = publishDate;
    }

    public int getGridPortraitColumns() {
        return mGridPortraitColumns;
    }

    public void setGridPortraitColumns(int gridPortraitColumns) {
        mGridPortraitColumns = gridPortraitColumns;
    }

    public int getGridCellSpacing() {
        return mGridCellSpacing;
    }

    public void setGridCellSpacing(int gridCellSpacing) {
        mGridCellSpacing = gridCellSpacing;
    }

    public void setSupportsZooming(boolean supportsZooming) {
        mSupportsZooming = supportsZooming;
    }

    public float getMaximumZoomFactor() {
        return mMaximumZoomFactor;
    }

    public void setMaximumZoomFactor(float maximumZoomFactor) {
        mMaximumZoomFactor = maximumZoomFactor;
    }

    public float getCustomMaximumZoomFactor() {
        // Neither read from nor written to JSON, so it stays 0 after loading until set.
        return mCustomMaximumZoomFactor;
    }

    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) {
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
    }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }

    public void setUsesSpreadLayout(boolean usesSpreadLayout) {
        mUsesSpreadLayout = usesSpreadLayout;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public void setAdSlotName(String adSlotName) {
        mAdSlotName = adSlotName;
    }

    public boolean supportsPortrait() {
        return mSupportsPortrait;
    }

    public void setSupportsPortrait(boolean supportsPortrait) {
        mSupportsPortrait = supportsPortrait;
    }

    public boolean supportsLandscape() {
        return mSupportsLandscape;
    }

    public void setSupportsLandscape(boolean supportsLandscape) {
        mSupportsLandscape = supportsLandscape;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setLongDescription(String longDescription) {
        mLongDescription = longDescription;
    }

    public String getCommonBitmapStorePath() {
        return mCommonBitmapStorePath;
    }

    public void setCommonBitmapStorePath(String commonBitmapStorePath) {
        mCommonBitmapStorePath = commonBitmapStorePath;
    }

    public File getIssueBasePath() {
        return mIssueBasePath;
    }

    public void setIssueBasePath(File issueBasePath) {
        mIssueBasePath = issueBasePath;
    }

    public File getAdsContainerPath() {
        return mAdsContainerPath;
    }

    public void setAdsContainerPath(File adsContainerPath) {
        mAdsContainerPath = adsContainerPath;
    }
}
