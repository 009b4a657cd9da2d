/*
 * Counts, for each custom field prototype, the issues in projects that have no instance of that
 * prototype and that the prototype's filterIssues does not return. It logs a count per project and
 * prototype pair, then a grand total. It runs only when shouldApply finds the configuration flag
 * set. apply writes only log lines.
 */
package jetbrains.charisma.customfields.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringDetectObsoleteFieldValues extends Refactoring {

  /**
   * Configuration key read by shouldApply; only the exact string "true" enables this check.
   */
  private final static String DETECT_OBSOLETE_VALUES_KEY = "jetbrains.customfields.refactoring.detectObsoleteValues";
  protected static Log log = LogFactory.getLog(RefactoringDetectObsoleteFieldValues.class);

  public void apply(Entity applicationMetaData){
    // Running total across all prototypes, logged once at the end.
    int obsoleteValues = 0;
    if (log.isInfoEnabled()) {
      log.info("{Start} searching for issue with obsolete values");
    }
    for (Entity prototype : QueryOperations.queryGetAll("CustomFieldPrototype")) {
      // Sum over the projects for this prototype only; it is added into obsoleteValues after the
      // project loop finishes.
      int issuesForPrototype = 0;
      // projects that have no instance of this prototype
      for (Entity project : QueryOperations.exclude(QueryOperations.queryGetAll("Project"), Sequence.fromIterable(AssociationSemantics.getToMany(prototype, "instances")).<Entity>select(new ISelector<Entity, Entity>() {
          // Maps each instance of the prototype to its project, giving the set of projects that
          // exclude removes from all projects.
          public Entity select(Entity e) {
            return AssociationSemantics.getToOne(e, "project");
          }
        }))) {
        // Every issue whose project link points at this project, with no other filter.
        Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual("project", project));
        CustomFieldPrototypeImpl ccfp = (CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype");
        // Issues of the project minus the ones filterIssues returns; for example, 10 issues with 7
        // returned leave 3 bad issues.
        Iterable<Entity> badIssues = QueryOperations.exclude(issues, ccfp.filterIssues(issues, null, prototype));
        // Skips projects with no bad issues, so zero counts are neither summed nor logged.
        if (!(QueryOperations.isEmpty(badIssues))) {
          int size = QueryOperations.getSize(badIssues);
          if (log.isInfoEnabled()) {
            // Logged as "{shortName:name} - N issues", using the project's short name and the
            // prototype's name.
            log.info("{" + (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null) + ":" + (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null) + "} - " + size + " issues");
          }
          issuesForPrototype += size;
        }
      }
      obsoleteValues += issuesForPrototype;
    }
    if (log.isInfoEnabled()) {
      log.info("{Total} - " + obsoleteValues + " obsolete values");
    }
  }

  public boolean shouldApply(Entity applicationMetaData) {
    return "true".equals(ConfigurationParameter.getParameter(DETECT_OBSOLETE_VALUES_KEY));
  }


}
