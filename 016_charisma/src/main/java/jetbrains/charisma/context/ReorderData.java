/*
 * Carries the id of a moved entity together with the id of an optional leading entity, taken from
 * entities by create.
 */
package jetbrains.charisma.context;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReorderData implements ContextData {

  @Nullable
  public final EntityId leading;

  @NotNull
  public final EntityId moved;

  public ReorderData(EntityId leading, EntityId moved) {
    this.leading = leading;
    this.moved = moved;
  }

  public static ReorderData create(@Nullable Entity leading, @NotNull Entity moved) {
    // EntityOperations.equals against null serves as the null test, so a null leading entity gives
    // a null leading id.
    return new ReorderData(EntityOperations.equals(leading, null) ? null : leading.getId(), moved.getId());
  }
}
