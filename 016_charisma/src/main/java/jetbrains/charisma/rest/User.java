/*
 * Builds the REST view of a user entity, marshalled as a user element. The view holds the login,
 * email, jabber account, full name, avatar URL, guest flag, the profile's filter folder id and the
 * short name of the project of the user's last created issue. Each attribute is filled by its own
 * eval method. These methods read DNQ properties and associations, or ask UserImpl and the
 * userProfileService bean.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "user")
@XmlType(name = "User")
public class User {
  @XmlAttribute(name = "filterFolder")
  private String filterFolder;
  @XmlAttribute(name = "lastCreatedProject")
  private String lastCreatedProject;
  @XmlAttribute(name = "login")
  private String login;
  @XmlAttribute(name = "email")
  private String email;
  @XmlAttribute(name = "jabber")
  private String jabber;
  @XmlAttribute(name = "fullName")
  private String fullName;
  @XmlAttribute(name = "avatar")
  private String avatar;
  /**
   * This is a primitive boolean, so guest is always marshalled. An instance made with the
   * no-argument constructor writes false.
   */
  @XmlAttribute(name = "guest")
  private boolean guest;

  public User() {
  }

  public User(Entity user, boolean includePermissions) {
    this.filterFolder = this.evalFilterFolder(user, includePermissions);
    this.lastCreatedProject = this.evalLastCreatedProject(user, includePermissions);
    this.login = this.evalLogin(user, includePermissions);
    this.email = this.evalEmail(user, includePermissions);
    this.jabber = this.evalJabber(user, includePermissions);
    this.fullName = this.evalFullName(user, includePermissions);
    this.avatar = this.evalAvatar(user, includePermissions);
    this.guest = this.evalGuest(user, includePermissions);
  }

  public String getFilterFolder() {
    return filterFolder;
  }

  public String getLastCreatedProject() {
    return lastCreatedProject;
  }

  public String getLogin() {
    return login;
  }

  public String getEmail() {
    return email;
  }

  public String getJabber() {
    return jabber;
  }

  public String getFullName() {
    return fullName;
  }

  public String getAvatar() {
    return avatar;
  }

  public boolean getGuest() {
    return guest;
  }

  private String evalFilterFolder(Entity user, boolean includePermissions) {
    // Follows user to profile to filterFolder. A null folder gives null, which leaves the
    // attribute out. Otherwise the folder's fully qualified id from SpecialFolders is used.
    Entity folder = AssociationSemantics.getToOne(AssociationSemantics.getToOne(user, "profile"), "filterFolder");
    return (EntityOperations.equals(folder, null) ? null : SpecialFolders.getFqFolderId(folder));
  }

  private String evalLastCreatedProject(Entity user, boolean includePermissions) {
    // A null user skips the profile lookup. Otherwise the last created issue comes from the user's
    // general profile.
    Entity issue = (!EntityOperations.equals(user, null) ? ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(user).getLastCreatedIssue() : null);
    // With no last created issue the result is null. Otherwise it is the short name of that
    // issue's project, or null if the short name is unset.
    return (!EntityOperations.equals(issue, null) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null) : null);
  }

  private String evalLogin(Entity user, boolean includePermissions) {
    // A missing login becomes the placeholder <no user> rather than null, unlike the other string
    // attributes.
    return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  private String evalEmail(Entity user, boolean includePermissions) {
    // Email, jabber account name and full name default to null, so absent values drop their
    // attributes from the element.
    return (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
  }

  private String evalJabber(Entity user, boolean includePermissions) {
    return (String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null);
  }

  private String evalFullName(Entity user, boolean includePermissions) {
    return (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }

  private String evalAvatar(Entity user, boolean includePermissions) {
    // The avatar URL and guest flag both come from UserImpl, the persistent class that DnqUtils
    // resolves for the User entity type.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getAvatarUrl(user);
  }

  private boolean evalGuest(Entity user, boolean includePermissions) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user);
  }
}
