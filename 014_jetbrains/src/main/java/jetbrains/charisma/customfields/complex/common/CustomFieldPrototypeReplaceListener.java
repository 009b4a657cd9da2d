/*
 * Callback receiving the old and new prototype when one custom field prototype replaces another.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.exodus.entitystore.Entity;

public interface CustomFieldPrototypeReplaceListener {

    void replace(Entity oldPrototype, Entity newPrototype);
}
