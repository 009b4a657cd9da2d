package jetbrains.youtrack.api.workflow.configuration;

import java.util.Set;

import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;

/**
 * Check isApplicableTo before getAffectedIssues. The result is never null, so a change that
 * affects no issues yields an empty set.
 */
public interface TransactionChangesAnalyzer {
    /**
     * Check if this analyzer can analyze given change.
     *
     * @param change given change that happened in a transaction that is about to save
     * @return true iff this analyzer can analyze given change
     */
    boolean isApplicableTo(TransientEntityChange change);

    /**
     * Retrieve all issues affected by this change.
     *
     * @param change given change that happened in a transaction that is about to save
     * @return non-null set of issues affected by the change
     */
    @NotNull Set<Entity> getAffectedIssues(TransientEntityChange change);
}
