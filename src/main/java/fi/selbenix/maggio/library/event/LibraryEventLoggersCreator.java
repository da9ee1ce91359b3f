/*
 * Builds the list of analytics loggers from the user profile: none, one or two, Localytics first
 * and then HTTP. Each logger is made through the given factory and started with onCreate before it
 * joins the list. Once both checks are done, the global attributes saved in the default shared
 * preferences are parsed once and handed to every logger in the list.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the loggers that the app config asks for: Localytics when it names a session identifier,
 * HTTP analytics when it has an analytics configuration. Each gets the global attributes that the
 * last issues sync stored.
 */
public class LibraryEventLoggersCreator {

    private LibraryEventLoggersCreator() {
    }

    public static List<LibraryEventLogger> createLoggers(Context context, LibraryEventLoggerCreator creator, UserProfile userProfile, IAppdataNetworking appdataNetworking) {
        final List<LibraryEventLogger> loggers = new ArrayList<>();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String localyticsIdentifier = userProfile.getLocalyticsIdentifier();
        if (localyticsIdentifier != null) {
            LibraryEventLogger logger = creator.createLocalyticsEventLogger();
            logger.onCreate(context, localyticsIdentifier);
            loggers.add(logger);
        }

        final HttpAnalyticsConfiguration httpConfiguration = userProfile.getHttpAnalyticsConfiguration();
        if (httpConfiguration != null) {
            // The HTTP logger gets the saved token, or null when none is stored, and the
            // networking object as its download queue; it is started with no identifier.
            LibraryEventLogger logger = creator.createHttpEventLogger(httpConfiguration, prefs.getString(UserProfile.MAGGIO_TOKEN_KEY, null), appdataNetworking);
            logger.onCreate(context, null);
            loggers.add(logger);
        }

        // Attributes are applied only after every logger exists, so each one receives them;
        // malformed JSON is logged and the loggers are returned without global attributes.
        final String globalAttributes = prefs.getString(LibraryAnalytics.EXTRA_GLOBAL_ATTRIBUTES, null);
        if (globalAttributes != null) {
            try {
                JSONObject attributes = new JSONObject(globalAttributes);
                for (LibraryEventLogger logger : loggers) {
                    logger.setGlobalAttributes(attributes);
                }
            } catch (JSONException e) {
                Log.error(e);
            }
        }
        return loggers;
    }
}
