/*
 * Flattens one attachment entity into the attributes of a fileUrl element: its id, download URL,
 * file name, author login, visibility group and creation time. All values are read once in the
 * constructor, and IssueAttachments builds one of these for each attachment entity it is given.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;

@XmlRootElement(name = "fileUrl")
@XmlType(name = "IssueAttachment")
public class IssueAttachment  {

  @XmlAttribute(name = "id")
  private String id;

  @XmlAttribute(name = "url")
  private String url;

  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "authorLogin")
  private String authorLogin;

  @XmlAttribute(name = "group")
  private String group;

  /**
   * Boxed Long, but evalCreated supplies 0 as the default when the property is unset.
   */
  @XmlAttribute(name = "created")
  private Long created;

  public IssueAttachment() {
  }

  public IssueAttachment(final Entity it) {
    this.id = evalId(it);
    this.url = evalUrl(it);
    this.name = evalName(it);
    this.authorLogin = evalAuthorLogin(it);
    this.group = evalGroup(it);
    this.created = evalCreated(it);
  }

  public String getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  public String getName() {
    return name;
  }

  public String getAuthorLogin() {
    return authorLogin;
  }

  public String getGroup() {
    return group;
  }

  public Long getCreated() {
    return created;
  }

  private String evalId(final Entity it) {
    // Id string from the application's central manager, not the issue-style id used by Issue.
    return BaseApplication.getCentralManager().toIdString(it);
  }

  private String evalUrl(final Entity it) {
    return UrlUtil.getPersistentFileUrl(it, null, null, false, false);
  }

  private String evalName(final Entity it) {
    return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
  }

  private String evalAuthorLogin(final Entity it) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(it, "author"), "login", String.class, "<no user>");
  }

  private String evalGroup(final Entity it) {
    // Only the first permitted group is reported, even when there are several. The localised
    // all-users group name is passed as the fallback for the name.
    return (String) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AssociationSemantics.<Entity>getToMany(it, "permittedGroup")), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  private Long evalCreated(final Entity it) {
    return (Long) PrimitiveAssociationSemantics.get(it, "created", 0L);
  }
}
