package jetbrains.jetpass.auth.module.github.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;

/**
 * Login through GitHub (or GitHub Enterprise) as an OAuth 2 application.
 */
public interface GithubAuthModule extends ExternalAuthModule {

    String getClientId();

    String getClientSecret();

    String getScope();
}
