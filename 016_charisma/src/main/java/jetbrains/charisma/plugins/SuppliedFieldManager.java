/*
 * Once the application reports REFACTORINGS_FINISHED, calls getPrototype on each injected supplied
 * field in ascending ordinal order, inside a transaction, unless the application metadata's
 * setupComplete flag is already true. reApplyOrder walks the same sorted list and rewrites the
 * "ordinal" property of CustomFieldPrototype entities so that each supplied prototype ends up with
 * its supplied ordinal. It does this by swapping with whichever prototype currently holds that
 * ordinal. Both routines read the list stored by setSuppliedFields, so it must be set before
 * either runs.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateListener;

public class SuppliedFieldManager implements ApplicationStateListener {
    /**
     * Injected list of supplied fields; it is kept in its given order, and each routine sorts its
     * own view by ordinal.
     */
    private List<SuppliedField> suppliedFields;

    public SuppliedFieldManager() {
    }

    public void setSuppliedFields(List<SuppliedField> newFields) {
        suppliedFields = newFields;
    }

    /**
     * Every state other than REFACTORINGS_FINISHED is ignored; the setupComplete check and the
     * install both run inside one _Txn.run block.
     */
    public void changed(ApplicationState newState) {
        if (newState == ApplicationState.REFACTORINGS_FINISHED) {
            _Txn.run(
                    new _FunctionTypes._void_P0_E0() {
                        public void invoke() {
                            if (!(java.lang.Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "setupComplete", java.lang.Boolean.class, null)) {
                                installSuppliedFields();
                            }
                        }
                    }
            );
        }
    }

    /**
     * The result of getPrototype is discarded, so only what getPrototype itself does matters here;
     * the sort with flag true visits lower ordinals first.
     */
    public void installSuppliedFields() {
        for (SuppliedField field : ListSequence.fromList(suppliedFields).sort(new ISelector<SuppliedField, Comparable<?>>() {
            public Comparable<?> select(SuppliedField it) {
                return ((Comparable<?>) it.getOrdinal());
            }
        }, true)) {
            field.getPrototype();
        }
    }

    /**
     * Example: a supplied ordinal of 3 whose prototype holds 5 makes the prototype currently at 3,
     * if any, take 5, and this prototype take 3.
     */
    public void reApplyOrder() {
        for (SuppliedField suppliedField : ListSequence.fromList(suppliedFields).sort(new ISelector<SuppliedField, Comparable<?>>() {
            public Comparable<?> select(SuppliedField it) {
                return ((Comparable<?>) it.getOrdinal());
            }
        }, true)) {
            Entity prototype = suppliedField.getPrototype();
            int suppliedOrdinal = suppliedField.getOrdinal();
            int originalOrdinal = ((java.lang.Integer) PrimitiveAssociationSemantics.get(prototype, "ordinal", java.lang.Integer.class, null));
            if (suppliedOrdinal != originalOrdinal) {
                // The query may find no prototype with the supplied ordinal, in which case swap
                // only updates the target.
                swap(QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("ordinal", suppliedOrdinal))), prototype, suppliedOrdinal);
            }
            // Flushes inside the loop, so each field's change is persisted before the next field
            // is handled.
            DnqUtils.getCurrentTransientSession().flush();


        }
    }

    /**
     * The source takes the target's current ordinal before the target is overwritten with
     * oldOrdinal; doing the two sets in the other order would give both entities the same value.
     */
    private void swap(final Entity source, final Entity target, int oldOrdinal) {
        if (!(EntityOperations.equals(source, null))) {
            PrimitiveAssociationSemantics.set(source, "ordinal", ((java.lang.Integer) PrimitiveAssociationSemantics.get(target, "ordinal", java.lang.Integer.class, null)), java.lang.Integer.class);
        }
        PrimitiveAssociationSemantics.set(target, "ordinal", ((java.lang.Integer) oldOrdinal), java.lang.Integer.class);
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public Iterable<SuppliedField> getSuppliedField() {
        return this.suppliedFields;
    }
}
