/*
 * Tracks each ad's state in AdStates. loadAd picks one of four paths: installed, already loading,
 * copy or download. Copy and download keep the ad in memory only and finish in install on the
 * AdManager's executor, which either records the ad on disk or drops it. A delete marks the Ad
 * DELETED and cancels its download, so an install that finishes later throws its files away.
 * mDownloads, under its own lock, links each downloading Ad to its URLDownload so that a delete
 * can cancel it.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads ad packages (zip archives) into <container>/<identifier>/. A package is downloaded into
 * the container's temp dir, unpacked there and moved into place in one rename, so a failed load
 * leaves no ad behind. An ad already installed in another container is copied instead. Loading
 * events go to the PersistentListeners through the AdManager.
 */
class AdOperations {
    private final AdManager mAdManager;
    private final AdStates mAdStates;
    private final IUrlDownloadQueue mDownloadQueue;
    /**
     * Holds only downloads not yet completed: an entry is added before queueing and removed on
     * completion or by forget.
     */
    private final Map<Ad, URLDownload> mDownloads = new HashMap<>();

    AdOperations(AdManager adManager, AdStates adStates, IUrlDownloadQueue packagesDownloadQueue) {
        mAdManager = adManager;
        mAdStates = adStates;
        mDownloadQueue = packagesDownloadQueue;
    }

    Ad getAd(String identifier, File containerDir) {
        return mAdStates.getAd(identifier, containerDir);
    }

    boolean isLoadingAd(String identifier, File containerDir) {
        Ad ad = mAdStates.getAd(identifier, containerDir);
        // COPYING counts as loading too, so a second loadAd during a copy starts nothing new.
        return ad != null && (ad.getState() == Ad.State.DOWNLOADING || ad.getState() == Ad.State.COPYING);
    }

    /**
     * An ad that is installed is reported loaded at once; one that is loading reports when done;
     * any other is downloaded, or copied from another container.
     */
    void loadAd(String identifier, URL url, long expectedLength, File containerDir) {
        // Load started is posted on every call, even when the ad is already installed or loading.
        mAdManager.postOnLoadStarted(identifier, containerDir);

        Ad existing = mAdStates.getAd(identifier, containerDir);
        // An EXISTS ad whose index file has gone from disk falls through and is loaded again.
        if (existing != null && existing.getState() == Ad.State.EXISTS && existing.getLocalIndex().exists()) {
            mAdManager.postOnLoaded(identifier, containerDir);
            return;
        }
        // A repeated request posts no result of its own; the caller learns the outcome from the
        // loaded or failed post of the load already running.
        if (isLoadingAd(identifier, containerDir)) {
            return;
        }

        // A fresh Ad replaces any stored entry, such as a stale EXISTS one, once copy or download
        // calls putAd.
        Ad ad = new Ad(identifier, url, containerDir, mAdManager);
        ad.setByteSize(expectedLength);
        // The search covers every container, this one included; a copy is made only while that
        // ad's index file still exists.
        Ad installedCopy = mAdStates.findInstalledAd(identifier, url);
        if (installedCopy != null && installedCopy.getLocalIndex().exists()) {
            copy(installedCopy, ad);
        } else {
            download(ad);
        }
    }

