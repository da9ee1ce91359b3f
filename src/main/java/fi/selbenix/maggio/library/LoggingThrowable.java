/*
 * Throwable whose message is a description plus the wrapped exception's class and message, and
 * which reuses that exception's stack trace or, without one, the trace of where it was created.
 */
package fi.selbenix.maggio.library;

public class LoggingThrowable extends Throwable {
    LoggingThrowable(String description, Throwable originaThrowable) {
        super(description + (originaThrowable != null ?
                " (" + originaThrowable.getClass().toString() + ": " + originaThrowable.getMessage() + ")" :
                " (no exception)"));

        if (originaThrowable != null) {
            setStackTrace(originaThrowable.getStackTrace());
        } else {
            setStackTrace(new Throwable().getStackTrace());
        }
    }
}
