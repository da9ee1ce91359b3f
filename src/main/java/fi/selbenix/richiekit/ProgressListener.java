package fi.selbenix.richiekit;

/**
 * Told how many bytes of a response body have been read so far.
 */
public interface ProgressListener
{
    void onProgressUpdate(long bytesRead, long contentLength);
}
