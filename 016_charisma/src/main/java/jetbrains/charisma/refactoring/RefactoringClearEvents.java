/*
 * When a system property is set, this refactoring appends to the first issue's description,
 * deletes three event entity types from the store, then flushes the current session.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringClearEvents extends Refactoring {
    public void apply(final Entity applicationMetaData) {
        // An unset or empty property skips the whole refactoring, so by default nothing is
        // changed.
        if (isNotEmpty(System.getProperty("remove.all.freaking.events"))) {
            // append a space to the first issue's description before dropping the event types
            Entity issue = QueryOperations.getFirst(QueryOperations.queryGetAll("Issue"));
            // With no issues in the store, the description edit is skipped and the type deletions
            // still run.
            if (issue != null) {
                PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", PrimitiveAssociationSemantics.getBlobAsString(issue, "description") + " ");
            }
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("Event");
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueEvent");
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("CommentEvent");
            // Flushing after all three deletions writes them with the description edit in one
            // step.
            DnqUtils.getCurrentTransientSession().flush();
        }
    }

    /**
     * Null and "" give false; a single space gives true, since only length is checked.
     */
    public static boolean isNotEmpty(final String str) {
        return !(str == null) && str.length() > 0;
    }

}
