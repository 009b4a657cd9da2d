/*
 * Carries a user's GitHub login, full name and avatar alongside the details the base form holds.
 * Each is a plain field that Jackson maps to the JSON name of the same spelling. The copy
 * constructor reads these values through the GithubUserDetails getters, so any implementation of
 * that interface can be converted.
 */
package jetbrains.jetpass.auth.module.github.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * The JSON form of {@link GithubUserDetails}.
 */
public class GithubdetailsJSON extends DetailsJSON implements GithubUserDetails {
    private String login;
    private String fullName;
    private String avatar;

    public GithubdetailsJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only).
     */
    public GithubdetailsJSON(GithubUserDetails that) {
        // The base constructor copies the shared details; the three values read below are stored
        // as they are, nulls included.
        super(that);
        this.login = that.getLogin();
        this.fullName = that.getFullName();
        this.avatar = that.getAvatar();
    }

    @Override
    @JsonProperty("login")
    public String getLogin() {
        return login;
    }

    @JsonProperty("login")
    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    @JsonProperty("fullName")
    public String getFullName() {
        return fullName;
    }

    @JsonProperty("fullName")
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    @JsonProperty("avatar")
    public String getAvatar() {
        return avatar;
    }

    @JsonProperty("avatar")
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

}
