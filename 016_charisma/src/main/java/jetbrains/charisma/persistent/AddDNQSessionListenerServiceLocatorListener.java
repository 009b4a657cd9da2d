/*
 * Hooks application listeners into the transient entity store once the service locator has
 * finished initializing. It adds five listeners: workflow, auto-watch, event, import transaction
 * and permission cache invalidation.
 */
package jetbrains.charisma.persistent;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.importConfig.ImportTransactionListener;
import jetbrains.charisma.persistence.user.UserPermissionsCacheInvalidationListener;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener;

public class AddDNQSessionListenerServiceLocatorListener extends ServiceLocatorAdapter {
  /**
   * Runs after the locator's beans are created, so each listener and the store can be looked up by
   * bean name; a bean of another type would make its cast throw ClassCastException.
   */
  public void onAfterInit() {
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener"));
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener((AutoWatchIssueListener) ServiceLocator.getBean("autowatchIssueListener"));
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener((EventIssueListener) ServiceLocator.getBean("eventIssueListener"));
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener((ImportTransactionListener) ServiceLocator.getBean("importTransactionListener"));
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener((UserPermissionsCacheInvalidationListener) ServiceLocator.getBean("userPermissionsCacheInvalidateListener"));
  }
}
