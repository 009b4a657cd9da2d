/*
 * Declares what a period-valued custom field offers on issue entities: reading and writing its
 * value as a Joda Period or as whole minutes, filtering and sorting issues by it, and testing one
 * issue against a from–to range.
 */
package jetbrains.charisma.timeTracking;

import jetbrains.exodus.entitystore.Entity;

import org.joda.time.Period;

public interface PeriodFieldTypeExt {
  Period getValue(Entity entity, Entity field);

  Integer getValueInMinutes(Entity entity, Entity field);

  Iterable<String> getTreeKeys();

  void setValue(Entity entity, Entity field, Period value);

  void setValueInMinutes(Entity entity, Entity field, Integer value);

  void setValueInMinutes(Entity entity, Entity field, Integer value, boolean notify);

  Iterable<Entity> filterIssuesRange(Iterable<Entity> issues, Period fromValue, Period toValue, Entity field);

  Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascending, Entity field);

  boolean matchesRange(Entity entity, Period fromValue, Period toValue, Entity field);
}
