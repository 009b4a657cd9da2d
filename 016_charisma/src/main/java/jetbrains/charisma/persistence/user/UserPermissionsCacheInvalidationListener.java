package jetbrains.charisma.persistence.user;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Security;

/**
 * The "userPermissionsCacheInvalidateListener" bean: once a transaction that changed users,
 * groups, roles, projects or fields is saved, the cached permissions of the users are
 * recalculated. Only saved changes count; the other stages of a flush are of no concern here.
 */
public class UserPermissionsCacheInvalidationListener implements TransientStoreSessionListener {
  private static final Set<String> TYPES = new HashSet<String>(Arrays.asList("User", "UserGroup", "UserRole", "Role", "Project", "ProjectCustomField", "CustomFieldPrototype"));

  /**
   * Starts listening to the sessions of the application's store.
   */
  public void start() {
    DnqUtils.getTransientStore().addListener(this);
  }

  public void beforeFlushBeforeConstraints(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {
    // permissions are recalculated from saved data only
  }

  public void beforeFlushAfterConstraints(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {
    // permissions are recalculated from saved data only
  }

  public void flushed(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {
    if (changedEntities == null) {
      return;
    }
    for (TransientEntityChange change : changedEntities) {
      if (TYPES.contains(change.getTransientEntity().getType())) {
        Security security = (Security) ServiceLocator.getBean("security");
        // invalidate() marks this thread only; checkValid() recalculates here and now
        security.invalidate();
        security.checkValid();
        return;
      }
    }
  }

  public void afterConstraintsFail(TransientStoreSession session, Set<DataIntegrityViolationException> exceptions) {
    // nothing was saved
  }
}
