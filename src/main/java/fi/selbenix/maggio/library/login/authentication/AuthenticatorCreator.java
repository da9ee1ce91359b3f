package fi.selbenix.maggio.library.login.authentication;

import android.content.Context;

import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.richiekit.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the external authenticators that the app config names and this build supports.
 */
public final class AuthenticatorCreator {

    private AuthenticatorCreator() {}

    /**
     * @param authenticatorTypes the authenticator types this build supports (R.array.m_external_authenticators)
     * @param configs            the external authenticators of the app config
     */
    public static void createAuthenticators(String[] authenticatorTypes, AppConfig.ExternalAuthenticatorConfig[] configs, Context context) {
        final List<String> supportedTypes = Arrays.asList(authenticatorTypes);
        for (AppConfig.ExternalAuthenticatorConfig config : configs) {
            final Authenticator authenticator = supportedTypes.contains(config.identifier) ? create(config.identifier, context) : null;
            if (authenticator == null) {
                Log.warn("External authenticator not supported: " + config.identifier);
                continue;
            }
            Authenticators.INSTANCE.register(config.identifier, authenticator);
        }
    }

    /**
     * Builds the authenticator of a supported type. No authenticator type is built into this app,
     * so R.array.m_external_authenticators lists none.
     */
    private static Authenticator create(String type, Context context) {
        return null;
    }
}
