/*
 * Declares a check of whether a field node is writable within a context's projects.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.youtrack.api.parser.IContext;

public interface WriteableFieldNode {
    boolean isWriteAccessibleInProjects(IContext context);
}
