/*
 * Accumulates search conditions through chained append calls and renders them as one search
 * request string in toQuery. Field values go into an insertion-ordered map from field alias to a
 * pair of lists, positive values first and negative second. Has-conditions and standalone values
 * go into four insertion-ordered sets. The entity-based helpers look up a field bean in
 * ServiceLocator and take a string from the entity, then pass through append to appendValue.
 * toQuery reads this state without clearing it, so it can be called again and later appends add to
 * the next result.
 */
package jetbrains.youtrack.search.parser;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.UserFieldService;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class QueryBuilderImpl implements QueryBuilder {
  /**
   * The key is the field alias; _0 holds positive values and _1 negative ones. Unlike the sets
   * below, these lists keep duplicates. The false access-order flag keeps iteration in insertion
   * order.
   */
  private Map<String, Tuples._2<List<String>, List<String>>> fields = MapSequence.fromMap(new LinkedHashMap<String, Tuples._2<List<String>, List<String>>>(16, (float) 0.75, false));
  /**
   * Being sets, a repeated has alias is stored once, keeping the position where it was first
   * inserted.
   */
  protected Set<String> hasFields = SetSequence.fromSet(new LinkedHashSet<String>());
  protected Set<String> negativeHas = SetSequence.fromSet(new LinkedHashSet<String>());
  private Set<String> positiveAloneValues = SetSequence.fromSet(new LinkedHashSet<String>());
  private Set<String> negativeAloneValues = SetSequence.fromSet(new LinkedHashSet<String>());


  public QueryBuilderImpl appendBy(Entity user) {
    return this.appendUser(((IField) ServiceLocator.getBean("predefinedFieldBy")), user);
  }

  public QueryBuilderImpl appendVoter(Entity user) {
    return this.appendUser(((IField) ServiceLocator.getBean("predefinedFieldVotedBy")), user);
  }

  public QueryBuilderImpl appendProject(Entity project) {
    // A project without a name gets the value of IssueFolderImpl.getNullName(), so a condition is
    // still passed to append.
    return this.append(((IField) ServiceLocator.getBean("predefinedFieldProject")), ((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())));
  }

  public QueryBuilderImpl appendTag(Entity issueTag) {
    return this.append(((IField) ServiceLocator.getBean("predefinedFieldTag")), ((String) PrimitiveAssociationSemantics.get(issueTag, "name", String.class, IssueFolderImpl.getNullName())));
  }

  public QueryBuilderImpl appendIssueFolder(Entity folder) {
    return this.append(((IField) ServiceLocator.getBean("predefinedFieldContextFolder")), ((String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName())));
  }

  public QueryBuilderImpl appendPositiveHas(IField field) {
    return appendHas(field, true);
  }

  public QueryBuilder appendNegativeHas(IField field) {
    return appendHas(field, false);
  }

  /**
   * These String overloads store the given alias as is, skipping the isHas alias lookup done by
   * appendHas.
   */
  public QueryBuilder appendPositiveHas(String field) {
    SetSequence.fromSet(hasFields).addElement(field);
    return this;
  }

  public QueryBuilder appendNegativeHas(String field) {
    SetSequence.fromSet(negativeHas).addElement(field);
    return this;
  }

  private QueryBuilderImpl appendHas(IField field, boolean pos) {
    // Picks the first alias flagged isHas. A field with no such alias makes this throw
    // IllegalArgumentException before either set is touched.
    FieldAlias hasFieldAlias = Sequence.fromIterable(field.getAliases()).where(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isHas();
      }
    }).first();
    if (hasFieldAlias == null) {
      throw new IllegalArgumentException();
    }
    String alias = hasFieldAlias.getAlias();
    if (pos) {
      SetSequence.fromSet(hasFields).addElement(alias);
    } else {
      SetSequence.fromSet(negativeHas).addElement(alias);
    }
    return this;
  }


  public QueryBuilderImpl appendLinks(Entity issue) {
    // The issue is turned into its id via the Issue persistent class, and that id becomes the
    // value of the links field.
    return this.append(((IField) ServiceLocator.getBean("predefinedFieldLinks")), ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
  }

  public QueryBuilderImpl appendPositiveAloneValue(String value) {
    SetSequence.fromSet(positiveAloneValues).addElement(value);
    return this;
  }

  public QueryBuilderImpl appendNegativeAloneValue(String value) {
    SetSequence.fromSet(negativeAloneValues).addElement(value);
    return this;
  }

  private QueryBuilderImpl appendUser(IField userField, Entity user) {
    // A null user yields the no-user description from userFieldService; a user whose login is
    // missing yields the literal <no user>.
    String filterName = !EntityOperations.equals(user, null) ? ((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")) : ((UserFieldService) ServiceLocator.getBean("userFieldService")).getNoUserDescription();
    return this.append(userField, filterName);
  }

  public String toQuery() {
    // All conditions are gathered as children of one TERM node, which is converted to a
    // single-term request before printing.
    ASTNode term = new ASTNode(SearchRequestParser.TERM);

    // Field conditions go in first, ordered by the first append for each alias. Has fields,
    // positive standalone values and negative standalone values follow in that order.
    for (IMapping<String, Tuples._2<List<String>, List<String>>> pair : Sequence.fromIterable(((Iterable<IMapping<String, Tuples._2<List<String>, List<String>>>>) SetSequence.fromSet(MapSequence.fromMap(fields).mappingsSet())))) {
      ASTUtilExtensions.addCategorized(term, pair.key(), pair.value()._0(), pair.value()._1());
    }

    if (SetSequence.fromSet(hasFields).isNotEmpty() || SetSequence.fromSet(negativeHas).isNotEmpty()) {
      ASTUtilExtensions.addHasFields(term, hasFields, negativeHas);
    }

    if (SetSequence.fromSet(positiveAloneValues).isNotEmpty()) {
      for (String positiveValue : SetSequence.fromSet(positiveAloneValues)) {
        ASTUtilExtensions.addPositiveAlone(term, positiveValue);
      }
    }
    if (SetSequence.fromSet(negativeAloneValues).isNotEmpty()) {
      for (String value : SetSequence.fromSet(negativeAloneValues)) {
        ASTUtilExtensions.addNegativeAlone(term, value);
      }
    }

    return RenderingUtil.print(ASTUtilExtensions.toSingleTermSearchRequest(term));
  }

  public QueryBuilderImpl append(IField field, String value) {

    // Only the first alias of the field is used, so the value is keyed under that alias.
    appendPositive(Sequence.fromIterable(field.getAliases()).first().getAlias(), value);
    return this;
  }

  public QueryBuilderImpl appendPositive(String field, String value) {
    appendValue(field, value, true);
    return this;
  }

  public QueryBuilderImpl appendNegative(String field, String value) {
    appendValue(field, value, false);
    return this;
  }

  private void appendValue(String field, String value, boolean pos) {
    // A null or empty field or value is dropped without error. A whitespace-only value passes this
    // check and is then stored trimmed to an empty string.
    if ((field != null && field.length() > 0) && (value != null && value.length() > 0)) {
      Tuples._2<List<String>, List<String>> current = MapSequence.fromMap(fields).get(field);
      if (current == null) {
        current = MultiTuple.<List<String>,List<String>>from(ListSequence.fromList(new ArrayList<String>()), ListSequence.fromList(new ArrayList<String>()));
        MapSequence.fromMap(fields).put(field, current);
      }
      // For example, appendPositive("State", " Open ") followed by appendNegative("State",
      // "Fixed") leaves State mapped to ([Open], [Fixed]).
      ListSequence.fromList((pos ? current._0() : current._1())).addElement((value == null ? null : value.trim()));
    }
  }
}
