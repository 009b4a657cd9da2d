package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

/**
 * A reference to a user group in the admin REST API: the name and the URL of the group.
 */
@XmlRootElement(
  name = "userGroup"
)
@XmlType(
  name = "UserGroupRef"
)
public class UserGroupRef {
  @XmlAttribute(
    name = "name"
  )
  private String name;
  @XmlAttribute(
    name = "url"
  )
  private String url;

  public UserGroupRef() {
  }

  public UserGroupRef(Entity group) {
    this.name = (String) PrimitiveAssociationSemantics.get(group, "name", String.class, null);
    this.url = RestAdminUrls.getUserGroupUrl(name).toString();
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }
}
