package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * A value of a search or command that stands for a project.
 */
public interface IProjectFieldValue {
  Entity getProject();
}
