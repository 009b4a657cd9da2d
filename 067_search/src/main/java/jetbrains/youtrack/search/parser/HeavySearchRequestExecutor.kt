/*
 * Collects the messages that predefined field values attach to a search query, returning them as a
 * list of strings instead of matching issues. Every leaf other than a field value yields an empty
 * list, and the and/or combinators concatenate their operands. As a result, the list gathers one
 * message for each predefined value in the query that reports one.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue

class HeavySearchRequestExecutor : SearchRequestExecutor<@JvmSuppressWildcards List<String>>() {
    override fun empty(): List<String> {
        return emptyList()
    }

    /**
     * Flattens only the lists stored in the inherited pos map, in its iteration order; anything
     * recorded in neg is not included.
     */
    override fun merge(): List<String> {
        val result = ArrayList<String>()
        for (list in pos.values) {
            result.addAll(list)
        }
        return result
    }

    override fun filterText(pos: Boolean, query: String?): List<String> {
        return emptyList()
    }

    override fun filterContextIssueFolder(folder: Entity, context: IContext?, me: Entity?): List<String> {
        return emptyList()
    }

    override fun hasField(field: IField?, nodeIsPos: Boolean): List<String> {
        return emptyList()
    }

    /**
     * Order is kept and duplicates are not removed: ["a"] or ["a","b"] gives ["a","a","b"]. The
     * and below behaves the same way.
     */
    override fun or(leftalternative: List<String>, right: List<String>): List<String> {
        return leftalternative + right
    }

    override fun and(left: List<String>, right: List<String>): List<String> {
        return left + right

    }

    /**
     * The nodeIsPos flag is ignored, so a value contributes its message whether it sits under a
     * positive or a negative node. A null message, a null field or a non-predefined value all
     * yield an empty list.
     */
    override fun getValue(field: IField?, value: IFieldValue<*>?, nodeIsPos: Boolean): List<String> {
        if (value is PredefinedFieldValue && field != null) {
            val heavyRequestMessage = value.getHeavyRequestMessage(field)
            return if (heavyRequestMessage != null) listOf(heavyRequestMessage) else emptyList()
        } else {
            return emptyList()
        }
    }

    override fun getRangeValue(field: IField?, leftValues: List<IFieldValue<Any>>?, rightValues: List<IFieldValue<Any>>?, nodeIsPos: Boolean, assertMaxValues: _FunctionTypes._void_P1_E0<in Int>?): List<String> {
        return emptyList()
    }
}
