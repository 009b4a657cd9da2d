package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * What a token grants: its id (permanent tokens only), the client service it was issued to, the
 * user it acts for (none for a service's own token) and the ids of the services of its scope.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TokenInfoJSON {
    private String id;
    private String client;
    private String user;
    private List<String> scope;

    public TokenInfoJSON() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public List<String> getScope() {
        return scope;
    }

    public void setScope(List<String> scope) {
        this.scope = scope;
    }
}
