package fi.selbenix.maggio.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fi.selbenix.maggio.library.event.HttpAnalyticsConfiguration;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.ParseUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.StorageOption;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a thin view model for the user prefs
 */
public class UserProfile implements AppConfigUpdate.Listener {

    // Keys
    public static final String KEY_APP_CONFIG = "fi.selbenix.maggio.library.UserProfile.WHO_AM_I";
    /**
     * These key strings are persisted; changing one leaves values stored under the old key
     * unreachable.
     */
    public static final String KEY_APP_CONFIG_ETAG = "fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG";
    private static final String KEY_PREFIX = "fi.selbenix.maggio.library.UserProfile.";
    private static final String KEY_AUTHORIZATION = KEY_PREFIX + "AUTH";
    private static final String KEY_AUTH_TOKEN = KEY_PREFIX + "AUTH_TOKEN";
    private static final String KEY_USERNAME = KEY_PREFIX + "USERNAME";
    private static final String KEY_STORAGE_LOCATION = KEY_PREFIX + "STORAGE_LOCATION";
    private static final String KEY_ISSUES_ETAG = KEY_PREFIX + "ISSUES_ETAG";
    private static final String KEY_ZOOM_FACTOR = KEY_PREFIX + "ZOOM_FACTOR";
    private static final String KEY_AUTOMATIC_ISSUE_DOWNLOAD_ENABLED = KEY_PREFIX + "AUTOMATIC_ISSUE_DOWNLOAD_ENABLED";
    private static final String KEY_LAST_ALERT_IDENTIFIER = "lastAlertIdentifierKey";
    public static final String MAGGIO_TOKEN_KEY = "maggio-token";
    // Prefix of the stored token authorization value
    private static final String MAGGIO_BEARER_KEY = "MaggioBearer";
    public static final String EXTERNAL_AUTH_PREFIX = "fi.selbenix.maggio.library.UserProfile.extauth";

    // Members
    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final SharedPreferences.Editor mEdit;
    private AppConfig mAppConfig;
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    private final List<WeakReference<AppConfigListener>> mAppConfigListeners = new ArrayList<>();

    /**
     * One editor is created here and reused by every setter, and each setter applies its own
     * change, which is why the lint warning about an uncommitted edit is suppressed.
     */
    @SuppressLint("CommitPrefEdits")
    private UserProfile(SharedPreferences prefs, Context context) {
        mPrefs = prefs;
        mEdit = mPrefs.edit();
        mContext = context;
        // Each instance registers itself separately and keeps its own cached config, while all
        // instances share the default preferences.
        mAppConfigUpdate.addUpdateListener(this);
    }

    /**
     * Generate a new UserProfile instance
     * @param context The context
     * @return A new UserProfile instance or null if the context is null
     */
    public static UserProfile newInstance(Context context) {
        return (context == null) ? null : new UserProfile(PreferenceManager.getDefaultSharedPreferences(context), context);
    }

    public boolean hasAppConfig() {
        return mPrefs.contains(KEY_APP_CONFIG);
    }

    /**
     * Get the app config if it exists, null if it doesn't
     *
     * @return app config, null if doesn't exist
     */
    public AppConfig getAppConfig() {
        // The config is parsed once and then cached; later writes to KEY_APP_CONFIG are only
        // picked up through onAppConfigUpdated.
        if (mAppConfig == null) {
            updateAppConfig();
        }
        return mAppConfig;
    }

    private void updateAppConfig() {
        String appConfig = mPrefs.getString(KEY_APP_CONFIG, null);
        // A missing or empty stored string leaves mAppConfig as it was, so a config parsed earlier
        // survives.
        if (appConfig != null && appConfig.length() > 0) {
            mAppConfig = ParseUtils.parseFromJSON(appConfig, AppConfig.class);
        }
    }

