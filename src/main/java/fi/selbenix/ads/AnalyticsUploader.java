/*
 * Buffers, schedules and uploads analytics events. start creates the AnalyticsEventStore on the
 * background executor. It then, on the main executor, publishes the store, replays events queued
 * while it was missing, starts a repeating 60-second timer and notifies the plugins. Each flush
 * asks the store for a batch and posts it as gzipped JSON to the proxy URL. The HTTP status
 * decides whether the store deletes the batch, is cleared and fetches a new token, or keeps the
 * events for the next flush. The other entry points run on the main thread, because the store
 * methods they call assert it.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;

import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

class AnalyticsUploader implements IAnalyticsLogger {
	private static final long UPLOAD_TIMER_INTERVAL = 60000L;
	private final Executor mBackgroundExecutor;
	private final Executor mMainExecutor;
	private final String mApplicationIdentifier;
	private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
	private final String mAnalyticsProxyURL;
	private final IUrlDownloadQueue mUrlDownloadQueue;
	private final EventStorePlugin[] mEventStorePlugins;

	private Handler mUploadHandler;
	private AnalyticsEventStore mEventStore;
	/**
	 * Holds events added before start finishes; set back to null once they have been replayed.
	 */
	private List<Event> mPendingEvents;

	/* package local */
	AnalyticsUploader(String applicationIdentifier, IAnalyticsUserTokenDownloader userTokenDownloader, Executor mainExecutor, Executor backgroundExecutor, String analyticsProxyURL, IUrlDownloadQueue urlDownloadQueue, EventStorePlugin[] eventStorePlugins) {
		mApplicationIdentifier = applicationIdentifier;
		mUserTokenDownloader = userTokenDownloader;
		mBackgroundExecutor = backgroundExecutor;
		mMainExecutor = mainExecutor;
		mAnalyticsProxyURL = analyticsProxyURL;
		mUrlDownloadQueue = urlDownloadQueue;
		mEventStorePlugins = eventStorePlugins;
	}

	/* package local */
	AnalyticsEventStore getEventStore() {
		return mEventStore;
	}

	void start(final Context context) {
		mBackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The event store will query the database on creation
				// which we want to happen in the background thread
				final AnalyticsEventStore eventStore = new AnalyticsEventStore(context, mMainExecutor, mBackgroundExecutor, mApplicationIdentifier, mUserTokenDownloader);

				// Do the rest back on the main executor
				mMainExecutor.execute(new Runnable() {
					public void run() {
						mEventStore = eventStore;
						// Replay goes through addAnalyticsEvent, which now sees mEventStore set
						// and forwards each event to the store.
						if (mPendingEvents != null && mPendingEvents.size() > 0) {
							for (Event event : mPendingEvents) {
								addAnalyticsEvent(event);
							}
						}
						mPendingEvents = null;
						startHandler();

						for (EventStorePlugin plugin : mEventStorePlugins) {
							plugin.onAnalyticsLoggerInitCompleted(mEventStore);
						}

					}
				});
			}
		});
	}

	void invalidate() {
		// pause flushes the stored events once, after the plugins consolidate them.
		pause();
	}

	void resume() {
		startHandler();
	}

	void pause() {
		// Removing all callbacks stops the repeating upload runnable; nulling the handler lets
		// startHandler create a new one on resume.
		if (mUploadHandler != null) {
			mUploadHandler.removeCallbacksAndMessages(null);
			mUploadHandler = null;
		}

		// Before start completes there is no store, so pause neither consolidates nor flushes, and
		// flushEventQueue cannot throw here.
		if (mEventStore != null) {
			for (EventStorePlugin plugin : mEventStorePlugins) {
				// Plugins are notified with the store before flushEventQueue requests the batch.
				plugin.onConsolidateEvents(mEventStore);
			}
			flushEventQueue();
		}
	}

	@Override
	public void addAnalyticsEvent(Event event) {
		if (mEventStore == null) {
			if (mPendingEvents == null) {
				mPendingEvents = new ArrayList<>();
			}
			mPendingEvents.add(event);
		} else {
			mEventStore.addEventInBackground(event);
		}
	}

	private void startHandler() {
		if (mUploadHandler == null) {
			// The no-argument Handler binds to the calling thread's Looper, so the timer runs on
			// that thread, and the first flush comes one interval after the handler is created.
			mUploadHandler = new Handler();
			mUploadHandler.postDelayed(new Runnable() {
				public void run() {
					flushEventQueue();
					// Reposts itself, giving a flush every 60000 ms until pause removes the
					// callbacks.
					mUploadHandler.postDelayed(this, UPLOAD_TIMER_INTERVAL);
				}
			}, UPLOAD_TIMER_INTERVAL);
		}
	}

	private void flushEventQueue() {
		if (mEventStore == null) {
			throw new IllegalStateException("Event store does not exist");
		}

		mEventStore.getEvents(new AnalyticsEventStore.EventsResultListener() {
			@Override
			public void onResult(AnalyticsEventStore.EventsResult result) {
				// Both checks are needed. A missing token or a JSON error gives NO_EVENTS with
				// null events, and an empty batch gives NO_EVENTS with a non-null events object.
				if (result.highestEventNumber != AnalyticsEventStore.NO_EVENTS && result.events != null) {
					sendEvents(result.events, result.highestEventNumber);
				} else {
					Log.verbose("No events to send.");
				}
			}
		});
	}

	private void sendEvents(JSONObject events, final long highestEventNumber) {
		URL url = URLDownload.getUrlFromString(mAnalyticsProxyURL);
		if (url == null) {
			Log.error("Invalid URL.");
			return;
		}

		URLDownload eventSendRequest = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
		eventSendRequest.setRequestMethod(URLDownload.RequestMethod.POST);
		eventSendRequest.setContentType("application/json");

		// The body is the UTF-8 JSON compressed with gzip, matching the Content-Encoding header
		// set below.
		byte[] gzippedBytes = Helpers.getGzippedBytes(events.toString().getBytes(Charset.forName("UTF-8")));
		if (gzippedBytes == null) {
			Log.error("Error gzipping events.");
			return;
		}

		eventSendRequest.setBytesToUpload(gzippedBytes);
		eventSendRequest.setRequestHeader("Content-Encoding", "gzip");
		eventSendRequest.setReadTimeout(30000);
		eventSendRequest.setListener(new URLDownload.Listener() {
			@Override
			public void onCompletion(URLDownload download, boolean success, Exception exception) {
				// Only the HTTP status code decides the outcome; the success flag and the
				// exception are not consulted.
				onEventsSent(download.getHttpStatusCode(), highestEventNumber);
			}
		});
		mUrlDownloadQueue.queueDownload(eventSendRequest);
	}

	private void onEventsSent(int statusCode, long highestEventNumber) {
		if (mEventStore == null) {
			throw new IllegalStateException("Event store does not exist.");
		}

		// Integer division groups codes by class. For example, 204/100 is 2, so the batch is
		// deleted; 503/100 is 5, so the rows stay and are sent again on the next flush.
		if ((statusCode / 100) == 2) {
			Log.debug("Events sent successfully.");
			mEventStore.deleteEvents(highestEventNumber);
		} else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// Delete all events and fetch a new token.
			Log.warn("Unauthorized. Deleting all events and token.");
			// Clears the token and all events first, and fetches a new token only after the
			// database has been recreated, so new events wait for the fresh token.
			mEventStore.clearEventStore(new AnalyticsEventStore.CompletionListener() {
				@Override
				public void onComplete() {
					mUserTokenDownloader.fetchUserToken();
				}
			});
		} else if ((statusCode / 100) == 4) {
			// Other client errors: drop the sent events.
			Log.warn("Error sending data, status code: " + statusCode);
			// Other 4xx responses, such as 400 or 404, also delete the batch, so it is not sent
			// again.
			mEventStore.deleteEvents(highestEventNumber);
		} else {
			Log.warn("Server error sending data, status code: " + statusCode);
		}
	}

}
