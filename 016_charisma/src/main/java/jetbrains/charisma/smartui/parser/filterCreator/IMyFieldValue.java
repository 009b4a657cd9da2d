/*
 * Declares a field value that can also return an associated user entity.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IFieldValue;

public interface IMyFieldValue<T> extends IFieldValue<T> {
    Entity getUserEntity();
}
