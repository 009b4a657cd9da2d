package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The token endpoint's answer (RFC 6749, section 5.1): the access token, its type, its lifetime in
 * seconds and its scope (service ids separated by spaces); the refresh token and the OpenID
 * Connect id token when issued.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccessTokenJSON {
    private String access_token;
    private String token_type;
    private Integer expires_in;
    private String scope;
    private String refresh_token;
    private String id_token;

    public AccessTokenJSON() {
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public Integer getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(Integer expires_in) {
        this.expires_in = expires_in;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getId_token() {
        return id_token;
    }

    public void setId_token(String id_token) {
        this.id_token = id_token;
    }
}
