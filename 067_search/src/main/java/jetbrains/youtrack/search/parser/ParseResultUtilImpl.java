/*
 * Works out the sort order for a parsed issue search query, applies that order to issues, and
 * rewrites query text. Sort properties come from a context folder and from the query's own sort
 * pairs. When the query has no sort pairs, they also come from the saved queries and tags it
 * references, reached recursively through a shared visited set. Relevance and similar-to checks
 * build on the explicit-sort check plus a scan of referenced saved queries. sort applies the
 * gathered properties last-to-first. setSortProperties, conjugate and print render query text from
 * the AST.
 */
package jetbrains.youtrack.search.parser;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueFolderFieldValue;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.charisma.smartui.parser.search.UserDefaultSort;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.search.parser.CategoryParser.CategoryFieldASTNode;
import jetbrains.youtrack.search.parser.CategoryParser.CategoryValueASTNode;
import jetbrains.youtrack.search.parser.PredefinedParser.SortDirASTNode;
import jetbrains.youtrack.search.parser.PredefinedParser.SortPairASTNode;
import jetbrains.youtrack.search.parser.SearchRequestParser.AloneValueASTNode;
import jetbrains.youtrack.search.parser.SearchRequestParser.CategoryHeadASTNode;
import jetbrains.youtrack.search.parser.SearchRequestParser.IssueASTNode;
import jetbrains.youtrack.search.parser.ValueParser.ValueASTNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParseResultUtilImpl implements ParseResultUtil {
    /**
     * Shared logger, used only by sort to report forced in-memory sorting.
     */
    protected static Log log = LogFactory.getLog(ParseResultUtilImpl.class);

    @Override
    public boolean hasExplicitSort(IParseResult parseResult, @Nullable Entity folder, boolean considerCustomOrder) {
        Iterable<SortProperty> sortProperties = getSortProperties(parseResult, folder, false);
        if (!considerCustomOrder) {
            sortProperties = Sequence.fromIterable(sortProperties).where(new IWhereFilter<SortProperty>() {
                public boolean accept(SortProperty it) {
                    return it instanceof FieldSort;
                }
            });
        }
        return Sequence.fromIterable(sortProperties).isNotEmpty();
    }

    @Override
    public boolean canBeSortedByRelevance(IParseResult parseResult, @Nullable Entity folder) {
        // Relevance order is allowed only when nothing asks for another order, including custom
        // order, and the query has no OR. Text search must also appear in the query itself or in a
        // referenced saved query.
        return !(hasExplicitSort(parseResult, folder, true)) && !(parseResult.hasOrExpression()) && isRelevanceSearch(parseResult, folder);
    }

    @Override
    public boolean canBeSortedByRelevance(Entity currentUser, IParseResult parseResult, @Nullable Entity folder) {
        // Because && binds tighter than ||, this reads (no sort && no OR && (user is null || user
        // prefers relevance) && text search) || isLooksLikeSearch. A similar-to search therefore
        // qualifies even when the user's default sort is not relevance. A null user skips the
        // preference check.
        return !(hasExplicitSort(parseResult, folder, true)) && !(parseResult.hasOrExpression()) && ((EntityOperations.equals(currentUser, null) || ((UserDefaultSort) (ServiceLocator.getBean("userDefaultSort"))).isRelevance(currentUser)) && isRelevanceSearch(parseResult, folder) || isLooksLikeSearch(parseResult, folder));
    }

    public boolean isLooksLikeSearch(IParseResult parseResult, @Nullable Entity folder) {
        // The similar-to field is looked up per call and passed both to the direct check and to
        // the saved-query scan.
        IField field = ((IField) (ServiceLocator.getBean("predefinedFieldSimilarTo")));
        return !(hasExplicitSort(parseResult, folder, true)) && !(parseResult.hasOrExpression()) && (!(QueryOperations.isEmpty(parseResult.getLooksLikeSearch(field))) || shouldBeSortedByLooksLike(field, folder, parseResult.getSavedQueries()));
    }

    @Override
    public Iterable<SortProperty> getSortProperties(IParseResult parseResult, @Nullable Entity folder) {
        // The public two-argument form always appends the implicit updated-field sort when no
        // field sort is found.
        return getSortProperties(parseResult, folder, true);
    }

    private boolean isRelevanceSearch(IParseResult parseResult, Entity folder) {
        // Text search anywhere in the query wins at once; otherwise referenced saved queries and
        // the folder are parsed and scanned.
        return Sequence.fromIterable(parseResult.getTextSearch(null)).isNotEmpty() || canBeSortedByRelevance(folder, parseResult.getSavedQueries());
    }

    /**
     * The folder's properties are added before the query's, so the folder's order comes first in
     * the list. The list may hold a CustomOrderSort and still get the implicit updated sort
     * appended after it, because only FieldSort entries suppress the default.
     */
    public Iterable<SortProperty> getSortProperties(IParseResult parseResult, @Nullable Entity folder, boolean addImplicit) {
        List<SortProperty> sortProperties = ListSequence.fromList(new ArrayList<SortProperty>());
        // The visited set is shared through the whole recursion, so each saved query is parsed at
        // most once. This also ends cycles where saved queries reference each other.
        Set<Entity> visited = SetSequence.fromSet(new HashSet<Entity>());
        if (!(EntityOperations.equals(folder, null))) {
            findSortProperties(folder, sortProperties, visited);
        }
        findSortProperties(parseResult, sortProperties, visited);
        if (addImplicit && ListSequence.fromList(sortProperties).where(new IWhereFilter<SortProperty>() {
            public boolean accept(SortProperty it) {
                return it instanceof FieldSort;
            }
        }).isEmpty()) {
            ListSequence.fromList(sortProperties).addElement(new FieldSort(((IField) (ServiceLocator.getBean("predefinedFieldUpdated"))), null));
        }
        return sortProperties;
    }

    /**
     * Skips removed folders, and any folder that already has a CustomOrderSort in the list, so a
     * folder reached twice adds nothing more. A folder that is not a saved query contributes at
     * most its custom order. A saved query also has its text parsed and searched for further sort
     * properties.
     */
    private void findSortProperties(Entity issueFolder, final List<SortProperty> sortProperties, Set<Entity> visited) {
        if (!(EntityOperations.isRemoved(issueFolder)) && !(ListSequence.fromList(sortProperties).any(new IWhereFilter<SortProperty>() {
            public boolean accept(SortProperty it) {
                CustomOrderSort cos = as(it, CustomOrderSort.class);
                return cos != null && nullSafeEquals(cos.getFolder(), issueFolder);
            }
        }))) {
            if (SpecialFolders.hasCustomOrder(issueFolder)) {
                ListSequence.fromList(sortProperties).addElement(new CustomOrderSort(issueFolder));
            }
            Entity savedQuery = DnqUtils.as(issueFolder, "SavedQuery");
            // Marking before parsing keeps a saved query that refers back to itself from recursing
            // again.
            if (!(EntityOperations.equals(savedQuery, null)) && !(QueryOperations.contains(visited, savedQuery))) {
                SetSequence.fromSet(visited).addElement(savedQuery);
                IParseResult requestNode = ((Parser) (ServiceLocator.getBean("parser"))).parse(null, ((SavedQueryImpl) (Object) (DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery"))).getQuery(savedQuery), new Context());
                findSortProperties(requestNode, sortProperties, visited);
            }
        }
    }

    /**
     * Scans the query's referenced saved queries first and the folder's saved query last, stopping
     * at the first decisive one. An OR or explicit sort returns false; a text search returns true.
     * Example: [A with text search, B with sort by] gives true because A is checked before B.
     */
    private boolean canBeSortedByRelevance(@Nullable Entity folder, Iterable<Entity> savedQueries) {
        List<Entity> queries = ListSequence.fromList(new ArrayList<Entity>());
        ListSequence.fromList(queries).addSequence(Sequence.fromIterable(savedQueries));
        Entity savedQuery = DnqUtils.as(folder, "SavedQuery");
        if (!(EntityOperations.equals(savedQuery, null))) {
            ListSequence.fromList(queries).addElement(savedQuery);
        }
        for (Entity it : queries) {
            IParseResult parseResult = ((Parser) (ServiceLocator.getBean("parser"))).parse(null, ((SavedQueryImpl) (Object) (DnqUtils.getPersistentClassInstance(it, "SavedQuery"))).getQuery(it), new Context());
            // hasExplicitSort here also follows the inner query's own saved-query and tag
            // references.
            if (parseResult.hasOrExpression() || hasExplicitSort(parseResult, null, true)) {
                return false;
            }
            if (Sequence.fromIterable(parseResult.getTextSearch(null)).isNotEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan and stopping rules as the relevance check, but it looks for a similar-to value in
     * each saved query instead of text search.
     */
    private boolean shouldBeSortedByLooksLike(@NotNull IField field, @Nullable Entity folder, Iterable<Entity> savedQueries) {
        List<Entity> queries = ListSequence.fromList(new ArrayList<Entity>());
        ListSequence.fromList(queries).addSequence(Sequence.fromIterable(savedQueries));
        Entity savedQuery = DnqUtils.as(folder, "SavedQuery");
        if (!(EntityOperations.equals(savedQuery, null))) {
            ListSequence.fromList(queries).addElement(savedQuery);
        }
        for (Entity it : queries) {
            IParseResult parseResult = ((Parser) (ServiceLocator.getBean("parser"))).parse(null, ((SavedQueryImpl) (Object) (DnqUtils.getPersistentClassInstance(it, "SavedQuery"))).getQuery(it), new Context());
            if (parseResult.hasOrExpression() || hasExplicitSort(parseResult, null, true)) {
                return false;
            }
            if (!(QueryOperations.isEmpty(parseResult.getLooksLikeSearch(field)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first four properties are used; any beyond that are dropped.
     */
    public Iterable<Entity> sort(Iterable<Entity> issues, Iterable<SortProperty> sortProperies, IContext context) {
        List<SortProperty> propertiesLimited = Sequence.fromIterable(sortProperies).take(4).toListSequence();
        // With four properties and a persistent issue iterable, the issues are copied into a list
        // when the count is from 0 to 999. The remaining sorts then run in memory.
        if (ListSequence.fromList(propertiesLimited).count() == 4 && ((QueryEngine) ServiceLocator.getBean("queryEngine")).isPersistentIterable(issues)) {
            int issuesCount = QueryOperations.count(issues);
            if ((issuesCount >= 0) && (issuesCount < 1000)) {
                issues = Sequence.fromIterable(issues).toListSequence();
                if (log.isInfoEnabled()) {
                    log.info("Forcing in-memory sorting");
                }
            }
        }
        // Properties are applied from last to first, so the first property in the list is the
        // final sort applied to the issues.
        for (SortProperty property : ListSequence.fromList(propertiesLimited).reversedList()) {
            issues = property.sort(issues, context);
        }
        return issues;
    }

    @Override
    public Iterable<Entity> sort(Iterable<Entity> issues, IParseResult parseResult, IContext context) {
        Iterable<Entity> contextFolders = context.getContextFolders();
        // Only the first context folder is used, and none when the context returns null.
        Entity contextFolder = contextFolders == null ? null : QueryOperations.getFirst(contextFolders);
        return sort(issues, getSortProperties(parseResult, contextFolder, true), context);
    }

    /**
     * Edits a copy of the AST, so the parse result is left unchanged; the new query text is
     * returned. Returns null for a parse result that is not a ParseResult.
     */
    public String setSortProperties(IParseResult parseResult, Iterable<FieldSort> sortProperties, IPrefixTrees keyWordBundle) {
        if (parseResult instanceof ParseResult) {
            ASTNode searchRequestCopy = ((ParseResult) parseResult).getAST().copy();
            // Matches term items whose categorized child holds a sortEnd node, which are the sort
            // clauses of the query.
            Iterable<ASTNode> sorts = Sequence.fromIterable(searchRequestCopy.descendants(new ASTType[]{SearchRequestParser.TERM_ITEM})).where(new IWhereFilter<ASTNode>() {
                public boolean accept(ASTNode it) {
                    return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "categorized"), "sortEnd")).isNotEmpty();
                }
            }).toListSequence();
            // An empty property list removes every sort clause, leaving the query without explicit
            // sort.
            if (Sequence.fromIterable(sortProperties).isEmpty()) {
                Sequence.fromIterable(sorts).visitAll(new IVisitor<ASTNode>() {
                    public void visit(ASTNode it) {
                        ASTNode.delete(it);
                    }
                });
            } else {
                // Only the last sort clause is reused; earlier ones are deleted below so the
                // result holds a single clause.
                ASTNode lastSort = (ASTNode) Sequence.fromIterable(ASTNode.getChildren((ASTNode) Sequence.fromIterable(sorts).last(), "categorized")).first();
                int size = Sequence.fromIterable(sorts).count();
                if (size > 1) {
                    Sequence.fromIterable(sorts).take(size - 1).visitAll(new IVisitor<ASTNode>() {
                        public void visit(ASTNode it) {
                            ASTNode.delete(it);
                        }
                    });
                }
                // When no clause can be reused, a new sort clause is appended to the query.
                if (lastSort == null) {
                    lastSort = createSortCategorized(searchRequestCopy);
                } else {
                    // Both head and tail pairs are removed, so the reused clause starts empty
                    // before the new pairs are added.
                    ListSequence.fromList(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(lastSort, "sortEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(lastSort, "sortEnd"), "tail"))).toListSequence()).visitAll(new IVisitor<SortPairASTNode>() {
                        public void visit(SortPairASTNode it) {
                            ASTNode.delete(it);
                        }
                    });
                }
                // Keeps the first occurrence of each field. Example: [(priority, asc), (updated,
                // none), (priority, desc)] writes two pairs: priority asc, then updated with no
                // direction.
                Set<IField> added = SetSequence.fromSet(new HashSet<IField>());
                for (FieldSort prop : Sequence.fromIterable(sortProperties)) {
                    IField field = prop.getField();
                    if (!(SetSequence.fromSet(added).contains(field))) {
                        createSortPair(lastSort, field, prop.getSortDirection());
                        SetSequence.fromSet(added).addElement(field);
                    }
                }
            }
            return RenderingUtil.print(searchRequestCopy);
        }
        return null;
    }

    @Override
    public String conjugate(IParseResult parseResult, Map<IField, Set<IFieldValue>> values) {
        if (parseResult instanceof ParseResult) {
            ASTNode ast = ((ParseResult) parseResult).getAST();
            if (values == null) {
                return RenderingUtil.print(ast);
            }
            return RenderingUtil.print(ConjunctUtil.conjugate(ast, values));
        }
        return null;
    }

    /**
     * Adds a new term item under the last TERM in the tree. With no term at all, it first builds
     * the body, OR, AND and operand chain down to a new term. The head uses the first alias of the
     * sort-by field, and the empty sortEnd node is left for createSortPair to fill.
     */
    private ASTNode createSortCategorized(ASTNode node) {
        ASTNode lastTerm = ((ASTNode) Sequence.fromIterable(node.descendants(new ASTType[]{SearchRequestParser.TERM})).last());
        ASTNode item = ASTNode.addChild(lastTerm == null ? ASTNode.addChild(ASTNode.addChild(ASTNode.addChild(ASTNode.addChild(node, "body", new ASTNode(SearchRequestParser.OR_EXPRESSION)), "orHead", new ASTNode(SearchRequestParser.AND_EXPRESSION)), "andHead", new ASTNode(SearchRequestParser.AND_OPERAND)), "term", new ASTNode(SearchRequestParser.TERM)) : lastTerm, "item", new ASTNode(SearchRequestParser.TERM_ITEM));
        ASTNode categorized = ASTNode.addChild(item, "categorized", new ASTNode(SearchRequestParser.CATEGORIZED));
        CategoryHeadASTNode categoryHead = ((CategoryHeadASTNode) ASTNode.addChild(categorized, "head", new CategoryHeadASTNode(SearchRequestParser.CATEGORY_HEAD)));
        categoryHead.fieldAlias = ((FieldAlias) Sequence.fromIterable(((IField) ServiceLocator.getBean("predefinedFieldSortBy")).getAliases()).first()).getAlias();
        ASTNode.addChild(categorized, "sortEnd", new ASTNode(PredefinedParser.SORT_END));
        return categorized;
    }

    /**
     * The first pair goes into head and later pairs into tail. The value uses the field's sort
     * name. A direction node is written only when asc is non-null, so a null direction leaves the
     * text without one.
     */
    private SortPairASTNode createSortPair(ASTNode node, IField field, Boolean asc) {
        SortPairASTNode sortPair;
        if (Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(node, "sortEnd"), "head")).isEmpty()) {
            sortPair = (SortPairASTNode) ASTNode.addChild(ASTNode.getChildren(node, "sortEnd"), "head", new SortPairASTNode(PredefinedParser.SORT_PAIR));
        } else {
            sortPair = (SortPairASTNode) ASTNode.addChild(ASTNode.getChildren(node, "sortEnd"), "tail", new SortPairASTNode(PredefinedParser.SORT_PAIR));
        }
        ValueASTNode value = ((ValueASTNode) ASTNode.addChild(sortPair, "value", new ValueASTNode(ValueParser.VALUE)));
        value.identifier = field.getSortName();
        value.badIdentifier = false;
        if (asc != null) {
            SortDirASTNode dir = ((SortDirASTNode) ASTNode.addChild(sortPair, "d", new SortDirASTNode(PredefinedParser.SORT_DIR)));
            dir.asc = asc;
        }
        return sortPair;
    }

    private void findSortProperties(IParseResult parseResult, List<SortProperty> sortProperties, Set<Entity> visited) {
        // Assumes a ParseResult; any other implementation fails this cast.
        ASTNode ast = ((ParseResult) parseResult).getAST();
        // Only pairs whose field was resolved are kept; pairs with an unknown field name are
        // ignored.
        Iterable<SortPairASTNode> sortPairs = Sequence.fromIterable(ast.descendants(new ASTType[]{PredefinedParser.SORT_PAIR})).where(new IWhereFilter<SortPairASTNode>() {
            public boolean accept(SortPairASTNode it) {
                return it.field != null;
            }
        });
        // Explicit sort pairs in the query take over completely. Only without them are referenced
        // saved queries and tags followed, saved queries first, in insertion order kept by the
        // LinkedHashSet.
        if (Sequence.fromIterable(sortPairs).isEmpty()) {
            Set<IFieldValue> innerWatchFolderLikeValue = SetSequence.fromSet(new LinkedHashSet<IFieldValue>());
            collectSearchedValues(parseResult, ((IField) ServiceLocator.getBean("predefinedFieldSavedQuery")), innerWatchFolderLikeValue);
            collectSearchedValues(parseResult, ((IField) ServiceLocator.getBean("predefinedFieldTag")), innerWatchFolderLikeValue);
            for (IFieldValue filterValue : SetSequence.fromSet(innerWatchFolderLikeValue)) {
                // Only folder values lead to recursion; other values of these fields are skipped.
                if (filterValue instanceof IssueFolderFieldValue) {
                    Entity folder = ((IssueFolderFieldValue) filterValue).getFolder();
                    findSortProperties(folder, sortProperties, visited);
                }
            }
        } else {
            ListSequence.fromList(sortProperties).addSequence(Sequence.fromIterable(sortPairs).select(new ISelector<SortPairASTNode, FieldSort>() {
                public FieldSort select(SortPairASTNode it) {
                    SortDirASTNode dirNode = ((SortDirASTNode) Sequence.fromIterable(ASTNode.getChildren(it, "d")).first());
                    // The direction is null when the pair has no d child.
                    return new FieldSort(it.field, dirNode != null ? Boolean.valueOf(dirNode.asc) : null);
                }
            }));
        }
    }

    @Override
    public void collectSearchedValues(IParseResult parseResult, final IField field, final Set<IFieldValue> searchedValues) {
        if (parseResult != null) {
            Sequence.fromIterable(ASTNode.getChildren(((ParseResult) parseResult).getAST().descendants(new ASTType[]{SearchRequestParser.TERM}), "item")).visitAll(new IVisitor<ASTNode>() {
                public void visit(ASTNode it) {
                    collectSearchedValuesFromTermItem(it, field, searchedValues);
                }
            });
        }
    }

    private void collectSearchedValuesFromTermItem(ASTNode node, final IField field, final Set<IFieldValue> searchedValues) {
        // The first child of the term item decides which kind of term it is; the kinds are checked
        // in turn below.
        ASTNode calculatedNode = (ASTNode) Sequence.fromIterable(node.children(new ASTType[0])).first();
        if (calculatedNode.hasType(SearchRequestParser.POSITIVE_ALONE_VALUE)) {
            ASTNode pa = calculatedNode;
            final IContext context = new Context();
            // A positive alone value adds only those filter values whose alone field maps them to
            // the requested field's unique id.
            SetSequence.fromSet(searchedValues).addSequence(Sequence.fromIterable(((AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(pa, "value")).first()).filterValues).where(new IWhereFilter<IFieldValue>() {
                public boolean accept(IFieldValue it) {
                    return Sequence.fromIterable(it.getAloneField().getIdsForFieldValue(it, context)).contains(field.getUniqueId());
                }
            }));
        } else if (calculatedNode.hasType(SearchRequestParser.NEGATIVE_ALONE_VALUE)) {
            ASTNode negativeNode = calculatedNode;
            // negative alone values are not collected
        } else if (calculatedNode.hasType(SearchRequestParser.CATEGORIZED)) {
            ASTNode cat = calculatedNode;
            CategoryHeadASTNode categoryHead = (CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(cat, "head")).first();
            // A categorized term counts only when its head lists the requested field; its values
            // are then read from each category value.
            if (Sequence.fromIterable(categoryHead.fields).isNotEmpty() && Sequence.fromIterable(categoryHead.fields).contains(field)) {
                for (CategoryValueASTNode categoryNode : ASTUtilExtensions.getCategoryValues(cat)) {
                    collectSearchedValuesFromCategoryValue(categoryNode, field, searchedValues);
                }
            }
        } else if (calculatedNode.hasType(SearchRequestParser.ISSUE)) {
            IssueASTNode i = (IssueASTNode) calculatedNode;
            // An issue term adds its value only when the requested field is the predefined issue
            // field.
            if (((IField) (ServiceLocator.getBean("predefinedFieldIssue"))).equals(field)) {
                SetSequence.fromSet(searchedValues).addElement(i.issueValue);
            }
        }
    }

    private void collectSearchedValuesFromCategoryValue(CategoryValueASTNode node, final IField field, final Set<IFieldValue> searchedValues) {
        // Only positive category values are read. Both the left value and a range's right value
        // can add values, so a range can supply both of its ends.
        if (node.pos) {
            for (CategoryFieldASTNode categoryField : (Iterable<CategoryFieldASTNode>) Sequence.fromIterable(ASTNode.getChildren(node, "leftValue")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(node, "rangeEnd"), "rightValue")))) {
                // Each category field is compared separately, because one category value can hold
                // several fields.
                if (nullSafeEqualsField(categoryField.field, field)) {
                    SetSequence.fromSet(searchedValues).addSequence(ListSequence.fromList(categoryField.fieldValues));
                }
            }
        }
    }

    @Override
    public String print(IParseResult parseResult, Locale locale) {
        if (parseResult instanceof ParseResult) {
            return RenderingUtil.print(((ParseResult) parseResult).getAST(), locale);
        }
        return null;
    }

    private static <T> T as(Object o, Class<T> type) {
        // Returns null when o is null or of another type, which the custom-order duplicate check
        // relies on.
        return (type.isInstance(o) ? (T) o : null);
    }

    private static boolean nullSafeEquals(Object a, Object b) {
        // Two nulls count as equal; a null never equals a non-null.
        return a != null ? a.equals(b) : a == b;
    }

    private static boolean nullSafeEqualsField(Object a, Object b) {
        // Same rule as nullSafeEquals, used when comparing category fields.
        return a != null ? a.equals(b) : a == b;
    }
}
