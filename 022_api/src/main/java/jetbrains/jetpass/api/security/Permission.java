/*
 * A named permission with its key, description, entity type, operation and a flag for whether it
 * is global.
 */
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.NamedItem;

public interface Permission extends NamedItem {

    String getKey();

    String getDescription();

    String getEntityType();

    String getOperation();

    Boolean isGlobal();
}
