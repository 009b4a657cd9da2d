/*
 * Describes one searchable issue field to the query parser. It gives the field's id, presentation,
 * aliases and prefix-tree keys, how values are accepted, filtered, matched, set, ranged and
 * sorted, and which command executors and value renderer it offers. Most operations take an
 * IFieldValue together with an IContext that carries the selection and permission checks.
 */
package jetbrains.youtrack.api.parser;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.youtrack.api.commands.ICommandExecutorFactory;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IField {
  String getUniqueId();

  String getPresentation();

  /**
   * Each FieldAlias carries its own flag mask for sort, filter, command and the other
   * capabilities.
   */
  Iterable<FieldAlias> getAliases();

  Iterable<String> getIdsForFieldValue(IFieldValue value, IContext context);

  Iterable<String> getTreeKeys();

  Iterable<String> getCommandTreeKeys();

  String getSortName();

  int getOrdinal();

  boolean isReadOnlyField();

  boolean isMultivalue();

  boolean isPredefined();

  boolean isPrototyped();

  boolean isAggregateable();

  boolean isVisible(Entity project);

  void setVisible(Entity project, boolean visible);

  /**
   * folders may be null, but value must not be.
   */
  boolean acceptsFieldValue(IContext context, IContext.Activity activity, @Nullable Collection<Entity> folders, @NotNull IFieldValue value);

  Iterable<Entity> filterHasField(IContext context, Entity myProject);

  boolean addHasField(Entity issue, boolean exists);

  Boolean matchesHasField(Entity issue, IContext context, Entity issue2);

  Comparator<IFieldValue> getFieldValuesComparator();

  Iterable<Entity> filter(IFieldValue value, IContext context, Entity issue);

  /**
   * Returns a boxed Boolean, so a caller must handle null as well as true and false.
   */
  Boolean matchesIssue(Entity issue, IFieldValue value, IContext context, Entity issue2);

  Boolean setIssueValue(Entity issue, IFieldValue value, IContext context, Entity issue2);

  /**
   * Begin and end values come as lists, and the callback takes an Integer, like
   * IContext.getNumberOfOrderedCallback.
   */
  Iterable<Entity> getIssueRange(List<IFieldValue> beginValues, List<IFieldValue> endValues, IContext context, Entity issue, _FunctionTypes._void_P1_E0<? super Integer> numberOfOrderedCallback);

  Boolean matchesIssueRange(Entity issue, IFieldValue beginValue, IFieldValue endValue, IContext context, Entity issue2);

  /**
   * direction is a boxed Boolean.
   */
  Iterable<Entity> sort(Iterable<Entity> issues, Boolean direction);

  /**
   * May return null rather than an empty sequence, and grouping turns date values into periods.
   */
  @Nullable
  Iterable<IFieldValue> getValues(Entity issue, Entity currentUser, DateGrouping grouping);

  @Nullable
  Iterable<IFieldValue> getUsedValues(
    Iterable<Entity> projects, @Nullable Entity currentUser, final Entity bundleOwner,
    final boolean isPredefinedProjectField);

  @Nullable
  Entity getCustomFieldPrototype();

  int getVisibilityMask();

  /**
   * expectedCommandType may be null.
   */
  boolean matchesCommandType(@Nullable PredefinedCommandType expectedCommandType);

  @Nullable
  ICommandExecutorFactory getAddValueCommandExecutorFactory(IContext context);

  @Nullable
  ICommandExecutorFactory getRemoveValueCommandExecutorFactory(IContext context);

  @Nullable
  FieldValueRenderer getValueRenderer();
}
