/*
 * Converts one page orientation between its JSON dictionary and its fields, and holds setters for
 * the rest of the reader to fill or change it. The constructor reads orientation and pageSize
 * unconditionally and every other key only when present. jsonRepresentationInternal writes the
 * same keys back, so an object survives a round trip. Overlays stay null when absent and are
 * written only when non-null. Thumbnails start as an empty list and are always written, possibly
 * as an empty array.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One orientation of a page (<verticalpage> or <horizontalpage>): its size, image file, HTML
 * overlays and thumbnails. The link back to the page is not serialized; Page sets it.
 */
public class PageOrientation extends BaseModel {
    /**
     * Stays INVALID until the JSON constructor or setOrientation replaces it, so an object built
     * with the empty constructor serializes that value.
     */
    private Issue.Orientation mOrientation = Issue.Orientation.INVALID;
    private Size mPageSize;
    private Size mOriginalPageSize;
    private PageFileReference mPageFileReference;
    private ArrayList<HtmlOverlay> mHtmlOverlays;
    /**
     * Starts empty so the JSON constructor can append to it directly.
     */
    private ArrayList<Thumbnail> mThumbnails = new ArrayList<>();
    private boolean mThumbnailsProcessed;
    private Page mPage;

    public PageOrientation() {
    }

    public PageOrientation(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        // getInt throws JSONException when the key is missing or not a number; the pageSize read
        // below likewise throws when that key is absent.
        mOrientation = Issue.Orientation.fromInt(dictionary.getInt("orientation"));
        mPageSize = new Size(dictionary.getJSONObject("pageSize"));
        if (dictionary.has("originalPageSize")) {
            mOriginalPageSize = new Size(dictionary.getJSONObject("originalPageSize"));
        }
        if (dictionary.has("pageFileReference")) {
            mPageFileReference = new PageFileReference(dictionary.getJSONObject("pageFileReference"));
        }
        if (dictionary.has("htmlOverlays")) {
            JSONArray overlays = dictionary.getJSONArray("htmlOverlays");
            mHtmlOverlays = new ArrayList<>();
            for (int i = 0; i < overlays.length(); i++) {
                mHtmlOverlays.add(new HtmlOverlay(overlays.getJSONObject(i)));
            }
        }
        if (dictionary.has("thumbnails")) {
            JSONArray thumbnails = dictionary.getJSONArray("thumbnails");
            for (int i = 0; i < thumbnails.length(); i++) {
                mThumbnails.add(new Thumbnail(thumbnails.getJSONObject(i)));
            }
        }
        // optBoolean yields false when the key is absent, so such a dictionary reads as not
        // processed.
        mThumbnailsProcessed = dictionary.optBoolean("thumbnailsProcessed");
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();

        dictionary.put("orientation", mOrientation.toInt());
        // pageSize is written without a null check, so it must be set before serializing.
        dictionary.put("pageSize", mPageSize.jsonRepresentation());
        if (mOriginalPageSize != null) {
            dictionary.put("originalPageSize", mOriginalPageSize.jsonRepresentation());
        }
        if (mPageFileReference != null) {
            dictionary.put("pageFileReference", mPageFileReference.jsonRepresentation());
        }
        if (mHtmlOverlays != null) {
            JSONArray overlays = new JSONArray();
            for (HtmlOverlay overlay : mHtmlOverlays) {
                overlays.put(overlay.jsonRepresentation());
            }
            dictionary.put("htmlOverlays", overlays);
        }
        // Always written, as an empty array when there are no thumbnails, unlike htmlOverlays.
        JSONArray thumbnails = new JSONArray();
        for (Thumbnail thumbnail : mThumbnails) {
            thumbnails.put(thumbnail.jsonRepresentation());
        }
        dictionary.put("thumbnails", thumbnails);
        dictionary.put("thumbnailsProcessed", mThumbnailsProcessed);

        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        // Extends the parent's list with the two keys the constructor reads without a has() check.
        ArrayList<String> list = super.requiredJSONKeys();
        list.add("orientation");
        list.add("pageSize");
        return list;
    }

    @Override
    public String toString() {
        return "PageOrientation@" + Integer.toHexString(super.hashCode()) + "{ orientation=" + mOrientation +
                ", pageSize=" + mPageSize + " }";
    }

    public Issue.Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Issue.Orientation orientation) {
        mOrientation = orientation;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public void setOriginalPageSize(Size originalPageSize) {
        mOriginalPageSize = originalPageSize;
    }

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public void setPageFileReference(PageFileReference pageFileReference) {
        mPageFileReference = pageFileReference;
    }

    /**
     * Null when the page has no overlay in this orientation.
     */
    public ArrayList<HtmlOverlay> getHtmlOverlays() {
        // Returns the stored list itself, so changes made by the caller show up in later
        // serialization.
        return mHtmlOverlays;
    }

    public void setHtmlOverlays(ArrayList<HtmlOverlay> htmlOverlays) {
        mHtmlOverlays = htmlOverlays;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    public void setThumbnailsProcessed(boolean thumbnailsProcessed) {
        mThumbnailsProcessed = thumbnailsProcessed;
    }

    public Page getPage() {
        return mPage;
    }

    public void setPage(Page page) {
        // This link is not serialized, so after parsing the owner must call this; both bitmap
        // providers reach the issue through getPage() and need it set.
        mPage = page;
    }
}
