/*
 * Immutable analytics event stored as JSON text: the name array, an optional parameters object,
 * and a timestamp. It can be built from a JSONObject, which is serialized here, or from
 * already-serialized strings such as those read back from the database.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class Event
{
    final String nameJSON;
    final String parametersJSON;
    final long   timestamp;


    private Event(JSONObject eventInfo, long timestamp) throws JSONException
    {
        // getJSONArray throws JSONException when "name" is missing or is not an array, so the
        // event is never created in that case.
        this.nameJSON = eventInfo.getJSONArray("name").toString();
        this.timestamp = timestamp;

        // Parameters are optional; when they are absent, parametersJSON is null and is stored as a
        // null column.
        if (eventInfo.has("parameters")) {
            this.parametersJSON = eventInfo.getJSONObject("parameters").toString();
        } else {
            this.parametersJSON = null;
        }
    }

    private Event(String nameJSON, String parametersJSON, long timestamp)
    {
        this.nameJSON = nameJSON;
        this.parametersJSON = parametersJSON;
        this.timestamp = timestamp;
    }

    static Event createEventWithCurrentTimestamp(JSONObject eventInfo) throws JSONException
    {
        // The time is taken when the event is created, through Helpers.getDateAsSeconds.
        long timestamp = Helpers.getDateAsSeconds();
        return new Event(eventInfo, timestamp);
    }

    static Event createEventWithTimestamp(JSONObject eventInfo, long timestamp) throws JSONException
    {
        return new Event(eventInfo, timestamp);
    }

    static Event createEventWithTimestamp(String nameJSON, String parametersJSON, long timestamp)
    {
        return new Event(nameJSON, parametersJSON, timestamp);
    }

    @Override
    public String toString()
    {
        return "Event{" +
               "name='" + nameJSON + '\'' +
               ", parameters='" + parametersJSON + '\'' +
               ", timestamp='" + timestamp + '}';
    }
}
