/*
 * Turns notification objects from ad content into analytics events and passes them to an
 * IAnalyticsLogger. processAnalyticsEvent drops objects without an adIdentifier, then picks an
 * event name path from notificationType. Custom analytics events get a "script" prefix, URL-open
 * notifications become "click", and any other type is used as its own name. createEventInfo builds
 * the name and parameters object that Event.createEventWithCurrentTimestamp wraps.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsMraidEventProcessor {
	static final String AD_IDENTIFIER_KEY = "adIdentifier";
	static final String NAME_KEY = "name";
	static final String PARAMETERS_KEY = "parameters";

	private final IAnalyticsLogger mAnalyticsUploader;

	AnalyticsMraidEventProcessor(IAnalyticsLogger analyticsUploader) {
		mAnalyticsUploader = analyticsUploader;
	}

	void processAnalyticsEvent(JSONObject mraidEventObject) {
		if (!mraidEventObject.has(AD_IDENTIFIER_KEY)) {
			// Only events carrying an ad identifier are recorded
			Log.debug("Event does not have ad identifier, ignoring.");
		}
		else {
			try {
				// getString throws when notificationType is missing or null; the catch below logs
				// it and nothing is recorded.
				String notificationType = mraidEventObject.getString("notificationType");
				Log.debug("Received notification of type: " + notificationType);
				switch (notificationType) {
					case "richie.analyticsevent":
						processCustomAnalyticsNotification(mraidEventObject);
						break;
					case "fi.selbenix.openUrlNotification":
						processAnalyticsNotification(mraidEventObject, "click");
						break;
					default:
						processAnalyticsNotification(mraidEventObject, notificationType);
						break;
				}
			}
			catch (Exception e) {
				Log.error(e.toString());
			}
		}
	}

	private void processAnalyticsNotification(JSONObject mraidEventObject, String eventType) {
		try {
			JSONArray eventNamePath = new JSONArray();
			eventNamePath.put(eventType);

			JSONObject eventInfo = createEventInfo(mraidEventObject, eventNamePath);
			Event event = Event.createEventWithCurrentTimestamp(eventInfo);

			mAnalyticsUploader.addAnalyticsEvent(event);
		} catch (Exception e) {
			Log.error(e.toString());
		}
	}

	private void processCustomAnalyticsNotification(JSONObject mraidEventObject) {
		try {
			// Without a payload nothing is recorded and nothing is logged.
			if(mraidEventObject.has("payload")) {
				JSONObject payload = mraidEventObject.getJSONObject("payload");
				// Requires payload.event_name_path to be an array; for example, ["video","play"]
				// becomes ["script","video","play"].
				JSONArray originalEventNamePath = payload.getJSONArray("event_name_path");
				// name path always starts with "script"
				JSONArray eventNamePath = new JSONArray();
				eventNamePath.put(0, "script");
				for (int i = 0; i < originalEventNamePath.length(); i++) {
					eventNamePath.put(originalEventNamePath.get(i));
				}
				JSONObject eventInfo = createEventInfo(mraidEventObject, eventNamePath);
				Event event = Event.createEventWithCurrentTimestamp(eventInfo);
				mAnalyticsUploader.addAnalyticsEvent(event);
			}
		} catch (Exception e) {
			Log.error(e.toString());
		}
	}

	private JSONObject createEventInfo(JSONObject mraidEventObject, JSONArray eventNamePath) throws JSONException {
		JSONObject eventInfo = new JSONObject();
		eventInfo.put(NAME_KEY, eventNamePath);
		JSONObject parameters = new JSONObject();
		// Both callers get here only after processAnalyticsEvent found adIdentifier, so on these
		// paths parameters always holds at least that key.
		if(mraidEventObject.has(AD_IDENTIFIER_KEY)) {
			parameters.put(AD_IDENTIFIER_KEY, mraidEventObject.getString(AD_IDENTIFIER_KEY));
		}
		if(mraidEventObject.has("duration")) {
			parameters.put("duration", mraidEventObject.getDouble("duration"));
		}
		if(mraidEventObject.has("url")) {
			parameters.put("url", mraidEventObject.getString("url"));
		}
		if (parameters.length() > 0) {
			eventInfo.put(PARAMETERS_KEY, parameters);
		}
		return eventInfo;
	}
}
