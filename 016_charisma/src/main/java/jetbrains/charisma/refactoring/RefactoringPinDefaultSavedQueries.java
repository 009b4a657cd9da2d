/*
 * Pins three default saved queries for every user: reported by me, assigned to me and commented by
 * me. The queries are looked up, or created where possible, from the root user's search request.
 * The session is then flushed before pinning. Any of the three that comes back null is skipped,
 * and the refactoring is recorded as applied however many were pinned.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringPinDefaultSavedQueries extends Refactoring {
  public void apply(final Entity entity) {
    UserSearchRequest rootSearchRequest = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(((UserService) ServiceLocator.getBean("userService")).getRoot());
    Entity byMe = DefaultSavedQueriesContainer.getOrTryToCreateReportedByMe(rootSearchRequest);
    Entity forMe = DefaultSavedQueriesContainer.getOrTryToCreateAssignedToMe(rootSearchRequest);
    Entity commentedByMe = DefaultSavedQueriesContainer.getOrTryToCreateCommentedByMe(rootSearchRequest);
    // Flushes the current transient session so folders created by the calls above are written
    // before every user is linked to them.
    DnqUtils.getCurrentTransientSession().flush();

    // getOrTryToCreate may return null; such a folder is simply not pinned.
    if (!EntityOperations.equals(byMe, null)) {
      pin(byMe);
    }
    if (!EntityOperations.equals(forMe, null)) {
      pin(forMe);
    }
    if (!EntityOperations.equals(commentedByMe, null)) {
      pin(commentedByMe);
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringPinDefaultSavedQueries.this.getName(), entity);
  }


  /**
   * Pins the folder for each user returned by UserImpl.all(), so work grows with the number of
   * users times the folders pinned, at most three per run.
   */
  private void pin(final Entity folder) {
    Sequence.fromIterable(UserImpl.all()).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity user) {
        ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).setPinned(user, true, folder);
      }
    });
  }
}
