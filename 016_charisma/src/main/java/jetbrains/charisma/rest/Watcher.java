/*
 * Maps one user entity and one issue entity to a JAXB "watcher" element that holds a user
 * reference and an issue reference.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.UserRef;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(
  name = "watcher"
)
@XmlType(
  name = "Watcher"
)
public class Watcher {

  @XmlElement(
    name = "user"
  )
  private UserRef user;

  @XmlElement(
    name = "issue"
  )
  private IssueRef issue;

  public Watcher() {
  }

  /**
   * The user argument becomes the user ref and the issue argument becomes the issue ref. The empty
   * constructor above is the one JAXB uses when it reads XML.
   */
  public Watcher(Entity user, Entity issue) {
    this.user = evalUser(user, issue);
    this.issue = evalIssue(user, issue);
  }

  public UserRef getUser() {
    return user;
  }

  public IssueRef getIssue() {
    return issue;
  }

  private UserRef evalUser(Entity user, Entity issue) {
    return new UserRef(user);
  }

  private IssueRef evalIssue(Entity user, Entity issue) {
    return new IssueRef(issue);
  }
}
