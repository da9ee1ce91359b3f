package fi.selbenix.maggio.library.util

import android.content.Context
import java.util.Locale

/**
 * configure() must run before getLocaleContext(); LibraryApplication does it in onCreate.
 */
object LocaleContextHolder {
    private var current: LocaleContext? = null

    fun configure(context: Context, locale: Locale?) {
        current = LocaleContext(context.applicationContext, locale)
    }

    fun getLocaleContext(): LocaleContext =
        current ?: throw IllegalStateException("LocaleContextHolder not configured")
}
