package fi.selbenix.maggio.library.ui.config;

import android.content.res.Resources;
import android.support.annotation.IntDef;

import fi.selbenix.maggio.library.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds UI Configuration settings
 */
public class UIConfiguration {
    /**
     * These values match the m_buttons_style integers that getButtonStyle maps.
     */
    public static final int BUTTON_STYLE_BORDER = 0;
    public static final int BUTTON_STYLE_FILL = 1;

    /**
     * With SOURCE retention this is only a lint check. At runtime any int can still be passed as a
     * style.
     */
    @IntDef(value={BUTTON_STYLE_BORDER, BUTTON_STYLE_FILL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ButtonsStyle {}

    /**
     * Resources object
     */
    private final Resources mResources;

    /**
     * Creates the configuration with application resources
     * @param resources Application resources
     */
    public UIConfiguration(final Resources resources) {
        mResources = resources;
    }

    /**
     * @return tab bar selected indicator height in pixels
     */
    public float getTabBarSelectedIndicatorHeight() {
        return mResources.getDimension(R.dimen.m_tab_bar_indicator_height);
    }

    /**
     * @return a boolean indicating whether an application logo should be displayed in Tool bar
     */
    public boolean isAppLogoVisible() {
        return mResources.getBoolean(R.bool.m_show_app_logo);
    }

    /**
     * @return a boolean indicating whether the selected tab is bold
     */
    public boolean isTabBarSelectedTitleBold() {
        return mResources.getBoolean(R.bool.m_tab_bar_selected_title_bold);
    }

    /**
     * @return a button style
     */
    public @ButtonsStyle int getButtonStyle() {
        final @ButtonsStyle int buttonStyle;

        // The resource value is mapped explicitly, so a value other than 0 or 1 fails with
        // IllegalStateException instead of silently picking a style.
        switch (mResources.getInteger(R.integer.m_buttons_style)) {
            case 0:
                buttonStyle = BUTTON_STYLE_BORDER;
                break;
            case 1:
                buttonStyle = BUTTON_STYLE_FILL;
                break;
            default:
                throw new IllegalStateException("Button style not supported");
        }

        return buttonStyle;
    }
}
