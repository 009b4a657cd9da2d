/*
 * Answers questions about a parsed search query by walking its syntax tree: which values each
 * field is filtered by, which values stand without a field, which saved queries are referenced,
 * which fields are tested for presence, and whether any free-text term occurs. Every method casts
 * its argument to ParseResult, takes its AST and collects descendant nodes of one kind, so null or
 * another IParseResult implementation throws at the cast. The methods share no state and may be
 * called in any order.
 */
package jetbrains.youtrack.search.service

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.UsedValuesUtil
import jetbrains.charisma.smartui.watchFolder.ISavedQueryFieldValue
import jetbrains.mps.parser.runtime.context.ASTNode
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.search.parser.CategoryParser.CATEGORY_FIELD
import jetbrains.youtrack.search.parser.CategoryParser.CategoryFieldASTNode
import jetbrains.youtrack.search.parser.ParseResult
import jetbrains.youtrack.search.parser.PredefinedParser.HAS_FIELD
import jetbrains.youtrack.search.parser.PredefinedParser.HasFieldASTNode
import jetbrains.youtrack.search.parser.SearchRequestParser.ALONE_VALUE
import jetbrains.youtrack.search.parser.SearchRequestParser.AloneValueASTNode
import jetbrains.youtrack.search.parser.TextParser.NEGATIVE_TEXT
import jetbrains.youtrack.search.parser.TextParser.QUOTED_TEXT
import jetbrains.youtrack.search.parser.TextParser.TEXT
import jetbrains.youtrack.search.parser.ValueParser.ValueASTNode

class UsedValuesUtilImpl : UsedValuesUtil {

    override fun getFieldValues(parseResult: IParseResult?): Map<IField, Iterable<IFieldValue<Any?>>> {
        val ast = (parseResult as ParseResult).getAST()
        val result = mutableMapOf<IField, HashSet<IFieldValue<Any?>>>()

        // Grouping merges several clauses on one field, e.g. two clauses with values a and b, into
        // a single entry holding both.
        val usedFieldNodes = ast.descendants<CategoryFieldASTNode>(CATEGORY_FIELD)
                .groupBy { it.field }
        usedFieldNodes.forEach { (field, nodes) ->
            val listOfValues = nodes.flatMap(CategoryFieldASTNode::fieldValues)
            // The HashSet drops values repeated across those clauses; groupBy yields each field
            // once, so getOrPut always creates the set.
            result.getOrPut(field, { hashSetOf() }).addAll(listOfValues)
        }

        // Fields with no clause get no entry, so a query without field clauses gives an empty map.
        return result
    }

    override fun getAloneFieldValues(parseResult: IParseResult?): MutableIterable<IFieldValue<Any?>> {
        val ast = (parseResult as ParseResult).getAST()
        // A list, so repeated values are kept in tree order.
        val result = mutableListOf<IFieldValue<Any?>>()

        val aloneValue = ast.descendants<AloneValueASTNode>(ALONE_VALUE)
        for (currentAloneVal in aloneValue) {
            val filterValuesList = currentAloneVal.filterValues
            result.addAll(filterValuesList)
        }

        return result

    }

    /**
     * The nullable return type is never used here; a tree without saved queries gives an empty
     * list.
     */
    override fun getSavedQueries(parseResult: IParseResult?): Iterable<ISavedQueryFieldValue>? {
        val ast = (parseResult as ParseResult).getAST()

        // walk all nodes; only value nodes can carry saved queries
        return ast.descendants<ASTNode>()
                .flatMap { if (it is ValueASTNode) it.treeValues.filterIsInstance<ISavedQueryFieldValue>() else emptyList() }
    }

    override fun getHasFields(parseResult: IParseResult?): MutableIterable<IField> {
        val ast = (parseResult as ParseResult).getAST()
        // Not deduplicated: a field tested twice appears twice.
        val result = mutableListOf<IField>()
        val hasFields = ast.descendants<HasFieldASTNode>(HAS_FIELD)
        for (currentHasField in hasFields) {
            result.add(currentHasField.field)
        }
        return result
    }

    override fun hasTextSearch(parseResult: IParseResult?): Boolean{
        val ast = (parseResult as ParseResult).getAST()
        // Stops at the first kind found, checking plain, then quoted, then negative text.
        return ast.descendants<ASTNode>(TEXT).isNotEmpty() ||
               ast.descendants<ASTNode>(QUOTED_TEXT).isNotEmpty() ||
               ast.descendants<ASTNode>(NEGATIVE_TEXT).isNotEmpty()
    }
}
