/*
 * Points every UserCustomFieldDefaults that used the from bundle at the to bundle, as one step of
 * merging two user bundles.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class DefaultsMersgeUserBundleHandler implements MergeUserBundleHandler {
  @Override
  public void handleBundleMerge(final Entity from, final Entity to) {
    // Matches by link equality on bundle, so defaults tied to any other bundle are left untouched.
    Sequence.fromIterable(QueryOperations.<Entity>query(null, "UserCustomFieldDefaults", new LinkEqual("bundle", from)))
            .visitAll(new IVisitor<Entity>() {
              public void visit(final Entity it) {
                DirectedAssociationSemantics.setToOne(it,"bundle", to);
              }
            });
  }
}
