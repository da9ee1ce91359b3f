/*
 * Holds a float width and height, reads and writes them as a JSON dictionary, and derives new
 * sizes by scaling or by fitting into bounds. Fitted results are whole pixels and at least 1x1.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.richiekit.IntSize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mutable width and height in pixels. The scaling methods return new objects.
 */
public class Size extends BaseModel {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Size(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        // getDouble throws JSONException when a key is missing; the cast to float drops double
        // precision.
        width = (float) dictionary.getDouble("width");
        height = (float) dictionary.getDouble("height");
    }

    public static Size sizeFromRect(Rect rect) {
        // Rect width and height are ints, so the size is in whole pixels.
        return new Size(rect.width(), rect.height());
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("width", width);
        dictionary.put("height", height);
        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> list = super.requiredJSONKeys();
        list.add("width");
        list.add("height");
        return list;
    }

    public Size copy() {
        return new Size(width, height);
    }

    public Size scale(float factor) {
        return new Size(width * factor, height * factor);
    }

    /**
     * The largest size with this aspect ratio, in whole pixels, that fits in the bounds; for
     * example 1080x1440 in 600x600 gives 450x600. Smaller sizes are scaled up.
     */
    public Size scaleToFitInSize(double boundingWidth, double boundingHeight) {
        double factor = Math.min(boundingWidth / width, boundingHeight / height);
        // Rounding can overshoot the bound by one, and clamping to the floored bound prevents
        // that: 100x100 in 100.6x200 has factor 1.006, and the width rounds to 101 but is clamped
        // to 100.
        double scaledWidth = Math.min(Math.floor(boundingWidth), Math.round(width * factor));
        double scaledHeight = Math.min(Math.floor(boundingHeight), Math.round(height * factor));
        // The floor of 1 keeps a very thin side from reaching zero: 1000x1 in 10x10 has factor
        // 0.01, so the height rounds to 0 and becomes 1.
        return new Size((float) Math.max(1.0, scaledWidth), (float) Math.max(1.0, scaledHeight));
    }

    public Size scaleToFitInSize(Size boundingSize) {
        return scaleToFitInSize(boundingSize.width, boundingSize.height);
    }

    public IntSize getIntSize() {
        // Math.round of a float gives an int, rounding halves up, so 2.5 becomes 3.
        return new IntSize(Math.round(width), Math.round(height));
    }

    @Override
    public String toString() {
        return "Size{ " + width + "x" + height + " }";
    }
}
