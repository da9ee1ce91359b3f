/*
 * Groups a cover URL, its target size and scaling mode into one cache key.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.richiekit.IntSize

internal data class CoverUrlCacheKey(
    val imageUrl: String,
    val targetSize: IntSize,
    val mode: ScaledImageMode
)
