/*
 * A deprecated LibraryIssue subclass that offers the loading and preparation callbacks under
 * IssueMeta names. setLoadDelegate and startPreparingForPresentation each wrap the caller's
 * IssueMeta-typed listener in a LibraryIssue-typed adapter and hand that adapter to the
 * superclass. The superclass fires the callbacks, and each adapter casts the issue back to
 * IssueMeta before forwarding it. The constructor is package-private, so instances are created
 * only inside the reader package.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;

import java.io.File;
import java.util.concurrent.Executor;

@Deprecated
public class IssueMeta extends LibraryIssue {
    IssueMeta(String issueID, File journalPath, AdManager adManager, Factory factory, Executor fileSystemExecutor) {
        // Each instance gets its own rendering lifecycle, built from the issue ID.
        super(issueID, journalPath, adManager, factory, fileSystemExecutor, new IssueRenderingLifecycle(issueID));
    }

    /**
     * Matches LibraryIssue.LoadDelegate one to one, with IssueMeta in place of LibraryIssue in
     * every method.
     */
    public interface LoadDelegate {
        void issueMetaLoadSucceeded(IssueMeta issue);

        void issueMetaLoadFailed(IssueMeta issue, Exception error);

        void issueMetaLoadCancelled(IssueMeta issue);

        void issueMetaStartedDownload(IssueMeta issue);

        DataProcessor dataProcessorForIssueMeta(IssueMeta issue, boolean forMetadataDownload);

        void issueMetaDownloadCompleted(IssueMeta issue);

        void issueMetaReceivedResponse(IssueMeta issue, boolean downloadResumed, long downloadedBytesBeforeResume);

        void issueMetaReceivedRequiredArchiveDownloadSize(IssueMeta issue, long requriedArchiveDownloadSize);

        void issueMetaDownloadProgressed(IssueMeta issue, long downloadedBytes, long expectedTotalBytes);

        void issueMetaReadyForPresentationPreparation(IssueMeta issue);
    }

    /**
     * Matches LibraryIssue.PreparationListener, with IssueMeta in place of LibraryIssue.
     */
    public interface PreparationListener {
        void onIssueMetaPrepared(IssueMeta issue);

        void onIssueMetaPreparationFailed(IssueMeta issue, Exception e);
    }

    public void setLoadDelegate(final IssueMeta.LoadDelegate loadDelegate) {
        // A null delegate is ignored, so whatever delegate the superclass already had stays in
        // place.
        if (loadDelegate != null) {
            super.setLoadDelegate(new LibraryIssue.LoadDelegate() {
                @Override
                public void libraryIssueLoadSucceeded(LibraryIssue issue) {
                    // Each cast assumes the issue given to the adapter is an IssueMeta. Any other
                    // LibraryIssue would raise ClassCastException.
                    loadDelegate.issueMetaLoadSucceeded((IssueMeta) issue);
                }

                @Override
                public void libraryIssueLoadFailed(LibraryIssue issue, Exception error) {
                    loadDelegate.issueMetaLoadFailed((IssueMeta) issue, error);
                }

                @Override
                public void libraryIssueLoadCancelled(LibraryIssue issue) {
                    loadDelegate.issueMetaLoadCancelled((IssueMeta) issue);
                }

                @Override
                public void libraryIssueStartedDownload(LibraryIssue issue) {
                    loadDelegate.issueMetaStartedDownload((IssueMeta) issue);
                }

                @Override
                public DataProcessor dataProcessorForLibraryIssue(LibraryIssue issue, boolean forMetadataDownload) {
                    // The delegate's processor is returned unchanged, so a null from the delegate
                    // reaches the superclass as null.
                    return loadDelegate.dataProcessorForIssueMeta((IssueMeta) issue, forMetadataDownload);
                }

                @Override
                public void libraryIssueDownloadCompleted(LibraryIssue issue) {
                    loadDelegate.issueMetaDownloadCompleted((IssueMeta) issue);
                }

                @Override
                public void libraryIssueReceivedResponse(LibraryIssue issue, boolean downloadResumed, long downloadedBytesBeforeResume) {
                    loadDelegate.issueMetaReceivedResponse((IssueMeta) issue, downloadResumed, downloadedBytesBeforeResume);
                }

                @Override
                public void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue issue, long requredArchiveDownloadSize) {
                    loadDelegate.issueMetaReceivedRequiredArchiveDownloadSize((IssueMeta) issue, requredArchiveDownloadSize);
                }

                @Override
                public void libraryIssueDownloadProgressed(LibraryIssue issue, long downloadedBytes, long expectedTotalBytes) {
                    loadDelegate.issueMetaDownloadProgressed((IssueMeta) issue, downloadedBytes, expectedTotalBytes);
                }

                @Override
                public void libraryIssueReadyForPresentationPreparation(LibraryIssue issue) {
                    loadDelegate.issueMetaReadyForPresentationPreparation((IssueMeta) issue);
                }
            });
        }
    }

    public void startPreparingForPresentation(final IssueMeta.PreparationListener preparationListener) {
        // There is no null check here. A null preparationListener is still wrapped and throws
        // NullPointerException only when a callback fires.
        super.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override
            public void onLibraryIssuePrepared(LibraryIssue issue) {
                preparationListener.onIssueMetaPrepared((IssueMeta) issue);
            }

            @Override
            public void onLibraryIssuePreparationFailed(LibraryIssue issue, Exception e) {
                // The failure exception is passed on unchanged.
                preparationListener.onIssueMetaPreparationFailed((IssueMeta) issue, e);
            }
        });
    }

}
