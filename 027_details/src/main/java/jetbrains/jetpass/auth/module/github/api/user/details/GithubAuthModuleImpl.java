/*
 * Adds a settable scope string to the inherited external OAuth2 module, providing the getter and
 * setter the GithubAuthModule interface requires.
 */
package jetbrains.jetpass.auth.module.github.api.user.details;

import jetbrains.jetpass.auth.module.api.ExternalOAuth2ModuleImpl;
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule;

public class GithubAuthModuleImpl extends ExternalOAuth2ModuleImpl implements GithubAuthModule {
    /**
     * Null until setScope is called; getScope returns the last value set, with no validation or
     * default.
     */
    private String myScope;

    @Override
    public String getScope() {
        return myScope;
    }

    @Override
    public void setScope(final String value) {
        myScope = value;
    }
}
