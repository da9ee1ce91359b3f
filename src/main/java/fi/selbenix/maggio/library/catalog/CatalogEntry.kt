/*
 * Describes one catalog issue: its guid, publish date, names, product tag, description and cover
 * image URL and size.
 */
package fi.selbenix.maggio.library.catalog

import fi.selbenix.richiekit.IntSize

interface CatalogEntry {

    val guid: String
    val publishDate: String
    val name: String
    val productName: String
    val productTag: String
    val description: String
    val coverImageUrl: String
    val coverImageSize: IntSize
}
