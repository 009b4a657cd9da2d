package jetbrains.jetpass.auth.module.jira.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * Details of a user who logs in through a Jira server: the Jira login and full name.
 */
public class JiradetailsJSON extends DetailsJSON {
    private String login;
    private String fullName;

    public JiradetailsJSON() {
    }

    @JsonProperty("login")
    public String getLogin() {
        return login;
    }

    @JsonProperty("login")
    public void setLogin(String login) {
        this.login = login;
    }

    @JsonProperty("fullName")
    public String getFullName() {
        return fullName;
    }

    @JsonProperty("fullName")
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

}
