/*
 * One-time data migration, gated by a JVM system property, that moves every changes processor from
 * one review server entity to another and then disables the first. Both servers are looked up by
 * url, and if either is absent nothing is changed.
 */
package jetbrains.youtrack.upsource.refactoring;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class RefactoringMergeUpsourceServers extends Refactoring {
  private static final String MERGE_UPSOURCE_SERVERS = "jetbrains.youtrack.internal.RefactoringMergeUpsourceServers";

  @Override
  public void apply(Entity refactoringEntity) {
    // Boolean.getBoolean reads a system property, so the migration is skipped unless that property
    // is exactly "true".
    boolean config = Boolean.getBoolean(RefactoringMergeUpsourceServers.MERGE_UPSOURCE_SERVERS);
    if (config) {
      Entity labs = QueryOperations.getFirst(QueryOperations.query(null, "UpsourceServer", new PropertyEqual("url", "https://code-review-internal.example")));
      Entity pub = QueryOperations.getFirst(QueryOperations.query(null, "UpsourceServer", new PropertyEqual("url", "https://code-review-public.example")));
      if (!(EntityOperations.equals(labs, null))) {
        if (!(EntityOperations.equals(pub, null))) {
          // The matching processors are copied into a list before the loop relinks them, because
          // the relinking changes the very link the query filters on.
          for (Entity cp : Sequence.<Entity>fromIterable(QueryOperations.query(null, "ChangesProcessor", new LinkEqual("server", labs))).toListSequence()) {
            DirectedAssociationSemantics.setToOne(cp, "server", pub);
          }
          // mark as inactive
          PrimitiveAssociationSemantics.set(labs, "enabled", false, Boolean.class);
        }
      }
    }
  }

}
