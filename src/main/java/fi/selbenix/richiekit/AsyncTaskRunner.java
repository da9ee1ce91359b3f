package fi.selbenix.richiekit;

import android.os.AsyncTask;

/**
 * Runs work on the background thread pool.
 */
public class AsyncTaskRunner
{
    public static void execute(Runnable runnable)
    {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
