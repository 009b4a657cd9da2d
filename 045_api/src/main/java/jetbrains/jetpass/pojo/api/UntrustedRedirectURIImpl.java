/*
 * Records one redirect URI that was attempted, together with where and when the attempt came from.
 * All three values arrive through the single constructor, which passes them to the setters.
 */
package jetbrains.jetpass.pojo.api;

import java.util.Calendar;

import jetbrains.jetpass.api.UntrustedRedirectURI;

public class UntrustedRedirectURIImpl implements UntrustedRedirectURI {

  private String myRedirectURI;
  private String myTriedFrom;
  private Calendar myTriedAt;

  public UntrustedRedirectURIImpl(final String redirectURI,
                                  final String triedFrom,
                                  final Calendar triedAt) {
    // The constructor goes through the setters, so it can set the attempt time even though that
    // setter is private.
    this.setRedirectURI(redirectURI);
    this.setTriedFrom(triedFrom);
    this.setTriedAt(triedAt);
  }

  /**
   * RedirectURI getter
   *
   */
  public String getRedirectURI() {
    return myRedirectURI;
  }

  /**
   * RedirectURI setter
   *
   */
  public void setRedirectURI(String value) {
    myRedirectURI = value;
  }

  /**
   * TriedFrom getter
   *
   * @return ip/hostname the redirect was tried from
   */
  public String getTriedFrom() {
    return myTriedFrom;
  }

  /**
   * TriedFrom setter
   *
   * @param value ip/hostname
   */
  public void setTriedFrom(String value) {
    myTriedFrom = value;
  }

  /**
   * TriedAt getter
   *
   */
  public Calendar getTriedAt() {
    return myTriedAt;
  }

  /**
   * TriedAt setter
   *
   */
  private void setTriedAt(Calendar value) {
    // This setter is private, so the time can only be set at construction; the URI and origin
    // remain publicly settable afterwards.
    myTriedAt = value;
  }

}
