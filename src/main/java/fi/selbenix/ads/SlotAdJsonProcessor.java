package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what the ad selector script returns. getAdList() gives
 * [{"identifier": "ad1", "url": "https://.../ad1.zip", "size": 1234}, ...], the ads to keep in
 * the slot ad container; getAd({slotName}) gives {"identifier": "ad1"} and, when the selector
 * wants its state kept, "state": "...".
 */
class SlotAdJsonProcessor {

    interface ReceivedAdCallbacks {
        void onSaveState(String state);

        void onPostAd(Ad ad);
    }

    interface ProcessAdListCallback {
        void onDownloadAd(String adIdentifier);

        void onEnableAd(String adIdentifier);
    }

    /**
     * Posts the chosen ad when it is on disk, otherwise null.
     */
    static void receivedAd(String adJson, AdLoading adLoading, File slotAdContainer, ReceivedAdCallbacks callbacks) {
        String identifier;
        try {
            JSONObject json = new JSONObject(adJson);
            identifier = json.getString("identifier");
            if (json.has("state")) {
                callbacks.onSaveState(json.getString("state"));
            }
        } catch (JSONException e) {
            Log.error("Bad ad from ad selector: " + adJson, e);
            return;
        }

        Ad ad = adLoading.hasLoadedAd(identifier, slotAdContainer) ? adLoading.getAd(identifier, slotAdContainer) : null;
        callbacks.onPostAd(ad);
    }

    /**
     * Enables the listed ads that are on disk, loads the others, and deletes the ads in the
     * container that the list no longer names.
     */
    static void processAdList(String adListJson, AdManagerInternal adManagerInternal, AdLoading adLoading, File slotAdContainer, ProcessAdListCallback callback) {
        Set<String> listed = new HashSet<>();
        try {
            JSONArray adList = new JSONArray(adListJson);
            for (int i = 0; i < adList.length(); i++) {
                JSONObject adJson = adList.getJSONObject(i);
                String identifier = adJson.getString("identifier");
                listed.add(identifier);

                if (adLoading.hasLoadedAd(identifier, slotAdContainer)) {
                    callback.onEnableAd(identifier);
                } else {
                    URL url = URLDownload.getUrlFromString(adJson.getString("url"));
                    if (url != null) {
                        callback.onDownloadAd(identifier);
                        adLoading.loadAd(identifier, url, adJson.optLong("size", 0L), slotAdContainer);
                    }
                }
            }
        } catch (JSONException e) {
            Log.error("Bad ad list from ad selector: " + adListJson, e);
            return;
        }

        for (String identifier : adManagerInternal.getAdIdentifiers(slotAdContainer)) {
            if (!listed.contains(identifier)) {
                Log.debug("Deleting slot ad no longer listed: " + identifier);
                adLoading.deleteAd(identifier, slotAdContainer);
            }
        }
    }
}
