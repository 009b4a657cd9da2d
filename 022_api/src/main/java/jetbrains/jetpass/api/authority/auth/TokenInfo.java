package jetbrains.jetpass.api.authority.auth;

/**
 * What a token grants: the user it acts for (null for a service token) and the services in its scope.
 */
public interface TokenInfo {

    String getId();

    String getUser();

    Iterable<String> getScope();
}
