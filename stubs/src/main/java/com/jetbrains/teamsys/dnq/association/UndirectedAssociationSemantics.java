// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.association;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Changing two-way links: both ends are kept in step. */
public class UndirectedAssociationSemantics {
  private UndirectedAssociationSemantics() {
  }

  static List<Entity> copy(Iterable<Entity> it) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : it) {
      result.add(e);
    }
    return result;
  }

  public static void createManyToMany(@Nullable Entity e1, @NotNull String e1Toe2LinkName, @NotNull String e2Toe1LinkName, @Nullable Entity e2) {
    if (e1 == null || e2 == null) {
      return;
    }
    e1.addLink(e1Toe2LinkName, e2);
    e2.addLink(e2Toe1LinkName, e1);
  }

  public static void removeManyToMany(@Nullable Entity e1, @NotNull String e1Toe2LinkName, @NotNull String e2Toe1LinkName, @Nullable Entity e2) {
    if (e1 == null || e2 == null) {
      return;
    }
    e1.deleteLink(e1Toe2LinkName, e2);
    e2.deleteLink(e2Toe1LinkName, e1);
  }

  public static void clearManyToMany(@Nullable Entity e1, @NotNull String e1Toe2LinkName, @NotNull String e2Toe1LinkName) {
    if (e1 == null) {
      return;
    }
    for (Entity e2 : copy(e1.getLinks(e1Toe2LinkName))) {
      e2.deleteLink(e2Toe1LinkName, e1);
    }
    e1.deleteLinks(e1Toe2LinkName);
  }

  /** Sets many's to-one link to one, moving many out of its former owner's to-many link. */
  public static void setManyToOne(@Nullable Entity one, @NotNull String oneToManyLinkName, @NotNull String manyToOneLinkName, @Nullable Entity many) {
    if (many == null) {
      return;
    }
    Entity oldOne = many.getLink(manyToOneLinkName);
    if (oldOne != null) {
      if (oldOne.equals(one)) {
        return;
      }
      oldOne.deleteLink(oneToManyLinkName, many);
    }
    if (one == null) {
      many.deleteLinks(manyToOneLinkName);
    } else {
      many.setLink(manyToOneLinkName, one);
      one.addLink(oneToManyLinkName, many);
    }
  }

  public static void createOneToMany(@Nullable Entity one, @NotNull String oneToManyLinkName, @NotNull String manyToOneLinkName, @Nullable Entity many) {
    if (one == null) {
      return;
    }
    setManyToOne(one, oneToManyLinkName, manyToOneLinkName, many);
  }

  public static void removeOneToMany(@Nullable Entity one, @NotNull String oneToManyLinkName, @NotNull String manyToOneLinkName, @Nullable Entity many) {
    if (one == null || many == null) {
      return;
    }
    one.deleteLink(oneToManyLinkName, many);
    many.deleteLink(manyToOneLinkName, one);
  }

  public static void clearOneToMany(@Nullable Entity one, @NotNull String oneToManyLinkName, @NotNull String manyToOneLinkName) {
    if (one == null) {
      return;
    }
    for (Entity many : copy(one.getLinks(oneToManyLinkName))) {
      many.deleteLink(manyToOneLinkName, one);
    }
    one.deleteLinks(oneToManyLinkName);
  }

  /** One-to-one: each side points to the other; former partners are unlinked. */
  public static void setOneToOne(@Nullable Entity e1, @NotNull String e1Toe2LinkName, @NotNull String e2Toe1LinkName, @Nullable Entity e2) {
    if (e1 == null) {
      return;
    }
    Entity old = e1.getLink(e1Toe2LinkName);
    if (old != null) {
      old.deleteLinks(e2Toe1LinkName);
    }
    if (e2 == null) {
      e1.deleteLinks(e1Toe2LinkName);
      return;
    }
    Entity oldOfE2 = e2.getLink(e2Toe1LinkName);
    if (oldOfE2 != null) {
      oldOfE2.deleteLinks(e1Toe2LinkName);
    }
    e1.setLink(e1Toe2LinkName, e2);
    e2.setLink(e2Toe1LinkName, e1);
  }
}
