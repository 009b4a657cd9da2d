package jetbrains.youtrack.api.reports;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

/**
 * Reads the filter field an entity (e.g. a report or board) is set to, which is stored either as
 * a predefined field name property or as a link to a custom field prototype or board field (bean
 * "filterFieldSupport"); the names of those properties are given.
 */
public interface FilterFieldSupport {
  /**
   * Null when the entity has no field set.
   */
  IField find(Entity entity, String predefinedPropertyName, String prototypeLinksName, String boardLinkName);
}
