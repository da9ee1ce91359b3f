package fi.selbenix.maggio.library.model;

import android.database.Cursor;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.provider.LibraryContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives the library's tabs: those of the app config, or without them one products tab for each
 * product in the database, in the config's product sort order. Listeners hear of every change, of
 * the config or of the products.
 */
public class TabConfigurationProvider implements UserProfile.AppConfigListener {

    public interface UpdateListener {
        void onTabConfigurationUpdated(TabConfiguration[] tabConfigurations);
    }

    private final UserProfile mUserProfile;
    private final UpdateListener mListener;
    /** Product tag to product name, from the last products cursor. */
    private final Map<String, String> mProducts = new LinkedHashMap<>();
    private TabConfiguration[] mTabConfigurations;

    public TabConfigurationProvider(UserProfile userProfile, UpdateListener listener) {
        mUserProfile = userProfile;
        mListener = listener;
        mUserProfile.addAppConfigListener(this);
    }

    /**
     * The cursor is a products query (LibraryContract.RemoteIssues.ProductsQuery); it is read from
     * the start and left open.
     */
    public void updateFromDatabase(Cursor productsCursor) {
        mProducts.clear();
        if (productsCursor != null && productsCursor.moveToFirst()) {
            do {
                mProducts.put(productsCursor.getString(LibraryContract.RemoteIssues.ProductsQuery.PRODUCT_TAG),
                        productsCursor.getString(LibraryContract.RemoteIssues.ProductsQuery.PRODUCT_NAME));
            } while (productsCursor.moveToNext());
        }
        update();
    }

    @Override
    public void onAppConfigUpdated() {
        update();
    }

    private void update() {
        TabConfiguration[] tabConfigurations = mUserProfile.getTabConfigurations();
        if (tabConfigurations == null) {
            tabConfigurations = productTabs();
        }
        if (!Arrays.equals(mTabConfigurations, tabConfigurations)) {
            mTabConfigurations = tabConfigurations;
            mListener.onTabConfigurationUpdated(tabConfigurations);
        }
    }

    private TabConfiguration[] productTabs() {
        List<String> tags = new ArrayList<>();
        String[] sortOrder = mUserProfile.getProductSortOrder();
        if (sortOrder != null) {
            for (String tag : sortOrder) {
                if (mProducts.containsKey(tag) && !tags.contains(tag)) {
                    tags.add(tag);
                }
            }
        }
        for (String tag : mProducts.keySet()) {
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
        }
        if (tags.isEmpty()) {
            return null;
        }
        TabConfiguration[] tabs = new TabConfiguration[tags.size()];
        for (int i = 0; i < tabs.length; i++) {
            TabConfiguration tab = new TabConfiguration();
            tab.identifier = tags.get(i);
            tab.name = mProducts.get(tags.get(i));
            tab.productTag = tags.get(i);
            tabs[i] = tab;
        }
        return tabs;
    }
}
