/*
 * Shows the latest issue as a cover image with a centred title, an ellipsized description, an
 * optional no-access label and a set of action buttons. The interactor supplies the buttons and
 * the label text. setIssue stores the issue, fills the texts, hands the issue to the interactor
 * and requests a layout. The interactor answers through onViewModelUpdate, which rebuilds the
 * buttons and the label. onMeasure computes cover sizes for both orientations and picks a layout
 * type, caching them in fields that onLayout reads, so each layout relies on a preceding measure.
 * Compact portrait stacks everything under the cover, while wide puts the text beside the cover
 * and bottom-aligns the buttons.
 */
package fi.selbenix.maggio.library.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.DatabaseIssue;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.IntSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Both constructors require an interactor, so the view is built in code rather than inflated from
 * XML.
 */
@SuppressLint("ViewConstructor")
public class LatestIssueView extends FrameLayout implements LatestIssueViewInteractor.LatestIssueViewInteractorViewModelListener  {

    /**
     * These are the two values that calculateLayoutType returns and that mLayoutType holds between
     * measure and layout.
     */
    private static final int WIDE = 0;
    private static final int PORTRAIT_COMPACT = 1;

    /**
     * The dp sizes are turned into pixels at each use with Helpers.convertDpToPixels, so they
     * follow the display density.
     */
    private final int BUTTONS_VERTICAL_SPACING_DP = 8;
    private final int BUTTON_HEIGHT_DP = 48;
    private final int MAX_BUTTON_WIDTH_DP = 320;
    private final int BUTTON_PADDING_DP = 21;
    private final int BUTTON_MARGIN_DP = 14;

    /* PORTRAIT_COMPACT values */
    private final int PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP = 8;
    /**
     * In compact portrait the title gets a band of fixed height, measured EXACTLY, whatever the
     * length of its text.
     */
    private final int PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP = 46;
    private final int PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP = 19;
    private final int PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP = 15;
    /**
     * This caps the description through an AT_MOST measure in onMeasure; a longer text is cut
     * short by the max-lines observer and the end ellipsis.
     */
    private final int PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP = 115;
    private final int PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP = 17;

    /* WIDE values */
    private final int WIDE_TITLE_TEXT_SIZE_SP= 24;
    private final int WIDE_DESCRIPTION_TEXT_SIZE_SP = 18;
    /**
     * In wide layout the description is inset by these paddings inside the column to the right of
     * the cover.
     */
    private final int WIDE_DESCRIPTION_VERTICAL_PADDING_DP = 8;
    private final int WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP = 17;

    private
    @NonNull
    final LocaleContext mLocaleContext;
    private Context mContext;
    private DatabaseIssue mIssue;
    private UserProfile mUserProfile;
    private
    @NonNull
    final ColorsConfiguration mColorsConfiguration;
    /**
     * The interactor receives the issue and the cover clicks, and calls back onViewModelUpdate
     * with the button models.
     */
    private final LatestIssueViewInteractor mInteractor;
    private View mIssueView;
    private TextView mTitle;
    private TextView mIssueDescription;
    private TextView mNoIssueAccessLabel;
    /**
     * This list mirrors the button children added by createButtons, so the next update can remove
     * exactly those views.
     */
    private List<Button> mButtons;

    //cached values for layout type and cover image sizes
    private int mLayoutType;
    /**
     * onMeasure writes these sizes in place through IntSize.scaleSizeToMaxSize and onLayout reads
     * them; setupSubviews creates them as 0x0.
     */
    private IntSize mPortraitCoverSize;
    private IntSize mLandscapeCoverSize;
    private IntSize mMaxCoverSize;
    /**
     * Set by setIssue and cleared by onLayout, so a new issue loads its cover on the next layout
     * even when the bounds stay the same.
     */
    private boolean mCoverImagePending;


    public LatestIssueView(Context context, LatestIssueViewInteractor interactor) {
        this(context, interactor, null);
    }

