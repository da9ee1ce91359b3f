package fi.selbenix.ads;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What ads, ad views and the slot ad manager need from the AdManager beyond its public API.
 */
public abstract class AdManagerInternal {

    abstract RichieMraidEventProcessor getEventProcessor();

    abstract boolean copyMraid(String identifier, File containerDir);

    abstract Executor getExecutor();

    abstract List<String> getAdIdentifiers(File containerDir);

    abstract void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight);

    abstract void registerAdView(AdView adView, String raijaIdentifier);

    public abstract void addErrorAnalyticsEvent(JSONArray namePath, JSONObject parameters);

    public abstract boolean isDownloadingSlotAds();
}
