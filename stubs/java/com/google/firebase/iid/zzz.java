/*
 * Stand-in for the token record of the Firebase instance id (push service, not served here).
 */
package com.google.firebase.iid;

public class zzz {
    /** The token. */
    public final String zzldj;
    private final String mVersion;

    zzz(String token, String version) {
        zzldj = token;
        mVersion = version;
    }

    /** True when the token was made for another version than the given one. */
    public boolean zzro(String version) {
        return !mVersion.equals(version);
    }
}
