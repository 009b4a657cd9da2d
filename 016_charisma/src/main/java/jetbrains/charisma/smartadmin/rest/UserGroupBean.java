/*
 * Snapshots a UserGroup entity into a JAXB bean serialized as a userGroup element, carrying the
 * name, autoJoin, description and the URL that lists the group's roles. Values are read once in
 * the entity constructor, and the no-argument constructor serves JAXB.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;

import webr.framework.url.UrlUtil;

@XmlRootElement(
  name = "userGroup"
)
@XmlType(
  name = "UserGroupBean"
)
public class UserGroupBean {

  @XmlAttribute(
    name = "name"
  )
  private String name;
  /**
   * Exported under the name autoJoin but read from the addNewUser property.
   */
  @XmlAttribute(
    name = "autoJoin"
  )
  private boolean autoJoin;
  @XmlAttribute(
    name = "description"
  )
  private String description;
  @XmlAttribute(
    name = "rolesUrl"
  )
  private String rolesUrl;


  public UserGroupBean() {
  }


  public UserGroupBean(Entity group) {
    this.name = evalName(group);
    this.autoJoin = evalAutoJoin(group);
    this.description = evalDescription(group);
    this.rolesUrl = evalRolesUrl(group);
  }

  public String getName() {
    return name;
  }

  public boolean getAutoJoin() {
    return autoJoin;
  }

  public String getDescription() {
    return description;
  }

  public String getRolesUrl() {
    return rolesUrl;
  }

  private String evalName(Entity group) {
    // The fallback passed for the name is the localized all-users group name, not null.
    return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  private boolean evalAutoJoin(Entity group) {
    Boolean autoJoin = (Boolean) PrimitiveAssociationSemantics.get(group, "addNewUser", Boolean.class, null);
    return (Boolean) autoJoin;
  }

  private String evalDescription(Entity group) {
    return (String) PrimitiveAssociationSemantics.get(group, "description", String.class, null);
  }

  private String evalRolesUrl(Entity group) {
    // Uses the same localized fallback as evalName, so the path matches the name attribute. Group
    // G gives admin/group/G/role, the path that RestAdminUrls.getUserRoleUrl extends with a role
    // name.
    return UrlUtil.getRestPathUri("admin", "group").addPathElements((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), "role").addQueryParameters().toString();
  }

}
