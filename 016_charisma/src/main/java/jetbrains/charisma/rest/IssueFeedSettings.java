/*
 * Exposes a single attribute, whether the user's issue feed is sorted ascending, copied from the
 * display profile in the constructor.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.plugins.DisplayUserProfile;

@XmlRootElement(name = "issueFeedSettings")
@XmlType(name = "IssueFeedSettings")
public class IssueFeedSettings  {

  @XmlAttribute(name = "sortAsc")
  private boolean sortAsc;

  public IssueFeedSettings() {
  }

  public IssueFeedSettings(final DisplayUserProfile profile) {
    this.sortAsc = evalSortAsc(profile);
  }

  public boolean getSortAsc() {
    return sortAsc;
  }

  private boolean evalSortAsc(final DisplayUserProfile profile) {
    // The profile must be non-null. The value is copied once and does not follow later changes to
    // the profile.
    return profile.isFeedSortAsc();
  }
}
