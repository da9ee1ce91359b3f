package fi.selbenix.maggio.library.util;

import android.app.Application;

import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.ads.interfaces.IAppdataNetworking;

/**
 * Creates the ads library's networking object, which the app shares for all its requests.
 */
public class AppdataNetworkingPrivateApi {

    public static IAppdataNetworking createAppdataNetworking(Application application) {
        return new AppdataNetworking(application);
    }
}
