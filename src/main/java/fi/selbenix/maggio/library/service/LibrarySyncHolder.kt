/*
 * Holds one process-wide LibrarySync, built from the context, the profile, a local broadcast
 * manager, shared singletons and a single-thread executor.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import android.support.v4.content.LocalBroadcastManager
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.provider.DistributionServiceProvider
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider
import java.util.concurrent.Executors

object LibrarySyncHolder {
    private lateinit var librarySync: LibrarySync

    fun configure(
        context: Context,
        userProfile: UserProfile
    ) {
        // Each call replaces the held instance and creates a fresh executor.
        librarySync = LibrarySync(
            context,
            userProfile,
            LocalBroadcastManager.getInstance(context),
            AppConfigUpdate.INSTANCE,
            ProductAccessInformationProvider.INSTANCE,
            DistributionServiceProvider,
            Executors.newSingleThreadExecutor(),
        )
    }

    /**
     * Throws UninitializedPropertyAccessException if configure has not run yet.
     */
    fun librarySync() = librarySync
}
