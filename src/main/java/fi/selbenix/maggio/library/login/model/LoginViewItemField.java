package fi.selbenix.maggio.library.login.model;

/**
 * An input field of an item in the login view configuration. The name is the key sent to the
 * server; the label is a server string id or literal text.
 */
public class LoginViewItemField {
    public String name;
    public String label;

    public LoginViewItemField() {
    }

    @Override
    public String toString() {
        return "LoginViewItemField{" +
                "name='" + name + '\'' +
                ", label='" + label + '\'' +
                '}';
    }

}
