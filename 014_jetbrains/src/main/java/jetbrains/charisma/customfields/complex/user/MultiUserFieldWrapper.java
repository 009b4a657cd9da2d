/*
 * Types a multi-user custom field value as an iterable of user entities and writes it only when
 * the selection actually differs.
 */
package jetbrains.charisma.customfields.complex.user;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class MultiUserFieldWrapper extends UserFieldWrapper<Iterable<Entity>> {
    public MultiUserFieldWrapper(IssueContainer i, Entity field, CustomFieldType type) {
        super(i, field, type);
    }

    @Override
    public Iterable<Entity> getValue() {
        return (Iterable<Entity>) getFieldValue();
    }

    @Override
    public void setValue(Iterable<Entity> value) {
        // An empty selection clears the field by storing null.
        if (QueryOperations.isEmpty(value)) {
            setFieldValue(null);
        } else {
            Iterable<Entity> users = (Iterable<Entity>) getFieldValue();
            // Writes if some current user is missing from the new value or if the sizes differ.
            // For current {a, b}: {a, b} is skipped, {a} writes because b is excluded, and {a, b,
            // c} writes because 3 ≠ 2.
            if (!QueryOperations.isEmpty(QueryOperations.exclude(users, value)) || QueryOperations.getSize(value) != QueryOperations.getSize(users)) {
                setFieldValue(value);
            }
        }
    }
}
