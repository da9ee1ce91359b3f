/*
 * Stores analytics events in a SQLite database and builds upload batches from them for the
 * uploader. Database work runs on the background executor, and results and callbacks go back
 * through the main executor, so calls cross threads in both directions. The user token is shared
 * state. It is loaded from the TOKENSTORE table at construction, fetched through the downloader
 * when absent, and stamped on each stored event row. Events added before a token exists keep a
 * null TOKEN until saveUserToken fills them in, and getEvents returns nothing while the in-memory
 * token is null.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsEventStore implements EventStore, IAnalyticsUserTokenDownloader.TokenListener {

	/**
	 * Sentinel for both "no token yet" and "nothing to send"; the uploader compares
	 * highestEventNumber against it before sending anything.
	 */
	static final int NO_EVENTS = -1;
	private final static String EVENT_NUMBER_KEY = "eventNumber";
	/**
	 * Row cap per batch in createEvents; for example, 1200 stored rows go out as 500, 500 and 200
	 * over three successive flushes.
	 */
	private static final int EVENT_LIMIT = 500;

	/**
	 * Not final because clearEventStore replaces it with the handle returned by recreateDatabase.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Read and written only through getUserToken and setUserToken, which assert a background
	 * thread.
	 */
	private String mUserToken;
	private final AnalyticsEventDatabaseHelper mDatabaseHelper;
	private final Executor mBackgroundExecutor;
	private final Executor mMainExecutor;
	private final String mRichieAppIdentifier;
	private final String mClientIdentifier;
	private final String mClientVersionName;
	private final String mClientVersionNumber;
	private final IAnalyticsUserTokenDownloader mUserTokenDownloader;

	/* package local */
	AnalyticsEventStore(Context context, Executor mainExecutor, Executor backgroundExecutor, String richieAppIdentifier, IAnalyticsUserTokenDownloader userTokenDownloader) {
		// Must run off the main thread because it opens the writable database and queries the
		// token table synchronously.
		Assertions.assertNotMainThread();

		mDatabaseHelper = new AnalyticsEventDatabaseHelper(richieAppIdentifier, context);
		mDatabase = mDatabaseHelper.getWritableDatabase();
		mMainExecutor = mainExecutor;
		mBackgroundExecutor = backgroundExecutor;
		mRichieAppIdentifier = richieAppIdentifier;
		mUserTokenDownloader = userTokenDownloader;
		// Registers this store so that onReceivedToken is called when the downloader gets a token.
		mUserTokenDownloader.setTokenListener(this);

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			mClientIdentifier = packageInfo.packageName;
			mClientVersionName = packageInfo.versionName;
			mClientVersionNumber = packageInfo.versionCode + "";
		} catch (Exception e) {
			Log.error("Could not get package information!");
			// Package info feeds the clientIdentifier and version fields of every uploaded event,
			// so construction fails instead of continuing without them.
			throw new IllegalStateException(e);
		}

		mUserToken = getUserTokenFromDatabase();

		if (mUserToken == null) {
			// Switch to main executor and get user token.
			fetchUserToken();
		}
	}

	/* package local */
	void closeDatabase() {
		if (mDatabase.isOpen()) {
			mDatabase.close();
		}
	}

	@Override
	public void execute(final AsyncDatabaseRunnable asyncDatabaseRunnable) {
		// mDatabase is read inside run, so the caller's work gets whatever handle is current when
		// the task runs, which may be a recreated database rather than the one current at
		// submission.
		mBackgroundExecutor.execute(new Runnable() {
			public void run() {
				asyncDatabaseRunnable.run(mDatabase);
			}
		});
	}

	/* package local */
	SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	private String getUserToken() {
		Assertions.assertNotMainThread();

		return mUserToken;
	}

	private void setUserToken(String userToken) {
		Assertions.assertNotMainThread();

		mUserToken = userToken;
	}

	/*package local */
	void addEventInBackground(final Event event) {
		// Entry point from the main thread; the insert itself happens in addEvent on the
		// background executor.
		Assertions.assertMainThread();

		mBackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				addEvent(event);
			}
		});
	}

	@Override
	public void addEvent(Event event) {
		Assertions.assertNotMainThread();

		Log.debug("Event: " + event);

		ContentValues values = new ContentValues();
		values.put("NAME", event.nameJSON);
		values.put("PARAMETERS", event.parametersJSON);
		values.put("DATE", event.timestamp);
		// Stores null when no token has arrived yet; saveUserToken later updates such rows with
		// the new token.
		values.put("TOKEN", getUserToken());
		mDatabase.insert("EVENTS", null, values);
	}

	/* package local */
	void getEvents(final EventsResultListener resultListener) {
		Assertions.assertMainThread();

		mBackgroundExecutor.execute(new Runnable() {
			public void run() {
				// Without a token no batch is built, and the listener receives null events with
				// NO_EVENTS.
				if (getUserToken() == null) {
					postEventsResult(new EventsResult(null, NO_EVENTS), resultListener);
				} else {
					JSONObject result = null;
					JSONArray events = createEvents();
					long highestEventNumber = NO_EVENTS;
					try {
						if (events.length() > 0) {
							// Rows are read ordered by _id, so the last element's eventNumber is
							// the highest id in the batch, and deleteEvents later removes every
							// row up to it.
							highestEventNumber = events.getJSONObject(events.length() - 1).getLong(EVENT_NUMBER_KEY);
						}
						result = new JSONObject();
						result.put("events", events);

					} catch (JSONException e) {
						Log.error(e);
						result = null;
						highestEventNumber = NO_EVENTS;
					}

					EventsResult eventsResult = new EventsResult(result, highestEventNumber);
					postEventsResult(eventsResult, resultListener);
				}
			}
		});
	}

	/* package local */
	void deleteEvents(final long highestSentEventNumber) {
		Assertions.assertMainThread();

		mBackgroundExecutor.execute(new Runnable() {
			public void run() {
				// Deletes by id range, so every row with _id at or below the sent number is
				// removed, including any row that getEventFromDatabase left out of the batch.
				int row_count = mDatabase.delete("EVENTS", "_id<= ?", new String[]{highestSentEventNumber + ""});
				Log.debug("Deleted row count: " + row_count);

				// VACUUM rebuilds the database file to reclaim the space freed by the delete.
				mDatabase.execSQL("VACUUM");
				Log.debug("Database cleanup done.");
			}
		});
	}

	/* package local */
	void clearEventStore() {
		clearEventStore(null);
	}

	/* package local */
	void clearEventStore(final CompletionListener completionListener) {
		Assertions.assertMainThread();

		mBackgroundExecutor.execute(new Runnable() {
			public void run() {
				// Clearing the token first makes getEvents report NO_EVENTS until a new token is
				// saved.
				setUserToken(null);
				// Reassigns the shared handle, so later background tasks and execute callers use
				// the new database.
				mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);

				if (completionListener != null) {
					// The completion callback is posted to the main executor only after the
					// database has been recreated.
					mMainExecutor.execute(new Runnable() {
						@Override
						public void run() {
							completionListener.onComplete();
						}
					});
				}
			}
		});
	}

	private String getUserTokenFromDatabase() {
		String userToken = null;
		// The limit "1" reads at most one row; saveUserToken keeps the table at one row by
		// deleting before it inserts.
		Cursor cursor = mDatabase.query("TOKENSTORE", null, null, null, null, null, null, "1");
		if (cursor.moveToFirst()) {
			userToken = cursor.getString(cursor.getColumnIndex("TOKEN"));
		}
		cursor.close();
		return userToken;
	}

	private void postEventsResult(final EventsResult result, final EventsResultListener resultListener) {
		mMainExecutor.execute(new Runnable() {
			public void run() {
				resultListener.onResult(result);
			}
		});
	}

	private void fetchUserToken() {
		mMainExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mUserTokenDownloader.fetchUserToken();
			}
		});
	}

	static class EventsResult {
		final JSONObject events;
		final long highestEventNumber;

		EventsResult(JSONObject events, long highestEventNumber) {
			this.events = events;
			this.highestEventNumber = highestEventNumber;
		}
	}

	interface EventsResultListener {
		void onResult(EventsResult result);
	}

	interface CompletionListener {
		void onComplete();
	}

	private JSONArray createEvents() {
		// Ordered by _id ascending and capped at EVENT_LIMIT, so the oldest rows are sent first.
		Cursor cursor = mDatabase.query("EVENTS", null, null, null, null, null, "_id", String.valueOf(EVENT_LIMIT));

		JSONArray events = new JSONArray();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				JSONObject event = getEventFromDatabase(cursor);
				// A row whose stored JSON fails to parse yields null and is left out of the batch.
				if (event != null) {
					events.put(event);
				}
				cursor.moveToNext();
			}
		}
		cursor.close();

		return events;
	}

	/**
	 * Builds one upload record from client and SDK metadata plus the row's id, token and DATE, and
	 * parses the stored NAME and PARAMETERS text back into a JSON array and object.
	 */
	private JSONObject getEventFromDatabase(Cursor cursor) {
		long _id = cursor.getLong(cursor.getColumnIndex("_id"));
		String name = cursor.getString(cursor.getColumnIndex("NAME"));
		long timestamp = cursor.getLong(cursor.getColumnIndex("DATE"));
		String parameters = cursor.getString(cursor.getColumnIndex("PARAMETERS"));
		String userToken = cursor.getString(cursor.getColumnIndex("TOKEN"));

		Assertions.assertTrue(name != null);
		Assertions.assertTrue(userToken != null);

		JSONObject event = new JSONObject();
		try {
			event.put("clientVersionName", mClientVersionName);
			event.put("clientVersionNumber", mClientVersionNumber);
			event.put("clientIdentifier", mClientIdentifier);
			event.put("clientTimeZoneOffset", getTimeZoneOffset());
			// The upload time is taken when the batch is built, separately from the stored event
			// timestamp.
			event.put("clientUploadTimestamp", Helpers.getDateAsSeconds());
			event.put("richieAppIdentifier", mRichieAppIdentifier);
			event.put("richieUserToken", userToken);
			event.put(EVENT_NUMBER_KEY, _id);
			event.put("richieSDKVersion", RichieConstants.SDK_VERSION);
			event.put("richieSDKPlatform", "android");
			event.put("timestamp", timestamp);
			event.put("name", new JSONArray(name));
			if (parameters != null) {
				event.put("parameters", new JSONObject(parameters));
			}
		} catch (JSONException e) {
			Log.error(e);
			event = null;
		}
		return event;
	}

	/**
	 * Returns the default zone's offset from UTC in seconds at the current instant, daylight
	 * saving included; for example, UTC+2 gives 7200000 ms, which divided by 1000 is 7200.
	 */
	private static int getTimeZoneOffset() {
		Date now = new Date();
		TimeZone timeZone = TimeZone.getDefault();
		int timeZoneOffset = timeZone.getOffset(now.getTime());

		return timeZoneOffset / 1000;
	}

	@Override
	public void onReceivedToken(final String userToken) {
		// The downloader calls this from its own thread; saving moves to the background executor
		// because saveUserToken asserts it is off the main thread.
		mBackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				saveUserToken(userToken);
			}
		});
	}

	private void saveUserToken(String userToken) {
		Assertions.assertNotMainThread();

		// One transaction, so replacing the token row and filling in null-token events commit
		// together.
		mDatabase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("TOKEN", userToken);
			mDatabase.delete("TOKENSTORE", null, null);
			mDatabase.insert("TOKENSTORE", null, values);

			ContentValues eventsValues = new ContentValues();
			eventsValues.put("TOKEN", userToken);
			int row_count = mDatabase.update("EVENTS", eventsValues, "TOKEN IS NULL", null);

			Log.debug("Updated row count: " + row_count);
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			Log.error(e);
			// On failure the transaction is rolled back in finally and the in-memory token stays
			// as it was.
			return;
		} finally {
			mDatabase.endTransaction();
		}
		// The in-memory token is set only once the transaction has committed.
		setUserToken(userToken);
	}

}
