package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Reads string resources in the app's preferred locale, or in the device locale when none is set.
 */
public class LocaleContext {
    private final Context mContext;

    public LocaleContext(Context context, Locale locale) {
        if (locale == null) {
            mContext = context;
        } else {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(locale);
            mContext = context.createConfigurationContext(configuration);
        }
    }

    /**
     * The id of the app's string resource with this name, or 0 when there is none.
     */
    int getStringId(String name) {
        return mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return mContext.getString(resId, formatArgs);
    }
}
