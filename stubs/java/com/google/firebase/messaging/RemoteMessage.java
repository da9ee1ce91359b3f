/*
 * Stand-in for a Firebase push message (push service, not served here), with the members the app
 * reads, under the names it reads them. The message is its bundle: notification keys start with
 * "gcm.notification.", data keys are the other string values.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public class RemoteMessage {
    public final Bundle mBundle;
    /** The notification part, made from the bundle on first use. */
    public Notification zzoah;
    /** The data part, made from the bundle on first use. */
    public Map<String, String> zzdpq;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle != null ? bundle : new Bundle();
    }

    public static class Notification {
        /** The body text. */
        public final String zzbtu;

        public Notification(Bundle bundle, byte unused) {
            zzbtu = bundle.getString(zza.KEY_BODY);
        }
    }
}
