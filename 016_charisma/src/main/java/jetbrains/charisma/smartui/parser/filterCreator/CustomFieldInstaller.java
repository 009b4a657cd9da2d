/*
 * Declares setup for custom fields: installing them, listening for changes, adding or removing a
 * custom field entity, and looking up its filter field, which may be null.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.Nullable;

public interface CustomFieldInstaller {
    void install();

    void listen();

    @Nullable
    IField getFilterField(Entity customField);

    void add(Entity customField);

    void remove(Entity customField);
}
