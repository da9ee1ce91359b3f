/*
 * Builds DistributionServiceHelper instances from a user profile, download queue, endpoint and
 * variant list held in process-wide state. configure must run before any factory call, or the
 * lateinit fields throw UninitializedPropertyAccessException. Public helpers target the fixed
 * endpoint, while authorized and anonymous helpers target the server named in the stored app
 * config and carry the supported variants. Authorization is read again from the profile on every
 * call, so each helper follows the current sign-in state.
 */
package fi.selbenix.maggio.library.provider

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.DistributionServiceHelper
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

object DistributionServiceProvider : IDistributionServiceProvider {
    private lateinit var userProfile: UserProfile
    private lateinit var downloadQueue: IUrlDownloadQueue
    private lateinit var serviceEndpoint: String
    private lateinit var supportedVariants: Array<String>

    fun configure(
        userProfile: UserProfile,
        downloadQueue: IUrlDownloadQueue,
        serviceEndpoint: String,
        supportedVariants: Array<String>
    ) {
        DistributionServiceProvider.userProfile = userProfile
        DistributionServiceProvider.downloadQueue = downloadQueue
        DistributionServiceProvider.serviceEndpoint = serviceEndpoint
        DistributionServiceProvider.supportedVariants = supportedVariants
    }

    /**
     * A null authorization counts as empty. With a token, the helper also gets the app config
     * ETag; without one, it gets only the endpoint and the queue.
     */
    override fun newPublicService() = (userProfile.authorization ?: "").let { authorization ->
        if (authorization.isNotEmpty()) {
            DistributionServiceHelper(serviceEndpoint, downloadQueue, authorization, userProfile.appConfigETag)
        } else {
            DistributionServiceHelper(serviceEndpoint, downloadQueue)
        }
    }

    /**
     * Throws rather than falling back to anonymous access, so callers must check sign-in state
     * first.
     */
    override fun newAuthorizedService() = (userProfile.authorization ?: "").let { authorization ->
        if (authorization.isNotEmpty()) {
            newContentService(authorization, userProfile.issuesETag)
        } else {
            throw IllegalStateException("user not authorized, use isAuthenticated to check")
        }
    }

    /**
     * The issues ETag is passed but then dropped, because newContentService sends an ETag only
     * together with a non-empty authorization.
     */
    override fun newAnonymousService() = newContentService(null, userProfile.issuesETag)

    /**
     * Throws if no app config is stored in the profile, since the server name comes from it.
     */
    private fun newContentService(authorization: String?, etag: String?): DistributionServiceHelper {
        val appConfig = userProfile.appConfig
            ?: throw IllegalStateException("who-am-i data not stored")
        return if (authorization.isNullOrEmpty()) {
            DistributionServiceHelper(appConfig.serverName, downloadQueue, null, null, supportedVariants)
        } else {
            DistributionServiceHelper(appConfig.serverName, downloadQueue, authorization, etag, supportedVariants)
        }
    }
}
