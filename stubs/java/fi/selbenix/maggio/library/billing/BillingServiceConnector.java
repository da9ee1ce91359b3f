/*
 * Stand-in for the Google Play in-app billing service connection of the settings screen (no billing
 * service can be had here). It answers unpaid: binding connects to nothing and a restore finds no
 * purchase.
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.maggio.library.billing.operations.RestorePurchases;

public class BillingServiceConnector {

    public interface ServiceConnectionListener {
        void onServiceConnected();
    }

    public BillingServiceConnector(ServiceConnectionListener listener) {
    }

    public void bind(Activity activity) {
    }

    public void unbind(Activity activity) {
    }

    public void restorePurchases(Activity activity, final RestorePurchases.RestorePurchasesResult result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                result.restoreFailed();
            }
        });
    }
}
