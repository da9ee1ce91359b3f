/*
 * Minimum placeholder size, IntSize(200, 144), which BookmarksAdapter passes to thumbnail sizing.
 */
@file:JvmName("BookmarksAdapterKt")

package fi.selbenix.maggio.library.ui

import fi.selbenix.richiekit.IntSize

internal val minimumPlaceholderImageSize = IntSize(200, 144)
