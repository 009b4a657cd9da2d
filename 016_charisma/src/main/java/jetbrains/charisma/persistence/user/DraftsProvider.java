package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

/**
 * The draft issues of one user: the new ones it creates, the project a new draft goes to, and
 * the user's drafts worth listing.
 */
public class DraftsProvider {
  private final Entity user;

  public DraftsProvider(Entity user) {
    this.user = user;
  }

  /**
   * A new draft in the project, or in the initial project when none is given.
   */
  public Entity getNewDraft(Entity project) {
    return getNewDraft(project, false);
  }

  /**
   * A new draft in the initial project.
   *
   * @param tmp a temporary draft, one that nobody has edited yet (the flag is cleared on the
   *            first edit)
   */
  public Entity getNewDraft(boolean tmp) {
    return getNewDraft(null, tmp);
  }

  public Entity getNewDraft(Entity project, boolean tmp) {
    return IssueImpl.createDraft(user, EntityOperations.equals(project, null) ? getDraftInitialProject() : project, tmp);
  }

  /**
   * The project a new draft of the user goes to: the first project related to the user's profile
   * (the filter folder's projects, the project of the last created issue, ...) in which the user
   * may create issues; else any project where he may; null when there is none.
   */
  public Entity getDraftInitialProject() {
    UserImpl userImpl = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    Entity profile = AssociationSemantics.getToOne(user, "profile");
    if (!EntityOperations.equals(profile, null)) {
      for (Entity project : ((UserProfileImpl) DnqUtils.getPersistentClassInstance(profile, "UserProfile")).getRelatedProjects(profile)) {
        if (!EntityOperations.equals(project, null) && userImpl.hasPermission(Permission.CREATE_ISSUE, project, user)) {
          return project;
        }
      }
    }
    Collection<Entity> projects = ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(user, Permission.CREATE_ISSUE, false);
    return projects.isEmpty() ? null : projects.iterator().next();
  }

  /**
   * The user's drafts, the temporary ones (never edited) left out, the last updated first.
   */
  public Iterable<Entity> getOrderedDrafts() {
    Iterable<Entity> drafts = AssociationSemantics.getToMany(user, "draft");
    Iterable<Entity> kept = QueryOperations.exclude(drafts, QueryOperations.query(drafts, "Issue", new PropertyEqual("tmp", true)));
    return QueryOperations.query(kept, "Issue", new SortByProperty(null, "updated", false));
  }
}
