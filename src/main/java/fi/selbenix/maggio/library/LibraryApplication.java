/*
 * Application object that wires shared singletons at startup and finishes setup once an app config
 * is known. onCreate configures logging, locale, storage checks, networking, image loading, news
 * feeds, notifications and distribution in a fixed order, then runs initApplication directly or
 * waits for an app config sync broadcast or a timed retry. initialize guards that wait so
 * analytics, authenticators, the news feed refresh, the ad manager and the archive policy are set
 * up at most once, and it tells a registered AppConfigListener the outcome. Later config updates
 * can rebuild the ad manager when the app id changes, and foreground and background callbacks
 * drive analytics sessions and notification registration.
 */
package fi.selbenix.maggio.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEventLoggerCreator;
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.io.IssueArchiveUpdatePolicy;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.authentication.AuthenticatorCreator;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.NewsFeedProviderHolder;
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler;
import fi.selbenix.maggio.library.notifications.NotificationUtils;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.provider.DistributionServiceProvider;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.library.service.LibrarySync;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.library.util.AnalyticsEventWriter;
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.PicassoHolder;
import fi.selbenix.maggio.reader.model.VariantConfigurator;
import fi.selbenix.richiekit.ApplicationLifecycle;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * Sets up shared singletons in onCreate. Full initialization waits until an app config is
 * available: at once in preview builds, otherwise on the app config sync-end broadcast or after a
 * delay.
 */
public class LibraryApplication extends MultiDexApplication implements UserProfile.AppConfigListener, ApplicationLifecycle.Callbacks {

    /**
     * Both come from shared singleton instances set in the constructor.
     */
    private final AppConfigUpdate mAppConfigUpdate;
    private final AnalyticsEventWriter mAnalyticsEventWriter;

    /**
     * Assigned early in onCreate, before the SD card check, so it exists even when startup aborts.
     */
    private UserProfile mUserProfile;

    private NewsFeedProviderHolder mNewsFeedProviderHolder;
    /**
     * Optional observer told whether initialize found an app config; may be null.
     */
    private AppConfigListener mAppConfigListener;
    private ApplicationLifecycle mApplicationLifecycle;
    /**
     * Non-null only while waiting for the config sync; initialize clears both the receiver and its
     * manager once a config is found.
     */
    private BroadcastReceiver mAppConfigBroadcastReceiver;
    private LocalBroadcastManager mAppConfigSyncLocalBroadcastManager;
    /**
     * The richieAppId the current ad manager was built with; config updates compare against it to
     * decide on a rebuild.
     */
    private String mCurrentAppIdentifier;
    private AdManager mAdManager;
    private NotificationsManager mNotificationsManager;

    /**
     * Created without a looper argument, so posted work runs on the looper of the thread that
     * constructed the application.
     */
    private final Handler mDelayedInitializationHandler = new Handler();

    /**
     * False until the first foreground event, so that first event neither resumes a session nor
     * refreshes feeds.
     */
    private boolean mAppLaunched;
    /**
     * Set only by initialize; the preview path calls initApplication directly and leaves this
     * false.
     */
    private boolean mIsAppInitialized = false;

    public LibraryApplication() {
        mAppConfigUpdate = AppConfigUpdate.INSTANCE;
        mAnalyticsEventWriter = AnalyticsEventWriter.INSTANCE;
        mAppLaunched = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting comes first so failures in the rest of startup are reported.
        setUpCrashReporting();
        Log.level = getResources().getInteger(R.integer.m_richie_log_level);

        mUserProfile = UserProfile.newInstance(this);

        LibraryDeployment.INSTANCE.setAssertDebugMode();

        // Null means no locale override; the holder is configured with whatever this returns.
        final Locale preferredLocale = getPreferredLocale();
        LocaleContextHolder.INSTANCE.configure(this, preferredLocale);

        LibrarySyncHolder.INSTANCE.configure(this, mUserProfile);

        // With the chosen SD card missing, startup stops here: no networking, ad manager or config
        // listener is set up and isAppInitialized stays false.
        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(mUserProfile, this)) {
            Log.error("SD card selected as storage but is not available, aborting app init.");
            return;
        }

