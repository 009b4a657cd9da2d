/*
 * Exposes the saved query entity behind a field value.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;

public interface ISavedQueryFieldValue {
  public Entity getSavedQuery();
}
