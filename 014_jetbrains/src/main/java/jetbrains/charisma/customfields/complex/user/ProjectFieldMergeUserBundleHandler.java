/*
 * Repoints every project-level user custom field that uses the bundle being merged away so that it
 * uses the surviving bundle, leaving both bundle entities themselves unchanged.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Moves project fields that use the merged user bundle over to the target bundle.
 */
public class ProjectFieldMergeUserBundleHandler implements MergeUserBundleHandler {
  public void handleBundleMerge(final Entity from, final Entity to) {
    // Queries every UserProjectCustomField whose bundle link equals from; when nothing matches,
    // the visitor never runs and project fields are left as they were.
    Sequence.fromIterable(QueryOperations.query(null, "UserProjectCustomField", new LinkEqual("bundle", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // setToOne replaces the single bundle link, so each matched field ends up bound only to
        // the target bundle.
        DirectedAssociationSemantics.setToOne(it, "bundle", to);
      }
    });
  }
}
