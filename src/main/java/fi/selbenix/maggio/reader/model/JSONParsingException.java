/*
 * Checked exception for JSON model parsing failures, with a message and optional cause.
 */
package fi.selbenix.maggio.reader.model;

public class JSONParsingException extends Exception {
    public JSONParsingException(String message) {
        super(message);
    }

    public JSONParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
