/*
 * Supplies display strings for the billing screen: fixed texts given at construction, localized
 * resource strings looked up through the LocaleContext, and button labels built from product title
 * and price. The ViewModel takes every string it hands to its Events from here, so screen text can
 * change without touching the update and purchase flow.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.util.LocaleContext;

/**
 * Helper class for getting customizable String data that may or may not be based on potentially
 * nonexistent/partial Google Play item data
 */
public class StringProvider {

    /**
     * Resolves resource ids, with format arguments where given, into localized strings for every
     * button and error text below.
     */
    private final LocaleContext mLocaleContext;

    /**
     * Values for productsType; any other value makes single-purchase buttons use the generic
     * unknown-type label.
     */
    public static final int PRODUCT_TYPE_MAGAZINE = 1;
    public static final int PRODUCT_TYPE_BOOK = 2;

    private final String mIssueDescription;
    private final String mPurchasesDescription;
    private final String mProductName;
    private final String mName;
    private final int mProductsType;

    public StringProvider(LocaleContext localeContext, String issueDescription, String purchasesDescription, String productName, String name,
                          int productsType) {
        mLocaleContext = localeContext;
        mIssueDescription = issueDescription;
        mPurchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mProductsType = productsType;
    }

    public String getIssueDrescription() {
        return mIssueDescription;
    }

    public String getPurchasesDescription() {
        return mPurchasesDescription;
    }

    /**
     * Joins product name and issue name without repeating the product name, and returns whichever
     * one is present when the other is null. Example: product "Weekly" with name "Weekly 42" gives
     * "Weekly 42", while name "Issue 42" gives "Weekly Issue 42"; both null gives null.
     */
    public String getTitle() {
        if (mProductName == null && mName == null) {
            return null;
        } else if (mProductName == null) {
            return mName;
        } else if (mName == null) {
            return mProductName;
        } else if (mName.startsWith(mProductName)) {
            return mName;
        } else {
            return mProductName + ' ' + mName;
        }
    }

    public String getSignInButtonTitle() {
        return mLocaleContext.getString(R.string.ui_library_menu_sign_in);
    }

    public String getRestoreButtonTitle() {
        return mLocaleContext.getString(R.string.ui_restore_button_title);
    }

    /**
     * Bundle products are labelled with their own title followed by the price, e.g. "Yearly pack
     * 9.99"; other products get the price inserted into a label chosen by the products type given
     * at construction.
     */
    public String getSinglePurchaseButtonTitle(InAppBillingProduct product) {
        if (product.isBundleProduct()) {
            return product.title + ' ' + product.price;
        } else if (mProductsType == PRODUCT_TYPE_MAGAZINE) {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_magazine, product.price);
        } else if (mProductsType == PRODUCT_TYPE_BOOK) {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_book, product.price);
        } else {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_unknown, product.price);
        }
    }

    public String getSingleProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_single_update);
    }

    /**
     * Title and price are both passed as format arguments, so their order in the label is set by
     * the resource string.
     */
    public String getSubscriptionProductButtonTitle(InAppBillingProduct product) {
        return mLocaleContext.getString(R.string.ui_iap_buy_subscription, product.title, product.price);
    }

    public String getSubscriptionProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_subscription_products);
    }

    public String getRestoreFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_restore);
    }

    public String getStartPurchaseFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_purchase);
    }

    public String getPurchaseProcessingFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_processing);
    }
}
