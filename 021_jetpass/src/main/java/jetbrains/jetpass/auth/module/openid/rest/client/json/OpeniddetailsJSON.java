package jetbrains.jetpass.auth.module.openid.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * The JSON form of {@link OpenIDUserDetails}.
 */
public class OpeniddetailsJSON extends DetailsJSON implements OpenIDUserDetails {
    private String identifier;
    private String fullName;

    public OpeniddetailsJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only).
     */
    public OpeniddetailsJSON(OpenIDUserDetails that) {
        super(that);
        this.identifier = that.getIdentifier();
        this.fullName = that.getFullName();
    }

    @Override
    @JsonProperty("identifier")
    public String getIdentifier() {
        return identifier;
    }

    @JsonProperty("identifier")
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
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

}
