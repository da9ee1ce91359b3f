/*
 * Static JSON helpers built on Gson: they parse a whole document into a given class, and they read
 * single string or int values from a streaming JsonReader while tolerating null.
 */
package fi.selbenix.maggio.library.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.richiekit.Log;

import java.io.IOException;

public class ParseUtils {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ParseUtils() {
    }

    public static Gson newGson() {
        // Each call builds a fresh Gson; none is cached.
        return new Gson();
    }

    public static <T> T parseFromJSON(String json, Class<T> classOfT) {
        T result = null;
        try {
            result = newGson().fromJson(json, classOfT);
        } catch (java.lang.IncompatibleClassChangeError e) {
            Log.error(e);
        }
        return result;
    }

    public static String optString(JsonReader reader, String fallback) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            // The null token must be consumed so the reader moves past the value.
            reader.nextNull();
            return fallback;
        } else {
            return reader.nextString();
        }
    }

    public static int optInt(JsonReader reader, int fallback) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return fallback;
        } else {
            // A non-null value that is not an integer makes nextInt throw instead of returning the
            // fallback.
            return reader.nextInt();
        }
    }
}
