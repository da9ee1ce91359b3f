/*
 * Holds the app's configuration as plain public fields that Gson fills from JSON. Each annotated
 * field is bound to the JSON key named in its @SerializedName. Nested JSON objects map to the two
 * static nested classes here or to configuration types from other packages, and JSON arrays map to
 * the array fields. Keys absent from the JSON leave a field at its Java default, so booleans read
 * false, productsType reads 0, and object and array fields stay null, which callers must check
 * before use.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.maggio.library.event.HttpAnalyticsConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.AlertConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;

public class AppConfig
{
    @SerializedName("server_name")
    public String serverName;

    @SerializedName("alert")
    public AlertConfiguration alertConfiguration;

    @SerializedName("richie_app_id")
    public String richieAppId;

    @SerializedName("analytics_include_pageview_duration")
    public boolean analyticsPageViewIncludesDuration;

    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;

    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;

    @SerializedName("is_user_zoom_adjust_enabled")
    public boolean isUserZoomAdjustEnabled;

    @SerializedName("localytics_session_identifier")
    public String localyticsIdentifier;

    @SerializedName("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;

    @SerializedName("library_hero_configuration")
    public LibraryHeroConfiguration libraryHeroConfiguration;

    @SerializedName("products_type")
    public int productsType;

    @SerializedName("sign_in_title")
    public String signInTitle;

    @SerializedName("sign_in_form_title")
    public String signInFormTitle;

    @SerializedName("purchase_button_has_options_title")
    public String purchaseButtonHasOptionsTitle;

    @SerializedName("tabs_configuration")
    public TabConfiguration[] tabConfigurations;

    @SerializedName("maggio_bookmarks")
    public BookmarksConfiguration bookmarksConfiguration;

    @SerializedName("user_is_signed_in_no_access_template")
    public String userIsSignedInNoAccessTemplate;

    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;

    @SerializedName("loginview_configuration")
    public LoginViewConfiguration loginViewConfiguration;

    @SerializedName("settings_view")
    public SettingsViewConfiguration settingsViewConfiguration;

    @SerializedName("external_authenticators")
    public ExternalAuthenticatorConfig[] externalAuthenticators;

    public static class LibraryHeroConfiguration
    {
        @SerializedName("product_tags")
        public String[] productTags;
    }

    public static class ExternalAuthenticatorConfig
    {
        public String identifier;
    }

    public String key;
    public String iv;

    /**
     * Counts the id as present only when it is non-null and not the literal text "null", so a JSON
     * value written as the string "null" reads as absent, the same as a missing key.
     */
    public boolean hasRichieAppId()
    {
        return richieAppId != null && !"null".equals(richieAppId);
    }
}
