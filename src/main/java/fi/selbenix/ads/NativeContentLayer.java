package fi.selbenix.ads;

/** A layer of a native ad that shows content and holds resources until disposed. */
interface NativeContentLayer {
    void dispose();
}
