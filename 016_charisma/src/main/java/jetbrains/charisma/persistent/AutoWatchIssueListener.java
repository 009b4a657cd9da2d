/*
 * Runs once per flush, before the constraints are checked. It looks up the current user and their
 * notification profile a single time, then walks the changed entities. Each added comment or
 * updated issue goes through watch, which adds the issue for that user unless the issue is
 * missing, removed, a draft or already starred.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.NotificationsUserProfile;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes users watch the issues they take part in (bean "autowatchIssueListener"), as their
 * notification settings ask: an issue they comment on, vote for, or update goes to their star
 * before the changes are saved. Drafts, guests and system users are left out; the changes of the
 * star itself, of the votes and of the comments do not count as an update.
 */
public class AutoWatchIssueListener implements TransientStoreSessionListener {
  /**
   * Links whose change alone does not count as an update in isUpdate; a change touching only
   * "voters" and "comments" is not an update.
   */
  private static final Set<String> NOT_AN_UPDATE = new HashSet<String>(Arrays.asList("tags", "voters", "comments"));

  public AutoWatchIssueListener() {
  }

  public void beforeFlushBeforeConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
    // A null or empty change set ends the method before any bean lookup.
    if (changes == null || changes.isEmpty()) {
      return;
    }
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // Without a current user there is nobody to make a watcher.
    if (EntityOperations.equals(user, null)) {
      return;
    }
    UserImpl userImpl = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    // Guest and system users never auto-watch, so none of the profile settings below are read for
    // them.
    if (userImpl.isGuest(user) || userImpl.isSystem(user)) {
      return;
    }
    NotificationsUserProfile profile = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getNotificationsProfile(user);
    for (TransientEntityChange change : changes) {
      TransientEntity entity = change.getTransientEntity();
      // Removed entities are skipped, so deleting a comment or an issue never leads to a watch.
      if (change.getChangeType() == EntityChangeType.REMOVE || EntityOperations.isRemoved(entity)) {
        continue;
      }
      if ("IssueComment".equals(entity.getType())) {
        // Only newly added comments count; editing an existing comment does not trigger a watch.
        if (change.getChangeType() == EntityChangeType.ADD && profile.isAutoWatchOnComment()) {
          watch(user, AssociationSemantics.getToOne(entity, "issue"));
        }
      } else if ("Issue".equals(entity.getType()) && change.getChangeType() == EntityChangeType.UPDATE) {
        Set<String> links = change.getChangedLinks();
        // The user must be among the voters after the change, so taking a vote away does not start
        // a watch; the links set may be null.
        if (links != null && links.contains("voters") && profile.isAutoWatchOnVote() && QueryOperations.contains(AssociationSemantics.getToMany(entity, "voters"), user)) {
          watch(user, entity);
        }
        // This check is separate from the vote check, so one change can pass both.
        if (profile.isAutoWatchOnUpdate() && isUpdate(change)) {
          watch(user, entity);
        }
      }
    }
  }

  /**
   * A change is an update when any property changed or any link outside NOT_AN_UPDATE changed;
   * links {"voters", "assignee"} give true because of "assignee", and {"tags"} alone gives false.
   */
  private static boolean isUpdate(TransientEntityChange change) {
    Set<String> properties = change.getChangedProperties();
    if (properties != null && !properties.isEmpty()) {
      return true;
    }
    Set<String> links = change.getChangedLinks();
    if (links != null) {
      for (String link : links) {
        if (!NOT_AN_UPDATE.contains(link)) {
          return true;
        }
      }
    }
    return false;
  }

  private static void watch(Entity user, Entity issue) {
    // The comment path may pass a null issue from its "issue" link, so both null and removed
    // issues are ignored here.
    if (EntityOperations.equals(issue, null) || EntityOperations.isRemoved(issue)) {
      return;
    }
    IssueImpl issueImpl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
    // Drafts are never watched, and an issue already starred by the user is not watched again.
    if (issueImpl.isDraft(issue) || issueImpl.isStarred(user, issue)) {
      return;
    }
    issueImpl.watch(user, issue);
  }

  /**
   * The watches are added before the constraints; later phases have nothing to do.
   */
  public void beforeFlushAfterConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
  }

  public void flushed(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
  }

  public void afterConstraintsFail(@NotNull TransientStoreSession session, @NotNull Set<DataIntegrityViolationException> exceptions) {
  }
}
