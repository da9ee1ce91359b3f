/*
 * Enum singleton that stores one networking object. getAppdataNetworking returns null until
 * configure is called, and a later configure call replaces the stored object.
 */
package fi.selbenix.maggio.library.io;

import fi.selbenix.ads.interfaces.IAppdataNetworking;

/**
 * Holds the app's one networking object, set by LibraryApplication.onCreate.
 */
public enum AppdataNetworkingHolder {
    INSTANCE;

    private IAppdataNetworking mAppdataNetworking;

    public final void configure(IAppdataNetworking appdataNetworking) {
        mAppdataNetworking = appdataNetworking;
    }

    public final IAppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }
}
