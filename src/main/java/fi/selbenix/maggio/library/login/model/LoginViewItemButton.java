package fi.selbenix.maggio.library.login.model;

/**
 * A button of an item in the login view configuration. Its action names the item type that it
 * runs or switches to.
 */
public class LoginViewItemButton {
    public String name;
    public String label;
    public String action;

    public LoginViewItemButton() {
    }

    /**
     * Maps the action with the same table as LoginViewItem.getType(). A missing action is INVALID.
     */
    public LoginViewItem.Type getType() {
        final LoginViewItem item = new LoginViewItem();
        item.type = action != null ? action : "";
        return item.getType();
    }

    @Override
    public String toString() {
        return "LoginViewItemButton{" +
                "name='" + name + '\'' +
                ", label='" + label + '\'' +
                ", action='" + action + '\'' +
                '}';
    }

}
