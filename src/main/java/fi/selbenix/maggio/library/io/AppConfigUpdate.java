/*
 * Stores the app config JSON and its etag in the default shared preferences, then notifies the
 * registered listeners. configure must be called first to create the editor; until then
 * setAppConfig throws IllegalStateException. setAppConfig must also run on the main thread.
 * Listeners are held through weak references in a list that is guarded by its own lock.
 */
package fi.selbenix.maggio.library.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public enum AppConfigUpdate {
    INSTANCE;

    /**
     * Created once in configure and reused for every write; null until configure runs.
     */
    private SharedPreferences.Editor mEditor;
    private final List<WeakReference<Listener>> mUpdateListeners = new ArrayList<>();

    @SuppressLint("CommitPrefEdits")
    public final void configure(Context context) {
        mEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    public final void setAppConfig(final String json, String etag) {
        Assertions.assertMainThread();
        Log.debug(json);
        if (mEditor == null) {
            throw new IllegalStateException("This class has not been configured");
        }

        mEditor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", json);
        mEditor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", etag);
        // apply does not wait for the disk write, so listeners can be notified before the values
        // are persisted.
        mEditor.apply();

        updateListeners(new ListenerRunnable() {
            @Override
            public void run(Listener listener) {
                listener.onAppConfigUpdated();
            }
        });
    }

    /**
     * Listeners are held weakly, so collected ones are skipped rather than kept alive. A listener
     * that a callback adds is not told of this update, because a copy of the list is iterated.
     */
    private void updateListeners(ListenerRunnable runnable) {
        synchronized (mUpdateListeners) {
            for (final WeakReference<Listener> listenerRef : new ArrayList<>(mUpdateListeners)) {
                final Listener listener = listenerRef.get();
                if (listener != null) {
                    runnable.run(listener);
                }
            }
        }
    }

    public final void addUpdateListener(Listener listener) {
        synchronized (mUpdateListeners) {
            // Each call adds a new entry, so a listener added twice is notified twice. Entries for
            // collected listeners are skipped but never removed from the list.
            mUpdateListeners.add(new WeakReference<>(listener));
        }
    }

    private interface ListenerRunnable {
        void run(Listener listener);
    }

    public interface Listener {
        void onAppConfigUpdated();
    }
}
