/*
 * Switches the app to another preview account. The private-API instance is always dropped. If the
 * profile's current config already names the account's server, nothing else happens. Otherwise a
 * new config holding only the server and app id is saved, the issues ETag is cleared, the account
 * name is stored, and every issue row and the issues cache directory are removed. A forced issue
 * sync starts last, so it runs against the new server with an empty store.
 */
package fi.selbenix.maggio.library.preview.util;

import android.content.Context;

import com.google.gson.Gson;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.PreviewConstants;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.maggio.library.util.MaggioPrivateApi;

import java.io.File;

public final class AuthorUtils {

    private AuthorUtils() {}

    public static void switchSelectedAccount(Context context, UserProfile profile, Account account, AppConfigUpdate appConfigUpdate) {

        MaggioPrivateApi.invalidateInstance();

        final AppConfig originalResponse = profile.getAppConfig();

        // No need for update
        if ((originalResponse != null) && originalResponse.serverName.equals(account.server)) {
            return;
        }

        AppConfig appConfig = new AppConfig();
        appConfig.serverName = account.server;
        appConfig.richieAppId = account.richieAppId;

        profile.setIssuesETag(null);
        appConfigUpdate.setAppConfig(new Gson().toJson(appConfig), null);
        profile.setString(PreviewConstants.KEY_ACCOUNT_NAME, account.name);

        // LibraryContract.ALL reaches the provider's all-tables delete, which empties
        // remote_issues in one transaction.
        context.getContentResolver().delete(LibraryContract.ALL, null, null);

        final File issuesCacheDir = DataStorage.issuesCacheDir(context, profile.storageLocation());
        IOUtils.deleteDirQuietly(issuesCacheDir);

        LibrarySyncHolder.INSTANCE.librarySync().syncIssues(true, null);
    }

}
