package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RingTeamApi {
  /**
   * Is user belonged to team
   *
   * @param team
   * @param user
   * @return true if user is belongs to team
   */
  boolean isTeamMember(@NotNull Entity team, @NotNull Entity user);

  Entity resolveTeam(String hubResourceId);

  /**
   * @param project
   * @return team for specified project or @null
   */
  @Nullable Entity getProjectTeam(Entity project);

  /**
   * Returns an iterable rather than a single nullable entity, so callers can iterate it without a
   * null check.
   */
  Iterable<Entity> getProjectTeamAsQuery(Entity project);

  Iterable<Entity> excludeTeamGroups(Iterable<Entity> groups);
}
