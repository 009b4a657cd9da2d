/*
 * Carries the shown side of an entity in JSON. It has eight fields, each exposed by a
 * getter/setter pair with an explicit @JsonProperty key, and NON_NULL leaves out any null field,
 * so only the fields that were set appear.
 */
package jetbrains.jetpass.hub2hub.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What is shown of an entity in a conflict.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InfoJSON {
    private String id;
    private String key;
    private String name;
    private String login;
    private String url;
    private String email;
    private String jabber;
    /**
     * Boxed Boolean, so an unset flag is null and omitted while false is still written.
     */
    private Boolean banned;

    /**
     * Jackson uses this no-argument constructor when reading JSON.
     */
    public InfoJSON() {
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("key")
    public void setKey(String key) {
        this.key = key;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("login")
    public String getLogin() {
        return login;
    }

    @JsonProperty("login")
    public void setLogin(String login) {
        this.login = login;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("url")
    public void setUrl(String url) {
        this.url = url;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonProperty("jabber")
    public String getJabber() {
        return jabber;
    }

    @JsonProperty("jabber")
    public void setJabber(String jabber) {
        this.jabber = jabber;
    }

    @JsonProperty("banned")
    public Boolean isBanned() {
        return banned;
    }

    @JsonProperty("banned")
    public void setBanned(Boolean banned) {
        this.banned = banned;
    }

}
