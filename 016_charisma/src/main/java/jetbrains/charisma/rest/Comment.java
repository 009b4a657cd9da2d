/*
 * Builds a JAXB bean for the REST API from a stored comment entity, so it can be written as a
 * `comment` element whose scalar values are XML attributes and whose nested comments sit under a
 * `replies` wrapper. The entity constructor fills each field exactly once, in declaration order,
 * by calling a matching private eval method on the same entity. Only `evalText` looks at
 * `wikifyDescription`: it decides between rendered markup and raw text. The getters expose the
 * values for marshalling, and the no-argument constructor is the one JAXB needs to create
 * instances.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.BaseCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;

@XmlRootElement(name = "comment")
@XmlType(name = "Comment")
public class Comment {

  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "author")
  private String author;
  @XmlAttribute(name = "authorFullName")
  private String authorFullName;
  @XmlAttribute(name = "issueId")
  private String issueId;
  @XmlAttribute(name = "parentId")
  private String parentId;
  @XmlAttribute(name = "deleted")
  private boolean deleted;
  @XmlAttribute(name = "jiraId")
  private String jiraId;
  @XmlAttribute(name = "text")
  private String text;
  @XmlAttribute(name = "shownForIssueAuthor")
  private boolean shownForIssueAuthor;
  @XmlAttribute(name = "created")
  private Long created;
  @XmlAttribute(name = "updated")
  private Long updated;
  @XmlAttribute(name = "permittedGroup")
  private String permittedGroup;
  @XmlAttribute(name = "markdown")
  private boolean markdown;
  @XmlElementWrapper(name = "replies")
  @XmlElement(name = "comment")
  private List<Comment> comment;

  public Comment() {
  }

  /**
   * Every eval method receives the same three arguments, so fields can be added or reordered
   * without changing the call shape. Only the text field's value depends on the flags.
   */
  public Comment(Entity comment, boolean wikifyDescription, boolean useGlobalLinks) {
    id = evalId(comment, wikifyDescription, useGlobalLinks);
    author = evalAuthor(comment, wikifyDescription, useGlobalLinks);
    authorFullName = evalAuthorFullName(comment, wikifyDescription, useGlobalLinks);
    issueId = evalIssueId(comment, wikifyDescription, useGlobalLinks);
    parentId = evalParentId(comment, wikifyDescription, useGlobalLinks);
    deleted = evalDeleted(comment, wikifyDescription, useGlobalLinks);
    jiraId = evalJiraId(comment, wikifyDescription, useGlobalLinks);
    text = evalText(comment, wikifyDescription, useGlobalLinks);
    shownForIssueAuthor = evalShownForIssueAuthor(comment, wikifyDescription, useGlobalLinks);
    created = evalCreated(comment, wikifyDescription, useGlobalLinks);
    updated = evalUpdated(comment, wikifyDescription, useGlobalLinks);
    permittedGroup = evalPermittedGroup(comment, wikifyDescription, useGlobalLinks);
    markdown = evalMarkdown(comment, wikifyDescription, useGlobalLinks);
    // The replies are copied into a new `ArrayList`, so the bean holds its own list rather than
    // the one `evalComment` returned.
    this.comment = ListSequence.fromListWithValues(new ArrayList<Comment>(), evalComment(comment, wikifyDescription, useGlobalLinks));
  }

  public String getId() {
    return id;
  }

  public String getAuthor() {
    return author;
  }

  public String getAuthorFullName() {
    return authorFullName;
  }

  public String getIssueId() {
    return issueId;
  }

  public String getParentId() {
    return parentId;
  }

  public boolean getDeleted() {
    return deleted;
  }

  public String getJiraId() {
    return jiraId;
  }

  public String getText() {
    return text;
  }

  public boolean getShownForIssueAuthor() {
    return shownForIssueAuthor;
  }

  public Long getCreated() {
    return created;
  }

  public Long getUpdated() {
    return updated;
  }

  public String getPermittedGroup() {
    return permittedGroup;
  }

  public boolean getMarkdown() {
    return markdown;
  }

  public List<Comment> getComment() {
    return comment;
  }

  private String evalId(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Uses the store's entity id in its string form, not an issue-style readable id.
    return comment.getId().toString();
  }

  private String evalAuthor(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Follows the to-one `author` link and reads the user's `login`, passing "<no user>" as the
    // fallback value to `get`.
    return (String) PrimitiveAssociationSemantics.get((Entity)AssociationSemantics.getToOne(comment, "author"), "login", String.class, "<no user>");
  }

  private String evalAuthorFullName(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Reads the same `author` link as `evalAuthor`, but passes null as the fallback, so this
    // attribute can be absent where the login shows the placeholder.
    return (String) PrimitiveAssociationSemantics.get((Entity)AssociationSemantics.getToOne(comment, "author"), "fullName", String.class, null);
  }

  private String evalIssueId(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Resolves the `issue` link twice: once to find the persistent class `Issue`, and once as the
    // argument to its `getId`. The result is the identifier `IssueImpl` computes for that issue,
    // not the raw entity id.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)AssociationSemantics.getToOne(comment, "issue")), "Issue")).getId(((Entity)AssociationSemantics.getToOne(comment, "issue")));
  }

  private String evalParentId(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    return null;
  }

  private boolean evalDeleted(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Reads `deleted` as a `Boolean` with false as the fallback, then unboxes it into the
    // primitive field.
    return (Boolean) PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, false);
  }

  private String evalJiraId(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    return (String) PrimitiveAssociationSemantics.get(comment, "jiraId", String.class, null);
  }

  private String evalText(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // When wikified, the stored text blob goes through the `markupRenderFactory` builder. It uses
    // the comment's issue as context, expands stack traces, makes links absolute and leaves out
    // JavaScript, and the comment's own `usesMarkdown` flag picks markdown mode.
    if (wikifyDescription) {
      return ((MarkupRenderFactory)ServiceLocator.getBean("markupRenderFactory")).createBuilder().contextIssue(((Entity)AssociationSemantics.getToOne(comment, "issue"))).expandStacktraces(true).absoluteLinks().noJs().markdown((Boolean) PrimitiveAssociationSemantics.get(comment, "usesMarkdown", Boolean.class, null)).render(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
    } else {
      // The raw text ends up in an XML attribute, so characters that XML cannot carry are stripped
      // by `RestUtil` first.
      return RestUtil.removeInvalidXmlChars(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
    }
  }

  private boolean evalShownForIssueAuthor(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    return (Boolean) PrimitiveAssociationSemantics.get(comment, "shownForIssueAuthor", Boolean.class, false);
  }

  private Long evalCreated(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // This `get` call takes no type argument, only a null last argument. The result is cast to
    // `Long`, and the boxed type lets the field hold null.
    return (Long) PrimitiveAssociationSemantics.get(comment, "created", null);
  }

  private Long evalUpdated(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    return (Long) PrimitiveAssociationSemantics.get(comment, "updated", null);
  }

  private String evalPermittedGroup(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Yields null when the comment has no `permittedGroup` links at all. Otherwise
    // `BaseCommentImpl.getPermittedGroup` picks the group and its `name` is read, with the
    // locale's all-users group name as the fallback.
    return QueryOperations.isEmpty(AssociationSemantics.getToMany(comment, "permittedGroup")) ? null : (String) PrimitiveAssociationSemantics.get(((BaseCommentImpl)DnqUtils.getPersistentClassInstance(comment, "BaseComment")).getPermittedGroup(comment), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  private boolean evalMarkdown(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    // Reads the same `usesMarkdown` flag that selects markdown rendering in `evalText`, so the
    // attribute tells clients how the text was written.
    return (Boolean) PrimitiveAssociationSemantics.get(comment, "usesMarkdown", Boolean.class, null);
  }

  private List<Comment> evalComment(final Entity comment, final boolean wikifyDescription, final boolean useGlobalLinks) {
    List<Comment> emptyList = Collections.emptyList();
    return ListSequence.fromListWithValues(new ArrayList<Comment>(), emptyList);
  }
}
