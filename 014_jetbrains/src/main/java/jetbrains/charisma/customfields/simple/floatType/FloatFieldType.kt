/*
 * Spring-managed type for float custom fields. It parses and formats values with a DecimalFormat
 * that keeps at most five fraction digits. It registers a FLOATS prefix tree so typed numbers
 * become FloatFieldValue objects, and it builds ParserFloatField instances for query parsing. A
 * value can be set only when it is a Float, or when it is null and the project field may be empty.
 * One formatter pattern backs parsing, rendering and command presentation, so all three use the
 * same decimal separator.
 */
package jetbrains.charisma.customfields.simple.floatType

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Comparator
import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.persistence.SimpleComparableCustomFieldType
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.plugins.CustomFieldWrapper
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("floatFieldType")
open class FloatFieldType : SimpleComparableCustomFieldType<Float>() {

    /**
     * Runs after Spring builds the bean, naming the type and its desktop and mobile editors.
     */
    @PostConstruct
    fun init() {
        name = "float"
        namePresentation = "youtrack.customfieldtype.float"
        editor = "FloatEditor"
        editorMobile = "FloatEditorMobile"
    }

    /**
     * Any failure, including a null input or text with no leading number, yields null.
     * DecimalFormat.parse reads only a leading number, so characters after it are ignored.
     */
    override fun createValueFromString(value: String?): Float? {
        try {
            return formatter.parse(value).toFloat()
        } catch (e: Exception) {
            return null
        }
    }

    override fun getValueClass(): Class<*> {
        return kotlin.Float::class.java!!
    }

    override fun convertNumericValue(value: Number): Float {
        return value.toFloat()
    }

    override fun getFieldWrapper(i: IssueContainer?, field: Entity?): CustomFieldWrapper<Entity, Float> = FloatFieldWrapper(i, field, this)

    override fun createInstaller() = object : CustomFieldKeyWordInstaller<ParserFloatField>(this@FloatFieldType) {
        override fun toField(entity: XdCustomFieldPrototype): ParserFloatField = ParserFloatField(entity)
    }

    override fun install() {
        // Each number collected by the tree is parsed through
        // floatFieldType.createValueFromString. Text that fails to parse still yields a
        // FloatFieldValue, holding a null value and the original text.
        prefixTrees.putTree(FLOATS, object : FloatPrefixIterable<FloatFieldValue>() {
            override fun getValue(number: StringBuilder): FloatFieldValue {
                val value = number.toString()
                return FloatFieldValue(floatFieldType.createValueFromString(value), value, floatValueDescription)
            }
        }, TreeKeyLocation.NONE, TreeKeyLocation.NONE, createComparator())
        super.install()
    }

    /**
     * Example: when the superclass allows it, 2.5f returns true and an Int 2 returns false. Null
     * returns the project field's canBeEmpty, or true when the issue's project has no such field.
     */
    override fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean {
        val xdIssue = issue.toXd<XdIssue>()
        if (super.canSetValue(issue, prototype, value)) {
            if (value is Float) {
                return true
            } else if (value == null) {
                val projectCustomField = prototype.toXd<XdCustomFieldPrototype>().getProjectCustomField(xdIssue.project)
                return projectCustomField?.canBeEmpty ?: true
            }
        }
        return false
    }

    override fun getValueRenderer(nullValueText: String): FieldValueRenderer<Float> = object : FieldValueRenderer<Float>(nullValueText) {
        override fun renderValue(value: Float?, level: DetalizationLevel): String {
            // The pattern keeps at most five fraction digits and drops trailing zeros, so 3.0f
            // renders as 3 and 0.1234567f is rounded to five fraction digits.
            return if (value == null) nullValueText else formatter.format(value)
        }
    }

    companion object {

        private val FORMAT = "#.#####"

        private val FLOATS = "FLOATS"

        val FLOAT_TREES: Iterable<String> = listOf(
                EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD,
                "OPEN_RANGE",
                FLOATS)

        internal val floatValueDescription: String
            get() = Localization.floatDescription()

        /**
         * Each access builds a fresh DecimalFormat, so no instance is shared between callers.
         */
        val formatter: DecimalFormat
            get() {
                val s = DecimalFormatSymbols()
                s.decimalSeparator = FloatPrefixIterable.DECIMAL_SEPARATOR
                return DecimalFormat(FORMAT, s)
            }

        /**
         * Two FloatFieldValue objects compare by their parsed floats. The same reference compares
         * as equal, and so does any pair where one side is another type.
         */
        private fun createComparator(): Comparator<*> {
            return object : Comparator<Any> {
                override fun compare(a: Any?, b: Any?): Int {

                    if (a === b) {
                        return 0
                    }
                    if (a !is FloatFieldValue || b !is FloatFieldValue) {
                        return 0
                    }
                    val aValue = a.getFieldValue()
                    val bValue = b.getFieldValue()
                    return aValue!!.compareTo(bValue!!)
                }
            }
        }
    }
}
