/*
 * Keeps an in-memory map from each container directory path to a Properties of ad identifier →
 * remote URL string, and mirrors that map to adstates.json in a base directory. loadContainers
 * must run first, because it records the base directory that every add and remove call requires.
 * It swaps in the stored map only when the file could be read. Each change takes a snapshot of the
 * map and writes it on a single background thread, so saves run one at a time in call order. The
 * static migration rewrites container paths that lie under a legacy directory and then saves on
 * the calling thread.
 */
package fi.selbenix.ads;

import android.os.AsyncTask;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Contains logic for matching downloaded ads with locations on disk
 * (where they are stored in the file system).
 *
 * @exclude
 */
class AdDiskMapper {

    /**
     * A single-thread executor runs each queued save after the previous one, so the file ends up
     * holding the latest snapshot.
     */
    private final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Keys are File.getPath() strings, so two different spellings of the same directory become
     * separate entries.
     */
    private Map<String, Properties> mContainers = new HashMap<>();
    private File mBaseDirectory;

    Map<String, Properties> loadContainers(File baseDirectory) {
        mBaseDirectory = baseDirectory;
        Map<String, Properties> containers = loadDatabase(baseDirectory);
        // When the state file can't be read, the map already held is kept and returned; on the
        // first call that map is empty. Callers receive this live map itself, not a copy.
        if (containers != null) {
            mContainers = containers;
        }
        return mContainers;
    }

    void add(Ad ad) {
        if (mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }
        // An identifier already present in the container is overwritten with the ad's current URL,
        // so adding the same ad twice leaves one entry.
        String path = ad.getContainerDir().getPath();
        Properties ads = mContainers.get(path);
        if (ads == null) {
            ads = new Properties();
            ads.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
            mContainers.put(path, ads);
        } else {
            ads.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
        }
        saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
    }

    void remove(File containerDir) {
        if (mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }
        // Drops the whole container with every ad under it; a path that isn't present still
        // schedules a save.
        mContainers.remove(containerDir.getPath());
        saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
    }

    void remove(String identifier, File containerDir) {
        if (mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }
        Properties ads = mContainers.get(containerDir.getPath());
        // No save is scheduled for an unknown container, but one is scheduled when the identifier
        // is missing from a known container.
        if (ads != null) {
            ads.remove(identifier);
            saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
        }
    }

    // ================================================================================
    // Database operations
    // ================================================================================

    private static File getAdStateFile(File baseDirectory) {
        return new File(baseDirectory, "adstates.json");
    }

    private static Map<String, Properties> loadDatabase(File baseDirectory) {
        // A null result from loading counts as no data, and the method returns null instead of an
        // empty map so that loadContainers can keep what it already has.
        JSONObject adData = Helpers.loadJsonObject(getAdStateFile(baseDirectory));
        Map<String, Properties> containers;
        if (adData != null) {
            containers = parseAdData(adData);
            Log.debug("Ads loaded.");
        } else {
            Log.debug("Could not load ad state data.");
            containers = null;
        }
        return containers;
    }

    private static Map<String, Properties> parseAdData(JSONObject adData) {
        Map<String, Properties> containers = new HashMap<>();
        try {
            Iterator<String> containerKeys = adData.keys();
            while (containerKeys.hasNext()) {
                String containerKey = containerKeys.next();
                // The expected shape has one top-level key per container path, each holding an
                // object of identifier → URL string, for example {"/c1": {"ad1": "u1"}}.
                JSONObject jsonAd = adData.getJSONObject(containerKey);
                Properties ads = new Properties();
                Iterator<String> adKeys = jsonAd.keys();
                while (adKeys.hasNext()) {
                    String identifier = adKeys.next();
                    String url = jsonAd.getString(identifier);
                    ads.setProperty(identifier, url);
                }
                containers.put(containerKey, ads);
            }
        } catch (Exception e) {
            // Parsing stops at the first malformed entry, but containers finished before it are
            // still returned, so a partly broken file yields a partial map rather than null.
            Log.error("Error parsing JSON", e);
        }
        return containers;
    }

    private static void saveAdDataAsync(final Map<String, Properties> containers,
                                        final File baseDirectory, Executor executor) {
        // Make copy of containers and of each container's Properties
        final Map<String, Properties> containersCopy = new HashMap<>();
        for (Map.Entry<String, Properties> entry : containers.entrySet()) {
            containersCopy.put(entry.getKey(), (Properties) entry.getValue().clone());
        }
        // The copy keeps container adds and removes, and ad changes, made after this call out of
        // the pending save.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void... params) {
                // Lowers this worker thread's priority so that disk writes compete less with
                // foreground work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                saveAdData(containersCopy, baseDirectory);
                return null;
            }
        }.executeOnExecutor(executor, new Void[0]);
    }

    private static void saveAdData(Map<String, Properties> containers, File baseDirectory) {
        try {
            JSONObject containerJson = new JSONObject();
            for (String containerPath : containers.keySet()) {
                Properties ads = containers.get(containerPath);
                // JSONObject(Map) turns each Properties entry into a string member, which is the
                // shape parseAdData reads back.
                JSONObject adsJson = new JSONObject(ads);
                containerJson.put(containerPath, adsJson);
            }
            String jsonString = containerJson.toString();
            Helpers.saveStringToDisk(getAdStateFile(baseDirectory), jsonString);
        } catch (Exception e) {
            // A failed save is only logged; the in-memory map is unchanged and the file keeps its
            // previous content.
            Log.error("Couldn't create JSON.", e);
        }
    }

    /**
     * Moves stored ad container paths that lie under the legacy data directory
     * to the corresponding paths under the destination directory.
     */
    static void migrateSlotAdContainerDirs(File legacyDataDir, File destinationDir) {
        // Load data
        Map<String, Properties> containers = loadDatabase(destinationDir);
        // The state file is read from the destination directory, and nothing happens when it can't
        // be read there.
        if (containers != null) {
            // The loop walks the original key set while editing a copy, so adding and removing
            // keys during iteration is allowed.
            Map<String, Properties> adjustedContainers = new HashMap<>(containers);
            for (String containerPath : containers.keySet()) {
                // The path must equal the legacy path or continue with a separator after it, so
                // /a/data2 is not treated as lying under /a/data.
                if (containerPath.equals(legacyDataDir.getPath())
                        || containerPath.startsWith(legacyDataDir.getPath() + File.separator)) {
                    String correctedPath =
                            containerPath.replace(legacyDataDir.getPath(), destinationDir.getPath());
                    Log.verbose("Fixing container path '" + containerPath
                            + "' to '" + correctedPath + "'");
                    adjustedContainers.put(correctedPath, containers.get(containerPath));
                    adjustedContainers.remove(containerPath);
                }
            }
            // Save
            saveAdData(adjustedContainers, destinationDir);
        }
    }

}
