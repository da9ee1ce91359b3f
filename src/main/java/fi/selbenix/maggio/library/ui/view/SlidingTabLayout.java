/*
 * Shows a ViewPager's pages as a tab bar split into three groups: fixed left and right groups, and
 * a center group inside a horizontal scroll view whose edges fade into the background.
 * populateTabStrip asks the TabTitleProvider for each page's view and group and appends the view
 * to that group. Global tab indexes count the left children first, then the center, then the
 * right, so page numbers match tab indexes only when the provider places pages in that order. An
 * internal page change listener records the scroll position and the selection, and onDraw then
 * lays out a separate indicator view under the interpolated tab; a click on a tab in another group
 * animates the indicator instead. setTabTitleProvider must be called before setViewPager, because
 * populating the tabs throws without a provider.
 */
package fi.selbenix.maggio.library.ui.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Mutable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class SlidingTabLayout extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener {

    public static final int TAB_GROUP_LEFT = 0;
    public static final int TAB_GROUP_CENTER = 1;
    public static final int TAB_GROUP_RIGHT = 2;
    private static final int ANIMATION_DURATION = 250;
    private static final int TAB_VIEW_HORIZONTAL_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 18;
    private static final int TAB_VIEW_VERTICAL_PADDING_DIPS = 20;
    private static final int TAB_VIEW_GRADIENT_WIDTH_DIPS = 8;

    /**
     * Scratch buffer reused on every onDraw to avoid allocating; after getTitlePositionInWindow it
     * holds a tab's left and right edges, not an x and y.
     */
    private final int[] mOnDrawTempCoordinates = new int[2];

    private int mSelectedTitleColor;
    private int mNonSelectedTitleColor;

    private float mSelectedIndicatorThickness;

    private final SimpleTabColorizer mTabColorizer;

    private final LinearLayout mTabGroupLeft;
    private final LinearLayout mTabGroupRight;
    private final LinearLayout mTabGroupCenter;
    private final HorizontalScrollView mTabGroupCenterScrollView;
    private final View mGradientLeft;
    private final View mGradientRight;
    private final View mIndicatorView;

    @Nullable
    private ViewPager mViewPager;
    @Nullable
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    @Nullable
    private TabTitleProvider mTabTitleProvider;
    /**
     * Page most recently reported by onPageSelected; onDraw, scrollToTab and the click listener
     * compare against it.
     */
    private int mSelectedIndex;
    /**
     * Left page of the current scroll, as reported by onPageScrolled.
     */
    private int mSelectedScrollIndex;
    /**
     * Fraction from 0 to 1 of the way from mSelectedScrollIndex toward the next page.
     */
    private float mSelectionOffset;
    private boolean mSelectedTitleBold;
    /**
     * Text color given to text tabs when they are created, before refreshTitleColors restyles
     * them.
     */
    private int mTitlesColor;
    /**
     * Set by a click that moves to a tab in another group and cleared when the pager goes idle;
     * while it is set, onDraw leaves the indicator to animateIndicator.
     */
    private boolean mInterGroupTabClick;

    @SuppressLint("RtlHardcoded")
    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The top row holds the left group, the center container with weight 1 taking the
        // remaining width, and the right group.
        LinearLayout topLinearLayout = new LinearLayout(context);
        topLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(topLinearLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mTabGroupLeft = new LinearLayout(context);
        mTabGroupLeft.setOrientation(LinearLayout.HORIZONTAL);
        topLinearLayout.addView(mTabGroupLeft, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        FrameLayout tabGroupCenterContainer = new FrameLayout(context);
        tabGroupCenterContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        topLinearLayout.addView(tabGroupCenterContainer);

        mTabGroupRight = new LinearLayout(context);
        mTabGroupRight.setOrientation(LinearLayout.HORIZONTAL);
        topLinearLayout.addView(mTabGroupRight, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        mTabGroupCenter = new LinearLayout(context);
        mTabGroupCenterScrollView = new HorizontalScrollView(context);
        // Scrolling the center group moves its tabs, so this listener triggers a redraw that
        // repositions the indicator.
        mTabGroupCenterScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        mTabGroupCenterScrollView.setHorizontalScrollBarEnabled(false);
        mTabGroupCenterScrollView.addView(mTabGroupCenter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tabGroupCenterContainer.addView(mTabGroupCenterScrollView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        int tabViewGradientWidth = (int) Helpers.convertDpToPixels(context, TAB_VIEW_GRADIENT_WIDTH_DIPS);
        mGradientLeft = new View(context);
        // The gradients start with height 0; onLayout stretches them to the bar's height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tabViewGradientWidth, 0);
        params.gravity = Gravity.LEFT;
        mGradientLeft.setLayoutParams(params);
        tabGroupCenterContainer.addView(mGradientLeft);

        mGradientRight = new View(context);
        params = new FrameLayout.LayoutParams(tabViewGradientWidth, 0);
        params.gravity = Gravity.RIGHT;
        mGradientRight.setLayoutParams(params);
        tabGroupCenterContainer.addView(mGradientRight);

        // The indicator is a plain child view with zero-size params; onDraw and animateIndicator
        // set its bounds directly through layout().
        mIndicatorView = new View(context);
        mIndicatorView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        addView(mIndicatorView);

        mTabColorizer = new SimpleTabColorizer();
    }

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the title colors, the selection indicator color and the background color, which the
     * edge gradients of the center group fade from.
     */
    public void setColors(int selectedTitleColor, int nonSelectedTitleColor, int selectedIndicatorColor, int background) {
        // New text tabs therefore start in the selected color until refreshTitleColors applies the
        // per-tab colors.
        mTitlesColor = selectedTitleColor;
        mSelectedTitleColor = selectedTitleColor;
        mNonSelectedTitleColor = nonSelectedTitleColor;
        mTabColorizer.setIndicatorColors(selectedIndicatorColor);

        setBackgroundColor(background);
        updateGradients(background);
        invalidate();
    }

    public void setSelectedIndicatorThickness(float selectedIndicatorThickness) {
        mSelectedIndicatorThickness = selectedIndicatorThickness;
        invalidate();
    }

    public void setSelectedTitleBold(boolean selectedTitleBold) {
        mSelectedTitleBold = selectedTitleBold;
    }

    public void setTabTitleProvider(TabTitleProvider tabTitleProvider) {
        mTabTitleProvider = tabTitleProvider;
    }

    /**
     * Set the {@link android.support.v4.view.ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
     * required to set any {@link android.support.v4.view.ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     * @param listener the listener to be notified of page changes
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Sets the {@link ViewPager} whose pages are shown as tabs. Page change listeners already
     * registered on the pager are removed.
     * @param viewPager the pager, or null to only clear the tabs
     */
    public void setViewPager(@Nullable ViewPager viewPager) {
        // Existing tabs are removed first, so calling this again does not duplicate them.
        runOnAllTabGroups(new ViewGroupRunnable() {
            @Override
            public void run(ViewGroup tabGroup) {
                tabGroup.removeAllViews();
            }
        });
        mViewPager = viewPager;
        if (viewPager != null) {
            // Other listeners are dropped; callers must pass theirs to setOnPageChangeListener,
            // and the internal listener forwards every callback to it.
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void updateGradients(int backgroudColor) {
        // Masking off the alpha byte gives a fully transparent version of the background with the
        // same RGB, e.g. 0xFF202020 becomes 0x00202020. Each gradient runs from opaque at the
        // outer edge to transparent inward, so center tabs fade out under both edges.
        int color = backgroudColor & 0x00FFFFFF;
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {backgroudColor, color});
        mGradientLeft.setBackground(gradientDrawable);

        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {color, backgroudColor});
        mGradientRight.setBackground(gradientDrawable);
    }

    private interface ViewGroupRunnable {
        void run(ViewGroup parentViewGroup);
    }

    /**
     * This fixed left, center, right order defines the global tab indexes used by
     * runOnAllTabItemViews and getTabBarChildAt.
     */
    private void runOnAllTabGroups(ViewGroupRunnable viewGroupRunnable) {
        ViewGroup[] tabGroups = new ViewGroup[]{ mTabGroupLeft, mTabGroupCenter, mTabGroupRight };
        for (ViewGroup tabGroup: tabGroups) {
            viewGroupRunnable.run(tabGroup);
        }
    }

    /**
     * At density 2 the base padding is 32px: text tabs get 32px on both sides, image tabs get 16px
     * on both sides, except the last one, which gets 32px on the right. The vertical padding is
     * 40px.
     */
    private void adjustTitleView(View view, boolean isLast) {
        // Padding is computed here since the tab items are split into groups instead of
        // being spread evenly across the bar.
        int padding = (int) (TAB_VIEW_HORIZONTAL_PADDING_DIPS * getResources().getDisplayMetrics().density);
        int paddingLeft;
        int paddingRight;

        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
            textView.setTypeface(Typeface.DEFAULT);

            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable item background so text tabs give press feedback.
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
            textView.setTextColor(mTitlesColor);

            paddingLeft = paddingRight = padding;
        } else if (view instanceof ImageView) {
            // Image tabs use half padding, except for full padding on the right of the last tab
            paddingLeft = padding / 2;
            paddingRight = (isLast) ? padding : paddingLeft;
        } else {
            // Provider views must be TextView or ImageView (or subclasses); anything else stops
            // population with an exception.
            throw new IllegalStateException("Unsupported view: " + view.getClass());
        }

        int verticalPadding = (int) (TAB_VIEW_VERTICAL_PADDING_DIPS * getResources().getDisplayMetrics().density);
        view.setPadding(paddingLeft, verticalPadding, paddingRight, verticalPadding);
    }

    private void populateTabStrip() {
        PagerAdapter pagerAdapter = mViewPager.getAdapter();
        OnClickListener tabClickListener = new TabClickListener();

        if (mTabTitleProvider == null) throw new IllegalStateException("TabTitleProvider has not been set");

        // One tab per adapter page; the provider is asked for a fresh view for every index.
        int tabViewCount = pagerAdapter.getCount();
        for (int i = 0; i < tabViewCount; i++) {
            View titleView = mTabTitleProvider.getTitleView(i);
            adjustTitleView(titleView, i == tabViewCount-1);

            // Only text tabs receive the adapter's page title; image tabs keep what the provider
            // gave them.
            if (TextView.class.isInstance(titleView)) {
                ((TextView) titleView).setText(pagerAdapter.getPageTitle(i));
            }

            titleView.setOnClickListener(tabClickListener);

            // A group value other than the three constants matches no case, and that view is added
            // to no group.
            @TabGroup int tabGroup = mTabTitleProvider.getTabGroup(i);
            switch (tabGroup) {
                case TAB_GROUP_LEFT:
                    mTabGroupLeft.addView(titleView);
                    break;
                case TAB_GROUP_CENTER:
                    mTabGroupCenter.addView(titleView);
                    break;
                case TAB_GROUP_RIGHT:
                    mTabGroupRight.addView(titleView);
                    break;
            }
        }

        // Applies the selected and non-selected styling for mSelectedIndex to the new views.
        refreshTitleColors();
    }

    private int getTabGroupChildCount() {
        // A Mutable holder is used because the anonymous runnable cannot reassign a captured
        // local.
        final Mutable<Integer> tabGroupChildCount = new Mutable<>(0);
        runOnAllTabGroups(new ViewGroupRunnable() {
            @Override
            public void run(ViewGroup tabGroup) {
                tabGroupChildCount.setObject(tabGroupChildCount.getObject() + tabGroup.getChildCount());
            }
        });
        return tabGroupChildCount.getObject();
    }

    void refreshTitleColors() {
        updateTitlesStyle(mSelectedIndex);
        invalidate();
    }

    private interface ViewIndexRunnable {
        void run(View view, int viewIndex);
    }

    /**
     * The index keeps counting across groups: with 2 left tabs and 3 center tabs, the first center
     * tab gets index 2 and the first right tab gets index 5.
     */
    private void runOnAllTabItemViews(final ViewIndexRunnable viewIndexRunnable) {
        final Mutable<Integer> realIndex = new Mutable<>(0);
        runOnAllTabGroups(new ViewGroupRunnable() {
            @Override
            public void run(ViewGroup tabGroup) {
                for (int i = 0; i < tabGroup.getChildCount(); ++i) {
                    viewIndexRunnable.run(tabGroup.getChildAt(i), realIndex.getObject());
                    realIndex.setObject(realIndex.getObject()+1);
                }
            }
        });
    }

    /**
     * Only the tab whose global index equals currentPosition gets the selected color. Typefaces
     * are touched only when mSelectedTitleBold is set. Image tabs are tinted with SRC_ATOP, which
     * keeps the image's own alpha shape.
     */
    private void updateTitlesStyle(final int currentPosition) {
        runOnAllTabItemViews(new ViewIndexRunnable() {
            @Override
            public void run(View view, int viewIndex) {
                boolean isSelected = viewIndex == currentPosition;
                int currentColor = (isSelected) ? mSelectedTitleColor : mNonSelectedTitleColor;

                if (view instanceof TextView) {
                    TextView title = (TextView) view;
                    title.setTextColor(currentColor);

                    if (mSelectedTitleBold) {
                        if (isSelected) {
                            title.setTypeface(Typeface.DEFAULT_BOLD);
                        } else {
                            title.setTypeface(Typeface.DEFAULT);
                        }
                    }
                } else if (view instanceof ImageView) {
                    ImageView imageView = (ImageView) view;
                    imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Setting the params height keeps it for later passes, and the direct layout() calls apply
        // it now, because this pass has already placed the gradients at their old height.
        if (changed) {
            // Stretch the gradients to the full height of the tab bar
            mGradientLeft.getLayoutParams().height = getHeight();
            mGradientLeft.layout(mGradientLeft.getLeft(), mGradientLeft.getTop(), mGradientLeft.getRight(), mGradientLeft.getTop() + getHeight());

            mGradientRight.getLayoutParams().height = getHeight();
            mGradientRight.layout(mGradientRight.getLeft(), mGradientRight.getTop(), mGradientRight.getRight(), mGradientRight.getTop() + getHeight());
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which equals ViewPager.SCROLL_STATE_IDLE.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = getTabGroupChildCount();
            // Ignores pages without a tab, e.g. callbacks that arrive before the tabs are
            // populated.
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }

            mSelectedScrollIndex = position;
            mSelectionOffset = positionOffset;

            // Only when idle, e.g. after a jump without a drag, are titles restyled here; during a
            // drag they change in onPageSelected.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                refreshTitleColors();
            }

            invalidate();

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            this.mScrollState = state;
            // Going idle ends the inter-group animation mode so onDraw tracks the tabs again, and
            // brings the selected center tab into view.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mInterGroupTabClick = false;
                scrollToTab(mSelectedIndex);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // For a click across groups, the indicator animates straight from its current bounds
            // to the target tab. It does not sweep past the tabs in between, which onDraw would
            // otherwise trace. A center target is clamped to the visible area between the side
            // groups.
            if (mInterGroupTabClick) {
                View selectedTabView = getTabBarChildAt(position);
                if (selectedTabView == null) {
                    throw new IllegalStateException("selected view is null");
                }
                Assertions.assertTrue(mTabTitleProvider != null);

                int selectedTabGroup = mTabTitleProvider.getTabGroup(position);
                int[] selectedTabCoordinates = new int[2];
                getTitlePositionInWindow(selectedTabView, selectedTabCoordinates);
                if (selectedTabGroup == TAB_GROUP_CENTER) {
                    clampCoordinatesInsideCenterView(selectedTabCoordinates, selectedTabCoordinates[0], selectedTabCoordinates[1]);
                }

                animateIndicator(selectedTabCoordinates[0], selectedTabCoordinates[1]);
            } else {
                scrollToTab(position);
            }

            // Stored only after the branch above, which still needed the previous value.
            mSelectedIndex = position;

            refreshTitleColors();

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(final View v) {
            // The provider is needed to compare the groups of the current and the clicked tab.
            Assertions.assertTrue(mTabTitleProvider != null);
            // Walks all tabs to find the clicked view's global index, which is also its page
            // index.
            runOnAllTabItemViews(new ViewIndexRunnable() {
                @Override
                public void run(View view, int viewIndex) {
                    if (v == view) {
                        int currentTabGroup = mTabTitleProvider.getTabGroup(mSelectedIndex);
                        int targetTabGroup = mTabTitleProvider.getTabGroup(viewIndex);

                        // The flag must be set before setCurrentItem, whose page callbacks read
                        // it.
                        mInterGroupTabClick = currentTabGroup != targetTabGroup;
                        mViewPager.setCurrentItem(viewIndex);
                    }
                }
            });
        }
    }

    /**
     * Returns indicator colors by position, cycling through the array with a modulo; setColors
     * passes a single color, so every tab gets the same one.
     */
    private static class SimpleTabColorizer {
        private int[] mIndicatorColors;
        public final int getIndicatorColor(int position) {
            return mIndicatorColors[position % mIndicatorColors.length];
        }

        void setIndicatorColors(int... colors) {
            mIndicatorColors = colors;
        }
    }

    /**
     * Maps a global index to a group child. With 1 left tab and 3 center tabs, position 0 is
     * left[0], 2 is center[1] and 4 is right[0]. An index past all groups yields null from
     * getChildAt, which callers turn into exceptions.
     */
    private View getTabBarChildAt(int position) {
        int tabGroupLeftChildCount = mTabGroupLeft.getChildCount();
        int tabGroupCenterChildCount = mTabGroupCenter.getChildCount();

        View selectedTabView;
        if (position < tabGroupLeftChildCount) {
            selectedTabView = mTabGroupLeft.getChildAt(position);
        } else if (position >= tabGroupLeftChildCount && position < tabGroupCenterChildCount + tabGroupLeftChildCount) {
            selectedTabView = mTabGroupCenter.getChildAt(position - tabGroupLeftChildCount);
        } else {
            selectedTabView = mTabGroupRight.getChildAt(position - tabGroupLeftChildCount - tabGroupCenterChildCount);
        }

        return selectedTabView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTabTitleProvider == null) return;
        // The indicator is animated separately while switching between tab groups
        if (mInterGroupTabClick) return;

        final int height = getHeight();
        final int tabCount = getTabGroupChildCount();
        // Nothing to draw until tabs exist and the scroll index names one of them.
        if (tabCount==0 || mSelectedScrollIndex >= tabCount) return;

        View selectedTitle = getTabBarChildAt(mSelectedScrollIndex);
        if (selectedTitle == null) {
            throw new IllegalStateException("title is null");
        }
        int color = mTabColorizer.getIndicatorColor(mSelectedScrollIndex);

        getTitlePositionInWindow(selectedTitle, mOnDrawTempCoordinates);
        int selectedTabLeft = mOnDrawTempCoordinates[0];
        int selectedTabRight = mOnDrawTempCoordinates[1];

        // Group of the committed selection, as opposed to the tab currently under the scroll.
        int selectedTabGroup = mTabTitleProvider.getTabGroup(mSelectedIndex);
        int nextTabGroup;
        int nextIndex = -1;

        // Thick colored underline below the current selection
        if (mSelectionOffset > 0f && mSelectedScrollIndex < (tabCount - 1)) {
            nextIndex = mSelectedScrollIndex + 1;

            int nextColor = mTabColorizer.getIndicatorColor(nextIndex);
            if (color != nextColor) {
                // The next color's weight is the offset: at 0.25 it contributes 25 percent.
                color = blendColors(nextColor, color, mSelectionOffset);
            }

            // Draw the selection partway between the tabs
            View nextTitle = getTabBarChildAt(nextIndex);
            if (nextTitle == null) {
                throw new IllegalStateException("next title is null");
            }
            getTitlePositionInWindow(nextTitle, mOnDrawTempCoordinates);
            int nextTitleLeft = mOnDrawTempCoordinates[0];
            int nextTitleRight = mOnDrawTempCoordinates[1];

            // The page being moved toward: the left page when scrolling back below the selection,
            // otherwise the next one.
            int targetTabIndex = (mSelectedScrollIndex < mSelectedIndex) ? mSelectedScrollIndex : nextIndex;
            nextTabGroup = mTabTitleProvider.getTabGroup(targetTabIndex);

            // Keep the part of the indicator moving between a side group and the center group
            // outside the opposite side group
            if ((selectedTabGroup == TAB_GROUP_LEFT && nextTabGroup == TAB_GROUP_CENTER) ||
                    (selectedTabGroup == TAB_GROUP_CENTER) && nextTabGroup == TAB_GROUP_LEFT) {
                nextTitleLeft = Math.max(nextTitleLeft, mTabGroupLeft.getRight());
                nextTitleRight = Math.max(nextTitleRight, mTabGroupLeft.getRight());
            } else if ((selectedTabGroup == TAB_GROUP_RIGHT && nextTabGroup == TAB_GROUP_CENTER) ||
                       (selectedTabGroup == TAB_GROUP_CENTER) && nextTabGroup == TAB_GROUP_RIGHT) {
                selectedTabLeft = Math.min(selectedTabLeft, mTabGroupRight.getLeft());
                selectedTabRight = Math.min(selectedTabRight, mTabGroupRight.getLeft());
            }

            // Linear interpolation: at offset 0.5, with a selected left edge of 100 and a next
            // left edge of 300, the result is 200.
            selectedTabLeft = (int) (mSelectionOffset * nextTitleLeft + (1.0f - mSelectionOffset) * selectedTabLeft);
            selectedTabRight = (int) (mSelectionOffset * nextTitleRight + (1.0f - mSelectionOffset) * selectedTabRight);
        }

        // With no next page (nextIndex is -1), the target is the scroll index itself.
        int targetTabIndex = ((nextIndex == -1) || (mSelectedScrollIndex < mSelectedIndex)) ? mSelectedScrollIndex : nextIndex;
        nextTabGroup = mTabTitleProvider.getTabGroup(targetTabIndex);
        // Within the center group, the indicator is trimmed to the visible region so a partly
        // scrolled-out tab does not extend it under the side groups.
        if (selectedTabGroup == TAB_GROUP_CENTER && nextTabGroup == TAB_GROUP_CENTER) {
            clampCoordinatesInsideCenterView(mOnDrawTempCoordinates, selectedTabLeft, selectedTabRight);
            selectedTabLeft = mOnDrawTempCoordinates[0];
            selectedTabRight = mOnDrawTempCoordinates[1];
        }

        // A strip of the configured thickness along the bottom edge of the bar.
        mIndicatorView.layout(selectedTabLeft, (int) (height - mSelectedIndicatorThickness), selectedTabRight, height);
        mIndicatorView.setBackgroundColor(color);
    }

    /**
     * Limits the edges to the span between the left group's right edge and the right group's left
     * edge.
     */
    private void clampCoordinatesInsideCenterView(int[] coordinates, int left, int right) {
        coordinates[0] = Math.max(left, mTabGroupLeft.getRight());
        coordinates[1] = Math.min(right, mTabGroupRight.getLeft());
    }

    /**
     * Output is the content span within the padding: at window x 100, with paddings of 32 and a
     * width of 200, it is [132, 268].
     */
    private static void getTitlePositionInWindow(View title, int[] outCoordinates) {
        title.getLocationInWindow(outCoordinates);
        outCoordinates[0] += title.getPaddingLeft(); // Ignore padding
        outCoordinates[1] = outCoordinates[0] + title.getWidth() - title.getPaddingRight() - title.getPaddingLeft(); // Ignore padding
    }

    /**
     * Redraws whenever the center scroll view scrolls, so the indicator follows its tabs.
     */
    @Override
    public void onScrollChanged() { invalidate(); }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // Brings the current page's tab into view once the bar is attached.
            scrollToTab(mViewPager.getCurrentItem());
        }
        // Removing before adding keeps exactly one registration on the observer current at attach
        // time.
        mTabGroupCenterScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
        mTabGroupCenterScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

    private void scrollToTab(int tabIndex) {
        if (mTabTitleProvider == null) {
            throw new IllegalStateException("Tab title provider not set");
        }

        int tabStripChildCount = getTabGroupChildCount();
        int tabGroup = mTabTitleProvider.getTabGroup(tabIndex);
        // Only center tabs can be scrolled out of view, since the side groups expand to fit their
        // content.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex > tabStripChildCount || tabGroup != TAB_GROUP_CENTER) {
            return;
        }

        // Visibility management is only required in center group as other two groups fully expand to fit their content
        View selectedChild = getTabBarChildAt(tabIndex);

        if (selectedChild != null) {
            // Child edges are in the center group's content coordinates and are compared with the
            // visible window from scrollX to scrollX plus the width.
            boolean outsideOnTheRight = selectedChild.getRight() > (mTabGroupCenterScrollView.getScrollX() + mTabGroupCenterScrollView.getWidth());
            boolean outsideOnTheLeft = selectedChild.getLeft() < mTabGroupCenterScrollView.getScrollX();
            if (outsideOnTheRight || outsideOnTheLeft) {
                // Centers the tab: with a 400px viewport, a tab at 900 and 100px wide gives 900 -
                // 200 + 50 = 750.
                int targetScrollX = selectedChild.getLeft() - mTabGroupCenterScrollView.getWidth() / 2 + selectedChild.getWidth() / 2;
                ObjectAnimator animator = ObjectAnimator.ofInt(mTabGroupCenterScrollView, "scrollX", targetScrollX);
                animator.setDuration(ANIMATION_DURATION);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
            }
        }
    }

    /**
     * Mixes each channel linearly, giving color1 the weight ratio; alpha is dropped, so the result
     * is always opaque.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Animates from the indicator's current bounds, which onDraw leaves alone while
     * mInterGroupTabClick is set; the bar height is captured once at the start.
     */
    private void animateIndicator(int left, int right) {
        final int height = getHeight();
        ValueAnimator animator = new ValueAnimator();
        PropertyValuesHolder leftPropertyHolder = PropertyValuesHolder.ofInt("left", mIndicatorView.getLeft(), left);
        PropertyValuesHolder rightPropertyHolder = PropertyValuesHolder.ofInt("right", mIndicatorView.getRight(), right);
        animator.setValues(leftPropertyHolder, rightPropertyHolder);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int l = (int) animation.getAnimatedValue("left");
                int r = (int) animation.getAnimatedValue("right");
                mIndicatorView.layout(l, (int) (height - mSelectedIndicatorThickness), r, height);
            }
        });
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * getTitleView is called once per page during population, while getTabGroup is called
     * repeatedly from drawing, scrolling and clicks, so it must return the same group for a given
     * index every time.
     */
    public interface TabTitleProvider {
        View getTitleView(int tabIndex);

        @TabGroup
        int getTabGroup(int tabIndex);
    }

    /**
     * Source-retained marker that lets lint check tab group values against the three constants.
     */
    @IntDef(value = { TAB_GROUP_LEFT, TAB_GROUP_CENTER, TAB_GROUP_RIGHT })
    @Retention(RetentionPolicy.SOURCE)
    public @interface TabGroup {}
}
