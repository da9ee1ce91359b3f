/*
 * Maggio is a process-wide singleton that must be set up once with configureInstance, on the main
 * thread, before getInstance succeeds. Its constructor reads the device's display and heap size
 * and builds the shared rule engine, image caches, download queue, loading factory and render
 * queue. Library issues are created from these shared objects, and loadLibraryIssue reads metadata
 * on a single-thread file-system executor, then reports the result on the main thread.
 * Presentation infos are kept in a map under random UUID keys, and each one fans analytics events
 * out to its listeners, starting with an ad inventory logger.
 */
package fi.selbenix.maggio.reader;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.DisplayResolution;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownloadQueue;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Only one instance can exist at a time; a second configureInstance throws until
 * invalidateInstance clears the static reference.
 */
public class Maggio {
    public static final String MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier";
    public static final String KEY_LAST_PAGE_INDEX = "lastPageIndex.";
    public static final String KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor";
    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";

    // Optional listener to bookmark gateway.
    private BookmarksGateway mBookmarksGateway;

    /**
     * loadLibraryIssue calls exactly one of these methods per request, always on the main thread.
     */
    public interface LibraryIssueAdditionListener {
        void onLoadedLibraryIssue(Maggio maggio, LibraryIssue libraryIssue, File filePath);
        void onFailedLoadingLibraryIssue(Maggio maggio, String identifier, File filePath, Exception e);
    }

    /**
     * Deprecated counterpart of LibraryIssueAdditionListener, called once per loadIssueMeta
     * request on the main thread.
     */
    @Deprecated
    public interface IssueMetaAdditionListener {
        void onLoadedIssueMeta(Maggio maggio, IssueMeta issueMeta, File filePath);
        void onFailedLoadingIssueMeta(Maggio maggio, String identifier, File filePath, Exception e);
    }

    /**
     * Holds the presentation state of an issue and forwards its analytics events
     * to the registered client {@link AnalyticsListener AnalyticsListeners}.
     */
    public static class IssuePresentationInfo {
        private final IssueViewModel mIssue;
        /**
         * Built once in the constructor; its getters read the issue and mProductTag at call time,
         * so a product tag set later is still reported.
         */
        private final AnalyticsListener.AnalyticsInfo mAnalyticsInfo;
        private AnalyticsListener mAnalyticsListenerFacade;
        /**
         * Events reach listeners in the order they were added; the same listener added twice
         * receives every event twice.
         */
        private final List<AnalyticsListener> mClientAnalyticsListeners = new ArrayList<>();
        private String mIdentifier;
        private String mProductTag;

        IssuePresentationInfo(IssueViewModel issue) {
            mIssue = issue;
            mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo() {
                @Override
                public String getIssueID() {
                    return mIssue.getID();
                }

                @Override
                public String getIssueTitle() {
                    return mIssue.getTitle();
                }

                @Override
                public String getProductName() {
                    return mIssue.getProductName();
                }

                @Override
                public String getProductTag() {
                    return mProductTag;
                }

                @Override
                public Date getPublishDate() {
                    return mIssue.getPublishDate();
                }
            };
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        /**
         * Package-private: insertNewPresentationInfo sets it exactly once, and a non-null
         * identifier marks the info as already registered.
         */
        void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }

        /**
         * A tag identifying the product this issue belongs to; for analytics purposes.
         */
        public String getProductTag() {
            return mProductTag;
        }

        void setProductTag(String productTag) {
            this.mProductTag = productTag;
        }

        public IssueViewModel getIssue() {
            return mIssue;
        }

        void addAnalyticsListener(AnalyticsListener analyticsListener) {
            mClientAnalyticsListeners.add(analyticsListener);
        }

        /**
         * Clears every listener, including the ad inventory logger added at registration, so the
         * facade then forwards nothing.
         */
        void removeAnalyticsListeners() {
            mClientAnalyticsListeners.clear();
        }

