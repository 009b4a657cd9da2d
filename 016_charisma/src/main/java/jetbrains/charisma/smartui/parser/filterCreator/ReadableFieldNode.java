/*
 * Declares a check of whether a field node is readable within the given projects, which may be
 * null.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.Nullable;

public interface ReadableFieldNode {
    boolean isReadAccessibleInProjects(@Nullable Iterable<Entity> contextProjects);
}
