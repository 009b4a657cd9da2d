package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Calendar;
import jetbrains.jetpass.api.UntrustedRedirectURI;

/**
 * The JSON form of {@link UntrustedRedirectURI}.
 */
public class UntrustedRedirectURIJSON implements UntrustedRedirectURI {
    private String redirectURI;
    private Calendar triedAt;
    private String triedFrom;

    public UntrustedRedirectURIJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public UntrustedRedirectURIJSON(UntrustedRedirectURI that) {
        this.redirectURI = that.getRedirectURI();
        this.triedAt = that.getTriedAt();
        this.triedFrom = that.getTriedFrom();
    }

    @Override
    @JsonProperty("redirectURI")
    public String getRedirectURI() {
        return redirectURI;
    }

    @JsonProperty("redirectURI")
    public void setRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
    }

    @Override
    @JsonProperty("triedAt")
    public Calendar getTriedAt() {
        return triedAt;
    }

    @JsonProperty("triedAt")
    public void setTriedAt(Calendar triedAt) {
        this.triedAt = triedAt;
    }

    @Override
    @JsonProperty("triedFrom")
    public String getTriedFrom() {
        return triedFrom;
    }

    @JsonProperty("triedFrom")
    public void setTriedFrom(String triedFrom) {
        this.triedFrom = triedFrom;
    }

}
