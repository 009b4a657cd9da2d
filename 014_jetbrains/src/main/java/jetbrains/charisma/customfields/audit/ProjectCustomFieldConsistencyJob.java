/*
 * Abstract base for background jobs that repair issues of one project after a change to one of its
 * custom fields. The constructor fixes the project, the prototype, the prototype's type at that
 * moment and a readable description. Subclasses supply getName and shouldRun. tryToPreventLopping
 * lets a subclass that processes issues unit by unit detect when the same issue keeps heading each
 * unit, and stop.
 */
package jetbrains.charisma.customfields.audit;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ProjectCustomFieldConsistencyJob implements Runnable {

    protected static Log log = LogFactory.getLog(ProjectCustomFieldConsistencyJob.class);

    protected final Entity project;
    protected final Entity prototype;
    /**
     * Captured at construction so subclasses can compare it with the type the prototype has when
     * the job actually runs.
     */
    protected final CustomFieldType projectCustomFieldTypeBefore;
    /**
     * If name or shortName is unset, the default is null, and string concatenation then puts the
     * text "null" into the message.
     */
    protected final String projectCustomFieldInfo;

    public ProjectCustomFieldConsistencyJob(Entity project, Entity prototype) {
        this.project = project;
        this.prototype = prototype;
        this.projectCustomFieldTypeBefore = ((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
        this.projectCustomFieldInfo = "the field " + (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null) + " in project " + (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    }

    public abstract String getName();

    public abstract boolean shouldRun();

    /**
     * Remembers the first issues of the last two units. If the same issue starts a unit again, the entity
     * iterable cache is cleared; if it starts a unit for the third time, processing should stop.
     */
    protected boolean tryToPreventLopping(Entity[] lastTwoUnitsFirstIssues, Iterable<Entity> nextUnit) {
        // An empty unit returns true and leaves the array unchanged, so it does not count as a
        // repeat.
        if (!(QueryOperations.isEmpty(nextUnit))) {
            Entity nextUnitFirstIssue = QueryOperations.getFirst(nextUnit);
            // Example: units start with A, then A again. The second A matches index 0 but not
            // index 1, so the cache is cleared and the array becomes [A, A]. A third A matches
            // both, and the method returns false. With the sequence A, B, A nothing matches,
            // because index 0 holds B.
            if (EntityOperations.equals(lastTwoUnitsFirstIssues[0], nextUnitFirstIssue)) {
                if (EntityOperations.equals(lastTwoUnitsFirstIssues[1], nextUnitFirstIssue)) {
                    if (log.isErrorEnabled()) {
                        log.error("Could not apply workaround for looping bug, refactoring looped twice on issue " + nextUnitFirstIssue + " and will be terminated");
                    }
                    return false;
                } else {
                    ((PersistentEntityStoreImpl) (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().clear();
                    if (log.isWarnEnabled()) {
                        log.warn("This is a message showing workaround for refactoring looping bug on issue" + nextUnitFirstIssue);
                    }
                }
            }
            // Shifts the history so that index 1 always holds the first issue of the unit before
            // the latest.
            lastTwoUnitsFirstIssues[1] = lastTwoUnitsFirstIssues[0];
            lastTwoUnitsFirstIssues[0] = QueryOperations.getFirst(nextUnit);
        }
        return true;
    }
}
