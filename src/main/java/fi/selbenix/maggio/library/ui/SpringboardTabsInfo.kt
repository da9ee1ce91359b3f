/*
 * Wraps the tab array in one Serializable object for the argument bundle, with equality and
 * hashing by array contents rather than array identity.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

internal data class SpringboardTabsInfo(val productTags: Array<SpringboardTab>) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTabsInfo

        return productTags.contentEquals(other.productTags)
    }

    override fun hashCode(): Int {
        return productTags.contentHashCode()
    }
}
