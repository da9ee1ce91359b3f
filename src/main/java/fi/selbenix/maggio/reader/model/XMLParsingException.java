/*
 * Checked exception for XML parsing failures, with a message and an optional underlying cause.
 */
package fi.selbenix.maggio.reader.model;

public class XMLParsingException extends Exception {
    public XMLParsingException(String message) {
        super(message);
    }

    public XMLParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
