/*
 * Holds one ad's identifier, its remote source URL and the container directory it is stored under,
 * and derives its disk paths from these: the ad's own folder is the container joined with the
 * identifier, and its index page is index.html inside that folder. It also carries a byte size
 * that can be changed, and a lifecycle state that starts as NEW and changes only through setState.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * @exclude
 */
@SuppressWarnings("WeakerAccess")
public class Ad {

    static final int UNKNOWN_AD = 0;
    static final int NATIVE_AD = 1;
    static final int MRAID_AD = 2;

    private final String mIdentifier;
    private final URL mRemoteURL;
    private final File mContainerDir;
    private final AdManagerInternal mAdManager;
    private long mByteSize;
    private State mState = State.NEW;

    Ad(String identifier, URL remoteURL, File containerDirectory, AdManagerInternal adManager) {
        // A null identifier fails here with a NullPointerException from length(), not with the
        // IllegalArgumentException below.
        if (identifier.length() == 0) {
            throw new IllegalArgumentException("identifier cannot be blank");
        }
        mIdentifier = identifier;
        mRemoteURL = remoteURL;
        mContainerDir = containerDirectory;
        mAdManager = adManager;
    }

    @Override
    public String toString() {
        return "Ad@" + Integer.toHexString(super.hashCode())
                + "{ identifier='" + getIdentifier()
                + "', url='" + getRemoteURL()
                + "', container='" + getContainerDir() + "'";
    }

    String getIdentifier() {
        return mIdentifier;
    }

    URL getRemoteURL() {
        return mRemoteURL;
    }

    File getContainerDir() {
        return mContainerDir;
    }

    AdManagerInternal getAdManagerInternal() {
        return mAdManager;
    }

    File getTempDir() {
        return new File(mContainerDir, "RichieTempDir");
    }

    String getLocalIndexURL() {
        URI uri = getLocalIndex().toURI();
        return uri.getScheme() + "://" + uri.getPath();
    }

    File getLocalIndex() {
        return new File(getContainerDir(), getIdentifier() + File.separator + "index.html");
    }

    long getByteSize() {
        return mByteSize;
    }

    void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }

    File getDir() {
        return new File(mContainerDir, mIdentifier);
    }

    State getState() {
        return mState;
    }

    void setState(State state) {
        Log.debug("Setting state: " + state.toString());
        mState = state;
    }

    /**
     * Ads that are still copying or downloading count the same as complete ones, so callers treat
     * work in progress as present; NEW and DELETED give false.
     */
    boolean isOrWillBeAvailableOnDisk() {
        return (mState == State.EXISTS || mState == State.COPYING || mState == State.DOWNLOADING);
    }

    enum State {
        EXISTS,         // ad is downloaded and complete
        COPYING,        // ad is being copied
        DOWNLOADING,    // ad is being downloaded
        DELETED,        // ad has been deleted
        NEW             // ad is marked new
    }

}
