/*
 * Snapshots a User entity into a JAXB bean serialized as a user element. The entity constructor
 * fills each attribute through one private eval method: it reads stored properties, asks the
 * ringDataStore bean for the user's ring id, and builds URLs for the user's groups and roles from
 * the login. The no-argument constructor serves JAXB.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.ring.RingDataStore;

import webr.framework.url.UrlUtil;

@XmlRootElement(
  name = "user"
)
@XmlType(
  name = "UserBean"
)
public class UserBean {

  @XmlAttribute(
    name = "login"
  )
  private String login;
  @XmlAttribute(
    name = "fullName"
  )
  private String fullName;
  @XmlAttribute(
    name = "email"
  )
  private String email;
  /**
   * Filled from the jabberAccountName property.
   */
  @XmlAttribute(
    name = "jabber"
  )
  private String jabber;
  @XmlAttribute(
    name = "ringId"
  )
  private String ringId;
  @XmlAttribute(
    name = "groupsUrl"
  )
  private String groupsUrl;
  @XmlAttribute(
    name = "rolesUrl"
  )
  private String rolesUrl;


  public UserBean() {
  }


  public UserBean(Entity user) {
    this.login = evalLogin(user);
    this.fullName = evalFullName(user);
    this.email = evalEmail(user);
    this.jabber = evalJabber(user);
    this.ringId = evalRingId(user);
    this.groupsUrl = evalGroupsUrl(user);
    this.rolesUrl = evalRolesUrl(user);
  }

  public String getLogin() {
    return login;
  }

  public String getFullName() {
    return fullName;
  }

  public String getEmail() {
    return email;
  }

  public String getJabber() {
    return jabber;
  }

  public String getRingId() {
    return ringId;
  }

  public String getGroupsUrl() {
    return groupsUrl;
  }

  public String getRolesUrl() {
    return rolesUrl;
  }

  private String evalLogin(Entity user) {
    // '<no user>' is the fallback handed to the login read; the two URL builders below pass the
    // same fallback, so their paths agree with this attribute.
    return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  private String evalFullName(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }

  private String evalEmail(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
  }

  private String evalJabber(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null);
  }

  private String evalRingId(Entity user) {
    // The bean is looked up through ServiceLocator on every construction rather than held in a
    // field.
    RingDataStore dataStore = ((RingDataStore) ServiceLocator.getBean("ringDataStore"));
    return dataStore.getUserRingId(user);
  }

  private String evalGroupsUrl(Entity user) {
    // Login u1 yields a path ending in admin/user/u1/group; the roles URL differs only in its
    // final segment, role.
    return UrlUtil.getRestPathUri("admin", "user").addPathElements((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), "group").addQueryParameters().toString();
  }

  private String evalRolesUrl(Entity user) {
    return UrlUtil.getRestPathUri("admin", "user").addPathElements((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), "role").addQueryParameters().toString();
  }

}
