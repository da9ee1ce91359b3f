/*
 * Holds the rule engine, the ad manager, the download queue and the file-system executor, and
 * hands them to each IssueLoadContext it makes, together with that issue's URLs, sizes, processing
 * flags, files and directories. Callers give only the data for each issue.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Makes the load contexts of library issues with the reader's shared engine parts.
 */
public class Factory {
    private final RuleEngine mRuleEngine;
    private final AdManager mAdManager;
    private final IUrlDownloadQueue mDownloadQueue;
    private final Executor mFileSystemExecutor;

    /**
     * The ad manager is passed through unchanged; IssueLoadContext skips loading ads when it is
     * null.
     */
    public Factory(RuleEngine ruleEngine, AdManager adManager, IUrlDownloadQueue downloadQueue, Executor fileSystemExecutor) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
    }

    /**
     * Each call returns a new context, and its listener must be set before any start method is
     * called; the archive and metadata versions are not passed on.
     */
    public IssueLoadContext createIssueLoadContext(String issueID, URL archiveURL, long archiveSize, int archiveVersion,
                                                   boolean archiveNeedsProcessing, URL metadataURL, long metadataSize,
                                                   int metadataVersion, boolean metadataNeedsProcessing, File metadataXmlFile,
                                                   File partialIssueJsonFile, File downloadDir, File extractionDir, File adsDir,
                                                   CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        return new IssueLoadContext(mRuleEngine, mAdManager, mDownloadQueue, mFileSystemExecutor, issueID, archiveURL,
                archiveSize, archiveNeedsProcessing, metadataURL, metadataSize, metadataNeedsProcessing, metadataXmlFile,
                partialIssueJsonFile, downloadDir, extractionDir, adsDir, commonBitmapManagerInfoLoadListener);
    }
}
