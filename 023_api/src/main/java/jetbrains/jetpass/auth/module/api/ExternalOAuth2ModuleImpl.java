package jetbrains.jetpass.auth.module.api;

/**
 * An outside OAuth 2 provider: the client id and secret this service is registered under, and the
 * scope it asks for. All fields are null until set.
 */
public class ExternalOAuth2ModuleImpl extends ExternalAuthModuleImpl {
    private String myClientId;
    private String myClientSecret;
    private String myScope;

    public String getClientId() {
        return myClientId;
    }

    public void setClientId(String value) {
        myClientId = value;
    }

    public String getClientSecret() {
        return myClientSecret;
    }

    public void setClientSecret(String value) {
        myClientSecret = value;
    }

    public String getScope() {
        return myScope;
    }

    public void setScope(String value) {
        myScope = value;
    }
}
