package fi.selbenix.maggio.reader.cache;

/**
 * Holds the reader's image caches under small integer ids (1 to count), each sized as a fraction
 * of the memory the VM may use.
 */
public class ImageCacheManager {
    private final ImageCache[] mCaches;

    public ImageCacheManager(int count) {
        mCaches = new ImageCache[count + 1];
    }

    public void setUpCache(int identifier, float memoryFraction) {
        mCaches[identifier] = new ImageCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() * memoryFraction));
    }

    public ImageCache getCache(int identifier) {
        return mCaches[identifier];
    }

    public void clearAllCaches() {
        for (ImageCache cache : mCaches) {
            if (cache != null) {
                cache.clearCache();
            }
        }
    }
}
