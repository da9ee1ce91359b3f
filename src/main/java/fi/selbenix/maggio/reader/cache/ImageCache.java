package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * A memory cache of rendered page bitmaps, sized in bytes. The cache holds one reference of each
 * entry; an entry that is evicted and released by all its users goes into a set of bitmaps that
 * decoders may reuse (inBitmap).
 */
public class ImageCache {
    private final LruCache<String, ReferenceCount<Bitmap>> mMemoryCache;
    private final Set<SoftReference<Bitmap>> mReusableBitmaps = new HashSet<>();
    private final Stats mStats = new Stats();
    private final ReferenceCount.Owner<Bitmap> mOwner = new ReferenceCount.Owner<Bitmap>() {
        @Override
        public void onReleased(Bitmap bitmap) {
            if (bitmap.isMutable() && !bitmap.isRecycled()) {
                synchronized (mReusableBitmaps) {
                    mReusableBitmaps.add(new SoftReference<>(bitmap));
                }
            }
        }
    };

    /**
     * Counts of decodes and cache hits, for the debug log.
     */
    public static class Stats {
        private int mRequests;
        private int mDecoded;
        private int mReuseTried;
        private int mReused;
        private int mMemoryHits;

        public synchronized void log(int width, int height, Boolean decoded, Boolean reused, Boolean memoryHit, Boolean reuseTried) {
            mRequests++;
            if (Boolean.TRUE.equals(decoded)) mDecoded++;
            if (Boolean.TRUE.equals(reused)) mReused++;
            if (Boolean.TRUE.equals(memoryHit)) mMemoryHits++;
            if (Boolean.TRUE.equals(reuseTried)) mReuseTried++;
        }

        public synchronized String dumpToString() {
            return String.format(Locale.US, "requests=%d, memoryHits=%d, decoded=%d, reuseTried=%d, reused=%d",
                    mRequests, mMemoryHits, mDecoded, mReuseTried, mReused);
        }
    }

    public ImageCache(int maxBytes) {
        mMemoryCache = new LruCache<String, ReferenceCount<Bitmap>>(Math.max(1, maxBytes)) {
            @Override
            protected int sizeOf(String key, ReferenceCount<Bitmap> value) {
                Bitmap bitmap = value.get();
                return bitmap == null ? 0 : Math.max(1, bitmap.getByteCount());
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, ReferenceCount<Bitmap> oldValue, ReferenceCount<Bitmap> newValue) {
                oldValue.release();
            }
        };
    }

    /**
     * @return a retained reference that the caller must release, or null on a miss
     */
    public ReferenceCount<Bitmap> getBitmapFromMemCache(String key) {
        synchronized (mMemoryCache) {
            ReferenceCount<Bitmap> reference = mMemoryCache.get(key);
            return reference == null ? null : reference.retain();
        }
    }

    /**
     * @return a retained reference to the cached bitmap that the caller must release
     */
    public ReferenceCount<Bitmap> addBitmapToCache(String key, Bitmap bitmap) {
        ReferenceCount<Bitmap> reference = new ReferenceCount<>(bitmap, mOwner);
        reference.retain();
        synchronized (mMemoryCache) {
            mMemoryCache.put(key, reference);
        }
        return reference;
    }

    /**
     * @return a released bitmap that can hold an image decoded with the given options, taken out
     * of the reusable set, or null
     */
    public Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        synchronized (mReusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap candidate = iterator.next().get();
                if (candidate == null || !candidate.isMutable() || candidate.isRecycled()) {
                    iterator.remove();
                } else if (canUseForInBitmap(candidate, options)) {
                    iterator.remove();
                    return candidate;
                }
            }
        }
        return null;
    }

    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options options) {
        int sampleSize = Math.max(1, options.inSampleSize);
        long width = options.outWidth / sampleSize;
        long height = options.outHeight / sampleSize;
        Bitmap.Config config = options.inPreferredConfig != null ? options.inPreferredConfig : Bitmap.Config.ARGB_8888;
        int bytesPerPixel = config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444 ? 2 : config == Bitmap.Config.ALPHA_8 ? 1 : 4;
        return width > 0 && height > 0 && width * height * bytesPerPixel <= candidate.getAllocationByteCount();
    }

    public Stats getStats() {
        return mStats;
    }

    /**
     * Drops every entry and the reusable set. Bitmaps still held elsewhere stay valid.
     */
    public void clearCache() {
        synchronized (mMemoryCache) {
            mMemoryCache.evictAll();
        }
        synchronized (mReusableBitmaps) {
            mReusableBitmaps.clear();
        }
    }

    public String dumpToString() {
        synchronized (mMemoryCache) {
            synchronized (mReusableBitmaps) {
                return String.format(Locale.US, "ImageCache{ entries=%d, bytes=%d/%d, reusable=%d }",
                        mMemoryCache.snapshot().size(), mMemoryCache.size(), mMemoryCache.maxSize(), mReusableBitmaps.size());
            }
        }
    }
}
