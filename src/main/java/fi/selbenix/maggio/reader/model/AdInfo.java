/*
 * Describes one ad package, with an identifier, the package URL and its byte size, read from an
 * issue JSON dictionary and written back under the same three keys. Issue keeps these in a map
 * keyed by identifier.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad package that a page of the issue shows (<richie_ad tag= url= size=>).
 */
public class AdInfo extends BaseModel {
    private String mIdentifier;
    private URL mPackageURL;
    private long mByteSize;

    public AdInfo() {
    }

    public AdInfo(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        mIdentifier = dictionary.getString("identifier");
        try {
            // A string that is not a valid URL becomes a JSONParsingException, so a bad URL
            // rejects the ad the same way a missing key does.
            mPackageURL = new URL(dictionary.getString("packageURL"));
        } catch (MalformedURLException e) {
            throw new JSONParsingException("Invalid ad package URL", e);
        }
        mByteSize = dictionary.getLong("byteSize");
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("identifier", mIdentifier);
        dictionary.put("packageURL", mPackageURL.toString());
        dictionary.put("byteSize", mByteSize);
        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        // The BaseModel constructor checks these keys before the constructor body above runs, so
        // the getString and getLong calls never meet an absent or null key.
        ArrayList<String> list = super.requiredJSONKeys();
        list.add("identifier");
        list.add("packageURL");
        list.add("byteSize");
        return list;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public URL getPackageURL() {
        return mPackageURL;
    }

    public void setPackageURL(URL packageURL) {
        mPackageURL = packageURL;
    }

    public long getByteSize() {
        return mByteSize;
    }

    public void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }
}
