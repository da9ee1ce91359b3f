package fi.selbenix.maggio.library.ui.config;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import fi.selbenix.maggio.library.R;

/**
 * Holds and sets the colors of various UI elements
 */
public class ColorsConfiguration {
    /**
     * Resources object
     */
    private final Resources mResources;

    /**
     * Creates the configuration with application resources
     *
     * @param resources Application resources
     */
    public ColorsConfiguration(final Resources resources) {
        mResources = resources;
    }

    /**
     * @return the primary color of the application
     */
    public int getColorPrimary() {
        return mResources.getColor(R.color.m_default_color_primary);
    }

    /**
     * @return the dark primary color of the application
     */
    public int getColorPrimaryDark() {
        return mResources.getColor(R.color.m_default_color_primary_dark);
    }

    /**
     * @return the accent color of the application
     */
    public int getColorAccent() {
        return mResources.getColor(R.color.m_default_color_accent);
    }

    /**
     * @return the color of the selected tab's title
     */
    public int getColorTabBarSelectedTitle() {
        return mResources.getColor(R.color.m_tab_bar_title);
    }

    /**
     * @return the color of a non-selected tab's title
     */
    public int getColorTabBarNonSelectedTitles() {
        return mResources.getColor(R.color.m_tab_bar_title_unselected);
    }

    /**
     * @return the color of the tab bar's background
     */
    public int getColorTabBarBackground() {
        return mResources.getColor(R.color.m_tab_bar_background);
    }

    /**
     * @return the color of the tab bar's indicator
     */
    public int getColorTabBarIndicator() {
        return mResources.getColor(R.color.m_tab_bar_indicator);
    }

    /**
     * @return a color of the most recent issue title of Latest issues
     */
    public int getMainLatestIssuesIssueTitleColor() {
        return mResources.getColor(R.color.m_main_latest_issues_issue_title_color);
    }

    /**
     * @return a color of older issue titles of Latest issues
     */
    public int getSecondaryLatestIssuesIssueTitleColor() {
        return mResources.getColor(R.color.m_secondary_latest_issues_issue_title_color);
    }

    /**
     * @return a color of older issues header text
     */
    public int getSecondaryLatestIssuesTitleColor() {
        return mResources.getColor(R.color.m_secondary_latest_issues_title_color);
    }

    /**
     * @return the news titles color
     */
    public int getLatestIssuesNewsTitleColor() {
        return mResources.getColor(R.color.m_latest_issues_news_title_color);
    }

    /**
     * @return the background color for the latest issue
     */
    public int getLatestIssueBackground() {
        return mResources.getColor(R.color.m_latest_issue_background);
    }

    /**
     * @return the color of the frame that highlights a selected spread in spread nav
     */
    public int getSpreadSelectionFrameColor() {
        return mResources.getColor(R.color.m_spread_selection_frame_color);
    }

