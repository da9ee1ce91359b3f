package fi.selbenix.maggio.library.ui;

import android.net.Uri;

/**
 * Implemented by the activity that hosts the issue pages; a page asks it to start sign-in for the
 * issue the user wants to read.
 */
public interface SignInCallbacks {
    void onSignIn(Uri requestedUri);
}
