/*
 * Picks the sign-in texts. A non-empty value from the user's AppConfig wins; otherwise a fallback
 * comes from local resources or the UI string mapper.
 */
package fi.selbenix.maggio.library.util;

import android.text.TextUtils;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewItem;

public class UiStringHelper {
    public static String getSignInTitle(LocaleContext localeContext, UserProfile userProfile) {
        AppConfig appConfig = userProfile.getAppConfig();

        String title = null;
        // A null AppConfig or a null field leaves title null. TextUtils.isEmpty treats null and ""
        // alike, so both fall through to the built-in resource string.
        if (appConfig != null && appConfig.signInTitle != null) {
            title = appConfig.signInTitle;
        }

        if (TextUtils.isEmpty(title)) {
            title = localeContext.getString(R.string.ui_sign_in_card_title);
        }

        return title;
    }

    public static String getSignInFormTitle(
            UiStringMapper uiStringMapper,
            UserProfile userProfile,
            LoginViewItem item
    ) {
        AppConfig appConfig = userProfile.getAppConfig();

        String localStringId = null;
        if (appConfig != null && appConfig.signInFormTitle != null) {
            localStringId = appConfig.signInFormTitle;
        }

        String serverStringId = null;
        if (item != null) {
            serverStringId = item.title;
        }

        String title;
        // The AppConfig value is returned as the title text itself and is not looked up, even
        // though it is kept in localStringId.
        if (!TextUtils.isEmpty(localStringId)) {
            title = localStringId;
        } else {
            // Reached only when AppConfig gives nothing. serverStringId is null when item is null,
            // and it is passed to getResourceString as it is.
            title = uiStringMapper.getResourceString(serverStringId);
        }
        return title;
    }
}
