// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.exodus.query.metadata.EntityMetaData;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Changing parent-child links: the parent's child link and the child's parent link in step. */
public class AggregationAssociationSemantics {
  private AggregationAssociationSemantics() {
  }

  public static void setManyToOne(@Nullable Entity parent, @NotNull String parentToChildLinkName, @NotNull String childToParentLinkName, @Nullable Entity child) {
    UndirectedAssociationSemantics.setManyToOne(parent, parentToChildLinkName, childToParentLinkName, child);
  }

  public static void createOneToMany(@Nullable Entity parent, @NotNull String parentToChildLinkName, @NotNull String childToParentLinkName, @Nullable Entity child) {
    UndirectedAssociationSemantics.createOneToMany(parent, parentToChildLinkName, childToParentLinkName, child);
  }

  public static void setOneToOne(@Nullable Entity parent, @NotNull String parentToChildLinkName, @NotNull String childToParentLinkName, @Nullable Entity child) {
    Entity old = parent == null ? null : parent.getLink(parentToChildLinkName);
    UndirectedAssociationSemantics.setOneToOne(parent, parentToChildLinkName, childToParentLinkName, child);
    // The child it replaces has no parent any more.
    if (old instanceof TransientEntityImpl && !old.equals(child)) {
      ((TransientEntityImpl) old).orphaned();
    }
  }

  public static void removeOneToMany(@Nullable Entity parent, @NotNull String parentToChildLinkName, @NotNull String childToParentLinkName, @Nullable Entity child) {
    UndirectedAssociationSemantics.removeOneToMany(parent, parentToChildLinkName, childToParentLinkName, child);
  }

  /** Unlinks all children; their link back to the parent is named by the model. */
  public static void clearOneToMany(@Nullable Entity parent, @NotNull String parentToChildLinkName) {
    if (parent == null) {
      return;
    }
    String back = oppositeLinkName(parent, parentToChildLinkName);
    if (back != null) {
      UndirectedAssociationSemantics.clearOneToMany(parent, parentToChildLinkName, back);
    } else {
      parent.deleteLinks(parentToChildLinkName);
    }
  }

  @Nullable
  static String oppositeLinkName(Entity e, String linkName) {
    TransientEntityStore store = DnqUtils.getTransientStore();
    ModelMetaData mmd = store.getModelMetaData();
    EntityMetaData emd = mmd == null ? null : mmd.getEntityMetaData(e.getType());
    while (emd != null) {
      AssociationEndMetaData end = emd.getAssociationEndMetaData(linkName);
      if (end != null && end.getAssociationMetaData() != null) {
        AssociationEndMetaData opposite = end.getAssociationMetaData().getOppositeEnd(end);
        return opposite == null ? null : opposite.getName();
      }
      emd = emd.getSuperType() == null ? null : mmd.getEntityMetaData(emd.getSuperType());
    }
    return null;
  }
}
