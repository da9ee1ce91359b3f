package fi.selbenix.maggio.reader.model;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTML overlay on a page: a folder of the issue contents (the <root> of an object of type
 * htmloverlay) holding index.html, drawn at its intrinsic size over the page.
 */
public class HtmlOverlay extends BaseModel {
    private String mFilePath;
    private Size mIntrinsicSize;

    public HtmlOverlay() {
    }

    public HtmlOverlay(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        mFilePath = dictionary.getString("filePath");
        if (dictionary.has("intrinsicSize")) {
            mIntrinsicSize = new Size(dictionary.getJSONObject("intrinsicSize"));
        }
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("filePath", mFilePath);
        if (mIntrinsicSize != null) {
            dictionary.put("intrinsicSize", mIntrinsicSize.jsonRepresentation());
        }
        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> list = super.requiredJSONKeys();
        list.add("filePath");
        return list;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public Size getIntrinsicSize() {
        return mIntrinsicSize;
    }

    public void setIntrinsicSize(Size intrinsicSize) {
        mIntrinsicSize = intrinsicSize;
    }

    /**
     * The file URL of the overlay's index.html inside the issue contents of the page's issue.
     */
    public String getIndexHtmlPathUrl(Page page) {
        File root = new File(page.getIssue().getIssueBasePath(), mFilePath);
        return "file://" + new File(root, "index.html").getAbsolutePath();
    }
}