        // One networking instance is shared by the holder, image loading, news feeds, distribution
        // and notification requests.
        final IAppdataNetworking appdataNetworking = AppdataNetworkingPrivateApi.createAppdataNetworking(this);
        AppdataNetworkingHolder.INSTANCE.configure(appdataNetworking);

        PicassoHolder.configure(this, appdataNetworking.getHttpClient(), appdataNetworking);

        NewsFeedProviderHolder.configureInstance(appdataNetworking);
        mNewsFeedProviderHolder = NewsFeedProviderHolder.getInstance();
        // This object receives its own foreground and background callbacks.
        mApplicationLifecycle = new ApplicationLifecycle(this, this);
        ProductAccessInformationProvider.INSTANCE.configure(this);
        mAppConfigUpdate.configure(this);
        // Registers for onAppConfigUpdated, where the ad manager's app id is checked.
        mUserProfile.addAppConfigListener(this);

        // The channel name comes from the locale-adjusted context, so it follows the preferred
        // locale chosen above.
        NotificationUtils.configureNotificationChannel(this, LocaleContextHolder.INSTANCE.getLocaleContext().getString(R.string.ui_tab_title_mylib));

        IssueDownloader.INSTANCE.configure(this, mUserProfile.storageLocation());
        DistributionServiceProvider.INSTANCE.configure(
                mUserProfile,
                appdataNetworking,
                getString(R.string.m_distribution_service_endpoint),
                VariantConfigurator.buildPrioritizedSupportedVariantsList(this));

        mNotificationsManager = new NotificationsManager(this, this);
        NotificationRequestHandler.INSTANCE.configure(mUserProfile, appdataNetworking);

