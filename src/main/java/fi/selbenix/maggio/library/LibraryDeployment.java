package fi.selbenix.maggio.library;

import android.content.Context;

import fi.selbenix.maggio.library.standalone.BuildConfig;
import fi.selbenix.richiekit.Assertions;

/**
 * What differs between deployments of the library app: the content provider authority, whether it
 * is a preview build, and the prefixes of its broadcast actions and extras.
 */
public abstract class LibraryDeployment {

    /**
     * Set statically, because the provider and its contract read it before Application.onCreate.
     */
    public static final LibraryDeployment INSTANCE = new LibraryDeploymentImpl();

    public abstract String getAuthority();

    public boolean isPreview() {
        return false;
    }

    public String getActionPrefix() {
        return getAuthority() + ".action.";
    }

    public String getExtraPrefix() {
        return getAuthority() + ".extra.";
    }

    /**
     * Debug builds fail at once on a broken assertion; release builds only report it through the
     * callback that LibraryApplication sets.
     */
    public void setAssertDebugMode() {
        if (BuildConfig.DEBUG) {
            Assertions.setAssertionCallback(new Assertions.AssertionCallback() {
                @Override
                public void onAssertionFailure(final AssertionError error) {
                    throw error;
                }
            });
        }
    }

    public static String getHockeyAppId(Context context) {
        return context.getString(R.string.m_hockeyapp_id);
    }
}
