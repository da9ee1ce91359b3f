package fi.selbenix.maggio.reader.model;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the reader's model classes that are kept as JSON. A subclass reads its own keys in its
 * JSON constructor after this one has checked them, writes them in jsonRepresentationInternal, and
 * links itself up in awakeFromJSONRepresentation once the whole tree has been read.
 */
public class BaseModel {

    public BaseModel() {
    }

    /**
     * Throws when the dictionary lacks a key of requiredJSONKeys() or fails isValidJSON().
     */
    public BaseModel(JSONObject dictionary) throws JSONParsingException {
        if (!isValidJSON(dictionary)) {
            throw new JSONParsingException("Invalid JSON for " + getClass().getSimpleName() + ": '" + dictionary + "'");
        }
    }

    protected JSONObject jsonRepresentationInternal() throws JSONException {
        return new JSONObject();
    }

    public JSONObject jsonRepresentation() {
        try {
            return jsonRepresentationInternal();
        } catch (JSONException e) {
            Log.error("Writing JSON failed for " + getClass().getSimpleName(), e);
            throw new IllegalStateException(e);
        }
    }

    protected ArrayList<String> requiredJSONKeys() {
        return new ArrayList<>();
    }

    protected boolean isValidJSON(JSONObject dictionary) throws JSONParsingException {
        if (dictionary == null) {
            throw new JSONParsingException("Dictionary is null");
        }

        for (String key : requiredJSONKeys()) {
            if (dictionary.isNull(key)) {
                Log.error("Dictionary is missing key '" + key + "', json: '" + dictionary + "'.");
                return false;
            }
        }

        return true;
    }

    /**
     * Called after the object and its children have been read from JSON; the dictionary is the
     * object's own one, or null when it is not kept.
     */
    protected void awakeFromJSONRepresentation(JSONObject dictionary) {
    }

    public void awakeFromJSONRepresentation() {
        awakeFromJSONRepresentation(null);
    }
}
