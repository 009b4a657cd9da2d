/*
 * Decides whether an issue counts as resolved by reading every state-type field of its project and
 * checking the resolved flag of each state set on the issue.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.IssueResolutionStatusProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueResolutionStatusProviderImpl implements IssueResolutionStatusProvider {
  public boolean isResolved(Entity issue) {
    Iterable<Entity> prototypes = CustomFieldPrototypeImpl.getFieldsByTypeForProject(AssociationSemantics.getToOne(issue, "project"), (BundleCustomFieldType)ServiceLocator.getBean("stateFieldType"));
    boolean hadResolvedState = false;

    for (Entity prototype : Sequence.fromIterable(prototypes)) {
      final Object value = ((CustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype);

      // Fields with no value are skipped. Any unresolved state returns false at once, and at least
      // one resolved state is needed for true. For example, one resolved and one unresolved state
      // give false, and all-empty fields give false.
      if (value != null) {
        Entity state = DnqUtils.cast(value, "State");
        if ((Boolean)PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, null)) {
          hadResolvedState = true;
        } else {
          return false;
        }
      }
    }

    return hadResolvedState;
  }
}
