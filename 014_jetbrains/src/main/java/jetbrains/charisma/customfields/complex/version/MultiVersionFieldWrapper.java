/*
 * A multi-value version field that keeps all issue, prototype and type handling from
 * MultiBundleFieldWrapper and only changes where its candidate values come from.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

public class MultiVersionFieldWrapper extends MultiBundleFieldWrapper {
    public MultiVersionFieldWrapper(IssueContainer issue, Entity bpcf, CustomFieldType type) {
        super(issue, bpcf, type);
    }

    /**
     * The candidates come from VersionsUtil for the inherited field rather than from the generic
     * bundle lookup.
     */
    public Iterable<Entity> getPossibleValues() {
        return VersionsUtil.getPossibleValuesForVersionField(field);
    }
}
