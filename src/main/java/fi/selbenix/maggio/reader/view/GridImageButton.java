/*
 * Paints a button face made of a translucent dark fill over the whole canvas and four equal light
 * squares set two by two around its centre. All sizes scale with the shorter side of the canvas,
 * so the squares stay square in any aspect ratio.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 * Draws a translucent backdrop with a 2x2 grid of light squares centred at (width / 2, height / 2).
 */
public class GridImageButton extends AppCompatImageButton {

    /**
     * Both paints are reused across draws, and their colours are set again each time onDraw runs.
     */
    private final Paint mBackgroundColor = new Paint();
    private final Paint mSquareColor = new Paint();

    public GridImageButton(final Context context) {
        super(context);
    }

    public GridImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public GridImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        mBackgroundColor.setColor(0x66000000);
        canvas.drawRect(0, 0, width, height, mBackgroundColor);

        final int kCenterX = width / 2;
        final int kCenterY = height / 2;
        // Each square's side is 17% of the shorter side, and each square sits 4% of it away from
        // both centre lines, leaving a gap of twice that between neighbours. For a 100x100 canvas
        // the side is 17 and the padding 4, so the top-left square spans 29 to 46 on both axes and
        // the top-right one spans 54 to 71 across.
        final int kBoxDimension = (int) (0.17f * Math.min(width, height));
        final int kBoxInteriorPadding = (int) (0.04f * Math.min(width, height));

        mSquareColor.setColor(0xaaeeeeee);
        canvas.drawRect(kCenterX - kBoxInteriorPadding - kBoxDimension, kCenterY - kBoxInteriorPadding - kBoxDimension,
                        kCenterX - kBoxInteriorPadding, kCenterY - kBoxInteriorPadding, mSquareColor);
        canvas.drawRect(kCenterX + kBoxInteriorPadding, kCenterY - kBoxInteriorPadding - kBoxDimension,
                        kCenterX + kBoxInteriorPadding + kBoxDimension, kCenterY - kBoxInteriorPadding, mSquareColor);
        canvas.drawRect(kCenterX - kBoxInteriorPadding - kBoxDimension, kCenterY + kBoxInteriorPadding,
                        kCenterX - kBoxInteriorPadding, kCenterY + kBoxInteriorPadding + kBoxDimension, mSquareColor);
        canvas.drawRect(kCenterX + kBoxInteriorPadding, kCenterY + kBoxInteriorPadding,
                        kCenterX + kBoxInteriorPadding + kBoxDimension, kCenterY + kBoxInteriorPadding + kBoxDimension, mSquareColor);
    }

}
