/*
 * Stand-in for the Firebase instance id of the push service (not served here): one random id per
 * process, with the members the app calls, under the names it calls them.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    /** Tells the version that a token was made for; a token of another version needs a sync. */
    public final Metadata zznys = new Metadata();

    private zzz mToken;

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /** The current token, made on first use. */
    public synchronized zzz zzciu() {
        if (mToken == null) {
            startSync();
        }
        return mToken;
    }

    /** Makes a new token for the current version. */
    public synchronized void startSync() {
        mToken = new zzz(UUID.randomUUID().toString(), zznys.zzcjg());
    }

    public static class Metadata {
        /** The version that tokens are made for. */
        public String zzcjg() {
            return "1";
        }
    }
}