    /**
     * If this profile has a loginViewConfiguration
     *
     * @return true if profile has loginViewConfiguration, false otherwise
     */
    public boolean hasLoginViewConfiguration() {
        AppConfig appConfig = this.getAppConfig();
        return appConfig != null && appConfig.loginViewConfiguration != null;
    }

    /**
     * Return the LoginViewConfiguration of the app config, or a basic login configuration
     * if there is no app config
     *
     * @return LoginViewConfiguration
     */
    public LoginViewConfiguration getLoginViewConfiguration(LocaleContext localeContext) {
        AppConfig appConfig = this.getAppConfig();
        // Only a missing config gives the basic login configuration; a config without
        // loginViewConfiguration returns null.
        return (appConfig == null)
                ? LoginViewConfiguration.createBasicLoginConfiguration(localeContext)
                : appConfig.loginViewConfiguration;
    }

    /**
     * Return HttpAnalyticsConfiguration if exists, null otherwise
     *
     * @return HttpAnalyticsConfiguration or null
     */
    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        AppConfig appConfig = this.getAppConfig();
        return (appConfig == null) ? null : appConfig.httpAnalyticsConfiguration;
    }

    /**
     * Is user login enabled in the service
     *
     * @return True if user login is enabled, false otherwise
     */
    public boolean isUserLoginEnabled() {
        AppConfig appConfig = this.getAppConfig();
        return appConfig != null && appConfig.isUserLoginEnabled;
    }

    /**
     * Is IAP enabled in the service
     *
     * @return True if IAP is enabled, false otherwise
     */
    public boolean isIapEnabled() {
        AppConfig appConfig = this.getAppConfig();
        return appConfig != null && appConfig.isIapEnabled;
    }

    /**
     * Return null or localytics identifier
     * @return null or identifier
     */
    public String getLocalyticsIdentifier() {
        AppConfig appConfig = this.getAppConfig();
        return ((appConfig != null) && (appConfig.localyticsIdentifier != null)) ? appConfig.localyticsIdentifier : null;
    }

    /**
     * Get products type
     * @return Products type
     */
    public int getProductsType() {
        AppConfig appConfig = this.getAppConfig();
        // 0 is returned when no config is stored.
        return (appConfig != null) ? appConfig.productsType : 0;
    }

    /**
     * Get tab configurations
     * @return Tab configurations or null
     */
    public TabConfiguration[] getTabConfigurations() {
        AppConfig appConfig = this.getAppConfig();
        TabConfiguration[] tabConfigurations;
        if (appConfig == null) {
            tabConfigurations = null;
        } else {
            tabConfigurations = appConfig.tabConfigurations;
            // An empty array is treated the same as no tabs, so callers only need a null check.
            if (tabConfigurations == null || tabConfigurations.length == 0) {
                tabConfigurations = null;
            }
        }
        return tabConfigurations;
    }

    /**
     * Get push notifications configuration
     * @return pushNotificationsConfiguration
     */
    public PushNotificationsConfiguration getPushNotificationsConfiguration() {
        AppConfig appConfig = this.getAppConfig();
        return (appConfig == null) ? null : appConfig.pushNotificationsConfiguration;
    }

    /**
     * Get settings view configuration
     * @return Settings view configuration or null
     */
    public SettingsViewConfiguration getSettingsViewConfiguration() {
        AppConfig appConfig = this.getAppConfig();
        return (appConfig == null) ? null : appConfig.settingsViewConfiguration;
    }

    public String getLastAlertIdentifier() {
        return mPrefs.getString(KEY_LAST_ALERT_IDENTIFIER, null);
    }

    public void setLastAlertIdentifier(String identifier) {
        mEdit.putString(KEY_LAST_ALERT_IDENTIFIER, identifier).apply();
    }

    public void removeLastAlertIdentifier() {
        mEdit.remove(KEY_LAST_ALERT_IDENTIFIER).apply();
    }

    /**
     * Check if user is authenticated.
     *
     * @return True if auth is saved, false otherwise.
     */
    public boolean isAuthenticated() {
        // Either a token or a basic authorization value counts as authenticated.
        return mPrefs.contains(KEY_AUTH_TOKEN) || mPrefs.contains(KEY_AUTHORIZATION);
    }

    /**
     * Returns authorization header that has been previously set.
     *
     * @return The authorization.
     */
    public String getAuthorization() {
        // A stored token wins over basic authorization; the basic value is returned only when no
        // token key exists.
        return mPrefs.contains(KEY_AUTH_TOKEN) ? mPrefs.getString(KEY_AUTH_TOKEN, null) : mPrefs.getString(KEY_AUTHORIZATION, null);
    }

    /**
     * Sets the authorization header value.
     *
     * @param basicAuth The value of the authorization header.
     */
    public void setBasicAuthorization(String basicAuth) {
        mEdit.putString(KEY_AUTHORIZATION, basicAuth).apply();
    }

    /**
     * Sets the authorization header value.
     *
     * @param tokenAuthorization The token to be used for the Authorization header
     */
    public void setTokenAuthorization(String tokenAuthorization) {
        if (tokenAuthorization != null) {
            // For example, the token "abc" is stored as "MaggioBearer abc", ready to use as a
            // header value.
            String tokenValue = MAGGIO_BEARER_KEY + " " + tokenAuthorization;
            mEdit.putString(KEY_AUTH_TOKEN, tokenValue);
        } else {
            // With the token removed, getAuthorization and isAuthenticated fall back to any stored
            // basic authorization.
            mEdit.remove(KEY_AUTH_TOKEN);
        }
        mEdit.apply();
    }

    /**
     * Sets the username.
     *
     * @param userName The username.
     */
    public void setUserName(String userName) {
        mEdit.putString(KEY_USERNAME, userName).apply();
    }

    /**
     * Returns the username if exists.
     *
     * @return username, null if no username
     */
    public String getUserName() {
        // A stored username is hidden unless some authorization is stored.
        return isAuthenticated() ? mPrefs.getString(KEY_USERNAME, null) : null;
    }

    /**
     * Gets the current setting for whether the download of issues will happen automatically.
     *
     * @return True if downloads will happen automatically, false otherwise.
     */
    public boolean isAutomaticIssueDownloadEnabled() {
        // Defaults to enabled until the user turns it off.
        return mPrefs.getBoolean(KEY_AUTOMATIC_ISSUE_DOWNLOAD_ENABLED, true);
    }

    /**
     * Updates the preference for whether issues are downloaded automatically.
     *
     * @param isAutomaticIssueDownloadEnabled True if issues should be downloaded automatically, false otherwise.
     */
    public void setAutomaticIssueDownloadEnabled(boolean isAutomaticIssueDownloadEnabled) {
        mEdit.putBoolean(KEY_AUTOMATIC_ISSUE_DOWNLOAD_ENABLED, isAutomaticIssueDownloadEnabled).apply();
    }

    /**
     * Gets the ETag for the config.
     *
     * @return ETag for the config.
     */
    public String getAppConfigETag() {
        return mPrefs.getString(KEY_APP_CONFIG_ETAG, null);
    }

    /**
     * Gets the ETag for the issues
     *
     * @return ETag for the issues
     */
    public String getIssuesETag() {
        return mPrefs.getString(KEY_ISSUES_ETAG, null);
    }

    /**
     * Set the ETag for the issues list
     *
     * @param value etag
     */
    public void setIssuesETag(final String value) {
        mEdit.putString(KEY_ISSUES_ETAG, value).apply();
    }

    /**
     * Clears all etags
     */
    public void clearETags() {
        // Uses commit, so the removals are written to disk before this returns, unlike the
        // apply-based setters.
        mEdit.remove(KEY_APP_CONFIG_ETAG)
                .remove(KEY_ISSUES_ETAG)
                .commit();
    }

    /**
     * Clear all preferences.
     */
    public void clear() {
        // Removes every key in the default preferences, including the config, auth values and keys
        // written through setString. The cached mAppConfig is not reset here.
        mEdit.clear().apply();
    }

    /**
     * Set the issue zoom factor
     *
     * @param zoomFactor zoom factor
     */
    public void setZoomFactor(float zoomFactor) {
        mEdit.putFloat(KEY_ZOOM_FACTOR, zoomFactor).apply();
    }

    /**
     * Get the issue zoom factor
     *
     * @return Zoom factor
     */
    public float getZoomFactor() {
        // Defaults to 1.0f, meaning no zoom, until a factor is stored.
        return mPrefs.getFloat(KEY_ZOOM_FACTOR, 1.0f);
    }

    /**
     * Get the storage option
     *
     * @return Storage option
     */
    public StorageOption storageLocation() {
        // Defaults to internal storage when no location has been stored.
        return StorageOption.enumValue(mPrefs.getInt(KEY_STORAGE_LOCATION, StorageOption.INTERNAL.integerValue()));
    }

    /**
     * Set the storage location
     *
     * @param storageLocation Storage location
     */
    public void setStorageLocation(StorageOption storageLocation) {
        // Uses commit, so the new location is on disk before this returns.
        mEdit.putInt(KEY_STORAGE_LOCATION, storageLocation.integerValue()).commit();
    }

    /**
     * Sets an arbitrary key / value combo.
     *
     * @param key Key to store.
     * @param value Value to be stored.
     */
    public void setString(String key, String value) {
        // Writes into the same preferences as the keys above, so a caller can overwrite any of
        // them.
        mEdit.putString(key, value).apply();
    }

    /**
     * Get the product sort order
     *
     * @return null or product sort order
     */
    public String[] getProductSortOrder() {
        AppConfig response = getAppConfig();
        return (
                response != null &&
                        response.libraryHeroConfiguration != null
        ) ? response.libraryHeroConfiguration.productTags : null;
    }

    /**
     * Return the colors configuration object
     *
     * @return colors configuration object
     */
    public ColorsConfiguration getColorsConfiguration() {
        // A new object is built from the resources on every call.
        return new ColorsConfiguration(mContext.getResources());
    }

    /**
     * Returns the UI configuration object
     *
     * @return UIConfiguration
     */
    public UIConfiguration getUIConfiguration() {
        return new UIConfiguration(mContext.getResources());
    }

    /**
     * Should include page view duration
     *
     * @return true if page view should include duration
     */
    public boolean getPageViewIncludesDuration() {
        AppConfig appConfig = this.getAppConfig();
        return (appConfig != null) && appConfig.analyticsPageViewIncludesDuration;
    }

    /**
     * Return a string, if it exists in profile
     * @param key Key
     * @return Null if not exist, value if it does
     */
    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    /**
     * Needs to be run on UI thread
     */
    public void addAppConfigListener(AppConfigListener listener) {
        mAppConfigListeners.add(new WeakReference<>(listener));
    }

    @Override
    public void onAppConfigUpdated() {
        // Listeners are added and walked without locking, so both must happen on the main thread;
        // an add during this loop would throw ConcurrentModificationException. References whose
        // listener has been collected are skipped.
        Assertions.assertMainThread();
        // The cache is refreshed before listeners run, so a listener calling getAppConfig sees the
        // new config. If the stored config is now absent or empty, the previous cached value stays
        // in place.
        updateAppConfig();
        for (WeakReference<AppConfigListener> reference : mAppConfigListeners) {
            AppConfigListener listener = reference.get();
            if (listener != null) {
                listener.onAppConfigUpdated();
            }
        }
    }

    /**
     * Listener for AppConfig updates
     */
    public interface AppConfigListener {
        void onAppConfigUpdated();
    }
}
