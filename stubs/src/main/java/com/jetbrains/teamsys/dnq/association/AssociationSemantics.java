// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.association;

import java.util.Collections;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reading links, null-safe. */
public class AssociationSemantics {
  private AssociationSemantics() {
  }

  @Nullable
  public static Entity getToOne(@Nullable Entity source, @NotNull String linkName) {
    return source == null ? null : source.getLink(linkName);
  }

  @NotNull
  public static Iterable<Entity> getToMany(@Nullable Entity source, @NotNull String linkName) {
    return source == null ? Collections.<Entity>emptyList() : source.getLinks(linkName);
  }

  public static int getToManySize(@Nullable Entity source, @NotNull String linkName) {
    return source == null ? 0 : (int) source.getLinks(linkName).size();
  }

  @NotNull
  public static Iterable<Entity> getAddedLinks(@Nullable TransientEntity source, @NotNull String linkName) {
    return source == null ? Collections.<Entity>emptyList() : source.getAddedLinks(linkName);
  }

  @NotNull
  public static Iterable<Entity> getRemovedLinks(@Nullable TransientEntity source, @NotNull String linkName) {
    return source == null ? Collections.<Entity>emptyList() : source.getRemovedLinks(linkName);
  }

  /** The to-one link as it was before the session's changes. */
  @Nullable
  public static Entity getOldValue(@Nullable TransientEntity source, @NotNull String linkName) {
    return source == null ? null : source.getLinkOldValue(linkName);
  }

  static EntityIterable links(Entity e, String linkName) {
    return e.getLinks(linkName);
  }
}
