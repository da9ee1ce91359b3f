/*
 * Plain Gson target with no logic. The JSON key "enabled" maps to arePushNotificationsEnabled, and
 * missing keys leave null strings and false.
 */
package fi.selbenix.maggio.library.notifications.config;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped "push_notifications_configuration" of the app config.
 */
public class PushNotificationsConfiguration {
    @SerializedName("app_id")
    public String appId;

    public String[] tags;

    @SerializedName("enabled")
    public boolean arePushNotificationsEnabled;

    @SerializedName("registration_url")
    public String registrationUrl;

    @SerializedName("acknowledgement_url")
    public String acknowledgementUrl;
}
