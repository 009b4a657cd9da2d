package jetbrains.jetpass.auth.module.oauth2.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * Details of a user who logs in through an OAuth 2 provider: the full name the provider gives.
 */
public class Oauth2detailsJSON extends DetailsJSON {
    private String fullName;

    public Oauth2detailsJSON() {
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
