/*
 * Extends predefined field values with range queries, returning the matching issues or testing one
 * issue against a field and value within a context and project.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

public interface PredefinedFieldRangeValue extends PredefinedFieldValue {
    Iterable<Entity> getIssueRange(IField field, IFieldValue value, IContext context, Entity project);

    Boolean matchesIssueRange(Entity issue, IField field, IFieldValue value, IContext context, Entity project);
}
