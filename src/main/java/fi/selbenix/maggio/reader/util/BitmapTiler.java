package fi.selbenix.maggio.reader.util;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Cuts an image of the given size into tiles of at most the given tile size, row by row. Tiles
 * on the right and bottom edges are clipped to the image.
 */
public class BitmapTiler {
    private final int mWidth;
    private final int mHeight;
    private final int mTileWidth;
    private final int mTileHeight;

    public BitmapTiler(int width, int height, int tileWidth, int tileHeight) {
        if (tileWidth <= 0 || tileHeight <= 0) {
            throw new IllegalArgumentException("Tile size must be positive");
        }
        mWidth = width;
        mHeight = height;
        mTileWidth = tileWidth;
        mTileHeight = tileHeight;
    }

    public Iterable<Rect> allTiles() {
        ArrayList<Rect> tiles = new ArrayList<>();
        for (int top = 0; top < mHeight; top += mTileHeight) {
            for (int left = 0; left < mWidth; left += mTileWidth) {
                tiles.add(new Rect(left, top, Math.min(left + mTileWidth, mWidth), Math.min(top + mTileHeight, mHeight)));
            }
        }
        return tiles;
    }
}