    public LatestIssueView(Context context, LatestIssueViewInteractor interactor, AttributeSet attrs) {
        super(context, attrs);
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mContext = context;
        mInteractor = interactor;
        // The view registers as listener before its subviews exist, so button updates land in the
        // fields set up below.
        mInteractor.setViewModelListener(this);
        mUserProfile = UserProfile.newInstance(context);
        mColorsConfiguration = mUserProfile.getColorsConfiguration();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The view is inflated without attaching and is added as a child later in setupSubviews,
        // in a fixed order with the text views.
        mIssueView = inflater.inflate(R.layout.m_issue_view, this, false);

        mTitle = new TextView(mContext);
        mIssueDescription = new TextView(mContext);

        mNoIssueAccessLabel = new TextView(mContext);
        // The label's height is computed from this text size through UIUtils.getTextHeight, both
        // in onMeasure and in layout.
        mNoIssueAccessLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
        mNoIssueAccessLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mButtons = new ArrayList<>();

        setBackgroundColor(mColorsConfiguration.getLatestIssueBackground());

        setupSubviews();
    }

    /**
     * The texts are set before the interactor gets the issue, and the cover flag is raised before
     * requestLayout, so the next pass measures the new text and reloads the cover.
     */
    public void setIssue(DatabaseIssue issue) {
        mIssue = issue;
        setIssueData();
        mInteractor.setIssue(issue);
        mCoverImagePending = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The width is taken from the spec whatever its mode, and the view fills it.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // With no issue the view has zero height, and onLayout returns early for the same reason.
        if (mIssue == null) {
            setMeasuredDimension(width, 0);
            return;
        }

        IntSize  displaySize = ImageLoading.displaySize(getContext());
        int smallerSide = Math.min(displaySize.width, displaySize.height);
        int largerSide = Math.max(displaySize.width, displaySize.height);
        // Layout types for both orientations come from the display size, not from this view's
        // width, so both cover sizes are ready before a rotation.
        int portraitLayoutType = calculateLayoutType(smallerSide, largerSide);
        int landscapeLayoutType = calculateLayoutType(largerSide, smallerSide);

        int padding = (int)getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
        // With padding 32 px on a 1080x1920 display, the portrait cover may be at most 952 px wide
        // and 1664 px high.
        int maxPortraitCoverWidth = smallerSide - 4 * padding;
        int maxPortraitCoverHeight = largerSide - 8 * padding;

        int maxLandscapeCoverWidth = largerSide - 4 * padding;
        int maxLandscapeCoverHeight = smallerSide - 10 * padding;

        IntSize coverImageSize = mIssue.getCoverImageSize();

        int coverWidthScale;
        // In wide layout the cover takes 60% of the maximum width (952 becomes 571), which leaves
        // room for the text column.
        if(portraitLayoutType == WIDE) {
            coverWidthScale = (int)(maxPortraitCoverWidth * 0.6);
        } else {
            coverWidthScale = maxPortraitCoverWidth;
        }
        // A copy is taken so the shared mMaxCoverSize is not changed by setSize.
        IntSize maxSize = mMaxCoverSize.copy();
        maxSize.setSize(coverWidthScale, maxPortraitCoverHeight);
        IntSize.scaleSizeToMaxSize(coverImageSize, maxSize, mPortraitCoverSize);

        int landscapeCoverWidthScale;
        if(landscapeLayoutType == WIDE) {
            landscapeCoverWidthScale = (int)(maxLandscapeCoverWidth * 0.6);
        } else {
            landscapeCoverWidthScale = maxLandscapeCoverWidth;
        }
        maxSize = mMaxCoverSize.copy();
        maxSize.setSize(landscapeCoverWidthScale, maxLandscapeCoverHeight);
        IntSize.scaleSizeToMaxSize(coverImageSize, maxSize, mLandscapeCoverSize);


        // A square display counts as landscape here, as it does in onLayout.
        boolean isPortrait = (displaySize.width < displaySize.height);
        IntSize coverSize;
        if(isPortrait) {
            coverSize = mPortraitCoverSize;
        } else {
            coverSize = mLandscapeCoverSize;
        }
        mLayoutType = calculateLayoutType(displaySize.width, displaySize.height);

        int height;
        switch (mLayoutType) {
            case WIDE:
                // In wide layout the text and buttons sit beside the cover, so only the cover plus
                // top and bottom padding sets the height.
                height = coverSize.height + padding * 2;
                break;

            // The compact height is the sum, from top to bottom, of the cover, the title band, the
            // description, the no-access label and the buttons.
            case PORTRAIT_COMPACT: {

                int titleSizeHeight = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);
                int descriptionHeight = 0;
                if(!TextUtils.isEmpty(mIssue.getDescription())) {
                    int maxDescriptionHeight = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP);
                    mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP);
                    // The description is measured here only; onLayoutPortraitCompact reuses this
                    // measured height instead of measuring again.
                    mIssueDescription.measure(MeasureSpec.makeMeasureSpec(coverWidthScale, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(maxDescriptionHeight, MeasureSpec.AT_MOST));

                    descriptionHeight = mIssueDescription.getMeasuredHeight();
                    descriptionHeight += (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
                }

                int buttonsWidth = getButtonWidth(width);
                int buttonInnerMagin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);

                int noAccessToIssueHeight = 0;
                // An empty label adds no height, which matches the layout code that skips the
                // label when it is empty.
                if(!TextUtils.isEmpty(mNoIssueAccessLabel.getText()))
                    noAccessToIssueHeight = UIUtils.getTextHeight(mNoIssueAccessLabel.getText().toString(), buttonsWidth - buttonInnerMagin * 2,
                            mNoIssueAccessLabel.getTextSize(), mNoIssueAccessLabel.getTypeface()) + buttonInnerMagin * 2;

                // The total starts with the top spacing, and every button adds its height plus the
                // gap that follows it, the last button included.
                int buttonsHeight = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);
                int buttonSpace = (int)Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
                for(Button button : mButtons) {
                    int buttonHeight = getButtonHeight(buttonsWidth, buttonInnerMagin, button);
                    buttonsHeight += buttonHeight + buttonSpace;
                }

