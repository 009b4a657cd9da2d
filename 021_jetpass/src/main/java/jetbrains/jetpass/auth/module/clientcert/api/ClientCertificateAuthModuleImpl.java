/*
 * Holds a client-certificate login module's settings as a plain bean: a header name, an email RDN,
 * whether new users may be created, the trusted issuer certificates, and whether the client chain
 * is validated. Each getter returns exactly what its setter last stored, with no checks or
 * defaults.
 */
package jetbrains.jetpass.auth.module.clientcert.api;

import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateAuthModule;
import jetbrains.jetpass.pojo.api.authority.UserCreationAuthModuleImpl;

public class ClientCertificateAuthModuleImpl extends UserCreationAuthModuleImpl implements ClientCertificateAuthModule {

  private String certHeaderName;

  private String emailRdn;

  /**
   * Boxed, so it starts as null until set; callers that unbox the result of
   * isAllowedCreateNewUsers must allow for null.
   */
  private Boolean allowedCreateNewUsers;

  /**
   * The setter keeps the caller's Iterable itself rather than a copy, so later changes to that
   * collection show through getTrustedIssuers.
   */
  private Iterable<Certificate> trustedIssuers;

  /**
   * Boxed like allowedCreateNewUsers, so null means the value was never set.
   */
  private Boolean validateClientChain;

  @Override
  public String getCertHeaderName() {
    return certHeaderName;
  }

  public void setCertHeaderName(String certHeaderName) {
    this.certHeaderName = certHeaderName;
  }

  @Override
  public String getEmailRdn() {
    return emailRdn;
  }

  public void setEmailRdn(String emailRdn) {
    this.emailRdn = emailRdn;
  }

  @Override
  public Boolean isAllowedCreateNewUsers() {
    return allowedCreateNewUsers;
  }

  @Override
  public void setAllowedCreateNewUsers(Boolean allowedCreateNewUsers) {
    this.allowedCreateNewUsers = allowedCreateNewUsers;
  }

  @Override
  public Iterable<Certificate> getTrustedIssuers() {
    return trustedIssuers;
  }

  public void setTrustedIssuers(Iterable<Certificate> trustedIssuers) {
    this.trustedIssuers = trustedIssuers;
  }

  @Override
  public Boolean getValidateClientChain() {
    return validateClientChain;
  }

  public void setValidateClientChain(Boolean validateClientChain) {
    this.validateClientChain = validateClientChain;
  }

}
