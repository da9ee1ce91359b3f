/*
 * Contract for an analytics back end fed by LibraryAnalytics: setup, session events, named events,
 * global attributes and sign-in state.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;

import org.json.JSONObject;

public interface LibraryEventLogger
{
	void onCreate(Context context, String appKey);

	void setGlobalAttributes(JSONObject attributes);

	void setSignedIn(boolean isSignedIn);

	void onEvent(LibraryEvent event);

	void startSession();

	void resumeSession();

	void endSession();
}
