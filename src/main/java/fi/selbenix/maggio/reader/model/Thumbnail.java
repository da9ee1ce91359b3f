/*
 * Holds the file reference and size of one page thumbnail, and reads them from and writes them to
 * a JSON dictionary through the BaseModel constructor and the jsonRepresentationInternal hook.
 * Both keys are listed as required, but writing skips whichever field is null.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple struct-like data holder for a Page thumbnail file.
 */
public class Thumbnail extends BaseModel {
	private PageFileReference mFileReference;
	private Size mSize;

	public Thumbnail() {
		super();
	}

	/**
	 * Both keys are read without a presence check, so getJSONObject throws JSONException if either
	 * is missing or is not an object.
	 */
	public Thumbnail(JSONObject dictionary) throws JSONParsingException, JSONException {
		super(dictionary);

		mFileReference = new PageFileReference(dictionary.getJSONObject("fileReference"));
		mSize = new Size(dictionary.getJSONObject("size"));
	}

	@Override protected JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject dictionary = super.jsonRepresentationInternal();

		if (mFileReference != null) {
			dictionary.put("fileReference", mFileReference.jsonRepresentation());
		}

		if (mSize != null) {
			dictionary.put("size", mSize.jsonRepresentation());
		}

		return dictionary;
	}

	@Override protected ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("fileReference");
		requiredKeys.add("size");
		return requiredKeys;
	}

	@Override public String toString() {
		return
			"Thumbnail@" + Integer.toHexString(hashCode())
			+ "{ path='" + (mFileReference != null ? mFileReference.getFilePath() : null) + "'"
			+ ", size=" + mSize
			+ " }";
	}

	public PageFileReference getFileReference() {
		return mFileReference;
	}

	public void setFileReference(PageFileReference fileReference) {
		mFileReference = fileReference;
	}

	/**
	 * Unlike getFileReference, this never returns null: it throws IllegalStateException when no
	 * size was set, for example after the no-argument constructor.
	 */
	public Size getSize() {
		if (mSize != null) {
			return mSize;
		}

		throw new IllegalStateException("Size is null");
	}

	public void setSize(Size size) {
		mSize = size;
	}
}
