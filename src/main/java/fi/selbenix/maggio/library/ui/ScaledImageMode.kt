package fi.selbenix.maggio.library.ui

/**
 * Different scaling modes when scaling the cover image to a given size.
 */
enum class ScaledImageMode {
    CROP,

    FIT,

    STRETCH;

    /**
     * This is the value sent as the `mode` query parameter. Changing it changes the requested URLs
     * and their cache keys.
     */
    internal val libpixelAdjustMode: String
        get() = when (this) {
            CROP -> "crop"
            FIT -> "fit"
            STRETCH -> "stretch"
        }
}