        /**
         * The facade is created on first call and the same object is returned after that. Each
         * callback ignores the info argument it receives and passes this presentation's own
         * mAnalyticsInfo to every client. With no clients, events are dropped.
         */
        public AnalyticsListener getAnalyticsListener() {
            if (mAnalyticsListenerFacade == null) {
                mAnalyticsListenerFacade = new AnalyticsListener() {
                    @Override
                    public void onNavigatedToPage(AnalyticsInfo info, int pageNumberInIssue, String pageTitle, String pageCategory, String pageAnalyticsID, String gesture, String orientation) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            client.onNavigatedToPage(mAnalyticsInfo, pageNumberInIssue, pageTitle, pageCategory, pageAnalyticsID, gesture, orientation);
                        }
                    }

                    @Override
                    public void onNavigatedToThumbnailGrid(AnalyticsInfo info, String gesture, String orientation) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            client.onNavigatedToThumbnailGrid(mAnalyticsInfo, gesture, orientation);
                        }
                    }

                    @Override
                    public void onRotated(AnalyticsInfo info, String orientation) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            client.onRotated(mAnalyticsInfo, orientation);
                        }
                    }

                    @Override
                    public void onIssueReadingActivityDestroy(AnalyticsInfo info) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            client.onIssueReadingActivityDestroy(mAnalyticsInfo);
                        }
                    }
                };
            }
            return mAnalyticsListenerFacade;
        }
    }

    /**
     * Set only by configureInstance and cleared only by invalidateInstance.
     */
    private static Maggio INSTANCE;

    private AdManager mAdManager;
    private Executor mFileSystemExecutor;
    private ImageCacheManager mImageCacheManager;
    private RuleEngine mRuleEngine;
    private Factory mFactory;
    private ImageRenderQueue mImageRenderQueue;
    /**
     * Keyed by the UUID string returned from insertNewPresentationInfo; an entry is removed only
     * through deletePresentationInfo.
     */
    private HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;

    public static boolean isInstanceConfigured()
    {
        return INSTANCE != null;
    }

    /**
     * Configure the singleton instance with the given ad manager.
     *
     * @param adManager       AdManager
     * @param screenSize      detailed size of screen
     * @param applicationContext the application context
     */
    public static void configureInstance(AdManager adManager, Display screenSize, Application applicationContext)
    {
        // Configuration happens once per instance; call invalidateInstance first to configure
        // again.
        if (INSTANCE != null) {
            throw new IllegalStateException("Instance already configured");
        }

        // A single worker thread runs file-system jobs one at a time in the order they are
        // submitted. The same executor is shared with Factory and with every issue created here.
        Executor fileSystemExecutor = Executors.newSingleThreadExecutor();
        // A null adManager fails here with a NullPointerException before any instance is stored.
        UrlDownloadFactory udf = adManager.getAppdataNetworking();
        INSTANCE = new Maggio(adManager, fileSystemExecutor, screenSize, applicationContext, udf);
    }

    public static Maggio getInstance()
    {
        if (INSTANCE == null) {
            throw new IllegalStateException("Instance not configured");
        }
        return INSTANCE;
    }

    public static void invalidateInstance()
    {
        // Only drops the static reference so configureInstance can run again; code still holding
        // the old instance keeps using it.
        INSTANCE = null;
    }

    private Maggio(AdManager adManager, Executor fileSystemExecutor, Display screenSize, Application applicationContext, UrlDownloadFactory downloadFactory)
    {
        System.out.println("Maggio version 83");

        // The constructor must run on the main thread, so configureInstance must be called there
        // too.
        Assertions.assertMainThread();

        // Both network permissions are checked up front, so a misconfigured manifest fails at
        // startup and not at the first download.
        if (applicationContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) !=
                PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission '" +
                    Manifest.permission.INTERNET + "'.");
        }
        if (applicationContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission '" +
                    Manifest.permission.ACCESS_NETWORK_STATE + "'.");
        }

        // The heap limit in bytes. Below, it is converted to MiB to flag a low-memory device: a
        // 192 MiB limit gives 192 < 256, so true; 512 MiB gives false.
        long maxMemory = Runtime.getRuntime().maxMemory(); // Bytes

        DisplayResolution displayResolution = new DisplayResolution(screenSize, applicationContext);
        // The portrait dimensions serve as the smallest size and the landscape dimensions as the
        // largest size for DisplayEnvironment.
        final int smallestScreenWidth = displayResolution.portraitScreenWidth;
        final int smallestScreenHeight = displayResolution.portraitScreenHeight;
        final int largestScreenWidth = displayResolution.landscapeScreenWidth;
        final int largestScreenHeight = displayResolution.landscapeScreenHeight;

        // Let the canvas know what we've found about the device.
        MaggioGlobals.CANVAS.setDeviceInfo(maxMemory / 1024 / 1024 < 256, displayResolution);

        // Configure the static display environment used by Issue.
        Issue.configure(new DisplayEnvironment(smallestScreenWidth, smallestScreenHeight, largestScreenWidth, largestScreenHeight, maxMemory, Helpers.getDeviceDpi(applicationContext)));

        mAdManager = adManager;
        mAdManager.setUsesSlotAds();
        mFileSystemExecutor = fileSystemExecutor;

        // Two caches are set up under ids 1 and 2 with fractions 0.5 and 0.3; getImageCache looks
        // them up by these same ids.
        mImageCacheManager = new ImageCacheManager(2);
        mImageCacheManager.setUpCache(1, 0.5f);
        mImageCacheManager.setUpCache(2, 0.3f);

        // Instantiate the RuleEngine.
        mRuleEngine = new RuleEngine();

        // Downloads go through the ad manager's networking factory, so they share its network
        // setup.
        URLDownloadQueue queue = new URLDownloadQueue("fi.selbenix.Maggio.downloadQueue");
        queue.setUrlDownloadFactory(downloadFactory);

        // The factory gets the same rule engine, ad manager, queue and executor, so every issue it
        // loads uses this shared state.
        mFactory = new Factory(mRuleEngine, adManager, queue, fileSystemExecutor);
        mImageRenderQueue = new ImageRenderQueue(mRuleEngine);
        mIssuePresentationInfoMap = new HashMap<>();
    }