        // Preview builds initialize at once with whatever config exists; other builds wait for the
        // sync broadcast or the delayed attempt.
        if (LibraryDeployment.INSTANCE.isPreview()) {
            initApplication();
        } else {
            configureAppConfigSyncListener();
            configureDelayedInitializationHandler();
        }
    }

    private void setUpCrashReporting() {
        Librarian.setUpCrashReportSystem(this);

        // Assertion failures take the same reporting path as caught exceptions.
        Assertions.setAssertionCallback(new Assertions.AssertionCallback() {
            @Override
            public void onAssertionFailure(final AssertionError error) {
                Librarian.reportException("Assertion failure", error);
            }
        });
    }

    public void setAppConfigListener(AppConfigListener appConfigListener) {
        mAppConfigListener = appConfigListener;
    }

    private boolean isAppConfigReceived() {
        return (mUserProfile != null && mUserProfile.hasAppConfig());
    }

    public boolean isAppInitialized() {
        return mIsAppInitialized;
    }

    // ---- AdManager

    public AdManager getAdManager() {
        // Lazily builds the ad manager: the cached one is returned, otherwise one is created from
        // the config's richieAppId and that id is remembered. Null comes back when there is no
        // profile, no config or no app id, so callers must handle null. The networking holder must
        // already be configured, which onCreate does before any path reaches here.
        AdManager adManager = null;

        if (mAdManager != null) {
            adManager = mAdManager;
        } else if (mUserProfile != null) {
            AppConfig appConfig = mUserProfile.getAppConfig();

            if (appConfig != null && appConfig.hasRichieAppId()) {
                mCurrentAppIdentifier = appConfig.richieAppId;

                // Only a non-null id creates a manager; otherwise null is returned and
                // mCurrentAppIdentifier stays null.
                if (mCurrentAppIdentifier != null) {
                    mAdManager = AdsPrivateApi.createAdManager(this, mCurrentAppIdentifier,
                            mUserProfile.storageLocation(), AppdataNetworkingHolder.INSTANCE.getAppdataNetworking());
                    // The new manager is switched into slot-ad mode before any caller receives it.
                    mAdManager.setUsesSlotAds();

                    adManager = mAdManager;
                }
            }
        }

        return adManager;
    }

    // ---- Sync

    private void configureAppConfigSyncListener() {
        final IntentFilter intentFilter = new IntentFilter(LibrarySync.ACTION_SYNC_END);

        mAppConfigBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // The filter already matches the action; the extra separates the app config sync
                // from other sync types, and a missing extra reads as 0.
                boolean isMatchingAction = LibrarySync.ACTION_SYNC_END.equals(action);

                int syncType = intent.getIntExtra(LibrarySync.EXTRA_SYNC_TYPE, 0);
                boolean isAppConfigSync = syncType == LibrarySync.SYNC_TYPE_APP_CONFIG;

                if (isMatchingAction && isAppConfigSync) {
                    initialize();
                }
            }
        };

        mAppConfigSyncLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered with the in-process local broadcast manager, so only broadcasts sent through
        // it arrive here.
        mAppConfigSyncLocalBroadcastManager.registerReceiver(mAppConfigBroadcastReceiver, intentFilter);
    }

    private void configureDelayedInitializationHandler() {
        // The timed attempt is armed only when a stored config already exists; without one, setup
        // waits for the sync broadcast alone.
        if (mUserProfile != null && mUserProfile.hasAppConfig()) {
            configureAppAfterDelay();
        }
    }

    private void configureAppAfterDelay() {
        // Runs after APP_CONFIG_REQUEST_WAIT_TIME unless initialize cancels it first because the
        // broadcast arrived.
        mDelayedInitializationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initialize();
            }
        }, APP_CONFIG_REQUEST_WAIT_TIME);
    }

    /**
     * A null broadcast manager marks initialization as done, so this body completes at most once.
     * Without a config it reports failure but keeps the receiver registered, so a later app config
     * sync can retry.
     */
    private void initialize() {
        if (mAppConfigSyncLocalBroadcastManager != null) {
            // Cancels any pending delayed attempt, so a broadcast and the timer can't both run
            // this body.
            mDelayedInitializationHandler.removeCallbacksAndMessages(null);

            if (isAppConfigReceived()) {
                // Unregistered before setup runs, so no later sync end comes back in here.
                mAppConfigSyncLocalBroadcastManager.unregisterReceiver(mAppConfigBroadcastReceiver);
                mAppConfigSyncLocalBroadcastManager = null;
                mAppConfigBroadcastReceiver = null;

                initApplication();

                // The flag is set after initApplication, so the listener is notified only after
                // setup has run.
                mIsAppInitialized = true;
                if (mAppConfigListener != null) {
                    mAppConfigListener.onAppConfigReceived();
                }
            } else {
                // Failure is reported and the receiver stays registered, while the delayed attempt
                // has been cancelled above.
                if (mAppConfigListener != null) {
                    mAppConfigListener.onAppConfigDownloadFailed();
                }
            }
        }
    }

    /**
     * getAdManager must run before configureArchiveUpdatePolicy, which reads mAdManager.
     */
    private void initApplication() {
        configureAnalytics();
        configureAuthenticators();
        updateNewsFeeds();
        getAdManager();
        configureArchiveUpdatePolicy();
    }

    private void configureArchiveUpdatePolicy() {
        // When the config has no app id there is no manager, so the archive update policy isn't
        // configured here.
        if (mAdManager == null) {
            Log.error("No AdManager instance!");
        } else {
            IssueArchiveUpdatePolicy.INSTANCE.configure(this, mAdManager);
        }
    }

    /**
     * Drops the ad manager when the config's richieAppId differs from the id it was built with, so
     * the following getAdManager rebuilds it. Example: built with id A while the config now says
     * B, so it invalidates and clears both fields and getAdManager creates a manager for B. If the
     * new id is null, equals fails, the manager is dropped and none is recreated.
     */
    private void resetAdManagerIfNeeded() {
        if (mAdManager != null && mUserProfile != null && mUserProfile.getAppConfig() != null && mCurrentAppIdentifier != null) {
            AppConfig appConfig = mUserProfile.getAppConfig();
            if (!mCurrentAppIdentifier.equals(appConfig.richieAppId)) {
                AdsPrivateApi.invalidate(mAdManager);
                mCurrentAppIdentifier = null;
                mAdManager = null;
            }
        }
    }

    /**
     * Authenticators are built only when the config lists external authenticator settings; their
     * types come from a resource array.
     */
    private void configureAuthenticators() {
        if (mUserProfile != null) {
            AppConfig appConfig = mUserProfile.getAppConfig();

            if (appConfig != null) {
                AppConfig.ExternalAuthenticatorConfig[] externalAuthenticatorsConfig = appConfig.externalAuthenticators;

                if (externalAuthenticatorsConfig != null) {
                    final String[] authenticatorTypes =
                            getResources().getStringArray(R.array.m_external_authenticators);
                    AuthenticatorCreator.createAuthenticators(authenticatorTypes, externalAuthenticatorsConfig, getApplicationContext());
                }
            }
        }
    }

    private void configureAnalytics() {
        // Guarded by isEventLoggingConfigured, so a repeat call neither replaces the loggers nor
        // restarts the session.
        if (!LibraryAnalytics.isEventLoggingConfigured() && mUserProfile != null) {
            LibraryEventLoggerCreator loggerCreator = new LibraryEventLoggerCreator();
            LibraryAnalytics.setEventLoggers(LibraryEventLoggersCreator.createLoggers(this, loggerCreator, mUserProfile, AppdataNetworkingHolder.INSTANCE.getAppdataNetworking()));

            LibraryAnalytics.setSignedIn(mUserProfile.isAuthenticated());
            LibraryAnalytics.startSession();
            mAnalyticsEventWriter.configure(mUserProfile.getPageViewIncludesDuration());
        }
    }

    /**
     * Updates the feed of every tab that has a news feed URL; it also runs on each return to the
     * foreground after launch.
     */
    private void updateNewsFeeds() {
        if (mUserProfile != null) {
            TabConfiguration[] tabConfigurations = mUserProfile.getTabConfigurations();

            if (tabConfigurations != null) {
                for (TabConfiguration configuration : tabConfigurations) {
                    TabConfiguration.NewsFeedConfig newsFeedConfig = configuration.newsFeedConfig;

                    if (newsFeedConfig != null && newsFeedConfig.url != null && mNewsFeedProviderHolder != null) {
                        mNewsFeedProviderHolder.getNewsFeedProvider(newsFeedConfig.url).update();
                    }
                }
            }
        }
    }

    /**
     * Milliseconds: initialization waits 2.5 s for the app config sync before trying with the
     * stored config.
     */
    private static final long APP_CONFIG_REQUEST_WAIT_TIME = 2500L;

    /**
     * Returns the configured locale only when it appears in the accepted list, and then also makes
     * it the JVM default; otherwise it returns null and changes nothing. Example: a preference of
     * "fi" with the accepted list {"en", "fi"} gives new Locale("fi").
     */
    private Locale getPreferredLocale() {
        final String localePreferenceIdentifier = getString(R.string.m_config_preferred_locale);
        final Locale locale;

        if (TextUtils.isEmpty(localePreferenceIdentifier)) {
            Log.debug("No preferred locale found, skipping override.");
            locale = null;
        } else {
            final String[] locales = getResources().getStringArray(R.array.m_config_accepted_locales);

            if (locales == null) {
                Log.warn("No list of accepted locales found, bailing out.");
                locale = null;
            } else if (!Arrays.asList(locales).contains(localePreferenceIdentifier)) {
                Log.warn("Locale '" + localePreferenceIdentifier + "' not found in accepted locales, skipping override.");
                locale = null;
            } else {
                Log.debug("Setting locale: " + localePreferenceIdentifier);
                // The whole identifier is passed as the language argument; no country part is
                // split off.
                locale = new Locale(localePreferenceIdentifier);
                Locale.setDefault(locale);
            }
        }

        return locale;
    }

    // -- ApplicationLifecycle callbacks

    @Override
    public void onAppToForeground() {
        // Notification registration is refreshed on every foreground event, including the first.
        if (mNotificationsManager != null) {
            mNotificationsManager.updateRegistration();
        }

        // The first foreground event after launch only marks the launch; later ones resume the
        // analytics session and refresh feeds.
        if (!mAppLaunched) {
            mAppLaunched = true;
        } else {
            LibraryAnalytics.resumeSession();
            updateNewsFeeds();
        }
    }

    @Override
    public void onAppToBackground() {
        // Pending events are flushed before the session ends.
        mAnalyticsEventWriter.logPendingEvents();
        LibraryAnalytics.endSession();
    }

    @Override
    public void onAppConfigUpdated() {
        // The reset comes first so a changed app id leads to a new manager; with no manager yet,
        // getAdManager may create the first one.
        resetAdManagerIfNeeded();
        getAdManager();
    }

    /**
     * Each run of initialize's guarded body calls exactly one of these two methods.
     */
    public interface AppConfigListener {
        void onAppConfigReceived();

        void onAppConfigDownloadFailed();
    }
}