    /**
     * @return the gradient background for the most recent issue in Latest issues
     */
    public Drawable getMainLatestIssuesBackground() {
        // A new drawable is built on every call, so callers never share one instance. Both
        // gradients run from the first color stop at the top to the second at the bottom.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mResources.getColor(R.color.m_main_latest_issues_gradient_background_1),
                        mResources.getColor(R.color.m_main_latest_issues_gradient_background_2)});
        // Both Latest issues cards take their corner radius from the same m_card_background_radius
        // dimension.
        gd.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
        return gd;
    }

    /**
     * @return the gradient background for the conventional issues in Latest issues
     */
    public Drawable getSecondaryLatestIssuesBackground() {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mResources.getColor(R.color.m_secondary_latest_issues_gradient_background_1),
                        mResources.getColor(R.color.m_secondary_latest_issues_gradient_background_2)});
        gd.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
        return gd;
    }

    /**
     * @return the solid color to fill the card background for the most recent issue in
     * the Latest issues
     */
    public int getMainLatestIssuesSolidBackgroundColor() {
        // This reuses the bottom gradient stop, so a solid card matches the lower edge of the
        // gradient card from getMainLatestIssuesBackground.
        return mResources.getColor(R.color.m_main_latest_issues_gradient_background_2);
    }

    /**
     * @return the solid color to fill the card background for the conventional issues in
     * the Latest issues
     */
    public int getSecondaryLatestIssuesSolidBackgroundColor() {
        // This reuses the bottom gradient stop of the secondary gradient, in the same way as the
        // main card.
        return mResources.getColor(R.color.m_secondary_latest_issues_gradient_background_2);
    }

    /**
     * Sets the button style on the provided View to
     * be a default button style.
     *
     * @param button the Button for apply the style
     * @param buttonStyle the button style
     */
    public void setButtonStyleNormal(Button button, @UIConfiguration.ButtonsStyle int buttonStyle) {
        setButtonStyle(button, buttonStyle, false);
    }

    /**
     * Sets the button style on the provided View to
     * be a special button style.
     *
     * @param button the Button for apply the style
     * @param buttonStyle the button style
     */
    public void setButtonSpecialStyle(Button button, @UIConfiguration.ButtonsStyle int buttonStyle) {
        setButtonStyle(button, buttonStyle, true);
    }

    private void setButtonStyle(final Button button,
                                @UIConfiguration.ButtonsStyle int buttonStyle,
                                boolean isSpecialButton) {
        int textColor;

        if (isSpecialButton) {
            textColor = mResources.getColor(R.color.m_special_button_text);
        } else {
            textColor = mResources.getColor(R.color.m_button_text);
        }

        // Special buttons take both text and background colors from separate special resources.
        // Normal buttons use m_button_text and m_button_background.
        setButtonStyle(button, buttonStyle, textColor, isSpecialButton ?
                mResources.getColor(R.color.m_special_button_background) :
                mResources.getColor(R.color.m_button_background));
    }

    /**
     * Sets the button style on the provided View to be either a border or a fill button style.
     *
     * @param button the Button for apply the style
     * @param buttonStyle the button style
     * @param textColor the text color
     * @param buttonColor the border color for a border button or the fill color for a fill button
     */
    public void setButtonStyle(final Button button,
                               @UIConfiguration.ButtonsStyle int buttonStyle,
                               @ColorInt int textColor,
                               @ColorInt int buttonColor) {
        // Only BUTTON_STYLE_BORDER gives an outline. Any other value, including an unsupported
        // int, is drawn as a fill button.
        boolean isOutlineButton = buttonStyle == UIConfiguration.BUTTON_STYLE_BORDER;

        // A border button has a transparent fill and a stroke in buttonColor. A fill button is
        // filled with buttonColor and has a zero-width transparent stroke.
        Drawable buttonDrawable = createButtonBackground(
                mResources.getDimension(R.dimen.m_button_corner_radius),
                isOutlineButton ? Color.TRANSPARENT : buttonColor,
                isOutlineButton ? mResources.getDimension(R.dimen.m_button_stroke_width) : 0f,
                isOutlineButton ? buttonColor : Color.TRANSPARENT);

        setButtonStyle(button, buttonDrawable, textColor);

        // Removing the state list animator drops the default elevation and press animation that
        // Material buttons have from API 21. This method only exists on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setStateListAnimator(null);
        }
    }

    /**
     * The suppression covers setBackgroundDrawable, which is needed below API 16 where
     * setBackground does not exist.
     */
    @SuppressWarnings("deprecation")
    private static void setButtonStyle(final Button button, Drawable buttonDrawable, int textColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(buttonDrawable);
        } else {
            button.setBackgroundDrawable(buttonDrawable);
        }
        button.setTextColor(textColor);
        // Setting the typeface resets any font coming from the button's theme or style.
        button.setTypeface(Typeface.DEFAULT);
        // With no transformation method, a theme's all-caps setting no longer applies and the text
        // shows exactly as set.
        button.setTransformationMethod(null);
    }

    /**
     * Sets the ActionBar background, up arrow and title colors.
     *
     * @param actionBar the ActionBar to style
     */
    public void setActionBarStyle(ActionBar actionBar) {
        // The action bar uses the tab bar background color so the two bars match.
        actionBar.setBackgroundDrawable(new ColorDrawable(getColorTabBarBackground()));
        final Drawable upArrow = mResources.getDrawable(R.drawable.ic_arrow_back_black_24dp);

        if (upArrow != null) {
            int imageViewColorFilter = getColorAccent();
            // SRC_ATOP paints the accent color only over the arrow's opaque pixels, which keeps
            // the arrow's shape.
            upArrow.setColorFilter(imageViewColorFilter, PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        // The title uses the same accent color as the up arrow.
        int titleColor = getColorAccent();
        Spannable title = new SpannableString(actionBar.getTitle());
        // The span covers the whole title, from 0 to its length.
        title.setSpan(new ForegroundColorSpan(titleColor), 0, title.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(title);
    }

    /**
     * Create a button background.
     * @param cornerRadius corner radius for drawable
     * @param fillColor fill color for drawable or Color.TRANSPARENT if not needed
     * @param strokeWidth stroke width for drawable or 0f if not needed
     * @param strokeColor stroke color for drawable or Color.TRANSPARENT if not needed
     * @return the drawable representing a button background with the given colors and border
     */
    private static Drawable createButtonBackground(float cornerRadius,
                                                   @ColorInt int fillColor,
                                                   float strokeWidth,
                                                   @ColorInt int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setCornerRadius(cornerRadius);
        // The width is truncated to whole pixels, so 1.5 becomes 1. A width of 0 draws no visible
        // border.
        gradientDrawable.setStroke((int) strokeWidth, strokeColor);

        return gradientDrawable;
    }
}
