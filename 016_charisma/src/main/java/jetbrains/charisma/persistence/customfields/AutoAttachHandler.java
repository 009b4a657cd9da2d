/*
 * Attaches custom field prototypes to a project and then clones the project's versions bundle. A
 * per-thread flag chooses the prototypes. When the flag is set, only the assignee prototype is
 * used. Otherwise, every auto-attached prototype not yet behind one of the project's fields is
 * used. Callers that set the flag are expected to clear it with removeIgnoreThread on the same
 * thread.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AutoAttachHandler {

  /**
   * Each thread starts with false. remove() brings a pooled thread back to that default.
   */
  private ThreadLocal<Boolean> ignoreThread = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };


  public void ignoreThread() {
    ignoreThread.set(true);
  }

  public boolean isIgnoreThread() {
    return ignoreThread.get();
  }

  public void removeIgnoreThread() {
    ignoreThread.remove();
  }

  /**
   * Creates project fields from custom field prototypes marked autoAttached
   * (only the assignee prototype when the current thread is ignored).
   * @param p project
   */
  public void attach(Entity p){
    Iterable<Entity> prototypes;
    if (isIgnoreThread()) {
      // With the flag set, the auto-attached query is bypassed and the assignee prototype is used
      // alone, even if the project already has it.
      prototypes = QueryOperations.singleton(((SuppliedField)ServiceLocator.getBean("issueAssignee")).getPrototype());
    } else {
      // Auto-attached prototypes minus those already referenced by the project's fields, so
      // calling attach again does not select the same prototype twice.
      prototypes = QueryOperations.exclude(
          QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("autoAttached", true)),
          QueryOperations.selectDistinct(AssociationSemantics.getToMany(p, "fields"), "prototype")
      );
    }
    for (Entity customFieldPrototype : prototypes) {
      ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "AbstractCustomFieldPrototype")).
          getType(customFieldPrototype).getProjectCustomField(p, customFieldPrototype);
    }
    // Runs in both branches, after the fields have been handled.
    IssueVersionsService.cloneVersionsBundleForProject(p);
  }
}
