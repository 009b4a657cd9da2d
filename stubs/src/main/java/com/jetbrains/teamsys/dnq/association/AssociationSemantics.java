// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.TransientEntityIterable;
import java.util.Collections;
import java.util.Set;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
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

  /** The entities of all the links, in the order of the names. */
  @NotNull
  public static Iterable<Entity> getToMany(@Nullable Entity source, @NotNull Set<String> linkNames) {
    return source == null ? Collections.<Entity>emptyList() : source.getLinks(linkNames);
  }

  public static int getToManySize(@Nullable Entity source, @NotNull String linkName) {
    return source == null ? 0 : (int) source.getLinks(linkName).size();
  }

  @NotNull
  public static Iterable<Entity> getAddedLinks(@Nullable TransientEntity source, @NotNull String linkName) {
    return source == null ? Collections.<Entity>emptyList() : source.getAddedLinks(linkName);
  }

  /**
   * The entities added to any of the links in the session; the iterator tells (before next()) the
   * link the next entity was added to.
   */
  @NotNull
  public static EntityIterable getAddedLinks(@Nullable TransientEntity source, @NotNull Set<String> linkNames) {
    return source == null ? EntityIterableBase.EMPTY : TransientEntityIterable.changedLinks(source, linkNames, true);
  }

  /** The entities removed from any of the links in the session (see getAddedLinks). */
  @NotNull
  public static EntityIterable getRemovedLinks(@Nullable TransientEntity source, @NotNull Set<String> linkNames) {
    return source == null ? EntityIterableBase.EMPTY : TransientEntityIterable.changedLinks(source, linkNames, false);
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
