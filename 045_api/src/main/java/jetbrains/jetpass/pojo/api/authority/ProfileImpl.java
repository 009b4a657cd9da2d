package jetbrains.jetpass.pojo.api.authority;

import jetbrains.jetpass.api.authority.Profile;
import jetbrains.jetpass.api.authority.profile.Avatar;
import jetbrains.jetpass.api.authority.profile.EmailContact;
import jetbrains.jetpass.api.authority.profile.JabberContact;
import jetbrains.jetpass.api.settings.Locale;

public class ProfileImpl implements Profile {

  // Fields

  private Avatar myAvatar;
  private EmailContact myEmail;
  private EmailContact myUnverifiedEmail;
  private JabberContact myJabber;
  private Locale myLocale;

  // Constructors

  public ProfileImpl() {
  }

  /**
   * Copies avatar, email, unverified email and Jabber contact by reference, so the copy shares
   * those objects with the source. Locale is not copied and stays null. profile must not be null.
   */
  public ProfileImpl(Profile profile) {
    setAvatar(profile.getAvatar());
    setEmail(profile.getEmail());
    setUnverifiedEmail(profile.getUnverifiedEmail());
    setJabber(profile.getJabber());
  }

  // Getters and setters

  /**
   * User's avatar
   *
   */
  @Override
  public Avatar getAvatar() {
    return myAvatar;
  }

  /**
   * User's avatar
   *
   */
  public void setAvatar(Avatar value) {
    myAvatar = value;
  }

  /**
   * User's verified email
   *
   */
  @Override
  public EmailContact getEmail() {
    return myEmail;
  }

  /**
   * User's verified email
   *
   */
  public void setEmail(EmailContact value) {
    myEmail = value;
  }

  /**
   * User's unverified email contact
   * <p/>
   * If you submit an unverified email address the service will become to verify and save it
   *
   */
  @Override
  public EmailContact getUnverifiedEmail() {
    // Held apart from the verified email; setting one never changes the other.
    return myUnverifiedEmail;
  }

  /**
   * User's unverified email contact
   * <p/>
   * If you submit an unverified email address the service will become to verify and save it
   *
   */
  public void setUnverifiedEmail(EmailContact value) {
    myUnverifiedEmail = value;
  }

  /**
   * User's jabber@ contact
   *
   */
  @Override
  public JabberContact getJabber() {
    return myJabber;
  }

  /**
   * User's jabber@ contact
   *
   */
  public void setJabber(JabberContact value) {
    myJabber = value;
  }

  public Locale getLocale() {
    return myLocale;
  }

  public void setLocale(Locale value) {
    myLocale = value;
  }

}
