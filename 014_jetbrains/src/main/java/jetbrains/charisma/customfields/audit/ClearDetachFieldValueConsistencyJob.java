/*
 * Clears the leftover values of a custom field from a project's issues after the field has been
 * detached from that project. RefactoringUtil.doUnit calls the job unit by unit, and each unit
 * receives a size limit. Each unit re-queries the project's issues, keeps those the existing
 * comment describes, takes at most count of them and sets their value to null. shouldRun is
 * checked at the start of every unit. The loop guard inherited from
 * ProjectCustomFieldConsistencyJob can also end a unit with 0, using an array of first issues that
 * is shared across units through the closure.
 */
package jetbrains.charisma.customfields.audit;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClearDetachFieldValueConsistencyJob extends ProjectCustomFieldConsistencyJob {

    protected static Log log = LogFactory.getLog(ClearDetachFieldValueConsistencyJob.class);

    public ClearDetachFieldValueConsistencyJob(Entity project, Entity prototype) {
        super(project, prototype);
    }


    @Override
    public String getName() {
        return "Values clearance for " + projectCustomFieldInfo;
    }

    @Override
    public void run() {
        // Index 0 holds the first issue of the latest unit and index 1 the one before it. Both
        // start as null, so the first unit can never look like a repeat.
        Entity[] lastTwoUnitsFirstIssues = new Entity[2];
        // Reference comparison against the state field type bean, using the type captured in the
        // base constructor before the field was detached.
        final boolean wasState = (BundleCustomFieldType) ServiceLocator.getBean("stateFieldType") == projectCustomFieldTypeBefore;

        RefactoringUtil.doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            @Override
            public Integer invoke(Integer count) {
                // Stays 0 when shouldRun fails, so a stopped job reports no processed issues.
                int processed = 0;
                if (shouldRun()) {
                    // The query runs again on every unit instead of keeping an offset, because
                    // issues cleared earlier no longer pass the exclude filter.
                    Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual("project", project));
                    // issues that still have a value of the detached field
                    Iterable<Entity> issuesToProcess = QueryOperations.take(QueryOperations.exclude(issues, ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).filterIssues(issues, null, prototype)), count);
                    // If the same issue heads a unit a third time in a row, the unit returns 0
                    // without touching any issue.
                    if (tryToPreventLopping(lastTwoUnitsFirstIssues, issuesToProcess)) {
                        for (Entity issue : Sequence.fromIterable(issuesToProcess)) {
                            ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, null, prototype);
                            if (wasState) {
                                // For a state field, clearing the value also means the issue's
                                // resolved date must be updated.
                                IssueStateService.updateResolvedDateAndUntag(issue);
                            }
                            processed++;
                        }
                    } else {
                        return 0;
                    }
                }
                return processed;
            }
        }, projectCustomFieldInfo);
    }

    @Override
    public boolean shouldRun() {
        // Every change needs a current user to be recorded as its author, so the job stops when
        // there is none.
        if (!((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent()) {
            if (log.isInfoEnabled()) {
                log.info("Terminate clearance of values for " + projectCustomFieldInfo + ", since there is no user logged in to be author for changes");
            }
            return false;
        }

        if (EntityOperations.isRemoved(project)) {
            if (log.isInfoEnabled()) {
                log.info("Terminate clearance of values for " + projectCustomFieldInfo + ", since project was deleted");
            }
            return false;
        }

        if (EntityOperations.isRemoved(prototype)) {
            if (log.isInfoEnabled()) {
                log.info("Terminate clearance of values for " + projectCustomFieldInfo + ", since prototype was deleted");
            }
            return false;
        }

        Entity field = ((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(project, "Project")).getProjectCustomField(prototype, project);
        // The field counts as re-attached only if it exists, is not removed, and the prototype's
        // current type is identical to the type captured before the detach. A re-attached field of
        // another type is still cleared.
        if (!(EntityOperations.equals(field, null)) && !EntityOperations.isRemoved(field) &&
                ((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == this.projectCustomFieldTypeBefore) {
            if (log.isInfoEnabled()) {
                log.info("Terminate clearance of values for " + projectCustomFieldInfo + ", since field was attached back to the project with the same type");
            }
            return false;
        }

        return true;
    }
}
