/*
 * An implementation of LibraryIssue.LoadDelegate whose methods have no effect beyond logging, so a
 * subclass can override only the callbacks it needs.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.richiekit.Log;

/**
 * Every method only writes a debug or warn log line, except dataProcessorForLibraryIssue, which
 * also returns null.
 */
public class LoadDelegateSupport implements LibraryIssue.LoadDelegate {

    @Override
    public void libraryIssueLoadSucceeded(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueLoadSucceeded: "+libraryIssue);
    }

    @Override
    public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error) {
        // Failures are logged at warn level with the error attached, unlike the debug-level
        // progress callbacks.
        Log.warn("libraryIssueLoadFailed: "+libraryIssue, error);
    }

    @Override
    public void libraryIssueLoadCancelled(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueLoadCancelled: "+libraryIssue);
    }

    @Override
    public void libraryIssueStartedDownload(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueStartedDownload: "+libraryIssue);
    }

    @Override
    public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean forMetadataDownload) {
        Log.warn("dataProcessorForLibraryIssue, returning null DataProcessor");
        // Unless a subclass overrides this, callers get no DataProcessor, whether the download is
        // for metadata or for content.
        return null;
    }

    @Override
    public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueDownloadCompleted: "+libraryIssue);
    }

    @Override
    public void libraryIssueReceivedResponse(LibraryIssue libraryIssue, boolean downloadResumed, long downloadedBytesBeforeResume) {
        Log.debug("libraryIssueReceivedResponse: "+libraryIssue+", downloadResumed: "+downloadResumed+", downloadedBytesBeforeResume: "+downloadedBytesBeforeResume);
    }

    @Override
    public void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue libraryIssue, long requredArchiveDownloadSize) {
        Log.debug("libraryIssueReceivedRequiredArchiveDownloadSize: "+libraryIssue+", requredArchiveDownloadSize: "+requredArchiveDownloadSize);
    }

    @Override
    public void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long downloadedBytes, long expectedTotalBytes) {
        // Progress is logged as downloaded over expected, e.g. "500/2000".
        Log.debug("libraryIssueDownloadProgressed: "+libraryIssue+", downloadedBytes: "+downloadedBytes+"/"+expectedTotalBytes);
    }

    @Override
    public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueReadyForPresentationPreparation: "+libraryIssue);
    }

}
