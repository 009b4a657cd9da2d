/*
 * Finds fields backed by custom field prototypes and lists the fields a user can see, filtered by
 * projects, filter name or vital flag. IFieldConverter uses findCategorizedField to resolve "cf:"
 * strings.
 */
package jetbrains.charisma.smartui.keyword;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CategorizedFieldService {

  /**
   * May return null when no field matches the prototype, and IFieldConverter then returns null.
   */
  @Nullable
  public IField findCategorizedField(@NotNull Entity customFieldPrototype);

  @NotNull
  public Iterable<IField> getFeaturedFields(Entity user, Iterable<Entity> projects, AliasFlag targetScope);

  @NotNull
  public Iterable<IField> getAccessibleFilterFields(Entity user, String filterName, boolean vitalOnly);

  @NotNull
  public Iterable<IField> getAccessibleFilterFields(Entity user, Iterable<String> projectShortNames, boolean vitalOnly);

  @NotNull
  Iterable<IField> getOneLineVisibleFields();
}
