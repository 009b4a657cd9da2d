/*
 * Looks up entities whose named property matches a given value.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;

public interface ExactMatchIndex {
  Iterable<Entity> searchFor(String name, String value);
}
