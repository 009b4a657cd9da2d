/*
 * Carries one end-user agreement consent over JSON: the agreement's major and minor version
 * numbers, the consent and revocation times, the address, and whether the consent was accepted. It
 * has no nested references, so the copy constructor only moves values across. Jackson fills it
 * through the empty constructor and the annotated setters.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Calendar;
import jetbrains.jetpass.api.authority.EndUserAgreementConsent;

/**
 * The JSON form of {@link EndUserAgreementConsent}.
 */
public class EndUserAgreementConsentJSON implements EndUserAgreementConsent {
    private String address;
    private Integer majorVersion;
    private Integer minorVersion;
    private Calendar revocationTime;
    private Calendar time;
    private Boolean accepted;

    public EndUserAgreementConsentJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public EndUserAgreementConsentJSON(EndUserAgreementConsent that) {
        // All six values are assigned as returned, with no defaults or checks. Null versions or
        // flags stay null, and the two Calendar objects are stored without a copy made here.
        this.address = that.getAddress();
        this.majorVersion = that.getMajorVersion();
        this.minorVersion = that.getMinorVersion();
        this.revocationTime = that.getRevocationTime();
        this.time = that.getTime();
        this.accepted = that.isAccepted();
    }

    @Override
    @JsonProperty("address")
    public String getAddress() {
        return address;
    }

    @JsonProperty("address")
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    @JsonProperty("majorVersion")
    public Integer getMajorVersion() {
        return majorVersion;
    }

    @JsonProperty("majorVersion")
    public void setMajorVersion(Integer majorVersion) {
        this.majorVersion = majorVersion;
    }

    @Override
    @JsonProperty("minorVersion")
    public Integer getMinorVersion() {
        return minorVersion;
    }

    @JsonProperty("minorVersion")
    public void setMinorVersion(Integer minorVersion) {
        this.minorVersion = minorVersion;
    }

    /**
     * Nothing in this class relates revocationTime to time or accepted; any combination, including
     * nulls, can be set.
     */
    @Override
    @JsonProperty("revocationTime")
    public Calendar getRevocationTime() {
        return revocationTime;
    }

    @JsonProperty("revocationTime")
    public void setRevocationTime(Calendar revocationTime) {
        this.revocationTime = revocationTime;
    }

    @Override
    @JsonProperty("time")
    public Calendar getTime() {
        return time;
    }

    @JsonProperty("time")
    public void setTime(Calendar time) {
        this.time = time;
    }

    @Override
    @JsonProperty("accepted")
    public Boolean isAccepted() {
        return accepted;
    }

    @JsonProperty("accepted")
    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

}
