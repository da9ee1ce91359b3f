/*
 * Declares factories for public, authorized and anonymous DistributionServiceHelper instances
 * behind one interface.
 */
package fi.selbenix.maggio.library.provider

import fi.selbenix.maggio.library.io.DistributionServiceHelper

interface IDistributionServiceProvider {
    fun newPublicService(): DistributionServiceHelper
    fun newAuthorizedService(): DistributionServiceHelper
    fun newAnonymousService(): DistributionServiceHelper
}
