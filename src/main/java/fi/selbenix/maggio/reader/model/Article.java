/*
 * Holds one article's texts, table-of-contents flag, spread layout mode and ordered pages, and
 * converts the scalar fields to and from JSON. The page list is not part of its own JSON: Issue
 * writes and reads it as pageIndexes and then calls setPages and setIssue. Issue.buildSpreads
 * reads the spread layout mode and the first entry of the page list to decide where that page
 * goes.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An article (an <item> of the metadata) with its pages. The texts are never null; a missing one
 * is "". Its pages are stored in the issue JSON as page indexes, which Issue resolves.
 */
public class Article extends BaseModel {

    /**
     * FIRST_PAGE_ON_RIGHT only changes placement when the article's first page would open a new
     * spread; DEFAULT lets that page fall on the left.
     */
    public enum SpreadLayoutMode {
        DEFAULT,
        FIRST_PAGE_ON_RIGHT
    }

    private String mID = "";
    private String mGuid = "";
    private String mKicker = "";
    private String mTitle = "";
    private String mShortDescription = "";
    private String mAuthor = "";
    private boolean mShowInToc;
    private SpreadLayoutMode mSpreadLayoutMode = SpreadLayoutMode.DEFAULT;
    private ArrayList<Page> mPages = new ArrayList<>();
    private Issue mIssue;

    public Article() {
    }

    public Article(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        // optString gives "" for a missing key, and each setter turns null into "", which keeps
        // every text non-null.
        setID(dictionary.optString("id"));
        setGuid(dictionary.optString("guid"));
        setKicker(dictionary.optString("kicker"));
        setTitle(dictionary.optString("title"));
        setShortDescription(dictionary.optString("shortDescription"));
        setAuthor(dictionary.optString("author"));
        mShowInToc = dictionary.getBoolean("showInToc");
        // valueOf throws IllegalArgumentException for a name that is not a constant, for example
        // "default" in lower case.
        mSpreadLayoutMode = SpreadLayoutMode.valueOf(dictionary.getString("spreadLayoutMode"));
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("id", mID);
        dictionary.put("guid", mGuid);
        dictionary.put("kicker", mKicker);
        dictionary.put("title", mTitle);
        dictionary.put("shortDescription", mShortDescription);
        dictionary.put("author", mAuthor);
        dictionary.put("showInToc", mShowInToc);
        dictionary.put("spreadLayoutMode", mSpreadLayoutMode.name());
        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> list = super.requiredJSONKeys();
        list.add("showInToc");
        list.add("spreadLayoutMode");
        // pageIndexes is required here even though Issue is the one that reads it, so an article
        // dictionary without it already fails in the BaseModel constructor.
        list.add("pageIndexes");
        return list;
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    public void setID(String id) {
        mID = orEmpty(id);
    }

    public void setGuid(String guid) {
        mGuid = orEmpty(guid);
    }

    public String getKicker() {
        return mKicker;
    }

    public void setKicker(String kicker) {
        mKicker = orEmpty(kicker);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = orEmpty(title);
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public void setShortDescription(String shortDescription) {
        mShortDescription = orEmpty(shortDescription);
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = orEmpty(author);
    }

    public boolean isShownInToc() {
        return mShowInToc;
    }

    public void setShowInToc(boolean showInToc) {
        mShowInToc = showInToc;
    }

    public SpreadLayoutMode getSpreadLayoutMode() {
        return mSpreadLayoutMode;
    }

    public void setSpreadLayoutMode(SpreadLayoutMode spreadLayoutMode) {
        mSpreadLayoutMode = spreadLayoutMode;
    }

    public ArrayList<Page> getPages() {
        return mPages;
    }

    /**
     * The list is kept as given; Issue passes a fresh list for each article.
     */
    public void setPages(ArrayList<Page> pages) {
        mPages = pages;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    /**
     * The 0-based index of the article's first page in the issue, or -1 when it kept no page.
     */
    public int getIndexOfFirstPage() {
        // Example: pages at issue indexes 4, 5 and 6 give 4; the list order, not the smallest
        // index, decides which page counts as first.
        return mPages.isEmpty() ? -1 : mPages.get(0).getIndexInIssue();
    }

    /**
     * The page number shown in the table of contents (1-based).
     */
    public int getIndexOfFirstPageForDisplay() {
        // An article with no pages gives -1 + 1 = 0.
        return getIndexOfFirstPage() + 1;
    }

    @Override
    public String toString() {
        return "Article{ id=" + mID + ", title=" + mTitle + ", pages=" + mPages.size() + " }";
    }
}
