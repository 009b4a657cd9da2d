package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.smartui.parser.search.QueryBuilderProvider;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

/**
 * Saved searches name a project by its name (the query builder writes "project: {Old name}"), so
 * when a project is renamed, every saved search that holds the term for the old name gets the term
 * for the new one.
 */
public class ProjectNameChangeListener extends EntityAdapter<Entity> {
  @Override
  public void updatedSyncBeforeConstraints(Entity projectBeforeUpdate, Entity projectAfterUpdate) {
    if (!EntityOperations.hasChanges(((TransientEntity) projectAfterUpdate), "name")) {
      return;
    }
    String oldName = PrimitiveAssociationSemantics.getOldValue(((TransientEntity) projectAfterUpdate), "name", String.class, IssueFolderImpl.getNullName());
    String newName = PrimitiveAssociationSemantics.get(projectAfterUpdate, "name", String.class, IssueFolderImpl.getNullName());
    if (oldName == null || oldName.equals(newName)) {
      return;
    }
    // The old term counts only as a whole term: "project: A" is not found in "project: AB".
    Pattern oldTerm = Pattern.compile("(?<![^\\s(])" + Pattern.quote(projectTerm(oldName)) + "(?![^\\s)])");
    String newTerm = Matcher.quoteReplacement(projectTerm(newName));
    for (Entity savedQuery : QueryOperations.queryGetAll("SavedQuery")) {
      String query = PrimitiveAssociationSemantics.get(savedQuery, "query", String.class, null);
      if (query != null && oldTerm.matcher(query).find()) {
        PrimitiveAssociationSemantics.set(savedQuery, "query", oldTerm.matcher(query).replaceAll(newTerm), String.class);
      }
    }
  }

  /**
   * The search term that selects the project of the given name, as the query builder writes it.
   */
  private static String projectTerm(String projectName) {
    return ((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider")).createBuilder().append(((IField) ServiceLocator.getBean("predefinedFieldProject")), projectName).toQuery();
  }
}
