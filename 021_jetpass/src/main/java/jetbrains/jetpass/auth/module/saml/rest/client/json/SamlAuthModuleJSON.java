/*
 * Holds a SAML login module's settings as JSON: the two entity ids, the ascUrl and metadata
 * addresses, a certificate fingerprint with its algorithm, a contact user, five attribute names,
 * an email-verified flag and an icon address. Jackson fills an empty instance through the
 * annotated setters. The copy constructor fills one from any SamlAuthModule, and the
 * outside-service settings pass through ExternalauthmoduleJSON first. The contact user is the only
 * field that refers to another entity, and it alone is copied as a reference that holds just an
 * id.
 */
package jetbrains.jetpass.auth.module.saml.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.rest.client.json.ExternalauthmoduleJSON;
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule;
import jetbrains.jetpass.rest.dto.UserJSON;

/**
 * The JSON form of {@link SamlAuthModule}.
 */
public class SamlAuthModuleJSON extends ExternalauthmoduleJSON implements SamlAuthModule {
    private String spEntityId;
    private String idpEntityId;
    private String ascUrl;
    private String spMetadataUrl;
    private String certificateFingerprint;
    private String certificateFingerprintAlgorithm;
    /**
     * A UserJSON, so the JSON form nests a user object; when filled by the copy constructor, only
     * its id is set.
     */
    private UserJSON contactUser;
    private String loginAttributeName;
    private String firstNameAttributeName;
    private String lastNameAttributeName;
    private String fullNameAttributeName;
    private String emailAttributeName;
    /**
     * Null when unset or missing from the JSON, which is not the same as false.
     */
    private Boolean emailVerified;
    private String iconUrl;

    public SamlAuthModuleJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only).
     */
    public SamlAuthModuleJSON(SamlAuthModule that) {
        // Copies the inherited flag and timeouts; Java requires this call before any other
        // statement.
        super(that);
        this.spEntityId = that.getSpEntityId();
        this.idpEntityId = that.getIdpEntityId();
        this.ascUrl = that.getAscUrl();
        this.spMetadataUrl = that.getSpMetadataUrl();
        this.certificateFingerprint = that.getCertificateFingerprint();
        this.certificateFingerprintAlgorithm = that.getCertificateFingerprintAlgorithm();
        // A missing contact user leaves the field null rather than a UserJSON with a null id.
        // Otherwise a new UserJSON gets only the id: for a contact user whose id is "u1", the
        // copy's contactUser has id "u1" and none of that user's other details.
        if (that.getContactUser() != null) {
            UserJSON ref = new UserJSON();
            ref.setId(that.getContactUser().getId());
            this.contactUser = ref;
        }
        // The attribute names and the remaining values are copied as the same references, nulls
        // included.
        this.loginAttributeName = that.getLoginAttributeName();
        this.firstNameAttributeName = that.getFirstNameAttributeName();
        this.lastNameAttributeName = that.getLastNameAttributeName();
        this.fullNameAttributeName = that.getFullNameAttributeName();
        this.emailAttributeName = that.getEmailAttributeName();
        this.emailVerified = that.isEmailVerified();
        this.iconUrl = that.getIconUrl();
    }

    @Override
    @JsonProperty("spEntityId")
    public String getSpEntityId() {
        return spEntityId;
    }

    @JsonProperty("spEntityId")
    public void setSpEntityId(String spEntityId) {
        this.spEntityId = spEntityId;
    }

    @Override
    @JsonProperty("idpEntityId")
    public String getIdpEntityId() {
        return idpEntityId;
    }

    @JsonProperty("idpEntityId")
    public void setIdpEntityId(String idpEntityId) {
        this.idpEntityId = idpEntityId;
    }

    @Override
    @JsonProperty("ascUrl")
    public String getAscUrl() {
        return ascUrl;
    }

    @JsonProperty("ascUrl")
    public void setAscUrl(String ascUrl) {
        this.ascUrl = ascUrl;
    }

    @Override
    @JsonProperty("spMetadataUrl")
    public String getSpMetadataUrl() {
        return spMetadataUrl;
    }

    @JsonProperty("spMetadataUrl")
    public void setSpMetadataUrl(String spMetadataUrl) {
        this.spMetadataUrl = spMetadataUrl;
    }

    @Override
    @JsonProperty("certificateFingerprint")
    public String getCertificateFingerprint() {
        return certificateFingerprint;
    }

    @JsonProperty("certificateFingerprint")
    public void setCertificateFingerprint(String certificateFingerprint) {
        this.certificateFingerprint = certificateFingerprint;
    }

    @Override
    @JsonProperty("certificateFingerprintAlgorithm")
    public String getCertificateFingerprintAlgorithm() {
        return certificateFingerprintAlgorithm;
    }

    @JsonProperty("certificateFingerprintAlgorithm")
    public void setCertificateFingerprintAlgorithm(String certificateFingerprintAlgorithm) {
        this.certificateFingerprintAlgorithm = certificateFingerprintAlgorithm;
    }

    /**
     * Narrows the interface's User return type to UserJSON, which Java allows for an override, so
     * callers holding a SamlAuthModuleJSON get the UserJSON without a cast.
     */
    @Override
    @JsonProperty("contactUser")
    public UserJSON getContactUser() {
        return contactUser;
    }

    /**
     * Keeps the object as given, with whatever fields it carries; unlike the copy constructor, it
     * does not reduce it to an id.
     */
    @JsonProperty("contactUser")
    public void setContactUser(UserJSON contactUser) {
        this.contactUser = contactUser;
    }

    @Override
    @JsonProperty("loginAttributeName")
    public String getLoginAttributeName() {
        return loginAttributeName;
    }

    @JsonProperty("loginAttributeName")
    public void setLoginAttributeName(String loginAttributeName) {
        this.loginAttributeName = loginAttributeName;
    }

    @Override
    @JsonProperty("firstNameAttributeName")
    public String getFirstNameAttributeName() {
        return firstNameAttributeName;
    }

    @JsonProperty("firstNameAttributeName")
    public void setFirstNameAttributeName(String firstNameAttributeName) {
        this.firstNameAttributeName = firstNameAttributeName;
    }

    @Override
    @JsonProperty("lastNameAttributeName")
    public String getLastNameAttributeName() {
        return lastNameAttributeName;
    }

    @JsonProperty("lastNameAttributeName")
    public void setLastNameAttributeName(String lastNameAttributeName) {
        this.lastNameAttributeName = lastNameAttributeName;
    }

    @Override
    @JsonProperty("fullNameAttributeName")
    public String getFullNameAttributeName() {
        return fullNameAttributeName;
    }

    @JsonProperty("fullNameAttributeName")
    public void setFullNameAttributeName(String fullNameAttributeName) {
        this.fullNameAttributeName = fullNameAttributeName;
    }

    @Override
    @JsonProperty("emailAttributeName")
    public String getEmailAttributeName() {
        return emailAttributeName;
    }

    @JsonProperty("emailAttributeName")
    public void setEmailAttributeName(String emailAttributeName) {
        this.emailAttributeName = emailAttributeName;
    }

    /**
     * The annotation fixes the key as emailVerified on both the getter and the setter, so the key
     * does not hinge on how Jackson treats an is-getter of a Boolean wrapper.
     */
    @Override
    @JsonProperty("emailVerified")
    public Boolean isEmailVerified() {
        return emailVerified;
    }

    @JsonProperty("emailVerified")
    public void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    @Override
    @JsonProperty("iconUrl")
    public String getIconUrl() {
        return iconUrl;
    }

    @JsonProperty("iconUrl")
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

}
