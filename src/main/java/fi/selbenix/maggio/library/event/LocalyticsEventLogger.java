package fi.selbenix.maggio.library.event;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.localytics.android.Localytics;

import fi.selbenix.richiekit.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Localytics event logger.
 */
public class LocalyticsEventLogger implements LibraryEventLogger
{
	/**
	 * Formats a download duration to 30 second precision.
	 *
	 * @param seconds the number of seconds the download took
	 * @return a human readable string for the seconds
	 */
	private static String formatDownloadDuration(int seconds)
	{
		// Buckets of 30 seconds: 75 gives "60-89 seconds". Negative input also lands in "0-29
		// seconds", since -45 / 30 * 30 is -30, which is clamped to 0.
		int lowerBound = Math.max(0, (seconds / 30) * 30);
		int upperBound = lowerBound + 29;

		return String.format(Locale.US, "%d-%d seconds", lowerBound, upperBound);
	}

	@Override
	public void onCreate(Context context, String appKey)
	{
		Localytics.integrate(context, appKey);
	}

	/**
	 * Sets the publisher's external user id as the Localytics customer id.
	 */
	@Override
	public void setGlobalAttributes(JSONObject globalAttributes)
	{
		// Only the renamed key is read. "Publisher.ExternalUserId" is ignored unless another
		// logger renamed it first.
		if (globalAttributes != null && globalAttributes.has("PublisherExternalUserId"))
		{
			String externalUserId;
			try
			{
				externalUserId = globalAttributes.getString("PublisherExternalUserId");
			}
			catch (JSONException e)
			{
				Log.error(e);
				return;
			}
			Localytics.setCustomerId(externalUserId);
		}
	}

	@Override
	public void setSignedIn(boolean isSignedIn)
	{
	}

	@Override public void startSession()
	{
		// Every session change is followed by an immediate upload.
		Localytics.openSession();
		Localytics.upload();
	}

	@Override
	public void resumeSession()
	{
		Localytics.openSession();
		Localytics.upload();
	}

	@Override public void endSession()
	{
		Localytics.closeSession();
		Localytics.upload();
	}


	/**
	 * Tracks given LibraryEvent with Localytics.
	 *
	 * Applies custom processing for certain events (eg. "Download completed"). Otherwise copies the source event attributes as a basis for Localytics
	 * EventData.
	 *
	 * @param event The library event to be logged.
	 */
	@Override
	public void onEvent(LibraryEvent event)
	{
		final String eventName = event.getName();

		if (TextUtils.isEmpty(eventName))
		{
			Log.warn("cannot process event with empty name");
			return;
		}

		Map<String, String> attributes = null;

		if ("Download completed".equals(eventName))
		{
			// processes the raw duration to a more sensible Localytics "tag"
			final long durationMs = (Long) event.getAttributes().get("Duration");
			// Truncates: 1999 ms becomes 1 s.
			final int durationS = (int) (durationMs / 1000L);

			attributes = new HashMap<>(1);
			attributes.put("Duration", formatDownloadDuration(durationS));
		}
		else
		{
			Log.debug("no custom processing logic for event: " + eventName);

			// Copies a shallow map that does not contain null valued mappings.
			if (event.getAttributes() != null)
				attributes = copyAttributes(event);
		}

		Localytics.tagEvent(eventName, attributes);
		Log.debug("tagged event: " + eventName + ", attributes: " + attributes);
	}

	private Map<String, String> copyAttributes(LibraryEvent event)
	{
		final Map<String, String> newAttributes;

		SimpleArrayMap<String, Object> originalAttributes = event.getAttributes();

		// Filter out null valued mappings and the product name
		if (originalAttributes != null && !originalAttributes.isEmpty())
		{
			newAttributes = new HashMap<>(originalAttributes.size());
			for (int i = 0; i < originalAttributes.size(); i++)
			{
				String key = originalAttributes.keyAt(i);
				// get the object by the key.
				Object value = originalAttributes.get(key);

				// Null values and "ProductName" are excluded. Other values are sent as their
				// toString() text.
				boolean addToAttrs = value != null && !key.equals("ProductName");

				if (addToAttrs)
				{
					String strValue = value.toString();
					newAttributes.put(key, strValue);
				}
			}
		}
		else
		{
			// An empty map is reported as null, the same as no attributes.
			newAttributes = null;
		}

		return newAttributes;
	}
}
