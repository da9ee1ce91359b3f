/*
 * Holds one process-wide Picasso, built once by configure. It adds an HTTP cache to a copy of the
 * given client and wraps it in a downloader that reports network metrics. picasso() returns that
 * instance, or throws until configure has run.
 */
@file:JvmName("PicassoHolder")

package fi.selbenix.maggio.library.util

import android.content.Context
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.interfaces.NetworkMetrics

private var picasso: Picasso? = null

fun configure(context: Context, httpClient: OkHttpClient, networkMetrics: NetworkMetrics) {
    // Later calls keep the first instance and only log a warning.
    if (picasso == null) {
        val imageViewHttpClient = httpClient.newBuilder().cache(PicassoOkHttpDownloader.createDefaultCache(context)).build()
        val builder: Picasso.Builder = Picasso.Builder(context)
        builder.downloader(PicassoOkHttpDownloader(imageViewHttpClient, networkMetrics))
        picasso = builder.build()
    } else {
        Log.warn("Already configured.")
    }
}

@Synchronized
fun picasso(): Picasso {
    return picasso ?: throw IllegalStateException("Class not configured")
}
