/*
 * Contract for a switchable feature that can be on for everyone or only for chosen user groups.
 * getValue, getDefaultValue and getFlagValueForGroups report its state as a FeatureFlagValue, and
 * onChange receives the old and new values.
 */
package jetbrains.youtrack.api.features;

import jetbrains.exodus.entitystore.Entity;

@SuppressWarnings("UnusedDeclaration")
public interface FeatureFlag {
  String getDisplayedName();

  Iterable<Entity> getAllPossibleUserGroups();

  String getPropertyName();

  FeatureFlagValue getFlagValueForGroups(Iterable<Entity> userGroups); //todo: make this non-null

  FeatureFlagValue getValue();//todo: make this non-null

  FeatureFlagValue getDefaultValue();//todo: make this non-null

  boolean isEnabled();

  boolean canBeSwitchedOff();

  void setEnabled(boolean enabled);

  void enableForGroups(Iterable<Entity> groups);

  void onChange(FeatureFlagValue oldValue, FeatureFlagValue newValue);

  String getDescription();

  boolean isInternal();
}
