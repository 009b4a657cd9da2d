// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Changing one-way links. */
public class DirectedAssociationSemantics {
  private DirectedAssociationSemantics() {
  }

  public static void setToOne(@Nullable Entity source, @NotNull String linkName, @Nullable Entity target) {
    if (source == null) {
      return;
    }
    if (target == null) {
      source.deleteLinks(linkName);
    } else {
      source.setLink(linkName, target);
    }
  }

  public static void createToMany(@Nullable Entity source, @NotNull String linkName, @Nullable Entity target) {
    if (source != null && target != null) {
      source.addLink(linkName, target);
    }
  }

  public static void removeToMany(@Nullable Entity source, @NotNull String linkName, @Nullable Entity target) {
    if (source != null && target != null) {
      source.deleteLink(linkName, target);
    }
  }

  public static void clearToMany(@Nullable Entity source, @NotNull String linkName) {
    if (source != null) {
      source.deleteLinks(linkName);
    }
  }
}
