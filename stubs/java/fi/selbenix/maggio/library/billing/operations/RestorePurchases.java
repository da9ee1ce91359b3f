/*
 * Stand-in for the Google Play in-app billing restore operation: only its result callback, which
 * BillingServiceConnector answers with restoreFailed().
 */
package fi.selbenix.maggio.library.billing.operations;

public final class RestorePurchases {

    public interface RestorePurchasesResult {
        void restoredSuccessfully(String purchaseInfo);

        void restoreFailed();
    }

    private RestorePurchases() {}
}
