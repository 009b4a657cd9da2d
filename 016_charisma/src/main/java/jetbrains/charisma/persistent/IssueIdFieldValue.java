/*
 * Prefix-tree node that maps an issue number typed after one project's key to that project's
 * issues. getValues builds the full id from the tree key and the number and resolves it through
 * the "issueIdCache" bean, dropping drafts. getDescendantValues lists candidate issues for a
 * number prefix, or all of the project's issues when there is none. matches checks the predicate
 * against a project matcher. The static findKeyWord walks the ISSUE_ID tree backwards from an
 * issue to its tree value.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.LongPrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permissions;

import org.jetbrains.annotations.NotNull;

public class IssueIdFieldValue extends LongPrefixIterable<IFieldValue> {
  /**
   * Concatenated with the number and no separator added: a key "X-" and the number 12 give "X-12".
   */
  private final String treeKey;
  Entity project;
  private IFieldValue projectMatcher;

  public IssueIdFieldValue(String treeKey, Entity project) {
    this.treeKey = treeKey;
    this.project = project;
    // Built once per node so that each matches call tests the same project-bound value.
    this.projectMatcher = new IssueIdProjectMatcher(project);
  }

  public Iterable<IFieldValue> getValues(long number) {
    String id = this.treeKey + number;
    IssueIdCache idCache = (IssueIdCache) ServiceLocator.getBean("issueIdCache");
    // The lookup by full id comes first; on a miss the cache is asked again by number within this
    // project.
    Entity result = idCache.fromId(id);
    if ((EntityOperations.equals(result, null))) {
      result = ((IssueIdCache) ServiceLocator.getBean("issueIdCache")).fromProjectAndId(number, this.project, id);
    }
    // A draft is treated like a missing issue and yields an empty list.
    if ((EntityOperations.equals(result, null)) || (((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(result, "Issue"))).isDraft(result)) {
      return Collections.<IFieldValue>emptyList();
    } else {
      return toFieldValue(QueryOperations.<Entity>singleton(result));
    }
  }

  public Entity getProject() {
    return this.project;
  }

  @Override
  public Iterable<IFieldValue> getDescendantValues(long number) {
    Iterable<Entity> issues;
    // A positive number searches by number prefix; zero or a negative number lists all of the
    // project's issues, sorted by "updated" with the ascending flag set to false.
    if (number > 0) {
      issues = ((ProjectImpl) DnqUtils.<Entity>getPersistentClassInstance(this.project, "Project")).getIssuesByNumberPrefix(number, this.project);
    } else {
      issues = QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(project, "issues"), "Issue", new SortByProperty(null, "updated", false));
    }
    // Drafts and deleted issues are removed in both branches.
    return toFieldValue(((Permissions) ServiceLocator.getBean("permissions")).excludeDraftsAndDeleted(issues));
  }

  @Override
  public boolean matches(IPredicate<IFieldValue> predicate) {
    // A null predicate accepts the node unconditionally.
    return predicate == null || predicate.matches(projectMatcher);
  }

  private Iterable<IFieldValue> toFieldValue(Iterable<Entity> issues) {
    // The mapping is lazy, wrapping each issue when it is iterated.
    return Sequence.<Entity>fromIterable(issues).<IFieldValue>select(new ISelector<Entity, IFieldValue>() {
      public IFieldValue select(Entity it) {
        return new IssueIdFieldValueImpl(it);
      }
    });
  }

  /**
   * The reader moves a prefix iterator along the issue's id string and returns the first value at
   * that node. It returns null when the ISSUE_ID tree is absent or the id's path is not in it.
   */
  public static IFieldValue findKeyWord(IPrefixTrees keyWordBundle, @NotNull final Entity value) {
    _FunctionTypes._return_P1_E0<? extends IFieldValue, ? super PrefixIterable> issueIdReader = new _FunctionTypes._return_P1_E0<IFieldValue, PrefixIterable>() {
      public IFieldValue invoke(PrefixIterable prefixTree) {
        IFieldValue result = null;
        if (prefixTree != null) {
          PrefixIterator<IFieldValue> iterator = prefixTree.prefixIterator();
          if (iterator.move(new CharSequenceIterable(((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(value, "Issue")).getId(value)))) {
            result = Sequence.<IFieldValue>fromIterable(iterator.getValues(null)).first();
          }
        }
        return result;
      }
    };

    // The bundle hands the tree registered under "ISSUE_ID" to the reader and returns its result.
    IFieldValue filterField = (IFieldValue) keyWordBundle.read("ISSUE_ID", ((_FunctionTypes._return_P1_E0<? extends IFieldValue, ? super PrefixIterable>) issueIdReader));
    return filterField;
  }

  public static class IssueIdFieldValueImpl extends BaseIssueIdFieldValue {
    public IssueIdFieldValueImpl(Entity issue) {
      super(issue);
    }
  }
}
