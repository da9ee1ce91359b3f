/*
 * Checks a condition or the calling thread, and sends every failure through one private path that
 * logs the error before it either throws it or passes it to the process-wide callback.
 */
package fi.selbenix.richiekit;

import android.os.Looper;

/**
 * Runtime assertions. A failed assertion is logged and handed to the callback, if one is set, and
 * is thrown as an AssertionError otherwise.
 */
public class Assertions
{
    private static AssertionCallback sAssertionCallback;

    private Assertions()
    { }

    public static void setAssertionCallback(AssertionCallback callback)
    {
        sAssertionCallback = callback;
    }

    public static void assertTrue(boolean condition)
    {
        if (!condition)
        {
            fail(new AssertionError("Assertion failed"));
        }
    }

    public static void assertMainThread()
    {
        // A thread with no looper gets null here, so it also counts as not being the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            fail(new AssertionError("Not on the main thread: " + Thread.currentThread().getName()));
        }
    }

    public static void assertNotMainThread()
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            fail(new AssertionError("On the main thread"));
        }
    }

    private static void fail(AssertionError error)
    {
        Log.error("Assertion failure", error);
        // The field is read once into a local, so the null check and the call use the same
        // callback.
        AssertionCallback callback = sAssertionCallback;
        if (callback == null)
        {
            // With no callback set, the failure stops the caller; with one set, execution goes on
            // after the assertion.
            throw error;
        }
        callback.onAssertionFailure(error);
    }

    public interface AssertionCallback
    {
        void onAssertionFailure(AssertionError error);
    }
}
