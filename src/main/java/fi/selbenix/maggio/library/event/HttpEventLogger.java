/*
 * Sends library events to HTTP endpoints described by an HttpAnalyticsConfiguration. Each event
 * reaching onEvent, including the session events that the start, resume and end methods create,
 * first gets extra attributes: identifier token, global attributes, orientation, timestamps, OS
 * version and signed-in status. Its name is then looked up in the configuration, and for each
 * matching template the string attributes are rendered into a body and a request is queued on the
 * download queue. Global attributes, the signed-in flag and the display come from earlier calls to
 * setGlobalAttributes, setSignedIn and onCreate.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import fi.selbenix.maggio.reader.util.AnalyticsUtils;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enables different kinds of events to be sent to any HTTP endpoint.
 */
public class HttpEventLogger implements LibraryEventLogger
{
	/**
	 * The constructor sets only this format to UTC. The RFC 3339 format below uses the default
	 * zone and includes its offset, and both are applied to the same Date so they describe one
	 * instant.
	 */
	private final SimpleDateFormat mTimestampFormatDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US);
	private final SimpleDateFormat mTimestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
	private final HttpAnalyticsConfiguration mAnalyticsConfiguration;
	private final String mUserIdentifierToken;
	private final IUrlDownloadQueue mDownloadQueue;

	private Display mDisplay;
	private JSONObject mGlobalAttributes;
	boolean mIsSignedIn;

	public HttpEventLogger(HttpAnalyticsConfiguration analyticsConfiguration, String userIdentifierToken, IUrlDownloadQueue downloadQueue)
	{
		mAnalyticsConfiguration = analyticsConfiguration;
		mUserIdentifierToken = userIdentifierToken;
		mDownloadQueue = downloadQueue;
		mTimestampFormatDefault.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void onCreate(Context context, String appKey)
	{
		// Without a window manager, mDisplay stays null and injectOrientation adds no orientation.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null)
			mDisplay = wm.getDefaultDisplay();
	}

	@Override
	public void setGlobalAttributes(JSONObject attributes)
	{
		// Renames the dotted key to PublisherExternalUserId on the caller's own JSONObject, so any
		// other logger handed the same object afterwards sees only the new key. If the copy fails,
		// the method returns early and the previous global attributes stay in place.
		if (attributes != null && attributes.has("Publisher.ExternalUserId"))
		{
			try
			{
				attributes.put("PublisherExternalUserId", attributes.get("Publisher.ExternalUserId"));
			}
			catch (JSONException e)
			{
				Log.error(e);
				return;
			}
			attributes.remove("Publisher.ExternalUserId");
		}
		mGlobalAttributes = attributes;
	}

	@Override
	public void setSignedIn(boolean isSignedIn)
	{
		mIsSignedIn = isSignedIn;
	}

	public JSONObject getGlobalAttributes()
	{
		return mGlobalAttributes;
	}

	@Override
	public void startSession()
	{
		onEvent(LibraryEvent.create("Did start session"));
	}

	@Override
	public void resumeSession()
	{
		onEvent(LibraryEvent.create("Did resume session"));
	}

	@Override
	public void endSession()
	{
		onEvent(LibraryEvent.create("Did end session"));
	}

	@Override
	public void onEvent(LibraryEvent event)
	{
		// With no configuration or no event map, nothing is sent and no attributes are added to
		// the event.
		if (mAnalyticsConfiguration == null || mAnalyticsConfiguration.events == null)
			return;

		// Runs before the name lookup, so attributes are added even to events that no template is
		// configured for.
		injectExtraAttributes(event);

		if (mAnalyticsConfiguration.events.containsKey(event.getName()))
		{
			List<HttpAnalyticsEvent> eventList = mAnalyticsConfiguration.events.get(event.getName());
			for (HttpAnalyticsEvent httpEvent : eventList)
				processAndSendHttpEvent(httpEvent, event);
		}
	}

	private void injectExtraAttributes(LibraryEvent event)
	{
		injectUserIdentifierToken(event);
		injectGlobalAttributes(event);
		// Global attributes are injected before orientation, so a global Orientation value stops
		// injectOrientation from adding its own.
		injectOrientation(event);
		injectTimestamp(event);
		injectSystemInfo(event);
		injectSignedInStatus(event);
	}

	private void injectUserIdentifierToken(LibraryEvent event)
	{
		if (mUserIdentifierToken != null)
			event.setAttribute("AdvertisingIdentifier", mUserIdentifierToken);
	}

	private void injectGlobalAttributes(LibraryEvent event)
	{
		if (mGlobalAttributes == null)
			return;

		Iterator<String> keys = mGlobalAttributes.keys();
		String key;
		Object value;
		while (keys.hasNext())
		{
			key = keys.next();

			// A failed read stops the loop, so the remaining global keys are not added to this
			// event.
			try
			{
				value = mGlobalAttributes.get(key);
			}
			catch (JSONException e)
			{
				Log.error(e);
				return;
			}
			event.setAttribute(key, value);
		}
	}

	private void injectOrientation(LibraryEvent event)
	{
		//noinspection ConstantConditions
		if (mDisplay != null && (event.getAttributes() == null || !event.getAttributes().containsKey(
			"Orientation")))
		{
			int orientation = AnalyticsUtils.getOrientationFromResolution(mDisplay);
			String orientationString = AnalyticsUtils.getAnalyticsOrientation(orientation);
			event.setAttribute("Orientation", orientationString);
		}
	}

	private void injectTimestamp(LibraryEvent event)
	{
		Date now = new Date();
		event.setAttribute("Timestamp", mTimestampFormatDefault.format(now));
		event.setAttribute("TimestampTZ", mTimestampFormatRFC3339.format(now));
	}

	private void injectSystemInfo(LibraryEvent event)
	{
		event.setAttribute("OSVersion", Build.VERSION.RELEASE);

	}

	private void injectSignedInStatus(LibraryEvent event)
	{
		// A signed-out user gets a null value, which createEventContext skips, so only "true" ever
		// reaches the rendered body.
		event.setAttribute("UserIsSignedIn", (mIsSignedIn ? "true" : null));
	}

	private void processAndSendHttpEvent(HttpAnalyticsEvent httpEvent, LibraryEvent event)
	{
		if (mAnalyticsConfiguration == null)
			return;

		HashMap<String, String> eventContext = createEventContext(event);

		byte[] eventBody = HttpEventBodyRenderer.renderEventBody(httpEvent, eventContext, mAnalyticsConfiguration.getRendererType() == 0);
		URLDownload eventHttpDownload = createUrlDownload(httpEvent, eventBody);
		if (eventHttpDownload != null)
		{
			mDownloadQueue.queueDownload(eventHttpDownload);
		}
	}

	private HashMap<String, String> createEventContext(LibraryEvent event)
	{
		HashMap<String, String> eventContext;
		// When the event has no attribute map, the renderer gets a null context rather than an
		// empty one.
		if (event.getAttributes() == null)
		{
			eventContext = null;
		}
		else
		{
			eventContext = new HashMap<>();
			String[] attributes = LibraryEvent.getAllAttributes();
			setEventContextFromAttributes(event, eventContext, attributes);
		}
		return eventContext;
	}

	/**
	 * Copies only the names listed by LibraryEvent.getAllAttributes whose values are strings,
	 * trimmed. Null values are skipped silently, and values of other types are logged and dropped.
	 */
	private void setEventContextFromAttributes(LibraryEvent event, HashMap<String, String> eventContext, String[] attributes)
	{
		if (event.getAttributes() != null)
		{
			for (String attribute : attributes)
			{
				if (event.getAttributes().containsKey(attribute))
				{
					Object attributeValue = event.getAttributes().get(attribute);
					if (attributeValue instanceof String)
					{
						String attributeValueString = (String) attributeValue;
						eventContext.put(attribute, attributeValueString.trim());
					}
					else if (attributeValue != null)
					{
						Log.error("Unexpected value type for attribute '" + attribute + "'!");
					}
				}
			}
		}
	}

	/**
	 * Returns null, so nothing is queued, when the template URL cannot be parsed or its method is
	 * neither POST nor GET. The listener adds no handling of its own, and template headers are
	 * copied as given.
	 */
	private URLDownload createUrlDownload(HttpAnalyticsEvent event, byte[] body)
	{
		URL url = URLDownload.getUrlFromString(event.url);
		if (url == null)
			return null;
		URLDownload eventHttpDownload = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
		eventHttpDownload.setListener(new URLDownload.Listener()
		{
		});
		if (event.headers != null && event.headers.size() > 0)
		{
			for (String header : event.headers.keySet())
			{
				eventHttpDownload.setRequestHeader(header, event.headers.get(header));
			}
		}

		eventHttpDownload.setBytesToUpload(body);
		URLDownload.RequestMethod requestMethod = getRequestMethod(event.method);
		if (requestMethod == null)
			return null;
		eventHttpDownload.setRequestMethod(requestMethod);
		return eventHttpDownload;
	}

	private URLDownload.RequestMethod getRequestMethod(String method)
	{
		URLDownload.RequestMethod requestMethod;
		switch (method)
		{
			case "POST":
				requestMethod = URLDownload.RequestMethod.POST;
				break;
			case "GET":
				requestMethod = URLDownload.RequestMethod.GET;
				break;
			default:
				Log.error("Unexpected method: " + method);
				requestMethod = null;
				break;
		}
		return requestMethod;
	}
}
