/*
 * Holds the process-wide list of event loggers and forwards each call to every logger in list
 * order. The list can be set once; a later setEventLoggers call is logged as an error and ignored.
 * Every forwarding method logs a warning and does nothing until the list is set.
 */
package fi.selbenix.maggio.library.event;

import fi.selbenix.richiekit.Log;

import java.util.List;

import org.json.JSONObject;

public class LibraryAnalytics
{
	@SuppressWarnings("unused")
	public static final String EXTRA_GLOBAL_ATTRIBUTES = "global_attributes";
	/**
	 * Null means logging is unconfigured; isEventLoggingConfigured tests exactly this.
	 */
	private static List<LibraryEventLogger> sEventLoggers;

	public static boolean isEventLoggingConfigured()
	{
		return sEventLoggers != null;
	}

	public static void setEventLoggers(List<LibraryEventLogger> eventLoggers)
	{
		if (isEventLoggingConfigured())
		{
			Log.error("Event logging has already been configured.");
		}
		else
		{
			sEventLoggers = eventLoggers;
		}
	}

	@SuppressWarnings("unused")
	public static void setExtraGlobalAttributes(JSONObject globalAttributes)
	{
		if (sEventLoggers == null)
		{
			Log.warn("No event loggers have been set!");
		}
		else
		{
			for (LibraryEventLogger eventLogger : sEventLoggers)
			{
				eventLogger.setGlobalAttributes(globalAttributes);
			}
		}
	}

	@SuppressWarnings("unused")
	public static void setSignedIn(boolean isSignedIn)
	{
		if (sEventLoggers == null)
		{
			Log.warn("No event loggers have been set!");
		}
		else
		{
			for (LibraryEventLogger eventLogger : sEventLoggers)
			{
				eventLogger.setSignedIn(isSignedIn);
			}
		}
	}

	/**
	 * The same event object goes to each logger in turn.
	 */
	public static void write(LibraryEvent event)
	{
		if (sEventLoggers == null)
		{
			Log.warn("No event loggers have been set!");
		}
		else
		{
			for (LibraryEventLogger eventLogger : sEventLoggers)
			{
				eventLogger.onEvent(event);
			}
		}
	}

	public static void startSession()
	{
		if (sEventLoggers == null)
		{
			Log.warn("No event loggers have been set!");
		}
		else
		{
			for (LibraryEventLogger eventLogger : sEventLoggers)
			{
				eventLogger.startSession();
			}
		}
	}

	public static void resumeSession()
	{
		if (sEventLoggers == null)
		{
			Log.warn("No event loggers have been set!");
		}
		else
		{
			for (LibraryEventLogger eventLogger : sEventLoggers)
			{
				eventLogger.resumeSession();
			}
		}
	}

	public static void endSession()
	{
		if (sEventLoggers == null)
		{
			Log.warn("No event loggers have been set!");
		}
		else
		{
			for (LibraryEventLogger eventLogger : sEventLoggers)
			{
				eventLogger.endSession();
			}
		}
	}
}
