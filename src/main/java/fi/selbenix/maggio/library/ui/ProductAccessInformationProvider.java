/*
 * Enum singleton that caches one ProductAccessInformation and stores its JSON under a prefixed key
 * in the default SharedPreferences. configure must run before any getter or setter, since they all
 * use mPreferences. Setters write the preference with apply, update or clear the cache under the
 * enum's lock, and then post onProductAccessUpdated to the main thread. Reads parse the stored
 * JSON lazily and reuse the result until the next set.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * Singleton that takes care of saving information about product access in shared preferences
 * and notifying listeners when there are updates.
 */
public enum ProductAccessInformationProvider {

    INSTANCE;

    private final static String KEY_PREFIX = "fi.selbenix.maggio.library.ui.ProductAccessInformationProvider.";

    private final static String KEY_PRODUCT_ACCESS = KEY_PREFIX + "PRODUCT_ACCESS";

    private UpdateListener mUpdateListener;

    private SharedPreferences mPreferences;

    private ProductAccessInformation mProductAccessInformation;

    public final void configure(final Context context) {
        // Only the first call takes effect; later contexts are ignored.
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Set the listener to receive updates about changes in product access information.
     */
    public final void setUpdateListener(final UpdateListener updateListener) {
        // Holds a single listener; setting another replaces it, and null stops notifications.
        mUpdateListener = updateListener;
    }

    /**
     * The lock makes concurrent first reads parse the stored string only once. The result is null
     * when nothing is stored, and a stored string that fails validation throws from here.
     */
    public final ProductAccessInformation getProductAccessInformation() {
        synchronized (this) {
            if (mProductAccessInformation != null) {
                return mProductAccessInformation;
            }
            else {
                final String json = mPreferences.getString(KEY_PRODUCT_ACCESS, null);
                if (json != null) {
                    mProductAccessInformation = new ProductAccessInformation(json);
                    return mProductAccessInformation;
                }
            }
            return null;
        }
    }

    public final void setProductAccessInformation(final String json) {
        if (json != null) {
            mPreferences.edit().putString(KEY_PRODUCT_ACCESS, json).apply();
        }
        else {
            mPreferences.edit().remove(KEY_PRODUCT_ACCESS).apply();
        }
        synchronized (this) {
            // The cache is cleared rather than filled, so the next get parses the new string
            // lazily, or returns null if the key was removed.
            mProductAccessInformation = null;
        }
        postUpdate();
    }

    public final void setProductAccessInformation(final ProductAccessInformation productAccessInformation) {
        final String json = productAccessInformation.getJsonRepresentation();
        mPreferences.edit().putString(KEY_PRODUCT_ACCESS, json).apply();
        synchronized (this) {
            // The given instance becomes the cache directly, so later gets return this same object
            // without parsing.
            mProductAccessInformation = productAccessInformation;
        }
        postUpdate();
    }
    private void postUpdate() {
        // The listener is read when the Runnable runs on the main thread, not when it is posted,
        // so a listener set in between still gets the update.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (mUpdateListener != null) {
                            mUpdateListener.onProductAccessUpdated();
                        }
                    }
                }
        );
    }

    public interface UpdateListener {
        void onProductAccessUpdated();
    }

}
