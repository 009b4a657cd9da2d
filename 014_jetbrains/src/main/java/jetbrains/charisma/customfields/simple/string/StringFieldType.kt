/*
 * Defines the Spring-registered "string" custom field type: it sets its name and editors after
 * construction, normalizes values before they are stored, and supplies the parser pieces for
 * string fields. install registers a STRINGS prefix tree, which reads quoted input one character
 * at a time, and then runs the parent install. The tree's comparator orders values ignoring case.
 * The installer creates a ParserStringField for each prototype, and that class uses
 * filterIssuesStartWith and STRINGS_TREES from here.
 */
package jetbrains.charisma.customfields.simple.string

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.persistence.SimpleComparableCustomFieldType
import jetbrains.charisma.customfields.simple.common.persistence.getFieldPropertyName
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyStartsWith
import jetbrains.mps.parser.runtime.lexer.CharIterable
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator
import jetbrains.mps.parser.runtime.prefixTree.StringPrefixIterable
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.apache.commons.lang.StringUtils
import org.springframework.stereotype.Service
import java.util.Comparator

@Service("stringFieldType")
class StringFieldType : SimpleComparableCustomFieldType<String>() {

    protected override fun createInstaller(): CustomFieldInstaller {
        return object : CustomFieldKeyWordInstaller<ParserStringField>(this@StringFieldType) {
            override fun toField(entity: XdCustomFieldPrototype) = ParserStringField(entity)
        }
    }

    @PostConstruct
    fun init() {
        setName("string")
        setNamePresentation("youtrack.customfieldtype.string")

        setEditor("TextEditor")
        setEditorMobile("TextEditorMobile")
    }

    /**
     * Empty input maps to null; unlike setValue, this does not trim.
     */
    override fun createValueFromString(value: String?) =
            if (value != null && value.isNotEmpty()) value else null

    override fun convertNumericValue(value: Number) = value.toString()

    override fun getFieldWrapper(i: IssueContainer, field: Entity): StringFieldWrapper {
        return StringFieldWrapper(i, field, this)
    }

    /**
     * Builds a store query that keeps issues whose field property starts with value.
     */
    fun filterIssuesStartWith(issues: Iterable<Entity>, prototype: Entity, value: String?): Iterable<Entity> {
        val id = prototype.getFieldPropertyName()
        return issues.asQuery(XdIssue).query(PropertyStartsWith(id, value)).entityIterable

    }

    override fun getValueClass() = String::class.java

    override fun install() {
        // The tree is stored under STRINGS, the same key that STRINGS_TREES exposes to
        // ParserStringField.getTreeKeys.
        prefixTrees.putTree(STRINGS, QuotedStringPrefixIterable(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, createComparator())
        super.install()
    }

    inner class QuotedStringPrefixIterable : StringPrefixIterable<StringFieldValue>() {
        override fun getValue(predicate: IPredicate<StringFieldValue>?, s: String): StringFieldValue? {
            // Blank text yields no value, so whitespace alone never becomes a query term.
            if (StringUtils.isBlank(s)) {
                return null
            }
            val sfc = StringFieldValue(s, getStringValueDescription())
            return if (predicate != null && !predicate.matches(sfc)) null else sfc
        }

        override fun prefixIterator(): PrefixIterator<StringFieldValue> {
            return StringPrefixIterator()
        }

        /**
         * Collects characters in builder; complete stops input after the closing quote, and
         * escapedSymbol records whether the previous character was a backslash.
         */
        private inner class StringPrefixIterator : PrefixIterator<StringFieldValue> {
            private val builder = StringBuilder()
            private var complete = false
            private var escapedSymbol = false
            private var insideQuotes = false


            /**
             * The first unescaped quote opens and is not stored, and the next unescaped quote
             * closes; an escaped quote replaces the backslash already appended, so the input
             * "a\"b" yields a"b.
             */
            private fun handleQuote() {
                if (!escapedSymbol) {
                    if (insideQuotes) {
                        complete = true
                    } else {
                        insideQuotes = true
                    }
                } else {
                    builder.replace(builder.length - 1, builder.length, "\"")
                }
            }

            /**
             * Text without quotes also builds up, because other characters are appended whether or
             * not a quote has opened.
             */
            override fun move(step: CharIterable): Boolean {
                if (complete) {
                    return false
                }
                if ("\"" == step.toString()) {
                    handleQuote()
                } else {
                    builder.append(step.toString())
                }
                // Set after every character, so only the character just before a quote decides
                // whether it is escaped.
                escapedSymbol = "\\" == step.toString()
                return true

            }

            override fun getValues(predicate: IPredicate<StringFieldValue>?): Iterable<StringFieldValue> {
                val value = getValue(predicate, builder.toString())
                return if (value != null) listOf(value) else listOf()
            }

            /**
             * No descendants: the only candidate is the whole text collected so far.
             */
            override fun getDescendantValues(predicate: IPredicate<StringFieldValue>?): Iterable<StringFieldValue> = listOf()

        }
    }


    override fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean {
        val projectCustomField = prototype.toXd<XdCustomFieldPrototype>().getProjectCustomField(issue.toXd<XdIssue>().project)
        // When the project has no such field, null is treated as not allowed.
        val canBeEmpty = projectCustomField?.canBeEmpty ?: false
        return super.canSetValue(issue, prototype, value) && (value == null && canBeEmpty || value is String)
    }


    override fun setValue(e: Entity, prototype: Entity, value: String?) {
        // The value is trimmed, so a value made only of spaces is stored as null.
        val v = value?.trim()?.toString()
        if (v != null && v.isNotEmpty()) super.setValue(e, prototype, v) else super.setValue(e, prototype, null)

    }

    companion object {
        private const val STRINGS = "STRINGS"
        /**
         * Lists the shared empty-field tree key together with STRINGS, for use as
         * ParserStringField's tree keys.
         */
        internal val STRINGS_TREES: Iterable<String> = listOf(EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD, STRINGS)

        private fun createComparator(): Comparator<Any> {
            // Two StringFieldValue objects compare ignoring case; any other pair compares as
            // equal.
            return Comparator { a, b ->
                if (a === b) {
                    return@Comparator 0
                }
                if (a is StringFieldValue && b is StringFieldValue) {
                    val aValue = a.fieldValue as String
                    val bValue = b.fieldValue as String
                    return@Comparator aValue.compareTo(bValue, true)
                }
                0
            }
        }

        private fun getStringValueDescription(): String? {
            return Localization.stringDescription()
        }
    }
}
