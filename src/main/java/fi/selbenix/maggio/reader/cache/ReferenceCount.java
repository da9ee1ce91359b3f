package fi.selbenix.maggio.reader.cache;

/**
 * Counts the holders of a shared object. It starts held once; when the last holder releases it,
 * the owner gets the object back (e.g. an ImageCache puts a bitmap into its reusable set).
 */
public class ReferenceCount<T> {
    interface Owner<T> {
        void onReleased(T object);
    }

    private final T mObject;
    private final Owner<T> mOwner;
    private int mCount = 1;

    ReferenceCount(T object, Owner<T> owner) {
        mObject = object;
        mOwner = owner;
    }

    /**
     * @return the object, or null once every holder has released it
     */
    public synchronized T get() {
        return mCount > 0 ? mObject : null;
    }

    /**
     * Adds a holder; each retain needs its own release.
     */
    public synchronized ReferenceCount<T> retain() {
        if (mCount <= 0) {
            throw new IllegalStateException("Retaining a released reference");
        }
        mCount++;
        return this;
    }

    public void release() {
        boolean released;
        synchronized (this) {
            if (mCount <= 0) {
                throw new IllegalStateException("Releasing a released reference");
            }
            released = --mCount == 0;
        }
        if (released && mOwner != null) {
            mOwner.onReleased(mObject);
        }
    }
}