// public methods
////

    public LibraryIssue createLibraryIssue(String identifier, File filePath)
    {
        // An empty identifier is rejected here; a null one throws NullPointerException from
        // length() rather than this exception.
        if (identifier.length() == 0) {
            throw new IllegalArgumentException("IssueID must not be null or empty");
        }

        IssueRenderingLifecycle issueRenderingLifecycle = new IssueRenderingLifecycle(identifier);
        // The lifecycle is registered with the rule engine at once, on the caller's thread, unlike
        // loadLibraryIssue, which registers it on the main thread.
        mRuleEngine.addRenderingLifecycleListener(issueRenderingLifecycle);

        return new LibraryIssue(identifier, filePath, mAdManager, mFactory, mFileSystemExecutor, issueRenderingLifecycle);
    }

    @Deprecated
    public IssueMeta createIssueMeta(final String issueID, final File filePath) {
        return new IssueMeta(issueID, filePath, mAdManager, mFactory, mFileSystemExecutor);
    }

    public void loadLibraryIssue(final String identifier, final File filePath, final LibraryIssueAdditionListener delegate)
    {
        final Maggio maggio = this;

        // Building the issue and reading its metadata happen on the file-system thread so disk
        // reads stay off the caller's thread.
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final IssueRenderingLifecycle issueRenderingLifecycle = new IssueRenderingLifecycle(identifier);
                final LibraryIssue libraryIssue = new LibraryIssue(identifier, filePath, mAdManager, mFactory, mFileSystemExecutor, issueRenderingLifecycle);
                // loadMetadata reports failure by returning the exception rather than throwing it;
                // null means success.
                final Exception error = libraryIssue.loadMetadata();

                // The result is posted to the main looper, so the delegate and the rule engine
                // registration both run on the main thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Assertions.assertMainThread();

                        // Registration happens before the delegate is told, whether loading
                        // succeeded or failed.
                        mRuleEngine.addRenderingLifecycleListener(issueRenderingLifecycle);

                        if (error == null) {
                            delegate.onLoadedLibraryIssue(maggio, libraryIssue, filePath);
                        } else {
                            // On failure the half-built issue is cancelled, told it will be
                            // deleted and then invalidated before the delegate gets the error. Its
                            // directory is not deleted here.
                            libraryIssue.cancel();
                            libraryIssue.willBeDeleted();
                            libraryIssue.invalidate();
                            delegate.onFailedLoadingLibraryIssue(maggio, identifier, filePath, error);
                        }
                    }
                });
            }
        });
    }

    @Deprecated
    public void loadIssueMeta(final String issueID, final File filePath, final IssueMetaAdditionListener listener) {
        final Maggio maggio = this;
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final IssueMeta issueMeta = new IssueMeta(issueID, filePath, mAdManager, mFactory, mFileSystemExecutor);
                final Exception error = issueMeta.loadMetadata();
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run () {
                        Assertions.assertMainThread();
                        if (error == null) {
                            listener.onLoadedIssueMeta(maggio, issueMeta, filePath);
                        } else {
                            issueMeta.cancel();
                            issueMeta.willBeDeleted();
                            issueMeta.invalidate();
                            listener.onFailedLoadingIssueMeta(maggio, issueID, filePath, error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Steps run in order: notify the issue, read its base path before invalidating it, unregister
     * its lifecycle, then delete the directory. The cast needs the issue's listener to be an
     * IssueRenderingLifecycle, as it is for issues created by this class; otherwise a
     * ClassCastException is thrown. A null base path skips deletion.
     */
    public void deleteLibraryIssue(LibraryIssue libraryIssue)
    {
        libraryIssue.willBeDeleted();
        File filePath = libraryIssue.getBasePath();
        libraryIssue.invalidate();

        mRuleEngine.removeRenderingLifecycleListener((IssueRenderingLifecycle)libraryIssue.getCommonBitmapManagerInfoLoadListener());

        if (filePath != null) {
            Helpers.deleteDirectory(filePath);
        }
    }

    public RuleEngine getRuleEngine()
    {
        return mRuleEngine;
    }

    public ImageRenderQueue getImageRenderQueue()
    {
        return mImageRenderQueue;
    }

    /**
     * Valid identifiers are the cache ids set up in the constructor, 1 and 2.
     */
    public ImageCache getImageCache(int identifier)
    {
        return mImageCacheManager.getCache(identifier);
    }

    public ImageCacheManager getImageCacheManager()
    {
        return mImageCacheManager;
    }

    public AdManager getAdManager() { return mAdManager; }

// package methods

    /**
     * @param issuePresentationInfo must not have an identifier
     **/
    String insertNewPresentationInfo(IssuePresentationInfo issuePresentationInfo) {
        if (issuePresentationInfo.getIdentifier() != null) {
            throw new IllegalArgumentException("Presentation info already has identifier");
        }

        String identifier = UUID.randomUUID().toString();
        issuePresentationInfo.setIdentifier(identifier);
        AdInventoryEventLogger adInventoryEventLogger = new AdInventoryEventLogger(issuePresentationInfo.getIssue(), mAdManager);
        issuePresentationInfo.addAnalyticsListener(adInventoryEventLogger);
        mIssuePresentationInfoMap.put(identifier, issuePresentationInfo);
        return identifier;
    }

    /**
     * An unknown identifier is ignored. A known one is removed and its listeners are cleared, so a
     * facade still held elsewhere stops forwarding events.
     */
    void deletePresentationInfo(String identifier) {
        IssuePresentationInfo presentationInfo = mIssuePresentationInfoMap.remove(identifier);
        if (presentationInfo != null) {
            presentationInfo.removeAnalyticsListeners();
        }
    }

    /**
     * An unknown identifier is logged as an error and returns null, so callers must check the
     * result.
     */
    public IssuePresentationInfo getPresentationInfo(String identifier) {
        IssuePresentationInfo issuePresentationInfo = mIssuePresentationInfoMap.get(identifier);
        if (issuePresentationInfo == null) Log.error("No IssuePresentationInfo for identifier '" + identifier + "'.");
        return issuePresentationInfo;
    }

    /**
     * Optional: the gateway stays null until set, and passing null clears it.
     */
    public void setBookmarksGateway(BookmarksGateway gateway) {
        mBookmarksGateway = gateway;
    }

    /**
     * May return null when no gateway has been set.
     */
    BookmarksGateway getBookmarksGateway() {
        return mBookmarksGateway;
    }

}
