package fi.selbenix.ads;

import fi.selbenix.richiekit.AsyncTaskRunner;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The ads known to the manager, by container directory and identifier. Installed ads are kept in
 * adstates.json through AdDiskMapper; ads being loaded are kept in memory only.
 */
class AdStates {

    interface StartCompletionHandler {
        void loadingCompleted();
    }

    private final AdDiskMapper mDiskMapper = new AdDiskMapper();
    private final Map<String, Map<String, Ad>> mAds = new HashMap<>();

    /**
     * Loads the installed ads on a background thread and calls the handler there, as the caller
     * may be waiting for it on the main thread. An ad whose directory is gone is forgotten.
     */
    void startManager(final File baseDir, final AdManager adManager, final StartCompletionHandler handler) {
        AsyncTaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (AdStates.this) {
                    Map<String, Properties> containers = mDiskMapper.loadContainers(baseDir);
                    for (String containerPath : new ArrayList<>(containers.keySet())) {
                        Properties ads = containers.get(containerPath);
                        for (String identifier : ads.stringPropertyNames()) {
                            URL url = URLDownload.getUrlFromString(ads.getProperty(identifier));
                            Ad ad = url != null ? new Ad(identifier, url, new File(containerPath), adManager) : null;
                            if (ad != null && ad.getDir().isDirectory()) {
                                ad.setState(Ad.State.EXISTS);
                                putAd(ad);
                            } else {
                                Log.debug("Ad '" + identifier + "' is no longer on disk.");
                                mDiskMapper.remove(identifier, new File(containerPath));
                            }
                        }
                    }
                }
                handler.loadingCompleted();
            }
        });
    }

    synchronized Ad getAd(String identifier, File containerDir) {
        Map<String, Ad> ads = mAds.get(containerDir.getPath());
        return ads != null ? ads.get(identifier) : null;
    }

    synchronized List<String> getAdIdentifiers(File containerDir) {
        Map<String, Ad> ads = mAds.get(containerDir.getPath());
        return ads != null ? new ArrayList<>(ads.keySet()) : new ArrayList<String>();
    }

    /** Keeps an ad that is being loaded, in memory only. */
    synchronized void putAd(Ad ad) {
        Map<String, Ad> ads = mAds.get(ad.getContainerDir().getPath());
        if (ads == null) {
            ads = new HashMap<>();
            mAds.put(ad.getContainerDir().getPath(), ads);
        }
        ads.put(ad.getIdentifier(), ad);
    }

    /** Marks the ad installed and stores it. */
    synchronized void saveInstalledAd(Ad ad) {
        ad.setState(Ad.State.EXISTS);
        putAd(ad);
        mDiskMapper.add(ad);
    }

    /** Forgets the ad and returns it, or null when it was unknown. */
    synchronized Ad removeAd(String identifier, File containerDir) {
        Map<String, Ad> ads = mAds.get(containerDir.getPath());
        Ad ad = ads != null ? ads.remove(identifier) : null;
        mDiskMapper.remove(identifier, containerDir);
        return ad;
    }

    /** Forgets the container's ads and returns them. */
    synchronized List<Ad> removeContainer(File containerDir) {
        Map<String, Ad> ads = mAds.remove(containerDir.getPath());
        mDiskMapper.remove(containerDir);
        return ads != null ? new ArrayList<>(ads.values()) : new ArrayList<Ad>();
    }

    /** An installed copy of the same ad (identifier and URL) in another container, or null. */
    synchronized Ad findInstalledAd(String identifier, URL url) {
        for (Map<String, Ad> ads : mAds.values()) {
            Ad ad = ads.get(identifier);
            if (ad != null && ad.getState() == Ad.State.EXISTS && url.toString().equals(ad.getRemoteURL().toString())) {
                return ad;
            }
        }
        return null;
    }
}
