/*
 * Contact carrying one Jabber address, with verification set through the inherited setVerified;
 * equality and hash code use only the address, and two contacts with null addresses are equal.
 */
package jetbrains.jetpass.pojo.api.authority.profile;

import jetbrains.jetpass.api.authority.profile.JabberContact;

public class JabberContactImpl extends ContactImpl implements JabberContact {
  private String myJabber;

  public JabberContactImpl() {
  }

  public JabberContactImpl(String jabber) {
    setJabber(jabber);
  }

  public JabberContactImpl(String jabber, boolean verified) {
    setJabber(jabber);
    setVerified(verified);
  }

  public String getJabber() {
    return myJabber;
  }

  public void setJabber(String value) {
    myJabber = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The instanceof check lets a subclass instance compare equal when its address matches, unlike
    // the getClass check in EmailContactImpl.
    if (!(o instanceof JabberContactImpl)) return false;

    JabberContactImpl that = (JabberContactImpl) o;

    return myJabber != null ? myJabber.equals(that.myJabber) : that.myJabber == null;

  }

  @Override
  public int hashCode() {
    return myJabber != null ? myJabber.hashCode() : 0;
  }
}
