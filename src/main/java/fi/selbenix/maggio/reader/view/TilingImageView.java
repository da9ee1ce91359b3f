/*
 * Shows an image and can paint bitmap tiles over it, each placed by a rectangle in the coordinates
 * of a full-size image. setFullSize records that full size. onDraw scales each tile rectangle by
 * view size over full size and draws the tiles in the order they were added. Tiles are drawn only
 * while tiling is enabled and at least one tile is held.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

public class TilingImageView extends AppCompatImageView {

    /**
     * Holds the destination of one tile at a time; each tile overwrites it just before its own
     * draw call.
     */
    private final Rect mReusableRect = new Rect();

    private static class Tile {
        private Rect rect;
        private Bitmap bitmap;
    }

    private ArrayList<Tile> mTiles;
    private Paint mPaint;
    private boolean mTilesEnabled;
    private Rect mViewRect = new Rect();
    private int mFullSizeHeight;
    private int mFullSizeWidth;

    public TilingImageView(Context context) {
        super(context);
        // The field would default to false, so each constructor turns tiling on.
        mTilesEnabled = true;
        init();
    }

    public TilingImageView(Context context, AttributeSet as) {
        super(context, as);
        mTilesEnabled = true;
        init();
    }

    public TilingImageView(Context context, AttributeSet as, int styleDef) {
        super(context, as, styleDef);
        mTilesEnabled = true;
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
    }

    public void addTile(Rect rect, Bitmap bitmap, boolean invalidate) {
        Log.debug("adding tile, rect: " + rect);
        // Adding a tile turns tiling back on even after setTilesEnabled(false).
        mTilesEnabled = true;
        if (mTiles == null) {
            mTiles = new ArrayList<Tile>();
        }
        Tile tile = new Tile();
        tile.bitmap = bitmap;
        tile.rect = rect;
        mTiles.add(tile);

        if (invalidate) {
            invalidate();
        }
    }

    public void clearTiles(final boolean invalidate) {
        // Redraws only when tiles were actually removed and invalidate is true.
        if (null != mTiles && !mTiles.isEmpty()) {
            mTiles.clear();
            if (invalidate) {
                invalidate();
            }
        }
    }

    public void setTilesEnabled(boolean enabled) {
        if (enabled != mTilesEnabled) {
            mTilesEnabled = enabled;
            invalidate();
        }
    }

    /**
     * Does not redraw; the size is used on the next draw. Both values are divisors in the scaling,
     * so they must be nonzero before tiles are drawn.
     */
    public void setFullSize(int width, int height) {
        mFullSizeWidth = width;
        mFullSizeHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTilesEnabled && null != mTiles && !mTiles.isEmpty()) {
            for (Tile tile : mTiles) {
                canvas.drawBitmap(tile.bitmap, null, sourceToViewRect(tile.rect, mReusableRect), mPaint);
            }
        }
    }

    private Rect sourceToViewRect(final Rect source, final Rect view) {
        // Example: a full size of 2000x3000 shown in a 500x750 view gives a scale of 0.25 on both
        // axes, so tile (1000, 1500, 2000, 3000) maps to (250, 375, 500, 750); the int casts
        // truncate fractions toward zero.
        final float scaleX = ((float) getWidth()) / mFullSizeWidth;
        final float scaleY = ((float) getHeight()) / mFullSizeHeight;

        final float left = source.left;
        final float top = source.top;
        final float right = source.right;
        final float bottom = source.bottom;

        final float scaledLeft = left * scaleX;
        final float scaledTop = top * scaleY;
        final float scaledRight = right * scaleX;
        final float scaledBottom = bottom * scaleY;

        view.left = (int) (scaledLeft);
        view.top = (int) (scaledTop);
        view.bottom = (int) (scaledBottom);
        view.right = (int) (scaledRight);

        return view;
    }

}
