package fi.selbenix.maggio.library.login.network;

/**
 * Reply to the registration request, read by Gson. On success it carries the credentials that
 * sign the new user in.
 */
public class RegistrationResponse {
    private boolean success;
    private String error;
    private String username;
    private String password;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
