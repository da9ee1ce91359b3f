/*
 * Describes one media file belonging to a page: its type, the main file path, and optional
 * auxiliary paths (videometa, bitmap store, text store, MDF, content data), read from and written
 * back to JSON. In JSON the type is stored as an integer and converted through the nested enum's
 * fromInt and toInt. typeFromFileExtension maps file extensions onto the same enum.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFileReference extends BaseModel {
    // Available page file reference types.
    public enum PageFileReferenceType {
        UNKNOWN,
        PNG,
        JPEG,
        MP4_TEXT,
        MP4_LORES,
        WEBP,
        VP9;

        /**
         * Codes 1 to 6 map to the named types; 0 and any other integer map to UNKNOWN. For
         * example, 7 becomes UNKNOWN and is then written back as 0.
         */
        public static PageFileReferenceType fromInt(int i) {
            return i == 1 ? PNG : i == 2 ? JPEG : i == 3 ? MP4_TEXT : i == 4 ? MP4_LORES : i == 5 ? WEBP : i == 6 ? VP9 : UNKNOWN;
        }

        public final int toInt() {
            return (this == PNG) ? 1 : (this == JPEG) ? 2 : (this == MP4_TEXT) ? 3 : (this == MP4_LORES) ? 4
                    : (this == WEBP) ? 5 : (this == VP9) ? 6 : 0;
        }

        public final String getFileExtension() {
            // Both MP4 types share the extension "mp4", and JPEG gives "jpeg".
            // typeFromFileExtension does not map "mp4", so it returns UNKNOWN for it.
            return (this == PNG) ? "png" : (this == JPEG) ? "jpeg" : (this == MP4_TEXT) ? "mp4"
                    : (this == MP4_LORES) ? "mp4" : (this == WEBP) ? "webp" : (this == VP9) ? "vp9" : "<unknown>";
        }
    }

    private PageFileReferenceType mType;
    private String                mFilePath;
    private String                mVideometaPath;
    private String                mBitmapStorePath;
    private String                mTextStorePath;
    private String                mMdfPath;
    private String                mContentDataPath;

    public PageFileReference() {
        // A reference created without JSON starts as UNKNOWN rather than a null type.
        mType = PageFileReferenceType.UNKNOWN;
    }

    // Initializes a page file reference from the supplied JSON dictionary.
    public PageFileReference(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        // type is the only required key; getInt throws JSONException if it is missing or not
        // numeric.
        mType = PageFileReferenceType.fromInt(dictionary.getInt("type"));

        // Each path key is optional, and an absent key leaves its field null.
        if (dictionary.has("filePath")) {
            mFilePath = dictionary.getString("filePath");
        }
        if (dictionary.has("videometaPath")) {
            mVideometaPath = dictionary.getString("videometaPath");
        }
        if (dictionary.has("bitmapStorePath")) {
            mBitmapStorePath = dictionary.getString("bitmapStorePath");
        }
        if (dictionary.has("textStorePath")) {
            mTextStorePath = dictionary.getString("textStorePath");
        }
        if (dictionary.has("mdfPath")) {
            mMdfPath = dictionary.getString("mdfPath");
        }
        if (dictionary.has("contentDataPath")) {
            mContentDataPath = dictionary.getString("contentDataPath");
        }
    }

    public static PageFileReferenceType typeFromFileExtension(String extension) {
        // Lower-casing with Locale.US makes the match independent of the device locale, so "JPG"
        // and "jpeg" both yield JPEG. Any unlisted extension gives UNKNOWN, and a null argument
        // throws NullPointerException.
        String extensionValue = extension.toLowerCase(Locale.US);
        return extensionValue.equals("webp") ? PageFileReferenceType.WEBP :
                extensionValue.equals("png") ? PageFileReferenceType.PNG :
                        extensionValue.equals("jpg") || extensionValue.equals("jpeg") ? PageFileReferenceType.JPEG :
                                (extensionValue.equals("vp9") ? PageFileReferenceType.VP9 : PageFileReferenceType.UNKNOWN);
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();

        // The type is always written as its integer code, and paths are written only when set.
        dictionary.put("type", mType.toInt());
        if (mFilePath != null) {
            dictionary.put("filePath", mFilePath);
        }
        if (mVideometaPath != null) {
            dictionary.put("videometaPath", mVideometaPath);
        }
        if (mBitmapStorePath != null) {
            dictionary.put("bitmapStorePath", mBitmapStorePath);
        }
        if (mTextStorePath != null) {
            dictionary.put("textStorePath", mTextStorePath);
        }
        if (mMdfPath != null) {
            dictionary.put("mdfPath", mMdfPath);
        }
        if (mContentDataPath != null) {
            dictionary.put("contentDataPath", mContentDataPath);
        }

        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> list = super.requiredJSONKeys();
        list.add("type");
        return list;
    }

    // ------------------------------------------------------------------
    // Public: Public
    // ------------------------------------------------------------------

    /**
     * Path of the referenced media file.
     */
    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    /**
     * Type of the media file that is referenced.
     */
    public PageFileReferenceType getType() {
        return mType;
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }

    /**
     * Collects the non-null paths among videometa, bitmap store, text store and MDF, in that
     * order. It leaves out the main file path and the content data path, and returns a new,
     * possibly empty, list on each call.
     */
    public ArrayList<String> getAuxiliaryFilePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        if (mVideometaPath != null) {
            paths.add(mVideometaPath);
        }
        if (mBitmapStorePath != null) {
            paths.add(mBitmapStorePath);
        }
        if (mTextStorePath != null) {
            paths.add(mTextStorePath);
        }
        if (mMdfPath != null) {
            paths.add(mMdfPath);
        }

        return paths;
    }

    public String getVideometaPath() {
        return mVideometaPath;
    }

    public void setVideometaPath(String videometaPath) {
        mVideometaPath = videometaPath;
    }

    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public void setBitmapStorePath(String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }

    public String getTextStorePath() {
        return mTextStorePath;
    }

    public void setTextStorePath(String textStorePath) {
        mTextStorePath = textStorePath;
    }

    public String getMdfPath() {
        return mMdfPath;
    }

    public void setMdfPath(String mdfPath) {
        mMdfPath = mdfPath;
    }

    public String getContentDataPath() {
        return mContentDataPath;
    }

    public void setContentDataPath(String contentDataPath) {
        mContentDataPath = contentDataPath;
    }
}
