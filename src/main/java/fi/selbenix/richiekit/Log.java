/*
 * Filters messages by the mutable static level, builds their text and writes it to
 * android.util.Log under one fixed tag. Every public method passes through write. write drops
 * priorities below level and runs String.format only when arguments are given. It appends the
 * throwable's stack trace on a new line, and writes the text "null" when there is neither a
 * message nor a throwable.
 */
package fi.selbenix.richiekit;

/**
 * Logging on android.util.Log under one tag. Messages with arguments are formatted with
 * String.format; {@link #level} is the lowest android.util.Log priority that is written.
 */
public class Log
{
    private static final String TAG = "Richie";

    /**
     * Public and unsynchronized, so any code may change it. At the default INFO, verbose and debug
     * calls write nothing, and isVerbose and isDebug return false.
     */
    public static int level = android.util.Log.INFO;

    private Log()
    { }

    public static boolean isVerbose()
    {
        return level <= android.util.Log.VERBOSE;
    }

    public static boolean isDebug()
    {
        return level <= android.util.Log.DEBUG;
    }

    public static void verbose(String format, Object... args)
    {
        write(android.util.Log.VERBOSE, format, args, null);
    }

    public static void debug(String format, Object... args)
    {
        write(android.util.Log.DEBUG, format, args, null);
    }

    public static void debug(Throwable throwable)
    {
        write(android.util.Log.DEBUG, null, null, throwable);
    }

    public static void info(String format, Object... args)
    {
        write(android.util.Log.INFO, format, args, null);
    }

    public static void warn(String format, Object... args)
    {
        write(android.util.Log.WARN, format, args, null);
    }

    public static void warn(Throwable throwable)
    {
        write(android.util.Log.WARN, null, null, throwable);
    }

    /**
     * Passes null arguments, so the message is never run through String.format and a "%" in it is
     * printed as it stands.
     */
    public static void warn(String message, Throwable throwable)
    {
        write(android.util.Log.WARN, message, null, throwable);
    }

    public static void error(String format, Object... args)
    {
        write(android.util.Log.ERROR, format, args, null);
    }

    public static void error(Throwable throwable)
    {
        write(android.util.Log.ERROR, null, null, throwable);
    }

    public static void error(String message, Throwable throwable)
    {
        write(android.util.Log.ERROR, message, null, throwable);
    }

    private static void write(int priority, String format, Object[] args, Throwable throwable)
    {
        if (priority < level)
        {
            return;
        }
        String message = format;
        // A format with no arguments is written verbatim, so a lone "%" in it does not throw.
        if (format != null && args != null && args.length > 0)
        {
            message = String.format(format, args);
        }
        if (throwable != null)
        {
            // For example, the message "Failed" with an IOException gives "Failed", a newline,
            // then the trace. With no message, only the trace is written.
            message = (message != null ? message + "\n" : "") + android.util.Log.getStackTraceString(throwable);
        }
        android.util.Log.println(priority, TAG, message != null ? message : "null");
    }
}
