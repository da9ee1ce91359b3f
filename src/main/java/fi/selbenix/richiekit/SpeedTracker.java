package fi.selbenix.richiekit;

import android.os.SystemClock;

/**
 * Download speed from the running byte count: bytes per second over the samples of the last few
 * seconds, or -1 while it is unknown.
 */
public class SpeedTracker
{
    private static final long WINDOW_MS = 5000L;
    private static final int MAX_SAMPLES = 64;

    private final long[] mTimes = new long[MAX_SAMPLES];
    private final long[] mBytes = new long[MAX_SAMPLES];
    private int mCount;
    private int mNext;

    /**
     * @param totalBytesSoFar the total number of bytes received until now
     */
    public void addCurrentByteCount(long totalBytesSoFar)
    {
        mTimes[mNext] = SystemClock.elapsedRealtime();
        mBytes[mNext] = totalBytesSoFar;
        mNext = (mNext + 1) % MAX_SAMPLES;
        mCount = Math.min(mCount + 1, MAX_SAMPLES);
    }

    /**
     * @return bytes per second, or -1 if there are not yet two samples apart in time
     */
    public double getCurrentSpeed()
    {
        if (mCount < 2)
        {
            return -1;
        }
        int newest = (mNext - 1 + MAX_SAMPLES) % MAX_SAMPLES;
        int oldest = newest;
        for (int i = 1; i < mCount; i++)
        {
            int index = (newest - i + MAX_SAMPLES) % MAX_SAMPLES;
            if (mTimes[newest] - mTimes[index] > WINDOW_MS)
            {
                break;
            }
            oldest = index;
        }
        long elapsed = mTimes[newest] - mTimes[oldest];
        if (elapsed <= 0)
        {
            return -1;
        }
        return (mBytes[newest] - mBytes[oldest]) * 1000.0 / elapsed;
    }
}
