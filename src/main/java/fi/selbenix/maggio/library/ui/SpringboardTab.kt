package fi.selbenix.maggio.library.ui

import java.io.Serializable

/**
 * Represents a single tab in a springboard
 *
 * @param identifier Unique identifier for this springboard tab.
 * @param productTags An array of one or more productTags that are represented by this springboard
 * tab. If more than one productTags are represented by the springboard tab, the first loaded issue
 * for any of the given productTags is chosen to represent the springboard tab.
 */
data class SpringboardTab(val identifier: String, val productTags: Array<String>) : Serializable {
    /**
     * Arrays compare by identity, so equality and hashing use the array contents to keep two tabs
     * with the same tags equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTab

        if (identifier != other.identifier) return false
        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + productTags.contentHashCode()
        return result
    }
}
