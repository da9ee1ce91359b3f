/*
 * Retries a request up to three times after the first attempt, waiting longer before each retry,
 * and resumes interrupted downloads with Range requests. For requests tagged with a URLDownload,
 * failures update a resume offset from the bytes received so far, and a 416 answer switches the
 * next attempt to a range starting one byte earlier to check whether the file is already complete.
 * Partial progress resets the retry count, so a download that keeps advancing is not cut off.
 */
package fi.selbenix.richiekit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InterruptedIOException;

class RetryInterceptor implements Interceptor
{
    static final int MAX_RETRY_COUNT = 3;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response = null;
        int triesCount = 0;
        Long resumeOffset = null;

        // The first pass always runs; later passes only while no response exists and at most
        // MAX_RETRY_COUNT retries have been made, giving four attempts without resets.
        while (triesCount == 0 || (response == null && triesCount <= MAX_RETRY_COUNT)) {
            if (triesCount > 0) {
                Log.debug("Retry count: " + triesCount);

                // Waits 1, 3 and 5 seconds before retries one to three.
                int sleepTimeSeconds = triesCount * 2 - 1;

                try {
                    Log.debug("Waiting " + sleepTimeSeconds + " seconds.");

                    Thread.sleep(sleepTimeSeconds * 1000);
                } catch (InterruptedException ex) {
                    Log.error(ex);
                    // Restores the interrupt flag before turning the interruption into an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("retry wait interrupted");
                }
            }

            triesCount++;

            // The original request is passed every time; doRequest rebuilds the Range header from
            // it.
            response = doRequest(chain, request, resumeOffset == null ? 0 : resumeOffset);

            if (response == null && request.tag() instanceof URLDownload) {
                URLDownload download = (URLDownload) request.tag();

                if (download.isCanceled())
                    throw new IOException("download canceled");

                if (download.getDestinationFile() != null) {
                    // The first failure takes the bytes received so far as the resume point.
                    if (resumeOffset == null) {
                        resumeOffset = download.getReceivedTotalLength();
                    } else if (download.getHttpStatusCode() == 206) {
                        resumeOffset = download.getReceivedTotalLength();

                        if (download.getReceivedResponseLength() > 0) {
                            triesCount = 0;
                        }
                    }

                    download.resetResponseLengthForResume();
                }
            }
        }

        if (response == null) {
            throw new IOException();
        }

        return response;
    }

    private static Response doRequest(Chain chain, Request request, long resumeOffset) {
        Response response;

        if (request.tag() instanceof URLDownload) {
            URLDownload download = (URLDownload) request.tag();

            // The full-file check takes priority over a normal resume.
            if (download.checkForFullFileInNextRetry()) {
                request = modifyRequestForRetryCheck(request, download);
            } else if (resumeOffset > 0 && download.getDestinationFile() != null) {
                request = modifyRequestForResume(request, download, resumeOffset);
            }

            response = getResponse(chain, request);

            CallbackProcessor.updateDownloadWithResponse(download, response);

            if (response != null && response.code() == 416) {
                // Server said that it has no more content to give.
                // On the next retry, request starting one byte earlier to see if the file really is complete.
                download.setCheckForFullFileInNextRetry(true);
                response.close();
                response = null;
            }
        } else {
            response = getResponse(chain, request);
        }

        return response;
    }

    private static Response getResponse(Chain chain, Request request) {
        Response response;

        try {
            // Any exception, not only IOException, becomes null, so network errors are retried
            // instead of ending the chain.
            response = chain.proceed(request);
        } catch (Exception ex) {
            Log.error(ex);
            response = null;
        }
        return response;
    }

    static Request modifyRequestForRetryCheck(Request request, URLDownload download) {
        Request.Builder requestBuilder = request.newBuilder();
        // Steps back one byte from the last range begin, e.g. bytes=500- becomes bytes=499-, so a
        // complete file still returns content.
        RequestFactory.setRangeBegin(download, requestBuilder, download.getRangeBeginValue() - 1);
        return requestBuilder.build();
    }

    private static Request modifyRequestForResume(Request request, URLDownload download, long resumeOffset) {
        Request.Builder requestBuilder = request.newBuilder();
        RequestFactory.setRangeBegin(download, requestBuilder, resumeOffset);
        return requestBuilder.build();
    }
}
