/*
 * Gives every CustomFieldPrototype that has no "defaults" link empty defaults built by its type,
 * attaches them as a one-to-one aggregate, and logs each field's name. The work runs inside its
 * own _Txn.run block, which flushes and then records the refactoring as applied, so a failure
 * before that point leaves it unrecorded for the next run.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCreateDefaultsForAllPrototypes extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringCreateDefaultsForAllPrototypes.class);

    public void apply(final Entity applicationMetaData) {
        _Txn.run(
                new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        // The query result is copied into a list first, so the loop iterates a
                        // fixed set while it sets the very link the query filters on.
                        List<Entity> fields = Sequence.fromIterable(QueryOperations.query(null, "CustomFieldPrototype", new LinkEqual("defaults", null))).toListSequence();
                        for (Entity field : ListSequence.fromList(fields)) {
                            // The "prototype" argument names the reverse end of the aggregation,
                            // so the new defaults entity is linked back to its field.
                            AggregationAssociationSemantics.setOneToOne(field, "defaults", "prototype", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "AbstractCustomFieldPrototype")).getType(field).createEmptyDefaults());
                            if (log.isInfoEnabled()) {
                                log.info("Created defaults for field " + PrimitiveAssociationSemantics.get(field, "name", java.lang.String.class, null));
                            }
                        }
                        // Flushes before recording the refactoring, so the marker is only written
                        // once the new defaults have been flushed.
                        DnqUtils.getCurrentTransientSession().flush();
                        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
                    }
                }
        );
    }
}