    void deleteAd(String identifier, final File containerDir) {
        // Removal from AdStates plus DELETED in forget lets an install already running on the
        // executor see the delete and discard its files.
        final Ad ad = mAdStates.removeAd(identifier, containerDir);
        if (ad != null) {
            forget(ad);
        }
        final File dir = new File(containerDir, identifier);
        mAdManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Helpers.deleteDirectory(dir);
                if (ad != null) {
                    deleteTempFiles(ad);
                }
            }
        });
    }

    void deleteContainer(final File containerDir) {
        // Every ad of the container is marked DELETED and has its download cancelled before the
        // directory is removed.
        for (Ad ad : mAdStates.removeContainer(containerDir)) {
            forget(ad);
        }
        mAdManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Helpers.deleteDirectory(containerDir);
            }
        });
    }

    private void forget(Ad ad) {
        // DELETED is set before the cancel, so a completion racing with it still ends in install
        // discarding the files.
        ad.setState(Ad.State.DELETED);
        URLDownload download;
        // Every access to mDownloads holds its lock, because completion callbacks remove entries
        // too.
        synchronized (mDownloads) {
            download = mDownloads.remove(ad);
        }
        if (download != null) {
            download.cancel();
        }
    }

    private void copy(final Ad source, final Ad ad) {
        ad.setState(Ad.State.COPYING);
        mAdStates.putAd(ad);
        mAdManager.postOnLocalCopyStarted(ad.getIdentifier(), ad.getContainerDir());
        mAdManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Copying into the temp unpack dir and renaming later keeps a half-copied ad out
                // of the container; a leftover unpack dir from an earlier attempt is cleared
                // first.
                File unpacked = getUnpackDir(ad);
                Helpers.deleteDirectory(unpacked);
                install(ad, Helpers.copyDirectory(source.getDir(), unpacked));
            }
        });
    }

    private void download(final Ad ad) {
        ad.setState(Ad.State.DOWNLOADING);
        mAdStates.putAd(ad);

        final File archive = getArchiveFile(ad);
        // A failed mkdirs is only logged; the download is queued regardless.
        if (!ad.getTempDir().isDirectory() && !ad.getTempDir().mkdirs()) {
            Log.warn("Could not create " + ad.getTempDir());
        }
        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile(ad.getRemoteURL(), archive);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                mAdManager.postOnDownloadStarted(ad.getIdentifier(), ad.getContainerDir());
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                long expected = download.getExpectedTotalContentLength();
                // Without a usable content length from the server (0 or less), the size from the
                // ad list is used, e.g. expected 0 and byte size 1234 give 1234.
                mAdManager.postOnDownloadProgress(ad.getIdentifier(), ad.getContainerDir(),
                        download.getReceivedTotalLength(), expected > 0 ? expected : ad.getByteSize());
            }

            @Override
            public void onCompletion(URLDownload download, boolean success, Exception error) {
                synchronized (mDownloads) {
                    // Removed before the result is checked; a delete arriving after this finds
                    // nothing to cancel but is still seen as DELETED in install.
                    mDownloads.remove(ad);
                }
                int status = download.getHttpStatusCode();
                // Success alone is not enough: only HTTP 200 or 206 counts, so a body sent with,
                // e.g., status 304 is never unpacked.
                final boolean downloaded = success && (status == 200 || status == 206);
                if (!downloaded) {
                    Log.warn("Ad package download failed, status " + status + ": " + ad + (error != null ? ", " + error : ""));
                }
                mAdManager.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // When the download failed, the short-circuit skips unzip and install gets
                        // false, which posts load failed.
                        install(ad, downloaded && unzip(archive, getUnpackDir(ad)));
                    }
                });
            }
        });
        // Registered before queueing, so forget can find the download as soon as it might start.
        synchronized (mDownloads) {
            mDownloads.put(ad, download);
        }
        mDownloadQueue.queueDownload(download);
    }

    /**
     * Runs on the executor: moves the unpacked ad into place and reports the result, unless the
     * ad was deleted meanwhile. A package without index.html is no ad and fails to load.
     */
    private void install(Ad ad, boolean unpacked) {
        boolean installed = false;
        // index.html must sit at the top of the unpacked tree; a zip that wraps everything in one
        // folder fails to load.
        if (unpacked && ad.getState() != Ad.State.DELETED && new File(getUnpackDir(ad), "index.html").isFile()) {
            // The old ad directory is deleted first, since renameTo onto an existing directory may
            // fail.
            Helpers.deleteDirectory(ad.getDir());
            installed = getUnpackDir(ad).renameTo(ad.getDir());
        }
        // Temp files are removed in every outcome; after a successful rename the unpack dir is
        // already gone.
        deleteTempFiles(ad);

        // A delete during the install wins: the directory just renamed into place is removed and
        // nothing is posted.
        if (ad.getState() == Ad.State.DELETED) {
            Helpers.deleteDirectory(ad.getDir());
        } else if (installed) {
            mAdStates.saveInstalledAd(ad);
            mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
        } else {
            // A failed load forgets the ad in memory and on disk and resets it to NEW, so a later
            // loadAd starts over.
            mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
            ad.setState(Ad.State.NEW);
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
        }
    }

    private static File getArchiveFile(Ad ad) {
        return new File(ad.getTempDir(), ad.getIdentifier() + ".zip");
    }

    private static File getUnpackDir(Ad ad) {
        return new File(ad.getTempDir(), ad.getIdentifier());
    }

    private static void deleteTempFiles(Ad ad) {
        Helpers.deleteDirectory(getUnpackDir(ad));
        // exists is checked first, so an archive that never existed, as after a copy, is not
        // logged as undeletable.
        if (getArchiveFile(ad).exists() && !getArchiveFile(ad).delete()) {
            Log.warn("Could not delete " + getArchiveFile(ad));
        }
    }

    /** Unpacks the archive; false when it fails or holds no file. */
    private static boolean unzip(File archive, File destination) {
        // Unpacks into an empty destination so that files from an earlier attempt do not mix in.
        Helpers.deleteDirectory(destination);
        try {
            // The count from Helpers.unzip must be above zero, so an empty archive counts as a
            // failure.
            return Helpers.unzip(new BufferedInputStream(new FileInputStream(archive)), destination) > 0;
        } catch (IOException e) {
            Log.error("Could not unpack " + archive, e);
            return false;
        }
    }
}
