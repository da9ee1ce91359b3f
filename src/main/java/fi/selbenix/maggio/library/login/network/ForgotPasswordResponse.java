package fi.selbenix.maggio.library.login.network;

/**
 * Reply to the forgot-password request, read by Gson.
 */
public class ForgotPasswordResponse {
    private boolean success;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
