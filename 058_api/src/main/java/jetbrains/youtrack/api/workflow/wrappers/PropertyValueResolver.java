/*
 * Reads, writes and checks access to one named property of an issue, and for transient entities
 * reports old values, whether it changed and added or removed links.
 */
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public interface PropertyValueResolver extends TypedValueResolver {
  String getPropertyName();

  Object get(Entity issue);

  boolean has(Entity issue);

  WorkflowSequence getAddedLinks(TransientEntity entity);

  WorkflowSequence getRemovedLinks(TransientEntity entity);

  Object getOldValue(TransientEntity entity);

  boolean isChanged(TransientEntity entity);

  boolean isAccessible(Entity user, Entity issue, boolean checkLinks);

  void set(Entity issue, Object newValue);
}
