/*
 * Adds a comment by the current user to an issue and can restrict who may see it to given groups
 * and users. execute rejects draft issues with a LogicException and requires CREATE_COMMENT
 * permission in the issue's project, otherwise throwing a SecurityException naming the project.
 * Text, markdown flag, groups and users are set through the constructor or setters before execute
 * is called.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

public class AddCommentCommandExecutor extends BaseCommandExecutor {

  private String text;
  /**
   * Null means the group visibility links are left as the new comment has them.
   */
  private Iterable<Entity> groups;
  private Iterable<Entity> users;
  private boolean usesMarkdown;

  public AddCommentCommandExecutor(String text, Iterable<Entity> groups, Iterable<Entity> users) {
    this.text = text;
    this.groups = groups;
    this.users = users;
  }

  /**
   * Starts with empty text, so execute creates nothing until setText supplies some.
   */
  public AddCommentCommandExecutor() {
    this("", null, null);
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setUsesMarkdown(boolean usesMarkdown) {
    this.usesMarkdown = usesMarkdown;
  }

  public void setGroups(Iterable<Entity> userGroups) {
    this.groups = userGroups;
  }

  public void setUsers(Iterable<Entity> users) {
    this.users = users;
  }

  public void execute(final Entity it) {
    if (((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it)) {
      throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
          "AddCommentCommandExecutor.It_s_not_possible_to_add_comment_to_the_draft",
          new Object[0]));
    }
    if (((UserImpl) (Object) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(
        Permission.CREATE_COMMENT,
        AssociationSemantics.getToOne(it, "project"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {

      // With empty or null text the permission check still runs, but no comment is created and no
      // error is raised.
      if (AddCommentCommandExecutor.isNotEmpty(text)) {
        final Entity c = IssueCommentImpl.constructor(text,
            ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
        // The markdown flag is stored as a property of the new comment.
        PrimitiveAssociationSemantics.set(c, "usesMarkdown", Boolean.valueOf(usesMarkdown), Boolean.class);

        boolean containsAllUsers = false;
        if (groups != null) {
          // If any listed group is the all-users group, neither group nor user restrictions are
          // applied.
          if (!QueryOperations.isEmpty(QueryOperations.query(groups,
              "UserGroup", new PropertyEqual("allUsersGroup", Boolean.TRUE)))) {
            containsAllUsers = true;
          } else {
            // Existing group links are cleared first so that only the listed groups remain.
            UndirectedAssociationSemantics.clearManyToMany(c,
                "permittedGroup", "securedComments");
            Sequence.fromIterable(groups).visitAll(new IVisitor<Entity>() {
              public void visit(Entity ug) {
                UndirectedAssociationSemantics.createManyToMany(c, "permittedGroup",
                    "securedComments", ug);
              }
            });

          }
        }

        // User restrictions are skipped when the all-users group is present, and null users leave
        // the user links untouched.
        if (!containsAllUsers && users != null) {
          UndirectedAssociationSemantics.clearManyToMany(c,
              "permittedUser", "visibleComments");
          Sequence.fromIterable(users).visitAll(new IVisitor<Entity>() {
            public void visit(Entity u) {
              UndirectedAssociationSemantics.createManyToMany(c, "permittedUser",
                  "visibleComments", u);
            }
          });
        }

      }


    } else {
      // The message names the project, or uses IssueFolderImpl.getNullName() when the name is
      // absent.
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
          "AddCommentCommandExecutor.You_have_no_rights_to_create_comments_in_project_{0}",
          new Object[]{
              PrimitiveAssociationSemantics.get(
                  AssociationSemantics.getToOne(it, "project"), "name",
                  String.class, IssueFolderImpl.getNullName())
          })
      );
    }


  }

  /**
   * The raw comment text serves as the debug description.
   */
  public String getDebugDescription() {
    return text;
  }

  public String getPresentation() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
        "AddCommentCommandExecutor.Add_Comment", new Object[0]);
  }

  public static boolean isNotEmpty(String s) {
    return (s != null) && (s.length() > 0);
  }

}
