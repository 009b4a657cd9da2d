/*
 * Splits a search request into one request per top-level alternative and drops each alternative
 * that names only projects other than the given one. For each orHead and orTail child of the body,
 * getPositiveProjects walks the alternative's term items and gathers projects from included
 * project-field values and "#value" items through addProjects. Each alternative that is kept is
 * copied into a new SEARCH_REQUEST tree that has only that alternative.
 */
package jetbrains.youtrack.search.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistent.IProjectFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

/**
 * Splits a search request into its alternatives.
 */
public class AstUtil {
  private AstUtil() {
  }

  /**
   * One search request per top-level alternative ("a or b" gives "a" and "b"), leaving out the
   * alternatives that ask for projects other than the given one. The given tree is not changed.
   */
  public static Iterable<ASTNode> getSearchRequestPartWithoutDifferentProject(ASTNode searchRequest, Entity project) {
    List<ASTNode> result = new ArrayList<ASTNode>();
    ASTNode body = Sequence.fromIterable(ASTNode.<ASTNode>getChildren(searchRequest, "body")).first();
    // A request with no body gives an empty list.
    if (body == null) {
      return result;
    }
    List<ASTNode> alternatives = new ArrayList<ASTNode>();
    for (ASTNode alternative : ASTNode.<ASTNode>getChildren(body, "orHead")) {
      alternatives.add(alternative);
    }
    for (ASTNode alternative : ASTNode.<ASTNode>getChildren(body, "orTail")) {
      alternatives.add(alternative);
    }
    for (ASTNode alternative : alternatives) {
      Set<Entity> projects = getPositiveProjects(alternative);
      // With project P, an alternative "project: A, B" gives {A, B} and is skipped, "project: P,
      // A" is kept, and one that names no project gives an empty set and is kept.
      if (!projects.isEmpty() && !projects.contains(project)) {
        continue;
      }
      ASTNode part = new ASTNode(SearchRequestParser.SEARCH_REQUEST);
      // The copy leaves the given tree unchanged, and the new body has an orHead and no orTail.
      part.addChild("body", new ASTNode(SearchRequestParser.OR_EXPRESSION)).addChild("orHead", alternative.copy());
      result.add(part);
    }
    return result;
  }

  /**
   * Projects the alternative asks for: included values of the project field and "#project" values.
   */
  private static Set<Entity> getPositiveProjects(ASTNode alternative) {
    Set<Entity> projects = new HashSet<Entity>();
    IField projectField = (IField) ServiceLocator.getBean("predefinedFieldProject");
    for (ASTNode termItem : ASTUtilExtensions.getTermItems(alternative)) {
      for (ASTNode categorized : ASTNode.<ASTNode>getChildren(termItem, "categorized")) {
        for (CategoryParser.CategoryValueASTNode value : ASTUtilExtensions.getCategoryValues(categorized)) {
          // Excluded values such as "-A" do not make an alternative ask for a project.
          if (!value.pos) {
            continue;
          }
          for (CategoryParser.CategoryFieldASTNode categoryField : value.children(CategoryParser.CATEGORY_FIELD)) {
            // Only values resolved to the project field count.
            if (projectField.equals(categoryField.field)) {
              addProjects(categoryField.fieldValues, projects);
            }
          }
        }
      }
      for (ASTNode positiveAlone : ASTNode.<ASTNode>getChildren(termItem, "positiveAlone")) {
        for (SearchRequestParser.AloneValueASTNode aloneValue : ASTNode.<SearchRequestParser.AloneValueASTNode>getChildren(positiveAlone, "value")) {
          addProjects(aloneValue.filterValues, projects);
        }
      }
    }
    return projects;
  }

  private static void addProjects(Iterable<IFieldValue> values, Set<Entity> projects) {
    // The value lists can be null, and then nothing is added.
    if (values == null) {
      return;
    }
    for (IFieldValue value : values) {
      if (value instanceof IProjectFieldValue) {
        projects.add(((IProjectFieldValue) value).getProject());
      }
    }
  }
}
