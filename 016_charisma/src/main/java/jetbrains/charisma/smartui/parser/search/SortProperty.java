/*
 * One step of issue ordering that takes issues and a context and returns them sorted.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;

public interface SortProperty {
  Iterable<Entity> sort(Iterable<Entity> issues, IContext context);
}
