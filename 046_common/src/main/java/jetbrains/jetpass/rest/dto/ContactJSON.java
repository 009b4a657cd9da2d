package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.api.authority.profile.Contact;

/**
 * The JSON form of {@link Contact} (its subtypes are told apart by the "type" property).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = ContactJSON.class)
public class ContactJSON implements Contact {
    private Boolean verified;

    public ContactJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public ContactJSON(Contact that) {
        this.verified = that.isVerified();
    }

    @Override
    @JsonProperty("verified")
    public Boolean isVerified() {
        return verified;
    }

    @JsonProperty("verified")
    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

}
