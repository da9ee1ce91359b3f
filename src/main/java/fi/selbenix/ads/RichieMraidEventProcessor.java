/*
 * Parses JSON messages posted by ad pages and acts on them by event name. The actions are MRAID
 * system actions (opening URLs, storing pictures, playing video, creating calendar events) plus
 * form, analytics and global persisted parameter events. Each message's data is parsed once,
 * tagged with the ad identifier, and its payload object is extracted before one handler runs. Most
 * handlers stamp a notificationType and forward the whole object to the analytics processor, which
 * exists only when a logger was given. Global parameter lookups are answered by handing JavaScript
 * to the registered CallbackHandler.
 */
package fi.selbenix.ads;

import android.content.Context;

import fi.selbenix.richiekit.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class RichieMraidEventProcessor {

    static final String RICHIE_ANALYTICS_EVENT = "richie.analyticsevent";
    static final String RICHIE_OPEN_URL = "fi.selbenix.openUrlNotification";
    static final String URL_KEY = "url";
    static final String PAYLOAD_KEY = "payload";
    static final String DURATION_KEY = "duration";
    static final String IMPRESSION_KEY = "impression";
    static final String NOTIFICATION_TYPE_KEY = "notificationType";
    static final String SUBMIT_FORM_EVENT_KEY = "form";

    private static final String DATA_KEY = "data";

    private final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;
    private final KeyValueStore mGlobalParametersStore;
    /**
     * May stay null, and then global parameter lookups get no answer.
     */
    private CallbackHandler mCallbackHandler;
    
    /**
     * Receives JavaScript source to run in the page that sent the request.
     */
    interface CallbackHandler {
        void onCallback(String callback);
    }

    RichieMraidEventProcessor(IAnalyticsLogger analyticsUploader, KeyValueStore globalParametersStore) {
        if (analyticsUploader != null) {
            mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsUploader);
        } else {
            mAnalyticsMraidEventProcessor = null;
        }
        mGlobalParametersStore = globalParametersStore;
    }

    void setCallbackHandler(CallbackHandler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    void handleEventMessage(String event, String data, String callback, String adIdentifier, Context context) {
        Log.debug("Base: " + event);
        Log.debug("Parameters: " + data);
        Log.debug("Callback: " + callback);
        JSONObject dataJson;
        JSONObject payload = null;
        
        // If data is not a JSON object, or "payload" is present but not an object, the whole
        // message is logged and dropped before any handler runs.
        try {
            dataJson = new JSONObject(data);

            // The identifier is stored even when it is empty text, so analytics objects carry it
            // whenever a non-null value is given.
            if (adIdentifier != null) {
                dataJson.put("adIdentifier", adIdentifier);
            }

            if (dataJson.has(PAYLOAD_KEY)) {
                payload = dataJson.getJSONObject(PAYLOAD_KEY);
            }
        } catch (Exception e) {
            Log.error(e.toString());
            return;
        }
        
        switch (event) {
        case "mraid.open":
            handleOpenUrl(context, dataJson, payload);
            break;
        case "mraid.storePicture":
            handleStorePicture(context, dataJson, payload);
            break;
        case "mraid.playVideo":
            handlePlayVideo(context, dataJson, payload);
            break;
        case "mraid.createCalendarEvent":
            handleCalendarEvent(context, dataJson, payload);
            break;
        case "richie.submitForm":
            handleSubmitForm(dataJson);
            break;
        case "richie.setGlobalPersistedParameter":
            handleSetGlobalPersistedParameter(payload);
            break;
        case "richie.getGlobalPersistedParameter":
            handleGetGlobalPersistedParameter(dataJson, payload);
            break;
        case "richie.analyticsevent":
            handleAnalyticsEvent(dataJson);
            break;
        // Unknown event names are ignored.
        default:
            break;
        }
    }

    void postMraidOpenUrl(String url, String adIdentifier, Context context) {
        // Wraps the URL as a page-style mraid.open message with no callback; quote escapes the URL
        // so the built JSON stays valid.
        handleEventMessage("mraid.open", "{\"payload\":{\"url\":" + JSONObject.quote(url) + "}}", "", adIdentifier, context);
    }
    
    private void handleSetGlobalPersistedParameter(JSONObject payload) {
        if (payload != null) {
            try {
                String key = payload.getString("key");
                // A JSON null value clears the key through set(key, null); a missing "key" is
                // logged and nothing is stored.
                if (!payload.isNull("value")) {
                    String value = payload.getString("value");
                    mGlobalParametersStore.set(key, value);
                } else {
                    mGlobalParametersStore.set(key, null);
                }
            } catch (JSONException e) {
                Log.error(e);
            }
        }
    }

    private void handleGetGlobalPersistedParameter(JSONObject data, JSONObject payload) {
        if (payload != null && mCallbackHandler != null) {
            String key;
            int callbackIdentifier;
            try {
                key = payload.getString("key");
                // requestIdentifier comes from the top-level data, not from the payload.
                callbackIdentifier = data.getInt("requestIdentifier");
            } catch (JSONException e) {
                Log.error(e);
                return;
            }
            String value = mGlobalParametersStore.get(key);

            // The JSON payload is passed to JS as a quoted string literal
            String valueJS = value != null ? JSONObject.quote(value) : "null";
            // Example: stored value a and request 7 give richie.sdk.executeCallback(7,
            // "{\"value\":\"a\"}"); an unset key gives the inner JSON {"value":null}.
            String payloadJS = JSONObject.quote(String.format(Locale.US, "{\"value\":%s}", valueJS));
            String js = "richie.sdk.executeCallback(" + callbackIdentifier + ", " + payloadJS + ")";
            mCallbackHandler.onCallback(js);
        }
    }
    
    private void handleAnalyticsEvent(JSONObject data) {
        try {
            // A notificationType supplied by the page is kept here, whereas submitForm always
            // overwrites it.
            if (!data.has(NOTIFICATION_TYPE_KEY)) {
                data.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
            }
            sendEventToAnalytics(data);
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    private void handleSubmitForm(JSONObject data) {
        try {
            data.put(NOTIFICATION_TYPE_KEY, SUBMIT_FORM_EVENT_KEY);
            sendEventToAnalytics(data);
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    private void handleCalendarEvent(Context context, JSONObject jsonObject, JSONObject payload) {
        // Send analytics event
        try {
            jsonObject.put(NOTIFICATION_TYPE_KEY, "addcalendarevent");
            sendEventToAnalytics(jsonObject);
        } catch (Exception e) {
            Log.error(e.toString());
        }

        // Apply event
        if (payload == null) {
            Log.error("No payload received.");
        } else {
            MraidSystemEvents.createCalendarEvent(payload, context);
        }
    }

    private void handlePlayVideo(Context context, JSONObject jsonObject, JSONObject payload) {
        try {
            jsonObject.put(NOTIFICATION_TYPE_KEY, "playvideo");

            // The analytics event is sent before the payload is read, so it is recorded even when
            // "data" is missing and the video never plays.
            sendEventToAnalytics(jsonObject);
            if (payload != null) {
                MraidSystemEvents.playVideo(payload.getString(DATA_KEY), context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void handleStorePicture(Context context, JSONObject jsonObject, JSONObject payload) {
        try {
            jsonObject.put(NOTIFICATION_TYPE_KEY, "storepicture");
            sendEventToAnalytics(jsonObject);
            if (payload != null) {
                MraidSystemEvents.storePicture(payload.getString(DATA_KEY), context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void handleOpenUrl(Context context, JSONObject jsonObject, JSONObject payload) {
        try {
            jsonObject.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);
            // Without a payload, neither analytics nor the open happens; the URL is copied to the
            // top level so analytics records it.
            if (payload != null) {
                String url = payload.getString(URL_KEY);
                jsonObject.put(URL_KEY, url);
                sendEventToAnalytics(jsonObject);
                MraidSystemEvents.openUrl(url, context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }
    
    private void sendEventToAnalytics(JSONObject jsonObject) {
        if (mAnalyticsMraidEventProcessor != null) {
            mAnalyticsMraidEventProcessor.processAnalyticsEvent(jsonObject);
        }
    }
}
