package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.R;
import fi.selbenix.richiekit.utils.ColorUtils;

import java.util.Arrays;

/**
 * Represents an individual item in the login view configuration.
 */
public class LoginViewItem {
    /**
     * Entries are only produced through getType(), so they can look unused.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public enum Type {
        REGISTER,
        FORGOT_PASSWORD,
        SIGN_IN,
        INVALID,
        SIGN_IN_EXTERNAL,
        EXTERNAL_URL
    }

    public String title;
    public String subtitle;
    public String description;
    public LoginViewItemButton[] buttons;
    public LoginViewItemField[] fields;
    public String url;
    /**
     * Raw type string. It is read through getType(), so it must be non-null before that call.
     */
    String type;
    @SerializedName("external_authenticator")
    public String externalAuthenticator;
    @SerializedName("button_background_color")
    String buttonBackgroundColor;
    @SerializedName("button_text_color")
    String buttonTextColor;

    /**
     * Return an enum of the type of this item. If type was not one this part knows, INVALID is
     * returned.
     *
     * @return Return an enum of the type of this item.
     */
    public Type getType() {
        // Unknown strings map to INVALID. The match is exact and case-sensitive.
        return type.equals("register") ? Type.REGISTER :
                type.equals("forgot_password") ? Type.FORGOT_PASSWORD :
                        type.equals("sign_in") ? Type.SIGN_IN :
                                type.equals("sign_in_external") ? Type.SIGN_IN_EXTERNAL :
                                        type.equals("external_url") ? Type.EXTERNAL_URL :
                                                Type.INVALID;
    }

    /**
     * Returns the resource id of the title of this item.
     *
     * @return The resource id of the title of this item.
     */
    public int getResourceId() {
        // Only SIGN_IN, REGISTER and FORGOT_PASSWORD have a title resource. Every other type
        // returns -1.
        return getType() == Type.SIGN_IN ? R.string.ui_button_title_sign_in :
                getType() == Type.REGISTER ? R.string.ui_button_title_register :
                        getType() == Type.FORGOT_PASSWORD ? R.string.ui_button_title_forgot_password :
                                -1;
    }

    /**
     * Only the background color is checked. A background without a text color still counts as
     * custom.
     */
    public boolean hasCustomButtonColors() {
        return buttonBackgroundColor != null;
    }

    public int getButtonBackgroundColor() {
        // Parses the RGB hex string again on every call.
        return ColorUtils.colorFromRGBHexString(buttonBackgroundColor);
    }

    public int getButtonTextColor() {
        return ColorUtils.colorFromRGBHexString(buttonTextColor);
    }

    @Override
    public String toString() {
        return "LoginViewItem{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", buttons=" + Arrays.toString(buttons) +
                ", fields=" + Arrays.toString(fields) +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

}
