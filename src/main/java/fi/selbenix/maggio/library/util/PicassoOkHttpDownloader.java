/*
 * Serves Picasso's image loads through a caller-supplied OkHttp client. Each load turns Picasso's
 * network-policy flags into OkHttp cache control and lets network metrics adjust the request. It
 * runs the call synchronously and reports any response that reached the network to the metrics.
 * Finally it hands Picasso the body stream and whether it came from cache. createDefaultCache
 * builds a disk cache the caller can give to the client, and shutdown closes whatever cache the
 * client has.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import fi.selbenix.richiekit.interfaces.NetworkMetrics;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Picasso downloader on OkHttp 3: loads images through the app's client and its disk cache and
 * reports each network response to the app's network metrics.
 */
public class PicassoOkHttpDownloader implements Downloader {
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    private static final long DEFAULT_CACHE_SIZE = 50L * 1024 * 1024;

    private final OkHttpClient mClient;
    private final NetworkMetrics mNetworkMetrics;

    public PicassoOkHttpDownloader(OkHttpClient client, NetworkMetrics networkMetrics) {
        mClient = client;
        mNetworkMetrics = networkMetrics;
    }

    public static Cache createDefaultCache(Context context) {
        return new Cache(new File(context.getCacheDir(), "picasso-cache"), DEFAULT_CACHE_SIZE);
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        Request.Builder builder = new Request.Builder().url(uri.toString());
        // A policy of 0 sets no flags, so the request keeps OkHttp's default caching.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // FORCE_CACHE answers only from the cache; a miss comes back as OkHttp's 504,
                // which the status check below turns into a ResponseException.
                builder.cacheControl(CacheControl.FORCE_CACHE);
            } else {
                CacheControl.Builder cacheControl = new CacheControl.Builder();
                // Skipping the disk cache read becomes noCache, which makes OkHttp validate with
                // the server; skipping the write becomes noStore.
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    cacheControl.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    cacheControl.noStore();
                }
                builder.cacheControl(cacheControl.build());
            }
        }
        // Must run before build, because a built Request cannot be changed.
        mNetworkMetrics.configureRequest(builder);
        Request request = builder.build();

        // execute blocks until the response headers arrive, so the elapsed time covers the request
        // up to the headers, not the reading of the body.
        long start = System.currentTimeMillis();
        okhttp3.Response response = mClient.newCall(request).execute();
        int code = response.code();
        ResponseBody body = response.body();
        // OkHttp gives -1 for an unknown length; the metrics get 0 in that case through the max
        // below.
        long contentLength = body != null ? body.contentLength() : -1;
        // networkResponse is null when the cache alone answered, so pure cache hits are not
        // reported as network traffic.
        if (response.networkResponse() != null) {
            mNetworkMetrics.onFinished(new URL(uri.toString()), request.method(), code,
                    toMap(request.headers()), toMap(response.headers()),
                    System.currentTimeMillis() - start, 0, Math.max(contentLength, 0));
        }
        // Any status of 300 or more, for example 404 or the 504 of an offline miss, is closed
        // first to free the connection and then thrown with the policy and code.
        if (code >= 300 || body == null) {
            response.close();
            throw new ResponseException(code + " " + response.message(), networkPolicy, code);
        }
        // The stream is left open for Picasso to read and close.
        return new Response(body.byteStream(), response.cacheResponse() != null, contentLength);
    }

    @Override
    public void shutdown() {
        // Null when the client was built without a cache.
        Cache cache = mClient.cache();
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Map<String, String> toMap(Headers headers) {
        Map<String, String> map = new HashMap<>();
        for (String name : headers.names()) {
            // Headers.get returns the last value of a name, so a repeated header keeps only its
            // last value here.
            map.put(name, headers.get(name));
        }
        return map;
    }
}
