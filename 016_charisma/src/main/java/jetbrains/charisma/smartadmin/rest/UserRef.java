package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

/**
 * A reference to a user in the admin REST API: the login and the URL of the user.
 */
@XmlRootElement(
  name = "user"
)
@XmlType(
  name = "UserRef"
)
public class UserRef {
  @XmlAttribute(
    name = "login"
  )
  private String login;
  @XmlAttribute(
    name = "url"
  )
  private String url;

  public UserRef() {
  }

  public UserRef(Entity user) {
    this.login = (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
    this.url = RestAdminUrls.getUserUrl(login).toString();
  }

  public String getLogin() {
    return login;
  }

  public String getUrl() {
    return url;
  }
}
