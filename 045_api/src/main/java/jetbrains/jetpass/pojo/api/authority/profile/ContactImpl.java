package jetbrains.jetpass.pojo.api.authority.profile;

import jetbrains.jetpass.api.authority.profile.Contact;

/**
 * A contact with its verification flag; the flag is null until set.
 */
public abstract class ContactImpl implements Contact {
  private Boolean myVerified;

  public Boolean isVerified() {
    return myVerified;
  }

  public Boolean getVerified() {
    return myVerified;
  }

  public void setVerified(Boolean value) {
    myVerified = value;
  }
}
