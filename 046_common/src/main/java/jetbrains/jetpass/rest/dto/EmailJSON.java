package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.profile.EmailContact;

/**
 * The JSON form of {@link EmailContact}.
 */
public class EmailJSON extends ContactJSON implements EmailContact {
    private String email;

    public EmailJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public EmailJSON(EmailContact that) {
        super(that);
        this.email = that.getEmail();
    }

    @Override
    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }

}
