/*
 * Describes what the login view shows, filled either by Gson from JSON (the annotated fields map
 * snake_case keys) or by a built-in fallback. The fallback factory builds one sign-in item with a
 * single button and username and password fields, all labelled from localized strings. getItem
 * finds an item by the enum that LoginViewItem parses from its raw type string.
 */
package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.util.LocaleContext;

import java.util.Arrays;

/**
 * Holds possible items to display in the login view.
 */
public class LoginViewConfiguration {
    public boolean legacy;
    public LoginViewItem[] items;
    @SerializedName("generic_information")
    public String genericInformation;
    @SerializedName("generic_information_title")
    public String genericInformationTitle;

    public LoginViewConfiguration() {
    }

    /**
     * Used when no server configuration is at hand: the "sign_in" type string parses to SIGN_IN,
     * so getItem(SIGN_IN) on the result returns this item.
     */
    public static LoginViewConfiguration createBasicLoginConfiguration(LocaleContext localeContext) {
        final LoginViewConfiguration configuration = new LoginViewConfiguration();

        final LoginViewItem item = new LoginViewItem();
        item.title = localeContext.getString(R.string.ui_action_sign_in);
        item.type = "sign_in";
        item.buttons = new LoginViewItemButton[1];
        item.buttons[0] = new LoginViewItemButton();
        item.buttons[0].action = "sign_in";
        item.buttons[0].name = "sign_in";
        item.buttons[0].label = localeContext.getString(R.string.ui_action_sign_in);

        item.fields = new LoginViewItemField[2];
        item.fields[0] = new LoginViewItemField();
        item.fields[0].name = "username";
        item.fields[0].label = localeContext.getString(R.string.ui_login_prompt_email);
        item.fields[1] = new LoginViewItemField();
        item.fields[1].name = "password";
        item.fields[1].label = localeContext.getString(R.string.ui_login_prompt_password);

        configuration.items = new LoginViewItem[1];
        configuration.items[0] = item;

        return configuration;
    }

    /**
     * Scans in array order and returns the first match, so with duplicates the earliest wins. No
     * match returns null. Unrecognised type strings parse to INVALID, so asking for INVALID
     * returns the first unknown item.
     */
    public LoginViewItem getItem(LoginViewItem.Type type) {
        for (LoginViewItem item : items) {
            if (item.getType() == type) {
                return item;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Only legacy and items are printed; the generic information fields are left out.
        return "LoginViewConfiguration{" +
                "legacy=" + legacy +
                ", items=" + Arrays.toString(items) +
                '}';
    }

}
