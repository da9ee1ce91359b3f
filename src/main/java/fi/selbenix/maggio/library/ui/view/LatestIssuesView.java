/*
 * Lays out a grid of issue covers, each with its title below, and sizes the covers so that those
 * in one row share a height and fill the row's width. setIssues inflates one child per issue and
 * keeps a view holder for each issue uri. onMeasure then picks the column and row counts and the
 * size of each cover, and onLayout places the children from those sizes and starts loading the
 * cover images. onMeasure must run before onLayout, because onLayout reads mColumnCount, mRowCount
 * and both size lists, which only onMeasure fills. A click on a child goes to the Listener with
 * the issue found through the child's tag.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.ui.DatabaseIssue;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.reader.util.DisplayResolution;
import fi.selbenix.richiekit.IntSize;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LatestIssuesView extends ViewGroup implements View.OnClickListener, IssueViewHolderProvider {
    /**
     * Source retention keeps these values only as a compile-time check; any other int makes
     * measuring throw IllegalStateException.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FILL_WIDTH, REDUCED_HEIGHT, FILL_WIDTH_EXTRA_HEIGHT, LESS_REDUCED_HEIGHT})
    public @interface LayoutPriority {}
    public static final int FILL_WIDTH = 0;
    public static final int REDUCED_HEIGHT = 1;
    public static final int FILL_WIDTH_EXTRA_HEIGHT = 2;
    public static final int LESS_REDUCED_HEIGHT = 3;

    public interface Listener {
        void onIssueClicked(DatabaseIssue issue, View coverView);
    }

    /**
     * Height in dp reserved under each cover for its title; onLayout and calculateTotalHeight both
     * add it, so the two must agree.
     */
    private static final int SPACE_FOR_TITLE_DP = 23;
    /**
     * Widths in dp, after margins, at which the column tables step up; anything below 450 falls in
     * the smallest bucket.
     */
    private static final int WIDTH_DP_LOW    = 450;
    private static final int WIDTH_DP_MEDIUM = 800;
    private static final int WIDTH_DP_HIGH   = 1100;
    /**
     * Height-to-width ratio above which a portrait screen counts as narrow in LESS_REDUCED_HEIGHT
     * mode.
     */
    private static final float NARROW_ASPECT_RATIO_LIMIT = 1.4f;

    /**
     * Keyed by issue uri, so an issue that repeats an earlier uri replaces that entry.
     */
    private final Map<Uri, IssueViewHolder> mIssueViewHolders = new HashMap<>();

    /**
     * Pixel sizes for the current orientation, one per issue in list order, so index i matches the
     * i-th child view.
     */
    private List<IntSize> mCoverSizes;
    /**
     * Sizes for the other orientation, handed to image loading with the current ones; equals
     * mCoverSizes when the height is constrained.
     */
    private List<IntSize> mAlternateCoverSizes;
    private int mColumnCount;
    private int mRowCount;
    private List<DatabaseIssue> mIssues;
    private List<View> mIssueViews;
    private LayoutInflater mInflater;
    private int mGravity = Gravity.CENTER_HORIZONTAL;

    private @LayoutPriority int mLayoutPriority = FILL_WIDTH;

    /**
     * Captured once in the constructor and used as the container size by the orientation-dependent
     * column rules.
     */
    private final IntSize mPortraitSize;
    private final IntSize mLandscapeSize;

    private Listener mListener;

    private int mIssuesTitleColor;

    public LatestIssuesView(@NonNull Context context) {
        this(context, null);
    }

    public LatestIssuesView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mIssuesTitleColor = ContextCompat.getColor(context, R.color.m_card_issue_text_title);
        mInflater = LayoutInflater.from(getContext());
        DisplayResolution displayResolution = ImageLoading.displayResolution(context);
        mPortraitSize = new IntSize(displayResolution.portraitScreenWidth, displayResolution.portraitScreenHeight);
        mLandscapeSize = new IntSize(displayResolution.landscapeScreenWidth, displayResolution.landscapeScreenHeight);
    }

    //region public methods

    public void setIssues(@NonNull List<DatabaseIssue> issues) {
        // Old holders and children are dropped before new ones are inflated, so a lookup by uri
        // never returns a view from an earlier list.
        mIssues = issues;
        mIssueViewHolders.clear();
        removeAllViews();
        createViews();
        // Column count and cover sizes depend on the issue list, so the new children need a fresh
        // measure.
        requestLayout();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        requestLayout();
    }

    public void setLayoutPriority(@LayoutPriority int layoutPriority) {
        mLayoutPriority = layoutPriority;
        requestLayout();
    }

    public void setIssuesTitleColor(@ColorInt int color) {
        mIssuesTitleColor = color;
        // Children created later read the color from the field in createViews; this loop only
        // updates children that already exist.
        if (mIssueViews != null) {
            for (View view : mIssueViews) {
                ((TextView) view.findViewById(R.id.m_name)).setTextColor(color);
            }
        }
        invalidate();
    }

    //endregion

    //region overrides

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // With no issues or no children there is nothing to show, so the view collapses to zero
        // height.
        if (mIssues == null || mIssueViews == null || mIssueViews.size() == 0) {
            setMeasuredDimension(measuredWidth, 0);
            return;
        }

        // When the parent sets no height limit, the grid is sized from the whole display and grows
        // as tall as its rows need.
        if (heightMode == MeasureSpec.UNSPECIFIED) {

            IntSize displaySize = ImageLoading.displaySize(getContext());

            int horizontalMargin = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
            // Takes off the horizontal margin twice on each side; a 16 dp margin at density 3
            // removes 192 px.
            int margins = 2 * horizontalMargin * 2;

            int mainDisplayWidth = Math.max(displaySize.width, displaySize.height) - margins;
            int alternateDisplayWidth = Math.min(displaySize.width, displaySize.height) - margins;

            // The display's longer side is used as the landscape width, so the current and
            // alternate widths just swap with orientation.
            boolean isPortrait = displaySize.width < displaySize.height;

            int availableWidth = isPortrait ? alternateDisplayWidth : mainDisplayWidth;
            int alternateWidth = isPortrait ? mainDisplayWidth : alternateDisplayWidth;

            // The column rules compare dp, so pixels are divided by density; e.g. a 1080 px
            // portrait width at density 3 leaves 888 px, which is 296 dp and gives 2 columns in
            // FILL_WIDTH.
            int effectiveWidth = (int) (availableWidth / getContext().getResources().getDisplayMetrics().density);
            IntSize availableSize = isPortrait ? mPortraitSize : mLandscapeSize;

            mColumnCount = calculateNumColumnsForEffectiveWidth(effectiveWidth, mLayoutPriority, availableSize);
            // Rounded up so that a partly filled last row still counts; 5 issues in 2 columns give
            // 3 rows.
            mRowCount = (int) Math.ceil((float) mIssues.size() / mColumnCount);

            mCoverSizes = calculateCoverSizes(availableWidth, mColumnCount, mRowCount, mIssues, getContext());

            // Calculate sizes for alternate width and orientation

            int effectiveWidthAlternate = (int) (alternateWidth / getContext().getResources().getDisplayMetrics().density);
            IntSize alternateSize = isPortrait ? mLandscapeSize : mPortraitSize;

            // Repeats the calculation for the other orientation, so each cover has a size for both
            // orientations to pass to image loading.
            int columnCountAlternate = calculateNumColumnsForEffectiveWidth(effectiveWidthAlternate, mLayoutPriority, alternateSize);
            int rowsCountAlternate = (int) Math.ceil((float) mIssues.size() / columnCountAlternate);

            mAlternateCoverSizes = calculateCoverSizes(alternateWidth, columnCountAlternate, rowsCountAlternate, mIssues, getContext());

            // Only the current orientation's sizes decide the height.
            int totalHeight = calculateTotalHeight(mRowCount, mColumnCount, mCoverSizes, getContext());
            setMeasuredDimension(measuredWidth, totalHeight);

        } else {
            // With a fixed height, all issues go into a single row across the measured width, and
            // the parent's height is kept as given.
            mColumnCount = mIssues.size();
            mRowCount = 1;
            mCoverSizes = calculateCoverSizes(measuredWidth, mColumnCount, mRowCount, mIssues, getContext());
            mAlternateCoverSizes = mCoverSizes;
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Nothing can be placed until setIssues has made children and onMeasure has set the
        // counts.
        if (mIssueViews == null || mIssueViews.size() == 0 || mColumnCount == 0 || mRowCount == 0) {
            return;
        }

        int availableSpace = r - l;

        int xOffset = 0;
        int yOffset = 0;

        int spaceBetweenViews = (int) getContext().getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
        // Rows are twice the horizontal gap apart, the same rule calculateTotalHeight uses.
        int spaceBetweenRows = spaceBetweenViews * 2;

        int spaceForTitle = (int) (SPACE_FOR_TITLE_DP * getContext().getResources().getDisplayMetrics().density);

        for (int row = 0; row < mRowCount; row++) {

            // Children in this row: mColumnCount for a full row, possibly fewer for the last one.
            int maxIndex = Math.min(mIssueViews.size() - mColumnCount * row, mColumnCount);

            // Only a short row is centered; full rows start at x 0 because their covers already
            // fill the width.
            boolean centerShortRow = mGravity == Gravity.CENTER_HORIZONTAL && maxIndex < mColumnCount;

            int horizontalSpacingBetweenViews = spaceBetweenViews;

            if (centerShortRow) {
                int maxWidth = 0;
                for (int i = row * mColumnCount; i < row * mColumnCount + maxIndex; i++) {
                    maxWidth += mCoverSizes.get(i).width;
                }

                // Space left over when this row's covers sit at the normal gap.
                int remainingSpace = (availableSpace - (maxWidth + (maxIndex - 1) * horizontalSpacingBetweenViews));

                if (maxIndex > 1) {
                    // The gap becomes the smaller of the average cover width and the leftover
                    // split into maxIndex + 1 parts. Example: width 900, two 200 px covers and a
                    // 10 px gap leave 490; the gap is min(100, 163) = 100, the row starts at (490
                    // - 100) / 2 = 195, and the covers sit at 195 and 495.
                    horizontalSpacingBetweenViews = (int) Math.min((float) maxWidth / maxIndex, (float) remainingSpace / (maxIndex + 1));
                } else {
                    // A single cover gets no gap and is centered by the offset below.
                    horizontalSpacingBetweenViews = 0;
                }

                xOffset = (remainingSpace - horizontalSpacingBetweenViews) / 2;
            }

            for (int col = 0; col < mColumnCount; col++) {
                int index = mColumnCount * row + col;

                if (index >= mIssueViews.size()) {
                    break;
                }

                IntSize thumbnailSize = mCoverSizes.get(index);
                IntSize alternateSize = mAlternateCoverSizes.get(index);
                View view = mIssueViews.get(index);

                ImageView imageView = (ImageView) view.findViewById(R.id.m_image);
                // The image view takes the exact cover size before the child is measured, so the
                // cell matches the computed size.
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = thumbnailSize.width;
                layoutParams.height = thumbnailSize.height;
                imageView.setLayoutParams(layoutParams);
                // Each cell is the cover size plus the title strip below it.
                view.measure(thumbnailSize.width, thumbnailSize.height + spaceForTitle);
                view.layout(xOffset, yOffset, xOffset + thumbnailSize.width, yOffset + thumbnailSize.height + spaceForTitle);


                xOffset += thumbnailSize.width + horizontalSpacingBetweenViews;

                DatabaseIssue issue = mIssues.get(index);

                // Passes both orientation sizes, plus what maximumSizeForCoverThumbnail returns
                // for the issue's own cover size, to load into this image view.
                ImageLoading.loadCoverImages(thumbnailSize,
                                             alternateSize,
                                             ImageLoading.maximumSizeForCoverThumbnail(getContext(), issue.getCoverImageSize()),
                                             issue.getCoverImageUrl(), imageView);
            }

            // Each row starts again at the left edge.
            xOffset = 0;
            // The first cover's height stands for the whole row, since calculateCoverSizes gives
            // every cover in a row about the same height.
            yOffset += mCoverSizes.get(row * mColumnCount).height + spaceForTitle + spaceBetweenRows;
        }
    }

    //endregion

    //region OnClickListener implementation

    @Override
    public void onClick(View v) {
        // The tag is the issue's position in mIssues, set in createViews.
        int issueNum = (int) v.getTag();

        if (mListener != null && mIssues != null) {
            // Hands the listener the cover image view, not the whole cell.
            mListener.onIssueClicked(mIssues.get(issueNum), v.findViewById(R.id.m_image));
        }
    }

    //endregion

    //region IssueViewHolderProvider implementation

    @Override
    public IssueViewHolder getIssueViewHolder(Uri uri) {
        // Returns null before setIssues has been called, or for a uri with no entry.
        return mIssues == null ? null : mIssueViewHolders.get(uri);
    }

    //endregion

    //region private methods

    private void createViews() {
        // A missing or empty list leaves mIssueViews null, which onMeasure and onLayout treat as
        // nothing to show.
        if (mIssues == null || mIssues.size() == 0) {
            mIssueViews = null;
            return;
        }

        int count = mIssues.size();

        mIssueViews = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            DatabaseIssue issue = mIssues.get(i);

            // A null entry gets no child.
            if (issue == null) {
                continue;
            }

            // Inflated against this view for its layout params, but attached by the addView below.
            View view = mInflater.inflate(R.layout.m_issue_view, this, false);
            TextView textView = (TextView) view.findViewById(R.id.m_name);
            textView.setText(issue.getName());
            textView.setTextColor(mIssuesTitleColor);

            mIssueViews.add(view);
            addView(view);
            mIssueViewHolders.put(issue.uri, new IssueViewHolder(view));
            // The tag is the index in mIssues, not in mIssueViews, so onClick can fetch the issue
            // directly.
            view.setTag(i);
            view.setClickable(true);
            view.setOnClickListener(this);
        }
    }

    //endregion

    //region static methods

    /**
     * Calculate size of individual covers.
     *
     * @param width       Available layout width
     * @param columns     Number of columns
     * @param rows        Number of rows
     * @param issues      List of issues
     * @param context     Context needed for reading resources
     * @return            List of IntSize objects representing calculated sizes of individual cover images
     */
    private static List<IntSize> calculateCoverSizes(int width, int columns, int rows, List<DatabaseIssue> issues, Context context) {
        List<IntSize> sizes;

        if (issues == null) {
            sizes = new ArrayList<>();
        } else {

            sizes = new ArrayList<>(issues.size());
            int spaceBetweenViews = (int) context.getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
            // Width each cover would get if all columns were equal; width 900, 3 columns and a 30
            // px gap give (900 - 60) / 3 = 280.
            int targetCoverWidth = (int) ((float) (width - (columns - 1) * spaceBetweenViews) / columns);

            int maxNormalizedHeight = 0;

            for (DatabaseIssue issue : issues) {
                int normalizedHeight = (int) Math.floor((float) (issue.getCoverImageSize().height * targetCoverWidth) / issue.getCoverImageSize().width);
                // The tallest height any cover reaches when scaled to the target width; it is a
                // common height used only to compare widths.
                maxNormalizedHeight = Math.max(maxNormalizedHeight, normalizedHeight);
            }

            for (int row = 0; row < rows; row++) {
                int normalizedWidthSum = 0;
                int issuesInRowCount = 0;

                for (int col = 0; col < columns; col++) {
                    int calculatedIndex = row * columns + col;
                    if (calculatedIndex < issues.size()) {
                        DatabaseIssue issue = issues.get(calculatedIndex);
                        // This cover's width at the common height, so widths in a row are shared
                        // in proportion to each cover's width-to-height ratio.
                        int normalizedWidth = (int) ((float) (issue.getCoverImageSize().width * maxNormalizedHeight) / issue.getCoverImageSize().height);
                        normalizedWidthSum += normalizedWidth;
                        issuesInRowCount++;
                    } else {
                        break;
                    }
                }

                // Empty slots in a short row still reserve one target width each, so a last row
                // with fewer covers is not stretched.
                int maxAvailableWidth = width - (columns - 1) * spaceBetweenViews - (columns - issuesInRowCount) * targetCoverWidth;

                for (int col = 0; col < columns; col++) {
                    int calculatedIndex = row * columns + col;

                    if (calculatedIndex < issues.size()) {
                        DatabaseIssue issue = issues.get(calculatedIndex);
                        int normalizedWidth = (int) ((float) (issue.getCoverImageSize().width * maxNormalizedHeight) / issue.getCoverImageSize().height);

                        // Example with the 280 target: covers 200x300 and 300x300 in a two-cover
                        // row have a common height of 420 and widths of 280 and 420, with 900 - 60
                        // - 280 = 560 available, so they get about 224 and 336 px.
                        int coverWidth = (int) Math.ceil(((float) normalizedWidth / normalizedWidthSum) * maxAvailableWidth);
                        // Height follows the cover's own ratio, and since widths track
                        // width/height, every cover in the row ends near the same height; in the
                        // example both are about 336 px tall.
                        int coverHeight = (int) Math.ceil(((float) coverWidth * issue.getCoverImageSize().height) / issue.getCoverImageSize().width);
                        sizes.add(new IntSize(coverWidth, coverHeight));
                    } else {
                        break;
                    }
                }
            }
        }

        return sizes;
    }

    private static int calculateNumColumnsForEffectiveWidth(int width, @LayoutPriority int layoutPriority, IntSize containerSize) {
        int columnCount;

        // An unknown priority throws IllegalStateException.
        switch (layoutPriority) {
            case FILL_WIDTH:
                columnCount = calculateNumColumnsForFillWidthMode(width);
                break;
            case REDUCED_HEIGHT:
                columnCount = calculateNumColumnsForReducedHeightMode(width);
                break;
            case FILL_WIDTH_EXTRA_HEIGHT:
                columnCount = calculateNumColumnsForFillWidthModeExtraHeight(width, containerSize);
                break;
            case LESS_REDUCED_HEIGHT:
                columnCount = calculateNumColumnsForLessReducedHeightMode(width, containerSize);
                break;
            default:
                throw new IllegalStateException("Unsuported LayoutPriority");
        }

        return columnCount;
    }

    private static int calculateNumColumnsForFillWidthMode(int width) {
        int columnCount;

        // Width is in dp here; the 450, 800 and 1100 steps give 2, 3, 4 or 5 columns.
        if (width < WIDTH_DP_LOW) {
            columnCount = 2;
        } else if (width < WIDTH_DP_MEDIUM) {
            columnCount = 3;
        } else if (width < WIDTH_DP_HIGH) {
            columnCount = 4;
        } else {
            columnCount = 5;
        }

        return columnCount;
    }

    private static int calculateNumColumnsForReducedHeightMode(int width) {
        int columnCount;

        // Same steps as fill-width mode but more, smaller covers: 3, 5, 6 or 7 columns.
        if (width < WIDTH_DP_LOW) {
            columnCount = 3;
        } else if (width < WIDTH_DP_MEDIUM) {
           columnCount = 5;
        } else if (width < WIDTH_DP_HIGH) {
            columnCount = 6;
        } else {
            columnCount = 7;
        }

        return columnCount;
    }

    private static int calculateNumColumnsForFillWidthModeExtraHeight(int width, IntSize containerSize) {
        // Narrow widths and a missing container size fall back to the fill-width table.
        if (containerSize == null || width < WIDTH_DP_LOW) {
            return calculateNumColumnsForFillWidthMode(width);
        }

        // Landscape keeps the fill width columns, portrait uses two columns

        int widthContainerSize = containerSize.width;
        int heightContainerSize = containerSize.height;

        // A container wider than it is tall counts as landscape.
        if (widthContainerSize > heightContainerSize) {
            return calculateNumColumnsForFillWidthMode(width);
        }

        // A portrait container at 450 dp or more stays at two columns.
        return 2;
    }

    private static int calculateNumColumnsForLessReducedHeightMode(int width, IntSize containerSize) {
        // Narrow widths and a missing container size fall back to the reduced-height table.
        if (containerSize == null || width < WIDTH_DP_LOW) {
            return calculateNumColumnsForReducedHeightMode(width);
        }

        // Landscape keeps the reduced height columns, portrait picks by aspect ratio

        int widthContainerSize = containerSize.width;
        int heightContainerSize = containerSize.height;

        if (widthContainerSize > heightContainerSize) {
            return calculateNumColumnsForReducedHeightMode(width);
        }

        // E.g. a 1080x1920 portrait screen gives 1.78, above the limit, so 3 columns; 1536x2048
        // gives 1.33, so 5.
        float portraitAspectRatio = (float) heightContainerSize / widthContainerSize;
        boolean narrowPortrait = portraitAspectRatio > NARROW_ASPECT_RATIO_LIMIT;

        // Narrow portrait screens get fewer columns

        if (narrowPortrait) {
            return 3;
        }

        return 5;
    }

    private static int calculateTotalHeight(int rows, int columns, List<IntSize> coverSizes, Context context) {
        int spaceBetweenViews = (int) context.getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
        int spaceBetweenRows = spaceBetweenViews * 2;

        int spaceForTitle = (int) (SPACE_FOR_TITLE_DP * context.getResources().getDisplayMetrics().density);

        int totalHeight = 0;

        // Adds the first cover's height in each row plus the title space, matching how onLayout
        // moves down between rows.
        for (int i = 0; i < rows; i++) {
            int index = i * columns;
            totalHeight += coverSizes.get(index).height + spaceForTitle;
        }

        // Gaps go only between rows; rows is at least 1 here because onMeasure returns early for
        // an empty list.
        totalHeight += ((rows - 1) * spaceBetweenRows);

        return totalHeight;
    }

    //endregion
}
