/*
 * Wraps a single-value custom field whose bundle holds project versions; its possible values are
 * that bundle's versions, in the order VersionsUtil builds.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

public class SingleVersionFieldWrapper extends SingleBundleFieldWrapper {

    public SingleVersionFieldWrapper(IssueContainer issue, Entity bpcf, CustomFieldType type) {
        super(issue, bpcf, type);
    }

    public Iterable<Entity> getPossibleValues() {
        return VersionsUtil.getPossibleValuesForVersionField(field);
    }
}