                height = coverSize.height + padding * 2 + titleSizeHeight + descriptionHeight
                        + noAccessToIssueHeight + buttonsHeight;
                break;
            }
            default:
                // Only reached if mLayoutType holds a value calculateLayoutType never returns.
                throw new IllegalStateException("unknown layout type: " + mLayoutType);
        }

        // The image's layout params are set to the chosen cover size before mIssueView is measured
        // at exactly that size.
        ImageView imageView = (ImageView) mIssueView.findViewById(R.id.m_image);
        ViewGroup.LayoutParams imageLayout = imageView.getLayoutParams();
        imageLayout.width = coverSize.width;
        imageLayout.height = coverSize.height;
        imageView.setLayoutParams(imageLayout);
        mIssueView.measure(MeasureSpec.makeMeasureSpec(coverSize.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coverSize.height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // nothing to lay out until an issue has been set
        if (mIssue == null) {
            return;
        }
        IntSize  displaySize = ImageLoading.displaySize(getContext());
        boolean isPortrait = displaySize.width < displaySize.height;
        IntSize coverSize;
        if(isPortrait) {
            coverSize = mPortraitCoverSize;
        } else {
            coverSize = mLandscapeCoverSize;
        }
        // The cover size for the other orientation is passed to the image loader together with the
        // current size.
        IntSize alternativeSize;
        if(isPortrait) {
            alternativeSize = mLandscapeCoverSize;
        } else {
            alternativeSize = mPortraitCoverSize;
        }

        // This relies on the mLayoutType chosen in the latest onMeasure.
        if(mLayoutType == PORTRAIT_COMPACT) {
            onLayoutPortraitCompact(changed, left, top, right, bottom);
        } else {
            onLayoutWide(changed, left, top, right, bottom, isPortrait);
        }

        // Cover images load only when the bounds change or a new issue has been set. A plain
        // relayout with the same bounds and issue does not reload them.
        if(changed || mCoverImagePending) {
            // The flag is cleared first, so a later layout with unchanged bounds does not load the
            // images again.
            mCoverImagePending = false;
            ImageView imageView = (ImageView) mIssueView.findViewById(R.id.m_image);
            ImageLoading.loadCoverImages(coverSize, alternativeSize,
                    ImageLoading.maximumSizeForCoverThumbnail(getContext(), mIssue.getCoverImageSize()), mIssue.getCoverImageUrl(), imageView);
        }
    }

    @Override
    public void onViewModelUpdate(LatestIssueButtonsViewModel viewModel) {
        // An empty string collapses the label, since both measure and layout skip empty text.
        mNoIssueAccessLabel.setText(viewModel.noAccessToIssueString);
        createButtons(viewModel.buttons);
        requestLayout();
    }

    /**
     * The old buttons are removed from the view before the list is cleared; otherwise they would
     * stay as orphan children.
     */
    private void createButtons(List<LatestIssueButtonViewModel> viewModels) {
        for(Button v: mButtons) {
            this.removeView(v);
        }
        mButtons.clear();

        UIConfiguration uiConfiguration = mUserProfile.getUIConfiguration();

        for (LatestIssueButtonViewModel viewModel : viewModels) {
            Button button = new Button(new ContextThemeWrapper(mContext, R.style.Maggio_Button));
            // Button type 1 gets the special style, and any other value gets the normal style.
            switch(viewModel.buttonType) {
                case 1:
                    mColorsConfiguration.setButtonSpecialStyle(button, uiConfiguration.getButtonStyle());
                    break;
                default:
                    mColorsConfiguration.setButtonStyleNormal(button, uiConfiguration.getButtonStyle());
                    break;
            }
            button.setText(viewModel.title);
            button.setOnClickListener(viewModel.action);
            this.addView(button);
            mButtons.add(button);
        }
    }

    /**
     * Stacks the cover, title, description, no-access label and buttons vertically, moving a
     * running y down in the order that onMeasure summed them.
     */
    private void onLayoutPortraitCompact(boolean changed, int left, int top, int right, int bottom) {

        int width = right - left;

        int padding = (int)getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

        int effectiveWidth = width - padding * 2;
        int xCover = padding;
        // A cover narrower than the padded width is centred; otherwise it starts at the left
        // padding. With a width of 720, padding 32 and a cover 500 wide, it sits at x = 110.
        if(mPortraitCoverSize.width < effectiveWidth) {
            xCover = (int)((width - mPortraitCoverSize.width) / 2.0f);
        }

        mIssueView.layout(xCover, padding, xCover + mPortraitCoverSize.width, padding + mPortraitCoverSize.height);

        int y = padding + mPortraitCoverSize.height;
        int verticalSpaceForTitle = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP);
        // The title spans the full width and relies on its centre gravity.
        mTitle.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(verticalSpaceForTitle, MeasureSpec.EXACTLY));
        mTitle.layout(0, y, width, y + verticalSpaceForTitle);
        y += verticalSpaceForTitle;

        // A height of zero from onMeasure skips both the description and its bottom spacing.
        int issueDescriptionHeight = mIssueDescription.getMeasuredHeight();
        if(issueDescriptionHeight > 0) {
            mIssueDescription.layout(padding, y, padding + effectiveWidth, y + issueDescriptionHeight);
            y += issueDescriptionHeight + (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
        }
        y += (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);

        int buttonsWidth = getButtonWidth(width);
        int buttonInnerMargin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);
        // Buttons and the label are centred horizontally at the shared button width.
        int buttonsX = Math.round((width - buttonsWidth) / 2.0f);

        if(!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
            int noAccessToIssueHeight = getNoAccessToIssueHeight(buttonsWidth, buttonInnerMargin);
            layoutNoIssueAccessLabel(buttonsWidth, noAccessToIssueHeight, buttonsX, y);
            y += noAccessToIssueHeight;
        }

        int buttonSpace = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
        for(Button button : mButtons) {
            int buttonHeight = getButtonHeight(buttonsWidth, buttonInnerMargin, button);
            button.measure(MeasureSpec.makeMeasureSpec(buttonsWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
            button.layout(buttonsX, y, buttonsX + buttonsWidth, y + button.getMeasuredHeight());
            // getHeight equals the height just laid out, because layout ran on the line before.
            y += button.getHeight() + buttonSpace;
        }
    }

    /**
     * Places the cover at the top left and the title at the top of the right column, stacks the
     * buttons up from the bottom padding with the label above them, and fits the description in
     * the space left between.
     */
    private void onLayoutWide(boolean changed, int left, int top, int right, int bottom, boolean isPortrait) {
        int width = right - left;
        int height = bottom - top;

        int padding = (int)getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

        IntSize coverSize;
        if(isPortrait) {
            coverSize = mPortraitCoverSize;
        } else {
            coverSize = mLandscapeCoverSize;
        }
        mIssueView.layout(padding, padding, padding + coverSize.width, padding + coverSize.height);

        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_TITLE_TEXT_SIZE_SP);
        int x = padding + coverSize.width;
        // The detail column runs to the right edge with no right padding.
        int detailWidth = width - x;
        mTitle.measure(MeasureSpec.makeMeasureSpec(detailWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mTitle.layout(x, padding, x + detailWidth, padding + mTitle.getMeasuredHeight());

        int buttonTopSpace = 0;
        int buttonsWidth = getButtonWidth(detailWidth);
        int buttonInnerMargin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);
        int buttonX = x + Math.round((detailWidth - buttonsWidth) / 2.0f);

        // With no buttons the label's bottom sits at the view's bottom edge.
        int buttonsStartY = height;
        if(!mButtons.isEmpty()) {
            int buttonSpaceHeight = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
            List<Integer> buttonsHeight = new ArrayList<>();
            for (Button button : mButtons) {
                int buttonHeight = getButtonHeight(buttonsWidth, buttonInnerMargin, button);
                buttonsHeight.add(buttonHeight);
                buttonTopSpace += buttonHeight + buttonSpaceHeight;
            }
            // The gap after the last button is removed: two buttons of 96 px with a 16 px gap take
            // 96+16+96 = 208 px.
            buttonTopSpace -= buttonSpaceHeight;
            int buttonY = height - padding - buttonTopSpace;
            buttonsStartY = buttonY;

            for (Button button : mButtons) {
                // Heights were stored in button order, so the index lookup matches each button to
                // its own height.
                int buttonHeight = buttonsHeight.get(mButtons.indexOf(button));
                button.measure(MeasureSpec.makeMeasureSpec(buttonsWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
                button.layout(buttonX, buttonY, buttonX + buttonsWidth, buttonY + button.getMeasuredHeight());
                buttonY += buttonSpaceHeight + buttonHeight;
            }
        }

        if(!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
            int noAccessToIssueHeight = getNoAccessToIssueHeight(buttonsWidth, buttonInnerMargin);
            // The label's height is added so the description leaves room for the label as well as
            // the buttons.
            buttonTopSpace += noAccessToIssueHeight;
            int labelY = buttonsStartY - noAccessToIssueHeight;

            layoutNoIssueAccessLabel(buttonsWidth, noAccessToIssueHeight, buttonX, labelY);
        }

        if(!TextUtils.isEmpty(mIssue.getDescription())) {
            int verticalPadding = (int) Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_VERTICAL_PADDING_DP);
            int horizontalPadding = (int) Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP);

            // The room left under the title caps the description's height through AT_MOST.
            int descriptionHeight = height - padding * 2 - verticalPadding - mTitle.getMeasuredHeight() - buttonTopSpace;
            int descriptionWidth = detailWidth - horizontalPadding * 2;
            int y = padding + mTitle.getMeasuredHeight() + verticalPadding;

            mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_DESCRIPTION_TEXT_SIZE_SP);
            mIssueDescription.measure(MeasureSpec.makeMeasureSpec(descriptionWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(descriptionHeight, MeasureSpec.AT_MOST));
            mIssueDescription.layout(x + horizontalPadding, y, x + horizontalPadding + descriptionWidth, y + mIssueDescription.getMeasuredHeight());
        }
    }

    /**
     * Returns the wrapped text height at the width inside both inner margins, plus those margins
     * top and bottom.
     */
    private int getNoAccessToIssueHeight(int width, int buttonInnerMagin) {
        return UIUtils.getTextHeight(mNoIssueAccessLabel.getText().toString(), width - buttonInnerMagin * 2,
                mNoIssueAccessLabel.getTextSize(), mNoIssueAccessLabel.getTypeface()) + buttonInnerMagin * 2;
    }

    private void layoutNoIssueAccessLabel(int buttonsWidth, int noAccessToIssueHeight, int x, int y) {
        mNoIssueAccessLabel.measure(MeasureSpec.makeMeasureSpec(buttonsWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(noAccessToIssueHeight, MeasureSpec.EXACTLY));
        mNoIssueAccessLabel.layout(x, y, x + buttonsWidth,
                y + mNoIssueAccessLabel.getMeasuredHeight());
    }

    /**
     * With density 2 and a width of 720, the width is min(720 − 84, 640) = 636; a width of 1500 is
     * capped at 640.
     */
    private int getButtonWidth(int width) {
        return (int)Math.min(width - 2.0f * Helpers.convertDpToPixels(mContext, BUTTON_PADDING_DP),
                Helpers.convertDpToPixels(mContext, MAX_BUTTON_WIDTH_DP));
    }

    /**
     * The height is the button text wrapped inside the inner margins plus the two margins, so a
     * long title grows its button.
     */
    private static int getButtonHeight(int width, int buttonInnerMargin, Button button) {
        return UIUtils.getTextHeight(button.getText().toString(), width - buttonInnerMargin * 2, button.getTextSize(), button.getTypeface()) + buttonInnerMargin * 2;
    }

    /**
     * The stroke width is added so the text keeps clear of the button's border.
     */
    private static int buttonInnerMargin(Context context, int margin) {
        int buttonMargin = (int)Helpers.convertDpToPixels(context, margin);
        int strokeWidth = (int)context.getResources().getDimension(R.dimen.m_button_stroke_width);
        return buttonMargin + strokeWidth;
    }

    private void setIssueData() {
        mTitle.setText(mIssue.getName());
        mIssueDescription.setText(mIssue.getDescription());
    }

    private void setupSubviews() {
        // A click on the cover triggers the interactor's default action.
        mIssueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mInteractor.defaultActionClick();
            }
        });

        mTitle.setGravity(Gravity.CENTER);

        // The end ellipsis works with the observer's maxLines to cut off text that does not fit.
        mIssueDescription.setEllipsize(TextUtils.TruncateAt.END);
        addObserverForSettingMaxLines(mIssueDescription);

        // These children are added once; buttons are added and removed later by createButtons.
        this.addView(mIssueView);
        this.addView(mTitle);
        this.addView(mIssueDescription);
        this.addView(mNoIssueAccessLabel);

        mPortraitCoverSize = new IntSize(0, 0);
        mLandscapeCoverSize = new IntSize(0, 0);
        mMaxCoverSize = new IntSize(0, 0);
    }

    /**
     * On a 720x1280 px display with density 2, the width is 360 dp, so the layout is
     * PORTRAIT_COMPACT; landscape or a width over 450 dp gives WIDE.
     */
    private int calculateLayoutType(int width, int height) {
        int widthDP = (int)(width / getContext().getResources().getDisplayMetrics().density);
        if(width < height && widthDP <= 450)
            return PORTRAIT_COMPACT;
        else
            return WIDE;
    }

    @SuppressWarnings("deprecation")
    private void addObserverForSettingMaxLines(final TextView textView) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The line count is how many whole lines fit the laid-out height; 230 px
                        // at a 48 px line height gives 4 lines.
                        final int maxLines = textView.getHeight() / textView.getLineHeight();
                        textView.setMaxLines(maxLines);

                        // The listener removes itself, so maxLines is set only on the first global
                        // layout; the newer method name needs API 16.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }
}
