package fi.selbenix.maggio.library.catalog

/**
 * Finds a catalog entry by its guid; the callback gets null when there is none.
 */
interface CatalogEntryProvider {
    fun getCatalogEntryWithUuid(uuid: String, callback: (CatalogEntry?) -> Unit)
}
