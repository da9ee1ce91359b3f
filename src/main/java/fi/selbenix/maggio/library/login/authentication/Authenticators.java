package fi.selbenix.maggio.library.login.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The external authenticators configured for this app, keyed by their identifier in the app
 * config.
 */
public enum Authenticators {
    INSTANCE;

    private final Map<String, Authenticator> mAuthenticators = new HashMap<>();

    public synchronized void register(String identifier, Authenticator authenticator) {
        mAuthenticators.put(identifier, authenticator);
    }

    /**
     * Returns null for an identifier that has no authenticator.
     */
    public synchronized Authenticator getAuthenticator(String identifier) {
        return mAuthenticators.get(identifier);
    }
}
