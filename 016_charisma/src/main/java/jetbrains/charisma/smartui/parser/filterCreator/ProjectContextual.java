package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;

/**
 * A search value that belongs to one project, so that it is only matched in that project.
 */
public interface ProjectContextual {
  /**
   * The project the value belongs to, or null when it belongs to none.
   */
  Entity getMatchingProject();
}
