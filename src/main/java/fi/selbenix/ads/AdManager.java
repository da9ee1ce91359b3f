/*
 * Entry point of the ads library. It builds the storage directory, the ad package download queue,
 * the MRAID script manager, the analytics uploader and the persisted global parameters, creates
 * the slot ad manager on request, and forwards public calls to them. Construction starts
 * asynchronous loading of ad states; when that finishes, the completion handler creates
 * AdOperations and sets mInitializationDone, and most public methods block in waitForInit until
 * then. Background work runs on one single-thread executor shared with several sub-managers, while
 * listener notifications are posted to the main thread through a Handler. Foreground and
 * background callbacks drive refreshes and analytics sessions.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.richiekit.ApplicationLifecycle;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.AsyncTaskRunner;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.StorageOption;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;
import fi.selbenix.richiekit.UiThreadExecutor;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own SlotAdManager listener, ad loader, slot ad service and lifecycle callback
 * receiver, so the sub-managers it creates call back into this same instance.
 */
public class AdManager extends AdManagerInternal implements SlotAdManager.Listener,
                                                            AdLoading, AdManagerListening, SlotAds,
                                                            ApplicationLifecycle.Callbacks {

    /** The ads service; the system property ads.baseUrl, read once, points it elsewhere. */
    private static final String BASE_URL_STRING = System.getProperty("ads.baseUrl", "https://appdata.selbenix.fi/");
    /**
     * Version segment of the ad selector URL built in startSlotAdManager; with value 2 the path
     * contains slots/v2/android/.
     */
    private static final int AD_SELECTOR_VERSION = 2;

    /**
     * One background thread serializes all executor work handed to the MRAID manager, analytics
     * uploader, parameter store and slot ad files, so their tasks run one at a time in submission
     * order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Listener lists are changed only from methods that assert the main thread, and they are
     * copied before each dispatch.
     */
    private final List<PersistentListener> mPersistentListeners = new ArrayList<>();
    private final List<SlotListener> mSlotListeners = new ArrayList<>();
    /**
     * Holds the known ads per container; it is loaded asynchronously by initializeAdOperations and
     * read directly by hasLoadedAd and getAdIdentifiers.
     */
    private final AdStates mAdStates = new AdStates();
    /**
     * Bound to the main looper, so every listener callback in the post methods runs on the UI
     * thread whichever thread reports the event.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final MraidFiles mMraidFiles;
    private final Application mApplication;
    private final ConnectivityManager mConnectivityManager;
    private final File mBaseDir;
    private final IUrlDownloadQueue mAdPackagesDownloadQueue;
    private final ApplicationLifecycle mApplicationLifecycle;
    private final AnalyticsUploader mAnalyticsUploader;
    private final MraidManager mMraidManager;
    private final IAppdataNetworking mAppdataNetworking;
    private final String mApplicationIdentifier;
    private final RichieMraidEventProcessor mEventProcessor;
    private final KeyValueStore mGlobalParametersStore;
    private final AdInventoryAnalytics mAdInventoryAnalytics;
    /**
     * Null until AdStates finishes loading; public ad methods check it after waitForInit and log
     * an internal error if it is still null.
     */
    private AdOperations mAdOperations;
    /**
     * Set only by the boolean constructor; it makes isDownloadingSlotAds report true without any
     * slot ad manager.
     */
    private boolean mTesting_isDownloadingSlotAds;
    /**
     * Created lazily by startSlotAdManager; it stays null until setUsesSlotAds or a page view call
     * enables slot ads.
     */
    private SlotAdManager mSlotAdManager;
    /**
     * Volatile because it is written in the AdStates completion handler and polled by waitForInit
     * on other threads; once true it is never reset.
     */
    private volatile boolean mInitializationDone;

    /**
     * Requires the main thread, a non-empty identifier and both the INTERNET and
     * ACCESS_NETWORK_STATE permissions, and throws otherwise. Legacy data is migrated before the
     * base directory is created, and AdStates loading starts before the remaining sub-managers are
     * built.
     */
    AdManager(Application application, String applicationIdentifier, File baseDir, IAppdataNetworking appdataNetworking) {
        System.out.println("Richie Ads version 83");

        mAppdataNetworking = appdataNetworking;
        Assertions.assertMainThread();

        if (TextUtils.isEmpty(applicationIdentifier))
            throw new IllegalArgumentException("Invalid application identifier.");

        if (application.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED)
            throw new IllegalStateException("Richie requires permission 'android.permission.INTERNET'.");

        if (application.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED)
            throw new IllegalStateException("Richie requires permission 'android.permission.ACCESS_NETWORK_STATE'.");

        Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");

        // Must run before configureDirectories, because migration only renames into a base
        // directory that does not exist yet.
        migrateLegacyDataDir(application, baseDir);

        mApplication = application;
        mApplicationIdentifier = applicationIdentifier;
        mBaseDir = baseDir;

        // Registers this instance for the foreground and background callbacks that drive refresh
        // and analytics sessions.
        mApplicationLifecycle = new ApplicationLifecycle(application, this);

        // Ad packages are downloaded through a named queue whose downloads are created by the app
        // data networking.
        URLDownloadQueue adPackagesDownloadQueue = new URLDownloadQueue("fi.selbenix.ads.AdManager.packages");
        adPackagesDownloadQueue.setUrlDownloadFactory(mAppdataNetworking);
        mAdPackagesDownloadQueue = adPackagesDownloadQueue;

        configureDirectories();
        // Only starts asynchronous loading; mAdOperations is filled in later by the completion
        // handler, not here.
        initializeAdOperations();

        // The same MraidFiles instance is given to MraidManager and is used by copyMraid to locate
        // the script copied into each ad.
        mMraidFiles = new MraidFiles(mBaseDir, "83", ".mraid.js");
        mMraidManager = new MraidManager(BASE_URL_STRING, "83", mBaseDir, mExecutor, mAppdataNetworking, mMraidFiles);

        // Both analytics endpoints share one proxy base: the token downloader uses /v1/new-token
        // under it and the uploader uses /v2/events.
        String analyticsProxyBaseURL = BASE_URL_STRING + "analytics-upload";
        IAnalyticsUserTokenDownloader analyticsUserTokenDownloader = new AnalyticsUserTokenDownloader(analyticsProxyBaseURL + "/v1/new-token", mAppdataNetworking);
        File analyticsCacheFile = new File(mBaseDir, "analyticscache.json");
        Clock clock = new NormalClock();

        // Supplies a fresh random UUID string on every call.
        mAdInventoryAnalytics = new AdInventoryAnalytics(new AdInventoryAnalytics.UuidProvider() {
            @Override
            public String getUuid()
            {
                return UUID.randomUUID().toString();
            }
        }, clock);

        // The networking plugin and the inventory analytics are both handed to the uploader as
        // event store plugins.
        EventStorePlugin[] eventStorePlugins  = new EventStorePlugin[] {
                mAppdataNetworking.getEventStorePlugin(),
                mAdInventoryAnalytics
        };

        mAnalyticsUploader = new AnalyticsUploader(mApplicationIdentifier, analyticsUserTokenDownloader, new UiThreadExecutor(), mExecutor, analyticsProxyBaseURL + "/v2/events", mAppdataNetworking, eventStorePlugins);
        // Started during construction; onAppToBackground and onAppToForeground later pause and
        // resume it.
        mAnalyticsUploader.start(application);

        File persistedParameters = new File(mBaseDir, "persisted_ad_parameters.json");
        // Parameters live in persisted_ad_parameters.json under the base directory, and the store
        // is given the shared executor. readPersistedValues loads the file at startup, so
        // getGlobalPersistedParameter sees values from earlier runs.
        mGlobalParametersStore = new KeyValueStore(persistedParameters, mExecutor, clock);
        mGlobalParametersStore.readPersistedValues();

        // The processor is given both the uploader and the parameter store.
        mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore);

        // Used only by isInternetConnectionAvailable to gate refresh.
        mConnectivityManager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    /**
     * Constructor for tests. All collaborators are null, no initialization starts and
     * mInitializationDone stays false, while field initializers still create the executor,
     * handler, AdStates and listener lists. Any method that calls waitForInit would poll forever,
     * so only members that avoid it, such as isDownloadingSlotAds, return.
     */
    AdManager(boolean isDownloadingSlotAds) {
        mAppdataNetworking = null;
        mAdPackagesDownloadQueue = null;
        mBaseDir = null;
        mApplication = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidManager = null;
        mMraidFiles = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mAdInventoryAnalytics = null;

        mTesting_isDownloadingSlotAds = isDownloadingSlotAds;
    }

    /**
     * <p>Returns a new instance of <code>AdManager</code> with internal file storage.</p>
     * <p>See {@link #create(Application, String, StorageOption)} for arguments.</p>
     * @return A new instance of <code>AdManager</code>.
     */
    public static AdManager create(Application application, String applicationIdentifier) {
        // Delegates with StorageOption.INTERNAL, so data lives under the app's files directory.
        return create(application, applicationIdentifier, StorageOption.INTERNAL);
    }

    /**
     * <p>Returns a new instance of <code>AdManager</code>.</p>
     * @param application Your Android <code>Application</code>. Use the <code>Application</code>
     *                    instance in <code>android.app.Activity.getApplication</code>.
     * @param applicationIdentifier The application identifier.
     * @param storageOption Where to store files.
     * @return A new instance of <code>AdManager</code>.
     */
    public static AdManager create(Application application, String applicationIdentifier, StorageOption storageOption) {
        // Creates the default AppdataNetworking bound to the application.
        return create(application, applicationIdentifier, storageOption, new AppdataNetworking(application));
    }

    /**
     * Cleanup of the other storage location is started asynchronously and not awaited before the
     * base directory is resolved and the manager is built. For EXTERNAL without an SD card,
     * baseDirForStorageOption throws here.
     */
    private static AdManager create(Application application, String applicationIdentifier, StorageOption storageOption, IAppdataNetworking appdataNetworking) {
        checkForExistingDataAndDeleteIfNeeded(application, applicationIdentifier, storageOption);
        File baseDir = baseDirForStorageOption(application, applicationIdentifier, storageOption);
        return new AdManager(application,  applicationIdentifier, baseDir, appdataNetworking);
    }

    /**
     * Enables slot ads, which makes the AdManager download the ad selector and slot ads.
     * <p>Example usage from your Activity's <code>onCreate</code>:<br><br>
     * <pre>
     * mAdManager = AdManager.create(getApplication(), "APP ID FROM RICHIE");
     * mAdManager.setUsesSlotAds();
     * </pre>
     * <p class="note">This call is required to be able to display slot ads.</p>
     */
    public void setUsesSlotAds() {
        Assertions.assertMainThread();
        // Polls until initialization completes; because this method also asserts the main thread,
        // the UI thread is held until AdStates finishes loading.
        waitForInit();

        // Second and later calls keep the existing slot ad manager and only log a warning.
        if (mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.");
            return;
        }

        startSlotAdManager();
    }

    @Override
    public void addSlotListener(SlotListener slotListener) {
        Assertions.assertMainThread();

        // Duplicates are not filtered, so a listener added twice is notified twice per event.
        mSlotListeners.add(slotListener);
    }

    @Override
    public void removeSlotListener(SlotListener slotListener) {
        Assertions.assertMainThread();

        // Removing a listener that was never added does nothing, and each call removes only one
        // occurrence.
        if (mSlotListeners.contains(slotListener)) {
            if (mSlotListeners.remove(slotListener))
                Log.debug("Slot listener removed.");
            else
                Log.warn("Could not remove slot listener.");
        }
    }

    /**
     * <p>Registers a <code>PersistentListener</code> to be notified about loading events of all
     * ads. The listener stays registered until it is removed using
     * {@link #removePersistentListener(PersistentListener)}.</p>
     *
     * @param persistentListener The listener to be registered.
     */
    @Override
    public void addPersistentListener(PersistentListener persistentListener) {
        Assertions.assertMainThread();
        // As with slot listeners, duplicates are kept and each registered copy receives every
        // event.
        mPersistentListeners.add(persistentListener);
    }

    /**
     * <p>Removes a persistent listener from the notify list.</p>
     * <p class="note">See {@link #addPersistentListener(PersistentListener)} for more
     * information.</p>
     *
     * @param persistentListener The listener to remove from the notification list.
     */
    @Override
    public void removePersistentListener(PersistentListener persistentListener) {
        Assertions.assertMainThread();

        if (mPersistentListeners.contains(persistentListener)) {
            if (mPersistentListeners.remove(persistentListener))
                Log.debug("Persistent listener removed.");
            else
                Log.warn("Could not remove persistent listener.");
        }
    }

    /**
     * Notifies the ad manager that a page view has occurred in the "page" slot.
     *
     * <p class="note">Slot ads are enabled if {@link #setUsesSlotAds()} has not been called yet.</p>
     */
    @Override @Deprecated
    public void pageViewDidOccur() {
        // Uses the fixed slot name page.
        pageViewDidOccur("page");
    }

    /** @see AdManager#pageViewDidOccur() */
    @Override
    public void pageViewDidOccur(String slotName) {
        Assertions.assertMainThread();
        // Enables slot ads on first use, so page views are not ignored when setUsesSlotAds was
        // never called.
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }

        // The false flag marks that no user info was supplied, which separates this call from the
        // two-argument overload that passes true even when userInfo is null.
        mSlotAdManager.pageViewDidOccur(slotName, null, false);
    }

    @Override
    public void pageViewDidOccur(String slotName, String userInfo) {
        Assertions.assertMainThread();
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }

        // Passes true, so the slot manager treats userInfo as supplied even if it is null.
        mSlotAdManager.pageViewDidOccur(slotName, userInfo, true);
    }

    @Override
    public Ad getAd(String identifier, File containerDir) {
        // Like the other ad operations below, this blocks until init and falls back to null, or
        // does nothing, if AdOperations was never created.
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return null;
        }
        return mAdOperations.getAd(identifier, containerDir);
    }

    @Override
    public void loadAd(String identifier, URL url, long expectedLength, File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        // The expected length is passed to AdOperations unchanged.
        mAdOperations.loadAd(identifier, url, expectedLength, containerDir);
    }

    @Override
    public void deleteAd(String identifier, File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.deleteAd(identifier, containerDir);
    }

    @Override
    public void deleteContainer(File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.deleteContainer(containerDir);
    }

    @Override
    public boolean hasLoadedAd(String identifier, File containerDir) {
        waitForInit();
        // Reads AdStates directly rather than AdOperations. An ad counts as loaded only when its
        // state is EXISTS and its local index file is still on disk, so deleting the index makes
        // this false.
        Ad ad = mAdStates.getAd(identifier, containerDir);
        return ad != null && ad.getState() == Ad.State.EXISTS && ad.getLocalIndex().exists();
    }

    @Override
    public boolean isLoadingAd(String identifier, File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        }
        return mAdOperations.isLoadingAd(identifier, containerDir);
    }

    /**
     * <p>Sets a global parameter value which is persisted in storage.</p>
     * @param key The parameter key.
     * @param parameter The value to set.
     */
    public void setGlobalPersistedParameter(String key, String parameter) {
        waitForInit();
        // Blocks until init, then stores the value in the KeyValueStore backed by its JSON file.
        mGlobalParametersStore.set(key, parameter);
    }

    /** @see #setGlobalPersistedParameter */
    public String getGlobalPersistedParameter(String key) {
        waitForInit();
        return mGlobalParametersStore.get(key);
    }

    /**
     * Unlike set and get, this does not wait for init.
     */
    void clearGlobalPersistedParameters() {
        mGlobalParametersStore.clear();
    }

    /**
     * Returns the networking used for app data downloads.
     * <p>
     * @return The app data networking
     */
    public IAppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    /**
     * <p>Schedules a usage analytics event to be sent to Richie.</p>
     *
     * @param namePath A JSON array containing the event name path.
     * @param parameters A JSON object containing the event parameters.
     */
    public void addUsageAnalyticsEvent(JSONArray namePath, JSONObject parameters) {
        addAnalyticsEvent("usage", namePath, parameters);
    }

    /**
     * <p>Schedules an error analytics event to be sent to Richie.</p>
     *
     * @param namePath A JSON array containing the event name path.
     * @param parameters A JSON object containing the event parameters.
     */
    @Override
    public void addErrorAnalyticsEvent(JSONArray namePath, JSONObject parameters) {
        addAnalyticsEvent("error", namePath, parameters);
    }

    /**
     * Puts the category in front of the name path. For path usage and namePath ["article","open"],
     * the event name becomes ["usage","article","open"], and parameters are stored unchanged under
     * the parameters key.
     */
    public void addAnalyticsEvent(String path, JSONArray namePath, JSONObject parameters) {
        Assertions.assertMainThread();
        waitForInit();

        // An empty name path throws, and a null namePath causes a NullPointerException on
        // length().
        if (namePath.length() == 0)
            throw new IllegalArgumentException("Name path cannot be null or empty");

        JSONObject eventJSON = new JSONObject();
        JSONArray realNamePath = new JSONArray().put(path);
        try {
            for (int i = 0; i < namePath.length(); ++i)
                realNamePath.put(namePath.get(i));

            eventJSON.put("name", realNamePath);
            eventJSON.put("parameters", parameters);
        } catch (JSONException ex) {
            Log.error("Cannot create event", ex);
            return;
        }

        // The timestamp is taken when the event is created here; a JSONException drops the event
        // with only a log entry.
        Event event = null;
        try {
            event = Event.createEventWithCurrentTimestamp(eventJSON);
        }
        catch (JSONException ex) {
            Log.error("Cannot create event", ex);
            return;
        }
        // The uploader receives the finished event; failures before this point are logged and not
        // reported to the caller.
        mAnalyticsUploader.addAnalyticsEvent(event);
    }

    /**
     * <p>Returns a placeholder image which can be displayed until the ad is loaded to the
     * <code>AdView</code>.</p>
     *
     * <p>See {@link #getRectForDrawingPlaceholderImage(Bitmap, Rect)} for information on how to
     * draw the placeholder image.</p>
     *
     * @param identifier The identifier of the ad.
     * @param containerDir The ad container file directory.
     * @param portrait <code>true</code> to return an image for portrait orientation.
     *
     * @return A <code>Bitmap</code> to be used as a placeholder.
     */
    public static Bitmap getPlaceholderImage(String identifier, File containerDir, boolean portrait) {
        return PlaceholderImages.getPlaceholderImage(identifier, containerDir, portrait);
    }

    /**
     * <p>See {@link #getPlaceholderImage(String, File, boolean )}</p>
     * @param flight The {@link SlotAdFlight} object of the ad.
     * @param portrait <code>true</code> to return an image for portrait orientation.
     *
     * @return A {@link Bitmap} to be used as a placeholder.
     */
    public static Bitmap getPlaceholderImage(SlotAdFlight flight, boolean portrait) {
        // Unwraps the flight's ad identifier and container directory.
        return getPlaceholderImage(flight.getAd().getIdentifier(), flight.getAd().getContainerDir(), portrait);
    }

    /**
     * <p>Gives the bounds for drawing the supplied placeholder image within the given
     * rectangle.</p>
     *
     * <pre>
     * <code>
     * Rect bounds = AdManager.getRectForDrawingPlaceholderImage(placeholderImage, new Rect(resultRect));
     * canvas.drawBitmap(placeholderImage, null, bounds, null);
     * </code>
     * </pre>
     *
     * @param placeholderImage The placeholder image returned by
     *                         {@link #getPlaceholderImage(String, File, boolean)  getPlaceHolderImage}
     * @param viewBounds The rectangle where the placeholder image is to be fitted.
     * @return The rectangle where the placeholder image should be rendered.
     */
    public static Rect getRectForDrawingPlaceholderImage(Bitmap placeholderImage, Rect viewBounds) {
        return PlaceholderImages.getRectForDrawingPlaceholderImage(placeholderImage, viewBounds);
    }

    /**
     * <p>Deletes all Richie ad related content from the file system: the data dir, the legacy
     * data dir and the events database.</p>
     *
     * @param application The Android Application instance.
     * @param dataDirLocation The storage option used when the previous AdManager instance was
     *                        created. This determines where data is deleted from.
     * @param applicationIdentifier The identifier of the previous AdManager.
     */
    public static void reset(Application application, StorageOption dataDirLocation, String applicationIdentifier) {
        // Static and independent of any instance. It deletes the data directory for the given
        // storage option, the legacy cache directory, and every file in the app databases
        // directory whose path contains richie-events.db. Each step only logs its own failure. Any
        // exception, including the one baseDirForStorageOption throws for EXTERNAL without an SD
        // card, is caught and logged, and the steps after it are skipped.
        Log.info("Deleting all Richie Ads content.");
        try {
            File dataDirLocationDirectory = baseDirForStorageOption(application, applicationIdentifier, dataDirLocation);
            boolean deleted = Helpers.deleteDirectory(dataDirLocationDirectory);
            if (deleted)
                Log.debug("Data dir deleted.");
            else
                Log.warn("Could not delete data dir.");

            // The legacy data dir in the application cache dir must be deleted as well.
            deleted = Helpers.deleteDirectory(getLegacyRichieDataDir(application));
            if (deleted)
                Log.debug("Legacy data dir deleted.");
            else
                Log.warn("Could not delete legacy data dir.");

            // Delete the database

            File dbFolder = new File(application.getFilesDir().getParent(), "databases");
            File[] files =  dbFolder.listFiles();
            for (File file : files) {
                if(file.isDirectory()) continue;

                // Matching by substring also removes companion files whose names extend the
                // database name, such as a -journal file.
                if (file.getAbsolutePath().contains("richie-events.db")) {
                    // A listed entry that does not exist is logged as inaccessible rather than
                    // treated as deleted.
                    if (!file.exists()) {
                        Log.warn("No access to file: " + file);
                    }
                    else if (!file.delete()) {
                        Log.error("Unable to delete file: " + file);
                    }
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * This method allows to log ad display opportunities - this can be useful in cases when
     * the number of opportunities cannot be deduced from the number of ads shown.
     *
     * @param slotIdentifier The identifier of the slot of the ad display opportunity.
     */
    public void logAdDisplayOpportunityEvent(String slotIdentifier) {
        Assertions.assertMainThread();
        waitForInit();
        // Blocks until init, then records the opportunity for the given slot in inventory
        // analytics.
        mAdInventoryAnalytics.logAdDisplayOpportunityEvent(slotIdentifier);
    }

    /**
     * Runs off the calling thread and deletes the data directory left at the other storage
     * location when the option has changed. For INTERNAL it checks EXTERNAL only if an SD card
     * files directory exists; for EXTERNAL it checks INTERNAL. Any other option throws inside the
     * background task, not to the caller.
     */
    private static void checkForExistingDataAndDeleteIfNeeded(final Application application, final String applicationIdentifier, final StorageOption dataDirLocation) {
        AsyncTaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // Find where to check for data
                StorageOption otherDirLocation;
                if (dataDirLocation == StorageOption.INTERNAL) {
                    if (StorageOption.sdCardFilesDir(application) == null) {
                        Log.debug("No SD card in device.");
                        return;
                    }
                    otherDirLocation = StorageOption.EXTERNAL;
                } else if (dataDirLocation == StorageOption.EXTERNAL) {
                    otherDirLocation = StorageOption.INTERNAL;
                } else
                    throw new IllegalArgumentException("Invalid data dir location");

                File otherDataDir = baseDirForStorageOption(application, applicationIdentifier, otherDirLocation);

                if (otherDataDir.exists()) {
                    Log.debug("Old data dir found at '" + otherDataDir + "', deleting...");
                    boolean deleted = Helpers.deleteDirectory(otherDataDir);
                    if (deleted)
                        Log.debug("Old data deleted successfully.");
                    else
                        Log.debug("Deleting old data failed.");
                }
            }
        });
    }

    /**
     * Maps a storage option to parentDir/RichieAds-identifier; for example, INTERNAL with
     * identifier abc gives filesDir/RichieAds-abc. EXTERNAL throws when no SD card files directory
     * is available.
     */
    private static File baseDirForStorageOption(Application application, String applicationIdentifier, StorageOption dataDirLocation) {
        File targetParentDir;
        switch (dataDirLocation) {
            case INTERNAL:
                targetParentDir = application.getFilesDir();
                return getRichieAdsDataDir(targetParentDir, applicationIdentifier);

            case EXTERNAL:
                targetParentDir = StorageOption.sdCardFilesDir(application);
                if (targetParentDir == null) {
                    throw new IllegalArgumentException("SD card not found");
                }
                return getRichieAdsDataDir(targetParentDir, applicationIdentifier);

            default:
                throw new IllegalArgumentException("Unknown storage option");
        }
    }

    /**
     * Moves the old cache-directory data into the new base directory by rename. This happens only
     * when the destination does not exist yet, is not on the SD card, and the legacy directory
     * exists. After a successful rename, the slot ad container directories are remapped from the
     * old path to the new one; a failed rename leaves the legacy directory in place and is only
     * logged.
     */
    private static void migrateLegacyDataDir(Context context, File destinationDir) {
        if (destinationDir.exists()) {
            Log.debug("Destination dir already exists, no need to migrate.");
            return;
        }

        File sdDir = StorageOption.sdCardFilesDir(context);
        // File.renameTo does not move data between filesystems, so destinations under the SD card
        // files directory are skipped.
        if (sdDir != null && destinationDir.getAbsolutePath().startsWith(sdDir.getAbsolutePath())) {
            Log.warn("Destination dir is on SD card, not migrating.");
            return;
        }

        File oldDir = getLegacyRichieDataDir(context);

        if (!oldDir.exists()) {
            Log.debug("Legacy data dir doesn't exist, no need to migrate.");
            return;
        }

        boolean renameSucceeded = oldDir.renameTo(destinationDir);
        if (renameSucceeded) {
            AdDiskMapper.migrateSlotAdContainerDirs(oldDir, destinationDir);
            Log.debug("Migration successful.");
        } else {
            Log.error("Could not move old data directory.");
        }
    }

    private static File getRichieAdsDataDir(File parentDir, String identifier) {
        return new File(parentDir, "RichieAds-" +  identifier);
    }

    private static File getLegacyRichieDataDir(Context context) {
        // The legacy location is RichieData under the cache directory; both migration and reset
        // use it.
        return new File(context.getCacheDir(), "RichieData");
    }

    String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    @Override
    RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    @Override
    boolean copyMraid(String identifier, File containerDir) {
        Log.debug("Copying MRAID...");

        File mraidFile = mMraidFiles.getMraidFile();
        File targetFile = new File(containerDir, identifier + File.separator + "mraid.js");
        boolean success = false;

        if (!mraidFile.exists()) {
            Log.warn("Could not find MRAID from " + mraidFile.getPath());
        } else if (!Helpers.copyFile(mraidFile, targetFile)) {
            Log.warn("Could not copy MRAID to " + targetFile.getPath());
        } else
            success = true;

        return success;
    }

    @Override
    Executor getExecutor() {
        return mExecutor;
    }

    @Override
    List<String> getAdIdentifiers(File containerDir) {
        // Blocks until init, then lists the identifiers AdStates knows for that container.
        waitForInit();
        return mAdStates.getAdIdentifiers(containerDir);
    }

    @Override
    public boolean isDownloadingSlotAds() {
        // The test flag short-circuits the check; otherwise the result is false until slot ads are
        // enabled.
        return mTesting_isDownloadingSlotAds || (mSlotAdManager != null && mSlotAdManager.isDownloadingAds());
    }

    /**
     * Delivers on the main thread through the handler, iterating over a snapshot taken when the
     * runnable runs, so listeners registered after posting but before delivery are included.
     */
    void postOnLoaded(final String identifier, final File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onLoaded(identifier, containerDir);
                }
            }
        });
    }

    /**
     * Uses the same main-thread snapshot delivery as postOnLoaded; the handler runs posts from one
     * thread in the order they were posted.
     */
    void postOnLoadStarted(final String identifier, final File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onLoadStarted(identifier, containerDir);
                }
            }
        });
    }

    void postOnLocalCopyStarted(final String identifier, final File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onLocalCopyStarted(identifier, containerDir);
                }
            }
        });
    }

    void postOnDownloadStarted(final String identifier, final File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onDownloadStarted(identifier, containerDir);
                }
            }
        });
    }

    /**
     * The downloaded and total values reach the listener as downloadedBytes and expectedBytes.
     */
    void postOnDownloadProgress(final String identifier, final File containerDir, final long downloaded, final long total) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onDownloadProgress(identifier, containerDir, downloaded, total);
                }
            }
        });
    }

    void postOnLoadFailed(final String identifier, final File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PersistentListener listener : getPersistentListenersCopy()) {
                    listener.onLoadFailed(identifier, containerDir);
                }
            }
        });
    }

    private void configureDirectories() {
        // mkdir creates only the last path segment; if the parent is missing, creation fails and
        // is only logged.
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");
            if (!mBaseDir.mkdir())
                Log.warn("Could not create base directory!");
        }
    }

    private void initializeAdOperations() {

        Log.debug("Initializing ad states...");

        // The completion handler creates AdOperations before setting the volatile flag, so any
        // thread that leaves waitForInit also sees the non-null mAdOperations.
        mAdStates.startManager(mBaseDir, this, new AdStates.StartCompletionHandler() {
            @Override
            public void loadingCompleted() {
                Log.debug("AdStates loading completed.");
                mAdOperations = new AdOperations(AdManager.this, mAdStates, mAdPackagesDownloadQueue);
                mInitializationDone = true;
                Log.debug("Init completed");
            }
        });
    }

    /**
     * Polls the volatile flag every 100 ms with no timeout. An interrupt is logged and polling
     * continues, and the thread's interrupt status, which sleep clears, is not restored.
     */
    private void waitForInit() {
        while(!mInitializationDone) {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            }catch (InterruptedException exception) {
                Log.error(exception.toString());
            }
        }
    }

    private File getFormCacheFile() {
        return new File(mBaseDir, "formcache.json");
    }

    private void startSlotAdManager() {
        // Builds the ad selector URL from the base URL, the selector version and the app
        // identifier, giving base + slots/v2/android/appId/adselector.js. An unparseable URL
        // leaves slot ads disabled and mSlotAdManager null.
        URL downloadUrl = URLDownload.getUrlFromString(BASE_URL_STRING + "slots/v" + AD_SELECTOR_VERSION + "/android/" + mApplicationIdentifier + "/adselector.js");

        if (downloadUrl == null) {
            Log.error("Invalid URL.");
            return;
        }

        // The selector script, its ETag and its state are cached as files in the base directory,
        // and the files object receives both a UI-thread executor and the shared background
        // executor.
        SlotAdFiles files = new SlotAdFiles(new UiThreadExecutor(), mExecutor, new File(mBaseDir, "adselectorv2.js"), new File(mBaseDir, "adselectoretag 2.txt"), new File(mBaseDir, "adselectorstatev2.json"));
        URLDownload download = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(downloadUrl);
        SlotAdSelectorDownloader downloader = new SlotAdSelectorDownloader(mAppdataNetworking, download);
        // This instance fills four of the constructor's listener or service roles, and slot ad
        // packages are stored under the ads subdirectory.
        mSlotAdManager = new SlotAdManager(files, downloader, new File(mBaseDir, "ads"), this, this, this, mGlobalParametersStore, this);
    }

    @Override
    public void onAdSelectorInjected() {
    }

    @Override
    public void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo) {
        // Slot manager callbacks are re-posted to the main thread before they reach slot
        // listeners.
        postAdAvailable(slotAdFlight, userInfo);
    }

    @Override
    public void onAllAdsComplete() {
        postAllAdsDownloaded();
    }

    /**
     * Counts networks that are still connecting as available, not only connected ones.
     */
    private boolean isInternetConnectionAvailable() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Does nothing while offline; otherwise it refreshes the MRAID script and, when slot ads are
     * enabled, the slot ads. It is called on each foreground transition.
     */
    private void refresh() {
        if (!isInternetConnectionAvailable())
            Log.debug("No Internet connection.");
        else
        {
            mMraidManager.refresh();

            if (mSlotAdManager != null) {
                mSlotAdManager.refresh();
            }
        }
    }

    /**
     * Stops the analytics uploader and deletes the ad data directory.
     */
    public void invalidate() {
        // Pauses nothing further in this class: it invalidates the analytics uploader and then
        // deletes the whole base directory, including the persisted parameters file.
        mAnalyticsUploader.invalidate();
        Helpers.deleteDirectory(mBaseDir);
    }

    private void postAdAvailable(final SlotAdFlight slotAdFlight, final String userInfo) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SlotListener listener : getSlotListenersCopy()) {
                    listener.onAdAvailable(slotAdFlight, userInfo);
                }
            }
        });
    }

    private void postAllAdsDownloaded() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SlotListener listener : getSlotListenersCopy()) {
                    listener.onAllAdsDownloaded();
                }
            }
        });
    }

    /**
     * The snapshot lets a listener add or remove listeners inside its callback without a
     * ConcurrentModificationException.
     */
    private List<SlotListener> getSlotListenersCopy() {
        return new ArrayList<>(mSlotListeners);
    }

    private List<PersistentListener> getPersistentListenersCopy() {
        return new ArrayList<>(mPersistentListeners);
    }

    /**
     * Each foreground transition refreshes downloads if online, resumes analytics uploads and
     * starts a new inventory session.
     */
    @Override
    public void onAppToForeground() {
        Log.debug("");
        refresh();
        mAnalyticsUploader.resume();
        mAdInventoryAnalytics.startSession();
    }

    @Override
    public void onAppToBackground() {
        Log.debug("");
        // Ends the inventory session before pausing uploads, the reverse of the foreground order.
        mAdInventoryAnalytics.endSession();
        mAnalyticsUploader.pause();
    }

    @Override
    void registerAdViewWithSlotAd(AdView adView, final SlotAdFlight slotAdFlight) {
        // Marks the flight as used, then reports display or non-display back to the slot ad
        // manager when the view appears or does not appear. Both callbacks assert that slot ads
        // are enabled.
        slotAdFlight.setUsedInAdView();

        adView.addViewDidAppearCallback(new Runnable() {
            @Override
            public void run() {
                Assertions.assertTrue(mSlotAdManager != null);

                mSlotAdManager.onAdDidDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
            }
        });
        adView.addViewDidNotAppearCallback(new Runnable() {
            @Override
            public void run() {
                Assertions.assertTrue(mSlotAdManager != null);

                mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
            }
        });
    }

    @Override
    void registerAdView(AdView adView, final String raijaIdentifier) {
        // Without a raija identifier, no appearance or disappearance tracking is attached to the
        // view.
        if (raijaIdentifier != null) {
            adView.addViewDidAppearCallback(new Runnable() {
                @Override
                public void run() {
                    mAdInventoryAnalytics.logAdAppearanceEvent(raijaIdentifier);
                }
            });
            adView.addViewDidDisappearCallback(new Runnable() {
                @Override
                public void run() {
                    mAdInventoryAnalytics.logAdDisappearanceEvent(raijaIdentifier);
                }
            });
        }
    }


    /**
     * Every callback defaults to a no-op, so subclasses override only the events they need; each
     * is invoked on the main thread through the post methods.
     */
    public static abstract class PersistentListener {
        public void onLoaded(String identifier, File containerDir) {}
        public void onLoadStarted(String identifier, File containerDir) {}
        public void onLocalCopyStarted(String identifier, File containerDir) {}
        public void onDownloadStarted(String identifier, File containerDir) {}
        public void onDownloadProgress(String identifier, File containerDir, long downloadedBytes, long expectedBytes) {}
        public void onLoadFailed(String identifier, File containerDir) {}
    }

    /**
     * Both callbacks arrive on the main thread through the handler; onAdAvailable carries the
     * userInfo the slot ad manager reports with the flight.
     */
    public interface SlotListener {
        void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo);
        void onAllAdsDownloaded();
    }
}
