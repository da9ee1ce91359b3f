package fi.selbenix.maggio.library.login.network;

/**
 * Body of the forgot-password request, serialised by Gson.
 */
public class ForgotPasswordRequest {
    public final String email;

    public ForgotPasswordRequest(String email) {
        this.email = email;
    }
}
