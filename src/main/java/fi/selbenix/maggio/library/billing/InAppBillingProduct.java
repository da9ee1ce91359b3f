package fi.selbenix.maggio.library.billing;

/**
 * A product of the store as the purchase screen shows it: its title and formatted price. A bundle
 * product is the bundle_product.
 */
public class InAppBillingProduct {
    public final String title;
    public final String price;
    private final boolean mBundleProduct;

    public InAppBillingProduct(String title, String price, boolean bundleProduct) {
        this.title = title;
        this.price = price;
        mBundleProduct = bundleProduct;
    }

    public boolean isBundleProduct() {
        return mBundleProduct;
    }
}
