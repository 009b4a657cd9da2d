/*
 * Revision fields bound from attributes named revisionId, revisionDate and revisionCommitMessage;
 * authorId keeps its own name.
 */
package jetbrains.youtrack.upsource.rest;

import javax.xml.bind.annotation.XmlAttribute;

public class UpsourceChange {
  @XmlAttribute(name = "revisionId")
  public String id;
  @XmlAttribute(name = "revisionDate")
  public long date;
  @XmlAttribute(name = "revisionCommitMessage")
  public String comment;
  public String authorId;
}
