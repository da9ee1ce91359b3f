/*
 * Posts each command to a main-looper Handler, so it runs later on the main thread, even when
 * called from there.
 */
package fi.selbenix.richiekit;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each command on the main thread.
 */
public class UiThreadExecutor implements Executor
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command)
    {
        mHandler.post(command);
    }
}
