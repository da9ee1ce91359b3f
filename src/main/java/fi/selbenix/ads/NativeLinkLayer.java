package fi.selbenix.ads;

import android.graphics.Point;

/**
 * A link of a native ad. The ad config gives a link no area, so the whole ad is the link.
 */
class NativeLinkLayer {
    private final String mUrl;

    NativeLinkLayer(String url) {
        mUrl = url;
    }

    boolean pointIntersects(Point point) {
        return true;
    }

    String getURL() {
        return mUrl;
    }
}
