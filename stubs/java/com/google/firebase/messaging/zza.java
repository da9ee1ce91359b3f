/*
 * Stand-in for the Firebase message helper (push service, not served here).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public final class zza {
    static final String KEY_TITLE = "gcm.notification.title";
    static final String KEY_BODY = "gcm.notification.body";

    private zza() {
    }

    /** True when the bundle carries a notification part. */
    public static boolean zzag(Bundle bundle) {
        return bundle != null && (bundle.containsKey(KEY_TITLE) || bundle.containsKey(KEY_BODY));
    }
}
