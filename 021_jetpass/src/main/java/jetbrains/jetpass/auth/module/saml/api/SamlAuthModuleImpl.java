/*
 * Holds a SAML login module's settings as a plain bean on top of ExternalAuthModuleImpl: the
 * service-provider and identity-provider entity IDs and URLs, the expected certificate
 * fingerprint, a contact user, the names of the attributes that carry login, name and email, and
 * an icon URL. Every field starts as null. Each getter returns exactly what was last stored, and
 * no setter validates or normalizes its input.
 */
package jetbrains.jetpass.auth.module.saml.api;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.auth.module.api.ExternalAuthModuleImpl;
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule;

public class SamlAuthModuleImpl extends ExternalAuthModuleImpl implements SamlAuthModule {

  private String spEntityId;

  private String ascUrl;

  private String spMetadataUrl;

  private String idpEntityId;

  /**
   * Only meaningful together with certificateFingerprintAlgorithm, which names the algorithm that
   * produced it; nothing here checks that the two agree.
   */
  private String certificateFingerprint;

  private String certificateFingerprintAlgorithm;

  /**
   * Stores the User reference as given, not a copy.
   */
  private User contactUser;

  /**
   * These four fields hold attribute names, not values; each tells which incoming attribute
   * supplies that piece of user data.
   */
  private String loginAttributeName;

  private String firstNameAttributeName;

  private String lastNameAttributeName;

  private String fullNameAttributeName;

  private String emailAttributeName;

  /**
   * Boxed, so null means never set; unboxing the result of isEmailVerified without a check fails
   * on null.
   */
  private Boolean emailVerified;

  private String iconUrl;

  @Override
  public String getSpEntityId() {
    return spEntityId;
  }

  public void setSpEntityId(String spEntityId) {
    this.spEntityId = spEntityId;
  }

  @Override
  public String getIdpEntityId() {
    return idpEntityId;
  }

  public void setIdpEntityId(String idpEntityId) {
    this.idpEntityId = idpEntityId;
  }

  @Override
  public String getAscUrl() {
    return ascUrl;
  }

  public void setAscUrl(String ascUrl) {
    this.ascUrl = ascUrl;
  }

  @Override
  public String getSpMetadataUrl() {
    return spMetadataUrl;
  }

  public void setSpMetadataUrl(String spMetadataUrl) {
    this.spMetadataUrl = spMetadataUrl;
  }

  @Override
  public String getCertificateFingerprint() {
    return certificateFingerprint;
  }

  public void setCertificateFingerprint(String certificateFingerprint) {
    this.certificateFingerprint = certificateFingerprint;
  }

  @Override
  public String getCertificateFingerprintAlgorithm() {
    return certificateFingerprintAlgorithm;
  }

  public void setCertificateFingerprintAlgorithm(String certificateFingerprintAlgorithm) {
    this.certificateFingerprintAlgorithm = certificateFingerprintAlgorithm;
  }

  @Override
  public User getContactUser() {
    return contactUser;
  }

  public void setContactUser(User contactUser) {
    this.contactUser = contactUser;
  }

  @Override
  public String getLoginAttributeName() {
    return loginAttributeName;
  }

  public void setLoginAttributeName(String loginAttributeName) {
    this.loginAttributeName = loginAttributeName;
  }

  @Override
  public String getFirstNameAttributeName() {
    return firstNameAttributeName;
  }

  public void setFirstNameAttributeName(String firstNameAttributeName) {
    this.firstNameAttributeName = firstNameAttributeName;
  }

  @Override
  public String getLastNameAttributeName() {
    return lastNameAttributeName;
  }

  public void setLastNameAttributeName(String lastNameAttributeName) {
    this.lastNameAttributeName = lastNameAttributeName;
  }

  @Override
  public String getFullNameAttributeName() {
    return fullNameAttributeName;
  }

  public void setFullNameAttributeName(String fullNameAttributeName) {
    this.fullNameAttributeName = fullNameAttributeName;
  }

  @Override
  public String getEmailAttributeName() {
    return emailAttributeName;
  }

  public void setEmailAttributeName(String emailAttributeName) {
    this.emailAttributeName = emailAttributeName;
  }

  @Override
  public Boolean isEmailVerified() {
    return emailVerified;
  }

  /**
   * Private, so code outside this class cannot change emailVerified through a setter, unlike the
   * public setters for the other fields.
   */
  private void setEmailVerified(Boolean value) {
    this.emailVerified = value;
  }

  @Override
  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

}
