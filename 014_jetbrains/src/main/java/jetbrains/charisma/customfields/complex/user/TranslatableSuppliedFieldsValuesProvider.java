/*
 * Offers the issue-state constants of IssueStateSuppliedField as the translatable bundle values.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.api.customfields.TranslatableBundleValuesProvider;
import jetbrains.youtrack.api.l10n.TranslatableEnum;

public class TranslatableSuppliedFieldsValuesProvider implements TranslatableBundleValuesProvider {
  public TranslatableSuppliedFieldsValuesProvider() {
  }

  public Iterable<TranslatableEnum> getValues() {
    // Builds a new list on each call holding every States constant in declaration order, so a
    // caller changing it does not affect later calls.
    List<TranslatableEnum> result = ListSequence.fromList(new ArrayList<TranslatableEnum>());
    ListSequence.fromList(result).addSequence(Sequence.fromIterable(Sequence.fromArray(IssueStateSuppliedField.States.values())));
    return result;
  }
}
