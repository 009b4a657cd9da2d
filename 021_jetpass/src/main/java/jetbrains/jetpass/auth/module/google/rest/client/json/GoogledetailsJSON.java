package jetbrains.jetpass.auth.module.google.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * Details of a user who logs in with a Google account: the full name the account gives.
 */
public class GoogledetailsJSON extends DetailsJSON {
    private String fullName;

    public GoogledetailsJSON() {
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
