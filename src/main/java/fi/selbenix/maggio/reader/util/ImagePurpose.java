package fi.selbenix.maggio.reader.util;

/**
 * Int flags telling what an image is rendered for: the base purpose (1 grid, 2 pages) and
 * whether it is thumbnail-sized (such images go to cache 1).
 */
public class ImagePurpose {
    private static final int GRID = 1;
    private static final int PAGES = 2;
    private static final int SIZE_THUMBNAIL = 0x100;

    private ImagePurpose() {
    }

    public static boolean isSizeThumbnail(int purpose) {
        return (purpose & SIZE_THUMBNAIL) != 0;
    }

    public static int withSizeNormal(int purpose) {
        return purpose & ~SIZE_THUMBNAIL;
    }

    public static int withSizeThumbnail(int purpose) {
        return purpose | SIZE_THUMBNAIL;
    }

    public static String toString(int purpose) {
        int base = withSizeNormal(purpose);
        return (base == GRID ? "grid" : base == PAGES ? "pages" : String.valueOf(base))
                + (isSizeThumbnail(purpose) ? "|thumbnail" : "|normal");
    }
}
