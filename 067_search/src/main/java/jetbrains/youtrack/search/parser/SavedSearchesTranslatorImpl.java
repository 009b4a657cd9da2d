/*
 * Rewrites every stored saved search so that its name and query text use the vocabulary of the
 * target locale. toLocale picks one of two paths. With no Project entities, names and queries are
 * swapped by exact-text lookup in the default saved-search mappings. Otherwise each query is
 * parsed as its owner, field aliases, link names and value identifiers are rewritten in the syntax
 * tree, and the tree is printed back in the new locale. Both paths then give empty queries the
 * "#issues" default. The two injected lists, supplied fields and translatable value providers, are
 * read without null checks, so they must be set before any query is translated.
 */
package jetbrains.youtrack.search.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.LinkDirection;
import jetbrains.charisma.links.persistent.LinkTypeField;
import jetbrains.charisma.links.persistent.SuppliedIssueLink;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.smartui.keyword.IPredefinedFieldAliasesHolder;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.SavedSearchesTranslator;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IRightCombinator;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.TranslatableBundleValuesProvider;
import jetbrains.youtrack.api.l10n.ITranslator;
import jetbrains.youtrack.api.l10n.LocalizationService;
import jetbrains.youtrack.api.l10n.TranslatableEnum;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SavedSearchesTranslatorImpl implements ITranslator, SavedSearchesTranslator {
  protected static Log log = LogFactory.getLog(SavedSearchesTranslatorImpl.class);

  /**
   * Built-in custom fields, searched by their default-locale name to decide whether a categorized
   * field in a query is a supplied field whose alias should be localized.
   */
  private List<SuppliedField> myBaseSuppliedFields;
  /**
   * Sources of translatable enum values, flattened once per translateQuery call and handed to the
   * value translator pool for every value node.
   */
  private List<TranslatableBundleValuesProvider> myTranslatableValuesProviders;

  public SavedSearchesTranslatorImpl() {
  }

  public int getOrdinal() {
    return 0;
  }

  /**
   * Publishes a status message first, then chooses the path. The text path needs no parser, while
   * the parse path depends on projects and fields existing to resolve the query.
   */
  public void toLocale(final Locale fromLocale, final Locale locale) {
    ((LocalizationService) ServiceLocator.getBean("localizationController")).setTranslationStatus("Processing saved searches.");
    // without projects, saved queries are translated as plain text by the default mappings
    if (QueryOperations.isEmpty(QueryOperations.queryGetAll("Project"))) {
      translateSavedQueriesAsText(locale);
    } else {
      tryFixSavedSearches(fromLocale, locale);
    }
  }

  /**
   * Both mappings are keyed by the current text, so only names and queries that exactly match a
   * known default saved search change; everything else is kept as written.
   */
  private void translateSavedQueriesAsText(final Locale locale) {
    final Map<String, String> namesMapping = DefaultSavedQueriesContainer.getDefaultSavedSearchesNamesMapping(locale);
    final Map<String, String> queriesMapping = DefaultSavedQueriesContainer.getDefaultSavedSearchesQueriesMapping(locale);
    Sequence.fromIterable(QueryOperations.queryGetAll("SavedQuery")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // An unset name is looked up as IssueFolderImpl.getNullName(), the same default that
        // translateNameForDefaultSavedSearch uses.
        String nameTranslation = MapSequence.fromMap(namesMapping).get(PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
        // The rename is applied only when no saved query of the same search request already
        // carries the translated name, so translation never creates two same-named entries under
        // one request.
        if (nameTranslation != null && QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(it, "searchRequest"), "savedQueries"), "SavedQuery", new PropertyEqual("name", nameTranslation)))) {
          PrimitiveAssociationSemantics.set(it, "name", nameTranslation, String.class);
        }
        String queryTranslation = MapSequence.fromMap(queriesMapping).get(PrimitiveAssociationSemantics.get(it, "query", String.class, null));
        // A null or empty mapping result leaves the stored query untouched rather than blanking
        // it.
        if (queryTranslation != null && queryTranslation != null && queryTranslation.length() > 0) {
          PrimitiveAssociationSemantics.set(it, "query", queryTranslation, String.class);
        }
        // @query is null or empty query in DB 
        if (isEmptyQuery((String) PrimitiveAssociationSemantics.get(it, "query", String.class, null))) {
          // Runs after translation, so a query that was empty before, or is still empty now, ends
          // up with a default that still lists issues.
          PrimitiveAssociationSemantics.set(it, "query", "#issues", String.class);
        }
      }
    });
  }

  /**
   * For each saved query, the query is translated first, then the name, then the empty-query
   * default is applied. A query that fails to parse comes back unchanged from translateQuery and
   * is written back as the same text.
   */
  private void tryFixSavedSearches(final Locale fromLocale, final Locale locale) {
    final Map<String, String> namesMapping = DefaultSavedQueriesContainer.getDefaultSavedSearchesNamesMapping(locale);
    for (Entity savedSearch : Sequence.fromIterable(QueryOperations.queryGetAll("SavedQuery"))) {
      String oldQuery = (String) PrimitiveAssociationSemantics.get(savedSearch, "query", String.class, null);
      ((LocalizationService) ServiceLocator.getBean("localizationController")).setTranslationStatus("Processing query: " + StringUtils.substring(oldQuery, 0, 40) + "...");
      // The owner is passed so that parsing resolves fields, projects and similar names with that
      // user's visibility rather than the server's.
      String newQuery = translateQuery(oldQuery, fromLocale, locale, ((SavedQueryImpl) DnqUtils.<SavedQueryImpl>getPersistentClassInstance(savedSearch, "SavedQuery")).getOwner(savedSearch));
      if (newQuery != null && newQuery.length() > 0) {
        PrimitiveAssociationSemantics.set(savedSearch, "query", newQuery, String.class);
      }

      translateNameForDefaultSavedSearch(savedSearch, namesMapping);
      // @query is null or empty query in DB 
      if (isEmptyQueryAfterFix((String) PrimitiveAssociationSemantics.get(savedSearch, "query", String.class, null))) {
        PrimitiveAssociationSemantics.set(savedSearch, "query", "#issues", String.class);
      }
    }
  }

  /**
   * Uses the same duplicate-name guard as the text path, then replaces an empty name with a fixed
   * English placeholder so every saved query keeps a displayable name.
   */
  private void translateNameForDefaultSavedSearch(Entity query, Map<String, String> namesMapping) {
    String translation = namesMapping.get(PrimitiveAssociationSemantics.get(query, "name", String.class, IssueFolderImpl.getNullName()));
    if (translation != null && translation != null && translation.length() > 0 && QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(query, "searchRequest"), "savedQueries"), "SavedQuery", new PropertyEqual("name", translation)))) {
      PrimitiveAssociationSemantics.set(query, "name", translation, String.class);
    }
    if (isEmptyName((String) PrimitiveAssociationSemantics.get(query, "name", String.class, IssueFolderImpl.getNullName()))) {
      PrimitiveAssociationSemantics.set(query, "name", "Saved Query Without Name", String.class);
    }
  }


  /**
   * Parses with a temporary server principal set to the user and always unsets it in finally, even
   * if parsing throws. On any parse error it logs and returns the input unchanged. Otherwise it
   * walks all tree descendants and mutates fieldAlias or identifier in place on four node kinds,
   * then prints the whole tree in the target locale.
   */
  public String translateQuery(String query, Locale fromLocale, final Locale locale, Entity user) {
    // Held in a wrapper so the anonymous error combiner below can read the context created inside
    // the try block.
    final Wrappers._T<Context> context = new Wrappers._T<Context>(null);
    Iterable<TranslatableEnum> translatableEnums = getTranslatableValues();
    ParseResult parseResult;
    Iterable<ParseErrorImpl> parseErrors;
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
      context.value = new Context();
      parseResult = ((ParseResult) ((Parser) ServiceLocator.getBean("parser")).parse(null, query, context.value));
      // Error collection also runs under the user's principal, because checking names can depend
      // on what that user can see.
      parseErrors = parseResult.getParseErrors(context.value, user);
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    if (Sequence.fromIterable(parseErrors).isNotEmpty()) {
      StringBuilder msg = new StringBuilder("Got problems translating query [" + query + "]");
      // Each error message is appended on its own tab-indented line after the header; the combined
      // text is logged once as a single warning.
      Sequence.fromIterable(parseErrors).foldRight(msg, new IRightCombinator<ParseErrorImpl, StringBuilder>() {
        public StringBuilder combine(ParseErrorImpl it, StringBuilder sb) {
          return sb.append("\n\t").append(it.getMessage(context.value));
        }
      });
      if (log.isWarnEnabled()) {
        log.warn(msg);
      }
      // Returning the original text makes the caller store the query unchanged instead of a
      // partially translated one.
      return query;
    }
    for (ASTNode current : Sequence.fromIterable(parseResult.getAST().descendants())) {
      // For a "field: value" category, the first field of the head decides the rewrite: a
      // prototyped field gets its supplied-field alias, a predefined field its filter alias, and a
      // link type its localized link name. Other fields, or a head with no field, keep their
      // alias.
      if (current.hasType(SearchRequestParser.CATEGORIZED)) {
        SearchRequestParser.CategoryHeadASTNode head = (SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(current, "head")).first();
        IField field = Sequence.fromIterable(head.fields).first();
        if (field != null) {
          if (field.isPrototyped()) {
            fixSuppliedCustomFieldInSavedSearch(head, field, locale);
          } else if (field.isPredefined()) {
            fixPredefinedFieldInSavedSearch(head, field, locale);
          } else if (field instanceof LinkTypeField) {
            fixLinkTypeInSavedSearch(head, (LinkTypeField) field, locale);
          }
        }
      } else if (current.hasType(PredefinedParser.HAS_FIELD)) {
        // Inside a "has" expression, every predefined field named as a value gets the locale alias
        // that is flagged as usable with "has".
        PredefinedParser.HasFieldASTNode hasField = (PredefinedParser.HasFieldASTNode) current;
        Sequence.fromIterable(hasField.descendants(new ASTType[]{ValueParser.VALUE})).visitAll(new IVisitor<ValueParser.ValueASTNode>() {
          public void visit(ValueParser.ValueASTNode valueNode) {
            for (final Object value : ListSequence.fromList(valueNode.treeValues)) {
              if (value instanceof BaseFieldNode) {
                IField field = ((BaseFieldNode) value).getField();
                if (field.isPredefined()) {
                  translatePredefinedFieldAsValueNode(valueNode, field, locale, new _FunctionTypes._return_P1_E0<Boolean, FieldAlias>() {
                    public Boolean invoke(FieldAlias alias) {
                      return alias.isHas();
                    }
                  });
                }
              }
            }
          }
        });
      } else if (current.hasType(PredefinedParser.SORT_PAIR)) {
        // Same as the "has" case, but the chosen alias must be flagged for sorting, so "sort by"
        // clauses print with a sortable name.
        PredefinedParser.SortPairASTNode sortPair = (PredefinedParser.SortPairASTNode) current;
        Sequence.fromIterable(sortPair.descendants(new ASTType[]{ValueParser.VALUE})).visitAll(new IVisitor<ValueParser.ValueASTNode>() {
          public void visit(final ValueParser.ValueASTNode valueNode) {
            for (final Object value : ListSequence.fromList(valueNode.treeValues)) {
              if (value instanceof BaseFieldNode) {
                IField field = ((BaseFieldNode) value).getField();
                if (field.isPredefined()) {
                  translatePredefinedFieldAsValueNode(valueNode, field, locale, new _FunctionTypes._return_P1_E0<Boolean, FieldAlias>() {
                    public Boolean invoke(FieldAlias alias) {
                      return alias.isSort();
                    }
                  });
                }
              }
            }
          }
        });
      } else if (current.hasType(ValueParser.VALUE)) {
        // Each tree value of a plain value node is offered to the translator pool together with
        // the node's current identifier. Any non-null result replaces the identifier, so when
        // several values translate, the last one wins.
        ValueParser.ValueASTNode valueNode = (ValueParser.ValueASTNode) current;
        for (Object value : ListSequence.fromList(valueNode.treeValues)) {
          String translation = ((ValueTranslatorPool) ServiceLocator.getBean("valueTranslatorPool")).translateValue(value, valueNode.identifier, fromLocale, locale, translatableEnums);
          if (translation != null) {
            valueNode.identifier = translation;
          }
        }
      }
    }
    // Printing with the target locale turns the mutated tree back into query text; the input is
    // logged next to the result.
    final String translationResult = ((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).print(parseResult, locale);
    if (log.isInfoEnabled()) {
      log.info("Query '" + query + "' translated into '" + translationResult + "'");
    }
    return translationResult;
  }

  /**
   * A null or empty link translation leaves the head alias as it was parsed.
   */
  private void fixLinkTypeInSavedSearch(SearchRequestParser.CategoryHeadASTNode head, LinkTypeField link, Locale locale) {
    String translation = translateIssueLinkType(link, locale);
    if (translation != null && translation.length() > 0) {
      head.fieldAlias = translation;
    }
  }

  /**
   * Returns null for link prototypes that are not translatable. Any direction other than INWARD
   * counts as outward and uses the source-to-target text. The default locale reads the texts
   * stored on the prototype entity, while other locales look them up in SuppliedIssueLink by the
   * prototype's name.
   */
  private String translateIssueLinkType(LinkTypeField link, Locale locale) {
    Entity prototype = link.getLink().getPrototype();
    String translation = null;
    IssueLinkPrototypeImpl linkType = DnqUtils.<IssueLinkPrototypeImpl>getPersistentClassInstance(prototype, "IssueLinkPrototype");
    if (linkType.isTranslatableLink(prototype)) {
      boolean outward = link.getLink().getDirection() != LinkDirection.INWARD;
      if (((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale(locale)) {
        translation = (outward ? (String) PrimitiveAssociationSemantics.get(prototype, "sourceToTarget", String.class, null) : (String) PrimitiveAssociationSemantics.get(prototype, "targetToSource", String.class, null));
      } else {
        SuppliedIssueLink linkPrototypeMessages = SuppliedIssueLink.getByName((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
        translation = (outward ? linkPrototypeMessages.getSourceToTarget(locale) : linkPrototypeMessages.getTargetToSource(locale));
      }
    }
    return translation;
  }

  /**
   * Takes the first alias in the target locale that is flagged as a filter. If none exists, the
   * error is logged and the head keeps its current alias.
   */
  private void fixPredefinedFieldInSavedSearch(SearchRequestParser.CategoryHeadASTNode head, IField field, Locale locale) {
    Iterable<FieldAlias> aliases = ((IPredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder")).getFieldAliasesInLocale(field, locale);
    for (FieldAlias alias : Sequence.fromIterable(aliases)) {
      if (alias.isFilter()) {
        head.fieldAlias = alias.getAlias();
        return;
      }
    }
    if (log.isErrorEnabled()) {
      log.error("Cannot find alias for predefined field '" + field.getPresentation() + "' with filter flag");
    }
  }

  /**
   * Shared by the "has" and "sort by" rewrites: the predicate picks the first acceptable alias.
   * When none matches, the identifier is left as is and an error is logged.
   */
  private void translatePredefinedFieldAsValueNode(ValueParser.ValueASTNode valueNode, IField field, Locale locale, _FunctionTypes._return_P1_E0<? extends Boolean, ? super FieldAlias> filter) {
    Iterable<FieldAlias> aliases = ((IPredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder")).getFieldAliasesInLocale(field, locale);
    for (FieldAlias alias : Sequence.fromIterable(aliases)) {
      if (filter.invoke(alias)) {
        valueNode.identifier = alias.getAlias();
        return;
      }
    }
    if (log.isErrorEnabled()) {
      log.error("Not found transaltion for predefined field for 'sort by' or 'has' expression." + field.getPresentation());
    }
  }

  /**
   * Renames only when a supplied field with the prototype's default-locale name exists and refers
   * to this same prototype entity, so a user field that merely shares the name is not touched.
   * With localized aliases "pr,prio" the head becomes "pr"; with no aliases it becomes the
   * localized field name.
   */
  private void fixSuppliedCustomFieldInSavedSearch(SearchRequestParser.CategoryHeadASTNode head, IField categorizedField, Locale locale) {
    Entity prototype = categorizedField.getCustomFieldPrototype();
    SuppliedField suppliedField = getSuppliedFieldByName((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
    if (suppliedField != null && EntityOperations.equals(suppliedField.getPrototype(), prototype)) {
      String newName = suppliedField.getFieldName(locale);
      String newAliases = suppliedField.getAliases(locale);
      if (newAliases != null && newAliases.length() > 0) {
        // The split does not trim, so any leading space in the first alias is kept in the printed
        // query.
        head.fieldAlias = newAliases.split(",")[0];
      } else {
        head.fieldAlias = newName;
      }
    }
  }

  /**
   * Flattens the values of every provider into one sequence of enums for the value translator.
   */
  private Iterable<TranslatableEnum> getTranslatableValues() {
    return ListSequence.fromList(getTranslatableValuesProviders()).translate(new ITranslator2<TranslatableBundleValuesProvider, TranslatableEnum>() {
      public Iterable<TranslatableEnum> translate(TranslatableBundleValuesProvider it) {
        return it.getValues();
      }
    });
  }

  /**
   * Compares against each field's default-locale name, because prototype names are stored in that
   * form. The caller treats a null result as no match.
   */
  private SuppliedField getSuppliedFieldByName(final String fieldName) {
    return Sequence.fromIterable(getBaseSuppliedFields()).findFirst(new IWhereFilter<SuppliedField>() {
      public boolean accept(SuppliedField it) {
        return it.getFieldName(LocaleUtil.DEFAULT_LOCALE).equals(fieldName);
      }
    });
  }

  private List<SuppliedField> getBaseSuppliedFields() {
    return myBaseSuppliedFields;
  }

  public void setBaseSuppliedFields(List<SuppliedField> value) {
    myBaseSuppliedFields = value;
  }

  public List<TranslatableBundleValuesProvider> getTranslatableValuesProviders() {
    return myTranslatableValuesProviders;
  }

  public void setTranslatableValuesProviders(List<TranslatableBundleValuesProvider> value) {
    myTranslatableValuesProviders = value;
  }

  /**
   * Only null or zero-length text counts as empty; a query of spaces is kept as is.
   */
  public static boolean isEmptyQuery(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Same test as isEmptyQuery, used after the parse-based path.
   */
  public static boolean isEmptyQueryAfterFix(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Same null-or-zero-length rule, applied to names before the placeholder is set.
   */
  public static boolean isEmptyName(String str) {
    return str == null || str.length() == 0;
  }
}
