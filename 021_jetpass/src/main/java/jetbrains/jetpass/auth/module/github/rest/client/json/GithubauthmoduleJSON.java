/*
 * Holds the client id, client secret and scope of a GitHub login module as plain fields, on top of
 * what the external module form holds. Jackson reads and writes each field under the JSON name of
 * the same spelling. The copy constructor fills the fields from any GithubAuthModule, so an item
 * of that interface can be turned into this form.
 */
package jetbrains.jetpass.auth.module.github.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.ExternalauthmoduleJSON;

/**
 * The JSON form of {@link GithubAuthModule}.
 */
public class GithubauthmoduleJSON extends ExternalauthmoduleJSON implements GithubAuthModule {
    private String clientId;
    private String clientSecret;
    private String scope;

    public GithubauthmoduleJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only).
     */
    public GithubauthmoduleJSON(GithubAuthModule that) {
        // The base constructor sets the fields shared with the external module form; only the
        // three GitHub fields are read here, through the getters of the given item.
        super(that);
        this.clientId = that.getClientId();
        this.clientSecret = that.getClientSecret();
        this.scope = that.getScope();
    }

    @Override
    @JsonProperty("clientId")
    public String getClientId() {
        return clientId;
    }

    @JsonProperty("clientId")
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    @JsonProperty("clientSecret")
    public String getClientSecret() {
        return clientSecret;
    }

    @JsonProperty("clientSecret")
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Override
    @JsonProperty("scope")
    public String getScope() {
        return scope;
    }

    @JsonProperty("scope")
    public void setScope(String scope) {
        this.scope = scope;
    }

}
