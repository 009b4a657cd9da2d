/*
 * Carries one issue comment in both directions. The entity constructor copies an existing
 * comment's author, text, markdown flag, times and permitted group into fields that JAXB writes as
 * attributes of a comment element. The no-arg constructor and the same annotated fields let an
 * incoming comment be read back. check then resolves the incoming author login and group name to
 * entities, records any problems in the given ItemReport, and returns the bean as an
 * IssueCommentStub.
 */
package jetbrains.youtrack.restImport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.BaseCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.admin.IssueCommentStub;

import org.joda.time.DateTimeFieldType;

@XmlRootElement(
  name = "comment"
)
public class CommentBean implements IssueCommentStub {
  @XmlAttribute(
    name = "author"
  )
  private String authorLogin;
  /**
   * The resolved entities are skipped by Jackson; in JSON, only the login and the group name
   * travel.
   */
  @JsonIgnore
  private Entity author;
  @XmlAttribute
  private String text;
  @XmlAttribute
  private Boolean markdown;
  @XmlAttribute
  private Long created;
  @XmlAttribute
  private Long updated;
  @XmlAttribute(
    name = "permittedGroup"
  )
  private String permittedGroupName;
  @JsonIgnore
  private Entity permittedGroup;

  public CommentBean() {
  }

  public CommentBean(Entity comment) {
    this.author = AssociationSemantics.getToOne(comment, "author");
    // If the author has no login, the exported login becomes "<no user>".
    this.authorLogin = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "author"), "login", String.class, "<no user>");
    this.text = PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
    this.markdown = (Boolean) PrimitiveAssociationSemantics.get(comment, "usesMarkdown", Boolean.class, null);
    this.created = (Long) PrimitiveAssociationSemantics.get(comment, "created", null);
    this.updated = (Long) PrimitiveAssociationSemantics.get(comment, "updated", null);
    // The group is copied only when one is present. A group without a name exports under the
    // localized all-users group name.
    Entity permittedGroup = ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).getPermittedGroup(comment);
    if (!(EntityOperations.equals(permittedGroup, null))) {
      this.permittedGroupName = (String) PrimitiveAssociationSemantics.get(permittedGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      this.permittedGroup = permittedGroup;
    }
  }


  @Override
  public Entity getAuthor() {
    return author;
  }

  @Override
  public Entity getPermittedGroup() {
    return permittedGroup;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public Boolean isMarkdown() {
    return markdown;
  }

  @Override
  public Long getCreated() {
    return created;
  }

  @Override
  public Long getUpdated() {
    return updated;
  }

  /**
   * check replaces any author set by the entity constructor. It collects every problem instead of
   * stopping at the first one.
   */
  public IssueCommentStub check(ItemReport itemReport) {
    if (LoginUtils.isValidLogin(authorLogin)) {
      this.author = UserImpl.findUser(authorLogin);
    } else {
      this.author = UserImpl.findUser(LoginUtils.fix(authorLogin));
    }
    if (EntityOperations.equals(this.author, null)) {
      itemReport.unknownValue("comment.author", authorLogin);
    }
    if (isEmpty(this.text)) {
      itemReport.requireField("comment.text");
    }
    if (DateTimeOperations.compare(this.created, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
      itemReport.requireField("comment.created");
    }
    // A null group name means no restriction. An unknown name is reported through unknownField,
    // not unknownValue.
    if (permittedGroupName != null) {
      Entity group = UserGroupImpl.findUserGroup(permittedGroupName);
      if (EntityOperations.equals(group, null)) {
        itemReport.unknownField("comment.permittedGroupName");
      } else {
        // When the name resolves to the all-users group, permittedGroup is not set, so for a bean
        // read from a request it stays null.
        Boolean isAllUsers = (Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null);
        if (!(isAllUsers)) {
          this.permittedGroup = group;
        }
      }
    }
    return this;
  }


  public static boolean isEmpty(String value) {
    return value == null ? true : value.length() == 0;
  }
}
