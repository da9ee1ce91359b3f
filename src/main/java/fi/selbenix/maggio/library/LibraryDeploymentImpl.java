/*
 * Deployment variant that returns a fixed authority string for this build.
 */
package fi.selbenix.maggio.library;

public class LibraryDeploymentImpl extends LibraryDeployment {

    @Override
    public String getAuthority() {
        return "uk.co.matchdaydigital.burnley";
    }
}
