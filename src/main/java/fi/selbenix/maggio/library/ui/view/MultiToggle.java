/*
 * Shows a row of equally weighted, transparent title buttons with dividers between them, and
 * underlines the selected one. setToggleButtons builds the buttons; a click or setSelected updates
 * the selected index and tells the SelectionListener; onDraw paints the underline below that
 * button. At least one button must exist before the first draw, because onDraw reads the selected
 * button from the list.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import fi.selbenix.maggio.library.R;
import fi.selbenix.richiekit.Helpers;

import java.util.ArrayList;
import java.util.List;

public class MultiToggle extends LinearLayout implements View.OnClickListener {
    /**
     * Indicator height, indicator side padding and divider padding are dp values that are
     * multiplied by density where they are used.
     */
    private static final float SELECTED_INDICATOR_HEIGHT = 1;
    private static final float SELECTED_INDICATOR_PADDING = 18;
    private static final float TITLES_TEXT_SIZE = 16;
    private static final int SELECTED_INDICATOR_DEFAULT_COLOR = 0xFF595959;

    private static final int TITLES_TEXT_COLOR = 0xFF595959;
    private static final float DIVIDER_PADDING = 14f;

    public interface SelectionListener {
        void onSelectionChanged(int option);
    }

    private SelectionListener mSelectionListener;
    private int mSelected = 0;
    private final List<Button> mButtons = new ArrayList<>();
    private final Paint mSelectedIndicatorPaint = new Paint();

    public MultiToggle(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mSelectedIndicatorPaint.setColor(SELECTED_INDICATOR_DEFAULT_COLOR);
        setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.m_multi_toggle_separator));
        setDividerPadding(Math.round(DIVIDER_PADDING * getResources().getDisplayMetrics().density));
    }

    //region overrides

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw indicator
        Button selected = mButtons.get(mSelected);
        // The paint takes the title size so its text width can stand in for the title's width
        // before scaling by density. Example: a title measuring 40 at density 2 gives 80 + 72 =
        // 152 px, and in a 300 px button it starts 74 px from the button's left.
        mSelectedIndicatorPaint.setTextSize(TITLES_TEXT_SIZE);
        float width = Math.round(mSelectedIndicatorPaint.measureText(selected.getText().toString()) * getResources().getDisplayMetrics().density) + 2 * (SELECTED_INDICATOR_PADDING * getResources().getDisplayMetrics().density);
        float padding = (selected.getWidth() - width) / 2;
        float left = (selected.getLeft() + padding);
        float height = SELECTED_INDICATOR_HEIGHT * getResources().getDisplayMetrics().density;

        // The bar runs along the bottom edge of the whole view.
        canvas.drawRect(left, getHeight() - height, left + width, getHeight(), mSelectedIndicatorPaint);
    }

    //endregion

    //region OnClickListener implementation

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mButtons.size(); i++) {
            boolean isClickedButton = mButtons.get(i) == v;
            // The listener fires only when the selection really changes; clicking the selected
            // button again just redraws.
            if (isClickedButton && mSelected != i) {
                mSelected = i;
                if (mSelectionListener != null) {
                    mSelectionListener.onSelectionChanged(i);
                }
            }
        }
        invalidate();
    }

    //endregion

    //region public methods

    public void setToggleButtons(String... titles) {
        // Old buttons are removed from their parent before new ones are added.
        if (mButtons.size() > 0) {
            ViewGroup parentView = (ViewGroup) mButtons.get(0).getParent();
            for (Button b: mButtons) {
                parentView.removeView(b);
            }
            mButtons.clear();
        }

        // Checked after the old buttons are gone, so an empty call leaves no buttons.
        if (titles.length == 0) {
            throw new IllegalStateException("Title list cannot be empty.");
        }

        for (String title: titles) {
            Button button = new Button(getContext());
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(TITLES_TEXT_COLOR);
            button.setTextSize(TITLES_TEXT_SIZE);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f / titles.length);
            layoutParams.gravity = Gravity.CENTER;
            button.setLayoutParams(layoutParams);
            button.setText(title);
            button.setOnClickListener(this);
            button.setMinimumWidth((int) Helpers.convertDpToPixels(getContext(), 150));
            addView(button);
            mButtons.add(button);
        }

        invalidate();
    }

    public void setSelectedIndicatorColor(@ColorInt  int color) {
        mSelectedIndicatorPaint.setColor(color);
        invalidate();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    public void setSelected(int selectedIndex) {
        if (selectedIndex >= 0 && selectedIndex < mButtons.size()) {
            // Goes through onClick so the listener is told just as on a tap; an index out of range
            // is ignored.
            onClick(mButtons.get(selectedIndex));
        }
    }

    //endregion
}
