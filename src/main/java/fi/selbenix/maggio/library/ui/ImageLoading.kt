/*
 * Sizes covers and screens, and loads cover images through Picasso with loading and error
 * drawables. maximumSizeForCoverThumbnail shrinks or grows a cover's native size to a fixed dp
 * width and keeps its aspect ratio. loadCoverImages asks for three scaled variants of one URL: it
 * shows the main one and only prefetches the other two. The two loadImageWithPlaceholders
 * overloads differ only in their placeholder, which is either the raw indicator or the indicator
 * centred in a target-sized area.
 */
@file:JvmName("ImageLoading")

package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.WindowManager
import android.widget.ImageView
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.util.picasso
import fi.selbenix.maggio.reader.util.DisplayResolution
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.IntSize

fun maximumSizeForCoverThumbnail(context: Context, size: IntSize): IntSize {
    // The dp width is converted and truncated to whole pixels before dividing, so both sides scale
    // by one factor; e.g. at density 2, 400px / 800 gives 0.5, and 800x1200 becomes 400x600.
    val scaleFactor: Float = Helpers.convertDpToPixels(context, MAX_THUMBNAIL_WIDTH.toFloat()).toInt().toFloat() / size.width.toFloat()
    return IntSize(
            (size.width * scaleFactor).toInt(),
            (size.height * scaleFactor).toInt())
}

@SuppressLint("NewApi")
fun displaySize(context: Context): IntSize {
    val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    val size = Point()
    // getRealSize exists only from API 17 and also counts system decoration areas, so older
    // devices report the smaller usable size.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        display.getRealSize(size)
    } else {
        display.getSize(size)
    }
    return IntSize(size.x, size.y)
}

fun displayResolution(context: Context): DisplayResolution {
    val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    return DisplayResolution(display, context)
}

fun loadCoverImages(mainCoverSize: IntSize, alternateCoverSize: IntSize, thumbnailSize: IntSize, url: String, imageView: ImageView) {
    val mainCoverUrl = getScaledCoverUrl(url, mainCoverSize, ScaledImageMode.STRETCH)
    loadImageWithPlaceholders(mainCoverUrl, imageView)
    val alternateCoverUrl = getScaledCoverUrl(url, alternateCoverSize, ScaledImageMode.STRETCH)
    // fetch() downloads into Picasso's cache without a target, so a later load of the same scaled
    // URL can be served from it.
    picasso().load(alternateCoverUrl).fetch()
    val thumbnailUrl = getScaledCoverUrl(url, thumbnailSize, ScaledImageMode.STRETCH)
    picasso().load(thumbnailUrl).fetch()
}

fun loadImageWithPlaceholders(url: String, imageView: ImageView) {
    picasso().load(url).placeholder(R.drawable.image_loading_indicator).error(R.drawable.image_loading_error).into(imageView, null)
}

@Suppress("DEPRECATION") // Resources.getDrawable(int) is deprecated, but used below API 21.
fun loadImageWithPlaceholders(resources: Resources, url: String, size: IntSize, imageView: ImageView) {
    val placeholder: Drawable

    // The themed getDrawable overload exists only from API 21; a null theme is passed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        placeholder = resources.getDrawable(R.drawable.image_loading_indicator, null)
    } else {
        placeholder =  resources.getDrawable(R.drawable.image_loading_indicator)
    }

    // Equal insets on opposite sides centre the indicator in a box of the given size; e.g. a
    // 400x600 box with a 48x48 indicator gives insets of 176 and 276.
    val centeredInset =
        InsetDrawable(placeholder,
            (size.width / 2) - (placeholder.intrinsicWidth / 2),
            (size.height / 2) - (placeholder.intrinsicHeight / 2),
            (size.width / 2) - (placeholder.intrinsicWidth / 2),
            (size.height / 2) - (placeholder.intrinsicHeight / 2))

    picasso().load(url).placeholder(centeredInset).error(R.drawable.image_loading_error).into(imageView, null)
}

/**
 * Thumbnail width in dp, converted to pixels in maximumSizeForCoverThumbnail.
 */
private const val MAX_THUMBNAIL_WIDTH = 200
